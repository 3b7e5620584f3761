/*
 * Test helper: runs the real iApp MIDlet in MicroEmulator, headless, inside the test's JVM with an
 * in-memory record store, and works its GameCanvas as a player would: each key is held over one
 * 50 ms tick, then released. Every start loads the game's classes afresh, as a new run of the phone
 * program does, while the record store stays, as the phone's storage does.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

class Phone {
	static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int STAR = 42, KEY0 = 48, KEY1 = 49, KEY3 = 51, KEY5 = 53;

	final MIDlet midlet;
	final Object canvas;
	/** The game started last; its loop is stopped when the next one starts. */
	private static Phone last;

	private Phone(MIDlet midlet, Object canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts the MIDlet on a phone with empty storage and the billing stand-in as shipped. */
	static Phone start() throws Exception {
		return start(false, true);
	}

	/** The same with the test's paid billing stand-in (this JVM keeps it). */
	static Phone startPaid() throws Exception {
		return start(true, true);
	}

	/** Starts the MIDlet again, keeping what it stored. */
	static Phone restart() throws Exception {
		return start(false, false);
	}

	/** Starts the MIDlet: the first time a new emulator, later the same one again. */
	private static Phone start(boolean paid, boolean wipe) throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (last != null) {
			last.stop();
		}
		if (MIDletBridge.getMicroEmulator() != null && wipe) {
			MIDletBridge.getRecordStoreManager().deleteStores();
		}
		if (MIDletBridge.getMicroEmulator() == null) {
			Headless.main(paid ? new String[] { "--appclasspath", "target/test-classes", "--appclasspath",
					"target/classes", "iApp" } : new String[] { "--appclasspath", "target/classes", "iApp" });
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		for (int i = 0; i < 200; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m.getClass().getName().equals("iApp")) {
				Object current = Display.getDisplay(m).getCurrent();
				if (current != null && current.getClass().getName().equals("GameCanvas")) {
					return last = new Phone(m, current);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the game did not start");
	}

	/**
	 * Ends this game's loop, which never ends by itself (a phone ends it with the program), so
	 * that an old game does not take the processor from the next one. Where the Java in use no
	 * longer stops threads, the old loop goes on.
	 */
	void stop() throws Exception {
		try {
			((Thread) get("gameThread")).stop();
		} catch (UnsupportedOperationException e) {
		}
	}

	/** Holds a key over one tick, then lets it go, through the phone's display as a keypad does. */
	void press(int key) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(100);
		display.keyReleased(key);
		Thread.sleep(100);
	}

	/** Presses each key in turn. */
	void keys(int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	/** Waits for the splash and the sound prompt, answers it, and opens the title's menu list. */
	void toMenu(boolean sound) throws Exception {
		waitFor("state", 9, 5000);
		press(sound ? LSK : RSK);
		waitFor("state", 2, 5000);
		press(KEY0);
		waitFor("menuShown", true, 2000);
	}

	/** The canvas as the phone shows it now. */
	Image screen() {
		Image image = Image.createImage(240, 320);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(image.getGraphics());
		return image;
	}

	/** The colour of one pixel of the screen. */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	int i(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	boolean b(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	private Field field(String name) throws Exception {
		Field f = canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A public field of one of the game's objects (a Sprite, an Effect). */
	static int of(Object o, String name) throws Exception {
		Object v = o.getClass().getField(name).get(o);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	static void setOf(Object o, String name, int value) throws Exception {
		o.getClass().getField(name).setInt(o, value);
	}

	/** Whether a point lies in a hit zone of a sprite (Sprite.hits). */
	static boolean hits(Object sprite, int x, int y, int zone) throws Exception {
		Method m = sprite.getClass().getMethod("hits", new Class[] { int.class, int.class, int.class });
		return ((Boolean) m.invoke(sprite, new Object[] { new Integer(x), new Integer(y), new Integer(zone) }))
				.booleanValue();
	}

	/** Puts the aim on the middle of a hit zone of a sprite, as it stands now. */
	void aimAt(Object sprite, int zone) throws Exception {
		int sx = of(sprite, "x"), sy = of(sprite, "y");
		for (int y = sy - 120; y <= sy + 10; y++) {
			if (hits(sprite, sx, y, zone) && !hits(sprite, sx, y, 0 == zone ? 1 : 0)) {
				int top = y;
				while (hits(sprite, sx, y + 1, zone)) {
					y++;
				}
				Object player = get("player");
				setOf(player, "x", sx);
				setOf(player, "y", (top + y) / 2);
				set("aimOffsetX", new Integer(0));
				set("aimOffsetY", new Integer(0));
				return;
			}
		}
		throw new AssertionError("no zone " + zone);
	}

	/** Presses key until the mission panel (sub-state 30) closes. */
	void readPanel(int key) throws Exception {
		for (int i = 0; i < 20 && i("subState") == 30; i++) {
			press(key);
		}
	}

	/** Walks the battlefield's aim to a tile, column first. */
	void walkTo(int column, int row) throws Exception {
		Object player = get("player");
		for (int i = 0; i < 200 && of(player, "x") / 16 != column; i++) {
			press(of(player, "x") / 16 < column ? RIGHT : LEFT);
		}
		for (int i = 0; i < 200 && of(player, "y") / 16 != row; i++) {
			press(of(player, "y") / 16 < row ? DOWN : UP);
		}
	}

	/** In the scope, shoots every enemy of a type in the head until none is left standing. */
	void killAll(int type) throws Exception {
		for (Object enemy = sprite(type); enemy != null; enemy = sprite(type)) {
			waitFor("attacking", false, 2000);
			if (i("rounds") == 0 || i("state") != 25) {
				waitFor("state", 8, 8000);
				waitFor("rounds", 5, 5000);
				press(KEY1);
				waitFor("state", 25, 5000);
				continue;
			}
			if (of(enemy, "hit") == 0) {
				aimAt(enemy, 0);
				press(FIRE);
			}
			Thread.sleep(100);
		}
	}

	/** The first active sprite of a type, or null. */
	Object sprite(int type) throws Exception {
		Object[] all = (Object[]) get("sprites");
		for (int i = 0; i < i("spriteCount"); i++) {
			if (of(all[i], "type") == type && of(all[i], "active") == 1) {
				return all[i];
			}
		}
		return null;
	}

	/** Waits up to ms milliseconds for a field to reach value. */
	void waitFor(String name, Object value, int ms) throws Exception {
		for (int t = 0; t < ms; t += 20) {
			if (value.equals(get(name))) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError(name + " is " + get(name) + ", not " + value);
	}

	void waitFor(String name, int value, int ms) throws Exception {
		waitFor(name, new Integer(value), ms);
	}

	void waitFor(String name, boolean value, int ms) throws Exception {
		waitFor(name, Boolean.valueOf(value), ms);
	}
}
