/*
 * A HUD building with an upgrade button. setSlot, setSprite and setButton each reposition the
 * sprite and the button through place. update enables the button only when another level is
 * affordable. A release on the button upgrades the building, and a release on the building is
 * reported to the caller. Cell builds on it with its own prices and limits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A building: the truck, the aircraft, the well and the store on the HUD (type = their
 * upgradeCosts row), with an upgrade button on its lower edge. A release on the building returns
 * true and GameScreen acts; a release on the button upgrades it when the money covers the price.
 */
public class CellUnit {
	public int id;
	public int type;
	public byte level;
	public int slot = -1;
	public Sprite sprite;
	public GameScreen owner;
	protected Button button;
	protected int x;
	protected int y;
	protected int width;
	protected int height;

	public CellUnit(int id, int type, int level) {
		this.id = id;
		this.type = type;
		this.level = (byte) level;
	}

	public void setSprite(Sprite s) {
		sprite = s;
		width = s.width;
		height = s.height;
		place();
	}

	/**
	 * The upgrade button under the building.
	 */
	public void setButton(Button b) {
		button = b;
		place();
	}

	/**
	 * Places the building: slots 0-5 at cellPositions, 6 and 9 centred on hudPositions, 7 and 8 by
	 * their left and bottom.
	 */
	public void setSlot(int s) {
		slot = s;
		if (s < 6) {
			x = LevelTable.cellPositions[s][0];
			y = LevelTable.cellPositions[s][1];
		} else if (s == 6 || s == 9) {
			// Slots 6 and 9 centre on their point: a 64 x 40 sprite at (100, 50) starts at (68,
			// 30).
			x = LevelTable.hudPositions[s][0] - width / 2;
			y = LevelTable.hudPositions[s][1] - height / 2;
		} else {
			x = LevelTable.hudPositions[s][0];
			y = LevelTable.hudPositions[s][1] - height;
		}
		place();
	}

	protected void place() {
		if (sprite != null) {
			sprite.setPosition(x, y);
		}
		if (button != null) {
			// Centred horizontally, flush with the building's lower edge.
			button.setPosition(x + (width - button.width) / 2, y + height - button.height);
		}
	}

	protected boolean upgradable() {
		return level < 4;
	}

	protected int price() {
		// Levels start at 1 here; level 1 reads row 0.
		return LevelTable.upgradeCosts[type][level - 1][0];
	}

	/**
	 * The button was tapped: raise the level; upgradeBuilding charges it.
	 */
	protected void upgrade() {
		if (GameScreen.getMoney() >= price()) {
			level++;
			// The next sprite frame shows the next level.
			sprite.setFrame(sprite.frame + 1);
			owner.upgradeBuilding(id, slot, level);
		}
	}

	public void update(long ms) {
		if (button != null) {
			// A disabled button paints grey, so this keeps its look in step with the money.
			button.setEnabled(upgradable() && GameScreen.getMoney() >= price());
		}
	}

	public void paint(Graphics g) {
		sprite.paint(g);
		paintButton(g);
	}

	/**
	 * The upgrade button with its price.
	 */
	protected void paintButton(Graphics g) {
		if (button != null && upgradable()) {
			button.paint(g);
			FontRenderer f = FontRenderer.get(-1);
			f.draw(g, 2, "" + price(), button.x + button.width / 2, button.y + (button.height + f.lineHeight(2)) / 2, 0);
		}
	}

	public boolean handlePointerPress(int px, int py) {
		if (button != null && upgradable()) {
			// Only sets the button's pressed look; the result is whether the building was hit.
			button.handlePointerPress(px, py);
		}
		return inside(px, py);
	}

	public boolean handlePointerRelease(int px, int py) {
		if (button != null && upgradable() && button.handlePointerRelease(px, py)) {
			upgrade();
			// False, so the caller does not also treat the tap as a tap on the building.
			return false;
		}
		return inside(px, py);
	}

	protected boolean inside(int px, int py) {
		// The right and bottom edges are excluded.
		return px >= x && py >= y && px < x + width && py < y + height;
	}
}
