package hal8999.chip.base;

import hal8999.core.EmulatorConsole;
import hal8999.core.format.BinFormat85;
import hal8999.core.format.HexFormat85;
import hal8999.core.format.IoFormat;
import hal8999.terminal.AppUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Debugger host of one machine: the CPU, its memory and the Tracer window. The machine's frame
 * loop asks isTracing once per frame and then calls traceStep per instruction until isStopped.
 * Requests from the window (step, run, break, debug on/off) are taken over by the emulation
 * thread at the next isTracing or traceStep. The static part loads ROM images and program files
 * and formats memory.
 */
public final class EmulatorHost {
	/** Format code of formatValue: an address in front of the bytes. */
	public static final int DEFAULT_FORMAT = 0;
	/** File types of the memory's writeValues / assignValues, and the dump text of saveFile. */
	public static final int TYPE_DUMP = 0, TYPE_HEX = 6, TYPE_BIN = 7;

	private static final int NONE = Integer.MIN_VALUE;

	private final AbstractChip    cpu;
	private final EmulatorConsole memory;
	private final String          name;
	private final String          label;
	private final EntryCursor     view;
	private EmulatorConsole       tracer;

	private volatile int     stepRequest  = NONE;
	private volatile int     debugRequest = -1;
	private volatile boolean conditions;
	private int              shownState   = NONE;

	public EmulatorHost(AbstractChip cpu, EmulatorConsole memory, String name, String label) {
		this.cpu = cpu;
		this.memory = memory;
		this.name = name;
		this.label = label;
		this.view = new EntryCursor(memory);
		cpu.setNames(new String[] { "PC", "SP" });
		cpu.setQuad(10, 11, 12, 13);
		cpu.setQuadNames(4, 1, 4, new String[] { "AF", "BC", "DE", "HL" });
		// normal channel and bus until debugging is switched on
		cpu.setCount(-2);
	}

	//================================================================================
	// frame loop (emulation thread)
	//================================================================================

	public final boolean isTracing() {
		applyRequests();
		return cpu.isDebug();
	}

	/** Runs one instruction under the debugger and returns its cycles; 0 while stopped. */
	public final int traceStep() {
		applyRequests();
		if (!cpu.isDebug()) return cpu.readMode();
		if (cpu.getPosition() == 0) return 0;
		int cycles = cpu.getCount();
		if (cpu.toggle(conditions)) showState();
		return cycles;
	}

	public final boolean isStopped() {
		return cpu.isDebug() && cpu.getPosition() == 0;
	}

	/** Memory changed from outside: re-reads the view and shows the state again. */
	public final void refresh() {
		view.refresh();
		notifyTracer();
	}

	//================================================================================
	// Tracer window and MainFrame (GUI thread)
	//================================================================================

	public final void setTracer(EmulatorConsole tracer) {
		this.tracer = tracer;
		notifyTracer();
	}

	/** CPU #1 is index 0; there is no second CPU. */
	public final EmulatorConsole getCpu(int index) {
		return index == 0 ? cpu : null;
	}

	/** Debugger on or off for a CPU (the CPU box). */
	public final void setDebug(int index, boolean on) {
		if (index == 0) debugRequest = on ? 1 : 0;
	}

	/**
	 * A step button: 0 breaks a running CPU, or runs one instruction of a stopped one; 1 to 3 run
	 * 10, 100 or 1000 instructions of a stopped CPU.
	 */
	public final void step(int n) {
		int position = cpu.getPosition();
		if (n == 0) stepRequest = position < 0 ? 0 : 1;
		else if (position >= 0) stepRequest = n == 1 ? 10 : n == 2 ? 100 : 1000;
	}

	/**
	 * Run/Break: a stopped CPU runs on and a running debugged one breaks. Returns false when the
	 * CPU is not debugged, so the caller pauses or resumes the machine itself.
	 */
	public final boolean toggleRun() {
		if (!cpu.isDebug() && debugRequest != 1) return false;
		stepRequest = cpu.getPosition() >= 0 ? -1 : 0;
		return true;
	}

