/*
 * Parses the whole file on the first get and keeps it. Lines are split at '\n' and then at the
 * first space, so a line without an id before a space is skipped. A later line with the same id
 * replaces the earlier one, and an unknown id gives an empty string.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The texts of /strings.txt: one "id text" pair a line, UTF-8.
 */
public final class StringTable {
	public static boolean debugMode = false;
	private static Hashtable texts;

	public static String get(int id) {
		if (texts == null) {
			texts = new Hashtable();
			String all;
			try {
				all = new String(ResourceLoader.read("/strings.txt"), "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e.getMessage());
			}
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end == -1) {
					end = all.length();
				}
				String line = all.substring(start, end);
				int space = line.indexOf(' ');
				if (space > 0) {
					texts.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1));
				}
				start = end + 1;
			}
		}
		String s = (String) texts.get(new Integer(id));
		return s == null ? "" : s;
	}
}
