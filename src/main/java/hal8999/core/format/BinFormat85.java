package hal8999.core.format;

/**
 * Raw bytes over the flat 64K space of the 8085 boards.
 */
public class BinFormat85 extends BinFormat80 {
	public BinFormat85() {
		super(0x10000);
	}
}
