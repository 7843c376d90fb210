/*
 * Runs one heist level. load builds the map cells from the level table read by prepare, and
 * openOverview shows the map for scrolling. startRound keeps everything a retry needs, puts the
 * crew on the entrance and switches to the timed round. step advances the round one tick: every
 * second tick the selected member moves or works on a blocking cell and watchers arrest anyone in
 * their line of sight, and every 24th tick the clock advances and loot goes into bags. Once nobody
 * is left inside, finish banks the loot and passes the outcome to GameScreen through its pending
 * fields.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The heist: the map overview (mode 0) and the round (mode 1), and the level table. */
public final class Level implements GameTables {
	public static GameScreen screen;
	public static int width;
	public static int height;
	public static int viewHeight;
	public static int tileColumns;
	public static int tileRows;
	public static Image buffer;
	public static Graphics bufferGraphics;

	// per level: [0] seconds, [1..6] intel prices of map parts 1..5 and the tip, [7..10] crew 1..4
	// offered, [11] debt, [13..24] items offered, [25] briefing text, [26] tip text
	public static final short[][] levelData = new short[26][];
	// per level: type, column, row, direction, role, group, variant of each map cell
	private static final short[][] cellData = new short[26][];
	/**
	 * Built by load, seven numbers per cell. Empty floor has no Cell, so cellAt returns null
	 * there.
	 */
	public static Cell[] cells = new Cell[0];
	/**
	 * The map size in tiles, one more than the largest column and row among the cells.
	 */
	private static int columns;
	private static int rows;

	public static int originX;
	public static int originY;
	public static byte mode;
	public static byte phase;
	/**
	 * activeKey is the action being held, -1 for none. resumeKey carries a held direction over a
	 * pause, and step puts it back.
	 */
	public static int activeKey = -1;
	public static int resumeKey = -1;
	/**
	 * The raw key code that set activeKey; 999999 is the no-key value of GameScreen.lastKey.
	 */
	private static int heldCode = 999999;
	/**
	 * Steps left before the round clock starts; startRound sets 24, one second at 24 steps a
	 * second.
	 */
	public static int pendingSteps;
	// dx and dy of the directions 0 left, 1 up, 2 right, 3 down (Cell cuts its half tiles so)
	public static final byte[][] spans = { { -1, 0, 1, 0 }, { 0, -1, 0, 1 } };
	public static final byte[] variantIcons = { 0, 0, 1, 2, 3, 4 };
	public static final byte[] variantTimers = { 0, 24, 24, 36, 36, 48 };
	/**
	 * The worth of one bag, by cell variant; variant 0 holds no loot.
	 */
	private static final int[] lootValues = { 0, 300, 700, 1200, 2000, 3500 };
	public static int frameCounter;
	public static int elapsed;
	/**
	 * Steps of the round: 24 make a second, and every second step lets members act.
	 */
	private static int ticks;

	// heists pulled off in this game
	public static int progress;
	/**
	 * savedProgress through savedLayoutSize are the snapshot startRound takes, so that a failed
	 * round can be retried.
	 */
	public static int savedProgress;
	public static final Vector deployedUnits = new Vector();
	public static final Vector savedDeployedUnits = new Vector();
	public static final byte[] savedLoadout = new byte[3];
	public static byte[] savedStateData;
	public static int savedStateSize;
	public static byte[] savedLayoutData;
	public static int savedLayoutSize;

	// per unit: weight of items carried, bags of loot
	public static final int[][] unitCapacity = { { 6, 2 }, { 8, 2 }, { 10, 3 }, { 5, 1 }, { 7, 2 } };
	public static int debt;
	// loot taken in this game: [0] its worth, [1..5] pieces of each kind
	public static final int[] results = new int[6];
	/**
	 * Entries 1 to 6 are copied from the level's intel prices; load does not set entry 0.
	 */
	public static final int[] pendingCosts = new int[7];
	public static Unit focusedUnit;

	/**
	 * Members still in the building, the boss first at the start; selected indexes into this list.
	 */
	private static final Vector inside = new Vector();
	private static int selected;
	/**
	 * The tallies of the current round, reset by startRound and read by finish.
	 */
	private static int banked;
	private static int caught;
	private static boolean bossCaught;
	private static int entranceColumn;
	private static int entranceRow;

