/*
 * Static drawing, loading and number helpers shared by every screen of GameCanvas: images loaded
 * without throwing, text wrapped by pixel width, bordered text, clip reset, whole-image transforms,
 * digit strings drawn from an image strip, an inclusive random range and the level-file decode.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
	private static Random generator = new Random();

	/**
	 * Returns the image at a resource path, or null (after printing the path) when it cannot be
	 * read, so a missing picture never stops a screen.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("no image " + path);
			return null;
		}
	}

	/**
	 * The level file ships in its plain layout, so its bytes are handed on as they are.
	 */
	public static byte[] decode(byte[] raw) {
		return raw;
	}

	/**
	 * Splits text into lines no wider than width pixels in GameCanvas.sharedFont; '\n' forces a
	 * break. The lines joined give the text back without its '\n's, and the result is never
	 * empty.
	 */
	public static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(line.toString());
				line = new StringBuffer();
				lineWidth = 0;
				continue;
			}
			int w = GameCanvas.sharedFont.charWidth(c);
			if (lineWidth + w > width && line.length() > 0) {
				lines.addElement(line.toString());
				line = new StringBuffer();
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += w;
		}
		if (line.length() > 0 || lines.size() == 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws s in textColor with a one-pixel border of borderColor on its four sides.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int borderColor, int textColor,
			int anchor) {
		g.setColor(borderColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Opens the clip to the whole 240x320 screen.
	 */
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the whole image with its top-left corner at (x, y), turned by a MIDP Sprite transform
	 * code (1 flip, 2 mirror, 3 half turn). A missing image draws nothing.
	 */
	public static void drawTransformed(Graphics g, Image img, byte transform, int x, int y) {
		if (img == null) {
			return;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the digits of s from strip, an image of ten equal cells '0' to '9' left to right, the
	 * first at (x, y) and each next one a cell further right.
	 */
	public static void drawImageString(Graphics g, String s, Image strip, int x, int y) {
		int w = strip.getWidth() / 10;
		for (int i = 0; i < s.length(); i++) {
			int digit = s.charAt(i) - '0';
			if (digit >= 0 && digit <= 9) {
				g.drawRegion(strip, digit * w, 0, w, strip.getHeight(), 0, x + i * w, y,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * A random number from a to b, both included.
	 */
	public static int random(int a, int b) {
		return a + generator.nextInt(b - a + 1);
	}

	/**
	 * A random number from 0 to n - 1.
	 */
	public static int random(int n) {
		return generator.nextInt(n);
	}
}
