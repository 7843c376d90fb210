package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Entry point MIDlet. */
public final class MM extends MIDlet
{
	public static GameScreen screen;
	public static String version;
	private static boolean firstStart = true;

	/** Starts registration bootstrap on launch and initializes the main canvas on the first startup. */
	public final void startApp() {		
		// Run the registration check before the game starts.
		GlomoRegStarter.start(this);
		System.gc();

			// startApp runs again on resume after pauseApp, so setup happens once while startGame
			// runs every time.
			if (firstStart) {
				version = getAppProperty("MIDlet-Version");
				// Falls back to 1.0 when the descriptor has no version attribute.
				if (version == null) version = "1.0";
				GameScreen.midlet = this;
				MM.screen = new GameScreen();
				Display.getDisplay(this).setCurrent(MM.screen);
				firstStart = false;
			}
			MM.screen.startGame();
	}

	/** Pauses gameplay when the MIDlet is suspended. */
	public final void pauseApp() {
		GameScreen.pauseGame();
		notifyPaused();
	}

	/** Releases asset data if needed and tears down the game before MIDlet exit. */
	public final void destroyApp(boolean z) {
		// Assets are released only while the game is alive and not in mode 1.
		if (GameScreen.alive && Level.mode != 1) {
			Assets.release();
		}
		GameScreen.destroyGame();
		notifyDestroyed();
	}

	/** Opens a packaged resource stream through the active MIDlet's class. */
	public static final InputStream openResource(String s) {
		// Relies on GameScreen.midlet, which startApp sets on first start.
		return GameScreen.midlet.getClass().getResourceAsStream(s);
	}
}
