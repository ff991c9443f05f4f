/*
 * Each row of frames is an {x, y, width, height} region of the image. setFrame clamps the index
 * and copies that region's size into width and height, and paint draws the region at x, y with
 * flip. update advances by whole frameDelay steps and carries the remainder in elapsed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. A copy made with Sprite(source, frame) shares the image and frames but
 * keeps its own frame, position, flip and timing.
 */
public final class Sprite {
	private Image image;
	private int[][] frames;
	private long elapsed;
	public int x;
	public int y;
	public int width;
	public int height;
	public int frame;
	public int frameCount;
	/**
	 * The MIDP transform: 0 none, 2 mirrored.
	 */
	public int flip;
	/**
	 * Milliseconds a frame is shown; 0 keeps the frame still.
	 */
	public long frameDelay;
	public boolean looping;

	/**
	 * imageId -1 leaves the sprite empty until load; any other id shows that whole image.
	 */
	public Sprite(int imageId, boolean looping) {
		this.looping = looping;
		if (imageId != -1) {
			Image img = ResourceLoader.image(imageId);
			// One frame covering the whole image; the image must already be loaded, since calling
			// getWidth on null throws.
			load(imageId, new int[][]{{0, 0, img.getWidth(), img.getHeight()}});
		}
	}

	/**
	 * Shares the source's image and frames; frame -1 starts at frame 0.
	 */
	public Sprite(Sprite source, int frame) {
		image = source.image;
		frames = source.frames;
		frameCount = source.frameCount;
		frameDelay = source.frameDelay;
		looping = source.looping;
		setFrame(frame == -1 ? 0 : frame);
	}

	public void load(int imageId, int[][] frames) {
		image = ResourceLoader.image(imageId);
		this.frames = frames;
		frameCount = frames.length;
		setFrame(0);
	}

	public void setFrame(int f) {
		if (frameCount == 0) {
			return;
		}
		// Out-of-range frames are clamped: with 4 frames, 7 shows frame 3 and -2 shows frame 0.
		frame = f < 0 ? 0 : (f >= frameCount ? frameCount - 1 : f);
		width = frames[frame][2];
		height = frames[frame][3];
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Advances the animation; returns true when a non-looping one stands on its last frame.
	 */
	public boolean update(long ms) {
		if (frameDelay > 0 && frameCount > 1) {
			elapsed += ms;
			// For example, with frameDelay 100, 30 ms carried and 250 ms passed, elapsed is 280: 2
			// steps, with 80 ms carried over.
			int steps = (int) (elapsed / frameDelay);
			elapsed %= frameDelay;
			if (looping) {
				setFrame((frame + steps) % frameCount);
			} else {
				setFrame(Math.min(frame + steps, frameCount - 1));
			}
		}
		// A non-looping sprite with a single frame reports done straight away.
		return !looping && frame == frameCount - 1;
	}

	public void paint(Graphics g) {
		if (image != null && frameCount > 0) {
			int[] f = frames[frame];
			g.drawRegion(image, f[0], f[1], f[2], f[3], flip, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
