/*
 * A production building with a lifecycle: it is built and upgraded through its button. On a tap
 * while idle it is fed input sets, and receive counts their arrivals down. The last arrival starts
 * a timer, and when update runs it out the cell lays one product per set beside itself. Two cells
 * can share a slot as layers 0 and 1, and link, place and paint decide which one shows and where
 * their buttons sit. Nothing updates or answers taps until setActive(true).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A production building on slots 0-5 (cells 6-11 stand second on a slot); type is its row in
 * cellRecipes. Level 0 is an empty lot that its button builds; built, its button upgrades it. A tap
 * on an idle built cell has GameScreen send it up to level sets of inputs from the store; when all
 * have arrived it works for the recipe's time and lays one product a set.
 */
public class Cell extends CellUnit {
	/**
	 * Cells made since the level started.
	 */
	public static int counter;
	/**
	 * Input sets launched or in work, 0 when idle.
	 */
	public int state;
	public boolean busy;
	/**
	 * Work left, in 1/2048 s.
	 */
	public int timer;
	public boolean visible = true;
	private int layer;
	private boolean active;
	private int pending;
	private Cell partner;
	private Sprite product;
	private Sprite overlay;
	private int fillImageId;
	private int frameImageId;

	public Cell(int id, int type, int random, byte level) {
		super(id, type, level);
		counter++;
	}

	public void setLayer(int l) {
		layer = l;
	}

	public int getLayer() {
		return layer;
	}

	/**
	 * The work gauge: its fill and its frame image.
	 */
	public void setImages(int fillImage, int frameImage) {
		fillImageId = fillImage;
		frameImageId = frameImage;
	}

	public void setActive(boolean b) {
		active = b;
	}

	/**
	 * Pairs the cell with the other cell of its slot; a built cell hides an unbuilt partner.
	 */
	public void link(Cell other) {
		partner = other;
		// An unbuilt lot whose partner is built hides; two unbuilt lots both show.
		visible = level > 0 || other.level == 0;
		place();
	}

	/**
	 * x or y -1 keeps the place the slot gives.
	 */
	public void setBounds(int[] r) {
		if (r[0] != -1) {
			x = r[0];
			y = r[1];
		}
		width = r[2];
		height = r[3];
		place();
	}

	/**
	 * The building's sprite and the product sprite that shows its output.
	 */
	public void setSprites(Sprite building, Sprite product) {
		sprite = building;
		if (level > 0) {
			// Three frames per type, one per level 1-3: type 2 at level 3 uses frame 8.
			sprite.setFrame(type * 3 + level - 1);
		}
		if (width == 0) {
			width = sprite.width;
			height = sprite.height;
		}
		this.product = product;
		// Column 2 of the recipe serves both as this frame and as the kind laid in update.
		product.setFrame(LevelTable.cellRecipes[type][2]);
		place();
	}

	/**
	 * The animation shown while working.
	 */
	public void setOverlay(Sprite s) {
		overlay = s;
		overlay.looping = true;
		place();
	}

	protected void place() {
		super.place();
		if (button != null && partner != null && level == 0) {
			// two lots on one slot: their buttons side by side
			button.x += layer == 0 ? -button.width / 2 - 2 : button.width / 2 + 2;
		}
		if (product != null) {
			product.setPosition(x + width - product.width, y);
		}
		if (overlay != null) {
			overlay.setPosition(x + (width - overlay.width) / 2, y + (height - overlay.height) / 2);
		}
	}

	public void restore(byte state, boolean busy, int timer) {
		this.state = state;
		this.busy = busy;
		this.timer = timer;
	}

	public void promote() {
		level++;
		if (partner != null) {
			partner.visible = partner.level > 0;
		}
	}

	/**
	 * count input sets are on their way.
	 */
	public void launch(int count) {
		state = count;
		// Column 1 of -1 means one input a set, otherwise two: launch(3) awaits 3 or 6 arrivals.
		pending = LevelTable.cellRecipes[type][1] == -1 ? count : count * 2;
	}

