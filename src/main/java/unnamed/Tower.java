/*
 * update works in a fixed order. A dead tower counts down 1 s and removes itself. A dropping tower
 * falls and adds to its goal resource on landing. Otherwise it handles pushes, hunger, laying and
 * movement. Times are in 1/2048 s: a full tower turns hungry 12 s after its meal, and it dies
 * after more than 15 s at zero food.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grazing unit of kind 0-3 that lays products of its own kind. It drops onto the field unless
 * restored from a save. Food runs down with time; when hungry it walks to the nearest patch and
 * eats from it, fed it lays a product every few seconds, and starving too long it dies.
 */
public final class Tower extends Mover {
	/**
	 * [kind][stage]: the goal resource that a tower of that kind counts for.
	 */
	public static int[][] resourceTable = {{1}, {2}, {3}, {4}};
	public static int stage = 0;
	/**
	 * Times in 1/2048 s: full stomach, hungry below, dies after starving, lays every.
	 */
	private static final int FULL = 20 << 11;
	private static final int HUNGRY = 8 << 11;
	private static final int STARVE = 15 << 11;
	private static final int LAY = 6 << 11;
	public boolean dead;
	public boolean caught;
	private int food = FULL;
	private int starving;
	private int layTimer;
	private int deathTimer;
	private int dropY;
	private int hungerImageId;
	private Bubble target;

	public Tower(int id, int kind, boolean special) {
		super(id, kind);
		if (!special) {
			// Towers that are not special start 120 pixels up; at 240 px/s they land in 0.5 s.
			dropY = -120;
		}
	}

	/**
	 * The hunger gauge's image.
	 */
	public void setHungerImage(int imageId) {
		hungerImageId = imageId;
	}

	public void setTarget(Bubble b) {
		target = b;
	}

	public void clearTarget(int bubbleId) {
		if (target != null && target.id == bubbleId) {
			target = null;
		}
	}

	public boolean update(long ms) {
		int t = (int) ((ms << 11) / 1000);
		if (dead) {
			deathTimer -= t;
			if (deathTimer <= 0) {
				owner.removeUnit(1, kind, id);
			}
			return false;
		}
		if (dropY < 0) {
			dropY += (int) (240 * ms / 1000);
			if (dropY >= 0) {
				dropY = 0;
				// The goal count rises only on landing, so towers restored as special are not
				// counted here.
				GameScreen.addResourceCount(resourceTable[kind][stage], 1);
			}
			return false;
		}
		if (super.update(ms)) {
			return true;
		}
		sprite.update(ms);
		food -= t;
		if (food < 0) {
			// food is negative here, so this adds the overshoot to the starving time.
			starving -= food;
			food = 0;
			if (starving > STARVE) {
				dead = true;
				deathTimer = 2048;
				// Transform 1 draws the dead tower upside down.
				sprite.flip = 1;
				return false;
			}
		} else {
			starving = 0;
			// Laying advances only while food remains: one product every 6 s, centred under the
			// tower at its bottom edge.
			layTimer += t;
			if (layTimer >= LAY) {
				layTimer -= LAY;
				owner.addProjectile(kind, x + (width - owner.productSprite.width) / 2, y + height - owner.productSprite.height, 0);
			}
		}
		if (food < HUNGRY && target == null) {
			// Asked again every frame until a target is set.
			owner.findPatch(id);
		}
		if (target == null) {
			wander(25, ms);
		} else {
			int[] c = target.getPosition();
			if (walkTo(c[0], c[1], 45, ms)) {
				// eating fills the stomach four times as fast as it empties
				food += 5 * t;
				// The patch loses the same 4t that the stomach gains net.
				target.life -= 4 * t;
				if (food >= FULL) {
					food = FULL;
					target = null;
				}
			}
		}
		return false;
	}

	public void paint(Graphics g) {
		sprite.setPosition(x, y + dropY);
		sprite.paint(g);
		Image gauge = ResourceLoader.image(hungerImageId);
		if (food < HUNGRY && !dead && gauge != null) {
			int gx = x + (width - gauge.getWidth()) / 2;
			// The clip width scales with food: at 4 s of food, half of HUNGRY, half the gauge
			// shows; the + 1 keeps a sliver visible at zero.
			g.setClip(gx, y - gauge.getHeight() - 2, gauge.getWidth() * food / HUNGRY + 1, gauge.getHeight());
			g.drawImage(gauge, gx, y - gauge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
			// Restores the full 480x600 clip for later drawing.
			g.setClip(0, 0, 480, 600);
		}
	}
}
