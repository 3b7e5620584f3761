/*
 * Checks game classes directly: sprite hit zones and actions, effects that end, text wrapping,
 * random ranges, and the byte layouts of the purchase and progress records. Before any test, the
 * class starts a paid game so that MicroEmulator's display, fonts and record store exist, and sets
 * GameCanvas.sharedFont, which the wrapping test measures with. The two record tests reach their
 * screens by key presses and then read or write the stores directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: hit zones, actions, text wrapping, random ranges, record layouts. */
public class RulesTest {
	@BeforeClass
	public static void phone() throws Exception {
		Phone.startPaid();
		GameCanvas.sharedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	@Test
	public void hitZonesFollowTheFrameShownAndAnInactiveSpriteIsNeverHit() throws Exception {
		// A type 5 guard at (100, 200): zone 0 covers (100, 120) and zone 1 covers (100, 170), and
		// neither reaches x = 160.
		Sprite guard = new Sprite(5, new Enemy("/spr/e0.sprite", "/spr/e0.png"));
		guard.x = 100;
		guard.y = 200;
		assertTrue(guard.hits(100, 120, 0));
		assertFalse(guard.hits(100, 120, 1));
		assertTrue(guard.hits(100, 170, 1));
		assertFalse(guard.hits(100, 170, 0));
		assertFalse(guard.hits(160, 170, 1));
		// After 40 updates the fall has finished, and its last frame has no zone 0 at (100, 120).
		guard.setAction(Sprite.FALL);
		for (int i = 0; i < 40; i++) {
			guard.update();
		}
		assertTrue(guard.anim.finished);
		assertFalse(guard.hits(100, 120, 0));
		guard.setAction(0);
		// An inactive sprite is not hit even on an action with a zone at that point.
		guard.active = false;
		assertFalse(guard.hits(100, 120, 0));
	}

	@Test
	public void setActionKeepsARunningActionAndOneShotsHoldTheirLastFrame() throws Exception {
		Sprite chief = new Sprite(23, new Enemy("/spr/dz.sprite", "/spr/dz.png"));
		chief.setAction(Sprite.ANIM_CHIEF_ATTACK);
		int ticks = 0;
		// Updates until the one-shot attack leaves frame 0; setting the same action again must not
		// restart it.
		while (chief.anim.frame == 0) {
			chief.update();
			ticks++;
		}
		chief.setAction(Sprite.ANIM_CHIEF_ATTACK);
		assertEquals(1, chief.anim.frame);
		for (int i = 0; i < 100; i++) {
			chief.update();
		}
		assertTrue(chief.anim.finished);
		assertEquals(1, chief.anim.frame);
		// A looping walk never reports finished, even after 100 updates.
		chief.setAction(Sprite.ANIM_CHIEF_WALK);
		assertFalse(chief.anim.finished);
		for (int i = 0; i < 100; i++) {
			chief.update();
		}
		assertFalse(chief.anim.finished);

		// An effect must turn itself inactive within 100 updates once its animation runs out.
		Effect burst = new Effect(new Enemy("/spr/baotou.sprite", "/spr/baotou.png"), 0);
		for (int i = 0; i < 100 && burst.active; i++) {
			burst.update();
		}
		assertFalse(burst.active);
	}

	@Test
	public void wrapTextBreaksByWidthAndAtNewlinesAndLosesNothing() {
		String text = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
		int w = GameCanvas.sharedFont.charWidth('一');
		// Thirty full-width characters at a width of ten characters wrap into three lines of ten,
		// and joining the lines gives the text back.
		String[] lines = GraphicsUtil.wrapText(text, 10 * w);
		assertEquals(3, lines.length);
		assertEquals("一二三四五六七八九十", lines[0]);
		assertEquals(text, lines[0] + lines[1] + lines[2]);
		// A newline ends a line, and neither line keeps it.
		lines = GraphicsUtil.wrapText("一二\n三", 10 * w);
		assertEquals("一二", lines[0]);
		assertEquals("三", lines[1]);
		// Empty text still gives one line.
		assertEquals(1, GraphicsUtil.wrapText("", 100).length);
	}

	@Test
	public void randomStaysInsideItsInclusiveRange() {
		boolean low = false, high = false;
		for (int i = 0; i < 2000; i++) {
			// The bounds are inclusive: in 2000 draws, both 0 and 3 must come up.
			int r = GraphicsUtil.random(0, 3);
			assertTrue(r >= 0 && r <= 3);
			low |= r == 0;
			high |= r == 3;
		}
		assertTrue(low && high);
	}

	@Test
	public void progressAndPurchaseRecordsKeepTheirLayouts() throws Exception {
		Phone p = StoryTest.newGame();
		StoryTest.payOnly(p);
		// The purchase record must be 56 bytes long and start with an int of 6.
		byte[] sms = record("sms");
		assertEquals(56, sms.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(sms));
		assertEquals(6, in.readInt());

		p.waitFor("state", 31, 3000);
		StoryTest.toBattlefield(p, false);
		p.set("gold", new Integer(1234));
		p.press(Phone.LSK);
		// LSK opens the pause menu, and UP wraps to its last row, save and return, which writes
		// the progress record.
		p.keys(new int[] { Phone.UP, Phone.FIRE });
		p.waitFor("state", 2, 5000);
		in = new DataInputStream(new ByteArrayInputStream(record("wwtw")));
		in.readBoolean();
		assertEquals(1234, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(1234, in.readInt());
		assertEquals(4, in.readInt());
		assertTrue(in.readBoolean());
		in.skip(3);
		assertEquals(3, in.readInt());
		assertTrue(in.readBoolean());
		assertEquals(2, in.available());
	}

	@Test
	public void aProgressRecordWithTooManyEntriesKeepsWhatCameBefore() throws Exception {
		Phone p = Phone.startPaid();
		p.waitFor("state", 9, 5000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Builds a progress record whose first count is 9 where a saved game has 4; the ints
		// before it, 2 and 4321, are expected back as savedStage and gold.
		out.writeBoolean(false);
		out.writeInt(50);
		out.writeInt(2);
		out.writeInt(4321);
		out.writeInt(9);
		for (int i = 0; i < 9; i++) {
			out.writeBoolean(true);
		}
		out.writeInt(3);
		out.writeBoolean(true);
		out.writeBoolean(true);
		out.writeBoolean(true);
		// The record goes in while the sound prompt waits, so the title reached by RSK loads it.
		RecordStore store = RecordStore.openRecordStore("wwtw", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		p.press(Phone.RSK);
		p.waitFor("state", 2, 5000);
		assertEquals(4321, p.i("gold"));
		assertEquals(2, p.i("savedStage"));
		assertTrue(((boolean[]) p.get("chapterUnlocked"))[3]);
		assertFalse(((boolean[]) p.get("weaponOwned"))[2]);
	}

	private static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		// Record ids start at 1, so this is the first record added to the store.
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}
}
