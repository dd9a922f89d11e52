/*
 * Base for chip emulators that holds a register file of program counter, stack pointer and four
 * high/low byte pairs. Subclasses update these fields directly, and outside code reads and writes
 * them by numeric key. Naming, display and count calls pass straight to the ChipCore in core.
 * setCount chooses whether the active channel and bus are the plain ones or the core's debug ones.
 */
package hal8999.chip.base;

import hal8999.core.EmulatorConsole;

/**
 * LSI emulation base class.
 */
public abstract class AbstractChip implements EmulatorConsole {
	/**
	 * Most methods call through core, so it must be set before they run; only the non-debug branch
	 * of setCount checks it for null.
	 */
	protected ChipCore core;
	protected int     id;

	protected boolean interruptPending;
	protected boolean pending;
	protected boolean halted;
	private   boolean debug;
	protected int     interruptEnable;

	/* バス・トレース */
	protected Channel channel, activeChannel;
	protected Bus bus, activeBus;
	protected ChipState baseState;

	/* レジスタ状態 — サブクラスが直接参照・更新する */
	protected int programCounter, stackPointer;
	protected int pairOneHigh, pairOneLow;
	protected int pairTwoHigh, pairTwoLow;
	protected int pairThreeHigh, pairThreeLow;
	protected int pairFourHigh, pairFourLow;

	public abstract void reset();

	public abstract int readMode();

	public AbstractChip() {
	}

	public void onIdle() {
	}

	public final int getId() {
		return id;
	}

	public final void setNames(String[] s) {
		core.setNames(s);
	}

	public final void setActive(boolean b) {
		core.setActive(b);
	}

	public final String getTitle() {
		return core.getTitle();
	}

	public final void setDebug(boolean b) {
		debug = b;
	}

	public final boolean isDebug() {
		return debug;
	}

	public final void setQuad(int j1, int j2, int j3, int j4) {
		core.setQuad(j1, j2, j3, j4);
	}

	public final void setQuadNames(int count, int groupCount, int mainWidth, String[] names) {
		core.setQuadNames(count, groupCount, mainWidth, names);
	}

	public final void clearAll() {
		core.clearAll();
	}

	/**
	 * In debug mode the active channel and bus become the core's debug pair and pending is set.
	 * Otherwise the plain pair is restored and pending is cleared, and a bank of -2 gives
	 * applyReset(true) while any other bank gives applyReset(false).
	 */
	public final void setCount(int bank) {
		if (debug) {
			activeChannel = core.debugChannel;
			activeBus = core.debugBus;
			core.setCount(bank);
			pending = true;
		} else {
			activeChannel = channel;
			activeBus = bus;
			if (core != null) core.applyReset(bank == -2);
			pending = false;
		}
	}

	public final boolean toggle(boolean flag) {
		// Returns false without asking the core while pending is clear, so the core is consulted
		// only after a debug setCount.
		return pending && core.toggle(flag);
	}

	public final int getCommand() {
		return core.getCommand();
	}

	public final int getPosition() {
		return core.getPosition();
	}

	/**
	 * Reports halted, which writing key 0 clears.
	 */
	public final boolean isPaused() {
		return halted;
	}

	public final boolean isStopped() {
		return interruptEnable == 8;
	}

	/** Returns the register value selected by key. */
	public final int getOffset(int key) {
		// Keys 10 to 13 join a pair as high << 8 | low, so high 0x12 and low 0x34 give 0x1234; a
		// key below 0 or above 13 returns pairOneLow.
		switch (key) {
			case 0:  return programCounter;
			case 1:  return stackPointer;
			case 2:  return pairOneHigh;
			case 3:  return pairOneLow;
			case 4:  return pairTwoHigh;
			case 5:  return pairTwoLow;
			case 6:  return pairThreeHigh;
			case 7:  return pairThreeLow;
			case 8:  return pairFourHigh;
			case 9:  return pairFourLow;
			case 10: return pairOneHigh << 8 | pairOneLow;
			case 11: return pairTwoHigh << 8 | pairTwoLow;
			case 12: return pairThreeHigh << 8 | pairThreeLow;
			case 13: return pairFourHigh << 8 | pairFourLow;
			default: return pairOneLow;
		}
	}

	/** Writes the register value selected by key. */
	public int getRange(int key, int data) {
		// Only keys 0, 1 and 10 to 13 store anything; keys 2 to 9 and all others change nothing,
		// and data is always returned unchanged.
		switch (key) {
			case 0:
				programCounter = data;
				halted = false;
				break;
			case 1:
				stackPointer = data;
				break;
			case 10:
				// data >>> 8 keeps every bit above the low byte, so 0x1234 splits into 0x12 and
				// 0x34.
				pairOneHigh = data >>> 8;
				pairOneLow  = data & 0xff;
				break;
			case 11:
				pairTwoHigh = data >>> 8;
				pairTwoLow  = data & 0xff;
				break;
			case 12:
				pairThreeHigh = data >>> 8;
				pairThreeLow  = data & 0xff;
				break;
			case 13:
				pairFourHigh = data >>> 8;
				pairFourLow  = data & 0xff;
				break;
			default:
				break;
		}
		return data;
	}

	public final int appendValues(StringBuffer sb, int[] a, int width, int base) {
		return ChipCore.appendValues(sb, a, width, base, false);
	}
}