	/** Reads the level table once the screen size is known. */
	public static void prepare() {
		// One tile more than fits, so a column or row shown in part at the edge is covered: a
		// width of 176 gives 12.
		tileColumns = width / 16 + 1;
		tileRows = height / 16 + 1;
		Vector lines = Assets.readLines("/levels.txt");
		for (int level = 0; level < 26; level++) {
			// Two lines per level, its numbers and then its cells, counted after readLines drops
			// blank and comment lines.
			levelData[level] = readNumbers((String) lines.elementAt(level * 2));
			cellData[level] = readNumbers((String) lines.elementAt(level * 2 + 1));
		}
	}

	private static short[] readNumbers(String line) {
		Vector numbers = new Vector();
		int start = 0;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end < 0) {
				end = line.length();
			}
			// Runs of spaces give empty pieces, which are skipped.
			if (end > start) {
				numbers.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		short[] out = new short[numbers.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = Short.parseShort((String) numbers.elementAt(i));
		}
		return out;
	}

	public static void load(int level) {
		// Levels are numbered from 1.
		short[] data = levelData[level - 1];
		for (int i = 1; i < pendingCosts.length; i++) {
			pendingCosts[i] = data[i];
		}
		debt = data[11];
		short[] c = cellData[level - 1];
		// Seven numbers per cell; numbers left over at the end are ignored.
		cells = new Cell[c.length / 7];
		columns = 0;
		rows = 0;
		for (int i = 0; i < cells.length; i++) {
			int k = i * 7;
			cells[i] = new Cell((byte) c[k], (byte) c[k + 1], (byte) c[k + 2], (byte) c[k + 3], (byte) c[k + 4], (byte) c[k + 5], (byte) c[k + 6]);
			columns = Math.max(columns, c[k + 1] + 1);
			rows = Math.max(rows, c[k + 2] + 1);
			// Type 6 is the entrance. If there are several, the last one is where the crew starts.
			if (c[k] == 6) {
				entranceColumn = c[k + 1];
				entranceRow = c[k + 2];
			}
		}
		mode = 0;
		phase = 0;
	}

	/** The map of the level (hideout node 1). */
	public static void openOverview() {
		Assets.loadImageGroup(3);
		mode = 0;
		phase = 0;
		originX = center(width, columns, 0, 0);
		// The top bar takes frameRects[28][3] pixels, so the map is fitted into the space under
		// it.
		originY = center(viewHeight - GameTables.frameRects[28][3], rows, 0, GameTables.frameRects[28][3]);
		GameScreen.screenState = 1;
	}

	/** The heist (hideout node 7): what is needed to retry is kept, then the van drives up. */
	public static void startRound() {
		// A retry must restore the progress, the gold and the boss's three item slots.
		savedProgress = progress;
		GameScreen.goldBackup = GameScreen.gold;
		Unit boss = GameScreen.units[0];
		System.arraycopy(boss.slots, 0, savedLoadout, 0, 3);
		savedDeployedUnits.removeAllElements();
		inside.removeAllElements();
		inside.addElement(boss);
		for (Enumeration e = deployedUnits.elements(); e.hasMoreElements();) {
			Unit unit = (Unit) e.nextElement();
			unit.applySlots();
			savedDeployedUnits.addElement(unit);
			inside.addElement(unit);
		}
		GameScreen.savedCaughtUnits.removeAllElements();
		for (Enumeration e = GameScreen.caughtUnits.elements(); e.hasMoreElements();) {
			GameScreen.savedCaughtUnits.addElement(e.nextElement());
		}
		// 14 ints: the 7 pendingCosts, the 6 results and the debt, in the order restoreState
		// expects.
		savedStateSize = pendingCosts.length + results.length + 1;
		savedStateData = new byte[savedStateSize * 4];
		int k = 0;
		for (int i = 0; i < pendingCosts.length; i++) {
			k = putInt(savedStateData, k, pendingCosts[i]);
		}
		for (int i = 0; i < results.length; i++) {
			k = putInt(savedStateData, k, results[i]);
		}
		putInt(savedStateData, k, debt);
		savedLayoutSize = cells.length;
		savedLayoutData = new byte[savedLayoutSize * 2];
		for (int i = 0; i < cells.length; i++) {
			// Each cell is reset before it is copied, so the layout kept is the fresh one, two
			// counters per cell.
			cells[i].reset(true);
			System.arraycopy(cells[i].counters, 0, savedLayoutData, i * 2, 2);
		}
		for (Enumeration e = inside.elements(); e.hasMoreElements();) {
			Unit unit = (Unit) e.nextElement();
			unit.clearState();
			// Everyone starts on the entrance tile.
			unit.stats[1] = entranceColumn;
			unit.stats[2] = entranceRow;
		}
		// The hideout and map art are freed and collected before the round's groups 4 to 6 are
		// loaded.
		Assets.images[2] = null;
		Assets.images[3] = null;
		System.gc();
		for (int group = 4; group <= 6; group++) {
			Assets.loadImageGroup(group);
		}
		selected = 0;
		banked = 0;
		caught = 0;
		bossCaught = false;
		ticks = 0;
		elapsed = 0;
		activeKey = -1;
		resumeKey = -1;
		// The round waits 24 steps, then shows hint 4.
		pendingSteps = 24;
		mode = 1;
		phase = 1;
		follow();
		GameScreen.menu.play(1, -1);
		GameScreen.screenState = 1;
	}

