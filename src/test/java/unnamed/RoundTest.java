/*
 * Plays rounds on the headless phone, from the hideout through the door to the end dialog. It
 * holds arrow keys until units reach given columns and rows or until cell counters run down. The
 * helpers door, hold, walk and ended wrap the waits, and callOffAndGoOn abandons a round to jump
 * between levels. The assertions check gold, loot, captures, the retry that restores the hideout,
 * pausing and the clipping of a cell drawn half a cell off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map overview and the round, from the hideout's door back to the hideout. */
public class RoundTest {
	private static Unit boss;
	private static Unit lenny;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		boss = GameScreen.units[0];
		lenny = GameScreen.units[1];
	}

	/** Through the hideout's door; waits until the crew stands at the entrance. */
	private static void door() throws Exception {
		// Node 7 is the door. On training level 1 with nobody deployed, dialog 33 comes first.
		GameScreen.cursorNode = 7;
		Phone.press(Phone.FIRE);
		if (GameScreen.currentLevel == 1 && Level.deployedUnits.isEmpty()) {
			Phone.dialog(33);
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Level.mode == 1 && Level.pendingSteps == 0;
			}
		}, 5000);
		Thread.sleep(200);
		// Training rounds open with dialog 42, which must be closed before keys move anyone.
		if (GameScreen.difficulty == -1) {
			Phone.dialog(42);
			Phone.press(Phone.FIRE);
		}
	}

	/** Holds a key until the condition holds. */
	private static void hold(int key, Phone.Condition until, long millis) throws Exception {
		// Unlike Phone.press, the key stays down while waiting, so the unit keeps moving or
		// working.
		MM.screen.keyPressed(key);
		Phone.waitFor(until, millis);
		MM.screen.keyReleased(key);
		Thread.sleep(50);
	}

	/** Holds an arrow until the unit stands at the column and row. */
	private static void walk(final Unit unit, int key, final int column, final int row) throws Exception {
		hold(key, new Phone.Condition() {
			public boolean holds() {
				return unit.stats[1] == column && unit.stats[2] == row;
			}
		}, 10000);
	}

	private static void ended(int action) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameScreen.screenState == 2 && Level.mode == 0;
			}
		}, 5000);
		// Maps the end dialog to an action number (38 to 153, 31 to 152, 11 to 151, any other to
		// -1), so an unexpected dialog fails the assertion.
		assertEquals(action, ItemMenu.screenId == 38 ? 153 : ItemMenu.screenId == 31 ? 152 : ItemMenu.screenId == 11 ? 151 : -1);
	}

	@Test
	public void theMapShowsTheLevelAndScrollsBackToTheHideout() throws Exception {
		Phone.newGame(195);
		GameScreen.cursorNode = 1;
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return GameScreen.screenState == 1 && Level.mode == 0;
			}
		}, 5000);
		assertEquals(200, Level.pendingCosts[1]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(3);
	}

	@Test
	public void aScriptedRoundOpensTheLockerAndBanksTheCash() throws Exception {
		Phone.newGame(201);
		door();
		walk(boss, Phone.RIGHT, 4, 5);
		walk(boss, Phone.UP, 4, 1);
		final Cell locker = Level.cells[1];
		hold(Phone.RIGHT, new Phone.Condition() {
			public boolean holds() {
				// Holding RIGHT against cell 1 runs its counter down to 0, and the boss then picks
				// up one item of loot.
				return locker.counters[0] == 0;
			}
		}, 15000);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return boss.stats[3] == 1;
			}
		}, 12000);
		assertEquals(1, Level.results[1]);
		Phone.dialog(42);
		Phone.press(Phone.FIRE);
		walk(boss, Phone.DOWN, 4, 5);
		// LEFT stays held through the end of the round so that the boss keeps walking out.
		MM.screen.keyPressed(Phone.LEFT);
		ended(151);
		MM.screen.keyReleased(Phone.LEFT);
		// Training starts with 50 gold, and the banked locker adds 300.
		assertEquals(50 + 300, GameScreen.gold);
	}

	@Test
	public void aCameraCatchesTheMemberInItsLineAndRetryRestoresTheHideout() throws Exception {
		Phone.newGame(195);
		GameScreen.cursorNode = 0;
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.dialog(2);
		Phone.choose(124);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.STAR);
		Level.pendingCosts[1] = 0;
		// The gold is read after item 105 is bought, so the retry must bring back exactly this
		// amount.
		int gold = GameScreen.gold;
		door();
		// After this FIRE the arrows move Lenny, as the walk below expects.
		Phone.press(Phone.FIRE);
		walk(lenny, Phone.RIGHT, 3, 6);
		hold(Phone.RIGHT, new Phone.Condition() {
			public boolean holds() {
				return GameScreen.caughtUnits.contains(lenny);
			}
		}, 5000);
		assertEquals(116, lenny.slots[0]);
		walk(boss, Phone.RIGHT, 1, 6);
		MM.screen.keyPressed(Phone.LEFT);
		ended(152);
		MM.screen.keyReleased(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.dialog(13);
		Phone.press(Phone.FIRE);
		Phone.dialog(14);
		// Row 191 retries the job. The gold, the fee, the caught list, Lenny's deployment and his
		// item 105 must all come back, and the camera's flagB must be 0 again.
		Phone.choose(191);
		Phone.screen(3);
		assertEquals(gold, GameScreen.gold);
		assertEquals(0, Level.pendingCosts[1]);
		assertTrue(GameScreen.caughtUnits.isEmpty());
		assertTrue(Level.deployedUnits.contains(lenny));
		assertEquals(105, lenny.slots[0]);
		assertEquals(0, Level.cells[1].flagB);
	}

	@Test
	public void sprayPaintBlindsTheCameraFastAndABlindCameraCatchesNobody() throws Exception {
		Phone.newGame(195);
		GameScreen.cursorNode = 0;
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.dialog(2);
		Phone.choose(125);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.STAR);
		assertEquals(110, boss.slots[0]);
		door();
		walk(boss, Phone.UP, 0, 0);
		walk(boss, Phone.RIGHT, 3, 0);
		final Cell camera = Level.cells[1];
		long start = System.currentTimeMillis();
		hold(Phone.RIGHT, new Phone.Condition() {
			public boolean holds() {
				return camera.counters[0] == 0;
			}
		}, 15000);
		// bare hands take ten seconds; the paint's bonus of 4 makes it two
		assertTrue(System.currentTimeMillis() - start < 5000);
		// Walking on past the camera to (5,1) leaves the round running, mode 1.
		walk(boss, Phone.DOWN, 3, 1);
		walk(boss, Phone.RIGHT, 5, 1);
		assertEquals(1, Level.mode);
	}

	@Test
	public void whenTheTimeIsUpTheBossIsCaughtAndPausingKeepsTheHeldKey() throws Exception {
		Phone.newGame(195);
		door();
		MM.screen.keyPressed(Phone.UP);
		Thread.sleep(100);
		GameScreen.midlet.pauseApp();
		Thread.sleep(200);
		// Pausing clears Level.activeKey, yet after startApp the still-pressed UP moves the boss
		// above row 6.
		assertEquals(-1, Level.activeKey);
		GameScreen.midlet.startApp();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return boss.stats[2] < 6;
			}
		}, 2000);
		MM.screen.keyReleased(Phone.UP);
		// Setting elapsed to one below levelData[level - 1][0] leaves the round one step from its
		// end, which should come out as action 153.
		Level.elapsed = Level.levelData[GameScreen.currentLevel - 1][0] - 1;
		ended(153);
	}

	@Test
	public void aHalfTileFacingRightIsDrawnInsideItsCell() throws Exception {
		Phone.newGame(195);
		door();
		int w = Level.width, h = Level.height;
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		// Magenta marks the background, so any other pixel, with alpha masked off, was drawn by
		// the cell.
		g.setColor(0xff00ff);
		g.fillRect(0, 0, w, h);
		// a pressure plate (type 14) is moved half a cell toward its direction and cut to its cell
		new Cell((byte) 14, (byte) 1, (byte) 1, (byte) 2, (byte) 0, (byte) 0, (byte) 0).draw(g);
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		// With 16-pixel cells, column 1 starts at originX + 16. The cell may touch only its right
		// half (x from left + 8 to left + 15) and rows top to top + 15.
		int left = Level.originX + 16, top = Level.originY + 16, drawn = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xffffff) != 0xff00ff) {
				drawn++;
				assertTrue(i % w >= left + 8 && i % w < left + 16 && i / w >= top && i / w < top + 16);
			}
		}
		assertTrue(drawn > 0);
	}

	/** Calls the job off from the pause menu and takes the next job. */
	private static void callOffAndGoOn(int difficulty, int level) throws Exception {
		Phone.newGame(difficulty);
		Phone.press(Phone.LEFT_SOFT);
		Phone.dialog(3);
		GameScreen.goToLevel((byte) level);
		Phone.dialog(41);
		Phone.press(Phone.FIRE);
		door();
		Phone.press(Phone.LEFT_SOFT);
		Phone.dialog(7);
		Phone.choose(257);
		Phone.dialog(11);
		Phone.press(Phone.FIRE);
		Phone.dialog(14);
		// Row 257 calls the job off, and row 192 goes on to the next job instead of retrying with
		// 191.
		Phone.choose(192);
	}

	@Test
	public void afterTheLastTrainingJobTheSaveIsClearedAndANewGameStartsAnew() throws Exception {
		callOffAndGoOn(201, 6);
		Phone.dialog(40);
		// Progress and a result are set by hand so that the checks below can see the new game
		// clear both.
		Level.progress = 6;
		Level.results[0] = 300;
		GameScreen.cursorNode = 5;
		Phone.press(Phone.FIRE);
		Phone.dialog(22);
		assertTrue(!GameScreen.hasSaves);
		Phone.choose(200);
		Phone.dialog(37);
		Phone.choose(196);
		Phone.dialog(41);
		assertEquals(0, Level.progress);
		assertEquals(0, Level.results[0]);
		assertEquals(0, GameScreen.cursorNode);
	}

	@Test
	public void whenAnotherMemberIsCaughtTheMarkedOneStaysMarked() throws Exception {
		Phone.newGame(195);
		for (int kate = 0; kate < 2; kate++) {
			GameScreen.cursorNode = 0;
			Phone.press(Phone.UP);
			if (kate == 1) {
				Phone.press(Phone.RIGHT);
			}
			Phone.press(Phone.FIRE);
			Phone.dialog(2);
			Phone.choose(124);
			Phone.press(Phone.STAR);
		}
		door();
		Phone.press(Phone.FIRE);
		// the boss stands in the camera's line while Lenny is marked
		boss.stats[1] = 4;
		boss.stats[2] = 5;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Level.cells[1].flagB == 1;
			}
		}, 2000);
		walk(lenny, Phone.UP, 0, 5);
	}

	@Test
	public void afterTheLastJobTheRecordTableTakesAName() throws Exception {
		callOffAndGoOn(195, 26);
		Phone.dialog(15);
		Phone.press(Phone.FIRE);
		Phone.screen(4);
		assertEquals(4, GameScreen.selectedRow);
	}
}
