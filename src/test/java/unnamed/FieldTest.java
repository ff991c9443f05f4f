/*
 * Tests planting and the well, towers that eat patches and lay products, collecting products into
 * the store, and the shop. Each test starts a level through Play, then drives it with taps, keys
 * and simulated frames, and reads GameScreen's private state by reflection. Level 0 starts with
 * 100 money, which the money assertions count down from.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Planting and the well, grazing towers, products and the shop.
 */
public class FieldTest extends Play {
	@Test
	public void plantingUsesWaterAndAnEmptyWellWarnsWithHint10() {
		// Clearing this flag lets hint 10 appear; Play.device marks every hint as shown before
		// each test.
		GameState.hintShown[10] = false;
		level(0);
		for (int i = 0; i < 4; i++) {
			tap(150 + 40 * i, 300);
		}
		// All four taps plant. The fourth leaves waterPercent at 0, so the next tap is refused and
		// the count stays at 4.
		assertEquals(4, list("patches").size());
		assertEquals(0, intField(screen, "waterPercent"));
		tap(200, 400);
		assertEquals(4, list("patches").size());
		assertTrue(intField(screen, "wellWarnTime") > 0);
		// Icon 41 on the hint menu's second item is what this test treats as hint 10.
		assertEquals(41, ((Icon) screen.subMenu.getItem(1)).iconIndex);
	}

	@Test
	public void theSameSpotTwiceOrATapNearTheEdgePlantsAtRandom() {
		// Play.device reseeds the random generator, so the random spots are the same on every run.
		level(0);
		tap(240, 300);
		tap(240, 300);
		tap(100, 300);
		int[] first = ((Bubble) list("patches").elementAt(0)).getPosition();
		// Only the first tap plants where it landed. The repeated spot and the tap at x = 100 are
		// both moved to random places.
		assertEquals(240, first[0]);
		for (int i = 1; i < 3; i++) {
			int[] p = ((Bubble) list("patches").elementAt(i)).getPosition();
			assertFalse(p[0] == first[0] && p[1] == first[1] || p[0] == 100);
			// Random placements keep to x >= 118 and y >= 193.
			assertTrue(p[0] >= 118 && p[1] >= 193);
		}
	}

	@Test
	public void anEmptyWellRefillsForMoneyByTapOrKey6() {
		level(0);
		for (int i = 0; i < 4; i++) {
			tap(150 + 40 * i, 300);
		}
		// Refilling the empty well by tap costs 10: 100 becomes 90.
		tap(50, 550);
		assertEquals(90, GameScreen.getMoney());
		run(3500);
		// After 3.5 s of frames the refill has brought water back to 100.
		assertEquals(100, intField(screen, "waterPercent"));
		for (int i = 0; i < 4; i++) {
			tap(150 + 40 * i, 400);
		}
		// Key 6 starts a second refill, which costs another 10 (90 becomes 80) and sets
		// wellWorking.
		key(6);
		assertEquals(80, GameScreen.getMoney());
		assertTrue(((Boolean) get(screen, "wellWorking")).booleanValue());
	}

	@Test
	public void aWellAtLevel4TogglesAutomaticPlanting() {
		level(0);
		// Enough money for three well upgrades, which take the well from level 1 to level 4.
		GameScreen.money = 5000;
		CellUnit well = (CellUnit) get(screen, "well");
		for (int i = 0; i < 3; i++) {
			run(200);
			press(well.button);
		}
		assertEquals(4, well.level);
		tap(50, 540);
		int money = GameScreen.getMoney();
		run(3000);
		assertTrue(list("patches").size() >= 2);
		// Each patch planted automatically costs 4. It assumes no patches exist before the toggle
		// tap.
		assertEquals(money - 4 * list("patches").size(), GameScreen.getMoney());
		// The same tap switches automatic planting off again, so 3 s later no new patch has
		// appeared.
		tap(50, 540);
		int patches = list("patches").size();
		run(3000);
		assertEquals(patches, list("patches").size());
	}

