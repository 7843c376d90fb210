/*
 * Loads and holds the game's shared resources and draws with them. loadResources must run first:
 * it fills the numbered texts from /texts.txt and measures the device font. The text functions
 * turn those strings into arrays of glyph indexes, which drawGlyphs paints cell by cell.
 * drawSprite cuts frames out of the numbered image groups using the rows of GameTables.frameRects.
 * The options, the game, the crew and the score table are packed into bytes in two record stores,
 * "option" and "scores", and each is read back field by field in the order it was written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Resources: images and sprites, glyph text, the saved game, options and the record table. */
public final class Assets implements GameTables {
	/**
	 * Indexed by image group: group n is loaded from /n.png. Group 2 is the hideout's art, 3 the
	 * map's and 4 to 6 the round's. drawSprite picks a group by the sixth entry of a frameRects
	 * row.
	 */
	public static final Image[] images = new Image[7];
	public static boolean noIntro;
	/**
	 * Both are replaced by the device font's measures in loadResources; they set the width of
	 * every glyph cell and the height of a line.
	 */
	public static int charWidth = 6;
	public static byte fontHeight = 7;

	// glyph n is the n-th character; 0..52 are the letters and the space of typed names
	private static final String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 0123456789.,:;!?-+'\"()/$%*#&=_<>@|";
	private static final short space = 52;
	// '|' breaks the line
	private static final short newline = (short) (glyphs.length() - 1);
	/**
	 * Indexed by the id at the start of each line of /texts.txt; an id with no line stays null and
	 * reads as empty.
	 */
	private static String[] texts = new String[277];
	private static Font font;
	/**
	 * Raw records 2 and 3, kept by loadGame until applySave parses them.
	 */
	private static byte[] savedGame;
	private static byte[] savedState;

