/*
 * Runs the game's main canvas. A dedicated thread loops about every 60 ms: it advances shared
 * animation counters, ticks whichever screen screenState selects and repaints, and key events are
 * routed by the same state. screenState is -1 when paused, 0 for the intro and menu backdrop, 1
 * for a level, 2 for a dialog, 3 for the hideout, 4 for the score table and 5 while waiting for a
 * resize. A dialog is built by filling ItemMenu's static fields and calling openDialog, which
 * remembers the screen to return to in fallbackState; resolveDialog later hands the result to that
 * screen's handler. Larger switches are queued in pendingTransition, drawn first as a banner by
 * drawPending and carried out on the next frame by processPendingTransition.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static, so static helpers reach instance methods such as updateCommands and
 * initGame through the instance field that startGame sets.
 */
public final class GameScreen extends GameScreen2 implements CommandListener, Runnable {
	/**
	 * When true, initGame registers this canvas as its own command listener, and updateCommands
	 * swaps the soft commands on each screen change.
	 */
	public static boolean useCommands;

	/**
	 * Position within the 500 ms timer cycle, 0 to 11, derived from frameTimer in updateFrame.
	 */
	public static byte animFrame;

	/**
	 * Counts changes of animFrame and wraps at 12; each wrap advances animStep.
	 */
	public static byte frameTick;

	/**
	 * The animFrame seen on the previous update; per-frame logic runs only when the new value
	 * differs.
	 */
	private static byte lastAnimFrame;

	/**
	 * Counts frame changes and wraps back to 1 after 24; values above 12 mark the visible half of
	 * every blink.
	 */
	public static byte animCycle;

	/**
	 * Advances once per 12 frame changes and wraps to 1 after passing 12; moveRecordCursor and
	 * tickRecords reset it to pace key repeat.
	 */
	public static byte animStep;

	/**
	 * Milliseconds accumulated since the cycle began; reset to 0 once it exceeds 500.
	 */
	public static int frameTimer;

	/**
	 * Set by initGame when save slot 1 or 2 exists; it decides whether New Game first offers to
	 * continue.
	 */
	public static boolean hasSaves;

	/**
	 * True while loadAssetGroup swaps images; drawFrame paints nothing meanwhile.
	 */
	public static boolean busy;

	/**
	 * Starts at -2 so that startGame, seeing no paused state, begins with the intro (0).
	 */
	public static byte screenState = -2;

	/**
	 * State to resume after a pause, and to restore when a size change ends state 5.
	 */
	private static byte prevScreenState = -1;

	/**
	 * Screen a dialog returns to; resolveDialog also uses it to choose the result handler (0 menu,
	 * 1 level, 3 hideout).
	 */
	public static byte fallbackState;

	/**
	 * Set while drawRecords or drawHideout paint; the run loop does no updates while it is true,
	 * and pauseGame clears it.
	 */
	public static boolean rendering;

	public static Command secondaryCommand;

	public static Command backCommand;

	/**
	 * Only used here to end the application from the exit item and the link dialogs.
	 */
	public static MM midlet;

	/**
	 * The run loop keeps going only while the running thread is the one stored here, so replacing
	 * or clearing it stops an older loop.
	 */
	private static Thread gameThread;

	private static boolean running;

	/**
	 * Set true on start and cleared when the player exits or returns to the menu.
	 */
	public static boolean alive;

	public static Menu menu;

	/**
	 * 0, 1 and 2 come from the difficulty dialog; -1 (item 201) starts at level 1 with 50 gold and
	 * ends after level 6. Values above 0 enable retry counting.
	 */
	public static byte difficulty;

	/**
	 * Forces drawHideoutBackground to repaint the whole off-screen buffer on its next call.
	 */
	public static boolean redrawNeeded = true;

	/**
	 * Forces drawRecords to rebuild the buffered table; it is cleared after that rebuild.
	 */
	public static boolean menuDirty = true;

	/**
	 * Requests a redraw of the unit panel when the cursor rests on a unit node.
	 */
	public static boolean mapDirty;

	/**
	 * Requests a redraw of the equipment grid into the buffer.
	 */
	public static boolean pendingRedraw;

	/**
	 * True while the equipment grid is open for selectedUnit; cursor keys then move over grid
	 * cells instead of hideout nodes.
	 */
	public static boolean equipping;

	public static boolean showCursor;

	/**
	 * Grid selection: the column wraps within 0 to 5 and the row within 0 to unitCount - 1.
	 */
	private static int selCol;

	private static int selRow;

	private static int gridOriginX;

	private static int gridOriginY;

	/**
	 * Extra horizontal gap per grid cell, from -1 to 3 depending on screen width.
	 */
	private static int gridOffsetX;

	/**
	 * Extra vertical gap per grid row, from 0 to 3 depending on screen height.
	 */
	private static int cursorAnimX;

	private static int infoX;

	private static int infoY;

	private static int infoWidth;

	/**
	 * Counts hideout ticks where animFrame is 0, roughly twice a second; a ticker in state -2
	 * starts scrolling after more than 3.
	 */
	private static int idleTicks;

	public static Unit selectedUnit;

	/**
	 * 999999 means no key is held; handlers reset it to this value to consume a press.
	 */
	public static int lastKey = 999999;

	/**
	 * Set to 999999 whenever a key code is mapped.
	 */
	public static int idleTimer = 999999;

	/**
	 * Index into Level.pendingCosts chosen in dialog 20 and charged in dialog 26.
	 */
	private static int selectedItem;

	/**
	 * Element 0 holds five names as glyph arrays and element 1 the matching five int scores,
	 * highest first.
	 */
	private static Vector recordTable = new Vector();

	/**
	 * Row of the score table being edited, or -1. A value above -1 on entry to openRecords asks it
	 * to insert the current gold.
	 */
	public static int selectedRow;

	/**
	 * Character position being edited, kept within 0 to 4.
	 */
	private static int selectedCol;

	/**
	 * Adds item 216, the score upload, to the records menu.
	 */
	public static boolean hasExtra = false;

	/**
	 * For each of the nine hideout nodes, the node reached in moveCursor directions 0 to 3. For
	 * example, direction 1 from node 0 leads to node 7.
	 */
	private static final byte[][] nodeNeighbors = { { 2, 7, 4, 0 },
			{ 8, 1, 1, 5 }, { 2, 4, 8, 0 }, { 2, 5, 8, 4 }, { 2, 6, 3, 0 },
			{ 3, 6, 1, 6 }, { 4, 7, 5, 7 }, { 0, 7, 6, 7 }, { 8, 1, 8, 2 } };

	/**
	 * Rows serve nodes 3 to 6 and hold that same node in every direction, so when a unit node is
	 * unavailable the repeated moveCursor call steps past it in the same direction.
	 */
	private static final byte[][] fallbackNeighbors = { { 3, 3, 3, 3 },
			{ 4, 4, 4, 4 }, { 5, 5, 5, 5 }, { 6, 6, 6, 6 } };

	/**
	 * The drawn cursor position; tickHideout eases it toward targetX and targetY.
	 */
	public static int cursorX;

	public static int cursorY;

	public static int targetX = cursorX;

	public static int targetY = cursorY;

	/**
	 * Current hideout node, 0 to 8; it indexes paletteEntries for the node's screen position and
	 * ticker text, and nodeNeighbors for moves.
	 */
	public static byte cursorNode;

	/**
	 * Centring offsets of the hideout picture, computed at intro step 10 and added once into the
	 * node and sprite coordinate tables.
	 */
	public static int offsetX;

	public static int offsetY;

	public static final Unit[] units = new Unit[5];

	/**
	 * Units that have been caught; they are hidden from the hideout and can be bailed out for
	 * stats[0] * 1000 gold.
	 */
	public static final Vector caughtUnits = new Vector();

	/**
	 * Snapshot of caughtUnits restored by restartLevel; dialogs 11 and 31 compare sizes with it to
	 * detect new catches.
	 */
	public static final Vector savedCaughtUnits = new Vector();

	/**
	 * 1-based level number; Level.levelData rows are read at currentLevel - 1.
	 */
	public static byte currentLevel = -1;

	/**
	 * One row per equipment item: price in gold, load it adds to a unit, and sprite frame. Rows
	 * are reached through toUnitIndex(code), so code 104 is row 0.
	 */
	public static final short[][] levelCosts = { { 150, 1, 0 },
			{ 100, 3, 1 }, { 400, 5, 2 }, { 200, 2, 3 }, { 800, 3, 4 },
			{ 500, 2, 5 }, { 50, 1, 6 }, { 300, 1, 7 }, { 250, 1, 8 },
			{ 200, 1, 9 }, { 300, 2, 10 }, { 1500, 4, 11 } };

	/**
	 * Number of grid rows: 12 items at six per row gives 2.
	 */
	private static final int unitCount = levelCosts.length / 6;

	/**
	 * Item code shown in each grid cell, indexed [column][row]; 116 marks an empty cell, the same
	 * code used for an empty unit slot.
	 */
	private static final byte[][] gridCells = new byte[6][unitCount];

	public static int gold = 4000;

	/**
	 * Gold at the start of the current level; restartLevel restores it and startNextLevel
	 * refreshes it.
	 */
	public static int goldBackup = 4000;

	/**
	 * Event that tickHideout turns into a dialog on its next tick, -1 when none; 2 chains into 9
	 * so a hint is followed by the briefing.
	 */
	public static short pendingAction;

	public static Object[] pendingArgs;

	private static byte activeUnitIndex;

	private static int barX;

	private static int barY;

	private static int barWidth;

	/**
	 * Glyphs of the scrolling ticker text; null hides it. openDialog and cursor moves clear it.
	 */
	public static short[] pathSteps;

	private static int pathX;

	private static int pathY;

	private static int pathLen;

	/**
	 * Ticker mode: -2 waits for idleTicks, -1 scrolls until the text's end is visible and then
	 * stops, and a positive value counts full passes left before the ticker clears.
	 */
	public static byte pathState;

	/**
	 * Current x of the ticker text's left edge, moved one pixel left per frame.
	 */
	public static int pathPos;

	/**
	 * Retries for a failed level; reset to 3 per level unless difficulty is 2.
	 */
	public static byte retriesLeft = 3;

	/**
	 * Copy of the selected unit's three slots taken when equipping starts; endEquipping compares
	 * against it.
	 */
	private static final byte[] unitMask = new byte[3];

	/**
	 * Intro state machine. Even steps are advanced by runIntroStep during updates and odd ones by
	 * drawIntro when painted, so loading work and progress drawing alternate.
	 */
	public static byte introStep = 0;

	public static int screenW;

	public static int screenH;

	/**
	 * 0 for none, 1 opens the level overview, 2 starts a round, 3 enters the hideout and 4 uploads
	 * scores and shows the table.
	 */
	public static byte pendingTransition = 0;

	/**
	 * Set once drawPending has painted the wait banner; processPendingTransition waits for it so
	 * the banner is on screen before the blocking work begins.
	 */
	private static boolean commandsShown;

	/**
	 * Persistent flags: [0] music, [1] effects, and the rest one-time hints, including one per
	 * hideout node at 7 + cursorNode. Stored one byte each in the option record store.
	 */
	public static final boolean[] optionFlags = { false, false, true, false,
			false, false, false, false, false, false, false, false, false,
			false, false, false };

	/**
	 * Toggled by action 13 in the hideout; the bubble and the node ticker are drawn only while it
	 * is true (or while equipping).
	 */
	public static boolean hintShown;

	private static Image splashImage;

	private static boolean firstRun;

	private static GameScreen instance;

	/**
	 * Canvas width parsed from text 276; when set and different from the actual width, run parks
	 * the game in state 5 until sizeChanged.
	 */
	private static int requestedWidth = -1;

	/**
	 * Remainder of the 60 ms frame budget, at least 1 ms.
	 */
	public long sleepMillis;

	public Image topImage;

	public Image bottomImage;

	public int bgColor;

	public boolean centered;

	private static int listTopY;

	private static int listRowY;

	/**
	 * While true, keyPressed ignores input so a key cannot land mid-transition.
	 */
	private static boolean inTransition = false;

	/**
	 * Called from showNotify. The running check keeps a second loop thread from starting.
	 */
	public final void startGame() {
		if (running) {
			return;
		}
		alive = true;
		instance = this;
		// After a pause, resume the saved screen; otherwise begin the intro.
		if (screenState == -1) {
			screenState = prevScreenState;
		} else {
			screenState = 0;
		}
		// The old thread, if any, sees its reference replaced and leaves the loop.
		gameThread = null;
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
		System.gc();
	}

	/**
	 * Called from hideNotify. Stops the loop and music but keeps the menu for a later startGame.
	 */
	public static void pauseGame() {
		if (screenState == -1) {
			return;
		}
		// A key held during level phase 1 is parked in resumeKey and released, so it is not
		// treated as still down after resuming.
		if (screenState == 1 && Level.phase == 1) {
			Level.resumeKey = Level.activeKey;
			Level.activeKey = -1;
			lastKey = 999999;
		}
		// Remembered so startGame can return to the same screen.
		prevScreenState = screenState;
		running = false;
		screenState = -1;
		rendering = false;
		if (menu != null) {
			menu.stop();
		}
		System.gc();
	}

	/**
	 * Unlike pauseGame this releases the music menu and drops it, so initMenu must run again
	 * before the next play.
	 */
	public static void destroyGame() {
		prevScreenState = screenState;
		running = false;
		screenState = -1;
		if (menu != null) {
			menu.release();
		}
		gameThread = null;
		menu = null;
		System.gc();
	}

