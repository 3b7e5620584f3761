/*
 * Starts the game with wiped storage and walks its title screens by key presses: the sound prompt
 * in state 9, the title in state 2, the main menu list with its cursor and pages, and the help,
 * about and settings screens reached from it. The last test checks that exiting keeps gold across
 * a restart of the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens reached from the title: sound prompt, menu pages, help, about, settings, exit. */
public class MenuTest {
	@Test
	public void splashThenSoundPromptLeftKeyTurnsMusicOn() throws Exception {
		Phone p = Phone.start();
		assertEquals(0, p.i("state"));
		// The splash is expected white at its corner pixel.
		assertEquals(0xFFFFFF, p.pixel(2, 2));
		p.press(Phone.FIRE);
		p.waitFor("state", 9, 5000);
		assertFalse(p.b("soundOn"));
		p.press(Phone.LSK);
		p.waitFor("state", 2, 5000);
		assertTrue(p.b("soundOn"));
		assertEquals(Boolean.TRUE, p.get("vibrationOn"));
	}

	@Test
	public void soundPromptRightKeyTurnsMusicOff() throws Exception {
		Phone p = Phone.start();
		p.waitFor("state", 9, 5000);
		p.press(Phone.KEY5);
		assertEquals(9, p.i("state"));
		p.press(Phone.RSK);
		p.waitFor("state", 2, 5000);
		assertFalse(p.b("soundOn"));
	}

	@Test
	public void menuListWrapsAndPagesGoBack() throws Exception {
		Phone p = Phone.start();
		p.toMenu(false);
		assertEquals(0, p.i("mainMenuCursor"));
		p.press(Phone.UP);
		// UP from row 0 wraps to row 4, so the first page has five rows; DOWN wraps back to 0.
		assertEquals(4, p.i("mainMenuCursor"));
		p.press(Phone.DOWN);
		assertEquals(0, p.i("mainMenuCursor"));
		// RSK on page 0 stays there; FIRE and LSK open pages 1 and 2, three DOWN presses bring
		// page 1's cursor back to 0, and each RSK steps back one page.
		p.press(Phone.RSK);
		assertEquals(0, p.i("menuPage"));
		p.press(Phone.FIRE);
		assertEquals(1, p.i("menuPage"));
		p.keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN });
		assertEquals(0, p.i("mainMenuCursor"));
		p.press(Phone.LSK);
		assertEquals(2, p.i("menuPage"));
		p.press(Phone.RSK);
		assertEquals(1, p.i("menuPage"));
		p.press(Phone.RSK);
		assertEquals(0, p.i("menuPage"));
	}

	@Test
	public void helpShowsTheControlsAndBackReturns() throws Exception {
		Phone p = Phone.start();
		p.toMenu(false);
		p.keys(new int[] { Phone.DOWN, Phone.FIRE });
		p.waitFor("state", 3, 1000);
		String[] lines = (String[]) p.get("helpLines");
		assertEquals("按5键进行射击", lines[1]);
		assertFalse(p.b("hasMoreHelp"));
		p.press(Phone.LSK);
		assertEquals(0, p.i("textPage"));
		p.press(Phone.RSK);
		p.waitFor("state", 2, 3000);
	}

	@Test
	public void aboutShowsFourLines() throws Exception {
		Phone p = Phone.start();
		p.toMenu(false);
		p.keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE });
		p.waitFor("state", 4, 1000);
		assertEquals(4, ((String[]) p.get("aboutLines")).length);
		assertFalse(p.b("aboutHasMore"));
		p.press(Phone.RSK);
		p.waitFor("state", 2, 3000);
	}

	@Test
	public void settingsToggleSoundAndVibrationWithTheLeftKeyOnly() throws Exception {
		Phone p = Phone.start();
		p.toMenu(false);
		p.keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.FIRE });
		p.waitFor("state", 10, 1000);
		// LSK turns sound on while FIRE leaves it as it is; after DOWN, LSK turns vibration off
		// without touching sound.
		p.press(Phone.LSK);
		assertTrue(p.b("soundOn"));
		p.press(Phone.FIRE);
		assertTrue(p.b("soundOn"));
		p.press(Phone.DOWN);
		p.press(Phone.LSK);
		assertEquals(Boolean.FALSE, p.get("vibrationOn"));
		assertTrue(p.b("soundOn"));
		p.press(Phone.RSK);
		p.waitFor("state", 2, 3000);
	}

	@Test
	public void exitSavesProgressAndEndsTheMidlet() throws Exception {
		Phone p = Phone.start();
		p.toMenu(false);
		p.set("gold", new Integer(1234));
		// UP from row 0 wraps to the last row, exit, which must end the MIDlet so the emulator's
		// current MIDlet is no longer this one.
		p.keys(new int[] { Phone.UP, Phone.FIRE });
		Thread.sleep(300);
		assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
		// The restart keeps the record store, so the gold written on exit is loaded again.
		Phone again = Phone.restart();
		again.toMenu(false);
		assertEquals(1234, again.i("gold"));
	}
}
