/*
 * Tests the start menu, loading and the menus that sit over play: the goals menu, the pause menu
 * with restart and leave, chained hints, the result screen reached when goals are met, and the
 * HUD's drawing. Game time is read from the static gameTime in 1/2048 s ticks, so 2 << 11 means 2
 * s.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start menu, loading, the goals and pause menus, hints, the goal burst and the HUD.
 */
public class StartTest extends Play {
	@Test
	public void startMenuLoadsALevelWhoseGoalsMenuStartsAndReopensIt() {
		boot();
		assertEquals(Game.MENU, game.mode);
		// Without a save, the top start-menu button starts level 0.
		tap(240, 192);
		load();
		assertEquals(Game.PLAY, game.mode);
		assertEquals(0, GameScreen.getLevel());
		assertTrue(((Boolean) get(screen, "goalsOpen")).booleanValue());
		run(1000);
		// Game time does not advance while the goals menu is open.
		assertEquals(0, intField(GameScreen.class, "gameTime"));
		tap(240, 473);
		assertNull(screen.subMenu);
		run(2000);
		// Two seconds after the goals menu closes, gameTime is 4096 ticks.
		assertEquals(2 << 11, intField(GameScreen.class, "gameTime"));
		tap(380, 30);
		assertTrue(((Boolean) get(screen, "goalsOpen")).booleanValue());
	}

	@Test
	public void pauseMenuResumesRestartsAndLeavesWithASave() {
		level(0);
		// The pause button opens menu 13.
		tap(440, 570);
		assertEquals(13, screen.subMenu.id);
		key(8);
		// Keys 8 and 5 move through the pause menu and select, which resumes play.
		key(5);
		assertNull(screen.subMenu);
		run(1000);
		key(1);
		Menu pause = screen.subMenu;
		assertEquals(13, pause.id);
		press(pause.getItem(2));
		// The second pause item opens the restart confirmation, menu 14. Its third item cancels
		// and its second item restarts the level.
		assertEquals(14, pause.subMenu.id);
		press(pause.subMenu.getItem(3));
		assertNull(pause.subMenu);
		press(pause.getItem(2));
		press(pause.subMenu.getItem(2));
		assertEquals(Game.LOADING, game.mode);
		load();
		// The restart begins the level again from gameTime 0.
		assertEquals(0, intField(GameScreen.class, "gameTime"));
		tap(240, 473);
		key(1);
		press(screen.subMenu.getItem(4));
		assertEquals(Game.MENU, game.mode);
		assertEquals(0, ((byte[]) get(game, "save"))[0]);
	}

	@Test
	public void hintShowsOnceAndChainsWithItsButton() {
		GameState.hintShown[11] = false;
		GameState.hintShown[12] = false;
		level(1);
		// By 4 s, hint 11 is showing (icon 42).
		run(4000);
		Menu hint = screen.subMenu;
		assertEquals(42, ((Icon) hint.getItem(1)).iconIndex);
		press(hint.getItem(2));
		// The hint's button replaces the contents of the same Menu with hint 12 (icon 43) instead
		// of opening a new menu.
		assertSame(hint, screen.subMenu);
		assertEquals(43, ((Icon) hint.getItem(1)).iconIndex);
		// node 12 points from (240, 520): the right half, lower half
		assertEquals(3, ((Frame) hint.getItem(0)).corner);
		// The hint menu is placed at y = 320.
		assertEquals(320, hint.y);
		press(hint.getItem(2));
		assertNull(screen.subMenu);
		run(2000);
		// A hint that has been shown does not open again.
		assertNull(screen.subMenu);
	}

	@Test
	public void metGoalsBurstIntoTheResultAndTheNextLevel() {
		winLevel0();
		// Winning level 0 raises reached to 1 and unlocks achievement 2.
		assertEquals(1, GameState.reached);
		assertTrue(AchievementTracker.unlocked.contains(new Integer(2)));
		// The result screen's button loads the next level.
		tap(240, 478);
		assertEquals(Game.LOADING, game.mode);
		load();
		assertEquals(1, GameScreen.getLevel());
	}

	@Test
	public void hudDrawsTheTruckAndAircraftBarsAndWarnings() {
		level(1);
		// The truck and the aircraft are both sent out so that their progress bars are drawn.
		screen.startTruck(30);
		screen.startAircraft();
		// The amount is far above any balance, so the spend is refused and moneyWarnTime starts.
		GameScreen.trySpend(100000);
		run(2000);
		javax.microedition.lcdui.Image shot = paint();
		int[] bar = new int[1];
		// The top-left pixel of the bar image is the reference colour. Both HUD pixels must match
		// it.
		ResourceLoader.image(0x04160000).getRGB(bar, 0, 1, 0, 0, 1, 1);
		int[] px = new int[2];
		shot.getRGB(px, 0, 1, 200, 50, 1, 1);
		shot.getRGB(px, 1, 1, 200, 24, 1, 1);
		assertEquals(bar[0], px[0]);
		assertEquals(bar[0], px[1]);
		assertTrue(intField(GameScreen.class, "moneyWarnTime") > 0);
	}
}