	@Test
	public void towersEatPatchesAndLayProducts() {
		GameState.hintShown[9] = false;
		level(0);
		tap(240, 350);
		run(7000);
		// After 7 s, hint 9 is showing (icon 40); pressing its second item closes it.
		assertEquals(40, ((Icon) screen.subMenu.getItem(1)).iconIndex);
		press(screen.subMenu.getItem(2));
		// Kind 0 is the product that level 0's towers lay.
		assertNotNull(product(0, 0));
		Bubble patch = (Bubble) list("patches").elementAt(0);
		run(10000);
		// untouched, the patch would have lost 10 s of 1024
		assertTrue(patch.life < 245760 - 10 * 1024);
	}

	@Test
	public void aStarvingTowerDies() {
		level(0);
		run(34000);
		// Both of level 0's starting towers are still alive at 34 s and both are gone by 38 s.
		assertEquals(2, screen.towerCounts[0]);
		run(4000);
		assertEquals(0, screen.towerCounts[0]);
		assertEquals(0, list("towers").size());
	}

	@Test
	public void aTappedProductFliesIntoTheStore() {
		level(0);
		run(7000);
		Projectile p = product(0, 0);
		// The +5 offset puts the tap inside the product's box. State 1 means the product is flying
		// to the store.
		tap(p.x + 5, p.y + 5);
		assertEquals(1, p.state);
		// a product laid over p is collected by the same tap
		int flying = 0;
		for (int i = 0; i < list("projectiles").size(); i++) {
			flying += ((Projectile) list("projectiles").elementAt(i)).state == 1 ? 1 : 0;
		}
		run(1500);
		// State 2 means it has arrived. Every flying product adds 1 to stockCounts[0] and
		// resourceCounts[5], and 2 entries to storeQueue.
		assertEquals(2, p.state);
		assertEquals(flying, screen.stockCounts[0]);
		assertEquals(flying, ((int[]) get(GameScreen.class, "resourceCounts"))[5]);
		assertEquals(2 * flying, ((java.util.Vector) get(screen, "storeQueue")).size());
	}

	@Test
	public void aFullStoreWarnsWithHint22() {
		GameState.hintShown[22] = false;
		level(0);
		set(screen, "storeSpace", new Integer(0));
		screen.addProjectile(0, 240, 300, 0);
		tap(245, 305);
		// With storeSpace at 0, the tap leaves the product lying (state 0) and raises the store
		// warning with hint 22 (icon 44).
		assertEquals(0, product(0, 0).state);
		assertTrue(intField(screen, "storeWarnTime") > 0);
		assertEquals(44, ((Icon) screen.subMenu.getItem(1)).iconIndex);
	}

	@Test
	public void aProductLeftLyingExpires() {
		level(0);
		screen.addProjectile(1, 240, 300, 0);
		run(11000);
		assertNotNull(product(1, 0));
		run(1500);
		// A lying product is still there after 11 s and has expired by 12.5 s.
		assertNull(product(1, 0));
	}

	@Test
	public void theShopBuysWhatTheMoneyCovers() {
		level(0);
		// One frame passes before the shop opens; key 7 opens it.
		run(200);
		key(7);
		Menu shop = screen.subMenu;
		// At 100 money only the first two of the five shop buttons can be afforded.
		boolean[] enabled = {true, true, false, false, false};
		for (int i = 0; i < 5; i++) {
			assertEquals(enabled[i], ((Button) shop.getItem(i + 1)).isEnabled());
		}
		press(shop.getItem(2));
		assertNull(screen.subMenu);
		// Buying the second item costs 80 (100 becomes 20), closes the shop and adds a tower to
		// towerCounts[1].
		assertEquals(20, GameScreen.getMoney());
		assertEquals(1, screen.towerCounts[1]);
		tap(40, 37);
		// Tapping (40, 37) reopens the same Menu object. Its buttons are enabled again for the new
		// balance, so the first item is now off at 20 money.
		assertSame(shop, screen.subMenu);
		assertFalse(((Button) shop.getItem(1)).isEnabled());
	}
}
