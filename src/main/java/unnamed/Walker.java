/*
 * Each tap adds to taps and restarts a 1.5 s decay, after which update takes away one tap at a
 * time. Reaching tapsNeeded calls setSpecial(true), which marks the walker caught with a full
 * cage; from then on update skips all movement. The cage frame grows with taps, and once caught a
 * tap hands the walker to owner.storeWalker.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An intruder of kind 6-9 that roams the field. Taps build a cage around it, which weakens unless
 * tapped again; caged (caught, and special, which a save keeps) a tap sends it to the store. While
 * leaving it rises off the field.
 */
public final class Walker extends Mover {
	public boolean special;
	public boolean caught;
	/**
	 * True while it roams free: GameScreen then lets it throw products and push units.
	 */
	public boolean repelling = true;
	public boolean targeted;
	public boolean leaving;
	public int offsetY;
	private Sprite cage;
	private int taps;
	private int tapsNeeded = 3;
	private long decay;

	public Walker(int id, int kind) {
		super(id, kind);
	}

	/**
	 * The cage sprite; cage set s takes s + 3 taps.
	 */
	public void setCageSprite(Sprite cage, int set) {
		this.cage = cage;
		tapsNeeded = set + 3;
	}

	/**
	 * special: the walker stands caged.
	 */
	public void setSpecial(boolean s) {
		special = s;
		if (s) {
			caught = true;
			repelling = false;
			taps = tapsNeeded;
		}
	}

	public void markTargeted() {
		targeted = true;
	}

	/**
	 * A tap on the walker at (x, y); returns true when it went to the store.
	 */
	public boolean handlePointerRelease(int x, int y) {
		if (caught) {
			return owner.storeWalker(id, x, y, LevelTable.walkerDrops[kind]);
		}
		if (!leaving) {
			decay = 1500;
			if (++taps >= tapsNeeded) {
				setSpecial(true);
			}
		}
		return false;
	}

	public boolean update(long ms) {
		// Recomputed every frame, so a caught or leaving walker stops repelling at once.
		repelling = !caught && !leaving;
		if (leaving) {
			// Only offsetY changes, so the drawing rises while x, y stay where they were.
			offsetY -= (int) (120 * ms / 1000);
			return false;
		}
		if (caught || super.update(ms)) {
			return false;
		}
		if (taps > 0 && (decay -= ms) <= 0) {
			taps--;
			decay = 1500;
		}
		sprite.update(ms);
		wander(40, ms);
		return false;
	}

	public void paint(Graphics g) {
		sprite.setPosition(x, y + offsetY);
		sprite.paint(g);
		if (taps > 0) {
			// For example, a 5-frame cage needing 4 taps shows frame 2 * 4 / 4 = 2 at 2 taps and
			// the last frame, 4, when full.
			cage.setFrame(taps * (cage.frameCount - 1) / tapsNeeded);
			cage.setPosition(x + (width - cage.width) / 2, y + offsetY + height - cage.height);
			cage.paint(g);
		}
	}
}
