/*
 * Drives a story game on the battlefield by key presses and reads game fields by name to check the
 * results. The first test walks into a map edge and blocked tiles, fires, reloads by key and by
 * emptying the clip, then enters and leaves cover. The second checks the heat at which the story
 * mission fails.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The battlefield: moving, blocked tiles and edges, the zones, the close shot, reloading, cover. */
public class BattlefieldTest {
	@Test
	public void movesStopsAtTheEdgeShootsReloadsAndTakesCover() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.pay(p);
		StoryTest.toBattlefield(p, false);
		Object player = p.get("player");
		int x = Phone.of(player, "x");
		p.press(Phone.RIGHT);
		assertTrue(Phone.of(player, "x") > x);
		assertEquals(8, p.i("mapId"));

		p.walkTo(0, 8);
		x = Phone.of(player, "x");
		p.press(Phone.LEFT);
		assertEquals(x, Phone.of(player, "x"));
		assertEquals(3, p.i("mapId"));
		int y = Phone.of(player, "y");
		byte[][] tiles = (byte[][]) p.get("collisionRows");
		// Marks the row two tiles below the player's tile with -1 in the first three columns, so
		// the player must stop above that row's top edge.
		for (int column = 0; column < 3; column++) {
			tiles[column][y / 16 + 2] = -1;
		}
		for (int i = 0; i < 5; i++) {
			p.press(Phone.DOWN);
		}
		assertTrue(Phone.of(player, "y") > y);
		assertTrue(Phone.of(player, "y") < (y / 16 + 2) * 16);
		y = Phone.of(player, "y");
		p.press(Phone.DOWN);
		assertEquals(y, Phone.of(player, "y"));

		int aggression = p.i("aggression");
		p.press(Phone.FIRE);
		assertEquals(4, p.i("rounds"));
		assertEquals(2, Phone.of(player, "action"));
		assertTrue(p.i("aggression") >= aggression + 25);
		p.waitFor("attacking", false, 2000);
		p.press(Phone.STAR);
		assertEquals(1, Phone.of(player, "action"));
		p.waitFor("rounds", 5, 5000);
		// Each shot waits for the previous attack to end; the fifth empties the clip, which then
		// refills to 5 with no key pressed.
		for (int i = 0; i < 5; i++) {
			p.waitFor("attacking", false, 2000);
			p.press(Phone.FIRE);
		}
		p.waitFor("rounds", 0, 1000);
		p.waitFor("rounds", 5, 8000);

		p.press(Phone.KEY3);
		p.waitFor("coverOffsetY", 48, 1000);
		assertEquals(Boolean.TRUE, p.get("inCover"));
		y = Phone.of(player, "y");
		// In cover, neither moving up nor firing changes the position or the rounds.
		p.keys(new int[] { Phone.UP, Phone.FIRE });
		assertEquals(y, Phone.of(player, "y"));
		assertEquals(5, p.i("rounds"));
		p.waitFor("coverSnapPending", false, 1000);
		p.press(Phone.KEY3);
		p.waitFor("coverOffsetY", 0, 1000);
		assertEquals(Boolean.FALSE, p.get("inCover"));
	}

	@Test
	public void tenPointsOfHeatFailTheStoryMission() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.pay(p);
		StoryTest.toBattlefield(p, false);
		// Heat 9 must not fail the mission; 10 opens sub-state 30 with missionFailed set.
		p.set("heat", new Integer(9));
		Thread.sleep(300);
		assertFalse(p.b("missionFailed"));
		p.set("heat", new Integer(10));
		p.waitFor("subState", 30, 2000);
		assertTrue(p.b("missionFailed"));
		Thread.sleep(300);
		p.press(Phone.KEY0);
		assertEquals(8, p.i("state"));
		p.press(Phone.FIRE);
		p.waitFor("state", 2, 5000);
	}
}
