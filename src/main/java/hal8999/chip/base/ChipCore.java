package hal8999.chip.base;

/**
 * The trace side of a processor core. While the chip is in debug mode its accesses go through
 * debugChannel and debugBus, which record them and collect the condition masks they hit.
 * Positions: -2 not debugging, -1 running under the conditions, 0 stopped, n > 0 steps left.
 */
public abstract class ChipCore {
	/** Mask bits of a condition: stop the CPU, or write a trace line and go on. */
	public static final int STOP = 1, TRACE = 2;

	public Channel debugChannel;
	public Bus     debugBus;
	/** Registers before the step: PC, SP, A, F, B, C, D, E, H, L. */
	public final int[] values = new int[16];

	public abstract void setNames(String[] names);

	public abstract void setActive(boolean b);

	public abstract String getTitle();

	public abstract void setQuad(int j1, int j2, int j3, int j4);

	public abstract void setQuadNames(int count, int groupCount, int mainWidth, String[] names);

	public abstract void clearAll();

	public abstract void setCount(int bank);

	public abstract void applyReset(boolean clear);

	public abstract boolean toggle(boolean flag);

	public abstract int getCommand();

	public abstract int getPosition();

	public abstract void record(boolean interruptsEnabled, int vector);

	/**
	 * Appends the values of a from index base on, each as width upper-case hex digits, separated
	 * by spaces (by commas when comma is set), and returns the number of values appended.
	 */
	public static int appendValues(StringBuffer sb, int[] a, int width, int base, boolean comma) {
		int n = 0;
		for (int i = base; i < a.length; i++, n++) {
			if (n > 0) sb.append(comma ? ',' : ' ');
			String s = Integer.toHexString(a[i]).toUpperCase();
			for (int k = s.length(); k < width; k++) sb.append('0');
			sb.append(s);
		}
		return n;
	}
}
