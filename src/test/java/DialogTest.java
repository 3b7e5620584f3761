import static org.junit.Assert.*;

import org.junit.Test;

/** Story text and the dialogs in play: pages turn, the last press closes. */
public class DialogTest {
	@Test
	public void storyTextTurnsByItselfAndZeroSkips() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.pay(p);
		assertEquals(0, p.i("menuCursor"));
		p.press(Phone.FIRE);
		assertEquals(31, p.i("state"));
		p.waitFor("menuCursor", 1, 4000);
		p.press(Phone.KEY0);
		p.waitFor("state", 8, 5000);
	}

	@Test
	public void briefingAndTutorialDialogsPageTwoLinesAndCloseOnTheLastPress() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.pay(p);
		p.press(Phone.KEY0);
		p.waitFor("currentLevel", 30, 5000);
		Thread.sleep(300);
		int lines = ((String[]) p.get("dialogLines")).length;
		p.press(Phone.KEY0);
		assertEquals(30, p.i("currentLevel"));
		for (int i = 0; i < lines; i += 2) {
			assertEquals(30, p.i("currentLevel"));
			p.press(Phone.LSK);
		}
		assertEquals(42, p.i("currentLevel"));
		p.press(Phone.LSK);
		p.waitFor("currentLevel", 11, 1000);

		p.press(Phone.UP);
		p.waitFor("currentLevel", 10, 1000);
		lines = ((String[]) p.get("dialogLines")).length;
		assertTrue(lines > 2);
		p.press(Phone.KEY0);
		assertEquals(0, p.i("currentLine"));
		p.press(Phone.FIRE);
		assertEquals(2, p.i("currentLine"));
		for (int i = 2; i < lines; i += 2) {
			assertEquals(10, p.i("currentLevel"));
			p.press(Phone.FIRE);
		}
		p.waitFor("currentLevel", 11, 1000);
		assertEquals(1, p.get("level"));
	}
}