	private static int putInt(byte[] data, int k, int value) {
		// Big-endian: 4000 is stored as 0, 0, 15, -96.
		for (int shift = 24; shift >= 0; shift -= 8) {
			data[k++] = (byte) (value >> shift);
		}
		return k;
	}

	private static int getInt(byte[] data, int k) {
		// Masking with 0xff undoes the sign of each byte, so -96 reads back as 160 and the four
		// bytes above give 4000 again.
		return (data[k] & 0xff) << 24 | (data[k + 1] & 0xff) << 16 | (data[k + 2] & 0xff) << 8 | data[k + 3] & 0xff;
	}

	/** Intel, loot taken and debt as they were before the round. */
	public static void restoreState(byte[] data, int size) {
		for (int i = 0; i < size; i++) {
			int value = getInt(data, i * 4);
			// Values are laid out as startRound wrote them: indexes 0 to 6 go to pendingCosts, 7
			// to 12 to results, and the rest to debt.
			if (i < pendingCosts.length) {
				pendingCosts[i] = value;
			} else if (i < pendingCosts.length + results.length) {
				results[i - pendingCosts.length] = value;
			} else {
				debt = value;
			}
		}
	}

	/** The map cells as they were before the round. */
	public static void restoreLayout(byte[] data, int size) {
		// Stops at the shorter of the saved data and the current cells.
		for (int i = 0; i < size && i < cells.length; i++) {
			cells[i].reset(true);
			System.arraycopy(data, i * 2, cells[i].counters, 0, 2);
		}
		mode = 0;
		phase = 0;
	}

	// ---- the round ----

	public static void step() {
		if (mode != 1 || phase != 1) {
			return;
		}
		// the direction held: kept over a pause, dropped when its key is let go
		if (resumeKey != -1) {
			activeKey = resumeKey;
			// lastKey is set to the held code, so the check below keeps the direction.
			GameScreen.lastKey = heldCode;
			resumeKey = -1;
		}
		if (GameScreen.lastKey != heldCode) {
			activeKey = -1;
		}
		// Nothing moves or counts until the opening delay has run out.
		if (pendingSteps > 0) {
			if (--pendingSteps == 0) {
				GameScreen.showHintOnce((byte) 4, (byte) -1, (byte) 0, false);
			}
			return;
		}
		ticks++;
		if (ticks % 24 == 0) {
			second();
		}
		if (ticks % 2 == 0) {
			act();
			watch();
		}
		// Checked every step, so the round ends as soon as the last member leaves or is caught.
		if (inside.isEmpty()) {
			finish();
		}
	}

