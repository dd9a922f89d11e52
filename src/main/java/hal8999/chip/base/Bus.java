/*
 * Abstract bus that reads and writes values by offset.
 */
package hal8999.chip.base;

public abstract class Bus {
	protected abstract int read(int offset);
	protected abstract void write(int offset, int x);
}
