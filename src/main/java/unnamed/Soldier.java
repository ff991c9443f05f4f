/*
 * Each update first yields to a push. Without a target it wanders at 20 px/s; with one it runs at
 * 80 px/s toward the walker's centre. Within 16 pixels it sets the walker leaving and calls
 * owner.releaseWalkerTarget with the walker's id.
 */
package unnamed;

/**
 * A chaser (unit kind 4): it runs at the walker GameScreen hands it and sends it off the field.
 */
public final class Soldier extends Mover {
	public Walker target;

	public Soldier(int id) {
		super(id, 4);
	}

	public void setTarget(Walker w) {
		target = w;
	}

	public void releaseTarget(int walkerId) {
		if (target != null && target.id == walkerId) {
			target = null;
		}
	}

	public boolean update(long ms) {
		if (super.update(ms)) {
			return true;
		}
		sprite.update(ms);
		if (target == null) {
			wander(20, ms);
		} else {
			int[] c = target.getCenter();
			if (walkTo(c[0], c[1], 80, ms)) {
				target.leaving = true;
				owner.releaseWalkerTarget(target.id);
			}
		}
		return false;
	}
}
