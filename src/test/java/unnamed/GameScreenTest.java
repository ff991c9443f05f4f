/*
 * Tests rules that belong to GameScreen itself. Saving drops dead units, the level-4 well price is
 * charged when planting, and an aircraft trip has a fixed length. It also covers the pause menu's
 * level-select dialog and a walker still scheduled when the game is saved and continued.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * GameScreen's own rules: a save purges dead units and keeps the walker schedule, the well's level-4
 * planting price, the aircraft's trip time and the pause menu's level select.
 */
public class GameScreenTest extends Play {
	/**
	 * The timeout fails the test if saveState does not return while dead units are in the lists.
	 */
	@Test(timeout = 10000)
	public void savingWithADeadTowerAndADeadCannonEnds() {
		level(1);
		run(1000);
		((Tower) list("towers").elementAt(0)).dead = true;
		((Cannon) list("cannons").elementAt(0)).dead = true;
		screen.saveState();
		// Level 1 has three towers and one cannon: the dead ones are removed from their lists when
		// the game is saved.
		assertEquals(2, list("towers").size());
		assertEquals(0, list("cannons").size());
	}

	@Test
	public void plantingAtWellLevel4ChargesTheLevel4Price() {
		level(0);
		GameScreen.money = 1000;
		CellUnit well = (CellUnit) get(screen, "well");
		for (int i = 0; i < 3; i++) {
			press(well.button);
		}
		// Three upgrades cost 600 in all: 1000 becomes 400.
		assertEquals(400, GameScreen.getMoney());
		tap(240, 300);
		assertEquals(1, list("patches").size());
		// The planting charge is read from upgradeCosts[2][3][2] rather than written as a number.
		assertEquals(400 - LevelTable.upgradeCosts[2][3][2], GameScreen.getMoney());
	}

	@Test
	public void anAircraftTripTakesItsOwnRowsTime() {
		level(1);
		screen.startAircraft();
		run(11000);
		// The aircraft is still outbound after 11 s and no longer outbound at 12.5 s.
		assertTrue(((Boolean) get(screen, "aircraftOutbound")).booleanValue());
		run(1500);
		assertFalse(((Boolean) get(screen, "aircraftOutbound")).booleanValue());
	}

	@Test
	public void thePauseMenusLevelSelectOpensDialog31() {
		level(0);
		key(1);
		// Key 1 opens the pause menu; its third item opens dialog 31.
		press(screen.subMenu.getItem(3));
		assertEquals(31, screen.subMenu.id);
		tap(240, 300);
		assertEquals(Game.MENU, game.mode);
	}

	@Test
	public void aWalkerStillScheduledInASaveComesWithContinue() {
		level(1);
		// The save is made at 2 s game time, before the walker that level 1 schedules for about 40
		// s has appeared.
		run(2000);
		key(1);
		press(screen.subMenu.getItem(4));
		boot();
		// With a save present, the top start-menu button continues it; tapping (240, 473) then
		// closes the goals menu.
		tap(240, 192);
		load();
		tap(240, 473);
		// 40 more seconds passes the walker's scheduled time, so it appears only if the schedule
		// came through the save.
		run(40000);
		assertEquals(1, list("walkers").size());
	}
}
