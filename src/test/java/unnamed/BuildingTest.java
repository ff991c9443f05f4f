/*
 * Drives a GameScreen through the helpers inherited from Play (level, tap, press, stock, run),
 * reads private fields by name, and checks cell states, levels and money against the LevelTable
 * prices.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Production buildings and the upgrades of the HUD buildings.
 */
public class BuildingTest extends Play {
	Cell cell(int i) {
		return ((Cell[]) get(screen, "cells"))[i];
	}

	@Test
	public void aBuiltCellTurnsItsStockedInputIntoItsProduct() {
		level(1);
		// the cannon would collect the product before it is looked for
		list("cannons").removeAllElements();
		Cell cell = cell(0);
		// (52, 180) lies inside slot 0, whose top-left is (4, 160). With nothing in stock the cell
		// stays in state 0.
		tap(52, 180);
		assertEquals(0, cell.state);
		stock(0, 240, 300);
		tap(52, 180);
		assertEquals(1, cell.state);
		assertEquals(0, screen.stockCounts[0]);
		assertNotNull(product(0, 3));
		// Recipe 0 turns input kind 0 into kind 4 in 6 s of work, so the cell is busy at 2 s and
		// has produced kind 4 by 8 s.
		run(2000);
		assertTrue(cell.busy);
		run(6000);
		assertFalse(cell.busy);
		assertNotNull(product(4, 0));
	}

	@Test
	public void buildingALotAndUpgradingItChargeTheirPrices() {
		level(0);
		Cell cell = cell(0);
		press(cell.button);
		assertEquals(1, cell.level);
		// 40 left after a price of 60 means level 0 starts with 100.
		assertEquals(40, GameScreen.getMoney());
		// The next level costs 120, more than the 40 left, so nothing changes.
		press(cell.button);
		assertEquals(1, cell.level);
		GameScreen.money = 1000;
		press(cell.button);
		assertEquals(2, cell.level);
		assertEquals(1, cell.sprite.frame);
		// 1000 - 120 = 880.
		assertEquals(880, GameScreen.getMoney());
	}

	@Test
	public void hudBuildingsUpgradeForMoneyAndTheStoreKeepsItsUsedSpace() {
		level(0);
		CellUnit aircraft = (CellUnit) get(screen, "aircraft");
		press(aircraft.button);
		assertEquals(1, screen.aircraftLevel);
		stock(0, 240, 300);
		// Store space is 12 at level 1 and the stocked product takes 1, leaving 11; after the
		// upgrade it is 18 - 1 = 17.
		assertEquals(11, intField(screen, "storeSpace"));
		GameScreen.money = 5000;
		press(aircraft.button);
		press(((CellUnit) get(screen, "truck")).button);
		press(((CellUnit) get(screen, "well")).button);
		press(((CellUnit) get(screen, "store")).button);
		assertEquals(2, screen.aircraftLevel);
		assertEquals(2, screen.truckLevel);
		assertEquals(2, intField(screen, "wellLevel"));
		assertEquals(2, intField(screen, "storeLevel"));
		assertEquals(17, intField(screen, "storeSpace"));
		// The level-1 prices in upgradeCosts: aircraft 150, truck 100, well 100, store 200.
		assertEquals(5000 - 150 - 100 - 100 - 200, GameScreen.getMoney());
	}

	@Test
	public void twoLotsOnOneSlotLetOneBeBuilt() {
		level(2);
		assertEquals(0, cell(4).level);
		assertTrue(cell(4).visible && cell(10).visible);
		int[] shown = new int[2];
		javax.microedition.lcdui.Image frame = paint();
		Button under = cell(10).button;
		Button over = cell(4).button;
		frame.getRGB(shown, 0, 1, under.screenX() + 3, under.screenY() + under.height / 2, 1, 1);
		frame.getRGB(shown, 1, 1, over.screenX() + 3, over.screenY() + over.height / 2, 1, 1);
		// Samples one pixel near the left middle of each button and expects both lots to show the
		// same colour there.
		assertEquals(shown[1], shown[0]);
		GameScreen.money = 1000;
		press(cell(10).button);
		assertEquals(1, cell(10).level);
		assertEquals(0, cell(4).level);
		assertFalse(cell(4).visible);
		// Building lot 10 leaves 850 of the 1000, and lot 4 in the same slot is then hidden.
		assertEquals(850, GameScreen.getMoney());
	}
}
