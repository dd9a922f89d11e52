/*
 * Simulates an 8255 interface with ports A, B and C. Port A and B reads in input mode come from
 * host getX and getY, and output writes go to host setOffset, setPosition and setAt. writeControl
 * either sets or clears one port C bit through writePortC or, when bit 7 is set, resets every port
 * and reprograms the modes and directions of groups A and B. logControl prints the resulting
 * configuration only when debug is set.
 */
package hal8999.chip.ppi;

import hal8999.core.EmulatorConsole;
import hal8999.terminal.AppUtil;

/**
 * Intel 8255 Programmable Peripheral Interface simulator.
 */
public final class Ppi8255 {
	private EmulatorConsole host;
	private int     portA, portB, portC;
	/**
	 * True marks the upper (C4) or lower (C0) half of port C as input, taken from control bits 3
	 * and 0.
	 */
	private boolean directC4, directC0;
	private boolean portAInput, portBInput;
	private int     modeA, modeB;
	/**
	 * Holds the bits of port C halves set as input; reset sets all eight.
	 */
	private int     portMask;
	private boolean debug;
	private int     lastCmd = -1;
	private String  name;

	public Ppi8255(EmulatorConsole holder, String name) {
		this.host = holder;
		this.name = "8255";
		init();
	}

	private void init() {
		portA = portB = 0;
		modeA = modeB = 0;
		directC4 = true;
		portAInput = true;
		directC0 = true;
		portBInput = true;
		portC    = 0x00;
		portMask = 0xff;
	}

	public final void reset() {
		init();
		logControl(-1);
		host.update2();
	}

	public final int readPortC() {
		int mask = portC,
				status = 0;
		switch (modeA) {
			case 0:
				status |= directC4 ? 1 : 0;
				break;
			case 1:
				status |= portAInput ? 1 : 0;
				break;
			default:
				break;
		}
		switch (modeB) {
			case 0:
				status |= directC0 ? 1 : 0;
				break;
			case 1:
				status |= portBInput ? 1 : 0;
				break;
			default:
				break;
		}
		// status is nonzero when group A or B has an input line in its mode. The result is then
		// portC with the portMask bits cleared, so portMask 0xf0 and portC 0x5a read as 0x0a.
		if (status != 0) {
			// 入力に設定されたビットは 0 として読む
			mask = 0 & portMask | portC & ~portMask;
		}
		return mask;
	}

	public final int readPortA() {
		int v = 0;
		// Modes 0, 1 and 3 behave alike: input reads host.getX and output returns the last stored
		// portA; mode 2 reads 0.
		switch (modeA) {
			case 1:
				if (portAInput) {
					v = host.getX();
				} else {
					v = portA;
				}
				break;
			case 2: // mode = 2 unsupported
				break;
			default:
				if (portAInput) {
					v = host.getX();
				} else {
					v = portA;
				}
				break;
		}
		return v;
	}

	public final int readPortB() {
		int v = 0;
		// writeControl limits modeB to 0 or 1, so both cases here cover every mode.
		switch (modeB) {
			case 0:
				if (portBInput) {
					v = host.getY();
				} else {
					v = portB;
				}
				break;
			case 1:
				if (portBInput) {
					v = host.getY();
				} else {
					v = portB;
				}
				break;

		}
		return v;
	}

	public final void writePortA(int data) {
		// Only mode 0 stores the value, and it reaches the host only when port A is output.
		switch (modeA) {
			case 0:    // Simple I/O
				this.portA = data;
				if (!portAInput) {
					host.setOffset(data);
				}
				break;
			case 1: // Strobe I/O
				break;
			case 2: // bi-directional  unsupported
				break;
		}
	}

	public final void writePortB(int data) {
		switch (modeB) {
			case 0: // Simple I/O
				this.portB = data;
				if (!portBInput) {
					host.setPosition(data);
				}
				break;
			case 1: // Strobe I/O
				break;
		}
	}

