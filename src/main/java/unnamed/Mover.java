/*
 * Position lives in the fixed-point fx, fy. Every move goes through step or setPosition, and clamp
 * recomputes x, y from them with >> 11, so a direct write to x or y is lost at the next move.
 * Subclasses call update first and skip their own movement while it returns true. Otherwise they
 * move with walkTo, wander or step, which all end in clamp. setBounds should come before
 * setLimits, because clamp uses width and height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A unit on the field. x, y are the top-left in pixels; moves keep an 11-bit fixed-point copy so
 * that slow units still move a fraction of a pixel a frame. dirX, dirY are the heading as a unit
 * vector, 2048 = 1.0.
 */
public class Mover {
	private static final int PUSH_SPEED = 240;
	public int id;
	public int kind;
	public int x;
	public int y;
	public int width;
	public int height;
	public int layer;
	public int dirX;
	public int dirY;
	public Sprite sprite;
	public GameScreen owner;
	private int fx;
	private int fy;
	private int[] limits;
	private long pushTime;
	private int pushX;
	private int pushY;
	private long turnTime;

	public Mover(int id, int kind) {
		this.id = id;
		this.kind = kind;
	}

	public void setBounds(int[] r) {
		width = r[2];
		height = r[3];
		setPosition(r[0], r[1]);
	}

	public void setSprite(Sprite s) {
		sprite = s;
	}

	public void setLayer(int l) {
		layer = l;
	}

	public void setOwner(GameScreen o) {
		owner = o;
	}

	/**
	 * Keeps the unit inside a rectangle {left, top, right, bottom} in 11-bit fixed point.
	 */
	public void setLimits(int[] r) {
		limits = r;
		clamp();
	}

	public void setPosition(int px, int py) {
		fx = px << 11;
		fy = py << 11;
		x = px;
		y = py;
	}

	public int[] getCenter() {
		return new int[]{x + width / 2, y + height / 2};
	}

	public int[] getOrigin() {
		return new int[]{x, y};
	}

	public boolean intersects(int px, int py, int w, int h) {
		return px < x + width && px + w > x && py < y + height && py + h > y;
	}

	/**
	 * Knocks the unit along a unit vector for 0.4 s.
	 */
	public void push(int dx, int dy) {
		pushX = dx;
		pushY = dy;
		// Milliseconds; update counts it down.
		pushTime = 400;
	}

	/**
	 * Moves a pushed unit; returns true while the push lasts, and the unit's own moves wait.
	 */
	public boolean update(long ms) {
		if (pushTime <= 0) {
			return false;
		}
		pushTime -= ms;
		step(pushX, pushY, PUSH_SPEED, ms);
		return true;
	}

	public void paint(Graphics g) {
		if (sprite != null) {
			sprite.setPosition(x, y);
			sprite.paint(g);
		}
	}

	/**
	 * Moves along a unit vector at speed pixels a second; returns true when a limit stopped it.
	 */
	protected boolean step(int dx, int dy, int speed, long ms) {
		// dx is scaled by 2048 and fx is 11-bit fixed point, so the scales cancel. For example,
		// heading 2048 at 240 px/s for 50 ms adds 2048 * 240 * 50 / 1000 = 24576, which is 12
		// pixels.
		fx += (int) (dx * speed * ms / 1000);
		fy += (int) (dy * speed * ms / 1000);
		return clamp();
	}

	private boolean clamp() {
		boolean hit = false;
		if (limits != null) {
			// The right and bottom limits bound the far edge, so the top-left may go no further
			// than the limit minus the unit's size.
			int maxX = limits[2] - (width << 11);
			int maxY = limits[3] - (height << 11);
			if (fx < limits[0] || fx > maxX) {
				fx = fx < limits[0] ? limits[0] : maxX;
				hit = true;
			}
			if (fy < limits[1] || fy > maxY) {
				fy = fy < limits[1] ? limits[1] : maxY;
				hit = true;
			}
		}
		x = fx >> 11;
		y = fy >> 11;
		return hit;
	}

	/**
	 * Heads the centre for (tx, ty); returns true once it is within 16 pixels.
	 */
	protected boolean walkTo(int tx, int ty, int speed, long ms) {
		int[] c = getCenter();
		int dx = tx - c[0];
		int dy = ty - c[1];
		int dist = MathUtil.sqrt(dx * dx + dy * dy);
		if (dist <= 16) {
			return true;
		}
		// dist is above 16 here, so there is no division by zero. For example, dx 30 and dy 40
		// give dist 50 and the heading (1228, 1638).
		dirX = (dx << 11) / dist;
		dirY = (dy << 11) / dist;
		step(dirX, dirY, speed, ms);
		return false;
	}

	/**
	 * Walks a random heading, turning every few seconds and at the limits.
	 */
	protected void wander(int speed, long ms) {
		turnTime -= ms;
		// Because of ||, a frame whose turn timer has expired does not move. 12868 is about 2π in
		// MathUtil's radians * 2048, so any heading can come up, and the next turn comes after 1.5
		// to 4 s.
		if (turnTime <= 0 || step(dirX, dirY, speed, ms)) {
			int angle = MathUtil.random() % 12868;
			dirX = MathUtil.cos(angle);
			dirY = MathUtil.sin(angle);
			turnTime = 1500 + MathUtil.random() % 2500;
		}
		if (sprite != null) {
			// Transform 2 mirrors the sprite while it heads left.
			sprite.flip = dirX < 0 ? 2 : 0;
		}
	}
}
