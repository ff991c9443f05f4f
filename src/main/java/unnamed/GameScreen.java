/*
 * Runs one level of the play screen: it loads level or save data, advances the simulation, draws
 * the field and HUD, and routes taps and keys. stepLoad must be called repeatedly, one setup step
 * per call, until it returns true, before update or paint run, because the well, store, truck and
 * aircraft they use are only built in its later steps. update turns wall-clock milliseconds into
 * 1/2048 s ticks and drives towers, cannons, soldiers, walkers, patches, projectiles and cells,
 * plus the well refill, the truck and aircraft trips, the walker schedule and the goal check.
 * Projectiles move from the field through collectProjectile and landProjectile into stock and
 * leave it through sendInputs or takeFromStock, and storeSpace, stockCounts, stockSpace and
 * storeQueue are kept in step at each move. money, resourceCounts and goalSlots are static and
 * shared with the static helpers, and saveState writes tagged sections that stepLoad reads back in
 * the same layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Menu implements LevelTable, GameListener {
	private Hud hud;
	private int hudImageId;
	private int cellImageId;
	/**
	 * One flag per cell slot 0-5, set when stepLoad places a cell on that slot; paint draws the
	 * slot's part of the layout image only for flagged slots, and step 0 of stepLoad clears them
	 * all.
	 */
	private boolean[] cellDone = new boolean[]{false, false, false, false, false, false};
	private int[][] layout;
	/**
	 * Static level number, set from the levelId in the first load step and overwritten by the
	 * first byte of a save; addProjectile, update and the completion check test it for
	 * level-specific hints and achievements.
	 */
	private static int level;
	/**
	 * towers and towerIds are parallel vectors: element k of towerIds holds the id of element k of
	 * towers, so every removal must take the same index out of both, as removeUnit and
	 * removeTowers do.
	 */
	private Vector towers;
	private Vector towerIds;
	/**
	 * Live tower count per kind 0-3, raised in spawnUnit and lowered in removeUnit and
	 * removeTowers; rebuildStoreQueue requires every entry to be non-zero before it unlocks
	 * achievement 6.
	 */
	public int[] towerCounts;
	private int nextTowerId = 0;
	private Vector cannons;
	private Vector cannonIds;
	private int nextCannonId = 0;
	/**
	 * Countdown in 1/2048 s units; 4096 is 2 s. update calls pickTarget each time it reaches zero
	 * and then reloads it, so idle cannons look for a new projectile every two seconds.
	 */
	private int tickTimer = 4096;
	/**
	 * Soldiers have no id vector and are never removed by id here; only the running counter
	 * nextSoldierId gives each new soldier its id.
	 */
	private Vector soldiers;
	private int nextSoldierId = 0;
	private Vector walkers;
	private Vector walkerIds;
	private int nextWalkerId = 0;
	private Vector patches;
	private Vector patchIds;
	private int nextPatchId = 0;
	private Vector projectiles;
	private Vector projectileIds;
	private int nextProjectileId = 0;
	/**
	 * Set by collectProjectile on every collection and cleared at load; if still false when the
	 * goals are met, achievement 7 is unlocked.
	 */
	public static boolean playerActed = false;
	public static boolean levelStartedEarly = false;
	/**
	 * Projectiles held in the store (state 2). landProjectile with cell -1 moves them here from
	 * projectiles, and takeProjectile moves them out; stockedProjectileIds is the parallel id
	 * vector.
	 */
	private Vector stockedProjectiles;
	private Vector stockedProjectileIds;
	/**
	 * Four goal rows of {resource index, target amount, reached flag}. Index -1 marks an unused
	 * row, and a reached flag of 1 freezes that resource in addResourceCount and hides the row
	 * from the HUD.
	 */
	private static int[][] goalSlots = new int[4][3];
	/**
	 * Static, but allocated by the constructor, so the static helpers need an instance to exist
	 * first. Index 0 is kept equal to money.
	 */
	private static int[] resourceCounts;
	private Cell[] cells;
	private Sprite patchSprite;
	/**
	 * Well building on slot 8; its level decides whether patches cost water (levels 1-3) or money
	 * (level 4).
	 */
	private CellUnit well;
	private byte wellLevel = 1;
	private Sprite aircraftSprite;
	private Sprite storeSprite;
	private Sprite truckSprite;
	/**
	 * wellWorking is true while the well refills (below level 4) or while automatic planting runs
	 * (level 4); wellTimer counts the refill down from 6144, and waterPercent is the water left
	 * for planting, 0-100.
	 */
	private boolean wellWorking = false;
	private int waterPercent = 100;
	private int wellTimer = 0;
	private int boxImageId;
	private int spriteLayer;
	static Sprite buildingSprite;
	private Sprite lotSprite;
	private CellUnit aircraft;
	public byte aircraftLevel = 1;
	private boolean aircraftAway = false;
	private boolean aircraftOutbound = true;
	private int aircraftTimer = 0;
	/**
	 * Five goods counts bought through setOrder; when the aircraft's return phase ends,
	 * dropOrderedGoods turns entry i into that many projectiles of kind i + 16.
	 */
	private int[] orderedGoods;
	/**
	 * Bonus boxes collected since the aircraft last landed; update resets it when the trip ends,
	 * and collectProjectile unlocks achievement 14 once it passes 7.
	 */
	private int boxesCollected = 0;
	private CellUnit truck;
	public byte truckLevel = 1;
	protected boolean truckAway = false;
	private boolean truckOutbound = true;
	private int truckTimer = 0;
	/**
	 * Money the truck carries on its trip, set by startTruck and added to money by update when the
	 * return phase ends.
	 */
	private int truckMoney = 0;
	private CellUnit store;
	private Sprite digitSprite;
	/**
	 * One Integer kind per full queue slot of stock, rebuilt from stockSpace by rebuildStoreQueue
	 * and drawn as digit frames by paintStoreQueue.
	 */
	private Vector storeQueue;
	/**
	 * stockCounts holds how many projectiles of each kind are in stock and stockSpace the store
	 * space they take; both are indexed by projectile kind and change together in landProjectile
	 * and takeProjectile.
	 */
	public int[] stockCounts;
	public boolean[] unlocked;
	private int[] stockSpace;
	private byte storeLevel = 1;
	/**
	 * Store space of one queue slot in 11-bit fixed point, the store capacity at storeLevel
	 * divided by queueSlots; it is recomputed at load, when the scalar block is read and on each
	 * store upgrade.
	 */
	private int queueSlotSize;
	private int digitHeight;
	private int digitWidth;
	private int queueSlots = 24;
	/**
	 * Free store capacity. collectProjectile subtracts a projectile's space when it heads to the
	 * store, takeProjectile gives it back, and pickTarget and storeWalker refuse projectiles whose
	 * space exceeds it.
	 */
	private int storeSpace;
	private int[] storeRect;
	private int storeX;
	private int storeY;
	/**
	 * {left x, right x, top y} just outside the store sprite, 4 px to each side; sendInputs
	 * launches projectiles from the left point for cells with centre x below 240 and from the
	 * right point otherwise.
	 */
	private int[] startRect;
	private int[] wellRect;
	private Sprite[] towerSprites;
	public Sprite productSprite;
	private Sprite[] cageSprites;
	private byte cageSet = 1;
	private Button[] shopButtons;
	private Button shopButton;
	public Button upgradeButton;
	private int[] levelData;
	private Sprite tripBar;
	private Sprite rankBar;
	private Image titleImage;
	private int barOffset;
	private int hungerImageId;
	private int fillImageId;
	private int gaugeImageId;
	private int warningImageId;
	protected Sprite workSprite;
	private int wellWarnTime;
	private int wellWarnFrame;
	private int storeWarnTime;
	private int storeWarnFrame;
	private static int moneyWarnTime;
	private static int moneyWarnFrame;
	/**
	 * Play area as {left, top, right, bottom} in pixels; random placement of units, patches and
	 * dropped goods stays inside it.
	 */
	private static int[] playLimits = {110, 185, 362, 512};
	/**
	 * Tap area for patches, wider than the play area: 25 px left, 15 px above and right, so x
	 * 85..377 and y 170..512.
	 */
	private static int[] hitBounds = {playLimits[0] - 25, playLimits[1] - 15, playLimits[2] + 15, playLimits[3]};
	/**
	 * The play area in 11-bit fixed point, e.g. 110 << 11 = 225280, passed to each unit's
	 * setLimits.
	 */
	private static int[] shiftedBounds = {playLimits[0] << 11, playLimits[1] << 11, playLimits[2] << 11,
			playLimits[3] << 11};
	private boolean hitAny = false;
	/**
	 * Static money shown in the HUD; every change made here also copies it to resourceCounts[0] so
	 * a money goal can track it.
	 */
	public static int money;
	/**
	 * Time thresholds in whole seconds: passing thresholdLow drops the rank tier to 1 and passing
	 * thresholdHigh drops it to 2. The level file values are raised by a quarter at load.
	 */
	private static int thresholdLow;
	private static int thresholdHigh;
	private static int slowReward;
	private static int goodReward;
	private static int fastReward;
	private static int waveCount;
	/**
	 * Result tier shown by the result screen: -1 before any load, 2 after step 0, and 4, 3 or 2
	 * once the goals are met, mirroring rankTier 0, 1 or 2.
	 */
	private int resultTier = -1;
	private int rankTier = 0;
	private int rankScore = 0;
	/**
	 * Elapsed play time in 1/2048 s units, so gameTime >> 11 is whole seconds; it stops advancing
	 * once the goals are met.
	 */
	private static int gameTime = 0;
	/**
	 * Pending walker spawns as Long values, kind in the upper 32 bits and due time in 1/2048 s
	 * units in the lower 32; update removes and spawns each entry once gameTime reaches its time.
	 */
	private Vector walkerSchedule;
	/**
	 * -1 means no update has run yet, so the first update measures zero elapsed time;
	 * setPausedState also resets it on resume.
	 */
	private long lastUpdateMs = -1L;
	private boolean paused = false;
	private boolean goalsMet;
	private Menu goalsMenu;
	private Menu resultMenu;
	private Menu pauseMenu;
	private Menu hintMenu;
	private Menu confirmMenu;
	private Menu shopMenu;
	private Button shopRowSkin;
	private Frame shopFrame;
	private boolean shopOpen;
	private Menu levelSelect;
	private Frame selectFrame;
	private Button selectButton;
	public static int achievementCount;
	private int hintNode = -1;
	private boolean hintOpen = false;
	private Button infoPanel;
	private boolean goalsOpen = true;
	private boolean resultOpen = false;
	/**
	 * Delay before banking starts on the result screen, set to 4096 (2 s) at load and counted down
	 * by update.
	 */
	private int bankDelay = 0;
	/**
	 * inputEnabled is off while the goals screen or shop is up; inputBlocked mirrors the pause
	 * menu being shown. Either one sends pointer input past the field handling.
	 */
	private boolean inputEnabled = true;
	private boolean inputBlocked = false;
	private Frame goalsFrame;
	private Button playButton;
	private Icon goalsTitle;
	private Icon goalsHeading;
	private Icon timesHeading;
	private Frame resultFrame;
	private Button nextButton;
	private Icon resultTitle;
	private int fastImageId;
	private int goodImageId;
	private int moneyImageId;
	private int rewardImageId;
	private int bankImageId;
	private int timeImageId;
	private int doneImageId;
	private Vector particles;
	private boolean particlesActive = false;
	/**
	 * Current stepLoad step; -1 means idle, and stepLoad reports completion when it returns to -1.
	 */
	private int loadState = -1;
	private static int drawPhase = 0;
	/**
	 * Last tapped patch point; plantPatch compares each new tap against it to detect a repeated
	 * tap at the same spot. Cleared at load.
	 */
	private static int lastTargetX = 0;
	private static int lastTargetY = 0;
	private static boolean lastTargetSet = false;
	/**
	 * Point used by key 6 to replay a tap; step 7 of stepLoad sets it to (240, 300).
	 */
	private int keyTapX = 0;
	private int keyTapY = 0;

	public GameScreen(GameListener game) {
		super(1, game);
		towers = new Vector();
		towerIds = new Vector();
		soldiers = new Vector();
		cannons = new Vector();
		cannonIds = new Vector();
		walkers = new Vector();
		walkerIds = new Vector();
		patches = new Vector();
		patchIds = new Vector();
		stockedProjectiles = new Vector();
		stockedProjectileIds = new Vector();
		projectiles = new Vector();
		projectileIds = new Vector();
		// Twelve cell slots: 0-5 hold the first cell on each of the six field slots and 6-11 a
		// second cell on the same slot, paired as i and i + 6.
		cells = new Cell[12];
		particles = new Vector();
		cageSprites = new Sprite[4];
		towerSprites = new Sprite[10];
		towerCounts = new int[4];
		storeQueue = new Vector();
		walkerSchedule = new Vector();
		shopButtons = new Button[5];
		unlocked = new boolean[5];
		// resourceCounts is static but reallocated by every new instance, so the static helpers
		// always work on the array of the most recently built screen.
		resourceCounts = new int[30];
		// Template button; each building and cell gets its own Button built from it.
		upgradeButton = new Button(-1, -1, (byte) 0, 0);
		levelData = new int[17];
		stockCounts = new int[25];
		stockSpace = new int[25];
		orderedGoods = new int[5];
	}

	/**
	 * Adds amount to one resource count unless a goal row for that resource is already marked
	 * reached; then the count stays frozen. For example, with a goal row {3, 10, 1},
	 * addResourceCount(3, 5) leaves resourceCounts[3] unchanged.
	 */
	public static void addResourceCount(int resourceIdx, int amount) {
		for (int i = 0; i < 4; i++) {
			if (goalSlots[i][0] == resourceIdx && goalSlots[i][2] == 1) {
				return;
			}
		}
		resourceCounts[resourceIdx] += amount;
	}

	/**
	 * Showing is refused while the result screen is open. It clears the goals, hint and shop flags
	 * so only the pause menu counts as open, resets the menu selection and opens it; hiding closes
	 * the top menu and turns input back on.
	 */
	public final void showPauseMenu(boolean show) {
		if (show) {
			if (resultOpen)
				return;
			if (goalsOpen) {
				goalsOpen = false;
			}
			if (hintOpen) {
				hintOpen = false;
			}
			if (shopOpen) {
				shopOpen = false;
			}
			pauseMenu.reset();
			open(pauseMenu);
		} else {
			close();
			if (!inputEnabled) {
				inputEnabled = true;
			}
		}
		// inputBlocked follows the pause menu, which makes handlePointerPress skip the field and
		// lets handlePointerRelease treat taps on item 0 as resume.
		inputBlocked = show;
	}

	public final void setWarningImage(int panel) {
		warningImageId = panel;
	}

	/**
	 * Builds the pause menu once and then keeps it. The four buttons stack at x 45 with 12 px
	 * gaps, the block centred in 458 px; for buttonHeight 60 the first y is (458 - (72 * 3 + 60))
	 * / 2 = 91.
	 */
	public final void buildPauseMenu(Frame panel, Button skin) {
		if (pauseMenu == null) {
			pauseMenu = new Menu(13, listener);
			pauseMenu.setBounds(new int[]{34, 71, 412, 458});
			pauseMenu.add(panel);

			int y = (458 - ((skin.buttonHeight + 12) * 3 + skin.buttonHeight)) / 2;

			Button resumeBtn = new Button(skin, 0, 18, skin.style);
			resumeBtn.setPosition(45, y);
			pauseMenu.add(resumeBtn);
			y += resumeBtn.buttonHeight + 12;

			Button restartBtn = new Button(skin, 1, 19, skin.style);
			restartBtn.setPosition(45, y);
			pauseMenu.add(restartBtn);
			y += restartBtn.buttonHeight + 12;

			Button levelSelectBtn = new Button(skin, 2, 20, skin.style);
			levelSelectBtn.setPosition(45, y);
			pauseMenu.add(levelSelectBtn);
			y += levelSelectBtn.buttonHeight + 12;

			Button menuBtn = new Button(skin, 3, 22, skin.style);
			menuBtn.setPosition(45, y);
			pauseMenu.add(menuBtn);
		}
	}

	public final void setConfirmMenu(Menu menu) {
		confirmMenu = menu;
	}

	/**
	 * The confirmation is opened as a sub-menu of the pause menu, so closing it returns to the
	 * pause menu instead of to play.
	 */
	public final void showRestartConfirm(boolean show) {
		if (show) {
			pauseMenu.open(confirmMenu);
		} else {
			pauseMenu.close();
		}
	}

	public final void setSpawnLayer(int layer) {
		spriteLayer = layer;
	}

	/**
	 * The argument is stored as truckMoney and paid out when the return phase ends; the trip
	 * always restarts in its outbound phase with the timer at zero.
	 */
	public final void startTruck(int storeSpace) {
		truckMoney = storeSpace;
		truckAway = true;
		truckOutbound = true;
		truckTimer = 0;
	}

	/**
	 * Starts the aircraft trip; when its return phase ends, update drops the goods stored by
	 * setOrder.
	 */
	public final void startAircraft() {
		aircraftAway = true;
		aircraftOutbound = true;
		aircraftTimer = 0;
	}

	public final void setGaugeImages(int hunger, int fill, int gauge) {
		hungerImageId = hunger;
		fillImageId = fill;
		gaugeImageId = gauge;
	}

	/**
	 * Draws each particle whose life is above zero at its 11-bit position shifted down to pixels.
	 * It reads the first 32 entries, the burst size built by checkGoals. Once none is alive the
	 * burst is cleared, and if the level is complete the game pauses and the result menu opens.
	 */
	private void drawParticles(Graphics g) {
		if (!particlesActive) {
			return;
		}
		Image img = (Image) ResourceLoader.images.elementAt(ResourceLoader.imageIndex(4, 4128768));
		boolean allDone = true;
		for (int i = 0; i < 32; i++) {
			Particle p = (Particle) particles.elementAt(i);
			if (p.life > 0) {
				allDone = false;
				g.drawImage(img, p.x >> 11, p.y >> 11, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if (allDone) {
			particlesActive = false;
			particles.removeAllElements();
			if (goalsMet) {
				setPausedState(true);
				resultOpen = true;
				open(resultMenu);
			}
		}
	}

	/**
	 * Walks the four goal rows: unused rows are skipped, a row still below target and not reached
	 * makes the result false, and a row at or above target that was not yet flagged is flagged
	 * reached and starts a particle burst. It returns true when no used row is still pending.
	 */
	private boolean checkGoals() {
		boolean allDone = true;
		int i = -1;
		while (++i < 4) {
			if (goalSlots[i][0] == -1) {
				continue;
			}
			if (goalSlots[i][1] > resourceCounts[goalSlots[i][0]] && goalSlots[i][2] == 0) {
				allDone = false;
				continue;
			}
			if (goalSlots[i][2] != 0) {
				continue;
			}
			// a goal was just reached: burst of particles from the goal position
			goalSlots[i][2] = 1;
			particlesActive = true;
			particles.removeAllElements();
			// The 32 particles leave the goal position in a fan: the angle handed to MathUtil
			// starts at 4096 and drops by 234 per particle, ending at 4096 - 31 * 234 = -3158.
			int angle = 4096;
			int j = -1;
			while (++j < 32) {
				Particle p = new Particle(LevelTable.goalPosition[0] << 11, LevelTable.goalPosition[1] << 11);
				p.dirX = MathUtil.cos(angle);
				p.dirY = MathUtil.sin(angle);
				particles.addElement(p);
				angle -= 234;
			}
		}
		return allDone;
	}

	/**
	 * Copies column 0 of each of the 17 rows into levelData; entry 16 is read as the 1-based cage
	 * sprite set by stepLoad step 3 and spawnWalker, so it must be 1-4.
	 */
	public final void setLevelData(int[][] rows) {
		for (int i = 0; i < levelData.length; i++) {
			levelData[i] = rows[i][0];
		}
	}

	/**
	 * Serialises the level so stepLoad with saveData rebuilds it. The header is level byte,
	 * gameTime and seven ints, matching the order stepLoad reads with hasSave; each section after
	 * it starts with a short whose high byte is the tag and, for most tags, whose low byte is the
	 * entry count, so such a section can hold at most 255 entries.
	 */
	public final byte[] saveState() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(level);
			dos.writeInt(gameTime);
			dos.writeInt(money);
			dos.writeInt(thresholdLow);
			dos.writeInt(thresholdHigh);
			dos.writeInt(slowReward);
			dos.writeInt(goodReward);
			dos.writeInt(fastReward);
			dos.writeInt(waveCount);
			// Dead towers are removed before counting so they are not written; the index moves on
			// only when nothing was removed at it.
			int i = 0;
			while (i < towers.size()) {
				Tower t = (Tower) towers.elementAt(i);
				if (t.dead) {
					removeUnit(1, t.kind, t.id);
					continue;
				}
				i++;
			}
			int towerCount = towers.size();
			// Each tower is a kind byte plus one int packing y in the high 16 bits and x in the
			// low 16; for example centre (200, 300) is written as 300 << 16 | 200 = 19661000, and
			// stepLoad splits it with pos & 65535 and pos >> 16.
			dos.writeShort(0x0100 | towerCount);
			int i2 = -1;
			while (++i2 < towerCount) {
				Tower t = (Tower) towers.elementAt(i2);
				// A caught tower adds one to its resource count while it is written, through
				// addResourceCount, so a reached goal row still blocks the change.
				if (t.caught) {
					addResourceCount(Tower.resourceTable[t.kind][Tower.stage], 1);
				}
				dos.writeByte(t.kind);
				int[] pos = t.getCenter();
				dos.writeInt(pos[1] << 16 | (pos[0] & 65535));
			}
			// Each goal row takes 11 bytes: the resource byte, the target int, and an int of -1
			// and a short of 65535 that stepLoad reads and discards; the reached flag is not
			// written.
			dos.writeShort(0x0200 | goalSlots.length);
			int i3 = -1;
			while (true) {
				i3++;
				if (i3 >= goalSlots.length) {
					break;
				}
				dos.writeByte(goalSlots[i3][0]);
				dos.writeInt(goalSlots[i3][1]);
				dos.writeInt(-1);
				dos.writeShort(65535);
			}
			// Tag 1792 has no count: it is followed by the fixed 33-byte scalar block and two
			// bytes per orderedGoods entry, in the order case 1792 of stepLoad reads them.
			dos.writeShort(1792);
			dos.writeInt(gameTime);
			dos.writeByte(wellLevel);
			dos.writeBoolean(wellWorking);
			dos.writeInt(wellTimer);
			dos.writeShort(waterPercent);
			dos.writeByte(storeLevel);
			dos.writeShort(storeSpace);
			dos.writeByte(truckLevel);
			dos.writeBoolean(truckAway);
			dos.writeBoolean(truckOutbound);
			dos.writeInt(truckTimer);
			dos.writeInt(truckMoney);
			dos.writeByte(aircraftLevel);
			dos.writeBoolean(aircraftAway);
			dos.writeBoolean(aircraftOutbound);
			dos.writeInt(aircraftTimer);
			for (int i5 = -1; ++i5 < orderedGoods.length;) {
				dos.writeShort(orderedGoods[i5]);
			}
			int patchCount = patches.size();
			// Patches are written as packed centre positions only; stepLoad replants them through
			// plantPatch.
			dos.writeShort(0x0A00 | patchCount);
			int i6 = -1;
			while (++i6 < patchCount) {
				Bubble b = (Bubble) patches.elementAt(i6);
				int[] pos = b.getPosition();
				dos.writeInt(pos[1] << 16 | pos[0]);
			}
			// Projectiles still in motion are settled before writing. States 1 and 3 are handed to
			// landProjectile, and state 4 is dropped. Both shrink the vector, so the index moves
			// on only for other states.
			int j = 0;
			while (j < projectiles.size()) {
				Projectile proj = (Projectile) projectiles.elementAt(j);
				switch (proj.state) {
					case 1:
					case 3:
						landProjectile(proj.id, proj.cell);
						continue;
					case 4:
						removeUnit(0, -1, proj.id);
						continue;
				}
				j++;
			}
			// Live projectiles take 6 bytes each: kind, packed position and state, all written
			// after the in-flight ones above were settled.
			dos.writeShort(0x0800 | projectiles.size());
			int i7 = -1;
			while (++i7 < projectiles.size()) {
				Projectile proj = (Projectile) projectiles.elementAt(i7);
				dos.writeByte(proj.kind);
				int[] pos = proj.getPosition();
				dos.writeInt(pos[1] << 16 | (pos[0] & 65535));
				dos.writeByte(proj.state);
			}
			// Stocked projectiles use tag 2304 with a zero low byte and a separate short count, so
			// this section is not limited to 255 entries; only kinds are written, since stepLoad
			// rebuilds them in stock.
			dos.writeShort(0x0900);
			dos.writeShort(stockedProjectiles.size());
			int i8 = -1;
			while (++i8 < stockedProjectiles.size()) {
				Projectile proj = (Projectile) stockedProjectiles.elementAt(i8);
				dos.writeByte(proj.kind);
			}
			// Each schedule entry is written as the kind less 6, as the level file holds it, plus the
			// due time shifted down by 11 (whole seconds), 3 bytes in all. The live walker list
			// follows without a tag, which is where the reader looks for it when loading a save.
			dos.writeShort(0x0300 | walkerSchedule.size());
			int i9 = -1;
			while (++i9 < walkerSchedule.size()) {
				long scheduled = ((Long) walkerSchedule.elementAt(i9)).longValue();
				dos.writeByte((int) (scheduled >> 32) - 6);
				dos.writeShort((int) (scheduled >> 11));
			}
			// The live walker list, a short count then kind, special flag and packed centre per
			// walker, 6 bytes each.
			dos.writeShort(walkers.size());
			int i10 = -1;
			while (++i10 < walkers.size()) {
				Walker w = (Walker) walkers.elementAt(i10);
				dos.writeByte(w.kind);
				dos.writeBoolean(w.special);
				int[] pos = w.getCenter();
				dos.writeInt(pos[1] << 16 | (pos[0] & 65535));
			}
			// Dead cannons are removed as towers are above; when the loop ends, i11 equals
			// cannons.size() and serves as the count.
			int i11 = 0;
			while (i11 < cannons.size()) {
				if (((Cannon) cannons.elementAt(i11)).dead) {
					removeUnit(1, 5, ((Cannon) cannons.elementAt(i11)).id);
					continue;
				}
				i11++;
			}
			dos.writeShort(0x0B00 | i11);
			int i12 = -1;
			while (++i12 < cannons.size()) {
				Cannon c = (Cannon) cannons.elementAt(i12);
				dos.writeByte(c.kind);
				int[] pos = c.getCenter();
				dos.writeInt(pos[1] << 16 | (pos[0] & 65535));
			}
			// Soldiers are written in the same kind-plus-position form; stepLoad handles tags 256,
			// 2816 and 3072 alike through spawnUnit.
			dos.writeShort(0x0C00 | soldiers.size());
			int i13 = -1;
			while (++i13 < soldiers.size()) {
				Soldier s = (Soldier) soldiers.elementAt(i13);
				dos.writeByte(s.kind);
				int[] pos = s.getCenter();
				dos.writeInt(pos[1] << 16 | (pos[0] & 65535));
			}
			// Cells are counted first because only non-null slots are written; each takes 9 bytes:
			// type, slot, level, state, busy flag and timer int.
			int cellCount = 0;
			int i14 = -1;
			while (true) {
				i14++;
				if (i14 >= cells.length) {
					break;
				}
				if (cells[i14] != null) {
					cellCount++;
				}
			}
			dos.writeShort(0x0400 | cellCount);
			int i15 = -1;
			while (++i15 < cells.length) {
				if (cells[i15] != null) {
					dos.writeByte(cells[i15].type);
					dos.writeByte(cells[i15].slot);
					dos.writeByte(cells[i15].level);
					dos.writeByte(cells[i15].state);
					dos.writeBoolean(cells[i15].busy);
					dos.writeInt(cells[i15].timer);
				}
			}
			int unlockedCount = 0;
			int i16 = -1;
			while (true) {
				i16++;
				if (i16 >= unlocked.length) {
					break;
				}
				if (unlocked[i16]) {
					unlockedCount++;
				}
			}
			// Unlocked entries are written as index + 16, and stepLoad subtracts 16 to get the
			// index back.
			dos.writeShort(0x0500 | unlockedCount);
			int i17 = -1;
			while (++i17 < unlocked.length) {
				if (unlocked[i17]) {
					dos.writeByte(i17 + 16);
				}
			}
			// The resource section must be the last one written, since stepLoad stops its section
			// loop after reading it.
			dos.writeShort(0x0600 | resourceCounts.length);
			int i18 = -1;
			while (++i18 < resourceCounts.length) {
				dos.writeShort(resourceCounts[i18]);
			}
		} catch (Exception e) {
		}
		return baos.toByteArray();
	}

	/**
	 * Performs one load step per call and returns true only on the call after step 7, when the
	 * default branch sets loadState back to -1; ten calls in all. levelId and saveData are used
	 * only by the first two steps, and any throwable leaves through sneakyThrow unchanged.
	 */
	public final boolean stepLoad(int levelId, byte[] saveData) {
		try {
			switch (loadState) {
				case -1:
					level = levelId;
					loadState++;
					loadBuildingSprite();
					break;
				// Step 0 resets all level state, reads the level or save buffer and builds the
				// units, goals, cells, stock and schedule it describes.
				case 0: {
					Cell.counter = 0;
					bankDelay = 4096;
					hintOpen = false;
					hintNode = -1;
					lastTargetSet = false;
					playerActed = false;
					gameTime = 0;
					rankTier = 0;
					rankScore = 0;
					// resultTier starts at 2, the slowest result, until the goals are met.
					resultTier = 2;
					int i2 = -1;
					while (++i2 < 4) {
						goalSlots[i2][0] = -1;
						goalSlots[i2][1] = 0;
						goalSlots[i2][2] = 0;
					}
					goalsMet = false;
					resultOpen = false;
					goalsOpen = false;
					inputBlocked = false;
					if (towers != null && towerIds != null) {
						towers.removeAllElements();
						towerIds.removeAllElements();
						nextTowerId = 0;
					}
					if (walkers != null && walkerIds != null) {
						walkers.removeAllElements();
						walkerIds.removeAllElements();
						nextWalkerId = 0;
					}
					if (cannons != null && cannonIds != null) {
						cannons.removeAllElements();
						cannonIds.removeAllElements();
						nextCannonId = 0;
					}
					if (soldiers != null) {
						soldiers.removeAllElements();
						nextSoldierId = 0;
					}
					if (patches != null && patchIds != null) {
						patches.removeAllElements();
						patchIds.removeAllElements();
						nextPatchId = 0;
					}
					if (stockedProjectiles != null && stockedProjectileIds != null) {
						stockedProjectiles.removeAllElements();
						stockedProjectileIds.removeAllElements();
					}
					if (projectiles != null && projectileIds != null) {
						projectiles.removeAllElements();
						projectileIds.removeAllElements();
						nextProjectileId = 0;
					}
					int i3 = -1;
					while (++i3 < 5) {
						unlocked[i3] = false;
					}
					int i4 = -1;
					while (true) {
						i4++;
						if (i4 >= cells.length) {
							break;
						}
						cells[i4] = null;
					}
					int i5 = -1;
					while (true) {
						i5++;
						if (i5 >= cellDone.length) {
							break;
						}
						cellDone[i5] = false;
					}
					int i6 = -1;
					while (true) {
						i6++;
						if (i6 >= resourceCounts.length) {
							break;
						}
						resourceCounts[i6] = 0;
					}
					int i7 = -1;
					while (true) {
						i7++;
						if (i7 >= towerCounts.length) {
							break;
						}
						towerCounts[i7] = 0;
					}
					storeQueue.removeAllElements();
					int i8 = -1;
					while (true) {
						i8++;
						if (i8 >= stockCounts.length) {
							break;
						}
						stockCounts[i8] = 0;
						stockSpace[i8] = 0;
					}
					if (walkerSchedule != null) {
						walkerSchedule.removeAllElements();
					}
					aircraft = null;
					store = null;
					truck = null;
					well = null;
					truckMoney = 0;
					truckAway = false;
					aircraftAway = false;
					wellWorking = false;
					waterPercent = 100;
					wellLevel = 1;
					storeLevel = 1;
					// storeSpace starts at the full capacity for storeLevel 1. queueSlotSize splits that
					// capacity into queueSlots (24) slots in 11-bit fixed point, e.g. capacity 240
					// gives 240*2048/24 = 20480.
					storeSpace = LevelTable.upgradeCosts[3][storeLevel - 1][1];
					// Capacity comes from upgradeCosts[3][level - 1][1], and the same expression
					// is repeated when a save's scalar block is read and on store upgrades.
					queueSlotSize = (LevelTable.upgradeCosts[3][storeLevel - 1][1] << 11) / queueSlots;
					truckLevel = 1;
					aircraftLevel = 1;
					// A save is read from saveData; otherwise the level's own resource is loaded
					// by levelId after pack packIds[7]. A null buffer raises an IOException, which
					// leaves stepLoad through the outer catch.
					byte[] buffer = null;
					boolean hasSave = saveData != null;
					try {
						ResourceLoader.load(LevelTable.packIds[7]);
						buffer = hasSave ? saveData : (byte[]) ResourceLoader.load(levelId);
					} catch (Exception e) {
					}
					if (buffer == null) {
						throw new IOException();
					}
					if (buffer != null) {
						DataInputStream dis;
						// length starts as the bytes available and is lowered as sections are
						// read; the section loop ends when it reaches zero or a resource section
						// is read.
						int length = (dis = new DataInputStream(new ByteArrayInputStream(buffer))).available();
						try {
							// Only a save carries the level byte and gameTime int, 5 extra bytes
							// before the common header.
							if (hasSave) {
								level = dis.readByte();
								gameTime = dis.readInt();
								length -= 5;
							}
							money = dis.readInt();
							thresholdLow = dis.readInt();
							thresholdHigh = dis.readInt();
							// Only level files get the thresholds raised by a quarter, e.g. 120 s
							// becomes 150 s; a save already holds the raised values, so they are
							// not raised twice.
							if (!hasSave) {
								thresholdLow += thresholdLow / 4;
								thresholdHigh += thresholdHigh / 4;
							}
							slowReward = dis.readInt();
							goodReward = dis.readInt();
							fastReward = dis.readInt();
							waveCount = dis.readInt();
							// The seven ints just read, money to waveCount, take 28 bytes.
							length -= 4 * 7;
							boolean reading = true;
							// each section starts with a tag in the high byte and usually a count in the low byte
							while (reading && length > 0) {
								short token = dis.readShort();
								length -= 2;
								// Tags handled: 256/2816/3072 units, 512 goal slots, 768 walker
								// schedule, 1024 cells, 1280 unlocks, 1536 resources (ends the
								// loop), 1792 scalar block, 2048 live projectiles, 2304 stocked
								// projectiles, 2560 patches. An unknown tag consumes only its own
								// two bytes.
								switch (token & 65280) {
									default:
										break;
									// Units: a level file gives only kinds, which spawnUnit places
									// at random; a save adds a packed centre, where the unit is
									// placed again.
									case 256:
									case 2816:
									case 3072:
										for (int i9 = -1; ++i9 < (token & 255);) {
											byte kind = dis.readByte();
											length--;
											if (hasSave) {
												int pos = dis.readInt();
												spawnUnit(kind, pos & 65535, pos >> 16, true);
												length--;
												continue;
											}
											spawnUnit(kind, -1, -1, false);
										}
										break;
									// Goal rows are filled in order from row 0, so a goal section
									// must hold at most four entries, the size of goalSlots.
									case 512:
										for (int i10 = -1; ++i10 < (token & 255);) {
											byte resIndex = dis.readByte();
											int resAmount = dis.readInt();
											dis.readInt();
											dis.readShort();
											goalSlots[i10][0] = resIndex;
											goalSlots[i10][1] = resAmount;
										}
										length -= (token & 255) * 11;
										break;
									case 768:
										for (int i10 = -1; ++i10 < (token & 255);) {
											// The schedule entry keeps the walker kind in the
											// upper 32 bits and the due time in the lower bits, in
											// the same 1/2048 s units as gameTime. For example, seconds
											// = 30 stores 61440, which update() spawns once
											// gameTime reaches 30 s.
											long walkerData = dis.readByte() + 6;
											walkerData = walkerData << 32;
											short seconds = dis.readShort();
											walkerData |= seconds << 11;
											walkerSchedule.addElement(new Long(walkerData));
										}
										length -= (token & 255) * 3;
										// In a save the live walker list follows the schedule with
										// no tag of its own, matching saveState's layout.
										if (hasSave) {
											short count = dis.readShort();
											int k = -1;
											while (++k < count) {
												byte kind = dis.readByte();
												boolean special = dis.readBoolean();
												int pos = dis.readInt();
												spawnWalker(kind, special, pos & 65535, pos >> 16);
											}
											length -= 2 + count * 6;
										}
										break;
									// Cells: type, slot and level, plus 6 bytes of work state in a
									// save.
									case 1024:
										for (int i10 = -1; ++i10 < (token & 255);) {
											byte type = dis.readByte();
											byte idx = dis.readByte();
											byte cellLevel = dis.readByte();
											// Cells 0-5 hold the first cell on each of the six
											// slots, and 6-11 hold a second cell on the same slot.
											// offset selects the upper index when the slot
											// already has a cell.
											int offset = cells[idx] == null ? 0 : 1;
											boolean create = false;
											if (cells[idx + offset * 6] == null) {
												// When a level-0 cell already holds the slot and a
												// built cell arrives, the existing cell moves to idx
												// + 6 with layer 1 and the new one takes idx. For
												// example a lot on slot 2 moves to cells[8] and the
												// new building goes to cells[2].
												if (offset == 1 && cellLevel != 0 && cells[idx] != null
														&& cells[idx].level == 0) {
													cells[idx + 6] = cells[idx];
													cells[idx + 6].setLayer(1);
													cells[idx + 6].id = idx + 6;
													offset = 0;
													create = true;
												}
												cells[idx + offset * 6] = new Cell(idx + offset * 6, type,
														MathUtil.random() % 100, cellLevel);
												cells[idx + offset * 6].setImages(fillImageId, gaugeImageId);
												cells[idx + offset * 6].setButton(new Button(upgradeButton, -1, -1,
														(byte) 0));
												cells[idx + offset * 6].setLayer(offset);
											}
											// The cell is kept inactive while its bounds, sprites
											// and slot are set, and turned active again at the
											// end.
											cells[idx + offset * 6].setActive(false);
											if (offset == 1) {
												cells[idx + offset * 6].link(cells[idx]);
												cells[idx].link(cells[idx + offset * 6]);
											}
											// After a move, the two cells of the slot are linked
											// to each other and the moved cell gets its slot
											// again.
											if (create) {
												cells[idx + 6].link(cells[idx]);
												cells[idx].link(cells[idx + 6]);
												cells[idx + 6].setSlot(idx);
											}
											// Built cells use the shared building sprite, loaded
											// on demand; level-0 cells use the lot sprite, loaded
											// once and kept across levels.
											if (cellLevel > 0) {
												loadBuildingSprite();
												cells[idx + offset * 6]
														.setBounds(new int[]{-1, -1, buildingSprite.width, buildingSprite.height});
												cells[idx + offset * 6].setSprites(new Sprite(buildingSprite, -1),
														new Sprite(productSprite, -1));
											} else {
												if (lotSprite == null) {
													ResourceLoader.load(LevelTable.packIds[4]);
													lotSprite = new Sprite(-1, false);
													try {
														Image img = ResourceLoader.loadImage(2621440);
														lotSprite.load(69730304,
																new int[][]{{0, 0, img.getWidth(), img.getHeight()}});
													} catch (Exception e) {
													}
												}
												cells[idx + offset * 6].setSprites(new Sprite(lotSprite, -1),
														new Sprite(productSprite, -1));
											}
											cells[idx + offset * 6].setSlot(idx);
											cells[idx + offset * 6].setOverlay(new Sprite(workSprite, -1));
											// Cells on slots 3-5 are drawn with flip 2, slots 0-2
											// with flip 0.
											cells[idx + offset * 6].sprite.flip = idx > 2 ? 2 : 0;
											cells[idx + offset * 6].owner = this;
											// Marks the slot so paint draws its part of the layout
											// image.
											cellDone[idx] = true;
											cells[idx + offset * 6].setActive(true);
											if (hasSave) {
												byte state = dis.readByte();
												boolean busy = dis.readBoolean();
												int timer = dis.readInt();
												// The saved work state goes to the cell just read,
												// where it sits after any move above.
												cells[idx + offset * 6].restore(state, busy, timer);
												length -= 6;
											}
											length -= 3;
										}
										break;
									case 1280:
										for (int i10 = -1; ++i10 < (token & 255);) {
											// Each byte is an index + 16, so bytes 16-20 select
											// unlocked[0]-[4].
											byte ul = dis.readByte();
											unlocked[ul - 16] = true;
										}
										length -= token & 255;
										break;
									// Resource counts are read into index 0 upward; this tag ends
									// the section loop, so sections after it are never read.
									case 1536:
										for (int i10 = -1; ++i10 < (token & 255);) {
											short count = dis.readShort();
											resourceCounts[i10] = count;
										}
										reading = false;
										break;
									case 1792:
										gameTime = dis.readInt();
										wellLevel = dis.readByte();
										wellWorking = dis.readBoolean();
										wellTimer = dis.readInt();
										waterPercent = dis.readShort();
										storeLevel = dis.readByte();
										storeSpace = dis.readShort();
										// The slot size follows the restored store level, while
										// storeSpace keeps the saved free capacity.
										queueSlotSize = (LevelTable.upgradeCosts[3][storeLevel - 1][1] << 11) / queueSlots;
										truckLevel = dis.readByte();
										truckAway = dis.readBoolean();
										truckOutbound = dis.readBoolean();
										truckTimer = dis.readInt();
										truckMoney = dis.readInt();
										aircraftLevel = dis.readByte();
										aircraftAway = dis.readBoolean();
										aircraftOutbound = dis.readBoolean();
										aircraftTimer = dis.readInt();
										for (int i10 = -1; ++i10 < orderedGoods.length;) {
											orderedGoods[i10] = dis.readShort();
										}
										// The fixed block is 33 bytes: int, byte, boolean, int,
										// short, byte, short, byte, two booleans, two ints, byte,
										// two booleans, int. Two more bytes are added per
										// orderedGoods entry. Adding, removing or reordering a field
										// here must be mirrored in saveState.
										length -= 33 + (orderedGoods.length << 1);
										break;
									// Live projectiles come back at their saved positions with
									// their saved state through addProjectile.
									case 2048:
										for (int i10 = -1; ++i10 < (token & 255);) {
											byte type = dis.readByte();
											int pos = dis.readInt();
											addProjectile(type, pos & 65535, pos >> 16, dis.readByte());
										}
										length -= (token & 255) * 6;
										break;
									// Stocked projectiles are rebuilt, moved into stock and the
									// queue rebuilt once after the section.
									case 2304: {
										short count = dis.readShort();
										int i10 = -1;
										while (++i10 < count) {
											// Stocked projectiles are rebuilt at the origin and
											// passed straight into stock through
											// landProjectile(..., -1), which also rebuilds the
											// counters and the store queue.
											landProjectile(addProjectile(dis.readByte(), 0, 0, 0), -1);
										}
										length -= count + 2;
										rebuildStoreQueue();
										break;
									}
									// Patches are replanted at their saved centres through
									// plantPatch, 4 bytes each.
									case 2560:
										for (int i10 = -1; ++i10 < (token & 255);) {
											int pos = dis.readInt();
											plantPatch(pos & 65535, pos >> 16, false);
										}
										length -= (token & 255) << 2;
										break;
								}
							}
						} catch (IOException e2) {
						} finally {
							dis.close();
						}
					}
					if (!hasSave) {
						// On a fresh level, resourceCounts[0] is kept equal to money, as addMoney
						// and trySpend also do.
						resourceCounts[0] = money;
					}
					loadState++;
					break;
				}
				// Step 1 sets the image id that dropOrderedGoods gives to dropped boxes.
				case 1:
					boxImageId = 70909952;
					loadState++;
					break;
				// Step 2 loads the digit sprite used to draw the store queue, once, and keeps its
				// frame size for paintStoreQueue.
				case 2:
					if (digitSprite == null) {
						digitSprite = new Sprite(-1, false);
						try {
							ResourceLoader.load(LevelTable.packIds[4]);
							digitSprite.load(69468160, ResourceLoader.parseFrames((byte[]) ResourceLoader.load(2424832)));
						} catch (Exception e) {
						}
						digitHeight = digitSprite.height;
						digitWidth = digitSprite.width;
					}
					loadState++;
					break;
				// Step 3 loads the cage sprite set named by levelData[16] if that set is not
				// loaded yet; spawnWalker repeats the same check.
				case 3:
					if (cageSprites[levelData[16] - 1] == null) {
						cageSet = (byte) levelData[16];
						cageSprites[cageSet - 1] = new Sprite(-1, false);
						try {
							ResourceLoader.load(LevelTable.packIds[4]);
							cageSprites[cageSet - 1].load(LevelTable.packIds[4] + LevelTable.cageSpriteIds[cageSet - 1][0],
									ResourceLoader.parseFrames(
											(byte[]) ResourceLoader.load(LevelTable.cageSpriteIds[cageSet - 1][1])));
						} catch (Exception e) {
						}
					}
					loadState++;
					break;
				// Step 4 builds the well once, loads the patch sprite once and clears all three
				// warning shakes.
				case 4:
					if (well == null) {
						well = new CellUnit(-1, 2, wellLevel);
						well.setSprite(new Sprite(buildingSprite, -1));
						// Well frames start at 45, one per level: level 1 shows frame 45 and level
						// 4 frame 48; upgradeBuilding sets the same frame.
						well.sprite.setFrame(45 + wellLevel - 1);
						// wellRect is the well's box with its bottom at the HUD position; the well
						// warning is drawn from its top centre.
						wellRect = new int[]{LevelTable.hudPositions[8][0],
								LevelTable.hudPositions[8][1] - buildingSprite.height, buildingSprite.width,
								buildingSprite.height};
						well.sprite.frameDelay = 0L;
						well.setButton(new Button(upgradeButton, -1, -1, (byte) 0));
						well.owner = this;
						well.setSlot(8);
					}
					if (patchSprite == null) {
						patchSprite = new Sprite(-1, false);
						ResourceLoader.load(LevelTable.packIds[4]);
						try {
							patchSprite.load(70189056, ResourceLoader.parseFrames((byte[]) ResourceLoader.load(3145728)));
						} catch (Exception e) {
						}
						patchSprite.frameDelay = 20;
					}
					wellWarnTime = 0;
					wellWarnFrame = 0;
					storeWarnTime = 0;
					storeWarnFrame = 0;
					moneyWarnTime = 0;
					moneyWarnFrame = 0;
					loadState++;
					break;
				// Step 5 builds the store: storeRect is its box, (storeX, storeY) its centre where
				// collected projectiles fly, and startRect the launch points 4 px outside each
				// side.
				case 5:
					if (store == null) {
						store = new CellUnit(16, 3, storeLevel);
						if (storeSprite != null) {
							storeSprite = null;
						}
						storeSprite = new Sprite(-1, false);
						try {
							ResourceLoader.load(LevelTable.packIds[4]);
							storeSprite.load(69337088, ResourceLoader.parseFrames((byte[]) ResourceLoader.load(2293760)));
						} catch (Exception e) {
						}
						storeRect = new int[]{LevelTable.hudPositions[7][0],
								LevelTable.hudPositions[7][1] - storeSprite.height, storeSprite.width, storeSprite.height};
						storeX = LevelTable.hudPositions[7][0] + storeSprite.width / 2;
						storeY = LevelTable.hudPositions[7][1] - storeSprite.height / 2;
						store.setButton(new Button(upgradeButton, -1, -1, (byte) 0));
						store.setSprite(new Sprite(storeSprite, -1));
						store.sprite.setFrame(storeLevel - 1);
						store.owner = this;
						store.setSlot(7);
						startRect = new int[]{storeRect[0] - 4, storeRect[0] + storeRect[2] + 4,
								storeRect[1]};
					}
					loadState++;
					break;
				// Step 6 builds the aircraft on slot 9 and the truck on slot 6, the slots
				// upgradeBuilding handles for them.
				case 6:
					if (aircraft == null) {
						aircraft = new CellUnit(18, 1, aircraftLevel);
						ResourceLoader.load(LevelTable.packIds[4]);
						if (aircraftSprite != null) {
							aircraftSprite = null;
						}
						try {
							aircraftSprite = new Sprite(-1, false);
							aircraftSprite.load(LevelTable.packIds[4], ResourceLoader.parseFrames((byte[]) ResourceLoader.load(65536)));
							aircraft.setSprite(new Sprite(aircraftSprite, -1));
							aircraft.sprite.setFrame(aircraftLevel - 1);
						} catch (Exception e) {
						}
						aircraft.owner = this;
						aircraft.setButton(new Button(upgradeButton, -1, -1, (byte) 0));
						aircraft.setSlot(9);
					}
					if (truck == null) {
						truck = new CellUnit(19, 0, truckLevel);
						ResourceLoader.load(LevelTable.packIds[4]);
						if (truckSprite != null) {
							truckSprite = null;
						}
						try {
							truckSprite = new Sprite(-1, false);
							truckSprite.load(68616192, ResourceLoader.parseFrames((byte[]) ResourceLoader.load(1572864)));
							truck.setSprite(new Sprite(truckSprite, -1));
							truck.sprite.setFrame(truckLevel - 1);
						} catch (Exception e) {
						}
						truck.setButton(new Button(upgradeButton, -1, -1, (byte) 0));
						truck.owner = this;
						truck.setSlot(6);
					}
					loadState++;
					break;
				// Step 7 builds the menus, info panel and shop button once, then opens the goals
				// menu paused with input off, so play starts only through action 16.
				case 7: {
					if (goalsMenu == null) {
						goalsMenu = new Menu(6, this);
						goalsMenu.setOverlay(true);
						goalsMenu.setBounds(new int[]{34, 71, 412, 458});
						goalsMenu.framed = true;
						goalsMenu.add(goalsFrame);
						goalsMenu.add(goalsTitle);
						goalsMenu.add(goalsHeading);
						goalsMenu.add(timesHeading);
						goalsMenu.add(playButton);
					}
					if (resultMenu == null) {
						resultMenu = new Menu(7, this);
						resultMenu.setBounds(new int[]{48, 90, 384, 420});
						resultMenu.setOverlay(true);
						resultMenu.framed = true;
						resultMenu.modal = true;
						resultMenu.add(resultFrame);
						resultMenu.add(resultTitle);
						resultMenu.add(nextButton);
					}
					if (infoPanel == null) {
						infoPanel = new Button(17, -1, (byte) 0, 0);
						infoPanel.setBounds(new int[]{272, 0, 208, 72});
						infoPanel.listener = this;
						infoPanel.parent = this;
					}
					if (shopButton == null) {
						shopButton = new Button(-1, -1, (byte) 0, 0);
						shopButton.setBounds(new int[]{0, 0, 82, 74});
						shopButton.listener = this;
						shopButton.parent = this;
					}
					if (shopMenu == null) {
						shopMenu = new Menu(30, this);
						shopMenu.setOverlay(true);
						shopMenu.setBounds(new int[]{34, 71, 412, 458});
						shopMenu.framed = true;
						shopMenu.add(shopFrame);
						int y = 62;
						int idx = 0;
						int t = -1;
						// Five buttons for t = 0..5 with t = 3 skipped, so the ids are 256, 257,
						// 258, 260, 261. Rows are 66 px apart, with each button centred in a 62 px
						// row. paintShop skips the same row.
						while (++t < 6) {
							if (t != 3) {
								shopButtons[idx] = new Button(shopRowSkin, t + 256, -1,
										(byte) 1);
								shopButtons[idx].setPosition(276, y
										+ (62 - shopButtons[idx].buttonHeight) / 2);
								shopMenu.add(shopButtons[idx++]);
								y += 66;
							}
						}
					}
					if (levelSelect == null) {
						levelSelect = new Menu(31, this);
						levelSelect.setBounds(new int[]{80, 150, 320, 300});
						levelSelect.setOverlay(true);
						levelSelect.add(selectFrame);
						levelSelect.add(selectButton);
					}
					ResourceLoader.load(LevelTable.packIds[4]);
					try {
						fastImageId = 69926912;
						goodImageId = 69992448;
						moneyImageId = 69140480;
						rewardImageId = 70057984;
						bankImageId = 67698688;
						timeImageId = 69074944;
						doneImageId = 69861376;
					} catch (Exception e) {
					}
					setPausedState(true);
					goalsOpen = true;
					inputEnabled = false;
					hintOpen = false;
					open(goalsMenu);
					loadState++;
					keyTapX = 240;
					keyTapY = 300;
					// Snapshot of the unlocked achievement count when the level opens.
					achievementCount = AchievementTracker.unlocked.size();
					break;
				}
				// The call after step 7 lands here; setting -1 makes this call return true.
				default:
					loadState = -1;
					break;
			}
			if (loadState == -1) {
				return true;
			}
			return false;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Action 16 closes the goals menu, 0x11 opens it, 0x14 flags the result and forwards it, 0x20
	 * closes a hint and opens the next one chained in the hint table, 0x21 closes the shop and
	 * 31 opens the level-select dialog. 256-261 buy unit kind action-256 at its shop price.
	 */
	public final void handleMenuAction(int source, int action) {
		// Menu actions arrive here from the menus built in step 7 and from the key handler;
		// several of them pair setPausedState with a flag so paint and input follow the menu that
		// is open.
		switch (action) {
			case 16:
				setPausedState(false);
				goalsOpen = false;
				close();
				inputEnabled = true;
				break;
			case 0x11:
				inputEnabled = false;
				setPausedState(true);
				open(goalsMenu);
				goalsOpen = true;
				break;
			case 0x14:
				resultOpen = true;
				setPausedState(true);
				// The result action is passed on to the outer listener with this screen's id after
				// the game is paused.
				listener.handleMenuAction(id, action);
				break;
			case 0x20:
				setPausedState(false);
				close();
				hintOpen = false;
				// Column 1 of a hint row names the next hint in the chain, or -1 to end it; column
				// 4 equal to 1 keeps the hint menu where it was.
				if (LevelTable.hints[hintNode][1] != -1) {
					hintNode = LevelTable.hints[hintNode][1];
					showHint(hintNode, -1, -1, LevelTable.hints[hintNode][4] == 1);
				}
				break;
			case 0x21:
				inputEnabled = true;
				setPausedState(false);
				shopOpen = false;
				close();
				break;
			case 31:
				open(levelSelect);
				break;
			default:
				switch (action) {
					case 256:
					case 257:
					case 258:
					case 259:
					case 260:
					case 261:
						// The unit is placed at random first and its shop price charged after
						// through trySpend; the shop then closes and play resumes.
						spawnUnit(action - 256, -1, -1, false);
						trySpend(LevelTable.shopPrices[action - 256]);
						updateShopButtons();
						inputEnabled = true;
						setPausedState(false);
						shopOpen = false;
						close();
						break;
				}
				break;
		}
	}

	public final void setHintMenu(Menu menu) {
		hintMenu = menu;
	}

	/**
	 * Each hint node opens only once per GameState.hintShown. Unless keepPlace is set, the panel goes
	 * into the screen quadrant of the anchor. For example, a tap at (300, 400) gives column 1 (x
	 * 60) and row 2 (y 200), corner 3. Nodes whose hint entry is -1 are only marked as shown.
	 */
	public final void showHint(int node, int x, int y, boolean keepPlace) {
		// GameState.hintShown is set before anything else, so a node with no panel is also used
		// up.
		if (GameState.hintShown[node]) {
			return;
		}
		GameState.hintShown[node] = true;
		hintNode = node;
		if (LevelTable.hints[node][0] == -1) {
			return;
		}
		if (!keepPlace) {
			if (x == -1) {
				x = LevelTable.hints[hintNode][2];
			}
			if (y == -1) {
				y = LevelTable.hints[hintNode][3];
			}
			int col = x < 240 ? 0 : 1;
			if (col == 0) {
				x += 4;
			} else {
				x -= 240;
			}
			int row = y < 300 ? 0 : 2;
			int idx = col + row;
			if (idx < 2) {
				y += 4;
			} else {
				y -= 200;
			}
			// Item 0 of the hint menu is its frame, whose corner follows the chosen quadrant; item
			// 1 is the icon showing the hint picture.
			Frame fr = (Frame) hintMenu.getItem(0);
			fr.corner = idx;
			hintMenu.setBounds(new int[]{x, y, 236, 196});
		}
		((Icon) hintMenu.getItem(1)).iconIndex = LevelTable.hints[node][0];
		open(hintMenu);
		setPausedState(true);
		hintOpen = true;
	}

	public static int getLevel() {
		return level;
	}

	/**
	 * A shop button is enabled only when its price column in unitSprites is covered by money. The
	 * first enabled button is selected at index + 1 because item 0 of the menu is the frame.
	 */
	private void updateShopButtons() {
		// Runs from update every unpaused tick, so the enabled state follows money as it changes.
		int selected = -1;
		shopMenu.reset();
		int i = -1;
		while (true) {
			i++;
			if (i >= shopButtons.length) {
				break;
			}
			boolean ok = LevelTable.unitSprites[shopButtons[i].id - 256][2] <= money;
			shopButtons[i].setEnabled(ok);
			if (ok && selected == -1) {
				selected = i;
			}
		}
		if (selected != -1) {
			shopMenu.select(selected + 1);
		}
	}

	public final void setMenuIcons(Frame frame, Button button, Icon sound, Icon music, Icon help) {
		goalsFrame = frame;
		playButton = button;
		goalsTitle = sound;
		goalsHeading = music;
		timesHeading = help;
	}

	public final void setResultIcons(Frame frame, Button button, Icon icon) {
		resultFrame = frame;
		nextButton = button;
		resultTitle = icon;
	}

	public final void setShopFrame(Frame frame, Button button) {
		shopFrame = frame;
		shopRowSkin = button;
	}

	public final void setSelectFrame(Frame frame, Button button) {
		selectFrame = frame;
		selectButton = button;
	}

	public final void setLayout(int imageId, int[][] rects) {
		cellImageId = imageId;
		layout = rects;
	}

	public final void setHudImage(int imageId) {
		hudImageId = imageId;
	}

	public final void setHudBars(Sprite trip, Image title, Sprite rank) {
		titleImage = title;
		tripBar = trip;
		rankBar = rank;
		// barOffset is the distance the trip bar can slide in the 68 px track, e.g. a 20 px bar
		// gives 48.
		barOffset = 68 - tripBar.width;
		rank.setPosition(480 - rank.width * 21 / 20 - 4, rank.height * 21 / 14 + 13);
	}

	/**
	 * Keeps resourceCounts[0] equal to money. Unlike trySpend it applies any amount, negative
	 * charges included, with no check or warning.
	 */
	private static void addMoney(int amount) {
		money += amount;
		resourceCounts[0] = money;
	}

	/**
	 * One simulation tick. Elapsed milliseconds become 1/2048 s units as (elapsed << 11) / 1000,
	 * e.g. 50 ms gives 102. Banking and particles run even while paused; everything after the
	 * paused check stops.
	 */
	public final void update(long nowMs) {
		if (lastUpdateMs == -1L) {
			lastUpdateMs = nowMs;
		}
		long elapsed = nowMs - lastUpdateMs;
		lastUpdateMs = nowMs;
		// After completion, with the result screen open, bankDelay (2 s, set at load) runs down
		// first. After that, the money left drains one per update into GameState.moneyBanked until
		// none is left.
		if (goalsMet && resultOpen) {
			if (bankDelay <= 0 && money > 0) {
				bankDelay = 0;
				money--;
				GameState.moneyBanked++;
			} else {
				bankDelay -= (elapsed << 11) / 1000L;
			}
		}
		// Each particle loses time from fallDelay and life; once fallDelay is negative its
		// direction becomes straight down (dirY 2048, 1.0 in 11-bit units), and it moves speed *
		// dir * dt / 1000 per tick while alive.
		if (particlesActive) {
			int pj = -1;
			while (++pj < 32) {
				Particle p = (Particle) particles.elementAt(pj);
				int dt = (int) elapsed;
				p.fallDelay -= (dt << 11) / 1000;
				p.life -= (dt << 11) / 1000;
				if (p.fallDelay < 0) {
					p.dirX = 0;
					p.dirY = 2048;
				}
				if (p.life > 0) {
					p.x += p.speed * p.dirX * dt / 1000;
					p.y += p.speed * p.dirY * dt / 1000;
				}
			}
		}
		// Pausing stops everything below, including gameTime, so menus and hints do not count
		// against the rank thresholds.
		if (paused) {
			return;
		}
		if (!goalsMet) {
			gameTime += (elapsed << 11) / 1000L;
			// Hint 11 opens after three seconds on level 1; showHint itself makes sure it shows
			// only once.
			if (gameTime >> 11 > 3 && level == 1) {
				showHint(11, -1, -1, false);
			}
			// The tier only moves down: with thresholds 150 and 240, tier 1 starts after 150 s and
			// tier 2 after 240 s, and nothing sets it back while the level runs.
			if (gameTime >> 11 > thresholdLow) {
				rankTier = (gameTime >> 11 > thresholdHigh) ? 2 : 1;
			}
		}
		tickTimer -= (elapsed << 11) / 1000L;
		if (towers != null) {
			int dt = -1;
			while (true) {
				dt++;
				if (dt >= towers.size()) {
					break;
				}
				Tower t = (Tower) towers.elementAt(dt);
				t.update(elapsed);
			}
		}
		if (cannons != null) {
			int dt = -1;
			while (true) {
				dt++;
				if (dt >= cannons.size()) {
					break;
				}
				Cannon c = (Cannon) cannons.elementAt(dt);
				c.update(elapsed);
			}
		}
		if (soldiers != null) {
			int dt = -1;
			while (true) {
				dt++;
				if (dt >= soldiers.size()) {
					break;
				}
				Soldier s = (Soldier) soldiers.elementAt(dt);
				s.update(elapsed);
			}
		}
		if (walkers != null) {
			int k = 0;
			while (k < walkers.size()) {
				Walker w = (Walker) walkers.elementAt(k);
				// The centre is read before the walker moves, so overlaps are tested against where
				// it stood at the start of the tick.
				int[] pos = w.getCenter();
				w.update(elapsed);
				// A repelling walker that is not caught sends overlapping idle projectiles (state
				// 0) toward (400 * dirX >> 11, 400 * dirY >> 11) in state 4, and pushes
				// overlapping towers and cannons toward the same kind of point scaled by 1000.
				// Each push direction is a unit vector in 11-bit units.
				if (!w.caught && w.repelling) {
					int jz = -1;
					while (true) {
						jz++;
						if (jz >= projectiles.size()) {
							break;
						}
						Projectile pr = (Projectile) projectiles.elementAt(jz);
						if (pr.state == 0 && pr.intersects(pos[0], pos[1], 1, 1)) {
							int tx = 400 * w.dirX >> 11;
							int ty = 400 * w.dirY >> 11;
							int[] prPos = pr.getPosition();
							int dx = Math.abs(tx - prPos[0]);
							int dy = Math.abs(ty - prPos[1]);
							int dist = MathUtil.sqrt(dx * dx + dy * dy);
							pr.moveTo(new int[]{tx, ty, 1, 1}, -1, (tx - prPos[0] << 11) / dist,
									(ty - prPos[1] << 11) / dist, 0);
							pr.setState(4);
						}
					}
					int jj = -1;
					while (true) {
						jj++;
						if (jj >= towers.size()) {
							break;
						}
						Tower t = (Tower) towers.elementAt(jj);
						if (t.dead || t.caught || !t.intersects(pos[0], pos[1], 1, 1)) {
							continue;
						}
						int tx = 1000 * w.dirX >> 11;
						int ty = 1000 * w.dirY >> 11;
						int[] tPos = t.getCenter();
						int dx = Math.abs(tx - tPos[0]);
						int dy = Math.abs(ty - tPos[1]);
						int dist = MathUtil.sqrt(dx * dx + dy * dy);
						t.push((tx - tPos[0] << 11) / dist, (ty - tPos[1] << 11) / dist);
						GameState.towerPushed = true;
					}
					jj = -1;
					while (true) {
						jj++;
						if (jj >= cannons.size()) {
							break;
						}
						Cannon c = (Cannon) cannons.elementAt(jj);
						if (c.dead || c.caught || !c.intersects(pos[0], pos[1], 1, 1)) {
							continue;
						}
						int tx = 1000 * w.dirX >> 11;
						int ty = 1000 * w.dirY >> 11;
						int[] cPos = c.getCenter();
						int dx = Math.abs(tx - cPos[0]);
						int dy = Math.abs(ty - cPos[1]);
						int dist = MathUtil.sqrt(dx * dx + dy * dy);
						c.push((tx - cPos[0] << 11) / dist, (ty - cPos[1] << 11) / dist);
					}
				} else if (w.special) {
					int jz = -1;
					while (true) {
						jz++;
						if (jz >= soldiers.size()) {
							break;
						}
						((Soldier) soldiers.elementAt(jz)).releaseTarget(w.id);
					}
				}
				// A walker leaves the lists once it is leaving and its offsetY is below -50; the
				// index stays put after a removal so the next walker is not skipped.
				if (!w.leaving || w.offsetY >= -50) {
					k++;
					continue;
				}
				int jz = walkerIds.indexOf(new Integer(w.id));
				walkerIds.removeElementAt(jz);
				walkers.removeElementAt(jz);
			}
		}
		if (patches != null) {
			int sj = -1;
			while (true) {
				sj++;
				if (sj >= patches.size()) {
					break;
				}
				// A growing patch plays its sprite until the sprite reports it finished, then sits
				// on its last frame; after that, life drops by 1024 per second and the frame
				// follows life, e.g. life 122880 with 8 frames gives frame 122880 * 8 / 245760 =
				// 4.
				Bubble patch = (Bubble) patches.elementAt(sj);
				if (patch.growing) {
					if (patch.sprite != null) {
						patch.growing = !patch.sprite.update(elapsed);
					}
					if (!patch.growing) {
						patch.frame = patch.frameCount - 1;
					}
				} else {
					patch.life = (int) (patch.life - (elapsed * 1024L / 1000L));
					if (patch.sprite != null) {
						patch.frame = patch.life * patch.frameCount / 245760;
					}
					// A patch whose life is used up is removed through its owner, which also
					// clears the towers aimed at it.
					if (patch.life <= 0) {
						if (patch.owner != null) {
							patch.owner.removePatch(patch.id);
						}
					}
				}
			}
		}
		if (projectiles != null) {
			int pj = -1;
			while (true) {
				pj++;
				if (pj >= projectiles.size()) {
					break;
				}
				Projectile p = (Projectile) projectiles.elementAt(pj);
				p.update(elapsed);
			}
		}
		if (cells != null) {
			int cj = -1;
			while (true) {
				cj++;
				if (cj >= cells.length) {
					break;
				}
				if (cells[cj] != null) {
					cells[cj].update(elapsed);
				}
			}
		}
		// The well, store, truck and aircraft are updated without null checks, so update must not
		// run before stepLoad has built them in steps 4-6.
		well.update(elapsed);
		// wellTimer counts down from 6144 (3 s) while waterPercent refills from it; e.g. 3072
		// left shows 50. Below well level 4 the refill ends when the timer is empty. At level 4,
		// each empty timer plants an automatic patch with money and restarts at 2048 (1 s). If the
		// cost cannot be paid, it retries every update.
		if (wellWorking) {
			if (wellTimer > 0) {
				workSprite.update(elapsed);
				wellTimer -= (elapsed << 11) / 1000L;
				waterPercent = 100 - 100 * wellTimer / 6144;
			} else {
				if (well.level < 4) {
					if (wellTimer <= 0) {
						wellWorking = false;
						waterPercent = 100;
					}
				} else {
					if (trySpend(LevelTable.upgradeCosts[2][well.level - 1][2])) {
						plantPatch(-1, -1, true);
						wellTimer = 2048;
					}
				}
			}
		}
		store.update(elapsed);
		// The truck's trip runs an outbound phase and then a return phase, each lasting
		// upgradeCosts[0][truckLevel-1][2] << 10, i.e. half the table value in seconds (a value of
		// 10 gives 5 s). At the end of the return phase, the banked truckMoney is added to money.
		if (truckAway) {
			if (truckOutbound && truckTimer >= LevelTable.upgradeCosts[0][truckLevel - 1][2] << 10) {
				truckOutbound = false;
				truckTimer = 0;
			} else {
				if (truckTimer >= LevelTable.upgradeCosts[0][truckLevel - 1][2] << 10) {
					truckAway = false;
					addMoney(truckMoney);
					truckMoney = 0;
				}
			}
			truckTimer += (elapsed << 11) / 1000L;
		}
		aircraft.update(elapsed);
		// The aircraft's trip uses the same two-phase timing. When it ends, the purchased
		// orderedGoods are dropped into the play area as projectiles.
		if (aircraftAway) {
			if (aircraftOutbound && aircraftTimer >= LevelTable.upgradeCosts[1][aircraftLevel - 1][2] << 10) {
				aircraftOutbound = false;
				aircraftTimer = 0;
			} else {
				if (aircraftTimer >= LevelTable.upgradeCosts[1][aircraftLevel - 1][2] << 10) {
					aircraftAway = false;
					boxesCollected = 0;
					dropOrderedGoods();
				}
			}
			aircraftTimer += (elapsed << 11) / 1000L;
		}
		truck.update(elapsed);
		// Every 2 s idle cannons get a new projectile from pickTarget.
		if (tickTimer <= 0) {
			tickTimer = 4096;
			pickTarget();
		}
		// Each soldier without a target takes the first walker in list order that is neither
		// caught nor already targeted, and marks it so no other soldier picks it.
		int j = -1;
		while (true) {
			j++;
			if (j >= soldiers.size()) {
				break;
			}
			Soldier soldier = (Soldier) soldiers.elementAt(j);
			if (soldier.target != null) {
				continue;
			}
			int wj = -1;
			while (true) {
				wj++;
				if (wj >= walkers.size()) {
					break;
				}
				Walker w = (Walker) walkers.elementAt(wj);
				if (w.caught || w.targeted) {
					continue;
				}
				soldier.setTarget(w);
				w.markTargeted();
				break;
			}
		}
		// Due entries are removed and spawned at a random position; the index stays put after each
		// removal so later due entries are still seen.
		int qj = 0;
		while (qj < walkerSchedule.size()) {
			long scheduled = ((Long) walkerSchedule.elementAt(qj)).longValue();
			if ((scheduled & 0x00000000FFFFFFFFL) <= gameTime) {
				walkerSchedule.removeElementAt(qj);
				spawnWalker((int) (scheduled >> 32), false, -1, -1);
				continue;
			}
			qj++;
		}
		// Each warning runs for its remaining time, and its shake frame steps every 200 units
		// through LevelTable.shakeSequence.
		if (wellWarnTime > 0) {
			wellWarnTime -= (elapsed << 11) / 1000L;
			wellWarnFrame = wellWarnTime / 200 % LevelTable.shakeSequence.length;
		}
		if (storeWarnTime > 0) {
			storeWarnTime -= (elapsed << 11) / 1000L;
			storeWarnFrame = storeWarnTime / 200 % LevelTable.shakeSequence.length;
		}
		if (moneyWarnTime > 0) {
			moneyWarnTime -= (elapsed << 11) / 1000L;
			moneyWarnFrame = moneyWarnTime / 200 % LevelTable.shakeSequence.length;
		}
		// checkGoals returns true only when no used goal slot is still pending, so a level
		// without goals completes on its first unpaused update. The block below runs once because
		// goalsMet is set after it.
		if (checkGoals()) {
			if (!goalsMet) {
				// Tier 0 scores fastReward with result tier 4, tier 1 scores goodReward with 3, and
				// tier 2 scores slowReward with 2.
				rankScore = rankTier == 0 ? fastReward : (rankTier == 1 ? goodReward : slowReward);
				resultTier = rankTier == 0 ? 4 : (rankTier == 1 ? 3 : 2);
				// Achievement 4 needs more than 30 whole minutes of play time.
				if ((gameTime >> 11) / 60 > 30) {
					AchievementTracker.unlock(4);
				}
				// Achievement 2 needs the level done in under two thirds of thresholdLow: with
				// thresholdLow 150, 99 s gives 148 < 150 and counts.
				if ((gameTime >> 11) * 3 / 2 < thresholdLow) {
					AchievementTracker.unlock(2);
				}
				// levelStartedEarly is set on levels 0-2 before the check, so achievement 9 can
				// only come from a later level.
				if (level < 3) {
					levelStartedEarly = true;
				}
				if (!levelStartedEarly) {
					AchievementTracker.unlock(9);
				}
				if (!playerActed) {
					AchievementTracker.unlock(7);
				}
				GameState.levelComplete();
			}
			goalsMet = true;
		}
		// Shop buttons are refreshed each unpaused tick so they track money.
		updateShopButtons();
	}

	public final int getRankScore() {
		return rankScore;
	}

	public static int getMoney() {
		return money;
	}

	public final int getResultTier() {
		return resultTier;
	}

	/**
	 * Draws back to front: HUD, slot backgrounds, well and gauge, patches, back cells, towers,
	 * cannons, soldiers, walkers, front cells, HUD bars and text, the first pending goal, the
	 * store queue, the truck and aircraft when home, projectiles, warnings, particles, and open
	 * menus last.
	 */
	public final void paint(Graphics g) {
		if (hud != null) {
			hud.paint(g);
		}
		Image img = (Image) ResourceLoader.images.elementAt(
				ResourceLoader.imageIndex(cellImageId >> 24, cellImageId & 16777215));
		Image shownImage = (Image) ResourceLoader.images.elementAt(
				ResourceLoader.imageIndex(warningImageId >> 24, warningImageId & 16777215));
		ResourceLoader.images.elementAt(ResourceLoader.imageIndex(2, 327680));
		if (layout != null && img != null) {
			for (int i = -1; ++i < layout.length;) {
				// Each layout rect names the part of the shared image for one slot: the image is
				// drawn shifted by the rect's x and y and clipped to its size, e.g. rect {100, 50,
				// 80, 60} at cell position (20, 300) draws the image at (-80, 250) clipped to an
				// 80 x 60 area.
				if (cellDone[i]) {
					g.setClip(LevelTable.cellPositions[i][0], LevelTable.cellPositions[i][1], layout[i][2],
							layout[i][3]);
					g.drawImage(img, LevelTable.cellPositions[i][0] - layout[i][0],
							LevelTable.cellPositions[i][1] - layout[i][1], 0);
				}
			}
			g.setClip(0, 0, 480, 600);
		}
		if (drawPhase != 1 && well != null) {
			well.paint(g);
			Image gauge = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(gaugeImageId >> 24, gaugeImageId & 16777215));
			Image fill = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(fillImageId >> 24, fillImageId & 16777215));
			if (gauge != null) {
				g.drawImage(gauge, LevelTable.hudPositions[8][4], LevelTable.hudPositions[8][5], 0);
			}
			if (fill != null) {
				// The water gauge is clipped from the bottom; e.g. an 80 px image at 25% shows
				// its lower 20 px.
				int fillHeight = fill.getHeight() * waterPercent / 100;
				g.setClip(LevelTable.hudPositions[8][4],
						LevelTable.hudPositions[8][5] + (gauge.getHeight() - fillHeight),
						fill.getWidth(), fillHeight);
				g.drawImage(fill, LevelTable.hudPositions[8][4], LevelTable.hudPositions[8][5], 0);
				g.setClip(0, 0, 480, 600);
			}
			if (wellWorking) {
				workSprite.paint(g);
			}
		}
		int i = 0;
		if (drawPhase != 2 && patches != null) {
			int sz = patches.size();
			int ii = -1;
			while (++ii < sz) {
				((Bubble) patches.elementAt(ii)).paint(g);
			}
		}
		if (drawPhase != 3) {
			// For each pair, cells[i]'s layer decides which cell is drawn last: layer 0 puts
			// cells[i] on top of cells[i + 6], any other layer puts cells[i + 6] on top.
			if (cells != null && cells[0] != null) {
				if (cells[0].getLayer() == 0) {
					if (cells[6] != null && cells[6].visible) {
						cells[6].paint(g);
					}
					if (cells[0].visible) {
						cells[0].paint(g);
					}
				} else {
					if (cells[0].visible) {
						cells[0].paint(g);
					}
					if (cells[6] != null && cells[6].visible) {
						cells[6].paint(g);
					}
				}
			}
			if (cells != null && cells[1] != null) {
				if (cells[1].getLayer() == 0) {
					if (cells[7] != null && cells[7].visible) {
						cells[7].paint(g);
					}
					if (cells[1].visible) {
						cells[1].paint(g);
					}
				} else {
					if (cells[1].visible) {
						cells[1].paint(g);
					}
					if (cells[7] != null && cells[7].visible) {
						cells[7].paint(g);
					}
				}
			}
			if (cells != null && cells[3] != null) {
				if (cells[3].getLayer() == 0) {
					if (cells[9] != null && cells[9].visible) {
						cells[9].paint(g);
					}
					if (cells[3].visible) {
						cells[3].paint(g);
					}
				} else {
					if (cells[3].visible) {
						cells[3].paint(g);
					}
					if (cells[9] != null && cells[9].visible) {
						cells[9].paint(g);
					}
				}
			}
		}
		if (drawPhase != 4 && towers != null) {
			i = towers.size();
			int ii = -1;
			while (++ii < i) {
				((Tower) towers.elementAt(ii)).paint(g);
			}
		}
		if (drawPhase != 5) {
			if (cannons != null) {
				i = cannons.size();
				int ii = -1;
				while (++ii < i) {
					((Cannon) cannons.elementAt(ii)).paint(g);
				}
			}
			if (soldiers != null) {
				i = soldiers.size();
				int ii = -1;
				while (++ii < i) {
					((Soldier) soldiers.elementAt(ii)).paint(g);
				}
			}
			if (walkers != null) {
				i = walkers.size();
				int ii = -1;
				while (++ii < i) {
					((Walker) walkers.elementAt(ii)).paint(g);
				}
			}
		}
		// Slots 4, 2 and 5 are drawn after the units, so their cells cover units that overlap
		// them.
		if (drawPhase != 3) {
			if (cells != null && cells[4] != null) {
				if (cells[4].getLayer() == 0) {
					if (cells[10] != null && cells[10].visible) {
						cells[10].paint(g);
					}
					if (cells[4].visible) {
						cells[4].paint(g);
					}
				} else {
					if (cells[4].visible) {
						cells[4].paint(g);
					}
					if (cells[10] != null && cells[10].visible) {
						cells[10].paint(g);
					}
				}
			}
			if (cells != null && cells[2] != null) {
				if (cells[2].getLayer() == 0) {
					if (cells[8] != null && cells[8].visible) {
						cells[8].paint(g);
					}
					if (cells[2].visible) {
						cells[2].paint(g);
					}
				} else {
					if (cells[2].visible) {
						cells[2].paint(g);
					}
					if (cells[8] != null && cells[8].visible) {
						cells[8].paint(g);
					}
				}
			}
			if (cells != null && cells[5] != null) {
				if (cells[5].getLayer() == 0) {
					if (cells[11] != null && cells[11].visible) {
						cells[11].paint(g);
					}
					if (cells[5].visible) {
						cells[5].paint(g);
					}
				} else {
					if (cells[5].visible) {
						cells[5].paint(g);
					}
					if (cells[11] != null && cells[11].visible) {
						cells[11].paint(g);
					}
				}
			}
		}
		Image hudImage = (Image) ResourceLoader.images.elementAt(
				ResourceLoader.imageIndex(hudImageId >> 24, hudImageId & 16777215));
		Image warnImage = (Image) ResourceLoader.images.elementAt(
				ResourceLoader.imageIndex(warningImageId >> 24, warningImageId & 16777215));
		Image goalImage = (Image) ResourceLoader.images.elementAt(
				ResourceLoader.imageIndex(moneyImageId >> 24, moneyImageId & 16777215));
		ResourceLoader.images.elementAt(ResourceLoader.imageIndex(timeImageId >> 24, timeImageId & 16777215));
		ResourceLoader.images.elementAt(ResourceLoader.imageIndex(doneImageId >> 24, doneImageId & 16777215));
		Image rightImage = (Image) ResourceLoader.images.elementAt(ResourceLoader.imageIndex(4, 2686976));
		Image leftImage = (Image) ResourceLoader.images.elementAt(ResourceLoader.imageIndex(4, 131072));
		if (hudImage != null) {
			g.drawImage(hudImage, 0, height - hudImage.getHeight(), 0);
		}
		g.drawImage(rightImage, 480 - rightImage.getWidth(), 0, 0);
		if (leftImage != null) {
			g.drawImage(leftImage, 0, 0, 0);
		}
		// Tier 0 shows the rank bar with thresholdLow as the next limit, tier 1 with
		// thresholdHigh, and tier 2 shows no bar.
		switch (rankTier) {
			case 0:
				rankBar.setFrame(0);
				rankBar.paint(g);
				FontRenderer.get(-1)
						.draw(g, 1, formatTime(thresholdLow),
								480 - rankBar.width * 12 / 22 - 4,
								(rankBar.height * 23 / 14 + rankBar.height)
										- (rankBar.height -
												FontRenderer.get(-1).lineHeight(0)) / 2
										- 4 + 14, 0);
				break;
			case 1:
				rankBar.setFrame(1);
				rankBar.paint(g);
				FontRenderer.get(-1)
						.draw(g, 1, formatTime(thresholdHigh),
								480 - rankBar.width * 12 / 22 - 4,
								(rankBar.height * 23 / 14 + rankBar.height)
										- (rankBar.height -
												FontRenderer.get(-1).lineHeight(0)) / 2
										- 4 + 14, 0);
				break;
		}
		if (titleImage != null) {
			g.drawImage(titleImage,
					leftImage.getWidth() + (480 - rightImage.getWidth() - leftImage.getWidth()
							- titleImage.getWidth()) / 2, 0, 0);
		}
		// Play time as mm:ss at the top right; money is drawn below the title in the short form
		// from formatCount.
		FontRenderer.get(-1).draw(g, 1,
				formatTime(gameTime >> 11), 436, 22, 1);
		FontRenderer.get(-1).draw(g, 1, formatCount(money), 128,
				titleImage.getHeight()
						- ((titleImage.getHeight() << 1) / 5 - FontRenderer.get(-1).lineHeight(1)) / 2 - 7, 0);
		if (moneyWarnTime > 0) {
			g.drawImage(
					warnImage,
					leftImage.getWidth()
							+ (480 - rightImage.getWidth() - leftImage.getWidth() - titleImage.getWidth()) / 2
							+ titleImage.getWidth() * 9 / 10
							+ LevelTable.shakeOffsets[LevelTable.shakeSequence[moneyWarnFrame]][0] - 100,
					titleImage.getHeight()
							- (titleImage.getHeight() / 3 - FontRenderer.get(-1).lineHeight(1)) / 2
							- warnImage.getHeight()
							+ LevelTable.shakeOffsets[LevelTable.shakeSequence[moneyWarnFrame]][1], 0);
		}
		// The bar slides from x 190 by barOffset (68 minus the bar width) in proportion to phase
		// progress, and runs backward in the return phase.
		if (truckAway) {
			tripBar.setFrame(truckLevel - 1);
			int barX;
			if (truckOutbound) {
				tripBar.flip = 2;
				barX = 190 + barOffset * truckTimer
						/ (LevelTable.upgradeCosts[0][truckLevel - 1][2] << 10);
			} else {
				tripBar.flip = 0;
				barX = 190
						+ barOffset * ((LevelTable.upgradeCosts[0][truckLevel - 1][2] << 10) - truckTimer)
						/ (LevelTable.upgradeCosts[0][truckLevel - 1][2] << 10);
			}
			tripBar.setPosition(barX, 56 - tripBar.height);
			tripBar.paint(g);
			g.setClip(leftImage.getWidth()
					+ (480 - rightImage.getWidth() - leftImage.getWidth() - titleImage.getWidth()) / 2, 0,
					titleImage.getWidth(), titleImage.getHeight());
			FontRenderer
					.get(-1)
					.draw(g, 2, "" + truckMoney, truckOutbound ? barX
							: barX + tripBar.width,
							56 - (tripBar.height - FontRenderer.get(-1).lineHeight(2)) / 2,
							truckOutbound ? 2 : 1);
			g.setClip(0, 0, 480, 600);
		}
		// The aircraft bar uses frames 4 onward, one per aircraft level, and runs on the upper
		// track at y 30, above the truck's at y 56.
		if (aircraftAway) {
			tripBar.setFrame(4 + (aircraftLevel - 1));
			int barX;
			if (aircraftOutbound) {
				tripBar.flip = 2;
				barX = 190 + barOffset * aircraftTimer
						/ (LevelTable.upgradeCosts[1][aircraftLevel - 1][2] << 10);
			} else {
				tripBar.flip = 0;
				barX = 190
						+ barOffset * ((LevelTable.upgradeCosts[1][aircraftLevel - 1][2] << 10) - aircraftTimer)
						/ (LevelTable.upgradeCosts[1][aircraftLevel - 1][2] << 10);
			}
			tripBar.setPosition(barX, 30 - tripBar.height);
			tripBar.paint(g);
		}
		// Only the first used row that is not reached is shown in the HUD: the money picture for
		// resource 0, otherwise the product frame from resourceFrames, with current/target text
		// under it.
		int i2 = -1;
		while (++i2 < 4) {
			if (goalSlots[i2][0] == -1) {
				continue;
			}
			if (goalSlots[i2][2] == 1) {
				continue;
			}
			if (goalSlots[i2][0] == 0) {
				g.drawImage(goalImage, LevelTable.goalPosition[0]
						- goalImage.getWidth() / 2,
						(LevelTable.goalPosition[1] - goalImage.getHeight()) / 2, 0);
			} else {
				productSprite.setPosition(LevelTable.goalPosition[0] - productSprite.width / 2,
						(LevelTable.goalPosition[1] - productSprite.height) / 2);
				productSprite.setFrame(LevelTable.resourceFrames[goalSlots[i2][0]]);
				productSprite.paint(g);
			}
			if (goalSlots[i2][2] == 0) {
				FontRenderer.get(-1).draw(
						g,
						1,
						formatCount(resourceCounts[goalSlots[i2][0]])
								+ "/" + formatCount(goalSlots[i2][1]),
						LevelTable.goalPosition[0], LevelTable.goalPosition[1]
								+ FontRenderer.get(-1).lineHeight(1), 0);
			}
			break;
		}
		paintStoreQueue(g);
		if (truck != null && !truckAway) {
			truck.paint(g);
		}
		if (aircraft != null && !aircraftAway) {
			aircraft.paint(g);
		}
		if (projectiles != null) {
			i = projectiles.size();
			int ii = -1;
			while (++ii < i) {
				((Projectile) projectiles.elementAt(ii)).paint(g);
			}
		}
		if (wellWarnTime > 0) {
			g.drawImage(shownImage, wellRect[0] + wellRect[2] / 2
					+ LevelTable.shakeOffsets[LevelTable.shakeSequence[wellWarnFrame]][0],
					wellRect[1] + LevelTable.shakeOffsets[LevelTable.shakeSequence[wellWarnFrame]][1], 0);
		}
		if (storeWarnTime > 0) {
			g.drawImage(shownImage,
					storeRect[0] + storeRect[2] / 2
							+ LevelTable.shakeOffsets[LevelTable.shakeSequence[storeWarnFrame]][0],
					storeRect[1] + LevelTable.shakeOffsets[LevelTable.shakeSequence[storeWarnFrame]][1], 0);
		}
		if (particlesActive) {
			drawParticles(g);
		}
		super.paint(g);
		drawPhase = drawPhase++ % 6;
	}

	/**
	 * Draws the open overlay menu with the figures it needs: goal targets, rewards and thresholds
	 * for the goals menu; money, time, score, banked money and the tier badge for the result menu;
	 * the shop rows for the shop.
	 */
	public final void paintMenus(Graphics g) {
		if (goalsOpen && super.subMenu == goalsMenu) {
			super.subMenu.paint(g);
			Image frameImage = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(moneyImageId >> 24, moneyImageId & 16777215));
			Image buttonImage = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(rewardImageId >> 24, rewardImageId & 16777215));
			Image lowImage = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(fastImageId >> 24, fastImageId & 16777215));
			Image highImage = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(goodImageId >> 24, goodImageId & 16777215));
			Image doneImage = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(doneImageId >> 24, doneImageId & 16777215));
			int y2 = 183;
			g.setColor(11099394);
			g.fillRoundRect(208, 183, 207, 253, 8, 8);
			g.setColor(0);
			g.drawRoundRect(208, 183, 206, 252, 8, 8);
			g.setColor(11102466);
			g.fillRoundRect(212, 187, 199, 61, 8, 8);
			g.setColor(0);
			g.drawRoundRect(212, 187, 198, 60, 8, 8);
			FontRenderer
					.get(-1)
					.draw(g, 0, "" + slowReward, 220,
							247 - (60 - FontRenderer.get(-1).lineHeight(0)) / 2, 1);
			g.drawImage(buttonImage, 418 - buttonImage.getWidth() * 3 / 2, 187
					+ (60 - buttonImage.getHeight()) / 2, 0);
			int k = -1;
			while (++k < 4) {
				g.setColor(7680016);
				g.fillRoundRect(68, y2, 51, 61, 8, 8);
				g.setColor(9650959);
				g.fillRoundRect(122, y2, 79, 61, 8, 8);
				g.setColor(0);
				g.drawRoundRect(68, y2, 50, 60, 8, 8);
				g.drawRoundRect(122, y2, 78, 60, 8, 8);
				if (goalSlots[k][0] != -1) {
					if (goalSlots[k][0] == 0) {
						g.drawImage(frameImage, 68
								+ (50 - frameImage.getWidth()) / 2, y2
								+ (60 - frameImage.getHeight()) / 2, 0);
					} else {
						productSprite.setPosition(68 + (50 - productSprite.width) / 2, y2
								+ (60 - productSprite.height) / 2);
						productSprite.setFrame(LevelTable.resourceFrames[goalSlots[k][0]]);
						productSprite.paint(g);
					}
					// A row still below target and not reached shows its target amount; otherwise
					// the done image replaces the number.
					if (goalSlots[k][1] > resourceCounts[goalSlots[k][0]]
							&& goalSlots[k][2] != 1) {
						FontRenderer.get(-1).draw(g, 0,
								formatCount(goalSlots[k][1]), 161, y2 + 60
								- (60 - FontRenderer.get(-1).lineHeight(0)) / 2,
								0);
					} else {
						g.drawImage(doneImage, 122
								+ (78 - doneImage.getWidth()) / 2, y2
								+ (60 - doneImage.getHeight()) / 2, 0);
					}
				}
				y2 += 64;
			}
			g.setColor(5318656);
			g.drawLine(216, 341, 409, 341);
			g.drawLine(216, 342, 409, 342);
			g.setColor(12806656);
			g.drawImage(lowImage, 228, 247
					+ (62 - lowImage.getHeight()) / 2, 0);
			FontRenderer
					.get(-1)
					.draw(g, 1, formatTime(thresholdLow),
							228 + lowImage.getWidth() / 2,
							309 + (31 - lowImage.getHeight()) / 2 + 16, 0);
			g.drawImage(highImage, 228, 341
					+ (62 - lowImage.getHeight()) / 2, 0);
			FontRenderer
					.get(-1)
					.draw(g, 1, formatTime(thresholdHigh),
							228 + lowImage.getWidth() / 2,
							403 + (31 - lowImage.getHeight()) / 2 + 16, 0);
			g.drawImage(buttonImage, 418 - (buttonImage.getWidth() << 1),
					294 + (47 - buttonImage.getHeight()) / 2, 0);
			FontRenderer
					.get(-1)
					.draw(g, 0, "" + fastReward,
							418 - buttonImage.getWidth() * 3 / 2,
							294 - (47 - FontRenderer.get(-1).lineHeight(0)) / 2, 0);
			g.drawImage(buttonImage, 418 - (buttonImage.getWidth() << 1),
					388 + (47 - buttonImage.getHeight()) / 2, 0);
			FontRenderer
					.get(-1)
					.draw(g, 0, "" + goodReward, 418 - buttonImage.getWidth() * 3 / 2,
							388 - (47 - FontRenderer.get(-1).lineHeight(0)) / 2,
							0);
			super.subMenu.paintMenus(g);
		} else if (resultOpen && super.subMenu == resultMenu) {
			super.subMenu.paint(g);
			Image frame = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(moneyImageId >> 24, moneyImageId & 16777215));
			Image timeImage = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(timeImageId >> 24, timeImageId & 16777215));
			Image buttonImage = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(rewardImageId >> 24, rewardImageId & 16777215));
			Image smallImage = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(bankImageId >> 24, bankImageId & 16777215));
			Image lowImage = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(fastImageId >> 24, fastImageId & 16777215));
			Image highImage = (Image) ResourceLoader.images.elementAt(
					ResourceLoader.imageIndex(goodImageId >> 24, goodImageId & 16777215));
			g.drawImage(frame, 96, 174, Graphics.TOP | Graphics.HCENTER);
			int lineH = frame.getWidth() >> 1;
			int fontH = FontRenderer.get(-1).lineHeight(0);
			FontRenderer
					.get(-1)
					.draw(g, 0, StringTable.get(79), 120,
							174 + (frame.getHeight() - (frame.getHeight() - fontH) / 2), 1);
			FontRenderer.get(-1).draw(
					g,
					0,
					"" + money,
					384,
					174 + frame.getHeight()
							- (frame.getHeight() - fontH) / 2, 2);
			int k = 174 + (frame.getHeight() + lineH);
			g.drawImage(timeImage, 93, k, Graphics.TOP | Graphics.HCENTER);
			FontRenderer
					.get(-1)
					.draw(g, 0, StringTable.get(80), 120, k
							+ (timeImage.getHeight() - (timeImage.getHeight() - fontH) / 2), 1);
			FontRenderer
					.get(-1)
					.draw(g, 0, formatTime(gameTime >> 11), 384, k + timeImage.getHeight()
							- (timeImage.getHeight() - fontH) / 2, 2);
			k += timeImage.getHeight() + (lineH << 1);
			g.setColor(9392129);
			g.fillRect(96, k, 288, 2);
			k += lineH << 1;
			g.drawImage(buttonImage, 96, k, Graphics.TOP | Graphics.HCENTER);
			FontRenderer
					.get(-1)
					.draw(g, 0, StringTable.get(81), 120, k
							+ buttonImage.getHeight()
							- (buttonImage.getHeight() - fontH) / 2, 1);
			FontRenderer
					.get(-1)
					.draw(g, 0, "" + rankScore, 384, k + buttonImage.getHeight()
							- (buttonImage.getHeight() - fontH) / 2, 2);
			k += buttonImage.getHeight() + lineH;
			g.drawImage(smallImage, 96, k, Graphics.TOP | Graphics.HCENTER);
			FontRenderer
					.get(-1)
					.draw(g, 0, StringTable.get(82), 120,
							k + (smallImage.getHeight() - (smallImage.getHeight() - fontH) / 2), 1);
			FontRenderer
					.get(-1)
					.draw(g, 0, "" + GameState.moneyBanked, 384,
							k + (smallImage.getHeight() - (smallImage.getHeight() - fontH) / 2), 2);
			// Result tier 4 shows the fast picture and string 83, tier 3 the good picture and
			// string 84, and tier 2 no badge.
			if (resultTier != 2) {
				k += smallImage.getHeight() + (lineH << 1);
				g.drawImage(resultTier == 4 ? lowImage : highImage,
						240, k + 15, Graphics.HCENTER | Graphics.VCENTER);
				FontRenderer
						.get(-1)
						.draw(g, 0, StringTable.get(resultTier == 4 ? 83 : 84), 240,
								k + (lowImage.getHeight() << 1) / 3
										+ FontRenderer.get(-1).lineHeight(0)
										+ 15, 0);
			}
			super.subMenu.paintMenus(g);
		} else if (shopOpen && super.subMenu == shopMenu) {
			paintShop(g);
		} else {
			super.paintMenus(g);
		}
	}

	/**
	 * While v has more than three digits it divides by 1000, adds a k and keeps the hundreds digit
	 * of the part dropped as one decimal. For example 12345 gives "12.3k" and 2500000 gives
	 * "2.5kk".
	 */
	public static String formatCount(int v) {
		String units = "";
		String str;
		for (str = ""; v % 1000 != v; v /= 1000) {
			int u = v % 1000 / 100;
			if (u != 0) {
				str = "." + u;
			}
			units += "k";
		}
		return "" + v + str + units;
	}

	/**
	 * Draws six rows with product frames i + 25 and prices from shopPrices, where row 3 gets only
	 * its boxes and does not move y on, then the five buttons on top.
	 */
	private void paintShop(Graphics g) {
		super.subMenu.getItem(0).paint(g);
		int y = 133;
		Image img = (Image) ResourceLoader.images.elementAt(ResourceLoader.imageIndex(4, 2031616));
		int lineH = FontRenderer.get(0).lineHeight(0);
		int i = -1;
		while (++i < 6) {
			g.setColor(7680016);
			g.fillRoundRect(68, y, 52, 62, 4, 4);
			g.setColor(5318656);
			g.drawRoundRect(68, y, 52, 62, 4, 4);
			g.setColor(9650959);
			g.fillRoundRect(124, y, 290, 62, 4, 4);
			g.setColor(5318656);
			g.drawRoundRect(124, y, 290, 62, 4, 4);
			if (i != 3) {
				productSprite.setPosition(68 + (52 - productSprite.width) / 2, y + (62 - productSprite.height) / 2);
				productSprite.setFrame(i + 25);
				productSprite.paint(g);
				g.drawImage(img, 124 + img.getWidth() / 2, y + (62 - img.getHeight()) / 2, 0);
				FontRenderer.get(0).draw(g, 1, "" + LevelTable.shopPrices[i],
						124 + (img.getWidth() << 1), y + 62 - (62 - lineH) / 2, 1);
				y += 66;
			}
		}
		int b = -1;
		while (++b < 5) {
			shopButtons[b].paint(g);
		}
		super.subMenu.paintMenus(g);
	}

	/**
	 * Rebuilds the queue shown by paintStoreQueue: each kind adds one entry per full queueSlotSize
	 * of its stock space. For example, space 30 with slot size 20480 gives 61440 / 20480 = 3 entries.
	 * Achievement 6 unlocks only when kinds 0-20 are all stocked and all four tower kinds are on
	 * the field.
	 */
	private void rebuildStoreQueue() {
		storeQueue.removeAllElements();
		int i = -1;
		while (true) {
			i++;
			if (i >= stockSpace.length) {
				break;
			}
			for (int n = stockSpace[i] << 11; n >= queueSlotSize; n -= queueSlotSize) {
				storeQueue.addElement(new Integer(i));
			}
		}
		// Any free space clears the store warning shake.
		if (storeSpace > 0) {
			storeWarnTime = 0;
			storeWarnFrame = 0;
		}
		i = -1;
		while (true) {
			i++;
			if (i >= 21) {
				break;
			}
			if (stockCounts[i] == 0) {
				return;
			}
		}
		i = -1;
		while (true) {
			i++;
			if (i >= 4) {
				break;
			}
			if (towerCounts[i] == 0) {
				return;
			}
		}
		AchievementTracker.unlock(6);
	}

	/**
	 * Entries fill columns of four digit frames from the bottom of the store sprite upward; the
	 * first column starts where six columns would be centred in the sprite.
	 */
	private void paintStoreQueue(Graphics g) {
		if (store != null) {
			store.paint(g);
		}
		int col = (store.sprite.width - digitWidth * 6) / 2;
		int x = storeRect[0] + col;
		int baseY;
		int y = baseY = storeRect[1] + storeRect[3] - 6 - digitHeight;
		int i = -1;
		while (true) {
			i++;
			if (i >= storeQueue.size()) {
				break;
			}
			digitSprite.setFrame(((Integer) storeQueue.elementAt(i)).intValue());
			digitSprite.setPosition(x, y);
			digitSprite.paint(g);
			// stack digits in columns of four
			y -= digitHeight;
			if (y < baseY - digitHeight * 3) {
				y = baseY;
				x += digitWidth;
			}
		}
	}

	/**
	 * Each cannon without a target claims the nearest idle, unclaimed projectile whose space fits
	 * in storeSpace, compared by squared distance. A claimed projectile is skipped by later cannons.
	 */
	private void pickTarget() {
		int i = -1;
		while (true) {
			i++;
			if (i >= cannons.size()) {
				break;
			}
			Cannon c = (Cannon) cannons.elementAt(i);
			if (c.target != null) {
				continue;
			}
			int bestIdx = -1;
			int bestDist = Integer.MAX_VALUE;
			int[] pos = c.getOrigin();
			int jj = -1;
			while (true) {
				jj++;
				if (jj >= projectiles.size()) {
					break;
				}
				Projectile pr = (Projectile) projectiles.elementAt(jj);
				// Distances are squared and never rooted, which is enough to find the nearest
				// projectile.
				int dist = (pr.x - pos[0]) * (pr.x - pos[0]) + (pr.y - pos[1]) * (pr.y - pos[1]);
				if (!pr.claimed && pr.state == 0 && dist < bestDist
						&& storeSpace >= LevelTable.projectileTable[pr.kind][1]) {
					bestDist = dist;
					bestIdx = jj;
				}
			}
			if (bestIdx != -1) {
				Projectile pr = (Projectile) projectiles.elementAt(bestIdx);
				pr.claimed = true;
				c.setTarget(pr);
			}
		}
	}

	/**
	 * Whole seconds as zero-padded mm:ss, e.g. 125 gives "02:05"; minutes above 99 are shown in
	 * full.
	 */
	private static String formatTime(long totalSeconds) {
		long minutes = totalSeconds / 60L;
		long seconds = totalSeconds % 60L;
		return ""
				+ (minutes > 9L ? ("" + minutes)
						: ("0" + minutes))
				+ ":"
				+ (seconds > 9L ? ("" + seconds)
						: ("0" + seconds));
	}

	/**
	 * Creates a projectile at the given top-left point in the given state and returns its id, the
	 * counter value before the increment. On level 0, the first projectile of kind 0 opens hint 9
	 * at its centre.
	 */
	public final int addProjectile(int kind, int x, int y, int state) {
		Projectile p = new Projectile(nextProjectileId, kind);
		p.owner = this;
		p.setBounds(new int[]{x, y, productSprite.width, productSprite.height});
		p.setSprite(new Sprite(productSprite, -1));
		p.setState(state);
		projectiles.addElement(p);
		projectileIds.addElement(new Integer(p.id));
		if (level == 0 && kind == 0) {
			showHint(9, x + productSprite.width / 2, y + productSprite.height / 2,
					false);
		}
		return nextProjectileId++;
	}

	/**
	 * flag 0 removes a projectile by id and frees every cannon targeting it; flag 1 removes a
	 * tower (cat 0-3, also lowering its kind count and resource count) or a cannon (cat 5); flag 2
	 * changes nothing. An unknown id changes nothing beyond the cannon release.
	 */
	public final void removeUnit(int flag, int cat, int id) {
		switch (flag) {
			case 0:
				int idx = projectileIds.indexOf(new Integer(id));
				if (idx != -1) {
					projectiles.removeElementAt(idx);
					projectileIds.removeElementAt(idx);
				}
				int i = -1;
				while (true) {
					i++;
					if (i >= cannons.size()) {
						break;
					}
					((Cannon) cannons.elementAt(i)).releaseTarget(id);
				}
				break;
			case 1:
				switch (cat) {
					case 0:
					case 1:
					case 2:
					case 3:
						int idx2 = towerIds.indexOf(new Integer(id));
						if (idx2 != -1) {
							towers.removeElementAt(idx2);
							towerIds.removeElementAt(idx2);
							towerCounts[cat] = towerCounts[cat] - 1;
							addResourceCount(Tower.resourceTable[cat][Tower.stage], -1);
						}
						break;
					case 5:
						int idx3 = cannonIds.indexOf(new Integer(id));
						if (idx3 != -1) {
							cannons.removeElementAt(idx3);
							cannonIds.removeElementAt(idx3);
						}
						break;
				}
				break;
			case 2:
				break;
		}
	}

	/**
	 * Points the tower with this id at the nearest patch, if any exists.
	 */
	public final void findPatch(int id) {
		// The id must belong to a live tower, since its index is used without a check.
		int idx = towerIds.indexOf(new Integer(id));
		int[] pos = ((Mover) towers.elementAt(idx)).getOrigin();
		int bestDist = Integer.MAX_VALUE;
		int bestIdx = -1;
		int i = -1;
		while (true) {
			i++;
			if (i >= patches.size()) {
				break;
			}
			Bubble b = (Bubble) patches.elementAt(i);
			int dist = (b.x - pos[0]) * (b.x - pos[0]) + (b.y - pos[1]) * (b.y - pos[1]);
			if (dist < bestDist) {
				bestDist = dist;
				bestIdx = i;
			}
		}
		if (bestIdx != -1) {
			((Tower) towers.elementAt(idx)).setTarget((Bubble) patches.elementAt(bestIdx));
		}
	}

	/**
	 * Removes the patch by id and clears it from every tower that targets it, so no tower keeps
	 * aiming at a removed patch.
	 */
	private void removePatch(int id) {
		int idx = patchIds.indexOf(new Integer(id));
		if (idx != -1) {
			patches.removeElementAt(idx);
			patchIds.removeElementAt(idx);
		}
		int i = -1;
		while (true) {
			i++;
			if (i >= towers.size()) {
				break;
			}
			((Tower) towers.elementAt(i)).clearTarget(id);
		}
	}

	/**
	 * If storeSpace covers its space, the projectile takes it, flies to the store and is freed
	 * from cannons before targets are picked again. Otherwise a 4 s warning shake starts and hint
	 * 22 opens. More than 7 boxes collected before the aircraft next lands unlock achievement 14.
	 */
	public final void collectProjectile(int id) {
		playerActed = true;
		int idx = projectileIds.indexOf(new Integer(id));
		if (idx != -1) {
			Projectile pr = (Projectile) projectiles.elementAt(idx);
			int cost = LevelTable.projectileTable[pr.kind][1];
			if (cost <= storeSpace) {
				storeSpace -= cost;
				if (pr.isBonus()) {
					boxesCollected++;
					if (boxesCollected > 7) {
						AchievementTracker.unlock(14);
					}
				}
				pr.setState(1);
				int[] pos = pr.getPosition();
				int dx = Math.abs(storeX - pos[0]);
				int dy = Math.abs(storeY - pos[1]);
				// The flight direction is a unit vector in 11-bit units: dx 300 and dy 400 give
				// dist 500 and a direction of (1228, 1638).
				int dist = MathUtil.sqrt(dx * dx + dy * dy);
				pr.moveTo(new int[]{storeX, storeY, 1, 1}, -1, (storeX - pos[0] << 11)
						/ dist, (storeY - pos[1] << 11) / dist, 0);
				int i = -1;
				while (true) {
					i++;
					if (i >= cannons.size()) {
						break;
					}
					((Cannon) cannons.elementAt(i)).releaseTarget(pr.id);
				}
				pickTarget();
				return;
			}
			storeWarnTime = 8192;
			storeWarnFrame = 0;
			GameState.warned = true;
			showHint(22, -1, -1, false);
		}
	}

	/**
	 * resourceCounts[0] follows money. A failed spend starts a 4 s (8192) money warning shake and
	 * leaves money unchanged.
	 */
	public static boolean trySpend(int cost) {
		if (money >= cost) {
			money -= cost;
			resourceCounts[0] = money;
			return true;
		}
		moneyWarnFrame = 0;
		moneyWarnTime = 8192;
		GameState.warned = true;
		return false;
	}

	/**
	 * cell -1 moves the projectile into stock, charging its space to stockSpace and rebuilding
	 * the queue. Any other value delivers it to cells[cell] and drops it.
	 */
	public final void landProjectile(int id, int cell) {
		// An unknown id does nothing.
		int idx = projectileIds.indexOf(new Integer(id));
		if (idx != -1) {
			if (cell == -1) {
				Projectile pr = (Projectile) projectiles.elementAt(idx);
				byte t = pr.kind;
				stockCounts[t]++;
				stockSpace[t] += LevelTable.projectileTable[t][1];
				pr.setState(2);
				stockedProjectiles.addElement(pr);
				stockedProjectileIds.addElement(new Integer(pr.id));
				projectiles.removeElementAt(idx);
				projectileIds.removeElementAt(idx);
				rebuildStoreQueue();
				// Column 4 of projectileTable names the resource a stocked kind counts toward, or
				// -1 for none.
				if (LevelTable.projectileTable[t][4] != -1) {
					resourceCounts[LevelTable.projectileTable[t][4]]++;
				}
				// Achievement 8 unlocks once the global collected total passes 300.
				if (++GameState.collectedCount > 300) {
					AchievementTracker.unlock(8);
				}
				return;
			}
			cells[cell].receive();
			projectiles.removeElementAt(idx);
			projectileIds.removeElementAt(idx);
		}
	}

	/**
	 * Slots 0-5 rebuild cell idx on that slot. Slots 6-9 copy the new level of the truck, store,
	 * well or aircraft and charge the previous level's price to money.
	 */
	public final void upgradeBuilding(int idx, int slot, int newLevel) {
		// By the time this runs, the building's level has been raised, so level - 2 indexes the
		// row of the previous level; for example a truck now at level 2 is charged
		// upgradeCosts[0][0][0].
		switch (slot) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// The cell is made inactive while its bounds and sprites change, then active
				// again.
				cells[idx].setActive(false);
				if (newLevel > 0) {
					cells[idx].promote();
					cells[idx].setBounds(new int[]{-1, -1, buildingSprite.width, buildingSprite.height});
					cells[idx].setSlot(slot);
					cells[idx].setSprites(new Sprite(buildingSprite, -1), new Sprite(productSprite, -1));
					cells[idx].sprite.flip = slot > 2 ? 2 : 0;
				} else {
					cells[idx].setBounds(new int[]{-1, -1, lotSprite.width, lotSprite.height});
					cells[idx].setSlot(slot);
					cells[idx].setSprites(new Sprite(lotSprite, -1), new Sprite(productSprite, -1));
				}
				cells[idx].setActive(true);
				break;
			case 6:
				truckLevel = truck.level;
				addMoney(-LevelTable.upgradeCosts[0][truck.level - 2][0]);
				break;
			case 7:
				storeLevel = store.level;
				// The used capacity carries over: old capacity 100 with storeSpace 40 means 60 used, so
				// a new capacity of 150 leaves storeSpace 90.
				int diff = LevelTable.upgradeCosts[3][store.level - 2][1] - storeSpace;
				storeSpace = LevelTable.upgradeCosts[3][store.level - 1][1] - diff;
				queueSlotSize = (LevelTable.upgradeCosts[3][store.level - 1][1] << 11) / queueSlots;
				rebuildStoreQueue();
				addMoney(-LevelTable.upgradeCosts[3][store.level - 2][0]);
				storeWarnTime = 0;
				storeWarnFrame = 0;
				break;
			case 8:
				wellLevel = well.level;
				well.sprite.setFrame(45 + wellLevel - 1);
				well.setButton(new Button(upgradeButton, -1, -1, (byte) 0));
				well.setSlot(8);
				addMoney(-LevelTable.upgradeCosts[2][well.level - 2][0]);
				waterPercent = 100;
				wellWarnTime = 0;
				wellWarnFrame = 0;
				break;
			case 9:
				aircraftLevel = aircraft.level;
				addMoney(-LevelTable.upgradeCosts[1][aircraft.level - 2][0]);
				break;
		}
	}

	/**
	 * Turns a walker into a projectile of the given kind at (x, y) and collects it. The walker's
	 * drop must fit in storeSpace; otherwise the walker stays, the store warning starts and false
	 * is returned. An id not found still creates and collects the projectile.
	 */
	public final boolean storeWalker(int id, int x, int y, int kind) {
		int idx = walkerIds.indexOf(new Integer(id));
		if (idx != -1) {
			Walker w = (Walker) walkers.elementAt(idx);
			int i = -1;
			while (true) {
				i++;
				if (i >= soldiers.size()) {
					break;
				}
				((Soldier) soldiers.elementAt(i)).releaseTarget(id);
			}
			if (LevelTable.projectileTable[LevelTable.walkerDrops[w.kind]][1] > storeSpace) {
				storeWarnFrame = 0;
				storeWarnTime = 8192;
				GameState.warned = true;
				return false;
			}
			walkers.removeElementAt(idx);
			walkerIds.removeElementAt(idx);
		}
		collectProjectile(addProjectile(kind, x, y, 0));
		return true;
	}

	public final void releaseWalkerTarget(int id) {
		int i = -1;
		while (true) {
			i++;
			if (i >= soldiers.size()) {
				return;
			}
			((Soldier) soldiers.elementAt(i)).releaseTarget(id);
		}
	}

	/**
	 * The building sprite is static, loaded once and shared by the well and built cells for later
	 * levels too.
	 */
	public static void loadBuildingSprite() {
		if (buildingSprite == null) {
			ResourceLoader.load(LevelTable.packIds[5]);
			try {
				buildingSprite = new Sprite(-1, true);
				buildingSprite.load(LevelTable.packIds[5], ResourceLoader.parseFrames((byte[]) ResourceLoader.load(65536)));
				buildingSprite.looping = true;
			} catch (Exception e) {
			}
			buildingSprite.frameDelay = 0L;
		}
	}

	private int countProjectiles(int kind) {
		int count = 0;
		int idx = -1;
		while (true) {
			idx++;
			if (idx >= stockedProjectiles.size()) {
				break;
			}
			if (((Projectile) stockedProjectiles.elementAt(idx)).kind == kind) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Takes the first stocked projectile of this kind out of stock, undoing its counters and
	 * returning its space to storeSpace.
	 */
	private Projectile takeProjectile(int kind) {
		Projectile p = null;
		int idx = -1;
		while (true) {
			idx++;
			if (idx >= stockedProjectiles.size()) {
				break;
			}
			p = (Projectile) stockedProjectiles.elementAt(idx);
			if (p.kind == kind) {
				int c = stockedProjectileIds.indexOf(new Integer(p.id));
				stockedProjectileIds.removeElementAt(c);
				stockedProjectiles.removeElementAt(idx);
				stockCounts[p.kind]--;
				stockSpace[p.kind] -= LevelTable.projectileTable[p.kind][1];
				storeSpace += LevelTable.projectileTable[p.kind][1];
				break;
			}
		}
		return p;
	}

	/**
	 * Sends min(cap, stock of type1, stock of type2 when given) pairs from the store to a cell.
	 * For example cap 3 with five of type1 and two of type2 sends two pairs; with none in stock
	 * nothing happens.
	 */
	public final void sendInputs(int cell, int type1, int type2, int cap) {
		int count = Math.min(cap, countProjectiles(type1));
		if (type2 != -1) {
			count = Math.min(count, countProjectiles(type2));
		}
		if (count > 0) {
			cells[cell].launch(count);
			int[] pos = cells[cell].getPosition();
			int delay = 204;
			int i = -1;
			while (++i < count) {
				Projectile p = takeProjectile(type1);
				p.setState(3);
				// Projectiles start from the store side toward the cell: cells with centre x below
				// 240 use the left launch point, others the right.
				int side = pos[0] < 240 ? 1 : 0;
				p.setPosition(startRect[side != 0 ? 0 : 1], startRect[2]);
				int[] pp = p.getPosition();
				int dx = Math.abs(pos[0] - pp[0]);
				int dy = Math.abs(pos[1] - pp[1]);
				int dist = MathUtil.sqrt(dx * dx + dy * dy);
				p.moveTo(new int[]{pos[0], pos[1], 1, 1}, cell,
						(pos[0] - pp[0] << 11) / dist,
						(pos[1] - pp[1] << 11) / dist, delay);
				projectiles.addElement(p);
				projectileIds.addElement(new Integer(p.id));
				if (type2 != -1) {
					p = takeProjectile(type2);
					p.setState(3);
					p.setPosition(startRect[side != 0 ? 0 : 1], startRect[2]);
					pp = p.getPosition();
					dx = Math.abs(pos[0] - pp[0]);
					dy = Math.abs(pos[1] - pp[1]);
					dist = MathUtil.sqrt(dx * dx + dy * dy);
					p.moveTo(new int[]{pos[0], pos[1], 1, 1}, cell,
							(pos[0] - pp[0] << 11) / dist,
							(pos[1] - pp[1] << 11) / dist, delay);
					projectiles.addElement(p);
					projectileIds.addElement(new Integer(p.id));
				}
				// The delay passed to moveTo doubles per pair: 204, 408, 816.
				delay += delay;
			}
			rebuildStoreQueue();
		}
	}

	/**
	 * Loads the sprite for a kind on first use, then builds a tower (kinds 0-3), soldier (4) or
	 * cannon (5). With x or y -1 the unit is placed at random in the play area, e.g. a 40 px wide
	 * tower gets x from 110 to 341; otherwise it is centred on the given point.
	 */
	private void spawnUnit(int kind, int x, int y, boolean special) {
		if (towerSprites[kind] == null) {
			try {
				ResourceLoader.load(LevelTable.packIds[4]);
				towerSprites[kind] = new Sprite(-1, true);
				towerSprites[kind].load(LevelTable.packIds[4] + LevelTable.unitSprites[kind][0],
						ResourceLoader.parseFrames((byte[]) ResourceLoader.load(LevelTable.unitSprites[kind][1])));
				towerSprites[kind].frameDelay = 170;
			} catch (Exception e) {
			}
		}
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
				Tower t = new Tower(nextTowerId, kind, special);
				t.setLayer(spriteLayer);
				t.setSprite(new Sprite(towerSprites[kind], -1));
				t.setBounds(new int[]{
						x == -1 ? playLimits[0]
								+ MathUtil.random() % (playLimits[2] - playLimits[0] - towerSprites[kind].width / 2)
								: x - towerSprites[kind].width / 2,
						y == -1 ? playLimits[1]
								+ MathUtil.random() % (playLimits[3] - playLimits[1] - towerSprites[kind].height)
								: y - towerSprites[kind].height / 2, towerSprites[kind].width,
								towerSprites[kind].height});
				t.setOwner(this);
				t.setLimits(shiftedBounds);
				t.setHungerImage(hungerImageId);
				towers.addElement(t);
				towerIds.addElement(new Integer(nextTowerId++));
				towerCounts[kind] = towerCounts[kind] + 1;
				break;
			case 4:
				Soldier s = new Soldier(nextSoldierId);
				s.setLayer(spriteLayer);
				s.setSprite(new Sprite(towerSprites[kind], -1));
				s.setBounds(new int[]{
						x == -1 ? playLimits[0]
								+ MathUtil.random() % (playLimits[2] - playLimits[0] - towerSprites[kind].width / 2)
								: x - towerSprites[kind].width / 2,
						y == -1 ? playLimits[1]
								+ MathUtil.random() % (playLimits[3] - playLimits[1] - towerSprites[kind].height)
								: y - towerSprites[kind].height / 2, towerSprites[kind].width,
								towerSprites[kind].height});
				s.setOwner(this);
				s.setLimits(shiftedBounds);
				soldiers.addElement(s);
				nextSoldierId++;
				break;
			case 5:
				Cannon c = new Cannon(nextCannonId);
				c.setLayer(spriteLayer);
				c.setSprite(new Sprite(towerSprites[kind], -1));
				c.setBounds(new int[]{
						x == -1 ? playLimits[0]
								+ MathUtil.random() % (playLimits[2] - playLimits[0] - towerSprites[kind].width / 2)
								: x - towerSprites[kind].width / 2,
						y == -1 ? playLimits[1]
								+ MathUtil.random() % (playLimits[3] - playLimits[1] - towerSprites[kind].height)
								: y - towerSprites[kind].height / 2, towerSprites[kind].width,
								towerSprites[kind].height});
				c.setOwner(this);
				c.setLimits(shiftedBounds);
				cannons.addElement(c);
				cannonIds.addElement(new Integer(nextCannonId++));
				break;
		}
	}

	/**
	 * Walkers appear at random across the play width and within the top fifth of the play area,
	 * (512 - 185) / 5 = 65 px, unless a saved centre is given.
	 */
	private void spawnWalker(int kind, boolean special, int x, int y) {
		Walker w = new Walker(nextWalkerId, kind);
		if (cageSprites[levelData[16] - 1] == null) {
			cageSet = (byte) levelData[16];
			cageSprites[cageSet - 1] = new Sprite(-1, false);
			try {
				cageSprites[cageSet - 1].load(LevelTable.packIds[4] + LevelTable.cageSpriteIds[cageSet - 1][0],
						ResourceLoader.parseFrames((byte[]) ResourceLoader.load(LevelTable.cageSpriteIds[cageSet - 1][1])));
			} catch (Exception e) {
			}
		}
		if (towerSprites[kind] == null) {
			try {
				ResourceLoader.load(LevelTable.packIds[4]);
				towerSprites[kind] = new Sprite(-1, true);
				towerSprites[kind].load(LevelTable.packIds[4] + LevelTable.unitSprites[kind][0],
						ResourceLoader.parseFrames((byte[]) ResourceLoader.load(LevelTable.unitSprites[kind][1])));
				towerSprites[kind].frameDelay = 170;
			} catch (Exception e) {
			}
		}
		w.setLayer(spriteLayer);
		w.setSprite(new Sprite(towerSprites[kind], -1));
		w.setBounds(new int[]{
				x == -1 ? playLimits[0] + towerSprites[kind].width / 2
						+ MathUtil.random()
						% (playLimits[2] - playLimits[0] - towerSprites[kind].width)
						: x - towerSprites[kind].width / 2,
				y == -1 ? playLimits[1]
						+ MathUtil.random() % ((playLimits[3] - playLimits[1]) / 5)
						- towerSprites[kind].height / 2
						: y - towerSprites[kind].height / 2, towerSprites[kind].width,
						towerSprites[kind].height});
		w.setCageSprite(new Sprite(cageSprites[cageSet - 1], -1),
				cageSet - 1);
		w.setSpecial(special);
		w.setOwner(this);
		w.setLimits(shiftedBounds);
		walkers.addElement(w);
		walkerIds.addElement(new Integer(nextWalkerId++));
	}

	/**
	 * Tapping the exact same point twice in a row, or passing auto, places the patch at random at
	 * least 8 px inside the play area.
	 */
	private void plantPatch(int x, int y, boolean auto) {
		Bubble patch = new Bubble(nextPatchId);
		patch.owner = this;
		if (patchSprite == null) {
			ResourceLoader.load(LevelTable.packIds[4]);
			patchSprite = new Sprite(-1, false);
			try {
				patchSprite.load(70189056, ResourceLoader.parseFrames((byte[]) ResourceLoader.load(3145728)));
			} catch (Exception e) {
			}
			patchSprite.frameDelay = 20;
		}
		// tapping the same spot twice in a row scatters the patch randomly
		if (!auto) {
			if (!lastTargetSet) {
				lastTargetSet = true;
				lastTargetX = x;
				lastTargetY = y;
			} else if (lastTargetX == x && lastTargetY == y) {
				auto = true;
			} else {
				lastTargetX = x;
				lastTargetY = y;
			}
		}
		// The random point keeps an 8 px margin: x from 118 to 353 and y from 193 to 503.
		if (auto) {
			int w = playLimits[2] - playLimits[0] - 16;
			x = playLimits[0] + 8 + MathUtil.random() % w;
			y = playLimits[1] + 8
					+ MathUtil.random() % (playLimits[3] - playLimits[1] - 16);
		}
		patch.setBounds(new int[]{x - patchSprite.width / 2, y - patchSprite.height / 2, patchSprite.width,
				patchSprite.height});
		patch.sprite = new Sprite(patchSprite, -1);
		patch.sprite.setPosition(patch.x, patch.y);
		patch.frameCount = patch.sprite.frameCount;
		patches.addElement(patch);
		patchIds.addElement(new Integer(nextPatchId++));
	}

	/**
	 * Keys go only to an open sub-menu; with none open the key is not handled.
	 */
	public final boolean handleKey(int keyCode) {
		boolean result = false;
		if (super.subMenu != null) {
			result = super.subMenu.handleKey(keyCode);
		}
		return result;
	}

	/**
	 * Key 1 backs out of the open menu or the screen, 7 opens the shop, 9 opens the sell
	 * action, and 6 triggers the well and then replays a tap at (240, 300).
	 */
	public final boolean handleKeyAction(int key) {
		// Normal play: the open sub-menu gets the key first, and each branch below acts only if it
		// did not handle it.
		if (!goalsMet && inputEnabled && !hintOpen) {
			boolean result = false;
			if (super.subMenu != null) {
				result = super.subMenu.handleKeyAction(key);
			}
			// Key 1 with the shop open sends action 33 (0x21), which closes the shop.
			if (!result && shopOpen && key == 1) {
				handleMenuAction(id, 33);
				return true;
			}
			if (!result && super.subMenu == null && !paused && key == 1) {
				listener.handleMenuAction(id, 0);
				return true;
			}
			// Key 1 with only the pause menu open resumes play and restarts sound 0 if a player
			// exists.
			if (!result && super.subMenu != null && super.subMenu.subMenu == null && paused && !goalsMet
					&& key == 1) {
				showPauseMenu(false);
				setPausedState(false);
				if (SoundManager.player != null) {
					SoundManager.stop();
					SoundManager.play(0, true);
				}
			}
			if (!result && super.subMenu == null && key == 7) {
				open(shopMenu);
				shopOpen = true;
				setPausedState(true);
			}
			if (!result && super.subMenu == null && key == 9) {
				listener.handleMenuAction(id, store.id);
			}
			// Below well level 4 the key starts a paid refill only when the water is empty; at
			// level 4 it toggles automatic planting.
			if (!result && super.subMenu == null && key == 6 && well != null
					&& !wellWorking) {
				if (well.level < 4) {
					if (waterPercent <= 0 && !wellWorking
							&& trySpend(LevelTable.upgradeCosts[2][well.level
							- 1][2])) {
						wellWorking = true;
						wellTimer = 6144;
						wellWarnTime = 0;
						wellWarnFrame = 0;
					}
				} else {
					wellWorking = !wellWorking;
				}
			}
			if (!result && super.subMenu == null && key == 6) {
				handlePointerRelease(keyTapX, keyTapY);
			}
			return result;
		}
		// With the goals screen up, key 1 starts play like action 16 unless a nested menu is open.
		if (goalsOpen && key == 1) {
			if (goalsMenu.subMenu == null) {
				handleMenuAction(id, 16);
				return true;
			}
			return goalsMenu.subMenu.handleKeyAction(key);
		}
		return super.handleKeyAction(key);
	}

	/**
	 * During play every cell is offered the press until one accepts it; the store, the home truck
	 * and aircraft, the well, the shop button and the info panel are always offered it, and the
	 * menu base handles it last.
	 */
	public final boolean handlePointerPress(int x, int y) {
		if (!goalsMet && inputEnabled && !inputBlocked && !hintOpen
				&& super.subMenu == null) {
			int i = -1;
			do {
				i++;
			} while (i < cells.length && (cells[i] == null || !cells[i].handlePointerPress(x, y)));
			if (store != null) {
				store.handlePointerPress(x, y);
			}
			if (aircraft != null && !aircraftAway) {
				aircraft.handlePointerPress(x, y);
			}
			if (truck != null && !truckAway) {
				truck.handlePointerPress(x, y);
			}
			if (well != null) {
				well.handlePointerPress(x, y);
			}
			shopButton.handlePointerPress(x, y);
			infoPanel.handlePointerPress(x, y);
			return super.handlePointerPress(x, y);
		}
		return super.handlePointerPress(x, y);
	}

	/**
	 * Release handling order: projectiles, then walkers, then cells only if nothing was hit, then
	 * a patch if the tap lies inside hitBounds. A tap too close to the edge plants a random patch
	 * instead. Below well level 4 a patch costs waterPercent; at level 4 it costs money.
	 */
	public final boolean handlePointerRelease(int x, int y) {
		if (!goalsMet && inputEnabled && !inputBlocked && !hintOpen) {
			if (shopButton != null && shopButton.handlePointerRelease(x, y)) {
				open(shopMenu);
				shopOpen = true;
				setPausedState(true);
			}
			if (shopOpen && super.subMenu != null
					&& super.subMenu.subMenu == null) {
				// Item 0 of this screen is the back button; it is hit-tested with
				// handlePointerPress because only the point matters here.
				Button back = (Button) getItem(0);
				if (back.handlePointerPress(x, y)) {
					handleMenuAction(id, 33);
					return true;
				}
				return super.handlePointerRelease(x, y);
			}
			Button back = (Button) getItem(0);
			if (back.handlePointerPress(x, y) && !paused) {
				listener.handleMenuAction(id, 0);
				return true;
			}
			// Repeats the play guard with the added sub-menu check, so field taps are ignored
			// while any menu is open.
			if (!goalsMet && inputEnabled && !inputBlocked && !hintOpen && super.subMenu == null) {
				hitAny = false;
				int k = -1;
				while (true) {
					k++;
					if (k >= projectiles.size()) {
						break;
					}
					Projectile p = (Projectile) projectiles.elementAt(k);
					if (p.handlePointerPress(x, y)) {
						hitAny = true;
					}
				}
				boolean stored = false;
				k = -1;
				while (true) {
					k++;
					if (k >= walkers.size()) {
						break;
					}
					Walker w = (Walker) walkers.elementAt(k);
					// Walkers are hit in a 16 x 12 box at the tap and released at their own
					// centre; the search stops at the first one stored.
					if (w.intersects(x, y, 16, 12)) {
						int[] pos = w.getCenter();
						stored = w.handlePointerRelease(pos[0], pos[1]);
						hitAny = true;
					}
					if (stored) {
						break;
					}
				}
				// Cells get the tap only when no projectile or walker took it, and the first cell
				// that handles it ends the call.
				if (!hitAny) {
					int q = -1;
					while (true) {
						q++;
						if (q >= cells.length) {
							break;
						}
						if (cells[q] != null && cells[q].handlePointerRelease(x, y)) {
							return true;
						}
					}
				}
				if (!hitAny && !wellWorking && hitBounds[0] < x && hitBounds[1] < y
						&& hitBounds[2] > x && hitBounds[3] > y) {
					// A planted patch keeps a third of its sprite plus 8 px inside the play area;
					// with a 48 px sprite, x must exceed 110 + 8 + 16 = 134. A tap nearer the edge
					// plants a random patch instead.
					if (playLimits[0] + 8 < x - patchSprite.width / 3
							&& playLimits[1] + 8 < y - patchSprite.height / 3
							&& playLimits[2] - 8 > x + patchSprite.width / 3
							&& playLimits[3] - 8 > y + patchSprite.height / 3) {
						// Below level 4 each patch uses upgradeCosts[2][level - 1][1] percent of
						// water, clamped at 0; at level 4 it is paid with money through trySpend.
						// Empty water starts the well warning and hint 10.
						if (waterPercent > 0) {
							if (well.level < 4
									|| well.level == 4
									&& trySpend(LevelTable.upgradeCosts[2][wellLevel - 1][2])) {
								plantPatch(x, y, false);
								if (well.level < 4) {
									waterPercent -= LevelTable.upgradeCosts[2][well.level - 1][1];
									if (waterPercent < 0) {
										waterPercent = 0;
									}
								}
							}
						} else {
							wellWarnTime = 8192;
							wellWarnFrame = 0;
							GameState.warned = true;
							showHint(10, -1, -1, false);
						}
					} else {
						if (waterPercent > 0) {
							if (well.level < 4
									|| well.level == 4
									&& trySpend(LevelTable.upgradeCosts[2][wellLevel - 1][2])) {
								plantPatch(-1, -1, true);
								if (well.level < 4) {
									waterPercent -= LevelTable.upgradeCosts[2][well.level - 1][1];
									if (waterPercent < 0) {
										waterPercent = 0;
									}
								}
							}
						} else {
							wellWarnTime = 8192;
							wellWarnFrame = 0;
							GameState.warned = true;
							showHint(10, -1, -1, false);
						}
					}
				}
				// A tap on the well starts a paid refill when the water is empty below level 4, or
				// toggles automatic planting at level 4.
				if (well != null && well.handlePointerRelease(x, y)) {
					if (well.level < 4) {
						if (waterPercent <= 0 && !wellWorking
								&& trySpend(LevelTable.upgradeCosts[2][well.level
								- 1][2])) {
							wellWorking = true;
							wellTimer = 6144;
							wellWarnTime = 0;
							wellWarnFrame = 0;
						}
					} else {
						wellWorking = !wellWorking;
					}
				}
				// Store, aircraft and truck taps pass the building's id to the outer listener; the
				// aircraft and truck react only while at home.
				if (store != null && store.handlePointerRelease(x, y)) {
					listener.handleMenuAction(id, store.id);
					return true;
				}
				if (aircraft != null && !aircraftAway && aircraft.handlePointerRelease(x, y)) {
					listener.handleMenuAction(id, aircraft.id);
					return true;
				}
				if (truck != null && !truckAway && truck.handlePointerRelease(x, y)) {
					listener.handleMenuAction(id, truck.id);
					return true;
				}
				if (infoPanel != null && infoPanel.handlePointerRelease(x, y)) {
					// In StringTable.debugMode a tap on the info panel sets each used goal's count
					// to its target.
					if (StringTable.debugMode) {
						int m = -1;
						while (true) {
							m++;
							if (m >= goalSlots.length) {
								return super.handlePointerRelease(x, y);
							}
							if (goalSlots[m][0] != -1) {
								resourceCounts[goalSlots[m][0]] = goalSlots[m][1];
							}
						}
					}
					infoPanel.activate();
				}
				return super.handlePointerRelease(x, y);
			}
			return super.handlePointerRelease(x, y);
		}
		// With the goals screen up, a tap on the back button starts play the same way action 16
		// does.
		if (super.subMenu == goalsMenu && goalsMenu.subMenu == null
				&& goalsOpen) {
			Button back = (Button) getItem(0);
			if (back.handlePointerPress(x, y)) {
				setPausedState(false);
				goalsOpen = false;
				close();
				inputEnabled = true;
				return true;
			}
			return super.handlePointerRelease(x, y);
		}
		// With the pause menu up, a tap on its item 0 resumes play and restarts sound 0.
		if (super.subMenu != null && super.subMenu.subMenu == null && paused
				&& inputBlocked && !goalsMet && getItem(0).handlePointerPress(x, y)) {
			showPauseMenu(false);
			setPausedState(false);
			if (SoundManager.player != null) {
				SoundManager.stop();
				SoundManager.play(0, true);
			}
			return true;
		}
		return super.handlePointerRelease(x, y);
	}

	public final boolean ignorePointer(int x, int y) {
		return true;
	}

	public final void setHud(Hud hud) {
		this.hud = hud;
	}

	/**
	 * Hiding drops the shop flag, puts the work sprite back at its HUD position and stops any
	 * particle burst.
	 */
	public final void onHide() {
		super.onHide();
		shopOpen = false;
		workSprite.setPosition(LevelTable.hudPositions[8][6],
				LevelTable.hudPositions[8][7]);
		particlesActive = false;
		particles.removeAllElements();
	}

	public final void onResume() {
		super.onResume();
		close();
	}

	/**
	 * On resume the update clock restarts at the current time, so the paused span is not counted
	 * as elapsed time.
	 */
	public final void setPausedState(boolean p) {
		if (!p && paused) {
			lastUpdateMs = System.currentTimeMillis();
		}
		paused = p;
	}

	/**
	 * counts[t] is how many projectiles of kind t to take out of stock; each one taken frees its
	 * store space, and the queue is rebuilt once at the end.
	 */
	public final void takeFromStock(int[] counts) {
		int t = -1;
		while (true) {
			t++;
			if (t >= counts.length) {
				break;
			}
			int j = -1;
			while (true) {
				j++;
				if (j >= counts[t]) {
					break;
				}
				takeProjectile(t);
			}
		}
		rebuildStoreQueue();
	}

	/**
	 * Removes counts[i] towers of kind i, scanning from the front, and lowers the kind count and
	 * resource count for each; enough towers of each kind must exist or the scan runs past the
	 * end.
	 */
	public final void removeTowers(int[] counts) {
		int i = -1;
		while (true) {
			i++;
			if (i >= counts.length) {
				break;
			}
			int q = counts[i];
			int k = 0;
			while (q > 0) {
				if (((Tower) towers.elementAt(k)).kind == i) {
					towers.removeElementAt(k);
					towerIds.removeElementAt(k);
					towerCounts[i] = towerCounts[i] - 1;
					addResourceCount(Tower.resourceTable[i][Tower.stage], -1);
					q--;
				} else {
					k++;
				}
			}
		}
	}

	/**
	 * Charges cost to money and stores the five goods that the aircraft drops when it lands.
	 */
	public final void setOrder(int[] counts, int cost) {
		addMoney(-cost);
		int i = -1;
		while (++i < 5) {
			orderedGoods[i] = counts[i];
		}
	}

	/**
	 * Each ordered good becomes a projectile of kind index + 16, placed at random in the play area
	 * in state 5.
	 */
	private void dropOrderedGoods() {
		int idx = -1;
		while (true) {
			idx++;
			if (idx >= orderedGoods.length) {
				break;
			}
			for (int count = orderedGoods[idx]; count > 0; count--) {
				Projectile p = new Projectile(nextProjectileId, idx + 16);
				p.owner = this;
				p.setBounds(new int[]{
						playLimits[0]
								+ MathUtil.random()
								% (playLimits[2] - playLimits[0] - productSprite.width),
						playLimits[1]
								+ MathUtil.random()
								% (playLimits[3] - playLimits[1] - productSprite.height),
						productSprite.width, productSprite.height});
				p.setSprite(new Sprite(productSprite, -1));
				// Dropped goods use the box image and state 5 and are placed at random inside the
				// play area, each with a new id.
				p.setState(5);
				p.imageId = boxImageId;
				p.layer = spriteLayer;
				projectiles.addElement(p);
				projectileIds.addElement(new Integer(p.id));
				nextProjectileId++;
			}
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased at run time, so the cast is never checked and the original throwable leaves
		// the method as it is.
		throw (T) thrown;
	}
}
