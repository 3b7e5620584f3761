/*
 * Walks a new story game into the purchase dialog while billing answers unpaid, then checks that
 * the failure page shows, that RSK keeps the dialog open, and that LSK leaves with nothing
 * counted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The purchase dialog with the billing stand-in as shipped: it answers unpaid. */
public class PurchaseTest {
	@Test
	public void unpaidConfirmShowsTheFailurePageAndPlayDoesNotStart() throws Exception {
		Phone p = Phone.start();
		p.toMenu(false);
		p.keys(new int[] { Phone.FIRE, Phone.FIRE, Phone.FIRE });
		p.waitFor("state", 6, 3000);
		p.press(Phone.FIRE);
		p.waitFor("state", 50, 2000);
		p.press(Phone.LSK);
		// Unpaid, the dialog reaches page 2, where four paid messages leave it at 1.
		assertEquals(2, p.i("dialogState"));
		p.press(Phone.RSK);
		assertEquals(50, p.i("state"));
		p.press(Phone.LSK);
		p.waitFor("state", 2, 3000);
		assertEquals(0, ((int[]) p.get("countTable"))[0]);
	}
}