	private static void second() {
		elapsed++;
		// levelData[level][0] is the time limit in seconds; sound 2 plays when 10 seconds are
		// left.
		int left = levelData[GameScreen.currentLevel - 1][0] - elapsed;
		if (left == 10) {
			GameScreen.menu.play(2, -1);
		}
		if (left <= 0) {
			// arrest takes each member out of inside through leave, so the loop ends once everyone
			// is caught.
			while (!inside.isEmpty()) {
				arrest((Unit) inside.elementAt(0), null);
			}
			return;
		}
		for (int i = 0; i < cells.length; i++) {
			Cell cell = cells[i];
			// A loot cell gives one unit a second once its lock counter is at 0 and a member,
			// stored in flagA as id + 1, has touched it.
			if (cell.variant > 0 && cell.counters[0] <= 0 && cell.counters[1] > 0 && cell.flagA > 0) {
				Unit unit = GameScreen.units[cell.flagA - 1];
				// Free bags: the member's bag capacity, plus a bonus when carrying item 114, minus
				// the bags already held in stats[3].
				int room = unitCapacity[unit.id][1] + (carries(unit, 114) ? Unit.bonusTable[0][10] : 0) - unit.stats[3];
				// Earlier units always count down, but the last one is taken only while the member
				// is inside and has room, so the cell waits at 1 until then.
				if (cell.counters[1] > 1 || inside.contains(unit) && room > 0) {
					cell.counters[1]--;
				}
				if (cell.counters[1] == 0) {
					// The member gets one bag worth lootValues of the variant (1200 for variant
					// 3), added to stats[4] and to the game's results.
					unit.stats[3]++;
					unit.stats[4] += lootValues[cell.variant];
					results[cell.variant]++;
					results[0] += lootValues[cell.variant];
					GameScreen.menu.play(7, 1);
					GameScreen.showHintOnce((byte) 6, (byte) -1, (byte) 0, false);
				}
			}
		}
	}

	private static boolean carries(Unit unit, int item) {
		return unit.slots[0] == item || unit.slots[1] == item || unit.slots[2] == item;
	}

	/** The selected member walks, or works on what stands in the way, while a direction is held. */
	private static void act() {
		if (inside.isEmpty()) {
			return;
		}
		// Action 4 is left, 2 up, 5 right and 3 down, giving the direction index used by spans.
		int direction = activeKey == 4 ? 0 : activeKey == 2 ? 1 : activeKey == 5 ? 2 : activeKey == 3 ? 3 : -1;
		if (direction < 0) {
			return;
		}
		Unit unit = (Unit) inside.elementAt(selected);
		int column = unit.stats[1] + spans[0][direction];
		int row = unit.stats[2] + spans[1][direction];
		// A step off the map does nothing.
		if (column < 0 || row < 0 || column >= columns || row >= rows) {
			return;
		}
		Cell cell = cellAt(column, row);
		// Anything that blocks stops the step, except the entrance, which is walked onto.
		if (cell != null && cell.type != 6 && blocks(cell)) {
			if (workable(cell)) {
				// Each working step lowers the lock counter by 1 plus the member's bonus for this
				// cell type, never below 0.
				cell.counters[0] = (byte) Math.max(0, cell.counters[0] - 1 - unit.bonus(cell.type));
			}
			// whoever works on it, or takes over the loot, is the one it goes to
			cell.flagA = (short) (unit.id + 1);
			return;
		}
		// act runs only on even ticks, so with the divisor 6 a member steps every 6 ticks, four
		// times a second; carrying item 113 lowers the divisor.
		if (ticks % (6 - (carries(unit, 113) ? Unit.bonusTable[0][9] : 0)) != 0) {
			return;
		}
		unit.stats[1] = column;
		unit.stats[2] = row;
		if (cell != null && cell.type == 6) {
			// out through the entrance: the loot is banked
			banked += unit.stats[4];
			leave(unit);
		}
		follow();
	}

	private static boolean blocks(Cell cell) {
		// A cell blocks while it can be worked on, while it is solid (flag bit 5) and not type 9,
		// or while it still holds loot.
		return workable(cell) || Assets.hasTileFlag(GameTables.tileFlags[cell.type][5], (byte) 5) && cell.type != 9
				|| cell.variant > 0 && cell.counters[1] > 0;
	}

