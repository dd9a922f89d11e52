package hal8999.core.chip.base;

/**
 * One line of a memory dump: "AAAA : XX XX XX XX : cccc", four bytes a line, matching the
 * header "addr : +0 +1 +2 +3 : ...".
 */
public final class HexDumper {
	public static final int BYTES = 4;

	private HexDumper() {
	}

	/**
	 * Appends the line of data[index] (shown at address base + index) and returns the index of
	 * the next line. chars adds the bytes as characters ('.' when not printable).
	 */
	public static int dumpLine(StringBuffer sb, int[] data, int index, int base, boolean chars) {
		int end = Math.min(index + BYTES, data.length);
		hex(sb, (base + index) & 0xFFFF, 4).append(" :");
		for (int i = index; i < index + BYTES; i++) {
			if (i < end) hex(sb.append(' '), data[i] & 0xFF, 2);
			else sb.append("   ");
		}
		if (chars) {
			sb.append(" : ");
			for (int i = index; i < end; i++) {
				int c = data[i] & 0xFF;
				sb.append(c >= 0x20 && c < 0x7F ? (char)c : '.');
			}
		}
		return index + BYTES;
	}

	private static StringBuffer hex(StringBuffer sb, int v, int digits) {
		for (int k = digits - 1; k >= 0; k--) sb.append(Character.toUpperCase(Character.forDigit(v >>> (k * 4) & 15, 16)));
		return sb;
	}
}
