/*
 * Static state shared across levels; Game saves only reached with the progress.
 */
package unnamed;

/**
 * State that outlives a level: hints shown this run, counters, and the furthest level reached.
 */
public final class GameState {
	/**
	 * One flag per hint.
	 */
	public static boolean[] hintShown = new boolean[LevelTable.hints.length];
	public static int moneyBanked;
	public static boolean towerPushed;
	public static boolean warned;
	public static int collectedCount;
	/**
	 * The furthest level the player may start.
	 */
	public static int reached;

	/**
	 * Records the running level as done, so the level after it may be started.
	 */
	public static void levelComplete() {
		// Never lowers reached: finishing level 1 with reached at 3 leaves 3.
		if (GameScreen.getLevel() + 1 > reached) {
			reached = GameScreen.getLevel() + 1;
		}
	}
}
