/*
 * These tests drive the game, which start() launches once, through the main menu, its text
 * screens, pausing, key floods and exit, all on that one running game. They run in name order, so
 * each test picks up the screen the previous one left: those that move around end back on dialog
 * 22, and z, which closes the midlet, must come last. Phone sends keys and menu picks, and the
 * checks read static state in ItemMenu, GameScreen, MM and Assets.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the JAD through the registration check and the intro to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void a_mainMenuShowsItsEntriesAndTheArrowsMoveTheSelection() throws Exception {
		assertArrayEquals(new short[] { 200, 208, 209, 210, 203, 202, 204, 205, 211 }, ItemMenu.itemData);
		assertEquals("Play", Assets.fromGlyphs(Assets.getText(ItemMenu.itemData[0])));
		Phone.press(Phone.DOWN);
		assertEquals(1, ItemMenu.selectedIndex);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		// From index 1, the first UP reaches 0 and the second wraps to 8, the last of the nine
		// entries.
		assertEquals(8, ItemMenu.selectedIndex);
		Phone.press(Phone.DOWN);
	}

	@Test
	public void b_aboutHelpAndStoryOpenTheirTextsAndComeBack() throws Exception {
		Phone.choose(202);
		Phone.dialog(21);
		assertEquals("1.0.2", MM.version);
		Phone.press(Phone.FIRE);
		Phone.dialog(22);
		Phone.choose(209);
		Phone.dialog(0);
		Phone.press(Phone.FIRE);
		Phone.dialog(22);
		Phone.choose(210);
		Phone.dialog(21);
		Phone.press(Phone.FIRE);
		Phone.dialog(22);
	}

	@Test
	public void c_pausingAndResumingKeepsTheScreen() throws Exception {
		GameScreen.midlet.pauseApp();
		Thread.sleep(200);
		// The 200 ms sleep gives the pause time to take effect before the check.
		assertEquals(-1, GameScreen.screenState);
		GameScreen.midlet.startApp();
		Phone.dialog(22);
		// the canvas hidden and shown again within a frame leaves one game thread, not two
		for (int i = 0; i < 5; i++) {
			MM.screen.hideNotify();
			MM.screen.showNotify();
			Thread.sleep(i * 10);
		}
		Thread.sleep(300);
		// One GameScreen.run frame across all threads means the hide and show pairs started no
		// extra loop.
		assertEquals(1, gameLoops());
		Phone.dialog(22);
	}

	/**
	 * Counts every GameScreen.run frame in every live thread's stack, so a thread with run nested
	 * twice counts twice.
	 */
	private static int gameLoops() {
		int loops = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals("unnamed.GameScreen") && stack[i].getMethodName().equals("run")) {
					loops++;
				}
			}
		}
		return loops;
	}

	@Test
	public void f_fastKeysThatSwapDialogsLeaveTheGameRunning() throws Exception {
		for (int i = 0; i < 100; i++) {
			// Alternates FIRE and RIGHT_SOFT presses, with gaps of 0 to 6 ms from i % 7.
			MM.screen.keyPressed(i % 2 == 0 ? Phone.FIRE : Phone.RIGHT_SOFT);
			MM.screen.keyReleased(Phone.FIRE);
			Thread.sleep(i % 7);
		}
		Thread.sleep(300);
		assertEquals(1, gameLoops());
		// Leaves the main menu up so z can pick entry 211.
		Phone.toMainMenu();
	}

	@Test
	public void d_formatTextPutsNumbersTextsAndStrings() {
		short[] text = Assets.formatText((short) 263, new Object[] { new Short((short) 104), "150", new Integer(1) });
		assertEquals("Lockpicks: $150, 1 kg", Assets.fromGlyphs(text));
		assertEquals("Mission ", Assets.fromGlyphs(Assets.formatText((short) 134, null)));
	}

	@Test
	public void e_wordWrapBreaksAtSpacesCutsLongWordsAndKeepsBreaks() {
		// At width 7, "aaa bbb" fills the first line and "ccc" starts a second.
		assertEquals(2, Assets.countLines(Assets.toGlyphs("aaa bbb ccc"), 7));
		assertEquals(1, Assets.countLines(Assets.toGlyphs("aaa bbb"), 7));
		// With no spaces, ten letters at width 4 are cut into 4, 4 and 2.
		assertEquals(3, Assets.countLines(Assets.toGlyphs("abcdefghij"), 4));
		assertEquals(2, Assets.countLines(Assets.toGlyphs("ab|cd"), 10));
		assertEquals(2, Assets.countLines(Assets.toGlyphs("ab cd|ef"), 5));
	}

	@Test
	public void z_exitClosesTheMidlet() throws Exception {
		Phone.choose(211);
		Thread.sleep(300);
		assertFalse(GameScreen.alive);
		assertEquals(-1, GameScreen.screenState);
	}
}
