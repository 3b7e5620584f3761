import static org.junit.Assert.*;

import org.junit.Test;

/** Stage goals: a phase's targets killed move the phase on, and the stage to its end. */
public class StageTest {
	/**
	 * Opens the scope at a tile, kills every enemy of a type there, leaves, and reads any panel.
	 * Enemy fire lands at random, so each clear starts with no heat: the stage's goals, not the
	 * hits taken on the way, end it.
	 */
	static void clear(Phone p, int column, int row, int type) throws Exception {
		p.set("heat", new Integer(0));
		p.walkTo(column, row);
		p.press(Phone.KEY1);
		p.waitFor("state", 25, 5000);
		p.killAll(type);
		p.press(Phone.KEY1);
		p.waitFor("state", 8, 8000);
		Thread.sleep(300);
		int key = p.i("gameMode") == 0 ? Phone.FIRE : Phone.KEY0;
		p.readPanel(key);
	}

	@Test
	public void stageZeroRunsThroughItsPhasesToTheNextChapterAndIsSaved() throws Exception {
		playStageZero();
		Phone again = Phone.restart();
		again.toMenu(false);
		assertEquals(1, again.i("savedStage"));
		assertTrue(((boolean[]) again.get("chapterUnlocked"))[1]);
	}

	/** A new story game whose stage 0 is played to its end: the weapon list of chapter 1. */
	static Phone playStageZero() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.pay(p);
		StoryTest.toBattlefield(p, false);
		clearStageZero(p);
		for (int i = 0; i < 20 && p.i("state") == 8; i++) {
			p.press(Phone.FIRE);
		}
		p.waitFor("state", 6, 5000);
		assertEquals(1, p.i("stage"));
		assertTrue(((boolean[]) p.get("chapterUnlocked"))[1]);
		return p;
	}

	/** Kills stage 0's five targets, then its three guards: the stage's last panel opens. */
	static void clearStageZero(Phone p) throws Exception {
		clear(p, 3, 8, 6);
		assertEquals(0, p.i("stagePhase"));
		clear(p, 15, 15, 6);
		assertEquals(1, p.i("stagePhase"));
		clear(p, 10, 10, 5);
		clear(p, 10, 14, 5);
		assertEquals(1, p.i("stagePhase"));
		p.set("heat", new Integer(0));
		p.walkTo(16, 9);
		p.press(Phone.KEY1);
		p.waitFor("state", 25, 5000);
		p.killAll(5);
		p.press(Phone.KEY1);
		p.waitFor("subState", 30, 8000);
		assertEquals(2, p.i("stagePhase"));
	}
}