	/**
	 * Runs once, at intro step 22. Options must be loaded before the music and effect switches are
	 * copied from them.
	 */
	private void initGame() {
		cursorNode = 0;
		loadRecordStore();
		Menu.musicEnabled = optionFlags[0];
		Menu.effectsEnabled = optionFlags[1];
		// Slots 1 and 2 are the only save slots checked.
		for (byte idx = 1; idx <= 2; idx++) {
			hasSaves = hasSaves || Assets.hasSave(idx);
		}
		if (useCommands) {
			this.setCommandListener(this);
		}
		initMenu();
		ItemMenu.owner = this;
		Level.screen = this;
		for (byte idx = 0; idx < 5; idx++) {
			units[idx] = new Unit(idx);
		}
		refreshPath();
	}

	/**
	 * Eight MIDI tracks; the indices given to menu.play pick among them.
	 */
	private static void initMenu() {
		menu = new Menu(new String[] { "/m0.mid", "/m1.mid", "/m2.mid",
				"/m3.mid", "/m4.mid", "/m5.mid", "/m6.mid", "/m7.mid" });
		menu.configure(GameScreen2.frameCounter);
	}

	/**
	 * Dispatches painting by screen; the ticker and the transition banner are drawn last so they
	 * overlay every screen.
	 */
	public final void drawFrame(Graphics g) {
		if (g == null) {
			return;
		}
		if (screenState == -1) {
			return;
		}
		// No painting while image groups are being swapped in loadAssetGroup.
		if (busy) {
			return;
		}
		switch (screenState) {
		case 0:
			drawIntro(g);
			break;
		case 1:
			Level.paint(g);
			drawCursor(g);
			break;
		case 2:
			// Dialogs are composed through the shared level buffer and then copied to the screen.
			ItemMenu.paint(Level.bufferGraphics, g);
			break;
		case 3:
			drawHideout(g);
			drawCursor(g);
			break;
		case 4:
			drawRecords(g);
			break;
		case 5:
			g.setColor(192, 192, 192);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			if (splashImage != null) {
				g.drawImage(splashImage, this.getWidth() >> 1, this
						.getHeight() >> 1, 3);
			}
			break;
		default:
			break;
		}
		// drawPending must run after the screen so its banner sits on top and its commandsShown
		// flag marks it as shown.
		drawPath(g);
		drawPending(g);
	}

	/**
	 * Shows the soft-key hint icon only while the cursor rests on its target and during the
	 * visible half of the blink.
	 */
	private static void drawCursor(Graphics g) {
		if (showCursor && !equipping && cursorX == targetX
				&& cursorY == targetY && animCycle > 12) {
			ItemMenu
					.drawSoftKeyIcon(g, Level.width
							- GameTables.frameRects[38][2] - 2, screenH
							- GameTables.frameRects[9][3]
							+ ItemMenu.halfBarHeight, 2, 5);
		}
	}

	/**
	 * Game loop: a resize check, one update, one repaint, then sleep for what is left of a 60 ms
	 * frame.
	 */
	public final void run() {
		long lastTime = System.currentTimeMillis();
		while (running && Thread.currentThread() == gameThread) {
			// While a paint is in progress, the loop skips its work and checks again at once.
			if (rendering) {
				continue;
			}
			// On a width mismatch, the current screen is saved and the game waits in state 5 with
			// a splash until sizeChanged restores it.
			if (requestedWidth != -1 && requestedWidth != this.getWidth()
					&& screenState != 5) {
				prevScreenState = screenState;
				if (screenState == 1 && Level.phase == 1) {
					Level.resumeKey = Level.activeKey;
					Level.activeKey = -1;
					lastKey = 999999;
				}
				screenState = 5;
				try {
					splashImage = Assets.loadImage("");
				} catch (IOException ignored) {
				}
			}
			// lastTime was taken after the previous update, so the elapsed time fed in covers the
			// last repaint and sleep.
			updateFrame(lastTime);
			lastTime = System.currentTimeMillis();
			this.repaintFrame();
			// Example: if repaint took 20 ms, the loop sleeps 40 ms; if it took 70 ms, the
			// negative result becomes 1 ms.
			sleepMillis = 60L - (System.currentTimeMillis() - lastTime);
			if (sleepMillis < 0L) {
				sleepMillis = 1L;
			}
			sleepFor(sleepMillis);
		}
	}

	/**
	 * Interruptions are ignored; the sleep just ends early.
	 */
	public static void sleepFor(long millis) {
		try {
			Thread.sleep(millis);
			return;
		} catch (InterruptedException ignored) {
			return;
		}
	}

	/**
	 * Advances the timers, and on each change of animFrame runs one tick of the current screen
	 * plus ticker and transition handling.
	 */
	private void updateFrame(long lastTime) {
		frameTimer = (int) (frameTimer + (System.currentTimeMillis() - lastTime));
		// Example: 480 ms plus a 60 ms frame gives 540, which restarts the cycle at 0.
		if (frameTimer > 500) {
			frameTimer = 0;
		}
		// Example: frameTimer 250 gives 12 * 250 / 500 = 6; exactly 500 would give 12, which is
		// capped to 11.
		animFrame = (byte) Math.min(12 * frameTimer / 500, 11);
		// Screen logic runs at most 12 times per 500 ms cycle, however fast the loop spins.
		if (lastAnimFrame != animFrame) {
			lastAnimFrame = animFrame;
			if (++frameTick >= 12) {
				frameTick = 0;
				if (animStep++ >= 12) {
					animStep = 1;
				}
			}
			if (animCycle++ >= 24) {
				animCycle = 1;
			}
			// Only these four screens have per-tick logic; dialogs and state 5 wait for input.
			switch (screenState) {
			case 0:
				runIntroStep();
				break;
			case 1:
				Level.step();
				Level.updateAnimations();
				break;
			case 3:
				tickHideout();
				break;
			case 4:
				tickRecords();
				break;
			default:
				break;
			}
			advancePath();
			processPendingTransition();
		}
	}

	/**
	 * Stores the key in lastKey, where the screen handlers read it through mapKeyToAction.
	 */
	public final void keyPressed(int keyCode) {
		if (inTransition) {
			return;
		}
		// Stays set until keyReleased or a handler consumes it, so a held key can auto-repeat in
		// handlers that read lastKey on ticks.
		lastKey = keyCode;
		switch (screenState) {
		case 0:
			skipIntro();
			return;
		case 1:
			Level.handleKey();
			// In level phase 0 the input is processed at once instead of waiting for a tick.
			if (Level.phase == 0) {
				Level.processInput();
				return;
			}
			break;
		case 2:
			ItemMenu.handleKey();
			return;
		case 3:
			handleHideoutKey();
			return;
		case 4:
			moveRecordCursor();
			break;
		default:
			break;
		}
	}

	/**
	 * Any release clears the held key, whichever key it was.
	 */
	public final void keyReleased(int keyCode) {
		lastKey = 999999;
	}

	/**
	 * Shows hint dialog 42 for flag index once and saves the flag; force shows it again. The text
	 * id is index - 1, so index 5 gives text 4. Returns whether it was shown.
	 */
	public static boolean showHintOnce(byte index, byte first, byte second,
			boolean force) {
		// Hints appear only in difficulty -1 unless forced.
		if ((optionFlags[index] || difficulty > -1) && !force) {
			return false;
		}
		optionFlags[index] = true;
		if (screenState == 3) {
			menu.play(3, -1);
		}
		// A first value of -1 means the dialog has no icon.
		showTextDialog((byte) 42, first == -1 ? null : new byte[] { first,
				second }, (short) (2 + index - 3), null, new short[] { 126 }, (short) 135);
		Assets.saveOptions();
		return true;
	}

	/**
	 * In-game menu with items 190, 209 and 199; its result is handled in handleSelectAction case
	 * 3.
	 */
	private static void showGameMenu() {
		showDialog((byte) 3, null, new short[] { 190, 209, 199 }, Assets.getText((short) 128),
				(byte) 2);
	}

	/**
	 * List dialog without row arguments; commandCount must be 1 or 2, since command key 126 is
	 * always set and 127 only for 2.
	 */
	public static void showDialog(byte screenId, byte[] iconRef,
			short[] itemData, short[] headerRef, byte commandCount) {
		showDialogWithRows(screenId, iconRef, itemData, null,
				headerRef, commandCount);
	}

	private static void showDialogWithRows(byte screenId, byte[] iconRef,
			short[] itemData, Object[][] itemArgs, short[] headerRef,
			byte commandCount) {
		// Screen 22, the main menu, is drawn without its title.
		if (screenId == 22) {
			ItemMenu.hideTitle = true;
		}
		ItemMenu.layoutMode = 1;
		ItemMenu.reset();
		ItemMenu.screenId = screenId;
		ItemMenu.iconRef = iconRef;
		ItemMenu.itemData = itemData;
		ItemMenu.itemArgs = itemArgs;
		ItemMenu.headerImage = headerRef;
		// The array length equals commandCount, so a count of 0 would fail on the next line.
		ItemMenu.commandKeys = new short[commandCount];
		ItemMenu.commandKeys[0] = 126;
		if (commandCount == 2) {
			ItemMenu.commandKeys[1] = 127;
		}
		openDialog();
	}

	/**
	 * Same as showDialogFull without checkboxes, but with wrap-around navigation; resolveDialog
	 * turns wrap-around off again.
	 */
	private static void showDialogTable(byte screenId, byte[] iconRef,
			short[] itemData, Object[][] itemArgs, byte[][] itemIcons,
			boolean[] checked, short headerId, byte commandCount) {
		ItemMenu.circular = true;
		showDialogFull(screenId, false, iconRef, itemData, itemArgs, itemIcons,
				checked, headerId, commandCount);
	}

	/**
	 * Table dialog where each row can carry arguments, an icon and a check mark.
	 */
	public static void showDialogFull(byte screenId, boolean checkboxes,
			byte[] iconRef, short[] itemData, Object[][] itemArgs,
			byte[][] itemIcons, boolean[] checked, short headerId,
			byte commandCount) {
		ItemMenu.layoutMode = 2;
		ItemMenu.reset();
		ItemMenu.screenId = screenId;
		ItemMenu.iconRef = iconRef;
		ItemMenu.itemData = itemData;
		ItemMenu.itemArgs = itemArgs;
		ItemMenu.setHeaderImage(headerId);
		ItemMenu.itemIcons = itemIcons;
		ItemMenu.hasCheckboxes = checkboxes;
		ItemMenu.commandKeys = new short[commandCount];
		ItemMenu.commandKeys[0] = 126;
		if (commandCount == 2) {
			ItemMenu.commandKeys[1] = 127;
		}
		// One check flag per item; the given flags are copied over the start, so checked must not
		// be longer than itemData.
		ItemMenu.checkedFlags = new boolean[itemData.length];
		if (checked != null) {
			System.arraycopy(checked, 0, ItemMenu.checkedFlags, 0,
					checked.length);
		}
		openDialog();
	}

	/**
	 * Text-only dialog; layoutMode 0 selects the text layout and commandKeys are the soft keys
	 * offered.
	 */
	public static void showTextDialog(byte screenId, byte[] iconRef,
			short textId, Object[] textArgs, short[] commandKeys,
			short headerId) {
		ItemMenu.layoutMode = 0;
		ItemMenu.reset();
		ItemMenu.screenId = screenId;
		ItemMenu.commandKeys = commandKeys;
		ItemMenu.setHeaderImage(headerId);
		ItemMenu.setItemText(textId, textArgs);
		ItemMenu.iconRef = iconRef;
		openDialog();
	}

	/**
	 * Same as showTextDialog but the header text takes formatting arguments.
	 */
	private static void showTextDialogArgs(byte screenId, byte[] iconRef,
			short textId, Object[] textArgs, short[] commandKeys,
			short headerId, Object[] headerArgs) {
		ItemMenu.layoutMode = 0;
		ItemMenu.reset();
		ItemMenu.screenId = screenId;
		ItemMenu.commandKeys = commandKeys;
		ItemMenu.setHeaderImageArgs(headerId, headerArgs);
		ItemMenu.setItemText(textId, textArgs);
		ItemMenu.iconRef = iconRef;
		openDialog();
	}

	/**
	 * Dispatches a closed dialog's result to the handler of the screen that opened it. A handler
	 * that opens another dialog leaves screenState at 2, so the fallback below does not fire.
	 */
	public static void resolveDialog() {
		boolean handled = false;
		byte prevState = screenState;
		ItemMenu.circular = false;
		ItemMenu.hideTitle = false;
		// Fallback state 1 belongs to the level, 0 to the menu and intro, and 3 to the hideout.
		if (fallbackState == 1) {
			handled = Level.handleDialogResult();
		} else if (fallbackState == 0) {
			handled = handleDialogAction();
		} else if (fallbackState == 3) {
			handled = handleSelectAction();
		}
		// Returning false, or true with no state change, leaves the next step to this check. For
		// example, startNewGame returns true and the dialog stays up until the queued transition
		// enters the hideout.
		if (!handled && screenState == prevState) {
			screenState = fallbackState;
		}
		instance.updateCommands();
		lastKey = 999999;
		System.gc();
	}

	/**
	 * Switches to the dialog screen after ItemMenu has been filled in.
	 */
	private static void openDialog() {
		// A dialog opened from another dialog keeps the original fallback, so a chain of dialogs
		// returns to the screen that opened the first one.
		if (screenState != 2) {
			fallbackState = screenState;
		}
		ItemMenu.layout();
		screenState = 2;
		// Hides the ticker while a dialog is shown.
		pathSteps = null;
	}

	/**
	 * Run by transition 3: loads the hideout images, sets its commands and shows the hideout.
	 */
	private void enterHideout() {
		loadAssetGroup(2);
		updateCommands();
		screenState = 3;
		redrawNeeded = true;
		// Track 0 is skipped when a briefing (9) or first hint (2) is queued, because those
		// dialogs start track 3 themselves.
		if (menu.currentTrack != 0 && pendingAction != 9 && pendingAction != 2) {
			menu.play(0, -1);
		}
	}

