package hal8999.core.format;

import java.io.File;

/**
 * A memory file format of the debugger and the program loader. Addresses wrap at the size of the
 * machine's address space (4K for the mirrored MP-80 map, 64K otherwise).
 */
public abstract class IoFormat {
	/** Size of the address space, a power of two. */
	protected final int space;

	protected IoFormat(int space) {
		this.space = space;
	}

	/**
	 * Writes data (data[0] is at address addr) to dst. title names the writer in the log.
	 * Returns the number of bytes written, 0 on an error (reported).
	 */
	public abstract int writeFile(String title, int[] data, int addr, File dst);

	/**
	 * Stores the file text (one char per byte for binary files) into data, indexed by address.
	 * Returns start | length << 16 of the range written (length at most 0xFFFF), 0 for none.
	 */
	public abstract int assignText(int[] data, String text);

	/** Packs a range as the loaders return it. */
	protected static int range(int start, int end) {
		if (end <= start) return 0;
		return start | Math.min(end - start, 0xFFFF) << 16;
	}
}
