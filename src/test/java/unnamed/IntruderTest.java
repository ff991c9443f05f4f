/*
 * Tests walkers, soldiers and cannons. A walker is caged by repeated taps and moved into the store
 * if there is room; a free walker knocks products away and pushes units; a soldier drives a walker
 * off; a cannon picks up products. Walkers are brought forward by writing gameTime directly, where
 * 40 << 11 is 40 s in 1/2048 s ticks.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Walkers, soldiers and cannons.
 */
public class IntruderTest extends Play {
	Walker walker() {
		// This is the first walker in the list; the tests expect exactly one walker to be present.
		return (Walker) list("walkers").elementAt(0);
	}

	void tap(Walker w) {
		// The walker is tapped at its center so that every tap lands even while it moves.
		int[] c = w.getCenter();
		tap(c[0], c[1]);
	}

	@Test
	public void aScheduledWalkerIsCagedByTapsAndGoesToTheStoreWhenItFits() {
		level(1);
		run(39500);
		// Level 1's first walker is not there at 39.5 s and has appeared by 40.5 s.
		assertEquals(0, list("walkers").size());
		run(1000);
		Walker w = walker();
		for (int i = 0; i < 3; i++) {
			tap(w);
		}
		assertFalse(w.caught);
		tap(w);
		// The fourth tap cages the walker; three taps are not enough.
		assertTrue(w.caught);
		set(screen, "storeSpace", new Integer(3));
		// With storeSpace at 3, the caged walker does not fit. It stays on the field and the store
		// warning is raised.
		tap(w);
		assertSame(w, walker());
		assertTrue(intField(screen, "storeWarnTime") > 0);
		set(screen, "storeSpace", new Integer(12));
		tap(w);
		assertEquals(0, list("walkers").size());
		run(1500);
		// With room in the store, the walker leaves the field and after 1.5 s is counted in
		// stockCounts[21].
		assertEquals(1, screen.stockCounts[21]);
	}

	@Test
	public void aFreeWalkerThrowsProductsAwayAndPushesUnits() {
		level(1);
		run(1000);
		set(GameScreen.class, "gameTime", new Integer(40 << 11));
		run(125);
		int[] c = walker().getCenter();
		// The -14 offsets put the product, the first tower and the cannon on the walker's center.
		screen.addProjectile(2, c[0] - 14, c[1] - 14, 0);
		Projectile p = product(2, 0);
		((Tower) list("towers").elementAt(0)).setPosition(c[0] - 16, c[1] - 16);
		Cannon cannon = (Cannon) list("cannons").elementAt(0);
		cannon.setPosition(c[0] - 16, c[1] - 16);
		GameState.towerPushed = false;
		run(125);
		// After one frame the product is in state 4 (thrown away), the tower has set towerPushed,
		// and the cannon's pushTime is running.
		assertEquals(4, p.state);
		assertTrue(GameState.towerPushed);
		assertTrue(intField(cannon, "pushTime") > 0);
		run(3000);
		// The thrown product is removed from the list within 3 s.
		assertFalse(list("projectiles").contains(p));
	}

	@Test
	public void aSoldierChasesAWalkerOffTheField() {
		level(2);
		set(GameScreen.class, "gameTime", new Integer(20 << 11));
		run(250);
		Walker w = walker();
		Soldier soldier = (Soldier) list("soldiers").elementAt(0);
		assertSame(w, soldier.target);
		// The loop stops after at most 200 frames (25 s) or as soon as the walker leaves the list.
		for (int i = 0; i < 200 && list("walkers").contains(w); i++) {
			run(125);
		}
		assertFalse(list("walkers").contains(w));
		assertTrue(w.leaving);
		// The walker is sent off in leaving mode and the soldier's target is cleared.
		assertNull(soldier.target);
	}

	@Test
	public void aCannonCollectsLyingProducts() {
		level(1);
		screen.addProjectile(3, 240, 300, 0);
		run(8000);
		// Level 1's cannon carries a lying kind-3 product into the store within 8 s.
		assertEquals(1, screen.stockCounts[3]);
	}
}
