/*
 * Tests leaving and continuing. A running level is saved when the player leaves through the pause
 * menu, Continue rebuilds it exactly, and completed levels and achievements survive a new Game. A
 * restart is simulated with boot, which creates a fresh Game, followed by tapping the top
 * start-menu button and loading.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Leaving saves the running level, Continue restores it, and progress outlives a restart.
 */
public class SaveTest extends Play {
	@Test
	public void continueRestoresTheWholeRunningLevel() {
		level(3);
		GameScreen.money = 5000;
		// The state built up here covers patches, stored goods, a well upgrade, caged walkers, a
		// truck sale, an aircraft order and a flying product, so the save round trip touches every
		// part.
		tap(200, 300);
		tap(300, 420);
		stock(0, 240, 300);
		stock(1, 240, 300);
		press(((CellUnit) get(screen, "well")).button);
		tap(52, 180);
		set(GameScreen.class, "gameTime", new Integer(120 << 11));
		run(1500);
		Walker w = (Walker) list("walkers").elementAt(0);
		// The loop assumes at least one walker is not leaving.
		for (int i = 1; w.leaving; i++) {
			// one the soldier has already sent off can't be caged
			w = (Walker) list("walkers").elementAt(i);
		}
		w.setPosition(130, 380);
		for (int i = 0; i < 6; i++) {
			int[] c = w.getCenter();
			tap(c[0], c[1]);
		}
		tap(390, 100);
		// The sell menu's items are indexed from the game's rows field, and the last two are
		// pressed.
		press(screen.subMenu.getItem(2 + intField(game, "rows") - 1));
		press(screen.subMenu.getItem(2 + intField(game, "rows")));
		tap(25, 100);
		press(screen.subMenu.getItem(2));
		press(screen.subMenu.getItem(7));
		screen.addProjectile(2, 240, 250, 0);
		// The tap sets this product flying just before the save.
		tap(245, 255);
		run(250);
		int caught = caught();
		assertTrue(caught > 0);
		key(1);
		press(screen.subMenu.getItem(4));
		// These are the save bytes written when the player leaves, kept for comparison after
		// Continue.
		byte[] saved = (byte[]) get(game, "save");
		boot();
		tap(240, 192);
		load();
		assertEquals(3, GameScreen.getLevel());
		assertEquals(caught, caught());
		assertTrue(((Cell[]) get(screen, "cells"))[0].busy);
		assertTrue(screen.truckAway && ((Boolean) get(screen, "aircraftAway")).booleanValue());
		// Saving the restored level must produce exactly the same bytes, so nothing is lost or
		// changed by a save and restore.
		assertArrayEquals(saved, screen.saveState());
	}

	int caught() {
		int n = 0;
		for (int i = 0; i < list("walkers").size(); i++) {
			n += ((Walker) list("walkers").elementAt(i)).caught ? 1 : 0;
		}
		return n;
	}

	@Test
	public void completedLevelsAndAchievementsOutliveARestart() {
		level(1);
		key(1);
		// Leaving level 1 writes a save before level 0 is won.
		press(screen.subMenu.getItem(4));
		winLevel0();
		// This taps the result screen's button that starts the next level.
		tap(240, 478);
		// The in-memory progress is cleared, so the assertions after boot can only pass if it is
		// read back from the record store.
		GameState.reached = 0;
		AchievementTracker.unlocked.removeAllElements();
		boot();
		assertEquals(1, GameState.reached);
		assertTrue(AchievementTracker.unlocked.contains(new Integer(2)));
		Menu start = (Menu) get(game, "startMenu");
		assertEquals(1, ((Button) start.getItem(3)).id);
	}

	@Test
	public void aLevel0SaveWithAProductTakesTapsAfterContinueInANewProcess() {
		level(0);
		screen.addProjectile(0, 240, 300, 0);
		key(1);
		press(screen.subMenu.getItem(4));
		// Hint 9 is enabled only after the save, so a hint can now open in the restored level.
		GameState.hintShown[9] = false;
		boot();
		tap(240, 192);
		load();
		tap(240, 473);
		tap(245, 305);
		// The restored product must react to a tap and start flying (state 1).
		assertNotNull(product(0, 1));
	}

	@Test
	public void aPatchPlantedJustBeforeLeavingComesBackWhereItWas() {
		level(0);
		tap(220, 330);
		int[] planted = ((Bubble) list("patches").lastElement()).getPosition();
		key(1);
		press(screen.subMenu.getItem(4));
		boot();
		tap(240, 192);
		load();
		// The patch must come back at the position it was planted at, not at a new random one.
		assertArrayEquals(planted, ((Bubble) list("patches").lastElement()).getPosition());
	}

	@Test
	public void aLevelClosedOnItsResultScreenKeepsNoSave() {
		winLevel0();
		// Saving while the result screen is open must not leave a save behind. The start menu's
		// items 2 and 3 then carry ids 0 and 1.
		game.saveLevel();
		boot();
		Menu start = (Menu) get(game, "startMenu");
		assertEquals(0, ((Button) start.getItem(2)).id);
		assertEquals(1, ((Button) start.getItem(3)).id);
	}
}