	/**
	 * The three groups are exclusive: loading one drops the images of the others first. A group is
	 * reloaded only when its marker image slot is empty.
	 */
	private static void loadAssetGroup(int group) {
		busy = true;
		// Group 0 loads image groups 4 to 6, group 1 loads group 3 and group 2 loads group 2.
		switch (group) {
		case 0:
			if (Assets.images[4] == null) {
				Assets.images[2] = null;
				Assets.images[3] = null;
				System.gc();
				sleepFor(100L);
				Assets.loadImageGroup(4);
				sleepFor(500L);
				Assets.loadImageGroup(5);
				sleepFor(500L);
				Assets.loadImageGroup(6);
				sleepFor(500L);
			}
			break;
		case 1:
			if (Assets.images[3] == null) {
				Assets.images[2] = null;
				Assets.images[4] = null;
				Assets.images[5] = null;
				Assets.images[6] = null;
				System.gc();
				sleepFor(50L);
				Assets.loadImageGroup(3);
				sleepFor(50L);
			}
			break;
		case 2:
			if (Assets.images[2] == null) {
				Assets.images[3] = null;
				Assets.images[4] = null;
				Assets.images[5] = null;
				Assets.images[6] = null;
				System.gc();
				sleepFor(50L);
				Assets.loadImageGroup(2);
				sleepFor(50L);
			}
			break;
		default:
			break;
		}
		System.gc();
		busy = false;
	}

	/**
	 * Removes both commands and adds those for the current screen, so it must be called again
	 * after each change of screen.
	 */
	private void updateCommands() {
		if (useCommands) {
			this.removeCommand(backCommand);
			this.removeCommand(secondaryCommand);
			if (screenState == 3) {
				// Command type 4 is Command.OK and type 1 is Command.SCREEN; the number after it
				// is the priority.
				backCommand = new Command(Assets.getString((short) 258), 4, 1);
				secondaryCommand = new Command(Assets.getString((short) 261), 1, 2);
				this.addCommand(backCommand);
				this.addCommand(secondaryCommand);
				return;
			}
			if (screenState == 1) {
				secondaryCommand = new Command(Assets.getString((short) 261), 1, 2);
				this.addCommand(secondaryCommand);
			}
		}
	}

	/**
	 * Intro step 25 repaints the backdrop and step 26 then calls finishSplash, which opens the
	 * main menu.
	 */
	private static void resetToMenu() {
		alive = false;
		screenState = 0;
		introStep = 25;
	}

	/**
	 * Any mapped key resets idleTimer before the action is looked up.
	 */
	public final int mapKeyCode(int keyCode) {
		idleTimer = 999999;
		return super.mapKeyToAction(keyCode);
	}

	/**
	 * Draws the odd intro steps: the initial size capture, the splash and the loading bar, plus
	 * the final backdrop at 25. Each step also advances introStep.
	 */
	public final void drawIntro(Graphics g) {
		switch (introStep) {
		default:
			return;
		case 0:
			g.setColor(16777215);
			// The first paint fixes the screen and level size from the canvas.
			g.fillRect(0, 0, 500, 500);
			GameScreen.screenW = Level.width = this.getWidth();
			GameScreen.screenH = Level.height = this.getHeight();
			GameScreen.introStep++;
			return;
		case 2:
			drawSplash(g);
			return;
		case 7:
		case 9:
		case 11:
		case 13:
		case 15:
		case 17:
		case 19:
		case 21:
		case 23:
			g.setColor(16777215);
			// Progress bar width is (introStep - 6) / 2 ninths of the screen; at step 15 on a
			// 176-pixel screen that is 4 * 176 / 9 = 78.
			Assets.drawBox(g, 0, GameScreen.screenH - 4,
					(GameScreen.introStep - 6 >> 1) * GameScreen.screenW / 9,
					4, true, 11665470);
			GameScreen.introStep++;
			return;
		// Paints the hideout picture and the dialog backdrop, then step 26 shows the menu.
		case 25:
			g.setColor(0);
			g.setClip(0, 0, GameScreen.screenW, GameScreen.screenH);
			g.fillRect(0, 0, GameScreen.screenW, GameScreen.screenH);
			Assets.drawSprite(g, (byte) 7, 0, GameScreen.offsetX, GameScreen.offsetY);
			ItemMenu.drawBackground(g);
			GameScreen.introStep++;
			break;
		}
	}

	/**
	 * Loading half of the intro. Each even step does one chunk of work, so the odd paint steps
	 * between them can show progress.
	 */
	private void runIntroStep() {
		switch (introStep) {
		case 1:
			introStep++;
			// Step 2 makes repaints draw drawSplash; each call blocks this thread for its 2000 ms
			// delay, so the four splashes hold the loop about eight seconds.
			showImageSplash("prov", null, 16777215, 2000, true);
			showImageSplash("prov2", null, 16777215, 2000, true);
			showImageSplash("logo1", null, 16777215, 2000, true);
			showImageSplash("logo2", "title", 16777215, 2000, false);
			GameScreen.introStep = 6;
			GameScreen.animStep = 1;
			return;
		case 6:
		case 8:
			// (introStep - 6) >> 1 maps steps 6, 8 and 10 to image groups 0, 1 and 2.
			Assets.loadImageGroup(GameScreen.introStep - 6 >> 1);
			GameScreen.introStep++;
			return;
		case 10:
			Assets.loadImageGroup(GameScreen.introStep - 6 >> 1);
			// On screens wider than 176 pixels, frame 7 takes the real width of image 2.
			if ((Assets.images[2] != null) && GameScreen.screenW > 176) {
				GameTables.frameRects[7][2] = (short) Assets.images[2]
						.getWidth();
			}
			Level.viewHeight = GameScreen.screenH - GameTables.frameRects[9][3];
			// Centres the hideout picture horizontally; for example, 240 wide with a 176-pixel
			// picture gives offsetX = 32.
			GameScreen.offsetX = (GameScreen.screenW - GameTables.frameRects[7][2]) >> 1;
			// Vertically, the picture is centred in the space below the top bar, whose height is
			// frameRects[28][3].
			GameScreen.offsetY = GameTables.frameRects[28][3]
					+ (GameScreen.screenH - GameTables.frameRects[28][3] - GameTables.frameRects[7][3] >> 1);
			// Screens under 120 pixels high move the picture 10 pixels further down.
			if (GameScreen.screenH < 120) {
				offsetY += 10;
			}
			// The node and sprite tables are shifted by the offset here; the intro passes step 10
			// once, so the shift is applied a single time.
			for (int i1 = 0; i1 < GameTables.paletteEntries.length; i1++) {
				GameTables.paletteEntries[i1][0] += GameScreen.offsetX;
				GameTables.paletteEntries[i1][1] += GameScreen.offsetY;
			}
			for (int i1 = 0; i1 < GameTables.spriteOffsets.length; i1++) {
				GameTables.spriteOffsets[i1][0] += GameScreen.offsetX;
				GameTables.spriteOffsets[i1][1] += GameScreen.offsetY;
			}
			GameScreen.cursorNode = 0;
			GameScreen.targetX = GameTables.paletteEntries[GameScreen.cursorNode][0];
			GameScreen.targetY = GameTables.paletteEntries[GameScreen.cursorNode][1];
			GameScreen.introStep++;
			return;
		case 12:
		case 14:
		case 16:
			GameScreen.introStep++;
			return;
		case 18:
			// A text that does not parse leaves requestedWidth at -1, which disables the resize
			// check.
			Assets.loadResources();
			try {
				// requestedWidth is compared with the real width in run.
				requestedWidth = Integer.parseInt(Assets.getString((short) 276));
			} catch (final NumberFormatException numberformatexception) {
			}
			GameScreen.introStep++;
			return;
		case 20:
			// One full-screen off-screen buffer, shared by the level, dialogs, the hideout and the
			// score table.
			Level.buffer = Image.createImage(Level.width, Level.height);
			Level.bufferGraphics = Level.buffer.getGraphics();
			Level.prepare();
			GameScreen.introStep++;
			return;
		case 22:
			instance.initGame();
			GameScreen.introStep++;
			return;
		case 24:
			GameScreen.introStep++;
			return;
		case 26:
			finishSplash();
			break;
		default:
			break;
		}
	}

	/**
	 * A key at step 2 or 5 advances the intro; the key is consumed either way.
	 */
	private static void skipIntro() {
		if (lastKey == 999999) {
			return;
		}
		lastKey = 999999;
		switch (introStep) {
		case 2:
		case 5:
			GameScreen.introStep++;
			break;
		default:
			break;
		}
	}

	/**
	 * Handles results of dialogs opened from the menu screen (fallback 0). Returns true when it
	 * has chosen the next screen or dialog.
	 */
	private static boolean handleDialogAction() {
		switch (ItemMenu.screenId) {
		case 4:
			readOptions();
			if (Menu.musicEnabled != optionFlags[0]) {
				Menu.musicEnabled = optionFlags[0];
				if (!Menu.musicEnabled) {
					menu.stop();
				}
			}
			Menu.effectsEnabled = optionFlags[1];
			showMainMenu();
			return true;
		case 21:
			showMainMenu();
			return true;
		case 22:
			// List dialogs report the chosen item id as a Short.
			switch ((Short) ItemMenu.result) {
			case 200:
				// With a save present, dialog 27 asks to continue or start over; otherwise dialog
				// 37 asks for a difficulty.
				if (hasSaves) {
					showDialog((byte) 27, null, new short[] { 193, 194 }, Assets
							.getText((short) 130), (byte) 2);
				} else {
					showDialog((byte) 37, null, new short[] { 195, 196, 197, 201 }, Assets
							.getText((short) 198), (byte) 2);
				}
				return true;
			case 202:
				showTextDialog((byte) 21, null, (short) 144,
						new Object[] { MM.version }, new short[] { 126 }, (short) 202);
				return true;
			case 203:
				showRecordsMenu();
				return true;
			case 204:
				showTextDialog((byte) 44, null, (short) 145,
						new Object[] { MM.version }, new short[] { 126, 127 }, (short) 204);
				return true;
			case 205:
				showTextDialog((byte) 43, null, (short) 145,
						new Object[] { MM.version }, new short[] { 126, 127 }, (short) 205);
				return true;
			case 208:
				showOptionsMenu();
				return true;
			case 209:
				showTextDialog((byte) 0, null, (short) 8, null, new short[] { 126 },
						(short) 135);
				return true;
			case 210:
				showStory();
				return true;
			case 211:
				alive = false;
				midlet.destroyApp(false);
				return true;
			default:
				return false;
			}
		case 27:
			if (ItemMenu.result == null) {
				showMainMenu();
				return true;
			}
			// A null result means the dialog was backed out of, which returns to the main menu.
			switch ((Short) ItemMenu.result) {
			case 193:
				Assets.loadGame();
				Assets.applySave();
				// Loading a save queues entry to the hideout.
				pendingTransition = 3;
				break;
			case 194:
				showDialog((byte) 37, null, new short[] { 195, 196, 197, 201 }, Assets
						.getText((short) 198), (byte) 2);
				return true;
			default:
				break;
			}
			return true;
		case 37:
			if (ItemMenu.result == null) {
				showMainMenu();
				return true;
			}
			// Items 195, 196 and 197 give difficulty 0, 1 and 2, and 201 gives -1; an unknown id
			// keeps the previous difficulty.
			switch ((Short) ItemMenu.result) {
			case 195:
				difficulty = 0;
				break;
			case 196:
				difficulty = 1;
				break;
			case 197:
				difficulty = 2;
				break;
			case 201:
				difficulty = -1;
				break;
			default:
				break;
			}
			startNewGame();
			return true;
		case 43:
			// Text dialogs report the pressed soft key as a string, so "126" means the first key.
			if (ItemMenu.result.equals(String.valueOf(126))) {
				if (GameScreen2.openConfiguredUrl()) {
					alive = false;
					midlet.destroyApp(false);
					return true;
				}
				showMainMenu();
			} else {
				showMainMenu();
			}
			return true;
		case 44:
			if (ItemMenu.result.equals(String.valueOf(126))) {
				if (GameScreen2.openHomePage()) {
					alive = false;
					midlet.destroyApp(false);
					return true;
				}
				showMainMenu();
			} else {
				showMainMenu();
			}
			return true;
		case 45:
			if (ItemMenu.result == null) {
				showMainMenu();
				return true;
			}
			// 214 views the table without inserting a score, 215 restores the default table, and
			// 216 queues the upload transition.
			switch ((Short) ItemMenu.result) {
			case 214:
				GameScreen.selectedRow = -1;
				openRecords();
				return true;
			case 215:
				resetScores();
				GameScreen.selectedRow = -1;
				openRecords();
				return true;
			case 216:
				GameScreen.pendingTransition = 4;
				return true;
			default:
				return true;
			}
		default:
			return false;
		}
	}

	/**
	 * Clears the save, resets progress, sets the starting gold and level, then saves the fresh
	 * game.
	 */
	private static void startNewGame() {
		Assets.clearSave();
		Assets.resetGame();
		// Difficulty -1 starts with 50 gold at level 1; others start with 4000 at level 7.
		gold = difficulty == -1 ? 50 : 4000;
		goToLevel((byte) (difficulty == -1 ? 1 : 7));
		Assets.saveGame();
		Assets.saveState();
	}

	/**
	 * Anchor 20 is TOP|LEFT, 24 TOP|RIGHT and 3 HCENTER|VCENTER; anchor 0 acts as TOP|LEFT.
	 */
	private void drawSplash(Graphics g) {
		if (topImage != null) {
			g.setColor(bgColor);
			g.fillRect(0, 0, screenW, screenH);
			// With centering, the top-left anchor is moved by half the free space; otherwise the
			// image hangs from the top edge.
			if (centered) {
				g.drawImage(topImage, screenW - topImage.getWidth() >> 1,
						screenH - topImage.getHeight() >> 1, 0);
			} else {
				g.drawImage(topImage, screenW - topImage.getWidth() >> 1, 0, 20);
			}
			if (bottomImage != null) {
				// The bottom image is anchored at the top-right corner when a top image exists.
				g.drawImage(bottomImage, screenW, 0, 24);
				return;
			}
		} else {
			g.setColor(192, 192, 192);
			g.fillRect(0, 0, screenW, screenH);
			if (bottomImage != null) {
				g.drawImage(bottomImage, screenW >> 1, screenH >> 1, 3);
			}
		}
	}

