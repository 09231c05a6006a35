/*
 * MIDlet entry point that reads the GameLinkEnabled and CURRENT_LANG application properties into
 * static settings, builds the GameScreen, and shows it on start with sound off.
 */
package base;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {

	private GameScreen canvas;
	private static gameMIDlet instance;
	public static boolean gameLinkEnabled = false;
	public static String platformUrl = "";
	public static int language = 0;

	public gameMIDlet() {
		instance = this;

		try {
			// A missing property throws on equals, and the catch leaves the flag false.
			gameLinkEnabled = this.getAppProperty("GameLinkEnabled").equals(
					"TRUE");
		} catch (Exception e) {
		}

		try {
			language = Integer.parseInt(this.getAppProperty("CURRENT_LANG"));

			// Values above 6 fall back to 0, and a missing or non-numeric value keeps the default
			// 0.
			if (language > 6)
				language = 0;
		} catch (Exception e) {
		}

		canvas = new GameScreen(this);
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		GameScreen.soundOn = false;
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		System.gc();

		try {
			// Gives the requested collection a short pause before telling the platform the MIDlet
			// is finished.
			Thread.sleep(200);
		} catch (InterruptedException ex) {
		}

		notifyDestroyed();
	}

	public void openUrl(String url) {
		try {
			platformRequest(url);
		} catch (ConnectionNotFoundException ex) {
		}
	}
}
