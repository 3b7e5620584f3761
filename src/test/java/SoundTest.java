/*
 * Checks sound through the Phone harness: menu music plays only while sound is on, and showing
 * another screen over the canvas pauses play and turns sound off until FIRE resumes it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Music, sound and vibration, and what hiding the canvas does to play. */
public class SoundTest {
	@Test
	public void menuMusicPlaysWithSoundOnOnly() throws Exception {
		Phone p = Phone.startPaid();
		p.toMenu(true);
		Player music = (Player) p.get("soundPlayer");
		assertEquals(Player.STARTED, music.getState());
		// Two DOWNs and FIRE reach state 10, where LSK turns sound off and closes the music
		// player.
		p.keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.FIRE });
		p.waitFor("state", 10, 1000);
		p.press(Phone.LSK);
		assertFalse(p.b("soundOn"));
		assertEquals(Player.CLOSED, music.getState());
	}

	@Test
	public void hidingTheCanvasPausesPlayAndTurnsSoundOff() throws Exception {
		Phone p = StoryTest.newGame(true);
		StoryTest.pay(p);
		StoryTest.toBattlefield(p, false);
		assertTrue(p.b("soundOn"));
		Display.getDisplay(p.midlet).setCurrent(new Form("call"));
		// The sleep gives the hide handling time to run before subState is read.
		Thread.sleep(300);
		assertEquals(16, p.i("subState"));
		assertFalse(p.b("soundOn"));
		Display.getDisplay(p.midlet).setCurrent((javax.microedition.lcdui.Displayable) p.canvas);
		p.press(Phone.FIRE);
		assertEquals(11, p.i("subState"));
	}
}
