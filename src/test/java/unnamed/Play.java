/*
 * Shared base for the game tests. It starts the MicroEmulator headless once, resets the static
 * game state before each test, and drives a Game through its own entry points (step, pointer and
 * key handlers, paint) with a clock the test controls. Private fields are read and written by
 * reflection, searching up the class chain. Tests call level or boot first; the other helpers use
 * the game and screen fields that these set.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;

/**
 * Test helper: brings MicroEmulator up headless once, starts a Game on a level and plays it with a
 * simulated clock, taps and keys.
 */
public abstract class Play {
	/**
	 * This flag is static, so the emulator starts once per JVM for every test class that shares
	 * it.
	 */
	private static boolean deviceUp;
	Game game;
	GameScreen screen;
	/**
	 * The simulated time in milliseconds passed to Game.step.
	 */
	long now;

	/**
	 * The MIDlet the emulator starts; the tests make their own Game.
	 */
	public static class Device extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	@Before
	public void device() {
		// Headless mode runs with an in-memory record store and the system class loader, so the
		// test classes and the game share classes.
		if (!deviceUp) {
			org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
					Device.class.getName()});
			deviceUp = true;
		}
		// the same random field on every run
		((java.util.Random) get(MathUtil.class, "random")).setSeed(1);
		// Every hint is marked as shown, so no hint menu opens unless a test clears its flag.
		Arrays.fill(GameState.hintShown, true);
		try {
			// deleteRecordStore throws when no "progress" store exists, which is expected on a
			// first run and is ignored.
			javax.microedition.rms.RecordStore.deleteRecordStore("progress");
		} catch (Exception e) {
		}
		// reached and the unlocked achievements are static, so they are reset here to stop one
		// test's progress leaking into the next.
		GameState.reached = 0;
		AchievementTracker.unlocked.removeAllElements();
	}

	/**
	 * A new Game (as a fresh start of the application) on its start menu.
	 */
	Game boot() {
		game = new Game();
		screen = game.screen;
		return game;
	}

	/**
	 * Starts a level from the start menu, loads it and closes its goals menu.
	 */
	void level(int n) {
		boot();
		// The level is started directly by menu action, without tapping the start menu.
		game.handleMenuAction(Game.START, n);
		load();
		// (240, 473) is where the goals menu's closing button is tapped.
		tap(240, 473);
	}

	void load() {
		now = System.currentTimeMillis();
		// The clock stays fixed while loading, so no game time passes before the level begins.
		while (game.mode == Game.LOADING) {
			game.step(now);
		}
	}

	/**
	 * Plays ms of game time in 125 ms frames (exactly 256 ticks of 1/2048 s).
	 */
	void run(long ms) {
		// Frames continue from the screen's last update time when it has one (not -1), so time
		// lines up with what GameScreen has already played.
		long last = ((Long) get(screen, "lastUpdateMs")).longValue();
		if (last != -1) {
			now = last;
		}
		// A duration that is not a multiple of 125 is rounded up: run(200) plays two frames, which
		// is 250 ms or 512 ticks.
		for (long t = 0; t < ms; t += 125) {
			now += 125;
			game.step(now);
		}
	}

	void tap(int x, int y) {
		game.pointerPressed(x, y);
		// A press followed by a release at the same point counts as one tap.
		game.pointerReleased(x, y);
	}

	/**
	 * Taps the middle of a widget.
	 */
	void press(Widget w) {
		// screenX and screenY give the widget's absolute position, so nested menus are tapped in
		// the right place.
		tap(w.screenX() + w.width / 2, w.screenY() + w.height / 2);
	}

	/**
	 * Paints one frame, as the canvas does.
	 */
	javax.microedition.lcdui.Image paint() {
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(480, 600);
		game.paint(img.getGraphics());
		return img;
	}

	int intField(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	/**
	 * The first product of a kind in a state, or null.
	 */
	Projectile product(int kind, int state) {
		Vector all = list("projectiles");
		// The search follows list order, so the earliest product added that matches is returned.
		for (int i = 0; i < all.size(); i++) {
			Projectile p = (Projectile) all.elementAt(i);
			if (p.kind == kind && p.state == state) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Lays a product at (x, y) and taps it into the store.
	 */
	void stock(int kind, int x, int y) {
		screen.addProjectile(kind, x, y, 0);
		// After 1.5 s the tapped product has reached the store (state 2).
		tap(x + 5, y + 5);
		run(1500);
	}

	/**
	 * Plays level 0 to its result screen: buys a third tower and collects six products.
	 */
	void winLevel0() {
		level(0);
		key(7);
		// The first shop item is the third tower.
		press(screen.subMenu.getItem(1));
		// Up to 20 rounds of one second each, collecting every lying product and painting a frame,
		// until resultOpen is set.
		for (int s = 0; s < 20 && !((Boolean) get(screen, "resultOpen")).booleanValue(); s++) {
			collectAll();
			run(1000);
			paint();
		}
		org.junit.Assert.assertTrue(((Boolean) get(screen, "resultOpen")).booleanValue());
	}

	void key(int digit) {
		game.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM0 + digit);
	}

	Vector list(String name) {
		return (Vector) get(screen, name);
	}

	/**
	 * Taps every product lying on the field; returns how many.
	 */
	int collectAll() {
		// Lying products are copied first because tapping them changes their state while the
		// projectiles list is being walked.
		Vector lying = new Vector();
		Vector all = list("projectiles");
		for (int i = 0; i < all.size(); i++) {
			if (((Projectile) all.elementAt(i)).state == 0) {
				lying.addElement(all.elementAt(i));
			}
		}
		for (int i = 0; i < lying.size(); i++) {
			int[] c = ((Projectile) lying.elementAt(i)).getCenter();
			tap(c[0], c[1]);
		}
		return lying.size();
	}

	static Object get(Object target, String name) {
		try {
			// A Class target means a static field, read with a null instance.
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		Class c = target instanceof Class ? (Class) target : target.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// If the field is not declared here, the search moves to the superclass. Reaching
				// null fails with the field's name.
				c = c.getSuperclass();
				if (c == null) {
					throw new AssertionError(name);
				}
			}
		}
	}
}
