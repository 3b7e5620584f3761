/*
 * Walks the pause menu of a paid story game on the battlefield: LSK opens it as sub-state 16. From
 * there the test checks resume, the mission hint, the controls page and the settings page, and
 * finally the save-and-return row, which must keep gold across a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu in play: resume, mission hint, controls, settings, save and return. */
public class PauseTest {
	@Test
	public void pauseMenuPagesSettingsAndSaveAndReturn() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.pay(p);
		StoryTest.toBattlefield(p, false);
		p.press(Phone.LSK);
		assertEquals(16, p.i("subState"));
		p.press(Phone.FIRE);
		assertEquals(11, p.i("subState"));

		p.keys(new int[] { Phone.LSK, Phone.DOWN, Phone.FIRE });
		assertEquals(35, p.i("subState"));
		String hint = ((String[]) p.get("infoLines"))[0];
		// The hint must be the start of the first mission text.
		assertTrue(hint, TextResources.missionTexts[0][0].startsWith(hint));
		p.press(Phone.RSK);
		assertEquals(16, p.i("subState"));
		p.keys(new int[] { Phone.DOWN, Phone.FIRE });
		assertEquals(15, p.i("subState"));
		p.press(Phone.RSK);
		p.keys(new int[] { Phone.DOWN, Phone.FIRE });
		assertEquals(24, p.i("subState"));
		p.press(Phone.LSK);
		assertTrue(p.b("soundOn"));
		p.press(Phone.RSK);
		assertEquals(16, p.i("subState"));
		p.press(Phone.RSK);
		assertEquals(11, p.i("subState"));

		p.set("gold", new Integer(777));
		p.keys(new int[] { Phone.LSK, Phone.UP, Phone.FIRE });
		p.waitFor("state", 2, 5000);
		Phone again = Phone.restart();
		again.toMenu(false);
		assertEquals(777, again.i("gold"));
	}
}
