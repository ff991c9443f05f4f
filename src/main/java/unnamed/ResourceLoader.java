/*
 * Images are cached in one Vector of 8 packs × 64 slots, at pack * 64 + (entry >> 16). For
 * example, pack 3 entry 0x050000 is slot 197. Opening a pack with load(pack << 24) loads every
 * image file of that pack and makes it current. Calls with pack 0 and loadImage(int) then resolve
 * against the current pack, so image(id) finds an image only once its pack has been opened or
 * loaded.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the packed resources. A resource id is pack << 24 | entry; entry e of pack p is the file
 * /p/(hex of e), and an image entry index << 16 is the file /p/(hex of index << 16).png.
 */
public final class ResourceLoader {
	/**
	 * Every image at imageIndex(pack, entry), null until its pack is opened.
	 */
	public static Vector images = new Vector();
	private static int currentPack;

	static {
		// setSize fills all 512 slots with null, so elementAt and setElementAt work before
		// anything is loaded.
		images.setSize(8 * 64);
	}

	public static int imageIndex(int pack, int offset) {
		return pack * 64 + (offset >> 16);
	}

	/**
	 * The loaded image of a full resource id, or null.
	 */
	public static Image image(int id) {
		// >>> 24 takes the top byte without sign extension, and & 16777215 (0xFFFFFF) keeps the
		// 24-bit entry.
		return (Image) images.elementAt(imageIndex(id >>> 24, id & 16777215));
	}

	/**
	 * An id whose entry is 0 opens its pack: it becomes the current pack, its images not yet loaded
	 * are loaded, and null is returned. Any other id returns the entry's bytes, from the current
	 * pack when the id names no pack, or null when there is no such entry.
	 */
	public static Object load(int id) {
		int pack = id >>> 24;
		int entry = id & 16777215;
		// Pack 0 never opens, so id 0 reads entry 0 of the current pack.
		if (entry == 0 && pack != 0) {
			currentPack = pack;
			int i = -1;
			while (++i < 64) {
				// Files missing among the 64 just leave their slots null, because loadImage
				// swallows the failure.
				loadImage(pack, i << 16);
			}
			return null;
		}
		return read(path(pack == 0 ? currentPack : pack, entry));
	}

	/**
	 * The image of an entry of the current pack, kept in images.
	 */
	public static Image loadImage(int id) {
		return loadImage(currentPack, id & 16777215);
	}

	private static Image loadImage(int pack, int entry) {
		Image img = (Image) images.elementAt(imageIndex(pack, entry));
		if (img == null) {
			try {
				img = Image.createImage(path(pack, entry) + ".png");
				images.setElementAt(img, imageIndex(pack, entry));
			} catch (Exception e) {
			}
		}
		return img;
	}

	/**
	 * A frame file: a short count, then x, y, width, height shorts per frame.
	 */
	public static int[][] parseFrames(byte[] data) {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
		try {
			// The count and every value are read as signed shorts.
			int[][] frames = new int[in.readShort()][4];
			int i = -1;
			while (++i < frames.length) {
				int j = -1;
				while (++j < 4) {
					frames[i][j] = in.readShort();
				}
			}
			return frames;
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException("bad frame file");
		}
	}

	/**
	 * The bytes of a resource file, or null when it is missing.
	 */
	static byte[] read(String path) {
		InputStream in = ResourceLoader.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
		} catch (java.io.IOException e) {
			// A read failure returns null, just like a missing file.
			return null;
		}
		return out.toByteArray();
	}

	private static String path(int pack, int entry) {
		// For example, pack 3 entry 0x050000 is "/3/50000", and loadImage adds ".png".
		return "/" + pack + "/" + Integer.toHexString(entry);
	}
}