	private static boolean workable(Cell cell) {
		// Type 9 is the only solid kind that can be worked. Once its counter is 0 it is no longer
		// workable, and it stops blocking unless it holds loot.
		return cell.counters[0] > 0 && cell.type != 6
				&& (cell.type == 9 || !Assets.hasTileFlag(GameTables.tileFlags[cell.type][5], (byte) 5));
	}

	private static Cell cellAt(int column, int row) {
		// A linear search; empty floor has no cell and gives null.
		for (int i = 0; i < cells.length; i++) {
			if (cells[i].column == column && cells[i].row == row) {
				return cells[i];
			}
		}
		return null;
	}

	/** Whoever stands in the line of an active watcher is caught. */
	private static void watch() {
		for (int i = 0; i < cells.length; i++) {
			Cell cell = cells[i];
			// tileFlags[type][6] is how many cells ahead a watcher sees, and 0 means it does not
			// watch. A watcher worked down to 0 is off.
			int range = GameTables.tileFlags[cell.type][6];
			// doors and containers (flag 1) do not watch
			if (range <= 0 || !workable(cell) || Assets.hasTileFlag(GameTables.tileFlags[cell.type][5], (byte) 1)) {
				continue;
			}
			int column = cell.column;
			int row = cell.row;
			for (int k = 0; k < range; k++) {
				column += spans[0][cell.direction];
				row += spans[1][cell.direction];
				Cell other = cellAt(column, row);
				// A blocking cell ends the line of sight before anyone standing on it is seen.
				if (other != null && other.type != 6 && blocks(other)) {
					break;
				}
				// Runs backwards because arrest removes the member from inside.
				for (int m = inside.size() - 1; m >= 0; m--) {
					Unit unit = (Unit) inside.elementAt(m);
					if (unit.stats[1] == column && unit.stats[2] == row) {
						arrest(unit, cell);
					}
				}
			}
		}
	}

	private static void arrest(Unit unit, Cell cell) {
		if (cell != null) {
			// The watching cell records the caught member as id + 1.
			cell.flagB = (short) (unit.id + 1);
		}
		unit.setDeployed(false);
		// The boss is not put on the caught list; catching the boss only sets bossCaught for
		// finish.
		if (unit.id == 0) {
			bossCaught = true;
		} else {
			GameScreen.caughtUnits.addElement(unit);
			deployedUnits.removeElement(unit);
			caught++;
		}
		GameScreen.menu.play(6, 1);
		leave(unit);
	}

	/** Out of the round; whatever loot the member still carries stays behind. */
	private static void leave(Unit unit) {
		unit.stats[3] = 0;
		unit.stats[4] = 0;
		// selected keeps pointing at the same member when someone before it leaves, and it wraps
		// to 0 when the last member leaves while selected. With [A, B, C] and C selected, A
		// leaving keeps C selected, now at index 1.
		int k = inside.indexOf(unit);
		inside.removeElement(unit);
		if (k < selected) {
			selected--;
		} else if (selected >= inside.size()) {
			selected = 0;
		}
	}

	/** Back to the hideout, where the outcome is shown. */
	private static void finish() {
		// Only loot walked out through the entrance counts, and a heist adds to progress only when
		// something was banked.
		GameScreen.gold += banked;
		if (banked > 0) {
			progress++;
		}
		for (int i = 0; i < cells.length; i++) {
			// Who worked each cell is forgotten.
			cells[i].flagA = 0;
		}
		mode = 0;
		phase = 0;
		activeKey = -1;
		GameScreen.menu.stop();
		// The outcome goes in this order: the boss caught (text 153), else any member caught
		// (152), else 151 with loot or 150 without.
		if (bossCaught) {
			GameScreen.pendingAction = 153;
			GameScreen.pendingArgs = null;
		} else if (caught > 0) {
			GameScreen.pendingAction = 152;
			GameScreen.pendingArgs = new Object[] { new Integer(banked) };
		} else {
			GameScreen.pendingAction = banked > 0 ? (short) 151 : (short) 150;
			GameScreen.pendingArgs = new Object[] { new Integer(banked), new Integer(progress) };
		}
		GameScreen.pendingTransition = 3;
	}

