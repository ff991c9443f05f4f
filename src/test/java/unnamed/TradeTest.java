/*
 * Tests trade. The truck's sell menu removes stored goods and towers and returns with money after
 * a fixed trip. The aircraft's order menu charges for goods and drops them later as boxes, and
 * refuses an order the money cannot cover.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The truck's sell screen and the aircraft's order screen.
 */
public class TradeTest extends Play {
	@Test
	public void theTruckSellsGoodsAndTowersAndBringsTheMoneyBack() {
		level(0);
		stock(0, 200, 300);
		stock(0, 260, 300);
		// Key 9 opens the sell menu. Item 2 is pressed once for each stored product, item 3 sells
		// a tower and item 4 sends the truck.
		key(9);
		Menu sell = screen.subMenu;
		press(sell.getItem(2));
		press(sell.getItem(2));
		press(sell.getItem(3));
		press(sell.getItem(4));
		assertNull(screen.subMenu);
		assertEquals(0, screen.stockCounts[0]);
		// Selling both products frees their store space, which brings it back to 12.
		assertEquals(12, intField(screen, "storeSpace"));
		assertEquals(1, list("towers").size());
		assertTrue(screen.truckAway);
		run(19500);
		assertEquals(100, GameScreen.getMoney());
		run(1000);
		// The truck is back between 19.5 s and 20.5 s, and the sale brings 40: 100 becomes 140.
		assertEquals(140, GameScreen.getMoney());
	}

	@Test
	public void theAircraftDropsOrderedGoodsAsBoxesAndRefusesWhatTheMoneyCannotCover() {
		level(1);
		// Tapping (25, 100) opens the aircraft's order menu. Item 2 adds goods and item 4 sends
		// the order.
		tap(25, 100);
		Menu order = screen.subMenu;
		press(order.getItem(2));
		press(order.getItem(4));
		assertEquals(140, GameScreen.getMoney());
		run(24500);
		// After 24.5 s the order is lying as a box, kind 16 in state 5, and tapping it moves it
		// into the store.
		Projectile box = product(16, 5);
		tap(box.x + 5, box.y + 5);
		run(1500);
		assertEquals(1, screen.stockCounts[16]);
		GameScreen.money = 5;
		tap(25, 100);
		press(screen.subMenu.getItem(2));
		press(screen.subMenu.getItem(4));
		// At 5 money the order is refused: the menu stays open and the aircraft does not leave.
		assertNotNull(screen.subMenu);
		assertFalse(((Boolean) get(screen, "aircraftAway")).booleanValue());
	}
}
