package unnamed;

/** A crew member: units[0] is the boss, 1..4 can be hired. */
public final class Unit {
	// work bonus of each item (columns 104..115) on each cell type (rows, texts 51 + type);
	// row 0 also holds the special items' values: 113 moves faster, 114 carries more loot
	public static final byte[][] bonusTable = {
		{0, 0, 0, 0, 0, 4, 0, 0, 0, 2, 1, 0},
		{0, 0, 0, 2, 3, 0, 4, 0, 0, 0, 0, 0},
		{0, 0, 0, 2, 3, 0, 4, 0, 0, 0, 0, 0},
		{0, 0, 0, 3, 4, 0, 0, 1, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0},
		{4, 3, 2, 0, 0, 0, 0, 0, 1, 0, 0, 6},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0},
		{1, 0, 4, 0, 0, 0, 0, 0, 4, 0, 0, 8},
		{1, 2, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0},
		{0, 0, 3, 0, 4, 0, 0, 0, 2, 0, 0, 9},
		{0, 0, 0, 2, 4, 0, 3, 0, 0, 0, 0, 0},
		{0, 0, 0, 3, 4, 0, 2, 0, 0, 0, 0, 0},
		{0, 1, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{3, 2, 0, 0, 0, 0, 0, 0, 2, 0, 0, 4},
		{2, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 4},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

	// the highest unit number that Cell marks carry (id + 1)
	public static byte limit = 5;

	public final byte id;
	/**
	 * 116 marks an empty slot; every loop below tests for it.
	 */
	public final byte[] slots = { 116, 116, 116 };
	private final byte[] appliedSlots = { 116, 116, 116 };
	public int load;
	// [0] bail in thousands, [1] column, [2] row, [3] loot carried, [4] loot value carried
	public final int[] stats = new int[5];

	public Unit(byte id) {
		this.id = id;
		reset();
	}

	/** Keeps the loadout that goes into the next round. */
	public final void applySlots() {
		System.arraycopy(slots, 0, appliedSlots, 0, 3);
	}

	/** Takes every item off; a dismissed member gets them refunded. */
	public final void setDeployed(boolean refund) {
		for (int slot = 0; slot < 3; slot++) {
			if (refund && slots[slot] != 116) {
				// Column 0 of levelCosts is the price, refunded in full. refresh() reads column 1
				// as the weight.
				GameScreen.gold += GameScreen.levelCosts[GameScreen.toUnitIndex(slots[slot])][0];
			}
			slots[slot] = 116;
		}
		// All slots are now empty, so the weight is 0 without calling refresh().
		load = 0;
	}

	/** A newly hired member: no items, bail by rank. */
	public final void reset() {
		// Bail equals the rank in thousands, e.g. units[1] costs 1000 to free.
		stats[0] = id;
		for (int slot = 0; slot < 3; slot++) {
			// Only the applied loadout is cleared; slots keep their items until restore() copies
			// the empty loadout back.
			appliedSlots[slot] = 116;
		}
	}

	/** Forgets the round: place and loot. */
	public final void clearState() {
		// Starts at 1 so the bail in stats[0] survives the round.
		for (int i = 1; i < stats.length; i++) {
			stats[i] = 0;
		}
	}

	/** Brings back the loadout applied before the round. */
	public final void restore() {
		System.arraycopy(appliedSlots, 0, slots, 0, 3);
		refresh();
	}

	/** Weighs the items carried. */
	public final void refresh() {
		load = 0;
		for (int slot = 0; slot < 3; slot++) {
			if (slots[slot] != 116) {
				load += GameScreen.levelCosts[GameScreen.toUnitIndex(slots[slot])][1];
			}
		}
	}

	/** The work bonus of the items carried on a cell type. */
	public final int bonus(int type) {
		int sum = 0;
		for (int slot = 0; slot < 3; slot++) {
			// 113 and 114 add no work bonus; their own values sit in row 0.
			if (slots[slot] != 116 && slots[slot] != 113 && slots[slot] != 114) {
				// The type must be a row of bonusTable (0..28), and toUnitIndex must give a column
				// 0..11.
				sum += bonusTable[type][GameScreen.toUnitIndex(slots[slot])];
			}
		}
		return sum;
	}
}
