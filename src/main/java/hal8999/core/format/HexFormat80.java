/*
 * Writes and reads Intel HEX: writeFile emits records of up to 16 bytes from addr, then the end
 * record, and assignText parses each line starting with ':', checks its sum, stores type 0 data at
 * the address wrapped to space and stops at type 1.
 */
package hal8999.core.format;

import hal8999.terminal.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Intel HEX, 16 data bytes a record, for the 4K space of the MP-80 (addresses are taken modulo
 * 0x1000 when read, as the board mirrors them).
 */
public class HexFormat80 extends IoFormat {
	public HexFormat80() {
		this(0x1000);
	}

	protected HexFormat80(int space) {
		super(space);
	}

	public int writeFile(String title, int[] data, int addr, File dst) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i += 16) {
			int n = Math.min(16, data.length - i), a = (addr + i) & 0xFFFF;
			// The checksum is the negated sum of count, address and data bytes, so a record adds
			// to 0 mod 256; a sum of 0x1A3 gives 0x5D.
			int sum = n + (a >>> 8) + (a & 0xFF);
			sb.append(':').append(hex(n)).append(hex(a >>> 8)).append(hex(a & 0xFF)).append("00");
			for (int k = 0; k < n; k++) {
				sb.append(hex(data[i + k] & 0xFF));
				sum += data[i + k] & 0xFF;
			}
			sb.append(hex(-sum & 0xFF)).append("\r\n");
		}
		sb.append(":00000001FF\r\n");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(dst), StandardCharsets.ISO_8859_1)) {
			w.write(sb.toString());
		} catch (IOException e) {
			AppUtil.reportError(title, e);
			return 0;
		}
		return data.length;
	}

	public int assignText(int[] data, String text) {
		int low = Integer.MAX_VALUE, high = -1;
		String[] lines = text.split("\r\n|\r|\n");
		for (int row = 0; row < lines.length; row++) {
			String line = lines[row].trim();
			if (!line.startsWith(":")) continue;
			try {
				int n = Integer.parseInt(line.substring(1, 3), 16);
				int a = Integer.parseInt(line.substring(3, 7), 16);
				int type = Integer.parseInt(line.substring(7, 9), 16);
				// The checksum field follows the n data bytes; a short line throws and is logged.
				int sum = n + (a >>> 8) + (a & 0xFF) + type + Integer.parseInt(line.substring(9 + n * 2, 11 + n * 2), 16);
				int[] b = new int[n];
				for (int k = 0; k < n; k++) sum += b[k] = Integer.parseInt(line.substring(9 + k * 2, 11 + k * 2), 16);
				if ((sum & 0xFF) != 0) throw new NumberFormatException("checksum");
				if (type == 1) break;
				if (type != 0) continue;
				for (int k = 0; k < n; k++) {
					// space - 1 works as a mask only for a power of two; at 0x1000, address 0x1234
					// lands at 0x234.
					int p = (a + k) & (space - 1);
					if (p >= data.length) continue;
					data[p] = b[k];
					low = Math.min(low, p);
					high = Math.max(high, p);
				}
			} catch (RuntimeException e) {
				// The bad line is skipped and later lines still load.
				AppUtil.printError("HEX", "line " + (row + 1) + ": " + line);
			}
		}
		// The range spans gaps too: bytes at 0x100 and 0x2FF give start 0x100, length 0x200.
		return high < 0 ? 0 : range(low, high + 1);
	}

	private static String hex(int v) {
		return Character.toString(Character.toUpperCase(Character.forDigit(v >>> 4 & 15, 16)))
			+ Character.toUpperCase(Character.forDigit(v & 15, 16));
	}
}
