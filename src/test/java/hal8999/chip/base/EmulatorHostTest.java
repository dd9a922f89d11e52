package hal8999.chip.base;

import static org.junit.Assert.*;

import app.ui.AudioOutput;
import hal8999.core.EmulatorConsole;
import hal8999.m80.machine.Mp80Machine;
import hal8999.panel.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 9 and 10 on an MP-85 (8085 core, RAM at 0x7C00-0x83FF): program files load and run, a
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
		File r = tmp.newFile();
		byte[] image = new byte[0x800];
		System.arraycopy(rom, 0, image, 0, rom.length);
		Files.write(r.toPath(), image);
		File cfg = tmp.newFile();
		try (PrintWriter w = new PrintWriter(new FileOutputStream(cfg))) {
			w.println("SOUND\t0");
			w.println("R_85\t" + r.getPath());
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
		Field f = Mp80Machine.class.getDeclaredField("display");
		f.setAccessible(true);
		int[] mem = new int[0x10000];
		((EmulatorConsole)f.get(machine)).findIn(mem, 0);
		return mem;
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	private static void await(String what, Check c) throws Exception {
		for (int i = 0; i < 300 && !c.ok(); i++) Thread.sleep(10);
		assertTrue(what, c.ok());
	}

	@Test
	public void hexAndBinaryFilesLoadAndRun() throws Exception {
		start(WAIT_ROM);
		// 7C00 JMP 7C03 / 7C03 LXI H,7C10 / 7C06 INR M / 7C07 JMP 7C06, lower-case hex
		File hex = tmp.newFile("prog.hex");
		Files.write(hex.toPath(), (":0A7C0000c3037c21107c34c3067c12\r\n:00000001FF\r\n").getBytes(StandardCharsets.US_ASCII));
		assertSame(hex, machine.loadMemoryFile(hex));
		machine.resume();
		await("program at 7C00 runs", () -> memory()[0x7C10] > 3);

		// a binary program file loads at 0 (over the ROM) and runs after a reset
		File bin = tmp.newFile("prog.bin");
		Files.write(bin.toPath(), new byte[] { 0x21, 0x20, 0x7C, 0x34, (byte)0xC3, 0x03, 0x00 });
		machine.loadMemoryFile(bin);
		int[] m = memory();
		assertEquals(0x21, m[0]);
		assertEquals(0x20, m[1]);
		assertEquals("bytes past the file are kept", 0xC3, m[8]);
		machine.requestReset(false);
		await("binary program runs", () -> memory()[0x7C20] > 3);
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
		File dbg = tmp.newFile("t.dbg");
		Files.write(dbg.toPath(), "; stop before JMP\nPC 0004\nXX 1234\n".getBytes(StandardCharsets.US_ASCII));
		assertEquals("bad line skipped", 1, machine.host.setDebugFile(dbg));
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
		Files.write(dbg.toPath(), "MW 7C00-7C01 S\n".getBytes(StandardCharsets.US_ASCII));
		machine.host.setDebugFile(dbg);
		assertTrue(machine.host.toggleRun());
		await("stopped by the write", () -> machine.host.isStopped() && memory()[0x7C00] == ((count + 2) & 0xFF));
		assertEquals(0x0004, cpu.getOffset(0));

		// conditions off and debugger off: the CPU runs free
		machine.host.setDebugFile(null);
		machine.host.setDebug(0, false);
		await("runs again", () -> !cpu.isDebug() && memory()[0x7C00] != ((count + 2) & 0xFF));
		assertFalse(machine.host.isStopped());
	}
}
