/*
 * Drives the headless phone through the main menu's new-game and continue paths and the in-game
 * quit row. Each test then checks the level, gold, difficulty and saved fields that the path
 * leaves in GameScreen and Level. Each test clears or writes the save itself, because the
 * class-wide start brings up the main menu only once.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game, the saved game, the in-game menu. */
public class GameFlowTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	private static String header() {
		return Assets.fromGlyphs(ItemMenu.headerImage);
	}

	@Test
	public void trainingStartsOnLevelOneWithItsHintAndBriefing() throws Exception {
		// With the save cleared, row 200 leads straight to the difficulty list, dialog 37; when a
		// save exists it leads to dialog 27 instead, as the later tests show.
		Assets.clearSave();
		Phone.toMainMenu();
		Phone.choose(200);
		Phone.dialog(37);
		Phone.choose(201);
		Phone.dialog(42);
		assertEquals("Hint", header());
		Phone.press(Phone.FIRE);
		Phone.dialog(41);
		assertEquals("Briefing", header());
		assertEquals(1, GameScreen.currentLevel);
		assertEquals(50, GameScreen.gold);
		assertEquals(-1, GameScreen.difficulty);
	}

	@Test
	public void easyStartsOnMissionOneWithTheTimeAsMinutesAndSeconds() throws Exception {
		Assets.clearSave();
		Phone.toMainMenu();
		Phone.choose(200);
		Phone.dialog(37);
		Phone.choose(195);
		Phone.dialog(41);
		assertEquals("Mission 1", header());
		assertEquals(7, GameScreen.currentLevel);
		assertEquals(4000, GameScreen.gold);
		assertEquals(0, GameScreen.difficulty);
		// Level 7 is row 6 of levelData. The arguments 0, 5 and 5 should come out as 0:55, minutes
		// then two digits of seconds, somewhere after the start of the briefing.
		short[] briefing = Assets.formatText(Level.levelData[6][25], new Object[] { new Integer(0), new Integer(5), new Integer(5) });
		assertTrue(Assets.fromGlyphs(briefing).indexOf("0:55") > 0);
	}

	@Test
	public void quitResetsAndContinueBringsTheSavedGameBack() throws Exception {
		Phone.newGame(197);
		GameScreen.caughtUnits.addElement(GameScreen.units[3]);
		GameScreen.units[3].stats[0] = 2;
		Level.results[0] = 700;
		// The caught member, its bail of 2 and the result of 700 go into the saved state, and
		// retriesLeft is set before the game is saved. Quitting wipes each of them, so each can
		// come back only through the continue row, 193.
		Assets.saveState();
		GameScreen.retriesLeft = 2;
		Assets.saveGame();
		Phone.press(Phone.LEFT_SOFT);
		Phone.dialog(3);
		assertArrayEquals(new short[] { 190, 209, 199 }, ItemMenu.itemData);
		Phone.choose(199);
		Phone.dialog(22);
		assertEquals(-1, GameScreen.currentLevel);
		assertTrue(GameScreen.caughtUnits.isEmpty());
		assertEquals(0, Level.results[0]);
		Phone.choose(200);
		Phone.dialog(27);
		Phone.choose(193);
		Phone.dialog(41);
		assertEquals(7, GameScreen.currentLevel);
		assertEquals(2, GameScreen.difficulty);
		assertEquals(2, GameScreen.retriesLeft);
		assertEquals(4000, GameScreen.gold);
		assertTrue(GameScreen.caughtUnits.contains(GameScreen.units[3]));
		assertEquals(2, GameScreen.units[3].stats[0]);
		assertEquals(700, Level.results[0]);
	}

	@Test
	public void newGameOverASaveAsksTheDifficulty() throws Exception {
		Phone.newGame(196);
		Phone.toMainMenu();
		Phone.choose(200);
		Phone.dialog(27);
		Phone.choose(194);
		Phone.dialog(37);
	}
}
