/*
 * Wraps another channel and forwards each access to it. Every read, peek, transform and write logs
 * its address and value at pos, and nextValue can later replay those values in order. On each
 * access the mask stored for that address is ORed into dirty.
 */
package hal8999.chip.base;

final class RecordingChannel extends Channel {
	private Channel inner;

	/**
	 * pos advances on every access and is not wrapped here, so only 16 accesses can be logged
	 * before pos is set back.
	 */
	final int[] addrLog  = new int[0x10],
			valueLog = new int[0x10];
	int pos;

	/**
	 * Each mask has 65536 entries and is indexed by address, so addresses must lie in 0 to 0xffff.
	 */
	final int[] transformMask = new int[0x1_0000],
			readMask, writeMask,
			peekMask;
	int dirty;

	{
		readMask = new int[65536];
		writeMask = new int[65536];
		peekMask = new int[65536];
	}

	RecordingChannel(Channel c) {
		inner = c;
	}

	// 記録済みの次の値を返す
	final int nextValue() {
		return valueLog[pos++];
	}

	protected final int transform(int x) {
		int v;
		v = inner.transform(x);
		addrLog[pos] = x;
		valueLog[pos++] = v;
		dirty |= transformMask[x];
		return v;
	}

	protected final int read(int x) {
		int v;
		v = inner.read(x);
		addrLog[pos] = x;
		valueLog[pos++] = v;
		dirty |= readMask[x];
		return v;
	}

	protected final int peek(int x) {
		int v;
		v = inner.peek(x);
		addrLog[pos] = x;
		valueLog[pos++] = v;
		dirty |= peekMask[x];
		return v;
	}

	protected final void write(int x, int y) {
		inner.write(x, y);
		addrLog[pos] = x;
		valueLog[pos++] = y;
		dirty |= writeMask[x];
	}

	protected final void begin() {
		inner.begin();
	}

	protected final void end() {
		inner.end();
	}
}
