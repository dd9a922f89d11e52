/*
 * Abstract memory channel with read, transform, peek and write by address, plus begin and end
 * hooks; loadRegion forwards its arguments to the host loader.
 */
package hal8999.chip.base;

public abstract class Channel {
	protected abstract int  read(int address);
	protected abstract int  transform(int x);
	protected abstract int  peek(int address);
	protected abstract void write(int address, int value);
	protected abstract void begin();
	protected abstract void end();

	/**
	 * Delegates unchanged to EmulatorHost.loadRegion.
	 */
	protected static final boolean loadRegion(String label, int[] mem, int base, int size, String path, long off) {
		return EmulatorHost.loadRegion(label, mem, base, size, path, off);
	}
}