	/**
	 * Loads up to two images, shows them for delayMs and then drops them. Images that fail to load
	 * are skipped.
	 */
	private void showImageSplash(String topName, String bottomName, int bgColor,
			int delayMs, boolean centered) {
		try {
			if (topName != null) {
				topImage = Assets.loadImage(topName);
			}
		} catch (final IOException exception) {
		}
		try {
			if (bottomName != null) {
				bottomImage = Assets.loadImage(bottomName);
			}
		} catch (final IOException ignored) {
		}
		// With neither image, no frame is shown and there is no delay.
		if (topImage == null && bottomImage == null) {
			return;
		} else {
			this.centered = centered;
			// Top images taller than 500 pixels are centred even when top alignment was asked for.
			if (!this.centered && topImage != null && topImage.getHeight() > 500) {
				this.centered = true;
			}
			this.bgColor = bgColor;
			this.repaintFrame();
			sleepFor(delayMs);
			topImage = null;
			bottomImage = null;
			System.gc();
			return;
		}
	}

	/**
	 * Writes five default names with scores 20000, 15000, 10000, 5000 and 2000.
	 */
	private static void resetScores() {
		Assets.saveScores(new short[][] { Assets.getText((short) 251),
				Assets.getText((short) 252), Assets.getText((short) 253),
				Assets.getText((short) 254), Assets.getText((short) 255) },
				new int[] { 20000, 15000, 10000, 5000, 2000 });
	}

	/**
	 * Ends the intro: the first launch resets the score table and shows the story unless noIntro
	 * is set.
	 */
	private static void finishSplash() {
		splashImage = null;
		// firstRun is set by loadRecordStore when the option store was empty.
		if (firstRun) {
			resetScores();
			if (Assets.noIntro) {
				showMainMenu();
			} else {
				showStory();
			}
			firstRun = false;
		} else {
			showMainMenu();
		}
		System.gc();
	}

	/**
	 * The checkbox dialog returns one string; its values 1 and 2 map to flags 0 (music) and 1
	 * (effects).
	 */
	private static void readOptions() {
		if (ItemMenu.result != null) {
			final String value = (String) ItemMenu.result;
			for (byte index = 1; index <= 2; ++index) {
				// Anything other than "true" counts as off.
				optionFlags[index - 1] = "true".equals(Assets.valueAt(value, index));
			}
			Assets.saveOptions();
		}
	}

	/**
	 * Two checkboxes preset from the current music and effects flags.
	 */
	private static void showOptionsMenu() {
		showDialogFull((byte) 4, true, null, new short[] { 212, 213 },
				null, null, new boolean[] {
						optionFlags[0], optionFlags[1] }, (short) 208, (byte) 2);
	}

	/**
	 * Builds the main menu: new game, options, 209, story, records, 202, the two link items, then
	 * exit.
	 */
	private static void showMainMenu() {
		int count = 9;
		// Without platform requests the two link items 204 and 205 are dropped; noIntro drops the
		// story item.
		if (!GameScreen2.platformRequestSupported) {
			count -= 2;
		}
		if (Assets.noIntro) {
			--count;
		}
		final short[] menuItems = new short[count];
		menuItems[0] = 200;
		menuItems[1] = 208;
		menuItems[2] = 209;
		int index = 3;
		// Example: with noIntro and no platform requests, the menu is 200, 208, 209, 203, 202,
		// 211, which is 6 items.
		if (!Assets.noIntro) {
			++index;
			menuItems[3] = 210;
		}
		menuItems[index++] = 203;
		menuItems[index++] = 202;
		if (GameScreen2.platformRequestSupported) {
			menuItems[index++] = 204;
			menuItems[index++] = 205;
		}
		menuItems[index] = 211;
		// Step 25 lets a later resetToMenu repaint the backdrop first.
		introStep = 25;
		showDialog((byte) 22, null, menuItems, Assets.getText((short) 129),
				(byte) 1);
	}

	/**
	 * Two items, or three when the upload item is enabled.
	 */
	private static void showRecordsMenu() {
		final short[] menuItems = hasExtra ? new short[] { 214, 215, 216 }
				: new short[] { 214, 215 };
		introStep = 25;
		showDialog((byte) 45, null, menuItems, Assets.getText((short) 203),
				(byte) 2);
	}

	/**
	 * Story text 1 with icon 24, dismissed with a single key.
	 */
	private static void showStory() {
		introStep = 25;
		showTextDialog((byte) 21, new byte[] { 24, 0 }, (short) 1, null,
				new short[] { 126 }, (short) 210);
	}

	/**
	 * Loads the table, lays it out centred in the view and switches to state 4.
	 */
	public static void openRecords() {
		loadAssetGroup(2);
		recordTable = Assets.loadScores();
		// Six rows (title plus five entries) of fontHeight + 3 pixels are centred in viewHeight.
		listTopY = (Level.viewHeight >> 1) - (6 * (Assets.fontHeight + 3) >> 1);
		listRowY = listTopY + Assets.fontHeight + 3;
		// Inserts the current gold as a new entry when it beats a stored score.
		if (selectedRow > -1) {
			selectedRow = -1;
			for (int i1 = 0; i1 < 5; i1++) {
				// Example: with scores 20000, 15000, 10000, 5000, 2000 and gold 12000, row 2 is
				// the first lower score, so rows 2 and 3 move down and 2000 drops out.
				if (((int[]) recordTable.elementAt(1))[i1] < gold) {
					GameScreen.selectedRow = i1;
					// Copies from the bottom up so that no row is overwritten before it has been
					// moved.
					for (int i2 = 3; i2 >= selectedRow; i2--) {
						((short[][]) recordTable.elementAt(0))[i2 + 1] = ((short[][]) recordTable
								.elementAt(0))[i2];
						((int[]) recordTable.elementAt(1))[i2 + 1] = ((int[]) recordTable
								.elementAt(1))[i2];
					}
					((short[][]) recordTable.elementAt(0))[selectedRow] = Assets
							.getText((short) 207);
					((int[]) recordTable.elementAt(1))[i1] = gold;
					selectedCol = 0;
					break;
				}
			}
		}
		screenState = 4;
		menuDirty = true;
	}

	/**
	 * The static table is buffered and rebuilt only when menuDirty; the edited row and its
	 * blinking cursor are drawn live every frame.
	 */
	private static void drawRecords(Graphics g) {
		rendering = true;
		// The table is 16 characters wide, centred on the screen.
		final int cellWidth = 16 * Assets.charWidth;
		final int startX = (GameScreen.screenW >> 1) - (cellWidth >> 1);
		if (menuDirty) {
			final short[][] names = (short[][]) recordTable.elementAt(0);
			final int[] scores = (int[]) recordTable.elementAt(1);
			// When the picture does not fill the screen, the buffer is cleared to black first.
			if (offsetX > 0 || offsetY > GameTables.frameRects[28][3]) {
				Level.bufferGraphics.setColor(0);
				Level.bufferGraphics.setClip(0, 0, GameScreen.screenW,
						GameScreen.screenH);
				Level.bufferGraphics.fillRect(0, 0, GameScreen.screenW,
						GameScreen.screenH);
			}
			Assets.drawSprite(Level.bufferGraphics, (byte) 7, 0, GameScreen.offsetX,
					GameScreen.offsetY);
			ItemMenu.drawBackground(Level.bufferGraphics);
			Assets.drawText(Level.bufferGraphics, Assets.getText((short) 203),
					(GameScreen.screenW >> 1)
							- ((Assets.getText((short) 203).length * Assets.charWidth) >> 1),
					GameScreen.listTopY);
			int rowY = GameScreen.listRowY;
			for (int i4 = 0; i4 < 5; i4++) {
				// The row being edited is left out of the buffer because it is drawn live below.
				if (GameScreen.selectedRow != i4) {
					Assets.drawText(Level.bufferGraphics, names[i4], startX, rowY);
				}
				// Scores are right-aligned to the table edge with a "$" one character to their
				// left.
				final int scoreX = startX
						+ cellWidth
						- (String.valueOf(scores[i4]).length() * Assets.charWidth);
				Assets.drawString(Level.bufferGraphics, "$", scoreX - Assets.charWidth, rowY);
				Assets.drawString(Level.bufferGraphics, String.valueOf(scores[i4]), scoreX, rowY);
				rowY += Assets.fontHeight + 3;
			}
			ItemMenu.commandKeys = new short[] { 126 };
			ItemMenu.drawSoftKeys(Level.bufferGraphics);
			menuDirty = false;
		}
		// Copy the buffered table first so the live row is drawn over it.
		g.drawImage(Level.buffer, 0, 0, 0);
		int rowY = GameScreen.listRowY;
		// Blinks marker text 256 under the edited character during the second half of animCycle.
		if (selectedRow >= 0) {
			for (int i4 = 0; i4 < 5; i4++) {
				if (selectedRow == i4) {
					Assets.drawText(g, ((short[][]) recordTable.elementAt(0))[i4],
							startX, rowY);
					for (int i5 = 0; i5 < 5; i5++) {
						if ((i5 == selectedCol) && animCycle > 12) {
							Assets.drawText(g, Assets.getText((short) 256), startX + i5
									* Assets.charWidth, rowY + 2);
						}
					}
					break;
				}
				rowY += Assets.fontHeight + 3;
			}
		}
		rendering = false;
	}

	/**
	 * Paints the buffered hideout, then the cursor and its blinking partner sprite, then the hint
	 * bubble.
	 */
	private static void drawHideout(Graphics g) {
		rendering = true;
		if (redrawNeeded
				&& (offsetX > 0 || offsetY > GameTables.frameRects[28][3])) {
			Level.bufferGraphics.setColor(0);
			Level.bufferGraphics.setClip(0, 0, GameScreen.screenW, GameScreen.screenH);
			Level.bufferGraphics.fillRect(0, 0, GameScreen.screenW, GameScreen.screenH);
		}
		drawHideoutBackground(g);
		Assets.drawSprite(g, (byte) 40, 0, cursorX, cursorY);
		// The second sprite appears only in the visible half of the blink.
		if (showCursor && animCycle > 12) {
			Assets.drawSprite(g, (byte) 39, 2, cursorX
					+ GameTables.frameRects[40][2], cursorY);
		}
		drawHintBubble(g, cursorX, cursorY, true);
		rendering = false;
	}

	/**
	 * Refreshes only the parts of the buffer whose flags are set, then copies the buffer to the
	 * screen.
	 */
	private static void drawHideoutBackground(Graphics g) {
		if (redrawNeeded) {
			Assets.drawSprite(Level.bufferGraphics, (byte) 7, 0, GameScreen.offsetX,
					GameScreen.offsetY);
			for (int i2 = 1; i2 < 5; i2++) {
				// A unit is drawn only if it has not been caught and the level row marks it
				// present (1 in column 6 + unit).
				if (!caughtUnits.contains(units[i2])
						&& 1 == Level.levelData[currentLevel - 1][6 + i2]) {
					Assets.drawSprite(Level.bufferGraphics, (byte) (34 + i2 - 1), 0,
							GameTables.spriteOffsets[i2][0],
							GameTables.spriteOffsets[i2][1]);
				}
				// Units in deployedUnits get marker sprite 39 at their node.
				if (Level.deployedUnits.contains(units[i2])) {
					Assets.drawSprite(Level.bufferGraphics, (byte) 39, 0,
							GameTables.paletteEntries[2 + i2][0]
									- (GameTables.frameRects[39][2] >> 1),
							GameTables.paletteEntries[2 + i2][1]);
				}
			}
			Assets.drawSprite(Level.bufferGraphics, (byte) 29, 0, 0, 0);
			// Nodes 8 and 1 follow the corner pieces, so their positions are recomputed for the
			// current width.
			GameTables.paletteEntries[8][0] = GameTables.frameRects[29][2] >> 1;
			GameTables.paletteEntries[8][1] = GameTables.frameRects[29][3] >> 1;
			int tileX = 0 + GameTables.frameRects[29][2];
			while (tileX < GameScreen.screenW
					- GameTables.frameRects[30][2]) {
				Assets.drawSprite(Level.bufferGraphics, (byte) 28, 0, tileX, 0);
				tileX += GameTables.frameRects[28][2];
			}
			Assets.drawSprite(Level.bufferGraphics, (byte) 30, 0, GameScreen.screenW
					- GameTables.frameRects[30][2], 0);
			// Node 1 is the centre of the right corner piece.
			GameTables.paletteEntries[1][0] = GameScreen.screenW
					- (GameTables.frameRects[30][2] >> 1);
			GameTables.paletteEntries[1][1] = GameTables.frameRects[30][3] >> 1;
			drawTopBar(Level.bufferGraphics);
			drawRetries(Level.bufferGraphics);
			mapDirty = true;
		}
		// Cleared even when nothing was drawn, so a redraw must be requested again.
		redrawNeeded = false;
		if (pendingRedraw) {
			drawBuyGrid(Level.bufferGraphics);
		}
		pendingRedraw = false;
		// The unit panel is shown only for the unit nodes 2 to 6.
		if (mapDirty
				&& (cursorNode == 3 || cursorNode == 4 || cursorNode == 5
						|| cursorNode == 6 || cursorNode == 2)) {
			Level.focusedUnit = selectedUnit;
			Level.drawUnitPanel(Level.bufferGraphics, true);
			mapDirty = false;
		}
		g.drawImage(Level.buffer, 0, 0, 0);
	}

