/*
 * The definition of one kind of sprite, read from a .sprite file and drawn from its png: the
 * collision box, the starting hp and speed, the frames and the actions. Sprites and effects made
 * from it share it and only read it.
 *
 * A .sprite file is ASCII decimal integers (a leading '-' allowed) separated by any other
 * characters; '#' starts a comment that runs to the end of the line. In order:
 *
 *   W H HP SX SY                            box width and height, hp, speedX and speedY
 *   F                                       frame count, then for each frame:
 *   cx cy cw ch dx dy Z [zx zy zw zh]*Z     its clip of the png, the offset of the clip's top-left
 *                                           corner from the sprite's (x, y), and Z hit zones
 *                                           (0 to 2; zone 0 the critical one), also from (x, y)
 *   A                                       action count, then for each action:
 *   L N [frame ticks]*N                     L 1 loops, L 0 plays once and holds its last frame;
 *                                           N entries of a frame index and how many ticks it shows
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {
	/** The png every frame is clipped from; null if it could not be loaded (nothing is drawn). */
	Image image;
	/** Collision box size, starting hp and step sizes handed to each new Sprite. */
	int width, height, hp, speedX, speedY;
	/** Per frame: clip x, y, width, height in the png, then draw offset x, y from the sprite. */
	int[][] frames;
	/** Per frame: four numbers (x, y, width, height from the sprite) for each hit zone. */
	int[][] zones;
	/** Per action: whether it starts over after its last entry. */
	boolean[] loops;
	/** Per action: the frame index and the tick count of each entry. */
	int[][] actionFrames, actionTicks;

	private String path;
	private byte[] data;
	private int pos;

	/**
	 * Reads the definition at spritePath and takes its image from the shared image cache, so a png
	 * named by several definitions is loaded once. A missing or short .sprite file throws.
	 */
	public Enemy(String spritePath, String pngPath) {
		image = GameCanvas.getCachedImage(pngPath);
		path = spritePath;
		data = readAll();
		width = next();
		height = next();
		hp = next();
		speedX = next();
		speedY = next();
		int count = next();
		frames = new int[count][6];
		zones = new int[count][];
		for (int f = 0; f < count; f++) {
			for (int i = 0; i < 6; i++) {
				frames[f][i] = next();
			}
			zones[f] = new int[next() * 4];
			for (int i = 0; i < zones[f].length; i++) {
				zones[f][i] = next();
			}
		}
		count = next();
		loops = new boolean[count];
		actionFrames = new int[count][];
		actionTicks = new int[count][];
		for (int a = 0; a < count; a++) {
			loops[a] = next() != 0;
			int n = next();
			if (n < 1) {
				throw new RuntimeException(path + ": action " + a + " has no frames");
			}
			actionFrames[a] = new int[n];
			actionTicks[a] = new int[n];
			for (int i = 0; i < n; i++) {
				actionFrames[a][i] = next();
				actionTicks[a][i] = next();
			}
		}
		data = null;
	}

	/**
	 * Draws frame f with the sprite's point at (x, y).
	 */
	void drawFrame(Graphics g, int f, int x, int y) {
		if (image == null) {
			return;
		}
		int[] fr = frames[f];
		// Transform 0 is MIDP's Sprite.TRANS_NONE: the clip is drawn as it is in the png.
		g.drawRegion(image, fr[0], fr[1], fr[2], fr[3], 0, x + fr[4], y + fr[5],
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Whether the point (px, py), taken from the sprite's point, lies in hit zone `zone` of frame
	 * f. A frame without that zone is never hit there.
	 */
	boolean inZone(int f, int zone, int px, int py) {
		int[] z = zones[f];
		int i = zone * 4;
		if (zone < 0 || i >= z.length) {
			return false;
		}
		return px >= z[i] && px < z[i] + z[i + 2] && py >= z[i + 1] && py < z[i + 1] + z[i + 3];
	}

	private byte[] readAll() {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			throw new RuntimeException("no sprite file " + path);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		try {
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
		} catch (java.io.IOException e) {
			throw new RuntimeException("cannot read " + path);
		}
		return out.toByteArray();
	}

	/**
	 * The next integer in the file, skipping separators and comments.
	 */
	private int next() {
		while (pos < data.length) {
			int c = data[pos];
			if (c == '#') {
				while (pos < data.length && data[pos] != '\n') {
					pos++;
				}
			} else if (c == '-' || (c >= '0' && c <= '9')) {
				break;
			} else {
				pos++;
			}
		}
		if (pos >= data.length) {
			throw new RuntimeException(path + " ends early");
		}
		boolean negative = data[pos] == '-';
		if (negative) {
			pos++;
		}
		int value = 0;
		while (pos < data.length && data[pos] >= '0' && data[pos] <= '9') {
			value = value * 10 + (data[pos++] - '0');
		}
		return negative ? -value : value;
	}
}
