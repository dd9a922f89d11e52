package hal8999.chip.base;

import hal8999.terminal.AppUtil;

/**
 * ChipCore of one CPU: wraps its memory channel and I/O bus in a RecordingChannel and a
 * TracingBus, keeps the PC and interrupt conditions, and counts the steps of the debugger.
 * record runs before each debugged instruction and toggle after it.
 */
public final class CoreTracer extends ChipCore {
	/** Condition kinds in the order the CPU's lookupValue numbers them. */
	public static final int IM0 = 0, IM1 = 1, M1 = 2, MR = 3, MW = 4, PC = 5, IN = 6, OT = 7;

	private final AbstractChip     cpu;
	private final RecordingChannel channel;
	private final TracingBus       tracing;
	private final int[] pcMask  = new int[0x10000];
	private final int[] intMask = new int[2];

	private String[] names      = { "PC", "SP" };
	private int[]    quad       = { 10, 11, 12, 13 };
	private String[] quadNames  = { "AF", "BC", "DE", "HL" };
	private int      mainWidth  = 4;
	private boolean  active     = true;

	private volatile int position = -2;
	private int lastHit;
	private int vector = -1;

	public CoreTracer(AbstractChip cpu, Channel channel, Bus bus) {
		this.cpu = cpu;
		debugChannel = this.channel = new RecordingChannel(channel);
		debugBus = tracing = new TracingBus(bus);
	}

	public final void setNames(String[] s) {
		names = s;
	}

	/** Turns the trace lines on or off; stop conditions still act. */
	public final void setActive(boolean b) {
		active = b;
	}

	/** The current registers as one line, e.g. "PC=0100 SP=83FF AF=4202 BC=... ". */
	public final String getTitle() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.length && i < 2; i++) {
			sb.append(names[i]).append('=').append(hex(cpu.getOffset(i), 4)).append(' ');
		}
		for (int i = 0; i < quad.length && i < quadNames.length; i++) {
			sb.append(quadNames[i]).append('=').append(hex(cpu.getOffset(quad[i]), mainWidth)).append(' ');
		}
		return sb.toString().trim();
	}

	/** Picks the four register keys (getOffset) shown after PC and SP. */
	public final void setQuad(int j1, int j2, int j3, int j4) {
		quad = new int[] { j1, j2, j3, j4 };
	}

	public final void setQuadNames(int count, int groupCount, int mainWidth, String[] names) {
		String[] q = new String[Math.min(count, names.length)];
		System.arraycopy(names, 0, q, 0, q.length);
		quadNames = q;
		this.mainWidth = mainWidth;
	}

	/** Drops every condition. */
	public final void clearAll() {
		java.util.Arrays.fill(pcMask, 0);
		java.util.Arrays.fill(channel.transformMask, 0);
		java.util.Arrays.fill(channel.readMask, 0);
		java.util.Arrays.fill(channel.writeMask, 0);
		java.util.Arrays.fill(tracing.readMask, 0);
		java.util.Arrays.fill(tracing.writeMask, 0);
		java.util.Arrays.fill(tracing.readNames, null);
		java.util.Arrays.fill(tracing.writeNames, null);
		intMask[0] = intMask[1] = 0;
	}

	/**
	 * Adds a condition of kind (as lookupValue numbers it) on addresses from..to. bits is STOP
	 * and/or TRACE; name labels the trace line of an I/O port.
	 */
	public final void setCondition(int kind, int from, int to, int bits, String name) {
		int[] mask;
		String[][] label = null;
		switch (kind) {
			case IM0: intMask[0] |= bits; return;
			case IM1: intMask[1] |= bits; return;
			case M1:  mask = channel.transformMask; break;
			case MR:  mask = channel.readMask; break;
			case MW:  mask = channel.writeMask; break;
			case PC:  mask = pcMask; break;
			case IN:  mask = tracing.readMask;  label = tracing.readNames;  break;
			case OT:  mask = tracing.writeMask; label = tracing.writeNames; break;
			default:  return;
		}
		for (int a = from; a <= to && a < mask.length; a++) {
			mask[a] |= bits;
			if (label != null && name != null) label[a] = new String[] { name };
		}
	}

	/**
	 * Debug mode: n >= 0 stops after n more instructions (0 stops at once), -1 runs under the
	 * conditions, -2 runs and forgets the last hit.
	 */
	public final void setCount(int n) {
		if (n == -2) lastHit = 0;
		position = n < -1 ? -1 : n;
	}

	/** Leaving debug mode; clear also forgets the last hit. */
	public final void applyReset(boolean clear) {
		position = -2;
		if (clear) lastHit = 0;
	}

	/**
	 * Ends one debugged instruction. With flag set the conditions apply: the masks collected by
	 * the channel and the bus, the interrupt entered, and the PC the next instruction starts at.
	 * Returns true when the CPU has stopped with this instruction.
	 */
	public final boolean toggle(boolean flag) {
		int hit = 0;
		if (flag) {
			hit = channel.dirty | tracing.dirty | pcMask[cpu.getOffset(0) & 0xFFFF];
			if (vector >= 0) hit |= intMask[(vector >>> 8) == 0 ? 0 : 1];
		}
		if (hit != 0) lastHit = hit;
		if ((hit & TRACE) != 0 && active) AppUtil.println(traceLine());
		if (position > 0) {
			if (--position == 0) return true;
		}
		if ((hit & STOP) != 0 && position != 0) {
			position = 0;
			return true;
		}
		return false;
	}

	/** The condition bits of the last hit. */
	public final int getCommand() {
		return lastHit;
	}

	public final int getPosition() {
		return position;
	}

	/**
	 * Starts one debugged instruction: clears the access log and the collected masks.
	 * interruptsEnabled tells that EI is in force, vector is the interrupt about to be entered or -1.
	 */
	public final void record(boolean interruptsEnabled, int vector) {
		channel.pos = 0;
		channel.dirty = 0;
		tracing.dirty = 0;
		this.vector = vector;
	}

	// トレース行: 実行前のレジスタとアクセスしたアドレス/値
	private String traceLine() {
		StringBuffer sb = new StringBuffer("TRACE PC=");
		sb.append(hex(values[0], 4)).append(" SP=").append(hex(values[1], 4)).append(" A,F,B,C,D,E,H,L=");
		appendValues(sb, new int[] { values[2], values[3], values[4], values[5], values[6], values[7], values[8], values[9] }, 2, 0, true);
		for (int i = 0; i < channel.pos && i < channel.addrLog.length; i++) {
			sb.append(i == 0 ? " :" : "").append(' ').append(hex(channel.addrLog[i], 4)).append('=').append(hex(channel.valueLog[i], 2));
		}
		if (tracing.dirty != 0) {
			String[] n = (tracing.readMask[tracing.lastAddr & 0xFF] & tracing.dirty) != 0 ? tracing.readNames[tracing.lastAddr & 0xFF] : tracing.writeNames[tracing.lastAddr & 0xFF];
			sb.append(" : port ").append(hex(tracing.lastAddr, 2)).append('=').append(hex(tracing.lastData, 2));
			if (n != null) sb.append(' ').append(n[0]);
		}
		if (vector >= 0) sb.append(" : interrupt ").append(vector >>> 8);
		return sb.toString();
	}

	/** Fixed-width upper-case hex. */
	static String hex(int v, int digits) {
		String s = Integer.toHexString(v).toUpperCase();
		StringBuilder b = new StringBuilder();
		for (int k = s.length(); k < digits; k++) b.append('0');
		return b.append(s).toString();
	}
}
