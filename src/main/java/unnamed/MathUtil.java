/*
 * Integer helpers on one shared Random. random drops the sign bit so callers can take % of it
 * without negative results; sin and cos truncate toward zero.
 */
package unnamed;

import java.util.Random;

/**
 * Integer maths: angles are radians * 2048 and sin, cos answer * 2048.
 */
public final class MathUtil {
	private static final Random random = new Random();

	/**
	 * A random non-negative int.
	 */
	public static int random() {
		return random.nextInt() >>> 1;
	}

	public static int sqrt(int v) {
		return (int) Math.sqrt(v);
	}

	public static int sin(int angle) {
		return (int) (Math.sin(angle / 2048.0) * 2048);
	}

	public static int cos(int angle) {
		return (int) (Math.cos(angle / 2048.0) * 2048);
	}
}
