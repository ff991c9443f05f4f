/*
 * Paints one full-screen background image at the origin, or nothing when the image is missing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The field's background.
 */
public final class Hud {
	private final int imageId;

	public Hud(int imageId) {
		this.imageId = imageId;
	}

	public void paint(Graphics g) {
		// The image is looked up on every paint.
		Image img = ResourceLoader.image(imageId);
		if (img != null) {
			g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
