/*
 * Drives the whole game on one canvas. A thread calls step and repaint about 30 times a second,
 * while input and lifecycle events arrive on the event thread, and one lock serialises both. mode
 * selects the start menu, the step-by-step level load, or play on GameScreen. handleMenuAction
 * routes button ids from every menu to pause, restart, trade or a level change. Progress and the
 * running level's save are read once at construction, and store writes them back whenever a level
 * starts fresh, ends or is left. The trade screen keeps its rows in parallel arrays that its
 * painting and actions read together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that runs the game: the start menu, a level loaded step by step, play on GameScreen,
 * and the truck's sell screen and the aircraft's order screen. Progress (the furthest level and
 * the achievements) and the running level's save live in one record store.
 */
public final class Game extends Canvas implements GameListener, Runnable {
	/**
	 * Number of playable levels; finishing the last one returns to the start menu.
	 */
	static final int LEVELS = 4;
	static final int MENU = 0;
	static final int LOADING = 1;
	static final int PLAY = 2;
	/**
	 * Ids of the start's own menus.
	 */
	private static final int HINT = 8;
	private static final int CONFIRM = 14;
	private static final int TRADE = 15;
	static final int START = 40;
	/**
	 * Images of pack 4 that the start hands to the screen.
	 */
	private static final int FIELD = 0x040F0000;
	private static final int LOT = 0x04100000;
	private static final int STRIP = 0x04110000;
	private static final int WARNING = 0x04120000;
	private static final int HUNGER = 0x04130000;
	private static final int FILL = 0x04140000;
	private static final int GAUGE = 0x04150000;
	private static final int BARS = 0x04160000;
	private static final int RANK = 0x041A0000;
	private static final int TITLE = 0x041C0000;
	private static final int PRODUCTS = 0x041D0000;
	private static final int WORK = 0x04210000;
	private static final int BACK = 0x04270000;
	private static final int UPGRADE = 0x042E0000;
	private static final int BUY = 0x04390000;
	/**
	 * Record store name; record 1 holds progress, record 2 the save.
	 */
	private static final String STORE = "progress";

	final GameScreen screen;
	int mode;
	/**
	 * Guards mode, the screen and the menus between the loop thread and the event callbacks.
	 */
	private final Object lock = new Object();
	private final Hud background = new Hud(FIELD);
	private Menu startMenu;
	/**
	 * The running level's save, null when there is none.
	 */
	private byte[] save;
	private int loadLevel;
	private byte[] loadSave;
	private int loadSteps;
	/**
	 * The sell (selling) or order screen: a row a product kind (25 + k: tower kind k).
	 */
	private Menu tradeMenu;
	private Button goButton;
	private boolean selling;
	private int rows;
	/**
	 * One entry per row: the kind, how many can be chosen, how many are chosen.
	 */
	private final int[] rowKinds = new int[9];
	private final int[] rowHave = new int[9];
	private final int[] rowChosen = new int[9];

