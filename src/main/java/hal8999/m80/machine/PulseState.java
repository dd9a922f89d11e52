/*
 * Holds pending interrupt causes as bits of statusFlags, plus an enable mask for the lower causes.
 * It also holds a level that raises the 0x10 cause once checkFlag sees a count of at least
 * halfPeriod. Callers ask checkFlag whether a cause should be taken, then takeInterrupt returns
 * the value of the highest pending cause and clears it; peekInterrupt reports the same value
 * without clearing. setMask and getMask convert between the enable mask and a byte in which a set
 * low bit means masked.
 */
package hal8999.m80.machine;

/**
 * Pending causes live in statusFlags, highest priority first: 0x10, then 0x08, 0x04, 0x02, 0x01
 * (TRAP, RST 7.5, RST 6.5, RST 5.5, INTR).
 */
public class PulseState extends ControlPort
{
	private int		halfPeriod;
	private boolean	outputLevel;
	private int		statusFlags;
	private int		enableMask;
	private int		mode;

	public PulseState() { this(0x200); }

	protected PulseState(int hp) { halfPeriod = hp; reset(); }

	public void writeMode(int value)
	{
		if((mode & 0x40) == 0) setLevel(false);
		else if((value & 0x40) == 0) setLevel(true);
		mode = value;
	}

	public void bitSetReset()
	{
		if((mode & 0x80) == 0x00) onCommand(0x10);
	}

	protected final void setLevel(boolean flag)
	{
		// Only the clearing depends on flag; raising the level leaves the flags alone, so 0x10
		// appears later through checkFlag.
		if(!flag) statusFlags &= ~0x10; outputLevel = flag;
	}

	public final void reset()
	{
		outputLevel = false;
		enableMask  = 0x01;
		enableMask |= 0x02;
		statusFlags = 0x00;
	}

	public final void onCommand(int mask) { statusFlags |= mask; }

	protected final void setMask(int value)
	{
		if((value & 0x10) == 0x10) statusFlags &= ~0x08; // リセット
		// A set bit in the low three bits of value masks a cause, and bit 0x01 stays enabled; e.g.
		// 0x0A gives ((0x02 ^ 0x07) << 1) | 1 = 0x0B.
		if((value & 0x08) == 0x08) enableMask = ((value & 0x07) ^ 0x07) << 1 | 0x01;
	}

	/**
	 * Inverse of setMask: enableMask 0x0B yields 0x02 in the low bits, and pending bits 0x02-0x08
	 * are shifted into bits 4-6.
	 */
	protected final int getMask() { return ((statusFlags & 0x0E) << 3) | ((enableMask >>> 1) ^ 0x07); }

	protected final boolean checkFlag(final boolean reset, final int count)
	{
		if((outputLevel) && (count >= halfPeriod)) statusFlags |= 0x10;
		if((statusFlags & 0x10) == 0x10)
		{
			statusFlags &= ~0x02; return true;
		}
		else if(reset != false)
		{
			statusFlags &= ~0x02; return false;
		}
		else if((statusFlags & enableMask) != 0x00) return true;
		else return false;
	}

	// 優先度の高い要因の値を返し、その要因をクリアする
	protected final int takeInterrupt()
	{
		int i;
		// Falls through to 255 and clears 0x01 whenever no higher enabled cause is pending, even
		// when nothing is pending at all.
		if((statusFlags & 0x10) == 0x10) { statusFlags &= ~0x10; return 1024; }
		else if(((i = statusFlags & enableMask) & 0x08) == 0x08)
		{
			statusFlags &= ~0x08; return 768;
		}
		else if((i & 0x04) == 0x04) { statusFlags &= ~0x04; return 512; }
		else if((i & 0x02) == 0x02) { statusFlags &= ~0x02; return 256; }
		else                        { statusFlags &= ~0x01; return 255; }
	}

	// 優先度の高い要因の値を返す (クリアしない)
	protected final int peekInterrupt()
	{
		int i;
		// Same priority order as takeInterrupt, but nothing is cleared.
		if((statusFlags & 0x10) == 0x10) return 1024;
		else if(((i = statusFlags & enableMask) & 0x08) == 0x08) return 768;
		else if((i & 0x04) == 0x04) return 512;
		else if((i & 0x02) == 0x02) return 256;
		else                        return 255;
	}


}
