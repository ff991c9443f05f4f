/*
 * Holds state only. With the defaults a spark lives 3072 / 2048 = 1.5 s at 160 px/s and starts to
 * fall after 0.5 s.
 */
package unnamed;

/**
 * One spark of the goal burst: position in 11-bit fixed point, a unit heading (2048 = 1.0), speed
 * in pixels a second, and life and the time before it falls in 1/2048 s.
 */
public final class Particle {
	public int x;
	public int y;
	public int dirX;
	public int dirY;
	public int speed = 160;
	public int life = 3072;
	public int fallDelay = 1024;

	public Particle(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
