/*
 * Port controller driven by commands and built on two tables. Table 0 holds eight entries: 0
 * followed by a snapshot of readSide statuses 0 to 6, read back through readData. Table 1 holds
 * sixteen entries; writeData fills it and forwards each value to writeSide.setSize. mode selects
 * which table readData walks, and each table has its own index, wrap mask and auto-increment flag.
 */
package hal8999.chip.ppi;

import hal8999.core.EmulatorConsole;

/**
 * Command-driven port controller with two indexed data tables.
 */
public final class PortController {
	private static final int[] masks = {0xff, 0xf0, 0x0f, 0x00};
	private EmulatorConsole readSide, writeSide;
	private int[][] tables;
	private int[] indices;
	private int[] wrapMasks;
	private boolean[] wrapEnabled;
	private int mode;

	public PortController(EmulatorConsole in, EmulatorConsole out) {
		this.readSide = in;
		this.writeSide = out;
		tables = new int[2][];
		tables[0] = new int[8];
		tables[1] = new int[16];
		indices = new int[2];
		wrapMasks = new int[2];
		wrapMasks[0] = 0x07;
		wrapEnabled = new boolean[2];
		// Runs after the arrays exist, since the full reset writes into indices, wrapMasks and
		// wrapEnabled.
		reset(true);
	}

	public final void reset(boolean flag) {
		if (flag) {
			mode = 0;
			indices[0] = 0;
			wrapEnabled[0] = true;
			indices[1] = 0;
			wrapMasks[1] = 0x0f;
			wrapEnabled[1] = true;
			writeSide.setRate(0x1f);
			writeSide.setScale(masks[0]);
		} else {
			writeSide.setScale(masks[3]);
			writeSide.rewind();
		}
	}

	public final int readData() {
		if (wrapEnabled[mode]) {
			// The index advances before the read, so after a command that sets index 0 with bit 4
			// on, the first readData returns entry 1, not entry 0.
			indices[mode] = (indices[mode] + 1) & wrapMasks[mode];
		}
		return tables[mode][indices[mode]];
	}

	public static int getStatus() {
		return 0;
	}

	// コマンド種別は上位 3 ビット
	public final void writeCommand(int cmd) {
		switch (cmd >>> 5) {
			case 0:
				// Only bit 3 matters here: cmd 0x08 gives (0x08 & 0x18) >>> 3 = 1 and a 16-entry
				// wrap, while 0x00 or 0x10 give an 8-entry wrap.
				switch ((cmd & 0x18) >>> 3) {
					case 0:
						wrapMasks[1] = 0x7;
						break;
					case 1:
						wrapMasks[1] = 0xf;
						break;
					case 2:
						wrapMasks[1] = 0x7;
						break;
					case 3:
						wrapMasks[1] = 0xf;
						break;
					default:
						break;
				}
				break;
			case 1:
				int rate = cmd & 0x1f;
				// Rates 0 and 1 are raised to 2.
				if (rate < 2) rate = 2;
				writeSide.setRate(rate);
				break;
			case 2:
				mode = 0;
				// Example: cmd 0x50 selects table 0 with index 0 and wrapping on, and takes a
				// fresh status snapshot.
				indices[0] = cmd & 0x7;
				wrapEnabled[0] = (cmd & 0x10) == 0x10; //b4
				tables[0][0] = 0;
				tables[0][1] = readSide.getStatusAt(0);
				tables[0][2] = readSide.getStatusAt(1);
				tables[0][3] = readSide.getStatusAt(2);
				tables[0][4] = readSide.getStatusAt(3);
				tables[0][5] = readSide.getStatusAt(4);
				tables[0][6] = readSide.getStatusAt(5);
				tables[0][7] = readSide.getStatusAt(6);
				break;
			case 3:
				mode = 1;
				// The index is masked by the current wrap mask, so with mask 0xf bit 4 becomes
				// part of the index as well as the wrap flag.
				indices[1] = cmd & wrapMasks[1];
				wrapEnabled[1] = (cmd & 0x10) == 0x10; //b4
				break;
			case 4:
				// Same as case 3 but leaves mode unchanged.
				indices[1] = cmd & wrapMasks[1];
				wrapEnabled[1] = (cmd & 0x10) == 0x10;
				break;
			case 5:
				int mask = cmd & 0x03;
				writeSide.setScale(masks[mask]);
				break;
			case 6:
				break;
			case 7:
				break;
		}
	}

	public final void writeData(int data) {
		int i = indices[1];
		// Stores at the current index before any advance, which is the reverse of readData, where
		// the advance comes first.
		writeSide.setSize(i, tables[1][i] = data);
		if (wrapEnabled[1]) {
			indices[1] = (i + 1) & wrapMasks[1];
		}
	}
}
