/*
 * A rounded panel painted over its parent menu's rectangle, with an optional triangular pointer at
 * one corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A panel over its menu's bounds. corner 0-3 (top-left, top-right, bottom-left, bottom-right)
 * draws the hint pointer there; -1 draws none.
 */
public class Frame extends Widget {
	public int corner = -1;

	public void paint(Graphics g) {
		int px = parent.screenX();
		int py = parent.screenY();
		g.setColor(0xE8D098);
		g.fillRoundRect(px, py, parent.width, parent.height, 18, 18);
		g.setColor(0x805020);
		g.drawRoundRect(px, py, parent.width - 1, parent.height - 1, 18, 18);
		if (corner >= 0) {
			// Bit 0 picks the right edge, and corners 2-3 the bottom.
			int cx = (corner & 1) == 0 ? px : px + parent.width - 1;
			int cy = corner < 2 ? py : py + parent.height - 1;
			int dx = (corner & 1) == 0 ? 1 : -1;
			int dy = corner < 2 ? 1 : -1;
			g.setColor(0xE8D098);
			// A wedge reaching 30 px in along each side, so corner 3 extends up and left from the
			// bottom-right.
			g.fillTriangle(cx, cy, cx + dx * 30, cy + dy * 8, cx + dx * 8, cy + dy * 30);
		}
	}
}