	public static void loadResources() {
		Vector lines = readLines("/texts.txt");
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int gap = line.indexOf(' ');
			// A line is an id, a space and the text, so "12 Hello" gives texts[12] = "Hello"; a
			// line with no space, such as "13", gives texts[13] = "".
			texts[Integer.parseInt(gap < 0 ? line : line.substring(0, gap))] = gap < 0 ? "" : line.substring(gap + 1);
		}
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The width of 'W' serves as the cell width of every glyph.
		charWidth = font.charWidth('W');
		fontHeight = (byte) font.getHeight();
		// Sprite 43 is the one-glyph sprite that drawSprite hands to drawText, so its frame size
		// follows the font.
		GameTables.frameRects[43][2] = (short) charWidth;
		GameTables.frameRects[43][3] = fontHeight;
		// the settings: a score server makes the upload row, a home page the link rows
		GameScreen.hasExtra = getString((short) 275).length() > 0;
		GameScreen2.platformRequestSupported = getString((short) 266).length() > 0;
	}

	/** The lines of a data file, but for blank ones and "#" comments. */
	public static Vector readLines(String name) {
		String data = readText(name);
		Vector lines = new Vector();
		for (int start = 0; start < data.length();) {
			int end = data.indexOf('\n', start);
			if (end < 0) {
				end = data.length();
			}
			// Lines end at '\n'. A trailing '\r' is cut, so CRLF files give the same lines, and
			// the last line needs no newline.
			String line = data.substring(start, end > start && data.charAt(end - 1) == '\r' ? end - 1 : end);
			if (line.length() > 0 && line.charAt(0) != '#') {
				lines.addElement(line);
			}
			start = end + 1;
		}
		return lines;
	}

	private static String readText(String name) {
		try {
			InputStream in = MM.openResource(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			// Reads in 1 KB chunks until read reports no more bytes.
			for (int n; (n = in.read(chunk)) > 0;) {
				out.write(chunk, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			// A missing resource, or any read or decoding failure, yields an empty string, which
			// readLines turns into no lines.
			return "";
		}
	}

	public static void release() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		System.gc();
	}

	/** Frees the round's art; the hideout's comes back with it. */
	public static void reloadLevel() {
		// Groups 0 to 2 are kept. Group 2 is loaded again below if startRound had freed it.
		for (int i = 3; i < images.length; i++) {
			images[i] = null;
		}
		System.gc();
		if (images[2] == null) {
			loadImageGroup(2);
		}
	}

	public static Image loadImage(String name) throws IOException {
		return Image.createImage("/" + name + ".png");
	}

	public static void loadImageGroup(int group) {
		try {
			images[group] = loadImage(String.valueOf(group));
		} catch (IOException e) {
			// A missing image leaves the slot null, which drawSprite treats as nothing to draw.
			images[group] = null;
		}
	}

	// ---- text ----

	public static String getString(short id) {
		return texts[id] == null ? "" : texts[id];
	}

	public static short[] getText(short id) {
		return toGlyphs(getString(id));
	}

	/** Puts the arguments in place of %0..%9: an Integer as its number, a Short as that text, a String as it is. */
	public static short[] formatText(short id, Object[] args) {
		String text = getString(id);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A '%' counts only when a digit follows, so "Gold: %0" with args {new Integer(500)}
			// gives "Gold: 500". A '%' with no digit after it is copied, and a missing or null
			// argument drops the marker.
			if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
				int n = text.charAt(++i) - '0';
				if (args != null && n < args.length && args[n] != null) {
					Object arg = args[n];
					// A Short is a text id and is looked up, so new Short((short) 41) inserts text
					// 41.
					out.append(arg instanceof Short ? getString(((Short) arg).shortValue()) : arg.toString());
				}
			} else {
				out.append(c);
			}
		}
		return toGlyphs(out.toString());
	}

	public static short[] toGlyphs(String text) {
		short[] out = new short[text.length()];
		for (int i = 0; i < out.length; i++) {
			// Characters outside the glyph string become the space glyph: 'A' maps to 0, ' ' to
			// 52, '0' to 53 and an unknown character to 52.
			int glyph = glyphs.indexOf(text.charAt(i));
			out[i] = glyph < 0 ? space : (short) glyph;
		}
		return out;
	}

	public static String fromGlyphs(short[] text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length; i++) {
			// Indexes outside the glyph string come back as spaces.
			out.append(text[i] >= 0 && text[i] < glyphs.length() ? glyphs.charAt(text[i]) : ' ');
		}
		return out.toString();
	}

	/** Where the line that starts at start ends: after the last space that fits, at a break, or cut. */
	private static int lineEnd(short[] text, int start, int columns) {
		// A columns value below 1 counts as 1, so each line takes at least one glyph and the loops
		// in countLines and drawTextBlock always advance.
		int end = Math.min(start + Math.max(columns, 1), text.length);
		for (int i = start; i < end; i++) {
			if (text[i] == newline) {
				return i + 1;
			}
		}
		// The rest of the text fits on this line.
		if (end == text.length) {
			return end;
		}
		// Looks back for a break point, including position end itself, so a space just past the
		// last column still ends the line. For example, "ab cd ef" in 4 columns breaks after index
		// 2, then after index 5, then takes "ef": three lines.
		for (int i = end; i > start; i--) {
			if (text[i] == space || text[i] == newline) {
				return i + 1;
			}
		}
		// With no space found, the word is cut at the column limit.
		return end;
	}

	public static int countLines(short[] text, int columns) {
		int lines = 0;
		int start = 0;
		// A do-while, so that empty text still counts as one line.
		do {
			start = lineEnd(text, start, columns);
			lines++;
		} while (start < text.length);
		return lines;
	}

	public static void drawTextBlock(Graphics g, short[] text, int firstLine, int x, int y, int columns, int rows, int rowHeight) {
		// a dialog being rebuilt by a key press may be painted before its text is set
		if (text == null) {
			return;
		}
		int line = 0;
		// Lines before firstLine are measured but not drawn; drawing stops after rows lines, each
		// rowHeight below the one before.
		for (int start = 0; start < text.length && line < firstLine + rows; line++) {
			int end = lineEnd(text, start, columns);
			if (line >= firstLine) {
				drawGlyphs(g, text, start, end, x, y + (line - firstLine) * rowHeight, 0, GameScreen.screenW);
			}
			start = end;
		}
	}

	/** The ticker: text from x, seen only between left and right. */
	public static void drawClippedText(Graphics g, short[] text, int x, int y, int left, int right) {
		drawGlyphs(g, text, 0, text.length, x, y, left, right);
	}

	public static void drawText(Graphics g, short[] text, int x, int y) {
		if (text == null) {
			return;
		}
		drawGlyphs(g, text, 0, text.length, x, y, 0, GameScreen.screenW);
	}

	public static void drawString(Graphics g, String text, int x, int y) {
		drawText(g, toGlyphs(text), x, y);
	}

	// the font art is blank: the glyphs are drawn with the device font, light on a dark edge,
	// each in its own cell like a sprite, seen only between left and right
	private static void drawGlyphs(Graphics g, short[] text, int from, int to, int x, int y, int left, int right) {
		g.setFont(font);
		// x moves one cell per glyph, including spaces and breaks, which are not drawn.
		for (int i = from; i < to; i++, x += charWidth) {
			int cellLeft = Math.max(x, left);
			// The extra pixel leaves room for the shadow drawn one pixel to the right.
			int cellRight = Math.min(x + charWidth + 1, right);
			if (cellLeft < cellRight && text[i] != space && text[i] != newline && text[i] >= 0 && text[i] < glyphs.length()) {
				char c = glyphs.charAt(text[i]);
				// Clipping to the visible part of the cell lets a glyph be shown in part at the
				// ticker's edges.
				g.setClip(cellLeft, y, cellRight - cellLeft, fontHeight + 1);
				g.setColor(0);
				// The black copy one pixel down and right is the dark edge; the white copy drawn
				// over it, centred in the cell, is the glyph.
				g.drawChar(c, x + (charWidth >> 1) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xffffff);
				g.drawChar(c, x + (charWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
			}
		}
		// The clip is left at the whole screen, not at what the caller had set.
		g.setClip(0, 0, GameScreen.screenW, GameScreen.screenH);
	}

	/** 1 when b does not divide a. */
	public static int roundUpCarry(int a, int b) {
		// Example: roundUpCarry(7, 3) is 1 and roundUpCarry(6, 3) is 0, so a / b + roundUpCarry(a,
		// b) rounds up.
		return a % b != 0 ? 1 : 0;
	}

	/** The n-th (from 1) of the values in "a;b;c;". */
	public static String valueAt(String values, int n) {
		int start = 0;
		// Skips n - 1 semicolons: for "a;b;c;" and n = 2, start lands on index 2 and the value is
		// "b". The last value may lack its semicolon.
		for (int i = 1; i < n; i++) {
			start = values.indexOf(';', start) + 1;
		}
		int end = values.indexOf(';', start);
		return values.substring(start, end < 0 ? values.length() : end);
	}

	// ---- sprites ----

	public static void drawSprite(Graphics g, byte sprite, int frame, int x, int y) {
		// A frameRects row holds the first frame's x and y, the frame width and height, the frames
		// per row and the image group.
		short[] rect = GameTables.frameRects[sprite];
		// Sprite 43 has no art: its frame is a glyph index, drawn as text.
		if (sprite == 43) {
			drawText(g, new short[] { (short) frame }, x, y);
			return;
		}
		Image image = images[rect[5]];
		if (image == null || rect[2] <= 0 || rect[3] <= 0) {
			return;
		}
		// Frames run left to right, then down. With 4 per row and 16-pixel frames, frame 6 is
		// taken 32 pixels right of and 16 below the first. A per-row count below 1 is taken as 1,
		// which keeps the division valid.
		int perRow = Math.max(rect[4], 1);
		int sx = rect[0] + frame % perRow * rect[2];
		int sy = rect[1] + frame / perRow * rect[3];
		// Frames that would reach past the image edge are skipped.
		if (sx + rect[2] <= image.getWidth() && sy + rect[3] <= image.getHeight()) {
			g.drawRegion(image, sx, sy, rect[2], rect[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** An overview square: the tint, the type's icon and a mark of its direction. */
	public static void drawTileColored(Graphics g, byte icon, byte direction, int x, int y, int tint) {
		drawBox(g, x, y, 16, 16, true, tint);
		// A negative icon draws the tint square alone.
		if (icon >= 0) {
			drawSprite(g, (byte) 50, icon, x, y);
			drawSprite(g, (byte) 51, direction, x + 10, y + 10);
		}
	}

	/** A tile with the given number of pixels cut from its sides. */
	public static void drawTileMasked(Graphics g, int sprite, byte frame, int x, int y, int left, int right, int top, int bottom) {
		// Example: left 4 and right 0 open a window 12 pixels wide, starting 4 pixels in.
		g.setClip(x + left, y + top, 16 - left - right, 16 - top - bottom);
		drawSprite(g, (byte) sprite, frame, x, y);
		g.setClip(0, 0, GameScreen.screenW, GameScreen.screenH);
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h, boolean filled, int rgb) {
		g.setColor(rgb);
		if (filled) {
			g.fillRect(x, y, w, h);
		} else {
			// drawRect covers one pixel more than its size, so w - 1 and h - 1 make the outline
			// cover the same w by h area as the fill.
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/** A frame with a light and a dark edge, filled unless fill is -1; thick draws two lines. */
	public static void drawHighlight(Graphics g, int x, int y, int w, int h, boolean thick, int fill, int light, int dark) {
		if (fill != -1) {
			drawBox(g, x, y, w, h, true, fill);
		}
		// With thick, a second frame one pixel further in is drawn. The top and left edges take
		// the light colour, the bottom and right the dark.
		for (int i = 0; i < (thick ? 2 : 1); i++) {
			g.setColor(light);
			g.drawLine(x + i, y + i, x + w - 1 - i, y + i);
			g.drawLine(x + i, y + i, x + i, y + h - 1 - i);
			g.setColor(dark);
			g.drawLine(x + i, y + h - 1 - i, x + w - 1 - i, y + h - 1 - i);
			g.drawLine(x + w - 1 - i, y + i, x + w - 1 - i, y + h - 1 - i);
		}
	}

	public static boolean hasTileFlag(byte flags, byte bit) {
		// Example: flags 0x22 has bits 1 and 5 set.
		return (flags & 1 << bit) != 0;
	}

	// ---- record stores: "option" holds 1 the options, 2 the game, 3 the crew; "scores" the table ----

	private static byte[] readRecord(String store, int id) {
		RecordStore rs = null;
		try {
			// The store is opened without creating it, so a store that was never written gives
			// null, like any other failure.
			rs = RecordStore.openRecordStore(store, false);
			return rs.getRecord(id);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	private static void writeRecord(String store, int id, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			// Record ids start at 1 and grow, so empty records are added until id exists: writing
			// record 3 to a new store first adds records 1, 2 and 3.
			while (rs.getNextRecordID() <= id) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void saveOptions() {
		// One byte per option flag, 1 for on.
		byte[] data = new byte[GameScreen.optionFlags.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (GameScreen.optionFlags[i] ? 1 : 0);
		}
		writeRecord("option", 1, data);
	}

	public static boolean hasSave(byte slot) {
		// Slot 1 is the game record 2 and slot 2 is the crew record 3. clearSave leaves them
		// empty, which counts as no save.
		byte[] data = readRecord("option", slot + 1);
		return data != null && data.length > 0;
	}

	public static void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: level, difficulty and retries as bytes, then gold and its backup as ints, 11
			// bytes in all. applySave reads them in this exact order.
			out.writeByte(GameScreen.currentLevel);
			out.writeByte(GameScreen.difficulty);
			out.writeByte(GameScreen.retriesLeft);
			out.writeInt(GameScreen.gold);
			out.writeInt(GameScreen.goldBackup);
			writeRecord("option", 2, bytes.toByteArray());
			GameScreen.hasSaves = true;
		} catch (IOException e) {
		}
	}

	/** The crew: bail, arrested or not; the jobs pulled off and the loot taken. */
	public static void saveState() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Per member: stats[0] as an int and whether the member is caught. Then come progress
			// and each results entry, so the member count and the results length must be the same
			// when the record is read back.
			for (int i = 0; i < GameScreen.units.length; i++) {
				out.writeInt(GameScreen.units[i].stats[0]);
				out.writeBoolean(GameScreen.caughtUnits.contains(GameScreen.units[i]));
			}
			out.writeInt(Level.progress);
			for (int i = 0; i < Level.results.length; i++) {
				out.writeInt(Level.results[i]);
			}
			writeRecord("option", 3, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	public static void loadGame() {
		// Only fetches the raw records; applySave does the parsing and must come after this.
		savedGame = readRecord("option", 2);
		savedState = readRecord("option", 3);
	}

	public static void applySave() {
		try {
			// A missing or short record ends the reading through the catch, and whatever was
			// already set is kept.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedGame));
			byte level = in.readByte();
			GameScreen.difficulty = in.readByte();
			GameScreen.retriesLeft = in.readByte();
			GameScreen.gold = in.readInt();
			GameScreen.goldBackup = in.readInt();
			GameScreen.currentLevel = -1;
			// The level is entered before the crew record is read, so the crew values set below
			// are what stands after goToLevel.
			GameScreen.goToLevel(level);
			in = new DataInputStream(new ByteArrayInputStream(savedState));
			// The caught list is rebuilt from the saved flags, in member order.
			GameScreen.caughtUnits.removeAllElements();
			for (int i = 0; i < GameScreen.units.length; i++) {
				GameScreen.units[i].stats[0] = in.readInt();
				if (in.readBoolean()) {
					GameScreen.caughtUnits.addElement(GameScreen.units[i]);
				}
			}
			Level.progress = in.readInt();
			for (int i = 0; i < Level.results.length; i++) {
				Level.results[i] = in.readInt();
			}
		} catch (Exception e) {
		}
	}

	public static void clearSave() {
		// Empty records are written rather than deleted, so hasSave reads them as no save.
		writeRecord("option", 2, new byte[0]);
		writeRecord("option", 3, new byte[0]);
		GameScreen.hasSaves = false;
	}

	/** Leaves the game: what is saved stays, what is in memory starts anew. */
	public static void resetGame() {
		GameScreen.currentLevel = -1;
		// A new game starts with 4000 gold and 3 retries; the saved records are left as they are.
		GameScreen.gold = GameScreen.goldBackup = 4000;
		GameScreen.retriesLeft = 3;
		GameScreen.caughtUnits.removeAllElements();
		Level.deployedUnits.removeAllElements();
		Level.progress = 0;
		for (int i = 0; i < Level.results.length; i++) {
			Level.results[i] = 0;
		}
		GameScreen.cursorNode = 0;
		GameScreen.targetX = GameTables.paletteEntries[0][0];
		GameScreen.targetY = GameTables.paletteEntries[0][1];
		// hasSaves follows what is still in the record store.
		GameScreen.hasSaves = hasSave((byte) 1) || hasSave((byte) 2);
	}

	public static Vector loadScores() {
		short[][] names = new short[5][];
		int[] scores = new int[5];
		// The table is 5 rows, each a 5-glyph name stored as shorts plus an int score: 70 bytes.
		byte[] data = readRecord("scores", 1);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < 5; i++) {
				names[i] = new short[5];
				for (int c = 0; c < 5; c++) {
					names[i][c] = in.readShort();
				}
				scores[i] = in.readInt();
			}
		} catch (Exception e) {
			// With no store or a short record, all five rows fall back to texts 251 to 255 with
			// score 0, including rows that had already been read.
			for (int i = 0; i < 5; i++) {
				names[i] = getText((short) (251 + i));
				scores[i] = 0;
			}
		}
		// The Vector holds the names array, then the scores array.
		Vector table = new Vector();
		table.addElement(names);
		table.addElement(scores);
		return table;
	}

	public static void saveScores(short[][] names, int[] scores) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 5; i++) {
				for (int c = 0; c < 5; c++) {
					// Names are padded with the space glyph or cut to 5 glyphs, so each row stays
					// 14 bytes.
					out.writeShort(c < names[i].length ? names[i][c] : space);
				}
				out.writeInt(scores[i]);
			}
			writeRecord("scores", 1, bytes.toByteArray());
		} catch (IOException e) {
		}
	}
}