	/**
	 * An input arrived; the last one starts the work.
	 */
	public void receive() {
		// Arrivals past zero, or while already busy, never restart the timer.
		if (--pending <= 0 && state > 0 && !busy) {
			busy = true;
			// Recipe seconds in 1/2048 s: a 10 s recipe gives 20480.
			timer = LevelTable.cellRecipes[type][3] << 11;
		}
	}

	public int[] getPosition() {
		return new int[]{x + width / 2, y + height / 2};
	}

	protected boolean upgradable() {
		// Levels run 0-3 here, one step fewer than CellUnit allows.
		return level < 3;
	}

	protected int price() {
		// Indexed by the current level, so level 0 gives the build price.
		return LevelTable.cellPrices[type][level];
	}

	protected void upgrade() {
		// Only when trySpend succeeds does GameScreen receive the upgrade, with the new level.
		if (GameScreen.trySpend(price())) {
			owner.upgradeBuilding(id, slot, level + 1);
		}
	}

	public void update(long ms) {
		if (!active) {
			return;
		}
		super.update(ms);
		if (busy) {
			overlay.update(ms);
			// Milliseconds to 1/2048 s: a 33 ms frame takes (33 << 11) / 1000 = 67.
			timer -= (int) ((ms << 11) / 1000);
			if (timer <= 0) {
				// the products land on the field beside the building
				int w = owner.productSprite.width;
				// Slots 0-2 lay products 8 px right of the building, slots 3-5 8 px left of it.
				int px = slot < 3 ? x + width + 8 : x - w - 8;
				int i = -1;
				while (++i < state) {
					// One product a set, stacked 12 px apart downward.
					owner.addProjectile(LevelTable.cellRecipes[type][2], px, y + height / 2 - w + i * 12, 0);
				}
				// Back to idle, so the next tap can launch again.
				state = 0;
				busy = false;
				timer = 0;
			}
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (layer == 0 && partner != null && partner.visible && partner.level == 0) {
			// the lot beneath is covered by this building, all but its button
			partner.paintButton(g);
		}
		// The product icon marks an empty lot or the output being made.
		if (level == 0 || busy) {
			product.paint(g);
		}
		if (busy) {
			overlay.paint(g);
			Image frame = ResourceLoader.image(frameImageId);
			Image fill = ResourceLoader.image(fillImageId);
			if (frame != null && fill != null) {
				int gx = slot < 3 ? x + width - frame.getWidth() : x;
				int total = LevelTable.cellRecipes[type][3] << 11;
				// Fill height grows with elapsed work: a total of 20480 with 5120 left fills three
				// quarters.
				int h = fill.getHeight() * (total - timer) / total;
				g.drawImage(frame, gx, y, Graphics.TOP | Graphics.LEFT);
				g.setClip(gx, y + fill.getHeight() - h, fill.getWidth(), h);
				g.drawImage(fill, gx, y, Graphics.TOP | Graphics.LEFT);
				// Clip back to the full 480 x 600 screen.
				g.setClip(0, 0, 480, 600);
			}
		}
	}

	public boolean handlePointerPress(int px, int py) {
		return active && visible && super.handlePointerPress(px, py);
	}

	/**
	 * Returns true when the tap was on a built building or on the button.
	 */
	public boolean handlePointerRelease(int px, int py) {
		if (!active || !visible) {
			return false;
		}
		// Unlike CellUnit, an upgrade tap returns true here.
		if (button != null && upgradable() && button.handlePointerRelease(px, py)) {
			upgrade();
			return true;
		}
		if (level == 0 || !inside(px, py)) {
			// an empty lot answers only on its button, so its partner's button stays reachable
			return false;
		}
		// A busy or supplying cell takes the tap without sending more.
		if (state == 0) {
			int[] r = LevelTable.cellRecipes[type];
			owner.sendInputs(id, r[0], r[1], level);
		}
		return true;
	}
}
