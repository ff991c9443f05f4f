/*
 * Keeps unlocked achievement ids, each once, in unlock order, for Game's progress record.
 */
package unnamed;

import java.util.Vector;

/**
 * The ids of the achievements unlocked so far.
 */
public final class AchievementTracker {
	public static Vector unlocked = new Vector();

	public static void unlock(int id) {
		Integer key = new Integer(id);
		// contains compares Integer values, so a repeated unlock of the same id is ignored.
		if (!unlocked.contains(key)) {
			unlocked.addElement(key);
		}
	}
}
