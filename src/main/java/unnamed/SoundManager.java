/*
 * play stops and closes any earlier player first, so only one track plays. Loop count -1 repeats
 * forever, and any failure, a missing file included, leaves player null.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music track /music(track).wav; without working audio the player stays null.
 */
public final class SoundManager {
	public static Player player;

	public static void play(int track, boolean loop) {
		stop();
		try {
			player = Manager.createPlayer(SoundManager.class.getResourceAsStream("/music" + track + ".wav"),
					"audio/x-wav");
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public static void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