	/**
	 * Draws a bubble from (x, y) toward the screen centre and a 7-tile bar, and moves the ticker
	 * into that bar. With onlyTarget, it draws only once the cursor has settled.
	 */
	public static void drawHintBubble(Graphics g, int x, int y,
			boolean onlyTarget) {
		if (!hintShown) {
			return;
		}
		if (onlyTarget && (x != targetX || y != targetY)) {
			return;
		}
		if (pathSteps == null) {
			return;
		}
		// Cursors low on the screen grow the bubble upward and those near the top grow it
		// downward.
		final int dirY = (y > 60) ? -14 : 14;
		for (int step = 2; step > -1; step--) {
			// Each step halves the distance to the centre; on a 176-pixel screen, x = 40 moves to
			// 64, 76 and 82.
			x += ((GameScreen.screenW >> 1) - x) >> 1;
			y += dirY;
			Assets.drawSprite(g, (byte) (15 + step), 0, x
					- (GameTables.frameRects[15 + step][2] >> 1), y
					- (GameTables.frameRects[15 + step][3] >> 1));
		}
		// The bar is seven sprite-18 tiles wide, centred horizontally.
		x = (GameScreen.screenW >> 1) - (7 * GameTables.frameRects[18][2] >> 1);
		y += dirY - (GameTables.frameRects[3][3] >> 1);
		pathX = x;
		pathY = y + (GameTables.frameRects[3][3] - Assets.fontHeight >> 1);
		pathLen = 7 * GameTables.frameRects[18][2];
		// Keeps the ticker from starting beyond the bar's right end when the bar is narrower than
		// the ticker's previous area.
		if (pathPos > pathX + pathLen) {
			pathPos = pathX + pathLen;
		}
		Assets.drawSprite(g, (byte) 3, 0,
				x - (GameTables.frameRects[3][2] >> 1), y);
		Assets.drawSprite(g, (byte) 3, 0, x + 7
				* GameTables.frameRects[18][2]
				- (GameTables.frameRects[3][2] >> 1), y);
		for (int step = 0; step < 7; step++) {
			Assets.drawSprite(g, (byte) 18, 0, x, y);
			x += GameTables.frameRects[18][2];
		}
	}

	/**
	 * Draws the gold counter frame into the top bar and right-aligns the gold digits ending at
	 * digitsX.
	 */
	private static void drawTopBar(Graphics g) {
		final short[] goldDigits = Assets.toGlyphs(String.valueOf(gold));
		final int digitsWidth = goldDigits.length * Assets.charWidth;
		final int leftX = 2 + GameTables.frameRects[29][2];
		final int rightX = (GameScreen.screenW - GameTables.frameRects[30][2] - 2)
				- GameTables.frameRects[31][2];
		final int barY = (GameTables.frameRects[28][3]
				- GameTables.frameRects[32][3] - 1) >> 1;
		int digitsX = leftX + GameTables.frameRects[31][2] - 1;
		final int digitsY = barY
				+ ((GameTables.frameRects[32][3] - Assets.fontHeight) >> 1);
		Assets.drawSprite(Level.bufferGraphics, (byte) 31, 0, leftX, barY);
		// When there is room, a second frame piece is drawn at the right end and fill tiles run
		// left from it; the digits then end there.
		if (leftX + 1 < rightX) {
			final boolean middleFill = rightX - leftX > GameTables.frameRects[31][2];
			Assets.drawSprite(Level.bufferGraphics, (byte) 31, 0, rightX, barY);
			Assets.drawSprite(Level.bufferGraphics, (byte) 32, 0, rightX, barY);
			digitsX = rightX + GameTables.frameRects[31][2] - 1;
			int tileX = rightX - GameTables.frameRects[32][2];
			while (tileX > 2 + GameTables.frameRects[29][2]) {
				Assets.drawSprite(Level.bufferGraphics, (byte) 32, 0, tileX, barY);
				tileX -= GameTables.frameRects[32][2];
			}
			if (middleFill) {
				Assets.drawSprite(Level.bufferGraphics, (byte) 33, 0, 4 + GameTables.frameRects[29][2],
						digitsY);
			}
		}
		// Digits are right-aligned: their width is subtracted from the end position.
		Assets.drawText(g, goldDigits, digitsX - digitsWidth, digitsY + 1);
	}

	/**
	 * Shows label 260 and the remaining retries in the bottom-left corner, only when difficulty is
	 * above 0.
	 */
	private static void drawRetries(Graphics g) {
		if (difficulty <= 0) {
			return;
		}
		final int y = GameScreen.screenH - Assets.fontHeight - 3;
		final int x = 0;
		Assets.drawText(g, Assets.getText((short) 260), x + 3, y);
		Assets.drawString(g, String.valueOf(retriesLeft), x + 3 + Assets.charWidth, y);
	}

	/**
	 * Lays out and draws the equipment grid, records each cell's item code, and moves the cursor
	 * target onto the selected cell.
	 */
	private static void drawBuyGrid(Graphics g) {
		final int headerHeight = 2 + Assets.fontHeight;
		// Example: height 150 gives a row gap of 1, and width 176 gives a column gap of 2.
		cursorAnimX = GameScreen.screenH < 111 ? 0
				: (GameScreen.screenH < 161 ? 1
						: (GameScreen.screenH < 221 ? 2 : 3));
		gridOffsetX = GameScreen.screenW < 121 ? -1
				: (GameScreen.screenW < 133 ? 0
						: (GameScreen.screenW < 180 ? 2 : 3));
		// Six cells with their gaps plus 8 pixels of frame and one more gap.
		final int gridW = 6 * (GameTables.frameRects[26][2] + gridOffsetX) + 6
				+ 2 + gridOffsetX;
		// Header, gaps and frame plus two rows of cells (12 items at six per row).
		final int gridH = headerHeight + (cursorAnimX << 1) + 6
				+ 2 + cursorAnimX + GameTables.frameRects[26][3]
				* levelCosts.length / 6;
		// When there is spare height between the top bar and the bottom frame, an extra row with
		// arrows and a label is added below the grid.
		final boolean scrollable = GameScreen.screenH
				- GameTables.frameRects[9][3]
				- GameTables.frameRects[28][3] > gridH;
		final int gridTotalH = gridH + (scrollable ? GameTables.frameRects[38][3] + cursorAnimX : 0);
		final int panelX = (GameScreen.screenW >> 1) - (gridW >> 1);
		// The panel is centred between the top bar and the bottom frame.
		final int panelY = (GameScreen.screenH + GameTables.frameRects[28][3]
				- GameTables.frameRects[24][3] >> 1)
				- (gridTotalH >> 1);
		gridOriginX = panelX + gridOffsetX + 3 + 1;
		gridOriginY = panelY + cursorAnimX + 3 + 1
				+ headerHeight;
		infoX = panelX + 3 + 2;
		infoY = panelY + 3 + 1;
		infoWidth = gridW - 8;
		int col = 0;
		int row = 0;
		ItemMenu.drawPanel(g, panelX, panelY, gridW, gridTotalH, 3,
				headerHeight, true);
		// Cells without an item keep code 116.
		for (int cellRow = 0; cellRow < unitCount; cellRow++) {
			for (int cellCol = 0; cellCol < 6; cellCol++) {
				gridCells[cellCol][cellRow] = 116;
			}
		}
		// Items fill the grid row by row, six per row, in table order.
		for (byte index = 0; index < levelCosts.length; index++) {
			final byte cell = (byte) Level.itemCode(index);
			gridCells[col][row] = cell;
			final int cellX = gridOriginX
					+ col
					* (GameTables.frameRects[26][2] + gridOffsetX);
			final int cellY = gridOriginY
					+ row
					* (GameTables.frameRects[26][3] + cursorAnimX);
			Assets.drawSprite(g, (byte) 26, 0, cellX, cellY);
			Assets.drawSprite(g, (byte) 8, levelCosts[index][2],
					cellX + 2, cellY + 2);
			// Items the selected unit already holds get marker sprite 39.
			if (selectedUnit.slots[0] == cell
					|| selectedUnit.slots[1] == cell
					|| selectedUnit.slots[2] == cell) {
				Assets.drawSprite(g, (byte) 39, 0, cellX, cellY);
			} else if (levelCosts[index][0] > gold
					|| Level.levelData[currentLevel - 1][13
							+ toUnitIndex(cell)] == 0) {
				Assets.drawSprite(g, (byte) 41, 0, cellX + 2, cellY + 2);
			}
			// After column 5 the next item starts a new row.
			if (col >= 5) {
				row++;
				col = 0;
			} else {
				col++;
			}
		}
		if (scrollable) {
			final int arrowY = gridOriginY
					+ row
					* (GameTables.frameRects[26][3] + cursorAnimX);
			final int arrowX = (panelX + gridW - 3 - 1)
					- GameTables.frameRects[38][2] - gridOffsetX;
			final int arrowMidX = gridOriginX + (arrowX - gridOriginX >> 1);
			ItemMenu.drawSoftKeyIcon(g, gridOriginX, arrowY, 1, 4);
			ItemMenu.drawSoftKeyIcon(g, arrowX, arrowY, 2, 5);
			Assets.drawSprite(g, (byte) 38, 0, arrowMidX, arrowY);
			// Frame 43 is set to 6 by 7 for this one glyph and restored afterwards to the font's
			// character size.
			GameTables.frameRects[43][2] = 6;
			GameTables.frameRects[43][3] = 7;
			Assets.drawSprite(g, (byte) 43, Assets.getText((short) 241)[0],
					arrowMidX + (GameTables.frameRects[38][2] >> 1)
							- (GameTables.frameRects[43][2] >> 1), arrowY
							+ (GameTables.frameRects[38][3] >> 1)
							- (GameTables.frameRects[43][3] >> 1));
			GameTables.frameRects[43][2] = (short) Assets.charWidth;
			GameTables.frameRects[43][3] = (short) Assets.fontHeight;
		}
		drawTopBar(Level.bufferGraphics);
		// The target is the centre of the selected cell.
		targetX = gridOriginX
				+ selCol
				* (GameTables.frameRects[26][2] + gridOffsetX)
				+ (GameTables.frameRects[26][2] >> 1);
		targetY = gridOriginY
				+ selRow
				* (GameTables.frameRects[26][3] + cursorAnimX)
				+ (GameTables.frameRects[26][3] >> 1);
		refreshCursorInfo();
	}

	/**
	 * Draws wait text 130 in a centred box while a transition is queued.
	 */
	private static void drawPending(Graphics g) {
		if (pendingTransition == 0) {
			return;
		}
		final short[] text = Assets.getText((short) 130);
		final int textW = text.length * Assets.charWidth;
		final byte textH = Assets.fontHeight;
		final int x = (GameScreen.screenW >> 1) - (textW >> 1);
		final int y = (GameScreen.screenH >> 1) - (textH >> 1);
		Assets.drawBox(g, x - 8, y - 4, textW + 16, textH + 8, true, 11665470);
		Assets.drawText(g, text, x, y);
		// Tells processPendingTransition that the banner has been painted.
		commandsShown = true;
	}

	/**
	 * Restarts the bottom-bar ticker with the current node's text and decides whether the soft-key
	 * hint blinks.
	 */
	private static void refreshPath() {
		showCursor = false;
		short[] steps = { 0 };
		// While equipping, the ticker gets a single glyph and keeps its last bar position.
		if (!equipping) {
			barX = 0;
			barY = GameScreen.screenH - Assets.fontHeight - 2;
			barWidth = GameScreen.screenW;
			steps = Assets.getText((short) GameTables.paletteEntries[cursorNode][2]);
			// The blinking hint appears only in difficulty -1 and only until that node's flag is
			// set.
			showCursor = !optionFlags[7 + cursorNode] && difficulty == -1;
			// With the ticker already shown, the node counts as seen and the flag is saved.
			if (hintShown && showCursor) {
				optionFlags[7 + cursorNode] = true;
				Assets.saveOptions();
				showCursor = false;
			}
		}
		if (steps != null) {
			GameScreen.setPath(steps, barX, barY, barWidth, 1);
		}
	}

