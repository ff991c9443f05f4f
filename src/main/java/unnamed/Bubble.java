/*
 * A planted patch sprite that shows the frame GameScreen picked for it once it stops growing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A planted patch. It grows while growing; then GameScreen ages its life (245760, 240 s) and shows
 * the frame that the life left gives. Towers eat from its life.
 */
public final class Bubble extends Mover {
	public boolean growing = true;
	/**
	 * 245760 over 240 s gives 1024 units a second.
	 */
	public int life = 245760;
	public int frame;
	public int frameCount;

	public Bubble(int id) {
		super(id, 0);
	}

	/**
	 * The centre, as plantPatch takes it.
	 */
	public int[] getPosition() {
		return getCenter();
	}

	public void paint(Graphics g) {
		// While growing, the sprite keeps its own frame; only afterwards is frame applied.
		if (!growing) {
			sprite.setFrame(frame);
		}
		super.paint(g);
	}
}
