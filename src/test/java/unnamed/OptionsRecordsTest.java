/*
 * Checks the options dialog and its stored flags, the track that Menu plays, and name entry in the
 * record table. It also checks the table's exchange with a local ScoreServer and the home page
 * rows. A MicroEmulator message listener records the text of the last message the headless
 * emulator shows, and the home page test reads it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import scoreserver.ScoreServer;

/** Options, music, the record table, its upload and the home page links. */
public class OptionsRecordsTest {
	/**
	 * The record table's scores after a reset, best first.
	 */
	private static final int[] defaults = { 20000, 15000, 10000, 5000, 2000 };
	private static String requested;

	@BeforeClass
	public static void start() throws Exception {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requested = text;
			}
		});
		Phone.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.toMainMenu();
	}

	private static int[] scores() {
		return (int[]) Assets.loadScores().elementAt(1);
	}

	/**
	 * Row 215 under 203 resets the table. Afterwards the table holds the defaults, as the upload
	 * test checks before its server starts.
	 */
	private static void resetTable() throws Exception {
		Phone.toMainMenu();
		Phone.choose(203);
		Phone.dialog(45);
		Phone.choose(215);
		Phone.screen(4);
		Phone.press(Phone.LEFT_SOFT);
		Phone.dialog(22);
	}

	@Test
	public void optionsAreStoredAndReadBackAtStart() throws Exception {
		Phone.choose(208);
		Phone.dialog(4);
		assertArrayEquals(new short[] { 212, 213 }, ItemMenu.itemData);
		boolean music = GameScreen.optionFlags[0];
		Phone.press(Phone.FIRE);
		Phone.press(Phone.STAR);
		Phone.dialog(22);
		assertEquals(!music, Menu.musicEnabled);
		GameScreen.optionFlags[0] = music;
		// After the flag is put back in memory, the private loadRecordStore must read the toggled
		// value from storage, which shows that the STAR press stored it.
		Method load = GameScreen.class.getDeclaredMethod("loadRecordStore");
		load.setAccessible(true);
		load.invoke(null);
		assertEquals(!music, GameScreen.optionFlags[0]);
	}

	@Test
	public void musicStartsAndStopsFromTheInGameOptions() throws Exception {
		Phone.newGame(195);
		for (int on = 0; on < 2; on++) {
			Phone.press(Phone.LEFT_SOFT);
			Phone.dialog(3);
			Phone.choose(190);
			Phone.dialog(4);
			// The flags are set directly rather than toggled by keys, so each pass knows the
			// state: with music on track 0 plays, and with it off the track stops.
			ItemMenu.checkedFlags[0] = on == 0;
			ItemMenu.checkedFlags[1] = true;
			Phone.press(Phone.STAR);
			Thread.sleep(200);
			assertEquals(on == 0 ? 0 : -1, GameScreen.menu.currentTrack);
		}
		// with the music off the briefing's tune ends with the briefing
		GameScreen.cursorNode = 0;
		Phone.press(Phone.FIRE);
		Phone.dialog(6);
		Phone.choose(217);
		Phone.dialog(41);
		// Track 3 is not below Menu's first effect track, so it plays under effectsEnabled even
		// with the music off. It still ends when the briefing closes.
		assertEquals(3, GameScreen.menu.currentTrack);
		Phone.press(Phone.FIRE);
		Thread.sleep(200);
		assertEquals(-1, GameScreen.menu.currentTrack);
	}

	@Test
	public void aBetterScoreTakesItsRowAndATypedName() throws Exception {
		resetTable();
		GameScreen.gold = 17000;
		GameScreen.selectedRow = 0;
		GameScreen.openRecords();
		// 17000 falls between 20000 and 15000, so it takes row 1 and the 2000 at the bottom drops
		// out.
		assertEquals(1, GameScreen.selectedRow);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT_SOFT);
		Vector table = Assets.loadScores();
		assertArrayEquals(new int[] { 20000, 17000, 15000, 10000, 5000 }, (int[]) table.elementAt(1));
		// DOWN turns the first letter into B, RIGHT moves on to the second letter, and UP turns
		// that letter into a space.
		assertEquals("B AAA", Assets.fromGlyphs(((short[][]) table.elementAt(0))[1]));
	}

	@Test
	public void anUploadShowsWhatTheServerKeepsAndADownServerChangesNothing() throws Exception {
		resetTable();
		Phone.choose(203);
		Phone.dialog(45);
		Phone.choose(216);
		Phone.screen(4);
		// No server is listening yet, so the download leaves the defaults in place.
		assertArrayEquals(defaults, scores());
		ScoreServer server = new ScoreServer();
		server.start(8642);
		try {
			// Text 275 is opened as a URL with a query. Appending a name and a score puts ZED with
			// 99999 on the server before the game fetches the table.
			new URL(Assets.getString((short) 275) + "&n0=ZED&s0=99999").openStream().close();
			Phone.press(Phone.LEFT_SOFT);
			Phone.dialog(22);
			Phone.choose(203);
			Phone.dialog(45);
			Phone.choose(216);
			Phone.screen(4);
		} finally {
			server.stop();
		}
		assertArrayEquals(new int[] { 99999, 20000, 15000, 10000, 5000 }, scores());
		assertEquals("ZED", Assets.fromGlyphs(((short[][]) Assets.loadScores().elementAt(0))[0]).trim());
		Phone.press(Phone.LEFT_SOFT);
	}

	@Test
	public void homePageBackReturnsAndOkAsksTheDevice() throws Exception {
		Phone.toMainMenu();
		Phone.choose(204);
		Phone.dialog(44);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.dialog(22);
		Phone.choose(205);
		Phone.dialog(43);
		Phone.press(Phone.FIRE);
		Phone.dialog(22);
		Thread.sleep(200);
		assertTrue(requested, requested.endsWith(Assets.getString((short) 266)));
	}
}
