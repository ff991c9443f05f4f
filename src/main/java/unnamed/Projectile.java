/*
 * GameScreen drives a product through its states. setState(0) arms the lying timer from
 * projectileTable column 2, and moveTo aims a flight. update counts the timer down or flies, then
 * calls back owner.removeUnit or owner.landProjectile when time runs out or the target is reached.
 * timer serves both the lying time and the flight delay, so moveTo overwrites any lying time left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A product. States: 0 lying on the field until its table time runs out, 1 flying to the store, 2
 * stocked, 3 flying to building cell, 4 thrown away, 5 an aircraft delivery lying as a box (drawn
 * with imageId) that does not expire.
 */
public final class Projectile extends Mover {
	private static final int SPEED = 360;
	/**
	 * The product kind; GameScreen keeps it in a byte, so it hides Mover.kind.
	 */
	public byte kind;
	public int state;
	public int cell = -1;
	public boolean claimed;
	public int imageId;
	/**
	 * Lying: the time left, in 1/2048 s. Flying: the wait before it starts.
	 */
	private int timer;
	private int targetX;
	private int targetY;

	public Projectile(int id, int kind) {
		super(id, kind);
		this.kind = (byte) kind;
	}

	public void setState(int s) {
		state = s;
		if (s == 0) {
			// For example, kind 0 lies for 12 s, which is 12 << 11 = 24576 ticks.
			timer = LevelTable.projectileTable[kind][2] << 11;
		}
	}

	/**
	 * The top-left.
	 */
	public int[] getPosition() {
		return getOrigin();
	}

	public boolean isBonus() {
		return state == 5;
	}

	/**
	 * Flies the top-left to target's point along (dirX, dirY) once delay (1/2048 s) has passed.
	 */
	public void moveTo(int[] target, int cell, int dirX, int dirY, int delay) {
		targetX = target[0];
		targetY = target[1];
		this.cell = cell;
		this.dirX = dirX;
		this.dirY = dirY;
		timer = delay;
	}

	/**
	 * A tap on a lying product or box collects it.
	 */
	public boolean handlePointerPress(int px, int py) {
		// An 8-pixel margin around the product widens the tap target.
		if ((state == 0 || state == 5) && px >= x - 8 && px < x + width + 8 && py >= y - 8 && py < y + height + 8) {
			owner.collectProjectile(id);
			return true;
		}
		return false;
	}

	public boolean update(long ms) {
		// Milliseconds to 1/2048 s: 50 ms gives 102.
		int t = (int) ((ms << 11) / 1000);
		if (state == 0) {
			timer -= t;
			if (timer <= 0) {
				owner.removeUnit(0, -1, id);
			}
		} else if (state == 1 || state == 3 || state == 4) {
			if (timer > 0) {
				timer -= t;
				return false;
			}
			// the distance left along the heading
			int rest = ((targetX - x) * dirX + (targetY - y) * dirY) >> 11;
			// Snaps to the target once the next step would reach or pass it, so the flight never
			// overshoots.
			if (rest > SPEED * ms / 1000) {
				step(dirX, dirY, SPEED, ms);
			} else {
				setPosition(targetX, targetY);
				if (state == 4) {
					owner.removeUnit(0, -1, id);
				} else {
					// A cell of -1 tells landProjectile that the product landed in the store.
					owner.landProjectile(id, state == 1 ? -1 : cell);
				}
			}
		}
		// Mover.update is never called, so pushes do not move a product.
		return false;
	}

	public void paint(Graphics g) {
		// When the box image is not loaded, a state 5 box is drawn as the product sprite. In its
		// last 3 s a lying product shows only while bit 8 of timer is clear, so it toggles every
		// 256 ticks, 0.125 s.
		Image box = ResourceLoader.image(imageId);
		if (state == 5 && box != null) {
			g.drawImage(box, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (state != 0 || timer > 3 << 11 || (timer >> 8 & 1) == 0) {
			// a product lying its last 3 s blinks
			sprite.setFrame(kind);
			super.paint(g);
		}
	}
}
