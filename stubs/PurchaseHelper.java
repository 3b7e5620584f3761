/*
 * Stand-in for the SMS billing service that the purchase dialog (state 50) uses; the real service
 * cannot be had here. It answers unpaid: send() leaves ready false, so the dialog shows its failure
 * page and the purchase check stays in force.
 */
public class PurchaseHelper {
	/** True after a message was paid for; this stand-in never sets it. */
	public static boolean ready = false;

	public static PurchaseHelper create() {
		return new PurchaseHelper();
	}

	public void setup(String channelCode, String serviceCode) {
	}

	/** Sends one billing message; unpaid, so ready stays false. */
	public void send() {
	}

	/** Closes a paid message, clearing ready for the next one. */
	public void finish() {
		ready = false;
	}
}
