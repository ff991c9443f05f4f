/*
 * Menus form a chain through subMenu: paintMenus and every input handler forward to the open
 * child, which recurses further, so only the innermost open menu acts on input. The pointer
 * handlers treat a miss in a modal child as consumed, so taps never reach the menus behind it. add
 * sets each item's parent, which Widget's screen coordinates depend on. The selection is an index
 * into the item list and only ever moves onto enabled Buttons.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A list of widgets with one open child menu at a time. Input goes to the open child first; a
 * modal child swallows every event. A plain child clears the screen beneath it, an overlay leaves
 * it visible.
 */
public class Menu extends Widget {
	public int id;
	public GameListener listener;
	public Menu subMenu;
	public boolean modal;
	private boolean overlay;
	private final Vector items = new Vector();
	private int selected = -1;

	public Menu(int id, GameListener listener) {
		this.id = id;
		this.listener = listener;
	}

	public void add(Widget w) {
		items.addElement(w);
		w.parent = this;
	}

	public Widget getItem(int i) {
		return (Widget) items.elementAt(i);
	}

	public void select(int i) {
		selected = i;
	}

	boolean isSelected(Widget w) {
		// The range check also covers -1, the value for nothing selected.
		return selected >= 0 && selected < items.size() && items.elementAt(selected) == w;
	}

	/**
	 * Drops the selection and the pressed state of the buttons.
	 */
	public void reset() {
		selected = -1;
		int i = -1;
		while (++i < items.size()) {
			if (items.elementAt(i) instanceof Button) {
				((Button) items.elementAt(i)).pressed = false;
			}
		}
	}

	public void setOverlay(boolean b) {
		overlay = b;
	}

	public void open(Menu m) {
		subMenu = m;
	}

	public void close() {
		subMenu = null;
	}

	public void paint(Graphics g) {
		if (framed) {
			g.setColor(0x5A3A1A);
			g.fillRoundRect(screenX() - 5, screenY() - 5, width + 10, height + 10, 20, 20);
		}
		int i = -1;
		while (++i < items.size()) {
			getItem(i).paint(g);
		}
	}

	/**
	 * Paints the chain of open child menus.
	 */
	public void paintMenus(Graphics g) {
		if (subMenu != null) {
			if (!subMenu.overlay) {
				g.setColor(0x203018);
				g.fillRect(0, 0, 480, 600);
			}
			subMenu.paint(g);
			subMenu.paintMenus(g);
		}
	}

	public boolean handleKey(int gameAction) {
		if (subMenu != null) {
			return subMenu.handleKey(gameAction);
		}
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			moveSelection(gameAction == Canvas.UP ? -1 : 1);
			return true;
		}
		return gameAction == Canvas.FIRE && activateSelected();
	}

	/**
	 * Digits 2 and 8 move the selection, 5 activates it.
	 */
	public boolean handleKeyAction(int digit) {
		if (subMenu != null) {
			return subMenu.handleKeyAction(digit);
		}
		if (digit == 2 || digit == 8) {
			moveSelection(digit == 2 ? -1 : 1);
			return true;
		}
		return digit == 5 && activateSelected();
	}

	private void moveSelection(int step) {
		int i = selected;
		int n = items.size();
		while (n-- > 0) {
			// Adding the size before % keeps the index non-negative: with 4 items, stepping -1
			// from item 0 gives item 3. The loop tries at most as many items as there are, so with
			// no enabled Button the selection is left as it was.
			i = (i + step + items.size()) % items.size();
			if (items.elementAt(i) instanceof Button && ((Button) items.elementAt(i)).isEnabled()) {
				selected = i;
				return;
			}
		}
	}

	private boolean activateSelected() {
		// FIRE with nothing selected, or with a non-button selected, is reported as unhandled.
		if (selected < 0 || !(items.elementAt(selected) instanceof Button)) {
			return false;
		}
		((Button) items.elementAt(selected)).activate();
		return true;
	}

	public boolean handlePointerPress(int x, int y) {
		if (subMenu != null) {
			return subMenu.handlePointerPress(x, y) || subMenu.modal;
		}
		boolean hit = false;
		int i = -1;
		while (++i < items.size()) {
			// |= rather than || so every item is offered the press, not only the items before the
			// first hit.
			hit |= getItem(i).handlePointerPress(x, y);
		}
		return hit;
	}

	/**
	 * A release on an enabled button activates it.
	 */
	public boolean handlePointerRelease(int x, int y) {
		if (subMenu != null) {
			return subMenu.handlePointerRelease(x, y) || subMenu.modal;
		}
		int i = -1;
		while (++i < items.size()) {
			Widget w = getItem(i);
			// Stops at the first item that accepts the release, so of two overlapping buttons only
			// the earlier one is activated.
			if (w.handlePointerRelease(x, y)) {
				if (w instanceof Button) {
					((Button) w).activate();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The canvas was hidden.
	 */
	public void onHide() {
		// Resets this menu and then every open child down the chain.
		reset();
		if (subMenu != null) {
			subMenu.onHide();
		}
	}

	/**
	 * The canvas is shown again.
	 */
	public void onResume() {
		if (subMenu != null) {
			subMenu.onResume();
		}
	}
}