	/**
	 * Loads the conditions of a .dbg file and switches them on, with the debugger; null switches
	 * the conditions off. Each line is a name as the CPU's lookupValue knows it (M1, MR, MW, PC,
	 * IN, OT with an address or range "0100-01FF", IM:0 and IM:1 alone), optionally followed by
	 * T (trace only) or S (stop, the default) and a label; ";" and "//" start comments.
	 * Returns the number of conditions, or -1 when the file could not be read.
	 */
	public final int setDebugFile(File file) {
		if (file == null) {
			conditions = false;
			return 0;
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), java.nio.charset.Charset.forName(AppUtil.detectEncoding(file)));
		} catch (IOException | RuntimeException e) {
			AppUtil.reportError("DBG", e);
			return -1;
		}
		int count = setConditions(lines);
		AppUtil.log("DBG", file.getPath() + " : " + count);
		conditions = true;
		debugRequest = 1;
		return count;
	}

	/** Replaces the conditions by those of the lines; bad lines are reported and skipped. */
	public final int setConditions(List<String> lines) {
		CoreTracer core = (CoreTracer)cpu.core;
		core.clearAll();
		int count = 0;
		for (int row = 0; row < lines.size(); row++) {
			String line = lines.get(row);
			int c = line.indexOf(';');
			if (c >= 0) line = line.substring(0, c);
			if ((c = line.indexOf("//")) >= 0) line = line.substring(0, c);
			String[] t = line.trim().split("[\\s,]+");
			if (t.length == 0 || t[0].isEmpty()) continue;
			int kind = cpu.lookupValue(t[0].toUpperCase(), t.length > 1 ? row : -1);
			try {
				if (kind < 0) throw new IllegalArgumentException(t[0]);
				int k = 1, from = 0, to = 0;
				if (kind > CoreTracer.IM1) {
					String[] r = t[k++].split("-");
					from = parseNumber(r[0]);
					to = r.length > 1 ? parseNumber(r[1]) : from;
				}
				int bits = ChipCore.STOP;
				if (k < t.length && (t[k].equalsIgnoreCase("T") || t[k].equalsIgnoreCase("TRACE"))) {
					bits = ChipCore.TRACE;
					k++;
				} else if (k < t.length && (t[k].equalsIgnoreCase("S") || t[k].equalsIgnoreCase("STOP"))) {
					k++;
				}
				core.setCondition(kind, from, to, bits, k < t.length ? t[k] : null);
				count++;
			} catch (RuntimeException e) {
				AppUtil.printError("DBG", "line " + (row + 1) + ": " + lines.get(row).trim());
			}
		}
		return count;
	}

	/**
	 * Saves memory: range is start | length << 16 (length 0 = up to 0xFFFF), mode TYPE_HEX,
	 * TYPE_BIN or TYPE_DUMP. A directory target gets the name m80_SSSS.hex, .bin or .txt.
	 * Returns the file written, or null.
	 */
	public final File saveFile(File target, int range, int mode) {
		int start = range & 0xFFFF, length = range >>> 16;
		if (length == 0) length = 0x10000 - start;
		String ext = mode == TYPE_HEX ? ".hex" : mode == TYPE_BIN ? ".bin" : ".txt";
		File file = target;
		if (target.isDirectory() || (!target.exists() && target.getName().indexOf('.') < 0)) {
			target.mkdirs();
			file = new File(target, name + "_" + CoreTracer.hex(start, 4) + ext);
		}
		view.select(0, 0);
		int[] image = view.current;
		length = Math.min(length, image.length - start);
		if (mode == TYPE_HEX || mode == TYPE_BIN) {
			int[] data = Arrays.copyOfRange(image, start, start + length);
			if (memory.writeValues(name, data, start, file, mode) <= 0) return null;
		} else {
			String text = view.format(start, length, 6);
			try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1)) {
				w.write(text);
			} catch (IOException e) {
				AppUtil.reportError("DMP", e);
				return null;
			}
		}
		AppUtil.log("DMP", file.getPath());
		return file;
	}

	// 要求をエミュレーションスレッドで反映する
	private void applyRequests() {
		int d = debugRequest;
		if (d >= 0) {
			debugRequest = -1;
			if ((d == 1) != cpu.isDebug()) {
				cpu.setDebug(d == 1);
				cpu.setCount(d == 1 ? -1 : -2);
			}
		}
		int s = stepRequest;
		if (s != NONE) {
			stepRequest = NONE;
			if (cpu.isDebug()) cpu.setCount(s);
		}
		showState();
	}

	// 停止/実行の変化を Tracer に知らせ、停止時はレジスタを表示する
	private void showState() {
		int state = cpu.isDebug() ? (cpu.getPosition() == 0 ? 0 : 1) : 2;
		if (state == shownState) return;
		if (state == 0) AppUtil.println(label + cpu.getTitle());
		shownState = state;
		notifyTracer();
	}

	private void notifyTracer() {
		EmulatorConsole t = tracer;
		if (t == null) return;
		if (shownState == 0) t.stop();
		else t.flushBuffer();
	}

	private static int parseNumber(String s) {
		s = s.trim().toUpperCase();
		if (s.startsWith("0X")) s = s.substring(2);
		else if (s.endsWith("H")) s = s.substring(0, s.length() - 1);
		return Integer.parseInt(s, 16);
	}

	//================================================================================
	// buffers and files (static)
	//================================================================================

	public static int[] allocate(int addr, int size) {
		return new int[size];
	}

	/**
	 * Loads size bytes of the file at path, from offset off on, into mem at base. A null path
	 * loads nothing; a missing or unreadable file is reported unless label is null. Returns true
	 * when the file was read.
	 */
	public static boolean loadRegion(String label, int[] mem, int base, int size, String path, long off) {
		if (path == null) return false;
		File file = new File(path);
		if (!file.isFile()) {
			if (label != null) AppUtil.printError(label, "file not found : " + path);
			return false;
		}
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			for (long k = off; k > 0; ) {
				long n = in.skip(k);
				if (n <= 0) break;
				k -= n;
			}
			for (int n = 0, b; n < size && base + n < mem.length && (b = in.read()) >= 0; n++) {
				mem[base + n] = b;
			}
		} catch (IOException e) {
			if (label != null) AppUtil.reportError(label, e);
			return false;
		}
		if (label != null) AppUtil.logLoading(label, file);
		return true;
	}

	/**
	 * Loads a program file into the 64K image mem: Intel HEX (a .hex name, or text starting with
	 * ':') at its addresses, anything else as binary at base. Through the console's own formats
	 * (assignValues) when one is given. Returns start | length << 16; 0 when nothing was read.
	 */
	public static int loadFile(EmulatorConsole console, int[] mem, int base, File file) {
		String text = readText(file);
		if (text == null) return 0;
		String lower = file.getName().toLowerCase();
		boolean hex = lower.endsWith(".hex") || lower.endsWith(".ihx") || text.trim().startsWith(":");
		return assign(console, mem, base, text, hex ? TYPE_HEX : TYPE_BIN);
	}

	/** Loads a binary memory image into mem at base. Returns start | length << 16. */
	public static int loadImageFile(EmulatorConsole console, int[] mem, int base, File file) {
		String text = readText(file);
		if (text == null) return 0;
		return assign(console, mem, base, text, TYPE_BIN);
	}

	private static int assign(EmulatorConsole console, int[] mem, int base, String text, int type) {
		int[] dst = base == 0 ? mem : Arrays.copyOfRange(mem, base, mem.length);
		int r;
		if (console != null) r = console.assignValues(dst, text, type);
		else {
			IoFormat format = type == TYPE_HEX ? new HexFormat85() : new BinFormat85();
			r = format.assignText(dst, text);
		}
		if (dst != mem) {
			System.arraycopy(dst, 0, mem, base, dst.length);
			r = (r & 0xFFFF0000) | (((r & 0xFFFF) + base) & 0xFFFF);
		}
		return r;
	}

	// ファイルを 1 バイト 1 文字で読む
	private static String readText(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			AppUtil.reportReadError(e, file);
			return null;
		}
	}

	//================================================================================
	// formatters (EntryCursor)
	//================================================================================

	/** width bytes from data[offset] as hex; DEFAULT_FORMAT puts the address (base+offset) first. */
	public static String formatValue(int[] data, int offset, int base, int width, int format) {
		String s = formatHex(data, offset, base, width, 8);
		return format == DEFAULT_FORMAT ? CoreTracer.hex(base + offset, 4) + " : " + s : s;
	}

	public static String formatValue(int[] data, int offset, int base, int width) {
		return formatHex(data, offset, base, width, 8);
	}

	/** Decimal 16-bit little-endian words. */
	public static String formatWide(int[] data, int offset, int base, int width) {
		return formatWide(data, offset, base, width, 16);
	}

	/** Decimal units of bits (8 or 16, little-endian). */
	public static String formatWide(int[] data, int offset, int base, int width, int bits) {
		return format(data, offset, width, bits, 10);
	}

	public static String formatHex(int[] data, int offset, int base, int width, int bits) {
		return format(data, offset, width, bits, 16);
	}

	public static String formatBits(int[] data, int offset, int base, int width, int bits) {
		return format(data, offset, width, bits, 2);
	}

	private static String format(int[] data, int offset, int width, int bits, int radix) {
		int unit = Math.max(1, bits / 8);
		int digits = radix == 16 ? unit * 2 : radix == 2 ? unit * 8 : 0;
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i + unit <= offset + width && i + unit <= data.length; i += unit) {
			int v = 0;
			for (int k = unit - 1; k >= 0; k--) v = v << 8 | (data[i + k] & 0xFF);
			String s = Integer.toString(v, radix).toUpperCase();
			if (sb.length() > 0) sb.append(' ');
			for (int k = s.length(); k < digits; k++) sb.append('0');
			sb.append(s);
		}
		return sb.toString();
	}
}
