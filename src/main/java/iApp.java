/*
 * The MIDlet that starts the game: it creates the one GameCanvas and shows it, ends when the menu's
 * exit row asks it to, and lends its Display to the game for vibration.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet {
	private static iApp instance = null;
	private GameCanvas canvas = null;

	/**
	 * Creates the canvas on the first start only: the canvas starts its own loop thread and most
	 * of its state is static, so a start after a pause shows the same canvas again.
	 */
	protected void startApp() {
		instance = this;
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * Nothing to do: the canvas pauses play itself when it is hidden.
	 */
	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * Vibrates the phone for ms milliseconds while the settings screen's vibration switch
	 * (GameCanvas.vibrationOn) is on.
	 */
	public static void vibrate(int ms) {
		if (instance != null && GameCanvas.vibrationOn) {
			Display.getDisplay(instance).vibrate(ms);
		}
	}
}
