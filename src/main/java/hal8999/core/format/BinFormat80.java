/*
 * Saves and loads raw memory bytes: writeFile puts data, cut to the space size, into the file byte
 * for byte, and assignText copies one char per byte into data from index 0 and returns the packed
 * range it filled.
 */
package hal8999.core.format;

import hal8999.terminal.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Raw bytes from address 0 (or the range's start when saving), at most the 4K of the MP-80.
 */
public class BinFormat80 extends IoFormat {
	public BinFormat80() {
		this(0x1000);
	}

	protected BinFormat80(int space) {
		super(space);
	}

	public int writeFile(String title, int[] data, int addr, File dst) {
		int n = Math.min(data.length, space);
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte)data[i];
		try (OutputStream out = new FileOutputStream(dst)) {
			out.write(b);
		} catch (IOException e) {
			AppUtil.reportError(title, e);
			return 0;
		}
		return n;
	}

	public int assignText(int[] data, String text) {
		// Text longer than data or the space is cut, and an empty text gives range(0, 0), which is
		// 0.
		int n = Math.min(Math.min(text.length(), data.length), space);
		for (int i = 0; i < n; i++) data[i] = text.charAt(i) & 0xFF;
		return range(0, n);
	}
}
