/*
 * A base class with no-op paint and pointer handlers. screenX and screenY walk up the parent chain
 * adding offsets: x 10 in a menu at 100 inside a root at 0 gives 110. contains tests the point
 * against that screen rectangle, with the right and bottom edges excluded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A piece of a menu. x and y are relative to the parent menu, so painting and hit tests add the
 * parents' origins: a menu may move after its items were added.
 */
public class Widget {
	public int x;
	public int y;
	public int width;
	public int height;
	public Menu parent;
	public boolean framed;

	public void setBounds(int[] r) {
		x = r[0];
		y = r[1];
		width = r[2];
		height = r[3];
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int screenX() {
		return parent == null ? x : x + parent.screenX();
	}

	public int screenY() {
		return parent == null ? y : y + parent.screenY();
	}

	public boolean contains(int px, int py) {
		int sx = screenX();
		int sy = screenY();
		return px >= sx && py >= sy && px < sx + width && py < sy + height;
	}

	public void paint(Graphics g) {
	}

	public boolean handlePointerPress(int x, int y) {
		return false;
	}

	public boolean handlePointerRelease(int x, int y) {
		return false;
	}
}
