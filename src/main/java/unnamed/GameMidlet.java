/*
 * Creates the game once and runs its loop on a new thread; pausing or leaving saves the level.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game; leaving the application saves the running level.
 */
public final class GameMidlet extends MIDlet {
	private Game game;

	protected void startApp() {
		// A later startApp after a pause reuses the running game.
		if (game == null) {
			game = new Game();
			new Thread(game).start();
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
		game.saveLevel();
	}

	protected void destroyApp(boolean unconditional) {
		game.saveLevel();
	}
}