	/** Keeps the selected member in view. */
	private static void follow() {
		if (inside.isEmpty()) {
			return;
		}
		Unit unit = (Unit) inside.elementAt(selected);
		int top = GameTables.frameRects[28][3];
		// The view is centred on the member's tile, with the top bar's pixels left above the map.
		originX = center(width, columns, unit.stats[1], 0);
		originY = center(viewHeight - top, rows, unit.stats[2], top);
	}

	private static int center(int view, int count, int at, int from) {
		// A map that fits is centred: a view of 176 and 8 columns give an offset of (176 - 128) /
		// 2 = 24.
		if (count * 16 <= view) {
			return from + (view - count * 16 >> 1);
		}
		// Otherwise the tile at is centred, but the map's edges stay on screen: a view of 176, 20
		// columns and tile 15 give 88 - 240 - 8 = -160, held at 176 - 320 = -144.
		return from + Math.max(view - count * 16, Math.min(0, (view >> 1) - at * 16 - 8));
	}

	public static void updateAnimations() {
		if (frameCounter > 0) {
			frameCounter--;
		}
	}

	// ---- keys ----

	public static void handleKey() {
		// 999999 means no key is waiting.
		if (GameScreen.lastKey == 999999) {
			return;
		}
		int action = screen.mapKeyCode(GameScreen.lastKey);
		// On the overview the action is stored for processInput.
		if (phase == 0) {
			activeKey = action;
			return;
		}
		if (action >= 2 && action <= 5) {
			activeKey = action;
			// The raw code is kept so step can tell when this key is no longer the last one.
			heldCode = GameScreen.lastKey;
		} else if (action == 10 && !inside.isEmpty()) {
			// Action 10 moves the selection to the next member inside and recentres the view.
			selected = (selected + 1) % inside.size();
			follow();
		} else if (action == 12) {
			// The key is used up and movement stopped before dialog 7 opens with choices 209 and
			// 257.
			GameScreen.lastKey = 999999;
			activeKey = -1;
			GameScreen.showDialog((byte) 7, null, new short[] { 209, 257 }, Assets.getText((short) 138), (byte) 2);
		}
	}

	/** The overview: arrows scroll, back or fire returns to the hideout. */
	public static void processInput() {
		// Action 4 shifts the map 16 pixels right, showing more of its left side; each press
		// scrolls one tile.
		int dx = activeKey == 4 ? 16 : activeKey == 5 ? -16 : 0;
		int dy = activeKey == 2 ? 16 : activeKey == 3 ? -16 : 0;
		int top = GameTables.frameRects[28][3];
		// A map that fits is not scrolled; otherwise the origin is clamped so the map's edges stay
		// in view.
		if (columns * 16 > width) {
			originX = Math.max(width - columns * 16, Math.min(0, originX + dx));
		}
		if (rows * 16 > viewHeight - top) {
			originY = Math.max(viewHeight - rows * 16, Math.min(top, originY + dy));
		}
		// Actions 1, 10 and 12 or above leave the overview.
		if (activeKey == 10 || activeKey >= 12 || activeKey == 1) {
			GameScreen.pendingTransition = 3;
		}
		// Each key is handled once, so scrolling takes one press per tile.
		activeKey = -1;
		GameScreen.lastKey = 999999;
	}

	/** Dialogs opened from the round: help, or calling the job off (the crew runs, loot left behind). */
	public static boolean handleDialogResult() {
		if (ItemMenu.screenId == 7 && ItemMenu.result instanceof Short) {
			// Choice 209 opens help and returns true. Any other choice empties the building
			// through leave, which drops carried loot, and the next step then ends the round with
			// what was banked.
			if (((Short) ItemMenu.result).shortValue() == 209) {
				GameScreen.showTextDialog((byte) 0, null, (short) 8, null, new short[] { 126 }, (short) 135);
				return true;
			}
			while (!inside.isEmpty()) {
				leave((Unit) inside.elementAt(0));
			}
		}
		return false;
	}

	// ---- drawing ----

