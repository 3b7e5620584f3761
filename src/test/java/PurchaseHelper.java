/*
 * Test-only billing stand-in, set to paid: every message sent is paid for. Phone.startPaid puts it
 * ahead of the shipped stand-in; no other start sees it.
 */
public class PurchaseHelper {
	public static boolean ready = false;

	public static PurchaseHelper create() {
		return new PurchaseHelper();
	}

	public void setup(String channelCode, String serviceCode) {
	}

	public void send() {
		ready = true;
	}

	public void finish() {
		ready = false;
	}
}
