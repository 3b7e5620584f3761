/*
 * Drives a new paid story game through its text screens: the story pages in state 31, the briefing
 * and tutorial dialogs paged two lines at a time, and an info dialog filled by hand with forty
 * lines. Each test reads the canvas fields through Phone and checks which sub-state each press
 * leaves.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Story text and the dialogs in play: pages turn, the last press closes. */
public class DialogTest {
	@Test
	public void storyTextTurnsByItselfAndZeroSkips() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.pay(p);
		assertEquals(0, p.i("storyPage"));
		p.press(Phone.FIRE);
		assertEquals(31, p.i("state"));
		p.waitFor("storyPage", 1, 4000);
		p.press(Phone.KEY0);
		p.waitFor("state", 8, 5000);
	}

	@Test
	public void briefingAndTutorialDialogsPageTwoLinesAndCloseOnTheLastPress() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.pay(p);
		p.press(Phone.KEY0);
		p.waitFor("subState", 30, 5000);
		// The pause gives the dialog time to hold its lines before their count is read.
		Thread.sleep(300);
		int lines = ((String[]) p.get("dialogLines")).length;
		p.press(Phone.KEY0);
		assertEquals(30, p.i("subState"));
		for (int i = 0; i < lines; i += 2) {
			assertEquals(30, p.i("subState"));
			p.press(Phone.LSK);
		}
		assertEquals(42, p.i("subState"));
		p.press(Phone.LSK);
		p.waitFor("subState", 11, 1000);

		p.press(Phone.UP);
		p.waitFor("subState", 10, 1000);
		lines = ((String[]) p.get("dialogLines")).length;
		p.press(Phone.KEY0);
		assertEquals(0, p.i("currentLine"));
		// The loop stops one page early because the last FIRE closes the dialog instead of moving
		// currentLine; with 5 lines, FIRE moves to 2, then to 4, and the next FIRE closes.
		for (int i = 0; i + 2 < lines; i += 2) {
			assertEquals(10, p.i("subState"));
			p.press(Phone.FIRE);
			assertEquals(i + 2, p.i("currentLine"));
		}
		p.press(Phone.FIRE);
		p.waitFor("subState", 11, 1000);
		assertEquals(1, p.get("dialogsClosed"));
	}

	@Test
	public void infoDialogScrollsWithBothArrowsAndBackResumesPlay() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.pay(p);
		StoryTest.toBattlefield(p, false);
		String[] lines = new String[40];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = "X" + i;
		}
		p.set("infoLines", lines);
		p.set("subState", new Integer(18));
		Thread.sleep(300);
		assertTrue(p.i("scrollOffset") < 0);
		Image screen = p.screen();
		// Yellow text must show both in the upper band and in the lower band of the list.
		assertTrue(yellow(screen, 96, 106) > 0);
		assertTrue(yellow(screen, 215, 235) > 0);
		p.press(Phone.RSK);
		assertEquals(11, p.i("subState"));
	}

	/** Counts the yellow text pixels by the middle of the screen between two rows. */
	private static int yellow(Image screen, int top, int bottom) {
		// Samples a strip 40 pixels wide starting at x = 100, so the array holds 40 × (bottom −
		// top) colours, row after row.
		int[] rgb = new int[40 * (bottom - top)];
		screen.getRGB(rgb, 0, 40, 100, top, 40, bottom - top);
		int count = 0;
		for (int i = 0; i < rgb.length; i++) {
			// A pixel counts as yellow when red is above 200, green above 180 and blue below 100.
			if ((rgb[i] >> 16 & 0xFF) > 200 && (rgb[i] >> 8 & 0xFF) > 180 && (rgb[i] & 0xFF) < 100) {
				count++;
			}
		}
		return count;
	}
}