	public Game() {
		setFullScreenMode(true);
		// Pack 4 is loaded before any image or frames below are looked up from it.
		ResourceLoader.load(LevelTable.packIds[4]);
		screen = new GameScreen(this);
		// The screen covers the whole 480 x 600 canvas.
		screen.setBounds(new int[]{0, 0, 480, 600});
		add(screen, new Button(0, -1, (byte) 0, BACK), 406, 548);
		screen.upgradeButton = new Button(-1, -1, (byte) 0, UPGRADE);
		screen.productSprite = sprite(PRODUCTS, 0x200000);
		screen.workSprite = sprite(WORK, 0x260000);
		screen.workSprite.frameDelay = 150;
		screen.workSprite.looping = true;
		screen.workSprite.setPosition(LevelTable.hudPositions[8][6], LevelTable.hudPositions[8][7]);
		screen.setHud(background);
		int[][] lots = new int[6][];
		int i = -1;
		while (++i < 6) {
			lots[i] = new int[]{0, 0, 96, 80};
		}
		screen.setLayout(LOT, lots);
		screen.setHudImage(STRIP);
		screen.setWarningImage(WARNING);
		screen.setGaugeImages(HUNGER, FILL, GAUGE);
		screen.setSpawnLayer(1);
		screen.setHudBars(sprite(BARS, 0x190000), ResourceLoader.image(TITLE), sprite(RANK, 0x1B0000));
		screen.buildPauseMenu(new Frame(), box(-1, -1, 322, 60));
		Menu confirm = menu(CONFIRM, this, new int[]{70, 190, 340, 220}, 9);
		// Confirm offers button ids 1 (restart) and 0, which the CONFIRM case expects.
		add(confirm, box(1, 7, 130, 56), 24, 144);
		add(confirm, box(0, 8, 130, 56), 186, 144);
		screen.setConfirmMenu(confirm);
		Menu hint = menu(HINT, screen, new int[]{122, 202, 236, 196}, -1);
		add(hint, box(0x20, 32, 100, 44), 68, 140);
		screen.setHintMenu(hint);
		screen.setMenuIcons(new Frame(), (Button) place(box(16, 16, 160, 50), 126, 378), icon(10, 0, 12, 412),
				icon(11, 34, 80, 134), icon(12, 174, 80, 208));
		screen.setResultIcons(new Frame(), (Button) place(box(0x14, 14, 160, 44), 112, 366), icon(13, 0, 16, 384));
		screen.setShopFrame(new Frame(), new Button(-1, -1, (byte) 1, BUY));
		Button levels = (Button) place(box(2, 24, 200, 60), 60, 120);
		levels.listener = this;
		screen.setSelectFrame(new Frame(), levels);
		// Progress must load before showStart, which reads the save and reached.
		loadProgress();
		showStart();
	}

