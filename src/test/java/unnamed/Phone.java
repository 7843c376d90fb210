package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Test helper: the game in MicroEmulator's headless phone, in this JVM, driven by key presses. */
public final class Phone {
	/**
	 * The arrows and FIRE use the negative game key codes, while STAR and POUND are the character
	 * codes of '*' and '#'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;
	public static final int LEFT_SOFT = GameScreen2.leftSoftKeyCode, RIGHT_SOFT = GameScreen2.rightSoftKeyCode;

	public interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet from the JAD once and waits for the main menu (closing the first-run story). */
	public static synchronized void start() throws Exception {
		// The MIDlet is started only once in the JVM; later calls only go back to the main menu.
		if (MM.screen == null) {
			// The RMS is kept in memory, so no saves or records carry over from one run to the
			// next.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "stolen60.jad", "unnamed.MM" });
			waitFor(new Condition() {
				public boolean holds() {
					return GameScreen.screenState == 2 && (ItemMenu.screenId == 21 || ItemMenu.screenId == 22);
				}
			}, 30000);
			// Screen 21 is the first-run story, and FIRE closes it.
			if (ItemMenu.screenId == 21) {
				press(FIRE);
			}
		}
		toMainMenu();
	}

	public static void waitFor(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				Thread.dumpStack();
				// Every thread's stack is printed once the deadline passes, before the assert
				// below fails.
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					System.err.println(thread + " " + java.util.Arrays.toString(thread.getStackTrace()));
				}
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static void dialog(final int screenId) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				// Waiting for pendingTransition to reach 0 keeps the next key from landing
				// mid-transition.
				return GameScreen.screenState == 2 && ItemMenu.screenId == screenId && GameScreen.pendingTransition == 0;
			}
		}, 10000);
		Thread.sleep(60);
	}

	/** Waits for a screen without a dialog: 1 the level, 3 the hideout, 4 the record table. */
	public static void screen(final int state) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return GameScreen.screenState == state && GameScreen.pendingTransition == 0;
			}
		}, 10000);
	}

	public static void press(int key) throws InterruptedException {
		MM.screen.keyPressed(key);
		MM.screen.keyReleased(key);
		// Gives the game thread time to act on the key.
		Thread.sleep(30);
	}

	/** Moves the selection of the open list to the row with that text and picks it. */
	public static void choose(int textId) throws InterruptedException {
		// Bounded by the list length, so a missing row fails the assert instead of looping.
		for (int i = 0; i < ItemMenu.itemData.length && ItemMenu.itemData[ItemMenu.selectedIndex] != textId; i++) {
			press(DOWN);
		}
		assertTrue("no row " + textId, ItemMenu.itemData[ItemMenu.selectedIndex] == textId);
		press(FIRE);
	}

	/** Leaves whatever is open the way the quit row does, and waits for the main menu. */
	public static void toMainMenu() throws InterruptedException {
		if (!(GameScreen.screenState == 2 && ItemMenu.screenId == 22)) {
			// Jumps the game straight to the main menu without the quit dialog.
			GameScreen.introStep = 25;
			GameScreen.screenState = 0;
			// the frame being drawn may still read the level
			Thread.sleep(150);
			Assets.resetGame();
			GameScreen.equipping = false;
		}
		dialog(22);
	}

	/** Starts a new game at a difficulty row (195..197, 201) and waits for the hideout's briefing. */
	public static void newGame(int difficulty) throws InterruptedException {
		Assets.clearSave();
		toMainMenu();
		choose(200);
		dialog(37);
		choose(difficulty);
		// Training shows its hint (dialog 42) before the briefing.
		if (difficulty == 201) {
			dialog(42);
			press(FIRE);
		}
		dialog(41);
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				// The hideout is ready once no action is pending.
				return GameScreen.screenState == 3 && GameScreen.pendingAction == -1;
			}
		}, 5000);
	}
}
