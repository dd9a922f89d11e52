package hal8999.m80.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.AudioOutput;
import hal8999.core.EmulatorConsole;
import hal8999.core.KeyboardBuffer;
import hal8999.panel.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;

/**
 * Machines built as the program builds them (a cfg naming hand-made ROMs, then Mp80Machine), run
 * on their own thread: the LED patterns a ROM writes reach the display sink, a pressed key reaches
 * the ROM, and a control key interrupts the CPU.
 */
public class Mp80MachineTest {

	/** LED sink: keeps a copy of the patterns at each flush. */
	static final class Sink implements EmulatorConsole {
		private int[] pending;
		volatile int[] shown = new int[0];
		public int indexOf(int[] p) { pending = p; return 0; }
		public void setLevel(int page) { shown = pending.clone(); }
	}

	private Mp80Machine machine;

	@After
	public void tearDown() {
		if (machine != null) machine.exit();
	}

	private Sink start(int[] rom, String... romKeys) throws IOException {
		File dir = Files.createTempDirectory("m80").toFile();
		dir.deleteOnExit();
		File romFile = new File(dir, "rom.bin");
		try (FileOutputStream out = new FileOutputStream(romFile)) {
			for (int b : rom) out.write(b);
		}
		File cfg = new File(dir, "test.cfg");
		try (PrintWriter w = new PrintWriter(cfg)) {
			for (String key : romKeys) w.println(key + "\t" + romFile.getAbsolutePath());
			w.println("SOUND\t0");
		}
		Config config = new Config(cfg);
		machine = new Mp80Machine(config, AudioOutput.create(config));
		Sink sink = new Sink();
		machine.attachInputs(sink, new EmulatorConsole() { }, null, false);   // a blank CRT screen
		machine.start();
		return sink;
	}

	private static int[] await(Sink sink, Predicate<int[]> p) throws InterruptedException {
		for (int i = 0; i < 200 && !p.test(sink.shown); i++) Thread.sleep(10);
		return sink.shown;
	}

	// seven-segment patterns of KeyMatrix
	private static final int[] SEG = {63, 6, 91, 79, 102, 109, 125, 7, 127, 103, 119, 124, 57, 94, 121, 113};

	/**
	 * MP-80 (8080), PPI at 7Ch-7Fh: port B = digit, port C bits 7-3 strobe the positions.
	 * Positions 1-4 show 2, 3, 4, 5; position 0 shows the low nibble of keypad row 0 (port B bit
	 * 4 low), read on port A.
	 */
	@Test
	public void mp80ShowsDigitsAndReadsKeys() throws Exception {
		digitsAndKeys("R_80");
	}

	/** The same monitor on MP-80BS, where the BS board's PPI sits beside the internal one. */
	@Test
	public void mp80bsRunsTheSameRom() throws Exception {
		digitsAndKeys("R_80", "R_BS");
	}

	private void digitsAndKeys(String... romKeys) throws Exception {
		int[] rom = new int[256];
		int n = 0;
		rom[n++] = 0x3E; rom[n++] = 0x90; rom[n++] = 0xD3; rom[n++] = 0x7F;   // A in, B/C out
		for (int p = 1; p < 5; p++) {
			int[] b = { 0x3E, 0xFF, 0xD3, 0x7E, 0x3E, p + 1, 0xD3, 0x7D,
					0x3E, ~(0x80 >> p) & 0xFF, 0xD3, 0x7E, 0x3E, 0xFF, 0xD3, 0x7E };
			for (int x : b) rom[n++] = x;
		}
		int loop = n;
		int[] b = { 0x3E, 0xEF, 0xD3, 0x7D, 0xDB, 0x7C, 0xD3, 0x7D,
				0x3E, 0x7F, 0xD3, 0x7E, 0x3E, 0xFF, 0xD3, 0x7E, 0xC3, loop, 0x00 };
		for (int x : b) rom[n++] = x;
		Sink sink = start(rom, romKeys);

		int[] shown = await(sink, s -> s.length == 5 && s[0] == SEG[15] && s[4] == SEG[5]);
		assertTrue(Arrays.toString(shown), Arrays.equals(new int[] { SEG[15], SEG[2], SEG[3], SEG[4], SEG[5] }, shown));

		KeyboardBuffer keys = new KeyboardBuffer();
		machine.board.setCallback(keys);
		keys.press(3);                     // row 0, bit 3 -> reads 0xF7
		shown = await(sink, s -> s[0] == SEG[7]);
		assertEquals(SEG[7], shown[0]);
		keys.release(3);
		keys.press(8 + 1);                 // row 1 is not scanned
		Thread.sleep(100);
		shown = await(sink, s -> s[0] == SEG[15]);
		assertEquals(SEG[15], shown[0]);
	}

	/**
	 * MP-85 (8085): control key -2 raises TRAP; the handler writes one byte to the display RAM of
	 * the keyboard/display controller (ports 80h/81h), which reaches the sink inverted.
	 */
	@Test
	public void mp85ControlKeyTrapsToRom() throws Exception {
		int[] rom = new int[0x800];
		int[] main = { 0x31, 0x00, 0x80, 0xC3, 0x03, 0x00 };
		System.arraycopy(main, 0, rom, 0, main.length);
		int[] trap = { 0x3E, 0x90, 0xD3, 0x81, 0x3E, 0x06, 0xD3, 0x80, 0x76 };
		System.arraycopy(trap, 0, rom, 0x24, trap.length);
		Sink sink = start(rom, "R_85");

		int[] shown = await(sink, s -> s.length == 6);
		assertEquals(0, shown[5]);         // blank before the trap
		for (int i = 0; i < 200 && machine.handleEvent(-2, true); i++) Thread.sleep(10);
		shown = await(sink, s -> s[5] == (0x06 ^ 0xFF));
		assertEquals(0x06 ^ 0xFF, shown[5]);
	}
}