	/**
	 * Handles results of dialogs opened from the hideout (fallback 3). Returning false sends the
	 * screen back to the hideout.
	 */
	private static boolean handleSelectAction() {
		lastKey = 999999;
		// Any dialog result forces the hideout buffer to be repainted.
		GameScreen.redrawNeeded = true;
		if (GameScreen.equipping) {
			GameScreen.pendingRedraw = true;
		}
		// A dialog that was backed out of just returns to the hideout.
		if (ItemMenu.result == null) {
			return false;
		}
		final Object value = ItemMenu.result;
		short code = 0;
		if (value instanceof Short) {
			code = ((Short) value).shortValue();
		}
		switch (ItemMenu.screenId) {
		// Unit menu: 122 shows the unit's info, and 123, 124 and 125 change its deployment or open
		// the equipment grid.
		case 2: {
			final Unit unit = GameScreen.units[GameScreen.activeUnitIndex];
			switch (code) {
			case 122:
				showTextDialog((byte) 0, new byte[] { 5,
						unit.id }, unit.id == 0 ? (short) 147
						: (short) 148,
						new Object[] {
								new Integer(Level.unitCapacity[unit.id][0]),
								new Integer(Level.unitCapacity[unit.id][1]),
								new Short((short) (99 + unit.id)) },
						new short[] { 126 }, (short) (41 + unit.id));
				return true;
			// The unit is taken out of deployedUnits after its slots are applied.
			case 123: {
				unit.applySlots();
				unit.setDeployed(true);
				Level.deployedUnits.removeElement(unit);
				break;
			}
			// The unit is added to deployedUnits and reset, then equipping starts on an empty grid
			// selection.
			case 124:
				Level.deployedUnits.addElement(GameScreen.units[GameScreen.activeUnitIndex]);
				GameScreen.units[GameScreen.activeUnitIndex].reset();
				GameScreen.equipping = true;
				GameScreen.hintShown = false;
				GameScreen.pendingRedraw = true;
				GameScreen.selCol = 0;
				GameScreen.selRow = 0;
				GameScreen.targetX = 20;
				GameScreen.targetY = 40;
				// Snapshot of the slots for endEquipping to compare against.
				System.arraycopy(unit.slots, 0, GameScreen.unitMask, 0,
						GameScreen.unitMask.length);
				return showHintOnce((byte) 5, (byte) 5, unit.id, false);
			// Opens the grid for a unit without changing deployedUnits.
			case 125:
				GameScreen.equipping = true;
				GameScreen.pendingRedraw = true;
				GameScreen.hintShown = false;
				GameScreen.selCol = 0;
				GameScreen.selRow = 0;
				System.arraycopy(unit.slots, 0, GameScreen.unitMask, 0,
						GameScreen.unitMask.length);
				break;
			default:
				break;
			}
		}
			break;
		case 3:
			switch (code) {
			case 190:
				showOptionsMenu();
				break;
			case 199:
				Assets.resetGame();
				resetToMenu();
				break;
			case 209:
				showTextDialog((byte) 0, null, (short) 8, null, new short[] { 126 },
						(short) 135);
				return true;
			default:
				break;
			}
			return true;
		case 4:
			readOptions();
			if (Menu.musicEnabled != optionFlags[0]) {
				Menu.musicEnabled = optionFlags[0];
				if (Menu.musicEnabled) {
					menu.play(0, -1);
				} else {
					menu.stop();
				}
			}
			Menu.effectsEnabled = optionFlags[1];
			break;
		// Node 0 menu: 217 briefing, 218 debt payment, 219 results summary, 220 bail list.
		case 6:
			switch (code) {
			case 217:
				showBriefing();
				return true;
			case 218:
				if (Level.debt > 0) {
					showTextDialog((byte) 28, new byte[] { 48, 0 }, (short) 177,
							new Object[] { new Integer(Level.debt) },
							new short[] { 126, 127 }, (short) 189);
					return true;
				}
				break;
			// The arguments are the result total, text 175 or 176 depending on whether any costs
			// are pending, and text 235 + i for each positive result entry.
			case 219: {
				int count = 0;
				boolean hasCosts = false;
				for (int i4 = 1; i4 < 6; i4++) {
					if (Level.results[i4] > 0) {
						count++;
					}
					if (Level.pendingCosts[i4] > 0) {
						hasCosts = true;
					}
				}
				if (Level.pendingCosts[6] > 0) {
					hasCosts = true;
				}
				final Object[] args = new Object[2 + count];
				args[0] = new Integer(Level.results[0]);
				// 175 is chosen when any of pendingCosts[1] to [6] is above 0.
				args[1] = new Short(hasCosts ? (short) 175 : (short) 176);
				int slot = 2;
				for (int i4 = 1; i4 < 6; i4++) {
					if (Level.results[i4] > 0) {
						args[slot] = new Short((short) (235 + i4));
						slot++;
					}
				}
				showTextDialog((byte) 25, null, (short) 174, args,
						new short[] { 126, 127 }, (short) 137);
				return true;
			}
			case 220:
				return offerBail();
			default:
				break;
			}
			break;
		// Catches during the level: with no new catch, go straight to the next-job choice;
		// otherwise list the caught units first.
		case 11:
		case 31:
			if (caughtUnits.size() <= savedCaughtUnits.size()) {
				offerNextJob();
			} else {
				final Short s2 = new Short((short) 160);
				final Short s3 = new Short((short) 161);
				// Unit names alternate with separator text 160, and the last separator is text
				// 161; for three units this gives name, 160, name, 161, name.
				final Object[] args = new Object[(caughtUnits.size() << 1) - 1];
				int unitIndex = 0;
				for (int i3 = 0; i3 < args.length; i3 += 2) {
					args[i3] = new Short((short) (((Unit) caughtUnits
							.elementAt(unitIndex++)).id + 41));

					if (i3 != args.length - 1) {
						args[i3 + 1] = s2;
					}
					if (i3 == args.length - 3) {
						args[i3 + 1] = s3;
					}
				}
				menu.play(4, 1);
				showTextDialog((byte) 13, new byte[] { 12, 0 }, (short) 159, args,
						new short[] { 126 }, (short) 136);
			}
			return true;
		case 13:
			offerNextJob();
			return true;
		// 192 continues to the next level and 191 retries the current one.
		case 14:
			if (code == 192) {
				startNextLevel();
				return true;
			}
			// On difficulty above 0, a retry costs one of retriesLeft; dialog 35 shows the count
			// and then restarts the level.
			if (code == 191) {
				if (difficulty > 0) {
					showTextDialog((byte) 35, null, (short) 158,
							new Object[] { new Integer(retriesLeft) }, new short[] { 126 },
							(short) 191);
					// Decremented after the dialog was built, so the dialog shows the count before
					// this retry.
					retriesLeft--;
				} else {
					restartLevel();
				}
				return true;
			}
			break;
		// Clears the save, then opens the score table, asking for the current gold to be inserted.
		case 15:
			Assets.clearSave();
			GameScreen.selectedRow = 0;
			openRecords();
			return true;
		case 19:
			if (code == 199) {
				resetToMenu();
			}
			return true;
		// Intel list: item ids were built as 228 + i, so subtracting 228 gives the pendingCosts
		// index.
		case 20:
			// Example: code 234 gives index 6, which also selects text 180 instead of 179.
			selectedItem = code - 228;
			showTextDialog((byte) 26, new byte[] { 48, 0 }, code == 234 ? (short) 180
					: (short) 179, new Object[] {
					new Short((short) (221 + selectedItem)),
					new Integer(Level.pendingCosts[selectedItem]) }, new short[] { 126, 127 },
					(short) 189);
			return true;
		case 25:
			if (value.equals(String.valueOf(126))) {
				return offerIntel();
			}
			break;
		// Confirms an intel purchase if gold covers it; otherwise a shortage message is shown.
		case 26:
			if (value.equals(String.valueOf(126))) {
				if (gold >= Level.pendingCosts[GameScreen.selectedItem]) {
					gold -= Level.pendingCosts[GameScreen.selectedItem];
					Level.pendingCosts[GameScreen.selectedItem] = 0;
					// Index 6 (text 227) reveals the level's extra text from column 26 of its data
					// row.
					if (221 + GameScreen.selectedItem == 227) {
						showTextDialog(
								(byte) 34,
								new byte[] { 24, 0 },
								Level.levelData[GameScreen.currentLevel - 1][26],
								null, new short[] { 126 }, (short) 189);
						return true;
					}
					return offerIntel();
				}
				showTextDialog((byte) 0, null, (short) 181, new Object[] {
						new Integer(Level.pendingCosts[GameScreen.selectedItem]),
						new Integer(gold) }, new short[] { 126 }, (short) 136);
				return true;
			}
			break;
		case 28:
			if (value.equals(String.valueOf(126))) {
				if (gold >= Level.debt) {
					gold -= Level.debt;
					Level.debt = 0;
				} else {
					showTextDialog((byte) 0, null, (short) 181, new Object[] {
							new Integer(Level.debt), new Integer(gold) },
							new short[] { 126 }, (short) 136);
					return true;
				}
			}
			break;
		// Bail list: the result is the row index as a string.
		case 29: {
			// A value that does not parse as a byte throws NumberFormatException out of this
			// method.
			final byte parseByte = Byte.parseByte((String) value);
			for (int index = 0; index < caughtUnits.size(); index++) {
				final Unit unit = (Unit) caughtUnits.elementAt(index);
				if (parseByte == index) {
					GameScreen.selectedUnit = unit;
					showTextDialog((byte) 30, new byte[] { 5,
							unit.id }, (short) 178, new Object[] { new Integer(
							unit.stats[0] * 1000) }, new short[] { 126, 127 },
							(short) (41 + unit.id));
					return true;
				}
			}
			break;
		}
		// Confirms bail: the unit leaves caughtUnits, is cleared and becomes available again.
		case 30:
			if (value.equals(String.valueOf(126))) {
				// Example: stats[0] of 3 costs 3000 gold.
				final int price = GameScreen.selectedUnit.stats[0] * 1000;
				if (gold >= price) {
					caughtUnits.removeElement(GameScreen.selectedUnit);
					GameScreen.selectedUnit.clearState();
					GameScreen.selectedUnit.setDeployed(false);
					GameScreen.selectedUnit.load = 0;
					gold -= price;
				} else {
					showTextDialog((byte) 0, null, (short) 181, new Object[] {
							new Integer(price), new Integer(gold) }, new short[] { 126 },
							(short) 136);
					return true;
				}
			}
			break;
		// Opens the score table, asking for the current gold to be inserted.
		case 32:
			selectedRow = 0;
			openRecords();
			return true;
		// Starts the round through transition 2.
		case 33:
			pendingTransition = 2;
			instance.updateCommands();
			return true;
		case 34:
			if (value.equals(String.valueOf(126))) {
				return offerIntel();
			}
			break;
		case 35:
			restartLevel();
			break;
		case 38:
			offerNextJob();
			return true;
		case 40:
			Assets.clearSave();
			resetToMenu();
			return true;
		case 41:
			if (menu.currentTrack != 0) {
				menu.play(0, -1);
			}
			break;
		case 42:
			if (menu.currentTrack != 0 && pendingAction != 9) {
				menu.play(0, -1);
			}
			break;
		default:
			return false;
		}
		return false;
	}

	/**
	 * Rolls the level back to the snapshots taken when it began and re-enters it.
	 */
	public static void restartLevel() {
		gold = goldBackup;
		Level.progress = Level.savedProgress;
		// Level state and layout are restored from their saved byte buffers and sizes.
		Level.restoreState(Level.savedStateData, Level.savedStateSize);
		Level.restoreLayout(Level.savedLayoutData, Level.savedLayoutSize);
		Level.deployedUnits.removeAllElements();
		Enumeration enumeration = Level.savedDeployedUnits.elements();
		while (enumeration.hasMoreElements()) {
			final Unit unit = (Unit) enumeration.nextElement();
			unit.clearState();
			unit.restore();
			Level.deployedUnits.addElement(unit);
		}
		caughtUnits.removeAllElements();
		enumeration = savedCaughtUnits.elements();
		while (enumeration.hasMoreElements()) {
			caughtUnits.addElement(enumeration.nextElement());
		}
		// units[0] gets its slots back from savedLoadout.
		for (int i1 = 0; i1 < 3; i1++) {
			units[0].slots[i1] = Level.savedLoadout[i1];
		}
		units[0].clearState();
		units[0].refresh();
		// currentLevel is unchanged, so goToLevel skips loading and only queues the hideout and
		// resets elapsed.
		goToLevel(currentLevel);
		Assets.reloadLevel();
	}

	/**
	 * Offers every pendingCosts entry from index 1 on that still has a price. Returns false when
	 * there are none, so the caller falls back.
	 */
	private static boolean offerIntel() {
		int count = 0;
		for (int i2 = 1; i2 < Level.pendingCosts.length; i2++) {
			if (Level.pendingCosts[i2] > 0) {
				count++;
			}
		}
		final short[] ids = new short[count];
		final Object[][] args = new Object[count][1];
		int slot = 0;
		for (int i3 = 1; i3 < Level.pendingCosts.length; i3++) {
			if (Level.pendingCosts[i3] > 0) {
				args[slot][0] = new Integer(Level.pendingCosts[i3]);
				ids[slot++] = (short) (228 + i3);
			}
		}
		// slot equals the number of offers, so 0 means nothing is left to buy.
		if (slot > 0) {
			showDialogWithRows((byte) 20, null, ids, args, Assets
					.getText((short) 143), (byte) 2);
			return true;
		}
		return false;
	}

	/**
	 * Lists caught units with their bail price, or returns false when none are caught.
	 */
	private static boolean offerBail() {
		if (caughtUnits.isEmpty()) {
			return false;
		}
		final short[] ids = new short[caughtUnits.size()];
		final Object[][] args = new Object[caughtUnits.size()][1];
		final byte[][] icons = new byte[caughtUnits.size()][2];
		for (int i1 = 0; i1 < caughtUnits.size(); i1++) {
			final Unit unit = (Unit) caughtUnits.elementAt(i1);
			// Unit ids start at 1 here, so unit 1 gets item 47.
			ids[i1] = (short) (47 + unit.id - 1);
			args[i1][0] = new Integer(unit.stats[0] * 1000);
			icons[i1][0] = 42;
			icons[i1][1] = unit.id;
		}
		showDialogFull((byte) 29, false, null, ids, args, icons,
				null, (short) 46, (byte) 2);
		return true;
	}

	/**
	 * Shows what an item does: codes 113 and 114 get a single text, and other items a table of
	 * their positive bonuses.
	 */
	private static void showItemDetails(byte index) {
		int count = 0;
		// index is the item's column in bonusTable and its row in levelCosts.
		if (Level.itemCode(index) == 113 || Level.itemCode(index) == 114) {
			count = 0;
		} else {
			for (int i2 = 0; i2 < Unit.bonusTable.length; i2++) {
				// Bonus row 11 is never listed.
				if (Unit.bonusTable[i2][index] > 0 && i2 != 11) {
					count++;
				}
			}
		}
		if (Level.itemCode(index) == 113 || Level.itemCode(index) == 114) {
			showTextDialog((byte) 0, new byte[] { 8, index },
					Level.itemCode(index) == 113 ? (short) 83 : (short) 84,
					new Object[] { new Integer(Unit.bonusTable[0][index]) },
					new short[] { 126 }, Level.itemCode(index));
			return;
		}
		final short[] args = new short[count + 1];
		final Object[][] rowArgs = new Object[count + 1][2];
		byte[][] icons = new byte[count + 1][2];
		args[0] = 81;
		rowArgs[0][0] = null;
		rowArgs[0][1] = null;
		icons[0] = null;
		int slot = 1;
		for (int i3 = 0; i3 < Unit.bonusTable.length; i3++) {
			if (Unit.bonusTable[i3][index] > 0 && i3 != 11) {
				args[slot] = 82;
				rowArgs[slot][0] = new Short((short) (51 + i3));
				rowArgs[slot][1] = new Integer(Unit.bonusTable[i3]
						[index]);
				icons[slot][0] = 4;
				icons[slot][1] = GameTables.tileFlags[i3][4];
				slot++;
			}
		}
		// Row 0 is header text 81 without arguments or icon; the other rows use text 82 with the
		// stat name and value.
		showDialogTable((byte) 0, new byte[] { 8, index }, args,
				rowArgs, icons, null, Level.itemCode(index),
				(byte) 1);
	}

