/*
 * Tests the two extra modes reached from the first menu row: mode(row) starts paid, opens that row
 * with FIRE, moves row rows down and selects, which must bring state 6. timedChapter then buys and
 * starts chapter 0 and waits for play in sub-state 11. The tests cover a locked chapter, losing by
 * heat or by time, and the gold paid when a timed chapter is won or the challenge ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The timed chapter mode and the challenge mode, their ends, and the gold they pay. */
public class ModesTest {
	/** From the title to the chapter list (1) or the challenge's weapon list (2). */
	static Phone mode(int row) throws Exception {
		Phone p = Phone.startPaid();
		p.toMenu(false);
		p.press(Phone.FIRE);
		for (int i = 0; i < row; i++) {
			p.press(Phone.DOWN);
		}
		p.press(Phone.FIRE);
		p.waitFor("state", 6, 3000);
		return p;
	}

	/** Starts the timed mode's open chapter 0 and waits for play. */
	static Phone timedChapter() throws Exception {
		Phone p = mode(1);
		p.press(Phone.FIRE);
		StoryTest.payOnly(p);
		p.waitFor("state", 8, 5000);
		Thread.sleep(300);
		p.press(Phone.KEY0);
		p.waitFor("subState", 11, 2000);
		return p;
	}

	@Test
	public void lockedChapterIsRefusedWithItsNoticeAndAnOpenOneStartsWithACountdown() throws Exception {
		Phone p = mode(1);
		assertEquals(0, p.i("selectScreen"));
		// UP from cursor 0 wraps to chapter 3, which is locked: FIRE keeps screen 0 and sets the
		// notice text.
		p.keys(new int[] { Phone.UP, Phone.FIRE });
		assertEquals(3, p.i("chapterCursor"));
		assertEquals(0, p.i("selectScreen"));
		assertEquals("关卡未开启", ((String[]) p.get("hintTexts"))[0]);
		p.keys(new int[] { Phone.DOWN, Phone.FIRE });
		assertEquals(1, p.i("selectScreen"));
		p.press(Phone.RSK);
		assertEquals(0, p.i("selectScreen"));
		p.press(Phone.FIRE);
		StoryTest.payOnly(p);
		p.waitFor("state", 8, 5000);
		assertEquals(0, p.get("stage"));
		int countdown = p.i("countdown");
		assertEquals(120, countdown);
		Thread.sleep(300);
		p.press(Phone.KEY0);
		p.waitFor("subState", 11, 2000);
		Thread.sleep(1500);
		assertTrue(p.i("countdown") < countdown);
	}

	@Test
	public void timedChapterIsLostAtSixHeatOrWhenTheTimeRunsOut() throws Exception {
		Phone p = timedChapter();
		// Heat 5 must still be allowed, while 6 must fail the mission within a few ticks.
		p.set("heat", new Integer(5));
		Thread.sleep(300);
		assertFalse(p.b("missionFailed"));
		p.set("heat", new Integer(6));
		p.waitFor("subState", 30, 3000);
		assertTrue(p.b("missionFailed"));
		Thread.sleep(300);
		p.press(Phone.FIRE);
		assertEquals(8, p.i("state"));
		p.press(Phone.KEY0);
		p.waitFor("state", 2, 5000);

		p = timedChapter();
		p.set("countdown", new Integer(1));
		p.waitFor("subState", 30, 3000);
		assertTrue(p.b("missionFailed"));
		Thread.sleep(300);
		p.press(Phone.KEY0);
		p.waitFor("state", 2, 5000);
		// A lost chapter adds no gold.
		assertEquals(0, p.i("gold"));
	}

	@Test
	public void timedChapterWonPaysItsSummaryInGold() throws Exception {
		Phone p = timedChapter();
		StageTest.clearStageZero(p);
		int kills = p.i("kills"), heads = p.i("headshots"), left = p.i("countdown");
		assertTrue(kills >= 8);
		Thread.sleep(300);
		p.press(Phone.KEY0);
		p.waitFor("state", 6, 5000);
		// Each body kill pays 60, each headshot 160 and each second left 10; for example, 8 kills
		// with 2 headshots and 100 seconds left pay 6·60 + 2·160 + 100·10 = 1680.
		assertEquals((kills - heads) * 60 + heads * 160 + left * 10, p.i("gold"));
		assertEquals(0, p.i("selectScreen"));
	}

	@Test
	public void challengeIsStageOneEnemiesAppearAndItEndsAtTheFirstHit() throws Exception {
		Phone p = mode(2);
		assertEquals(2, p.i("gameMode"));
		StoryTest.payOnly(p);
		p.waitFor("state", 8, 5000);
		assertEquals(1, p.get("stage"));
		assertEquals(1, p.i("stagePhase"));
		Thread.sleep(300);
		p.press(Phone.KEY0);
		int sprites = p.i("spriteCount");
		// Waits up to 60 seconds for the run to fail; a sprite count above the one at the start
		// shows that enemies appeared.
		for (int i = 0; i < 600 && !p.b("missionFailed"); i++) {
			Thread.sleep(100);
		}
		assertTrue(p.i("spriteCount") > sprites);
		assertEquals(1, p.i("heat"));
		p.waitFor("subState", 30, 2000);
		Thread.sleep(300);
		// Fixing the counts fixes the payout: 2 body kills at 60 and 1 headshot at 160 give 280.
		p.set("kills", new Integer(3));
		p.set("headshots", new Integer(1));
		p.press(Phone.KEY0);
		p.waitFor("state", 2, 5000);
		assertEquals(2 * 60 + 160, p.i("gold"));
	}
}
