/*
 * Draws one placed map cell at 16 pixels per column and row from Level's origin, and holds two
 * byte countdowns that decide which tile frame it shows. Level.mode picks the drawing path: mode 0
 * tints a tile image and overlays markers for flagA and flagB, while other modes draw sprite
 * frames from tileFlags by direction, some masked or shifted. reset either clears the flags or
 * refills the counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A placed map cell with its drawing state and two countdown counters. */
public final class Cell implements GameTables {
	public final byte type, column, row, direction;
	public short flagA;
	public short flagB;
	/**
	 * Starts at 120 and 8, the same values reset(false) restores.
	 */
	public final byte[] counters = new byte[]{ 120, 8 };
	public byte index;
	public byte variant;

	public Cell(byte type, byte column, byte row, byte direction, byte roleState, byte index, byte variant) {
		this.type = type;
		this.column = column;
		this.row = row;
		this.direction = direction;
		this.index = index;
		this.variant = variant;
		// A nonzero roleState starts counters[0] at 0, so outside mode 0 the cell shows its second
		// frame at once, and type 4 is not drawn at all.
		this.counters[0] = (byte)(roleState == 0 ? 120 : 0);
	}

	public final void draw(Graphics g) {
		if (Level.mode == 0) {
			if (this.type == 6 && (Level.pendingSteps > 0 || Level.levelData[GameScreen.currentLevel - 1][25] == 32)) return;
			if (this.type == 4 && Level.levelData[GameScreen.currentLevel - 1][25] == 32) return;

			int tint;

			if (this.type == 22 || this.type == 23 || this.type == 24) {
				Assets.drawSprite(g, (byte)47, 0, Level.originX + this.column * 16, Level.originY + this.row * 16);
			} else {
				if (this.type == 6) {
					tint = this.variant == 0 ? 0xff0000 : (this.variant == 1 ? 0x04cf04 : 0xff);
				} else {
					tint = this.variant > 0 ? 0xb80066 : 0x000000;
					// Flag bit 5 in tileFlags[type][5] gives gray over the variant tint. Otherwise
					// a pending cost or level entry 25 equal to 20 forces black.
					if (Assets.hasTileFlag(GameTables.tileFlags[this.type][5], (byte)5)) {
						tint = 0x595959;
					} else if (Level.pendingCosts[this.index] > 0 || Level.levelData[GameScreen.currentLevel - 1][25] == 20) {
						tint = 0x000000;
					}

					if (this.type == 11) tint = 0x000000;
				}

				Assets.drawTileColored(g, GameTables.tileFlags[this.type][4],this.direction,Level.originX+ this.column*16, Level.originY + this.row*16, tint);
			}

			// A marker shows only for a flag value from 1 to Unit.limit, so zero or negative
			// values show nothing.
			if (this.flagA > 0 && this.flagA <= Unit.limit) {
				Assets.drawSprite(g,(byte)2,18,Level.originX+ this.column*16, Level.originY + this.row*16);
			}
			
			if (this.flagB > 0 && this.flagB <= Unit.limit) {
				Assets.drawSprite(g,(byte)2,19,Level.originX+ this.column*16, Level.originY + this.row*16);
			}

		} else {

			byte type = this.type;

			// When level entry 25 is 32, type 6 is drawn with type 4's table row and rules.
			if (type == 6 && Level.levelData[GameScreen.currentLevel-1][25] == 32) type = 4;

			boolean faded = Assets.hasTileFlag(GameTables.tileFlags[type][5], (byte)6) ||
					Assets.hasTileFlag(GameTables.tileFlags[type][5], (byte)7);
			if (type == 6 && Level.pendingSteps > 0)
				return;
			if (counters[0] <= 0 && type == 4)
				return;

			// second frame of the tile once the relevant counter has run out
			int frameOffset;
			if (type == 9) {
				if (this.counters[0] > 0) return;
				// Type 9 stays hidden while counters[0] is positive, then switches frame when
				// counters[1] reaches 0.
				frameOffset = this.counters[1] <= 0 ? 1 : 0;
			} else {
				frameOffset = this.counters[0] <= 0 ? 1 : 0;
			}

			if (faded) {
				int frozenLeft = 0;
				int frozenTop = 0;
				int frozenRight = 0;
				int frozenBottom = 0;
				int deltaX = 0;
				int deltaY = 0;

				// Bit 6 blanks 8 pixels on one side by direction, for example the left half for
				// direction 2. Bit 7 moves the tile half a cell along Level.spans and masks
				// differently, for example the left half for direction 0.
				if (Assets.hasTileFlag(GameTables.tileFlags[type][5], (byte)6)) {
					frozenLeft = this.direction == 2 ? 8 : 0;
					frozenRight = this.direction == 0 ? 8 : 0;
					frozenTop = this.direction == 3 ? 8 : 0;
					frozenBottom = this.direction == 1 ? 8 : 0;
				} else if (Assets.hasTileFlag(GameTables.tileFlags[type][5], (byte)7)) {
					deltaX = Level.spans[0][this.direction] * 8;
					deltaY = Level.spans[1][this.direction] * 8;
					frozenLeft = this.direction == 0 ? 8 : 0;
					frozenRight = this.direction == 2 ? 8 : 0;
					frozenTop = this.direction == 1 ? 8 : 0;
					frozenBottom = this.direction == 3 ? 8 : 0;
				}
					
				Assets.drawTileMasked(g,4,(byte)(GameTables.tileFlags[type][direction] + frameOffset),
							Level.originX + this.column * 16 + deltaX,Level.originY + this.row*16 + deltaY, frozenLeft, frozenRight, frozenTop, frozenBottom);
			} else {
				Assets.drawSprite(g, (byte)4, GameTables.tileFlags[type][direction] + frameOffset,
					Level.originX + this.column * 16, Level.originY + this.row*16);
			}

			if (type == 9) {
				if (this.counters[0] <= 0 && this.counters[1] > 0)
					Assets.drawString(g, String.valueOf(this.counters[1]), Level.originX + this.column * 16, Level.originY + this.row * 16);
				// Each draw with counters[1] at 0 also writes Level.frameCounter, which is shared
				// state.
				if (this.counters[1] == 0) {
					Assets.drawSprite(g, (byte)11, Level.variantIcons[this.variant],
						Level.originX + this.column * 16,Level.originY + this.row * 16);
					Level.frameCounter = Level.variantTimers[this.variant];
				}
			}
		}
	}

   /**
     * Draws a pie-style progress indicator for one of the two counters.
     */
	public final void drawProgress(Graphics g, byte denominator, boolean flag) {
		
		if (denominator > 0) {
			int arc = 360;
	
			// The multiply happens before the integer divide, so a counter of 60 over 120 gives
			// 180 degrees drawn from the top. The clip is left at 16 by 16 afterwards.
			arc *= flag ? this.counters[0] : this.counters[1];

	        // Calculate and draw the progress arc
			arc /= denominator;
	
			g.setClip(0, 0, 16, 16);
	
			g.setColor(flag ? 0x990000 : 26112);
			g.fillArc(0, 0, 15, 15, 0, 360);
	
			g.setColor(0xffffff);
			g.fillArc(0, 0, 15, 15, 90, arc);
		}
	}

   /**
   * Clears both flags, or otherwise restores the counters to their starting values.
   */
	public final void reset(boolean toInitial) {
		// True clears only the flags and false refills only the counters, so neither call resets
		// both.
		if (toInitial) {
			this.flagA = 0;
			this.flagB = 0;
		} else {
			this.counters[0] = 120;
			this.counters[1] = 8;
		}
	}
}
