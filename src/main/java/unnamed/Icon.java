/*
 * Paints a StringTable text word-wrapped to the widget's width, one row of font 1 per line,
 * starting one line height below the top. Each line goes to FontRenderer with the widget's
 * horizontal middle as x.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text of StringTable, iconIndex, wrapped into its bounds.
 */
public class Icon extends Widget {
	public int iconIndex;

	public Icon(int iconIndex) {
		this.iconIndex = iconIndex;
	}

	public void paint(Graphics g) {
		FontRenderer f = FontRenderer.get(-1);
		String text = StringTable.get(iconIndex);
		int lineY = screenY() + f.lineHeight(1);
		int start = 0;
		while (start < text.length()) {
			// the longest run of whole words that fits the width, or one word
			int end = text.indexOf(' ', start);
			if (end == -1) {
				end = text.length();
			}
			int next = end;
			// Grows the run a word at a time until the next word would overflow; a single word
			// wider than the width is still drawn on its own line.
			while (next < text.length()) {
				next = text.indexOf(' ', end + 1);
				if (next == -1) {
					next = text.length();
				}
				if (f.width(1, text.substring(start, next)) > width) {
					break;
				}
				end = next;
			}
			f.draw(g, 1, text.substring(start, end), screenX() + width / 2, lineY, 0);
			lineY += f.lineHeight(1);
			// The + 1 skips the space that ended the line.
			start = end + 1;
		}
	}
}
