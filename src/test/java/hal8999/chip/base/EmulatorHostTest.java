package hal8999.chip.base;

import static org.junit.Assert.*;

import app.ui.AudioOutput;
import app.ui.MainFrame;
import app.ui.TracerWindow;
import hal8999.core.EmulatorConsole;
import hal8999.m80.machine.Mp80Machine;
import hal8999.panel.Config;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Memory files and the debugger on an MP-85 (8085 core, RAM at 0x7C00-0x83FF): program files load and run, a
 * memory range dumps, a .dbg condition stops the CPU and a step runs one instruction.
 */
public class EmulatorHostTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Mp80Machine machine;

	/** 0000 LXI H,7C00 / 0003 INR M / 0004 JMP 0003 */
	private static final byte[] COUNT_ROM = { 0x21, 0x00, 0x7C, 0x34, (byte)0xC3, 0x03, 0x00 };

	/** 0000 LDA 7C00 / CPI C3 / JNZ 0000 / JMP 7C00: waits for a program at 7C00. */
	private static final byte[] WAIT_ROM = {
		0x3A, 0x00, 0x7C, (byte)0xFE, (byte)0xC3, (byte)0xC2, 0x00, 0x00, (byte)0xC3, 0x00, 0x7C
	};

	private Mp80Machine start(byte[] rom) throws IOException {
		return start("R_85\t" + file(rom, 0).getPath());
	}

	/** A ROM file: pad bytes (HLT), then the program. */
	private File file(byte[] rom, int pad) throws IOException {
		File r = tmp.newFile();
		byte[] image = new byte[pad + 0x800];
		Arrays.fill(image, 0, pad, (byte)0x76);
		System.arraycopy(rom, 0, image, pad, rom.length);
		Files.write(r.toPath(), image);
		return r;
	}

	private Mp80Machine start(String... lines) throws IOException {
		File cfg = tmp.newFile();
		try (PrintWriter w = new PrintWriter(new FileOutputStream(cfg))) {
			w.println("SOUND\t0");
			for (String l : lines) w.println(l);
		}
		Config c = new Config(cfg);
		machine = new Mp80Machine(c, AudioOutput.create(c));
		machine.attachInputs(new EmulatorConsole() { }, null, null, false);
		machine.start();
		return machine;
	}

	@After
	public void stop() {
		if (machine != null) machine.exit();
	}

	private int[] memory() throws Exception {
		Field f = Mp80Machine.class.getDeclaredField("memory");
		f.setAccessible(true);
		int[] mem = new int[0x10000];
		((EmulatorConsole)f.get(machine)).findIn(mem, 0);
		return mem;
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	private static void await(String what, Check c) throws Exception {
		boolean ok = false;
		for (int i = 0; i < 300 && !(ok = c.ok()); i++) Thread.sleep(10);
		assertTrue(what, ok);
	}

	/** Writes the conditions to a .dbg file and hands it to the debugger, as the Tracer does. */
	private int conditions(String text) throws IOException {
		File dbg = new File(tmp.getRoot(), "c.dbg");
		Files.write(dbg.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		return machine.host.setDebugFile(dbg);
	}

	/** Waits until the byte at addr changes: the program counting there runs. */
	private void awaitCount(String what, int addr) throws Exception {
		int before = memory()[addr];
		await(what, () -> memory()[addr] != before);
	}

	@Test
	public void hexAndBinaryFilesLoadAndRun() throws Exception {
		start(WAIT_ROM);
		// 7C00 JMP 7C03 / 7C03 LXI H,7C10 / 7C06 INR M / 7C07 JMP 7C06, lower-case hex
		File hex = tmp.newFile("prog.hex");
		Files.write(hex.toPath(), (":0A7C0000c3037c21107c34c3067c12\r\n:00000001FF\r\n").getBytes(StandardCharsets.US_ASCII));
		assertSame(hex, machine.loadMemoryFile(hex));
		machine.resume();
		awaitCount("program at 7C00 runs", 0x7C10);

		// a binary program file loads at 0 (over the ROM) and runs after a reset
		File bin = tmp.newFile("prog.bin");
		Files.write(bin.toPath(), new byte[] { 0x21, 0x20, 0x7C, 0x34, (byte)0xC3, 0x03, 0x00 });
		machine.loadMemoryFile(bin);
		int[] m = memory();
		assertEquals(0x21, m[0]);
		assertEquals(0x20, m[1]);
		assertEquals("bytes past the file are kept", 0xC3, m[8]);
		machine.requestReset(false);
		awaitCount("binary program runs", 0x7C20);
	}

	/** R_85 read from its file offset, an INIT:31 page at 7C00 (the program the ROM waits for), a missing USR1 reported. */
	@Test
	public void romImagesLoadWithOffsetsAndInitPages() throws Exception {
		File init = tmp.newFile("init.bin");
		Files.write(init.toPath(), new byte[] { (byte)0xC3, 0x03, 0x7C, 0x21, 0x10, 0x7C, 0x34, (byte)0xC3, 0x06, 0x7C });
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			start("R_85\t" + file(WAIT_ROM, 0x10).getPath() + "\t0x10", "INIT:31\t" + init.getPath(),
				"USR1\t" + new File(tmp.getRoot(), "none.rom").getPath());
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("BIOS[USR1] : file not found"));
		awaitCount("INIT program runs", 0x7C10);
	}

	/** MP-80 (8080 core): an image loads at 0 over the ROM; its program at 0300 runs and a PC condition stops it. */
	@Test
	public void mp80ImageRunsAndStopsOn8080Core() throws Exception {
		byte[] wait80 = { 0x3A, 0x00, 0x03, (byte)0xFE, (byte)0xC3, (byte)0xC2, 0x00, 0x00, (byte)0xC3, 0x00, 0x03 };
		start("R_80\t" + file(wait80, 0).getPath());
		// 0300 JMP 0303 / LXI H,0340 / 0306 INR M / 0307 JMP 0306
		byte[] image = new byte[0x400];
		System.arraycopy(wait80, 0, image, 0, wait80.length);
		byte[] prog = { (byte)0xC3, 0x03, 0x03, 0x21, 0x40, 0x03, 0x34, (byte)0xC3, 0x06, 0x03 };
		System.arraycopy(prog, 0, image, 0x300, prog.length);
		File img = tmp.newFile("prog.img");
		Files.write(img.toPath(), image);
		machine.loadMemoryImage(img);
		machine.resume();
		awaitCount("program runs (seen through the 4K mirror)", 0x1340);

		conditions("PC 0307\n");
		await("stopped", () -> machine.host.isStopped());
		assertEquals(0x0307, machine.host.getCpu(0).getOffset(0));
	}

	@Test
	public void badHexRecordIsSkipped() throws Exception {
		start(WAIT_ROM);
		int[] mem = new int[0x10000];
		File hex = tmp.newFile("bad.hex");
		// second record has a wrong checksum
		Files.write(hex.toPath(), ":027C1000AABB0D\n:027C2000CCDD00\n:00000001FF\n:017C30001142\n".getBytes(StandardCharsets.US_ASCII));
		int r = EmulatorHost.loadFile(null, mem, 0, hex);
		assertEquals("start", 0x7C10, r & 0xFFFF);
		assertEquals("length", 2, r >>> 16);
		assertEquals(0xAA, mem[0x7C10]);
		assertEquals(0xBB, mem[0x7C11]);
		assertEquals("bad record", 0, mem[0x7C20]);
		assertEquals("after the end record", 0, mem[0x7C30]);
	}

	@Test
	public void dumpWritesTheRange() throws Exception {
		start(WAIT_ROM);
		File out = machine.host.saveFile(tmp.getRoot(), 0x0003 | 6 << 16, EmulatorHost.TYPE_DUMP);
		assertEquals("m80_0003.txt", out.getName());
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		assertEquals("addr : +0 +1 +2 +3 : - - - - - - - - - -;\n"
			+ "0003 : FE C3 C2 00 : ....\n"
			+ "0007 : 00 C3 00 7C : ...|\n", text);

		// a hex save reads back to the same bytes
		File h = machine.host.saveFile(new File(tmp.getRoot(), "rom.hex"), 0 | 11 << 16, EmulatorHost.TYPE_HEX);
		int[] mem = new int[0x10000];
		assertEquals(11 << 16, EmulatorHost.loadFile(null, mem, 0, h));
		for (int i = 0; i < WAIT_ROM.length; i++) assertEquals(WAIT_ROM[i] & 0xFF, mem[i]);
	}

	@Test
	public void conditionStopsAndStepRunsOneInstruction() throws Exception {
		start(COUNT_ROM);
		EmulatorConsole cpu = machine.host.getCpu(0);
		assertEquals("bad line skipped", 1, conditions("; stop before JMP\nPC 0004\nXX 1234\n"));
		await("stopped", () -> machine.host.isStopped());
		assertEquals(0x0004, cpu.getOffset(0));
		int count = memory()[0x7C00];
		Thread.sleep(50);
		assertEquals("stays stopped", count, memory()[0x7C00]);

		machine.host.step(0);
		await("one instruction: JMP", () -> cpu.getOffset(0) == 0x0003);
		assertTrue(machine.host.isStopped());
		machine.host.step(0);
		await("one instruction: INR M", () -> cpu.getOffset(0) == 0x0004);
		assertEquals((count + 1) & 0xFF, memory()[0x7C00]);

		// a write condition stops after the writing instruction; Run goes on to the next hit
		conditions("MW 7C00-7C01 S\n");
		assertTrue(machine.host.toggleRun());
		await("stopped by the write", () -> machine.host.isStopped() && memory()[0x7C00] == ((count + 2) & 0xFF));
		assertEquals(0x0004, cpu.getOffset(0));

		// conditions off and debugger off: the CPU runs free
		machine.host.setDebugFile(null);
		machine.host.setDebug(0, false);
		await("runs again", () -> !cpu.isDebug() && memory()[0x7C00] != ((count + 2) & 0xFF));
		assertFalse(machine.host.isStopped());
	}

	/** The operands of a jump not taken are no memory reads (MR); those of a jump taken are. */
	@Test
	public void notTakenJumpReadsNoOperands() throws Exception {
		// 0000 XRA A / 0001 JNZ 0000 / 0004 JMP 0000
		start(new byte[] { (byte)0xAF, (byte)0xC2, 0x00, 0x00, (byte)0xC3, 0x00, 0x00 });
		conditions("MR 0002-0003\n");
		Thread.sleep(100);
		assertFalse(machine.host.isStopped());
		conditions("MR 0005\n");
		await("stopped by the JMP's operand", () -> machine.host.isStopped());
		assertEquals(0x0000, machine.host.getCpu(0).getOffset(0));
	}

	/** The Tracer saves no file it has not read: opened on a missing file, or after a failed load. */
	@Test
	public void tracerSavesOnlyAFileItRead() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		start(COUNT_ROM);
		File missing = new File(tmp.getRoot(), "none.dbg"), gone = tmp.newFile("gone.dbg");
		TracerWindow[] t = new TracerWindow[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				t[0] = new TracerWindow(new MainFrame("test") {
					@Override protected void command(String cmd, Object source) { }
				}, machine.host, missing, false);
				t[0].shutdown();
				// the file goes before the posted load reads it
				t[0].openFile(gone);
				gone.delete();
			});
			SwingUtilities.invokeAndWait(() -> t[0].shutdown());
		} finally {
			SwingUtilities.invokeAndWait(() -> { if (t[0] != null) t[0].dispose(); });
		}
		assertFalse(missing.exists());
		assertFalse(gone.exists());
	}

	/** IN and OT stop after the access; a T condition writes trace lines and goes on; IM:1 stops at the TRAP entry. */
	@Test
	public void ioAndInterruptConditions() throws Exception {
		// 0000 LXI SP,8000 / 0003 IN 7C / 0005 OUT 7D / 0007 JMP 0003; 0024 (TRAP) RET
		byte[] rom = new byte[0x25];
		byte[] main = { 0x31, 0x00, (byte)0x80, (byte)0xDB, 0x7C, (byte)0xD3, 0x7D, (byte)0xC3, 0x03, 0x00 };
		System.arraycopy(main, 0, rom, 0, main.length);
		rom[0x24] = (byte)0xC9;
		start(rom);
		EmulatorConsole cpu = machine.host.getCpu(0);
		conditions("IN 7C\n");
		await("stopped by IN", () -> machine.host.isStopped());
		assertEquals(0x0005, cpu.getOffset(0));

		conditions("OT 7D-7E S\n");
		assertTrue(machine.host.toggleRun());
		await("stopped by OUT", () -> machine.host.isStopped() && cpu.getOffset(0) == 0x0007);

		conditions("IN 7C T keys\nIM:1\n");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			machine.host.toggleRun();
			Thread.sleep(100);
			assertFalse("a trace condition goes on", machine.host.isStopped());
			assertFalse(machine.handleEvent(-2, true));   // INT: TRAP
			await("stopped at the TRAP entry", () -> machine.host.isStopped());
		} finally {
			System.setOut(out);
		}
		assertEquals(0x0024, cpu.getOffset(0));
		assertEquals(0x7FFE, cpu.getOffset(1));
		assertTrue(log.toString().contains("TRACE PC=0003 SP=8000 "));
		assertTrue(log.toString().contains(" : port 7C="));
		assertTrue(log.toString().contains(" keys"));
	}
}
