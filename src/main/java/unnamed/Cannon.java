/*
 * A collector that wanders while idle; otherwise it walks to its assigned product and asks
 * GameScreen to collect it on arrival.
 */
package unnamed;

/**
 * A collector (unit kind 5): it walks to the lying product GameScreen hands it and collects it.
 */
public final class Cannon extends Mover {
	public Projectile target;
	public boolean dead;
	public boolean caught;

	public Cannon(int id) {
		super(id, 5);
	}

	public void setTarget(Projectile p) {
		target = p;
	}

	public void releaseTarget(int projectileId) {
		if (target != null && target.id == projectileId) {
			target = null;
		}
	}

	public boolean update(long ms) {
		// When Mover's update reports true, the collector does nothing more this frame and passes
		// that on.
		if (super.update(ms)) {
			return true;
		}
		sprite.update(ms);
		if (target == null) {
			wander(20, ms);
			return false;
		}
		Projectile p = target;
		int[] c = p.getCenter();
		// On arrival the product is handed to GameScreen by its id.
		if (walkTo(c[0], c[1], 60, ms)) {
			owner.collectProjectile(p.id);
			if (target == p) {
				// the store had no room: leave the product for later
				p.claimed = false;
				target = null;
			}
		}
		return false;
	}
}
