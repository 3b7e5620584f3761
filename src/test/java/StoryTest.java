import static org.junit.Assert.*;

import org.junit.Test;

/** A new story game behind the purchase check, with the billing stand-in set paid by the test. */
public class StoryTest {
	/** From the title to the weapon list of a new story game. */
	static Phone newGame() throws Exception {
		return newGame(false);
	}

	static Phone newGame(boolean sound) throws Exception {
		Phone p = Phone.startPaid();
		p.toMenu(sound);
		p.keys(new int[] { Phone.FIRE, Phone.FIRE, Phone.FIRE });
		p.waitFor("state", 6, 3000);
		return p;
	}

	/** Pays the four messages and confirms: the story text opens. */
	static void pay(Phone p) throws Exception {
		payOnly(p);
		p.waitFor("state", 31, 3000);
	}

	/** Confirms the equipped weapon, pays the four messages and confirms. */
	static void payOnly(Phone p) throws Exception {
		p.press(Phone.FIRE);
		p.waitFor("state", 50, 2000);
		for (int i = 1; i <= 4; i++) {
			p.press(Phone.LSK);
			assertEquals(i, ((int[]) p.get("countTable"))[0]);
		}
		assertEquals(1, p.i("dialogState"));
		p.press(Phone.LSK);
	}

	/** From the story text to the battlefield, answering the tutorial question. */
	static void toBattlefield(Phone p, boolean tutorial) throws Exception {
		p.press(Phone.KEY0);
		p.waitFor("subState", 30, 5000);
		assertEquals(8, p.i("state"));
		p.readPanel(Phone.FIRE);
		assertEquals(42, p.i("subState"));
		p.press(Phone.FIRE);
		assertEquals(42, p.i("subState"));
		p.press(tutorial ? Phone.LSK : Phone.RSK);
		p.waitFor("subState", 11, 1000);
		assertEquals(tutorial, p.b("tutorialMode"));
	}

	@Test
	public void paidPurchaseCountsFourMessagesStartsPlayAndOutlivesARestart() throws Exception {
		Phone p = newGame();
		pay(p);
		assertEquals(0, p.i("stage"));
		Phone again = Phone.restart();
		again.toMenu(false);
		assertEquals(6, ((int[]) again.get("countTable"))[0]);
		again.keys(new int[] { Phone.FIRE, Phone.FIRE, Phone.FIRE });
		again.waitFor("state", 6, 3000);
		again.press(Phone.FIRE);
		again.waitFor("state", 31, 3000);
	}

	@Test
	public void newStoryGameReachesTheBattlefield() throws Exception {
		Phone p = newGame();
		assertEquals(1, p.i("selectScreen"));
		pay(p);
		toBattlefield(p, true);
		assertTrue(p.b("freeShots"));
		assertNotNull(p.get("player"));
	}
}
