/*
 * Plays stage zero through, restarts the game with its storage kept, and picks continue from the
 * main menu; play must resume at stage 1, go through the story text and the mission panel, and
 * fail once a scope shot hits the type 25 sprite.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Continue after a restart resumes the saved stage; there, a hostage shot fails the mission. */
public class ContinueTest {
	@Test
	public void continueResumesTheSavedStageWhereAHostageShotFailsTheMission() throws Exception {
		StageTest.playStageZero();
		Phone p = Phone.restart();
		p.toMenu(false);
		p.keys(new int[] { Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE });
		p.waitFor("state", 6, 3000);
		assertEquals(1, p.get("stage"));
		p.press(Phone.FIRE);
		p.waitFor("state", 31, 3000);
		p.press(Phone.KEY0);
		p.waitFor("subState", 30, 5000);
		assertEquals(1, p.get("stage"));
		p.readPanel(Phone.FIRE);
		assertEquals(11, p.i("subState"));

		boolean[] targets = (boolean[]) p.get("targetsAlive");
		for (int i = 0; i < 6; i++) {
			targets[i] = false;
		}
		p.walkTo(2, 2);
		assertEquals(1, p.i("mapId"));
		p.press(Phone.KEY1);
		p.waitFor("state", 25, 5000);
		p.press(Phone.KEY1);
		p.waitFor("subState", 30, 8000);
		assertEquals(1, p.i("stagePhase"));
		p.readPanel(Phone.FIRE);
		((boolean[]) p.get("enemyAlive"))[0] = true;
		((boolean[]) p.get("hasHostage"))[0] = true;
		p.press(Phone.KEY1);
		p.waitFor("state", 25, 5000);
		Object hostage = p.sprite(25);
		p.aimAt(hostage, 0);
		p.press(Phone.FIRE);
		assertTrue(p.b("missionFailed"));
		p.waitFor("subState", 30, 5000);
		assertEquals(8, p.i("state"));
	}
}
