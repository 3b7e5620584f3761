import static org.junit.Assert.*;

import org.junit.Test;

/** The sniper scope: opened with 1 on the battlefield, aimed, fired, left with 1, 3 or *. */
public class ScopeTest {
	/** A story game on the battlefield of stage 0, moved left into the scope zone 3. */
	static Phone toZone3() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.pay(p);
		StoryTest.toBattlefield(p, false);
		for (int i = 0; i < 40 && p.i("mapId") != 3; i++) {
			p.press(Phone.LEFT);
		}
		assertEquals(3, p.i("mapId"));
		return p;
	}

	/** Fires at a zone of a sprite until a shot lands, and gives the hp it took. */
	static int shoot(Phone p, Object target, int zone) throws Exception {
		int hp = Phone.of(target, "hp");
		for (int i = 0; i < 5; i++) {
			p.waitFor("attacking", false, 2000);
			p.aimAt(target, zone);
			int ammo = p.i("rounds");
			p.press(Phone.FIRE);
			assertEquals(ammo - 1, p.i("rounds"));
			if (Phone.of(target, "hp") != hp) {
				return hp - Phone.of(target, "hp");
			}
		}
		throw new AssertionError("no shot landed");
	}

	@Test
	public void headShotTakesFiveBodyShotTheWeaponsDamageAndKills() throws Exception {
		Phone p = toZone3();
		p.press(Phone.KEY1);
		p.waitFor("state", 25, 5000);
		Object enemy = p.sprite(6);
		assertEquals(5, Phone.of(enemy, "hp"));
		assertEquals(2, shoot(p, enemy, 1));
		assertEquals(5, shoot(p, enemy, 0));
		assertEquals(1, p.i("headshots"));
		for (int i = 0; i < 100 && Phone.of(enemy, "active") == 1; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, Phone.of(enemy, "active"));
		p.press(Phone.KEY1);
		p.waitFor("state", 8, 5000);
		assertEquals(3, p.i("mapId"));
	}

	@Test
	public void threeLeavesTheScopeIntoCoverAndStarReloads() throws Exception {
		Phone p = toZone3();
		p.press(Phone.KEY1);
		p.waitFor("state", 25, 5000);
		p.press(Phone.KEY3);
		p.waitFor("state", 8, 5000);
		p.waitFor("inCover", true, 1000);
		p.waitFor("coverSnapPending", false, 1000);
		p.press(Phone.KEY3);
		p.waitFor("inCover", false, 1000);
		p.press(Phone.KEY1);
		p.waitFor("state", 25, 5000);
		p.press(Phone.FIRE);
		assertEquals(4, p.i("rounds"));
		p.waitFor("attacking", false, 2000);
		p.press(Phone.STAR);
		p.waitFor("state", 8, 5000);
		p.waitFor("rounds", 5, 5000);
	}
}