	/**
	 * Retry (191) is offered only while retries remain and difficulty is not -1.
	 */
	private static void offerNextJob() {
		final short[] items = (retriesLeft > 0 && difficulty != -1) ? new short[] {
				192, 191 } : new short[] { 192 };
		showDialog((byte) 14, null, items, Assets.getText((short) 130),
				(byte) 1);
	}

	/**
	 * Clears units and deployment, takes a new gold snapshot and moves to the next level, saving
	 * the game.
	 */
	private static void startNextLevel() {
		// Difficulty 2 carries the remaining retries over instead of refilling them.
		if (difficulty < 2) {
			retriesLeft = 3;
		}
		if (Level.deployedUnits.size() > 0) {
			for (Enumeration enumeration = Level.deployedUnits.elements(); enumeration
					.hasMoreElements();) {
				final Unit unit = (Unit) enumeration.nextElement();
				unit.setDeployed(false);
				unit.clearState();
				unit.load = 0;
			}
			Level.deployedUnits.removeAllElements();
		}
		units[0].setDeployed(false);
		units[0].clearState();
		units[0].load = 0;
		// Gold at the start of the next level, restored by restartLevel.
		goldBackup = gold;
		goToLevel((byte) (currentLevel + 1));
		Assets.saveGame();
		Assets.saveState();
	}

	/**
	 * Queues entry to the hideout and loads the level if it changed; the end-of-game checks only
	 * set pendingAction.
	 */
	public static void goToLevel(byte index) {
		pendingTransition = 3;
		// Difficulty -1 ends after level 6 with event 165; any mode ends after level 26 with event
		// 164.
		if (difficulty == -1 && index > 6) {
			pendingAction = 165;
			return;
		}
		if (index > 26) {
			pendingAction = 164;
			return;
		}
		// Re-entering the same level keeps its loaded state and units.
		if (currentLevel != index) {
			currentLevel = index;
			Level.load(currentLevel);
			// Levels 1 and 7 start each mode, so the deployed and caught lists are emptied there.
			if (currentLevel == 1 || currentLevel == 7) {
				Level.deployedUnits.removeAllElements();
				caughtUnits.removeAllElements();
			}
			for (int i1 = 0; i1 < units.length; i1++) {
				units[i1].reset();
				units[i1].setDeployed(false);
				units[i1].clearState();
				units[i1].load = 0;
			}
			// Level 1 clears all hint flags from 2 up and queues event 2 (hint, then briefing);
			// other levels queue the briefing.
			if (currentLevel == 1) {
				pendingAction = 2;
				for (byte slot = 2; slot < optionFlags.length; slot++) {
					optionFlags[slot] = false;
				}
				Assets.saveOptions();
			} else {
				pendingAction = 9;
			}
		}
		Level.elapsed = 0;
	}

	/**
	 * Starts a ticker in the given area; the text enters from the right edge.
	 */
	private static void setPath(short[] steps, int x, int y, int length,
			int state) {
		pathSteps = steps;
		pathX = x;
		pathY = y;
		pathLen = length;
		pathState = (byte) state;
		// Starting at the right edge means the text scrolls in from the right.
		pathPos = pathX + pathLen;
	}

	/**
	 * Draws the ticker text clipped to its area.
	 */
	private static void drawPath(Graphics g) {
		if (pathSteps == null) {
			return;
		}
		// Outside a level the ticker waits until the cursor has settled.
		if ((cursorX != targetX || cursorY != targetY) && screenState != 1) {
			return;
		}
		if (!hintShown && !equipping) {
			return;
		}
		Assets.drawClippedText(g, pathSteps, pathPos, pathY, pathX, pathX + pathLen);
	}

	/**
	 * Scrolls the ticker one pixel per tick and handles its mode changes in pathState.
	 */
	private static void advancePath() {
		if (pathSteps == null) {
			return;
		}
		if (!hintShown && !equipping) {
			return;
		}
		// A waiting ticker (-2) starts moving once more than three idle ticks have passed.
		if (pathState == -2 && idleTicks > 3) {
			pathState = -1;
		}
		// Mode -1 stops as soon as the end of the text is inside the area.
		if (pathState == -1 && pathPos + pathSteps.length * Assets.charWidth < pathX
				+ pathLen) {
			return;
		}
		if (pathState > -2) {
			pathPos--;
		}
		// Once the text has fully left on the left, it restarts from the right edge, and counted
		// modes use up one pass; at 0 the ticker is removed.
		if (pathPos + pathSteps.length * Assets.charWidth < pathX) {
			pathPos = pathX + pathLen;
			if (pathState > -1) {
				pathState--;
				if (pathState <= 0) {
					pathSteps = null;
					hintShown = false;
				}
			}
		}
	}

