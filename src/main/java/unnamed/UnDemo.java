package unnamed;

/** The System calls of the game, kept in one place. */
public final class UnDemo {
	public static void gc() {
		System.gc();
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}
}