	public static void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (mode == 1) {
			g.setColor(0x4a4a4a);
			g.fillRect(originX, originY, columns * 16, rows * 16);
		}
		for (int i = 0; i < cells.length; i++) {
			cells[i].draw(g);
			// The clip is reset after each cell, so the next cell starts from the full view.
			g.setClip(0, 0, width, height);
		}
		if (mode == 1) {
			paintRound(g);
		}
		int top = GameTables.frameRects[28][3];
		Assets.drawBox(g, 0, 0, width, top, true, 0x202020);
		// Time left is passed as minutes and as the tens and ones of seconds, with the banked loot
		// fourth: 75 seconds gives 1, 1 and 5.
		int left = Math.max(0, levelData[GameScreen.currentLevel - 1][0] - elapsed);
		short[] title = mode == 0 ? Assets.getText((short) 139)
				: Assets.formatText((short) 142, new Object[] { new Integer(left / 60),
						new Integer(left % 60 / 10), new Integer(left % 10), new Integer(banked) });
		Assets.drawText(g, title, 2, top - Assets.fontHeight >> 1);
		// Soft key 127 is drawn in both modes.
		ItemMenu.commandKeys = new short[] { 127 };
		ItemMenu.drawSoftKeys(g);
	}

	private static void paintRound(Graphics g) {
		for (int i = 0; i < cells.length; i++) {
			Cell cell = cells[i];
			// A cell is marked while a member is working its lock (sprite 120) or while its loot
			// is being emptied (sprite 8).
			boolean working = cell.flagA > 0 && workable(cell);
			boolean counting = cell.variant > 0 && cell.counters[0] <= 0 && cell.counters[1] > 0 && cell.flagA > 0;
			if (working || counting) {
				g.translate(originX + cell.column * 16, originY + cell.row * 16);
				cell.drawProgress(g, working ? (byte) 120 : (byte) 8, working);
				// Subtracting the current translation puts the origin back at 0, 0.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, width, height);
			}
		}
		for (int i = 0; i < inside.size(); i++) {
			Unit unit = (Unit) inside.elementAt(i);
			int x = originX + unit.stats[1] * 16;
			int y = originY + unit.stats[2] * 16;
			Assets.drawSprite(g, (byte) 0, unit.id, x, y);
			// Each member's id is written over its sprite.
			Assets.drawString(g, String.valueOf(unit.id), x + 4, y + 2);
			// The selected member gets a marker above and a white frame.
			if (i == selected) {
				Assets.drawSprite(g, (byte) 17, 0, x + 4, y - 8);
				Assets.drawHighlight(g, x, y, 16, 16, false, -1, 0xffffff, 0xffffff);
			}
		}
	}

	/** The hideout panel of the member under the hand: portrait, name, load and items. */
	public static void drawUnitPanel(Graphics g, boolean framed) {
		if (focusedUnit == null) {
			return;
		}
		int x = 2;
		int y = GameTables.frameRects[28][3] + 2;
		// The width fits the portrait, three item cells 18 pixels apart and margins.
		int w = GameTables.frameRects[5][2] + 3 * 18 + 6;
		int h = GameTables.frameRects[5][3] + Assets.fontHeight + 6;
		if (framed) {
			Assets.drawBox(g, x, y, w, h, true, 0x202020);
			Assets.drawBox(g, x, y, w, h, false, 11446175);
		}
		Assets.drawSprite(g, (byte) 5, focusedUnit.id, x + 2, y + 2);
		for (int slot = 0; slot < 3; slot++) {
			int cellX = x + GameTables.frameRects[5][2] + 4 + slot * 18;
			Assets.drawBox(g, cellX, y + 2, 16, 16, false, 11446175);
			// Item 116 marks an empty slot.
			if (focusedUnit.slots[slot] != 116) {
				Assets.drawSprite(g, (byte) 8, GameScreen.levelCosts[GameScreen.toUnitIndex(focusedUnit.slots[slot])][2], cellX, y + 2);
			}
		}
		// Text 41 + id is the member's name; the load is shown against the weight limit from
		// unitCapacity.
		Assets.drawText(g, Assets.formatText((short) 262, new Object[] { new Short((short) (41 + focusedUnit.id)),
				new Integer(focusedUnit.load), new Integer(unitCapacity[focusedUnit.id][0]) }), x + 2, y + h - Assets.fontHeight - 2);
	}

	public static short itemCode(int index) {
		// itemCode(9) is 113 and itemCode(10) is 114, the items that act checks for step timing
		// and second checks for bag room.
		return (short) (104 + index);
	}
}