	/**
	 * Reads the option flags from record 1 of the "option" store, or creates the store's records
	 * on first launch. Errors are swallowed and the store is closed in any case.
	 */
	private static void loadRecordStore() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("option", true);
			// Each byte of record 1 is one flag; 1 means true.
			if (recordStore.getNumRecords() > 0) {
				final byte[] data = recordStore.getRecord(1);
				// A record with fewer bytes than there are flags throws inside the try; the
				// exception is swallowed and the remaining flags keep their current values.
				for (byte i1 = 0; i1 < optionFlags.length; i1++) {
					optionFlags[i1] = data[i1] == 1;
				}
			} else {
				// An empty store marks the first launch and gets three empty records, so the next
				// read finds record 1.
				firstRun = true;
				recordStore.addRecord(null, 0, 0);
				for (int i1 = 0; i1 <= 1; i1++) {
					recordStore.addRecord(null, 0, 0);
				}
			}
		} catch (final Exception ignored) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (final Exception ignored) {
			}
		}
	}

	/**
	 * Item codes start at 104, so code 104 is row 0 of levelCosts and code 115 is row 11.
	 */
	public static byte toUnitIndex(byte code) {
		return (byte) (code - 104);
	}

	/**
	 * Reads one CR-terminated line and skips the byte after the CR; bytes become chars one to one
	 * without charset decoding. An empty line returns null.
	 */
	private static String readLine(DataInputStream stream) throws Exception {
		final StringBuffer buffer = new StringBuffer();
		byte readByte;
		// At end of stream readByte throws EOFException, which ends the caller's read loop through
		// its catch.
		while ((readByte = stream.readByte()) != 13) {
			buffer.append((char) readByte);
		}
		// Drops the byte that follows the CR.
		stream.readByte();
		if (buffer.length() > 0) {
			return buffer.toString();
		}
		return null;
	}

	// Posts the local score table and replaces it with the entries the server returns.
	private static boolean uploadScore() {
		// Text 275 supplies the start of the request URL; the scores are appended as query
		// parameters.
		String payload = Assets.getString((short) 275);
		recordTable = Assets.loadScores();
		final short[][] names = (short[][]) recordTable.elementAt(0);
		final int[] scores = (int[]) recordTable.elementAt(1);
		// Each entry adds &nI=name&sI=score, with the name converted from glyphs to a string.
		for (int i1 = 0; i1 < 5; i1++) {
			payload = payload + "&n"
					+ i1
					+ "="
					+ Assets.fromGlyphs(names[i1])
					+ "&s"
					+ i1
					+ "="
					+ String.valueOf(scores[i1]);
		}
		HttpConnection connection = null;
		InputStream rawStream = null;
		DataInputStream input = null;
		boolean success = false;
		try {
			// Spaces in names become underscores. Mode 3 is Connector.READ_WRITE, and true
			// requests timeout exceptions.
			connection = (HttpConnection) Connector.open(payload.replace(' ', '_'), 3, true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Accept-Language", "");
			connection.setRequestProperty("Accept-Charset", "utf-8; q=0.8");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "close");
			rawStream = connection.openInputStream();
			// Only status 200 counts as success; any other status keeps the local table.
			if (connection.getResponseCode() == 200) {
				String line = "";
				success = true;
				input = new DataInputStream(rawStream);
				final String marker = "-*-";
				int index = 0;
				while (true) {
					line = readLine(input);
					if (line == null) {
						break;
					}
					int indexOf;
					// Each line with the -*- marker gives one entry, name before it and score
					// after; entries fill the table from row 0.
					if ((indexOf = line.indexOf(marker)) > -1) {
						// Unparsable scores become 0; any other error on a line skips that line.
						if (index > 5) {
							break;
						}
						try {
							try {
								scores[index] = Integer.parseInt(line.substring(
										indexOf + marker.length(),
										line.length()), 10);
							} catch (final NumberFormatException e) {
								scores[index] = 0;
							}
							String key;
							// Names are cut to 5 characters and underscores become spaces again.
							if ((key = line.substring(0, indexOf)).length() > 5) {
								key = key.substring(0, 5);
							}
							names[index] = Assets.toGlyphs(key.replace(
									'_', ' '));
							index++;
						} catch (final Exception e) {
						}
					}
				}
			}
		} catch (final Exception exception) {
		} finally {
			try {
				input.close();
			} catch (final Exception exception1) {
			}
			try {
				rawStream.close();
			} catch (final Exception exception1) {
			}
			try {
				connection.close();
			} catch (final Exception exception1) {
			}
		}
		// Saved whether or not the request worked; on failure the loaded table is written back
		// with any rows parsed so far.
		Assets.saveScores(names, scores);
		System.gc();
		return success;
	}

	/**
	 * The platform hides the canvas, so the game pauses.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	/**
	 * Shown again: resumes the paused screen or starts fresh.
	 */
	public final void showNotify() {
		startGame();
	}

	/**
	 * Any size event while parked in state 5 resumes the saved screen and takes the new canvas
	 * size.
	 */
	public final void sizeChanged(int width, int height) {
		if (requestedWidth != -1 && screenState == 5) {
			screenState = prevScreenState;
			GameScreen.screenW = Level.width = this.getWidth();
			GameScreen.screenH = Level.height = this.getHeight();
			splashImage = null;
		}
	}

	/**
	 * Edits the new score's name: actions 2 and 3 cycle the current glyph, 4 and 5 move between
	 * the five characters, and 12 or 0 save and leave.
	 */
	private static void moveRecordCursor() {
		animStep = 1;
		int action;
		// Leaving saves only when a row was being edited, then returns to the menu.
		if ((action = instance.mapKeyToAction(lastKey)) == 12 || action == 0) {
			if (selectedRow >= 0) {
				Assets.saveScores((short[][]) recordTable.elementAt(0),
						(int[]) recordTable.elementAt(1));
			}
			resetToMenu();
		}
		// Viewing without an edited row ignores the other keys.
		if (selectedRow < 0) {
			return;
		}
		// Glyphs cycle through 0 to 52: 52 + 1 wraps to 0 and 0 - 1 wraps to 52, by the checks
		// below.
		switch (action) {
		case 2:
			((short[][]) recordTable.elementAt(0))[selectedRow][selectedCol]--;
			break;
		case 3:
			((short[][]) recordTable.elementAt(0))[selectedRow][selectedCol]++;
			break;
		case 4:
			selectedCol--;
			break;
		case 5:
			selectedCol++;
			break;
		default:
			break;
		}
		// Column moves stop at the ends instead of wrapping.
		selectedCol = Math.max(0, Math.min(selectedCol, 4));
		if (((short[][]) recordTable.elementAt(0))[selectedRow][selectedCol] > 52) {
			((short[][]) recordTable.elementAt(0))[selectedRow][selectedCol] = 0;
		}
		if (((short[][]) recordTable.elementAt(0))[selectedRow][selectedCol] < 0) {
			((short[][]) recordTable.elementAt(0))[selectedRow][selectedCol] = 52;
		}
	}

	/**
	 * Hideout input: cursor keys move between nodes or grid cells, action 10 selects, 12 goes
	 * back, and 13 shows details or toggles the ticker.
	 */
	private static void handleHideoutKey() {
		final int action = instance.mapKeyToAction(lastKey);
		switch (action) {
		case 2:
			moveCursor((byte) 2);
			break;
		case 3:
			moveCursor((byte) 3);
			break;
		case 4:
			moveCursor((byte) 0);
			break;
		case 5:
			moveCursor((byte) 1);
			break;
		// Action 10 opens the chosen node's menu, or while equipping buys or sells the item under
		// the cursor.
		case 10:
			// The node menu is only used outside equipping; the grid case follows the switch.
			if (!equipping) {
				switch (cursorNode) {
				case 0: {
					// Builds the board menu from what applies: bail when units are caught,
					// briefing always, debt when owed, results after level 6 and at level 5.
					short[] menuIds = new short[4];
					int count = 0;
					if (!caughtUnits.isEmpty()) {
						menuIds[count++] = 220;
					}
					menuIds[count++] = 217;
					if (Level.debt > 0) {
						menuIds[count++] = 218;
					}
					// Results (219) appear on levels above 6 and on level 5.
					if (currentLevel > 6 || currentLevel == 5) {
						menuIds[count++] = 219;
					}
					final short[] trimmed = new short[count];
					System.arraycopy(menuIds, 0, trimmed, 0, count);
					showDialog((byte) 6, new byte[] { 5, 0 }, trimmed, Assets
							.getText((short) 136), (byte) 2);
					break;
				}
				case 1:
					instance.updateCommands();
					pendingTransition = 1;
					break;
				case 2:
					activeUnitIndex = 0;
					// Before level 6, node 2 only shows text 183.
					if (currentLevel < 6) {
						showTextDialog((byte) 0, null, (short) 183, null,
								new short[] { 126 }, (short) 137);
					} else {
						showDialog((byte) 2, new byte[] { 5, activeUnitIndex },
								new short[] { 125, 122 }, Assets.getText((short) 41), (byte) 2);
					}
					break;
				case 3:
				case 4:
				case 5:
				case 6: {
					activeUnitIndex = selectedUnit.id;
					final short[] ss;
					if (Level.deployedUnits.contains(selectedUnit)) {
						ss = new short[] { 125, 122, 123 };
					} else {
						ss = new short[] { 124, 122 };
					}
					showDialog((byte) 2, new byte[] { 5,
							activeUnitIndex }, ss,
							Assets.getText((short) (41 + activeUnitIndex)), (byte) 2);
					break;
				}
				// On level 1 a round needs at least one deployed unit; otherwise text 149 is
				// shown.
				case 7:
					if (Level.deployedUnits.size() == 0
							&& GameScreen.currentLevel == 1) {
						GameScreen.showTextDialog((byte) 33, null,
								(short) 149, null, new short[] { 126 }, (short) 136);
						return;
					}
					GameScreen.pendingTransition = 2;
					instance.updateCommands();
					break;
				case 8:
					lastKey = 999999;
					showGameMenu();
					return;
				default:
					break;
				}
				break;
			}
			{
				// Selecting an owned item sells it back for its full price; otherwise the item is
				// bought into the first empty slot.
				byte cell = gridCells[selCol][selRow];
				// Only the first slot holding the item is freed.
				if (selectedUnit.slots[0] == cell
						|| selectedUnit.slots[1] == cell
						|| selectedUnit.slots[2] == cell) {
					for (int slot = 0; slot < 3; slot++) {
						if (selectedUnit.slots[slot] == cell) {
							selectedUnit.slots[slot] = 116;
							gold += levelCosts[toUnitIndex(cell)][0];
							selectedUnit.load -= levelCosts[toUnitIndex(cell)][1];
							break;
						}
					}
				} else {
					if (levelCosts[toUnitIndex(cell)][0] > gold) {
						showTextDialog((byte) 0, null, (short) 181,
								new Object[] {
										new Integer(levelCosts[toUnitIndex(cell)][0]),
										new Integer(gold) }, new short[] { 126 },
								(short) 136);
						lastKey = 999999;
						pendingRedraw = true;
						mapDirty = true;
						return;
					}
					if (Level.levelData[currentLevel - 1][13
							+ toUnitIndex(cell)] == 0) {
						showTextDialog((byte) 0, null, (short) 182, null,
								new short[] { 126 }, (short) 136);
						lastKey = 999999;
						pendingRedraw = true;
						mapDirty = true;
						return;
					}
					// Spare load is the unit's capacity minus its current load; for example,
					// capacity 5 and load 3 leave 2, so an item of load 3 is refused.
					int spare = Level.unitCapacity[activeUnitIndex][0] - selectedUnit.load;
					if (levelCosts[toUnitIndex(cell)][1] > spare) {
						showTextDialog((byte) 0, null, spare == 0 ? (short) 188
								: (short) 187, new Object[] {
								new Integer(levelCosts[toUnitIndex(cell)][1]),
								new Short((short) (41 + activeUnitIndex)),
								new Integer(spare) }, new short[] { 126 },
								(short) 136);
						lastKey = 999999;
						pendingRedraw = true;
						mapDirty = true;
						return;
					}
					// With no empty slot, nothing is bought and no gold changes.
					for (int slot = 0; slot < 3; slot++) {
						if (selectedUnit.slots[slot] == 116) {
							selectedUnit.slots[slot] = cell;
							gold -= levelCosts[toUnitIndex(cell)][0];
							selectedUnit.load += levelCosts[toUnitIndex(cell)][1];
							break;
						}
					}
				}
				pendingRedraw = true;
				mapDirty = true;
			}
			break;
		default:
			// Back leaves the grid, or opens the game menu outside it.
			if (action == 12) {
				if (equipping) {
					endEquipping();
				} else {
					showGameMenu();
				}
			} else if (action == 13) {
				if (equipping) {
					showItemDetails(toUnitIndex(gridCells[selCol][selRow]));
					lastKey = 999999;
					return;
				}
				hintShown = !hintShown;
				if (!hintShown) {
					pathSteps = null;
				} else {
					refreshPath();
				}
			}
			// Action 0 also leaves the grid.
			if (action == 0 && equipping) {
				endEquipping();
			}
			break;
		}
		lastKey = 999999;
	}

	/**
	 * Closes the grid, returns the cursor target to the current node and applies the slots if they
	 * changed.
	 */
	private static void endEquipping() {
		pathSteps = null;
		equipping = false;
		redrawNeeded = true;
		targetX = GameTables.paletteEntries[cursorNode][0];
		targetY = GameTables.paletteEntries[cursorNode][1];
		int changed = 0;
		// Only slots that were filled when equipping began are compared, so filling an empty slot
		// alone does not trigger applySlots.
		for (int slot = 0; slot < unitMask.length; slot++) {
			if (unitMask[slot] != 116
					&& unitMask[slot] != selectedUnit.slots[slot]) {
				changed = 1;
				break;
			}
		}
		if (changed != 0) {
			selectedUnit.applySlots();
		}
	}

	/**
	 * Plays track 3 and shows the level briefing with its time limit split into minutes and two
	 * second digits.
	 */
	private static void showBriefing() {
		menu.play(3, -1);
		final int seconds = Level.levelData[currentLevel - 1][0];
		// Example: 125 seconds gives 2 minutes, tens digit 0 and units digit 5.
		final int minutes = seconds / 60;
		final int tensSecond = (seconds - minutes * 60) / 10;
		final int singleSecond = seconds - minutes * 60 - tensSecond * 10;
		// From level 7 the header also shows the level number counted from 1, which is
		// currentLevel - 6.
		if (currentLevel < 7) {
			showTextDialog((byte) 41, new byte[] { 24, 0 },
					Level.levelData[currentLevel - 1][25], new Object[] {
							new Integer(minutes), new Integer(tensSecond),
							new Integer(singleSecond) }, new short[] { 126 },
					(short) 133);
		} else {
			showTextDialogArgs((byte) 41, new byte[] { 24, 0 },
					Level.levelData[currentLevel - 1][25], new Object[] {
							new Integer(minutes), new Integer(tensSecond),
							new Integer(singleSecond) }, new short[] { 126 },
					(short) 134, new Object[] { new Integer(currentLevel - 6) });
		}
	}

	/**
	 * Moves the grid selection with wrap-around, or moves to a neighbouring node and skips unit
	 * nodes that are not available.
	 */
	private static void moveCursor(byte direction) {
		if (equipping) {
			switch (direction) {
			case 0:
				selCol--;
				// Column and row both wrap, so moving left from column 0 lands on column 5.
				if (selCol < 0) {
					selCol = 5;
				}
				break;
			case 1:
				selCol++;
				if (selCol >= 6) {
					selCol = 0;
				}
				break;
			case 2:
				selRow--;
				if (selRow < 0) {
					selRow = unitCount - 1;
				}
				break;
			case 3:
				selRow++;
				if (selRow >= unitCount) {
					selRow = 0;
				}
				break;
			default:
				break;
			}

			targetX = gridOriginX
					+ selCol
					* (GameTables.frameRects[26][2] + gridOffsetX)
					+ (GameTables.frameRects[26][2] >> 1);
			targetY = gridOriginY
					+ selRow
					* (GameTables.frameRects[26][3] + cursorAnimX)
					+ (GameTables.frameRects[26][3] >> 1);
			refreshCursorInfo();
		} else {
			// Direction 0 to 3 picks the neighbour from the node's row in nodeNeighbors.
			cursorNode = nodeNeighbors[cursorNode][direction];
			targetX = GameTables.paletteEntries[cursorNode][0];
			targetY = GameTables.paletteEntries[cursorNode][1];
			switch (cursorNode) {
			case 2:
				selectedUnit = units[0];
				break;
			case 3:
				if (!caughtUnits.contains(units[1])
						&& Level.levelData[currentLevel - 1][7] != 0) {
					selectedUnit = units[1];
					break;
				}
				// A unit node is skipped when its unit is caught or absent from the level data;
				// the repeated call moves on in the same direction.
				cursorNode = fallbackNeighbors[0][direction];
				moveCursor(direction);
				return;
			case 4:
				if (!caughtUnits.contains(units[2])
						&& Level.levelData[currentLevel - 1][8] != 0) {
					selectedUnit = units[2];
					break;
				}
				cursorNode = fallbackNeighbors[1][direction];
				moveCursor(direction);
				return;
			case 5:
				if (!caughtUnits.contains(units[3])
						&& Level.levelData[currentLevel - 1][9] != 0) {
					selectedUnit = units[3];
					break;
				}
				cursorNode = fallbackNeighbors[2][direction];
				moveCursor(direction);
				return;
			case 6:
				if (!caughtUnits.contains(units[4])
						&& Level.levelData[currentLevel - 1][10] != 0) {
					selectedUnit = units[4];
					break;
				}
				cursorNode = fallbackNeighbors[3][direction];
				moveCursor(direction);
				return;
			default:
				break;
			}
		}
		// Moving between nodes hides the ticker and restarts it with the new node's text.
		if (!equipping) {
			hintShown = false;
			pathSteps = null;
			refreshPath();
		}
	}

	/**
	 * Shows the selected cell's item, price and load in the grid's info ticker.
	 */
	private static void refreshCursorInfo() {
		// Cells holding a zero code show no info.
		if (gridCells[selCol][selRow] != 0) {
			final short[] text = Assets
					.formatText((short) 263, new Object[] {
							new Short((short) gridCells[selCol][selRow]),
							String.valueOf(levelCosts[toUnitIndex(gridCells[selCol][selRow])][0]),
							String.valueOf(levelCosts[toUnitIndex(gridCells[selCol][selRow])][1]) });
			idleTicks = 0;
			setPath(text, infoX, infoY, infoWidth, -2);
			// The ticker starts at the left edge and waits in state -2 before scrolling.
			pathPos = infoX;
		}
	}

	/**
	 * Runs the queued transition once its banner has been painted; keys are blocked while it runs.
	 */
	private static void processPendingTransition() {
		if (!commandsShown) {
			return;
		}
		commandsShown = false;
		// Set before the work and cleared after it, so keyPressed ignores input in between.
		inTransition = true;
		switch (pendingTransition) {
		case 4:
			pendingTransition = 0;
			uploadScore();
			GameScreen.selectedRow = -1;
			openRecords();
			break;
		case 1: {
			pendingTransition = 0;
			System.gc();
			// Short pauses after the garbage collection before the overview opens.
			sleepFor(10L);
			sleepFor(10L);
			Level.openOverview();
			break;
		}
		case 3:
			pendingTransition = 0;
			instance.enterHideout();
			break;
		case 2: {
			pendingTransition = 0;
			Level.startRound();
			break;
		}
		default:
			break;
		}
		inTransition = false;
	}

	/**
	 * Turns a queued event into its dialog and music track, or else eases the cursor toward its
	 * target.
	 */
	private static void tickHideout() {
		if (pendingAction != -1) {
			switch (pendingAction) {
			default:
				break;
			case 165:
				menu.play(5, 1);
				showTextDialog((byte) 40, null, (short) 165, null,
						new short[] { 126 }, (short) 132);
				break;
			case 164:
				menu.play(5, 1);
				showTextDialog((byte) 15, null, (short) 164, null,
						new short[] { 126 }, (short) 131);
				break;
			case 153:
				menu.play(5, 1);
				showTextDialog((byte) 38, null, (short) 153, null,
						new short[] { 126 }, (short) 141);
				break;
			case 152:
				menu.play(4, 1);
				showTextDialog((byte) 31, null, (short) 152, pendingArgs,
						new short[] { 126 }, (short) 140);
				break;
			case 151:
				menu.play(4, 1);
				showTextDialog((byte) 11, null, pendingAction, pendingArgs,
						new short[] { 126 }, (short) 140);
				break;
			case 150:
				menu.play(5, 1);
				showTextDialog((byte) 11, null, pendingAction, pendingArgs,
						new short[] { 126 }, (short) 140);
				break;
			case 2:
				showHintOnce((byte) 3, (byte) -1, (byte) 0, false);
				break;
			case 9:
				showBriefing();
				break;
			}
			// Event 2 is followed by the briefing (9) on a later tick; any other event is
			// consumed.
			if (pendingAction == 2) {
				pendingAction = 9;
				return;
			} else {
				pendingAction = -1;
				return;
			}
		}
		// Counts about two idle ticks per second for the ticker's start delay.
		if (animFrame == 0) {
			idleTicks++;
		}
		// Each tick halves the remaining distance and steps the last pixel directly.
		if (targetX != cursorX || targetY != cursorY) {
			// Example: from 10 toward 50 the cursor goes 30, 40, 45, 47, 48, 49, 50.
			cursorX += (Math.abs(targetX - cursorX) == 1) ? targetX - cursorX
					: (targetX - cursorX) >> 1;
			cursorY += (Math.abs(targetY - cursorY) == 1) ? targetY - cursorY
					: (targetY - cursorY) >> 1;
			if (targetX == cursorX && targetY == cursorY) {
				if (!equipping) {
					redrawNeeded = true;
				}
				mapDirty = true;
			}
		}
	}

	/**
	 * Auto-repeats the held key while editing a score.
	 */
	private static void tickRecords() {
		// Repeat starts after animStep has climbed past 2, about a second after the press, and
		// then fires at animFrame 0 and 6, about every 250 ms.
		if ((animFrame == 0 || animFrame == 6) && animStep > 2) {
			moveRecordCursor();
			GameScreen.animStep = 3;
		}
	}
}