	public final void writePortC(int data) {
		int status = 0;
		// In mode 0 each group replaces only its own nibble of portC; mode 1 stores nothing. The
		// host gets the whole byte and portMask when some half or strobed port is output.
		switch (modeA) {
			case 0:
				portC = (portC & 0x0f) | (data & 0xf0);
				status |= directC4 ? 0 : 1;
				break;
			case 1:
				status |= portAInput ? 0 : 1;
				break;
			default:
				break;
		}
		switch (modeB) {
			case 0:
				portC = (portC & 0xf0) | (data & 0x0f);
				status |= directC0 ? 0 : 1;
				break;
			case 1:
				status |= portBInput ? 0 : 1;
				break;
			default:
				break;
		}
		if (status != 0) {
			host.setAt(data, portMask);
		}
	}

	public final void writeControl(int data) {
		// bit 7 = 0: ポート C のビットセット／リセット
		if ((data & 0x80) == 0) {
			// Bits 1 to 3 choose the port C bit and bit 0 sets or clears it; 0x07 sets bit 3,
			// giving portC | 0x08. The new byte goes through writePortC, so only halves in mode 0
			// store it.
			int mask = 1 << ((data >>> 1) & 7);
			boolean on = (data & 1) > 0;
			if (!on) {
				mask = portC & ~mask;
			} else {
				mask = portC | mask;
			}
			writePortC(mask);
			return;
		}

		// モード設定: 全ポートを初期化してから各グループを設定する
		reset();

		// Bits 5 and 6 give modeA; 0x80 gives mode 0 for both groups with every port output and
		// portMask 0.
		modeA = (data >>> 5) & 3;
		switch (modeA) {
			case 0:
				portAInput = (data & (1 << 4)) == (1 << 4);// 4
				directC4 = (data & (1 << 3)) == (1 << 3);// 3
				// Keeps the low nibble set by the reset until group B writes its own half.
				portMask = (directC4 ? 0xf0 : 0) | portMask & 0x0f;
				break;
			case 1:
				portAInput = (data & (1 << 4)) == (1 << 4);// 4
				break;
			default:
				break;
		}

		// Only bit 2 selects group B's mode.
		modeB = (data >>> 2) & 1;
		switch (modeB) {
			case 0:
				portBInput = (data & (1 << 1)) == (1 << 1);// 1
				directC0 = (data & (1 << 0)) == (1 << 0);// 0
				portMask = portMask & 0xf0 | (directC0 ? 0x0f : 0);
				break;
			case 1:
				portBInput = (data & (1 << 1)) == (1 << 1);// 1
				break;
			default:
				break;
		}

		logControl(data);
	}

	private void logControl(int data) {
		if (!debug) return;

		// reset
		if (data == -1) {
			System.out.println("\n" + name + " : RESET");
		} else {
			System.out.println("\n" + name + " : Control Word [0x" + AppUtil.toHex(data, 1) + "]");
		}

		System.out.print("\t< Group A - mode " + modeA);
		switch (modeA) {
			case 0:
				System.out.println(" >\n\t  Port A  : " + (portAInput ? "Input" : "Output"));
				System.out.println("\t  Port Ch : " + (directC4 ? "Input" : "Output"));
				break;
			case 1: // simplified
				System.out.println(" ( 簡易実装 ) >");
				System.out.println("\t  Port A  : " + (portAInput ? "Input" : "Output"));
				break;
			case 2: // unsupported
				System.out.println(" ( 未実装 ) >");
				break;
		}

		System.out.print("\t< Group B - mode " + modeB);
		switch (modeB) {
			case 0:
				System.out.println(" >\n\t  Port B  : " + (portBInput ? "Input" : "Output"));
				System.out.println("\t  Port Cl : " + (directC0 ? "Input" : "Output"));
				break;
			case 1: // simplified
				System.out.println(" ( 簡易実装 ) >");
				System.out.println("\t  Port B  : " + (portBInput ? "Input" : "Output"));
				break;
		}
	}
}
