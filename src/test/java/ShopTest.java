/*
 * Drives a new story game's weapon list through the Phone harness, checking that the weapon at
 * index 1 is refused at 7999 gold and bought at 8000, which spends all the gold, and that
 * equipping it clears weapon 0's equipped flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The weapon list: buying with gold and equipping. */
public class ShopTest {
	@Test
	public void buyingNeedsThePriceInGoldAndABoughtWeaponCanBeEquipped() throws Exception {
		Phone p = StoryTest.newGame();
		p.press(Phone.LEFT);
		assertEquals(2, p.i("weaponIndex"));
		p.press(Phone.RIGHT);
		p.press(Phone.RIGHT);
		assertEquals(1, p.i("weaponIndex"));
		p.press(Phone.FIRE);
		assertEquals(2, p.i("selectScreen"));
		p.set("gold", new Integer(7999));
		p.press(Phone.FIRE);
		assertEquals(2, p.i("selectScreen"));
		p.press(Phone.LSK);
		assertEquals(4, p.i("selectScreen"));
		// Screen 4 shows the refusal before the list returns, so gold and ownership are read only
		// after screen 1 is back.
		p.waitFor("selectScreen", 1, 3000);
		assertEquals(7999, p.i("gold"));
		assertFalse(((boolean[]) p.get("weaponOwned"))[1]);

		p.set("gold", new Integer(8000));
		p.keys(new int[] { Phone.FIRE, Phone.LSK });
		assertEquals(0, p.i("gold"));
		assertTrue(((boolean[]) p.get("weaponOwned"))[1]);
		assertEquals(1, p.i("selectScreen"));
		p.press(Phone.FIRE);
		assertEquals(3, p.i("selectScreen"));
		p.press(Phone.RSK);
		assertEquals(1, p.i("selectScreen"));
		// Screen 3 appears for a weapon already owned, and LSK there equips it.
		p.keys(new int[] { Phone.FIRE, Phone.LSK });
		boolean[] equipped = (boolean[]) p.get("weaponEquipped");
		assertFalse(equipped[0]);
		assertTrue(equipped[1]);
		p.press(Phone.FIRE);
		p.waitFor("state", 50, 2000);
	}
}