	/**
	 * One frame: a loading step, or the level's update.
	 */
	void step(long now) {
		synchronized (lock) {
			if (mode == LOADING) {
				// Each step widens the loading bar by 20 px.
				loadSteps++;
				// stepLoad returns true once the level is ready, and play begins.
				if (screen.stepLoad(loadLevel, loadSave)) {
					mode = PLAY;
				}
			} else if (mode == PLAY) {
				screen.update(now);
			}
		}
	}

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			step(start);
			repaint();
			serviceRepaints();
			// Aims for 33 ms a frame but sleeps at least 5 ms: a 40 ms frame gives -7, so 5.
			long wait = 33 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
				// An interruption ends the loop for good.
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			if (mode == PLAY) {
				screen.paint(g);
				screen.paintMenus(g);
				// The trade panel is painted over the menus only while it is the open submenu.
				if (tradeMenu != null && screen.subMenu == tradeMenu) {
					paintTrade(g);
				}
				return;
			}
			background.paint(g);
			FontRenderer f = FontRenderer.get(-1);
			if (mode == LOADING) {
				f.draw(g, 0, StringTable.get(17), 240, 300, 0);
				g.setColor(0xFFFFFF);
				// Ten steps give a 200 px bar.
				g.fillRect(140, 316, loadSteps * 20, 6);
			} else {
				startMenu.paint(g);
				// A label text followed by the achievement count.
				f.draw(g, 1, StringTable.get(15) + " " + AchievementTracker.unlocked.size(), 240, 560, 0);
			}
		}
	}

	protected void pointerPressed(int x, int y) {
		synchronized (lock) {
			if (mode == PLAY) {
				screen.handlePointerPress(x, y);
			} else if (mode == MENU) {
				startMenu.handlePointerPress(x, y);
			}
		}
	}

	protected void pointerReleased(int x, int y) {
		synchronized (lock) {
			if (mode == PLAY) {
				screen.handlePointerRelease(x, y);
			} else if (mode == MENU) {
				startMenu.handlePointerRelease(x, y);
			}
		}
	}

	/**
	 * Number keys go to handleKeyAction as digits, other keys to handleKey as game actions.
	 */
	protected void keyPressed(int keyCode) {
		synchronized (lock) {
			Menu target = mode == PLAY ? screen : (mode == MENU ? startMenu : null);
			// KEY_NUM0 to KEY_NUM9 are consecutive, so keyCode - KEY_NUM0 gives 0-9.
			if (target != null && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				target.handleKeyAction(keyCode - KEY_NUM0);
			} else if (target != null) {
				target.handleKey(getGameAction(keyCode));
			}
		}
	}

	protected void hideNotify() {
		synchronized (lock) {
			if (mode == PLAY) {
				screen.onHide();
			}
		}
	}

	/**
	 * Back from hiding, the level waits in the pause menu, unless the result screen holds it.
	 */
	protected void showNotify() {
		synchronized (lock) {
			if (mode == PLAY && (screen.subMenu == null || !screen.subMenu.modal)) {
				screen.onResume();
				// The nested handleMenuAction re-enters the same lock, which Java allows.
				handleMenuAction(1, 0);
			}
		}
	}

	public void handleMenuAction(int source, int action) {
		synchronized (lock) {
			// source is the id of the menu whose button fired, or one that GameScreen passes on.
			switch (source) {
				case 1:
					if (action == 0) {
						screen.setPausedState(true);
						screen.showPauseMenu(true);
					} else if ((action == 16 || action == 19) && !screen.truckAway) {
						// Selling opens only while the truck is home.
						openTrade(true);
					} else if (action == 18) {
						openTrade(false);
					} else if (action == 0x14) {
						// After the last level the save is dropped and the start menu returns.
						if (GameScreen.getLevel() + 1 < LEVELS) {
							startLevel(GameScreen.getLevel() + 1, null);
						} else {
							save = null;
							store();
							showStart();
						}
					}
					break;
				case 13:
					if (action == 0) {
						screen.showPauseMenu(false);
						screen.setPausedState(false);
						SoundManager.play(0, true);
					} else if (action == 1) {
						screen.showRestartConfirm(true);
					} else if (action == 2) {
						screen.handleMenuAction(13, 31);
					} else {
						// Any other action saves and returns to the start menu.
						leave();
					}
					break;
				case CONFIRM:
					screen.showRestartConfirm(false);
					// Only action 1 restarts; any other action just closes the confirm.
					if (action == 1) {
						startLevel(GameScreen.getLevel(), null);
					}
					break;
				case 31:
					leave();
					break;
				case START:
					// Action 100 is Continue: the level number is the save's first byte.
					startLevel(action == 100 ? save[0] : action, action == 100 ? save : null);
					break;
				case TRADE:
					tradeAction(action);
					break;
			}
		}
	}

	/**
	 * Saves the running level, if any, with the progress; a level on its result screen (the one
	 * modal menu) is done and keeps no save.
	 */
	void saveLevel() {
		synchronized (lock) {
			if (mode == PLAY) {
				save = screen.subMenu != null && screen.subMenu.modal ? null : screen.saveState();
				store();
			}
		}
	}

	private void leave() {
		saveLevel();
		showStart();
	}

	/**
	 * Loads a level, from its file or, with data, from a save; a fresh start drops the old save.
	 */
	private void startLevel(int level, byte[] data) {
		// Only row 16 is filled, with level % 4 + 1: level 2 gives 3.
		int[][] levelRows = new int[17][1];
		levelRows[16][0] = level % 4 + 1;
		screen.setLevelData(levelRows);
		loadLevel = level;
		loadSave = data;
		loadSteps = 0;
		mode = LOADING;
		if (data == null) {
			// A fresh start discards the old save at once, so Continue disappears.
			save = null;
			store();
		}
		SoundManager.play(0, true);
	}

	/**
	 * The start menu: Continue when a save exists, then a button for each level reached.
	 */
	private void showStart() {
		mode = MENU;
		// Rebuilt each time, so it reflects the current save and reached.
		startMenu = menu(START, this, new int[]{90, 110, 300, 380}, 6);
		int y = 60;
		if (save != null) {
			add(startMenu, box(100, 1, 220, 46), 40, y);
			y += 52;
		}
		int i = -1;
		// Levels 0 to reached, capped at LEVELS - 1: reached 5 still shows four level buttons.
		while (++i <= Math.min(GameState.reached, LEVELS - 1)) {
			add(startMenu, box(i, 2 + i, 220, 46), 40, y);
			y += 52;
		}
	}

	private void loadProgress() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() == 0) {
				// A new store gets two empty records, so ids 1 and 2 exist for store's setRecord.
				rs.addRecord(null, 0, 0);
				rs.addRecord(null, 0, 0);
			}
			byte[] progress = rs.getRecord(1);
			save = rs.getRecord(2);
			rs.closeRecordStore();
			if (progress != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(progress));
				GameState.reached = in.readByte();
				int n = in.readByte();
				while (n-- > 0) {
					AchievementTracker.unlock(in.readByte());
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the progress (record 1) and the save (record 2).
	 */
	private void store() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The layout loadProgress reads back: reached, a count, then one byte per achievement
			// id.
			out.writeByte(GameState.reached);
			out.writeByte(AchievementTracker.unlocked.size());
			int i = -1;
			while (++i < AchievementTracker.unlocked.size()) {
				out.writeByte(((Integer) AchievementTracker.unlocked.elementAt(i)).intValue());
			}
			byte[] progress = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			rs.setRecord(1, progress, 0, progress.length);
			// A missing save is written as an empty record.
			byte[] data = save == null ? new byte[0] : save;
			rs.setRecord(2, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Sell: a row per stocked product kind and per tower kind on the field. Order: a row per good
	 * (16-20) that the level unlocks.
	 */
	private void openTrade(boolean sell) {
		selling = sell;
		tradeMenu = menu(TRADE, this, new int[]{40, 80, 400, 440}, sell ? 25 : 26);
		rows = 0;
		int k = -1;
		// k 0-24 are product kinds and 25-28 tower kinds; at most nine rows fit.
		while (++k < 29 && rows < 9) {
			int have;
			if (sell) {
				have = k < 25 ? screen.stockCounts[k] : screen.towerCounts[k - 25];
			} else {
				// An order row offers the full capacity for each unlocked good 16-20.
				have = k >= 16 && k < 21 && screen.unlocked[k - 16] ? capacity() : 0;
			}
			if (have > 0) {
				rowKinds[rows] = k;
				rowHave[rows] = have;
				rowChosen[rows] = 0;
				// Row buttons take ids from 100 upward and menu items from 2 upward, after the
				// panel and the text.
				add(tradeMenu, box(100 + rows, -1, 360, 32), 20, 56 + rows * 36);
				rows++;
			}
		}
		goButton = box(120, 27, 150, 44);
		// Go stays disabled until something is chosen.
		goButton.setEnabled(false);
		add(tradeMenu, goButton, 40, 388);
		// Id 121 closes without trading, through tradeAction's fall-through.
		add(tradeMenu, box(121, 28, 150, 44), 210, 388);
		// Play pauses while trading; tradeAction unpauses it.
		screen.setPausedState(true);
		screen.open(tradeMenu);
	}

	/**
	 * A row adds one unit while stock and capacity allow, else empties; go sells or orders.
	 */
	private void tradeAction(int action) {
		if (action >= 100 && action < 100 + rows) {
			int r = action - 100;
			// Each tap adds one until stock or capacity runs out, then wraps to 0: with 3
			// available, capacity 5 and a total of 4, a tap takes this row from 1 to 2, and the
			// next tap takes it to 0.
			rowChosen[r] = rowChosen[r] < rowHave[r] && total() < capacity() ? rowChosen[r] + 1 : 0;
			// Ordering also needs the money for the value; selling does not.
			goButton.setEnabled(total() > 0 && (selling || value() <= GameScreen.getMoney()));
			return;
		}
		if (action == 120) {
			int r = -1;
			if (selling) {
				int[] products = new int[25];
				int[] towers = new int[4];
				while (++r < rows) {
					if (rowKinds[r] < 25) {
						products[rowKinds[r]] = rowChosen[r];
					} else {
						towers[rowKinds[r] - 25] = rowChosen[r];
					}
				}
				// The chosen products and towers leave the field before the truck departs with
				// their value.
				screen.takeFromStock(products);
				screen.removeTowers(towers);
				screen.startTruck(value());
			} else {
				int[] goods = new int[5];
				while (++r < rows) {
					goods[rowKinds[r] - 16] = rowChosen[r];
				}
				screen.setOrder(goods, value());
				screen.startAircraft();
			}
		}
		// Go and any other action both close the panel and resume play.
		screen.close();
		screen.setPausedState(false);
	}

	private int capacity() {
		// Capacity comes from column 1 of the truck's or aircraft's upgrade row; levels start at
		// 1.
		return selling ? LevelTable.upgradeCosts[0][screen.truckLevel - 1][1]
				: LevelTable.upgradeCosts[1][screen.aircraftLevel - 1][1];
	}

	private int total() {
		int n = 0;
		int r = -1;
		while (++r < rows) {
			n += rowChosen[r];
		}
		return n;
	}

	/**
	 * A unit's price: a product's sale or purchase price, half the shop price of a tower.
	 */
	private int unitValue(int kind) {
		if (kind >= 25) {
			// A tower priced 50 sells for 25.
			return LevelTable.shopPrices[kind - 25] / 2;
		}
		// Column 0 is the sale price, column 3 the purchase price.
		return LevelTable.projectileTable[kind][selling ? 0 : 3];
	}

	private int value() {
		int v = 0;
		int r = -1;
		while (++r < rows) {
			// Two units at 15 and one at 40 give 70.
			v += rowChosen[r] * unitValue(rowKinds[r]);
		}
		return v;
	}

	private void paintTrade(Graphics g) {
		FontRenderer f = FontRenderer.get(-1);
		Sprite icon = screen.productSprite;
		int r = -1;
		while (++r < rows) {
			// Items 0 and 1 are the panel and the text, so row r is item 2 + r.
			Widget b = tradeMenu.getItem(2 + r);
			icon.setFrame(rowKinds[r]);
			icon.setPosition(b.screenX() + 8, b.screenY() + (b.height - icon.height) / 2);
			icon.paint(g);
			// Selling shows chosen / available, ordering shows only the chosen count.
			f.draw(g, 1, rowChosen[r] + (selling ? " / " + rowHave[r] : ""), b.screenX() + 60, b.screenY() + 26, 1);
			f.draw(g, 1, "" + unitValue(rowKinds[r]), b.screenX() + b.width - 12, b.screenY() + 26, 2);
		}
		f.draw(g, 1, StringTable.get(29) + " " + total() + "/" + capacity() + "    " + StringTable.get(selling ? 30 : 31)
				+ " " + value(), 240, tradeMenu.screenY() + 50, 0);
	}

	private static Sprite sprite(int imageId, int framesEntry) {
		Sprite s = new Sprite(-1, false);
		// The frame table comes from pack 4 at framesEntry.
		s.load(imageId, ResourceLoader.parseFrames((byte[]) ResourceLoader.load(LevelTable.packIds[4] | framesEntry)));
		return s;
	}

	private static Button box(int id, int textId, int w, int h) {
		Button b = new Button(id, textId, (byte) 0, 0);
		// Bounds at the origin; the caller positions the button with place or add.
		b.setBounds(new int[]{0, 0, w, h});
		return b;
	}

	private static Widget place(Widget w, int x, int y) {
		w.setPosition(x, y);
		return w;
	}

	private static void add(Menu m, Widget w, int x, int y) {
		m.add(place(w, x, y));
	}

	private static Icon icon(int textId, int x, int y, int w) {
		Icon icon = new Icon(textId);
		icon.setBounds(new int[]{x, y, w, 30});
		return icon;
	}

	/**
	 * An overlay menu with a panel (item 0) and a text (item 1).
	 */
	private static Menu menu(int id, GameListener listener, int[] bounds, int textId) {
		Menu m = new Menu(id, listener);
		m.setBounds(bounds);
		m.setOverlay(true);
		m.add(new Frame());
		// The text icon is inset 12 px on each side.
		m.add(icon(textId, 12, 10, bounds[2] - 24));
		return m;
	}
}
