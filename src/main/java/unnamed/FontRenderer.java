/*
 * Draws text with a one-pixel black shadow under white, in one of three fonts picked by size
 * index.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws shadowed text in three sizes: 0 large, 1 medium, 2 small.
 */
public final class FontRenderer {
	private static FontRenderer renderer;
	private final Font[] fonts = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};

	/**
	 * The renderer; every id shares one.
	 */
	public static FontRenderer get(int id) {
		// Created on first use; the id argument is ignored.
		if (renderer == null) {
			renderer = new FontRenderer();
		}
		return renderer;
	}

	public int lineHeight(int size) {
		// size must be 0-2, as it indexes fonts.
		return fonts[size].getHeight();
	}

	public int width(int size, String s) {
		return fonts[size].stringWidth(s);
	}

	/**
	 * y is the text's bottom; anchor 0 centres it on x, 1 starts it at x, 2 ends it at x.
	 */
	public void draw(Graphics g, int size, String s, int x, int y, int anchor) {
		// Any anchor other than 0 or 1 right-aligns.
		int a = Graphics.BOTTOM | (anchor == 0 ? Graphics.HCENTER : (anchor == 1 ? Graphics.LEFT : Graphics.RIGHT));
		g.setFont(fonts[size]);
		g.setColor(0);
		// Shadow first, one pixel down and right; the font and the white colour stay set on g.
		g.drawString(s, x + 1, y + 1, a);
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, a);
	}
}
