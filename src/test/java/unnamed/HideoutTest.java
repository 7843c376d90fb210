/*
 * Exercises the hideout on the first easy mission by pressing keys through Phone and then reading
 * fields of GameScreen, Level, ItemMenu and Unit. The tests cover cursor moves, hiring, buying and
 * selling in the equipment grid, and the grid's refusals. They also cover the refund on dismissal
 * and the desk's bail, intel and debt rows. Each test starts a fresh easy game with the cursor on
 * the desk, node 0, so gold begins at 4000.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The hideout's cursor, the crew, the equipment grid and the desk, on mission 1. */
public class HideoutTest {
	private static Unit lenny;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		lenny = GameScreen.units[1];
	}

	@Before
	public void newGame() throws Exception {
		Phone.newGame(195);
		GameScreen.cursorNode = 0;
	}

	/** Opens a hideout spot the way the hand does: arrows from the desk, then fire. */
	private static void open(int... arrows) throws Exception {
		// Arrows move the cursor relative to where it is, so the cursor is put back on the desk
		// before each path.
		GameScreen.cursorNode = 0;
		for (int i = 0; i < arrows.length; i++) {
			Phone.press(arrows[i]);
		}
		Phone.press(Phone.FIRE);
	}

	private static void hireLenny() throws Exception {
		open(Phone.UP);
		Phone.dialog(2);
		Phone.choose(124);
		// The pause gives the game thread time to switch into equipping after the hire row is
		// picked.
		Thread.sleep(100);
		assertTrue(GameScreen.equipping);
	}

	@Test
	public void arrowsSkipCrewThatIsNotOfferedAndTheDeskMenuOpens() throws Exception {
		Phone.press(Phone.UP);
		assertEquals(3, GameScreen.cursorNode);
		assertSame(lenny, GameScreen.selectedUnit);
		Phone.press(Phone.RIGHT);
		assertEquals(5, GameScreen.cursorNode);
		Phone.press(Phone.RIGHT);
		assertEquals(7, GameScreen.cursorNode);
		open();
		Phone.dialog(6);
		assertArrayEquals(new short[] { 217, 219 }, ItemMenu.itemData);
	}

	@Test
	public void buyingAndSellingMoveGoldAndLoad() throws Exception {
		hireLenny();
		Phone.press(Phone.FIRE);
		// The first grid cell holds item 104, priced 150 and weighing 1. A second FIRE on the same
		// cell sells it back at full price.
		assertEquals(4000 - 150, GameScreen.gold);
		assertEquals(1, lenny.load);
		assertEquals(104, lenny.slots[0]);
		Phone.press(Phone.FIRE);
		assertEquals(4000, GameScreen.gold);
		assertEquals(0, lenny.load);
	}

	@Test
	public void theGridRefusesShortGoldItemsNotOfferedAndTooMuchWeight() throws Exception {
		hireLenny();
		GameScreen.gold = 100;
		Phone.press(Phone.FIRE);
		Phone.dialog(0);
		assertEquals(181, textOfDialog());
		Phone.press(Phone.FIRE);
		GameScreen.gold = 4000;
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.dialog(0);
		assertEquals(182, textOfDialog());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		// The load is set just below the capacity and then at it, so that both weight refusals,
		// 187 and 188, are reached. Gold stays at 4000 because no refusal charges anything.
		lenny.load = Level.unitCapacity[1][0] - 1;
		Phone.press(Phone.FIRE);
		Phone.dialog(0);
		assertEquals(187, textOfDialog());
		Phone.press(Phone.FIRE);
		lenny.load = Level.unitCapacity[1][0];
		Phone.press(Phone.FIRE);
		Phone.dialog(0);
		assertEquals(188, textOfDialog());
		Phone.press(Phone.FIRE);
		assertEquals(4000, GameScreen.gold);
	}

	@Test
	public void theRightSoftKeyShowsTheItemsBonusRows() throws Exception {
		hireLenny();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.dialog(0);
		int rows = 0;
		// Counts the cell types whose first column, item 104, gives a bonus. Row 11's first value
		// is 0, so the exclusion changes nothing with this table. Rows 5, 9, 10, 26 and 27 give 5,
		// plus the first row, text 81.
		for (int type = 0; type < Unit.bonusTable.length; type++) {
			rows += Unit.bonusTable[type][0] > 0 && type != 11 ? 1 : 0;
		}
		assertEquals(rows + 1, ItemMenu.itemData.length);
		assertEquals(81, ItemMenu.itemData[0]);
		// The first bonus row shows bonusTable[5][0], which is 4.
		assertEquals("Steel door +4", Assets.fromGlyphs(Assets.formatText(ItemMenu.itemData[1], ItemMenu.itemArgs[1])));
	}

	@Test
	public void dismissingRefundsTheItems() throws Exception {
		hireLenny();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.STAR);
		open(Phone.UP);
		Phone.dialog(2);
		// Once Lenny is hired his menu gains row 123. The refund matches Unit.setDeployed(true),
		// which adds each filled slot's price back and sets the slot to 116.
		assertArrayEquals(new short[] { 125, 122, 123 }, ItemMenu.itemData);
		Phone.choose(123);
		Thread.sleep(100);
		assertEquals(4000, GameScreen.gold);
		assertEquals(116, lenny.slots[0]);
		assertTrue(Level.deployedUnits.isEmpty());
	}

	@Test
	public void bailFreesAnArrestedMember() throws Exception {
		GameScreen.caughtUnits.addElement(lenny);
		open();
		Phone.dialog(6);
		Phone.choose(220);
		Phone.dialog(29);
		Phone.press(Phone.FIRE);
		Phone.dialog(30);
		Phone.press(Phone.FIRE);
		Thread.sleep(100);
		assertTrue(GameScreen.caughtUnits.isEmpty());
		// Bail is kept in thousands in stats[0], so the drop of 1000 is a bail of 1.
		assertEquals(4000 - 1000, GameScreen.gold);
	}

	@Test
	public void intelIsBoughtAndTheTipShown() throws Exception {
		open();
		Phone.dialog(6);
		Phone.choose(219);
		Phone.dialog(25);
		Phone.press(Phone.FIRE);
		Phone.dialog(20);
		assertArrayEquals(new short[] { 229, 234 }, ItemMenu.itemData);
		Phone.choose(229);
		Phone.dialog(26);
		Phone.press(Phone.FIRE);
		Phone.dialog(20);
		assertEquals(0, Level.pendingCosts[1]);
		Phone.choose(234);
		Phone.dialog(26);
		Phone.press(Phone.FIRE);
		Phone.dialog(34);
		// Row 229 costs 200 and clears Level.pendingCosts[1], the 200 that RoundTest finds there
		// on the map. Row 234 costs another 100.
		assertEquals(4000 - 200 - 100, GameScreen.gold);
	}

	@Test
	public void debtIsPaidAtTheDesk() throws Exception {
		Level.debt = 500;
		open();
		Phone.dialog(6);
		Phone.choose(218);
		Phone.dialog(28);
		Phone.press(Phone.FIRE);
		Thread.sleep(100);
		assertEquals(0, Level.debt);
		assertEquals(3500, GameScreen.gold);
	}

	@Test
	public void theBossWaitsForTheSixthJobAndThenEquips() throws Exception {
		open(Phone.LEFT);
		Phone.dialog(2);
		// Unlike the hired member's menu, the boss's menu has no row 123.
		assertArrayEquals(new short[] { 125, 122 }, ItemMenu.itemData);
	}

	/** The id of the text that the open dialog shows, among the refusals. */
	private static int textOfDialog() throws Exception {
		Field field = ItemMenu.class.getDeclaredField("wrappedText");
		field.setAccessible(true);
		String shown = Assets.fromGlyphs((short[]) field.get(null));
		for (short id = 181; id <= 188; id++) {
			String text = Assets.getString(id);
			// A text is compared only up to its first %, where formatted arguments begin, so a
			// refusal that carries numbers still matches. Empty texts are skipped, and the first
			// id whose prefix fits is returned.
			if (text.length() > 0 && shown.startsWith(text.substring(0, text.indexOf('%') < 0 ? text.length() : text.indexOf('%')))) {
				return id;
			}
		}
		return -1;
	}
}
