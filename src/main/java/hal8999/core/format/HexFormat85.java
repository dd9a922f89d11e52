package hal8999.core.format;

/**
 * Intel HEX for the flat 64K space of the 8085 boards.
 */
public class HexFormat85 extends HexFormat80 {
	public HexFormat85() {
		super(0x10000);
	}
}
