/*
 * Forwards reads and writes to an inner bus. It remembers the last address and data, and ORs that
 * address's read or write mask into dirty.
 */
package hal8999.chip.base;

final class TracingBus extends Bus {
    private Bus inner;
    int lastAddr,
    lastData,
    dirty;

    /**
     * Both masks have 256 entries, so x must be in 0 to 0xff.
     */
    final int[] readMask = new int[0x100];
    final int[] writeMask= new int[0x100];
    final String[][]readNames = new String[0x100][];
    final String[][]writeNames= new String[0x100][];

    TracingBus(Bus b) {
	inner = b;
    }

    protected final int read(int x) {
	int v;
	v = inner.read(x);
	lastAddr = x;
	lastData = v;
	dirty |= readMask[x];           // アクセスしたアドレスのマスクを dirty に集める
	return v;
    }

    protected final void write(int x, int y) {
	inner.write(x, y);
	lastAddr = x;
	lastData = y;
	dirty |= writeMask[x];
    }
}
