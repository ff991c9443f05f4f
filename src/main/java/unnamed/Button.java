/*
 * A tappable button that draws its image, or a coloured rounded box when it has no image or is
 * disabled, then an outline that turns yellow while its menu selects it, then its centred text. A
 * press marks it pressed and a release only reports a hit. activate forwards the button's id to a
 * listener unless the button is disabled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button with an image or a plain rounded box, and a text whose size is its style. Activation
 * goes to its own listener, else to its menu's, as (menu id, button id).
 */
public class Button extends Widget {
	public int id;
	public GameListener listener;
	public byte style;
	public int buttonHeight;
	public boolean pressed;
	private final int textId;
	private final Image image;
	private boolean enabled = true;

	public Button(int id, int textId, byte style, int imageId) {
		this.id = id;
		this.textId = textId;
		this.style = style;
		// With no image the size stays zero until setBounds gives one.
		image = ResourceLoader.image(imageId);
		if (image != null) {
			width = image.getWidth();
			height = buttonHeight = image.getHeight();
		}
	}

	/**
	 * A button with the skin's image and size.
	 */
	public Button(Button skin, int id, int textId, byte style) {
		this.id = id;
		this.textId = textId;
		this.style = style;
		image = skin.image;
		width = skin.width;
		height = buttonHeight = skin.height;
	}

	public void setBounds(int[] r) {
		super.setBounds(r);
		// Keeps buttonHeight in step with a resized height.
		buttonHeight = height;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void activate() {
		// A disabled button ignores activation; the source is the parent menu's id, or -1 without
		// a parent.
		if (enabled) {
			(listener != null ? listener : parent.listener).handleMenuAction(parent == null ? -1 : parent.id, id);
		}
	}

	public void paint(Graphics g) {
		int sx = screenX();
		int sy = screenY();
		boolean focused = parent != null && parent.isSelected(this);
		// A disabled button draws the grey box even when it has an image.
		if (image != null && enabled) {
			g.drawImage(image, sx, sy, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(!enabled ? 0x808080 : (pressed ? 0xF0B040 : 0xC87828));
			g.fillRoundRect(sx, sy, width, height, 14, 14);
		}
		g.setColor(focused ? 0xFFFF00 : 0x402000);
		g.drawRoundRect(sx, sy, width - 1, height - 1, 14, 14);
		if (textId != -1) {
			FontRenderer f = FontRenderer.get(-1);
			// y is the text's bottom, so adding half the line height centres it: a height of 46
			// and a 20 px line put the bottom at sy + 33.
			f.draw(g, style, StringTable.get(textId), sx + width / 2, sy + (height + f.lineHeight(style)) / 2, 0);
		}
	}

	/**
	 * Marks the button pressed when (x, y) is on it; returns whether it is.
	 */
	public boolean handlePointerPress(int x, int y) {
		pressed = contains(x, y);
		return pressed;
	}

	/**
	 * Returns whether (x, y) is on the button; the menu or the caller activates it.
	 */
	public boolean handlePointerRelease(int x, int y) {
		pressed = false;
		return contains(x, y);
	}
}
