package hal8999.panel;

import static org.junit.Assert.*;

import hal8999.core.EmulatorConsole;
import hal8999.core.KeyQueue;
import hal8999.m80.machine.Mp80Machine;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Typed input (-INP, pasted text), the keymap (-KEY) and the touch panel (-PNL) reach the
 * BS keyboard of an MP-80BS, read by a ROM that stores each key it reads.
 */
public class KeymapInputTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 8080: BS PPI (88-91) A in, C out; scan BS keyboard row 2 ('@' 'A'-'G'); store each pressed
	 * row byte from 0x0800 on, a 0 after the last, then wait for the release.
	 * 0000 MVI A,92 / OUT 5B / MVI A,02 / OUT 5A / LXI H,0800 / MVI M,0
	 * 000D IN 58 / CPI FF / JZ 000D / MOV M,A / INX H / MVI M,0
	 * 0018 IN 58 / CPI FF / JNZ 0018 / JMP 000D
	 */
	private static final byte[] ROM = {
		0x3E, (byte)0x92, (byte)0xD3, 0x5B, 0x3E, 0x02, (byte)0xD3, 0x5A, 0x21, 0x00, 0x08, 0x36, 0x00,
		(byte)0xDB, 0x58, (byte)0xFE, (byte)0xFF, (byte)0xCA, 0x0D, 0x00, 0x77, 0x23, 0x36, 0x00,
		(byte)0xDB, 0x58, (byte)0xFE, (byte)0xFF, (byte)0xC2, 0x18, 0x00, (byte)0xC3, 0x0D, 0x00
	};

	/** PC keys A, B, C -> BS keys A, B, C (row 2 bits 1-3), typing 'A'-'C'; CR -> RET; numeric pad 5 -> keypad 5. */
	private static final String KEYMAP = "// test\n101\t5\t-1\t0\n65\t145\t0x41\t0\n66\t146\t0x42\t0\n67\t147\t0x43\t0\n10\t176\t13\t0\n";

	private File file(String text) throws IOException {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** Starts an MP-80BS; a first line "" starts a plain MP-80 (no BS board). */
	private Emulator start(String... lines) throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File rom = tmp.newFile();
		byte[] image = new byte[0x800];
		System.arraycopy(ROM, 0, image, 0, ROM.length);
		Files.write(rom.toPath(), image);
		File cfg = tmp.newFile();
		try (PrintWriter w = new PrintWriter(new FileOutputStream(cfg))) {
			w.println("SOUND\t0");
			w.println("FONT\t" + file("").getPath());
			w.println("R_80\t" + rom.getPath());
			if (lines.length == 0 || !lines[0].isEmpty()) w.println("R_BS\t" + rom.getPath());
			w.println("-KEY\t" + file(KEYMAP).getPath());
			for (String l : lines) w.println(l);
		}
		Config c = new Config(cfg);
		Emulator[] e = new Emulator[1];
		SwingUtilities.invokeAndWait(() -> (e[0] = new Emulator(c)).setVisible(true));
		e[0].start();
		return e[0];
	}

	private static void stop(Emulator e) throws Exception {
		e.getMachine().exit();
		SwingUtilities.invokeAndWait(() -> e.dispose());
	}

	private static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Waits until the ROM has stored n keys, and returns them with the 0 after them. */
	private static int[] stored(Emulator e, int n) throws Exception {
		EmulatorConsole memory = (EmulatorConsole)field(e.getMachine(), Mp80Machine.class, "memory");
		int[] mem = new int[0x10000];
		for (int i = 0; i < 300; i++) {
			memory.findIn(mem, 0);
			if (mem[0x800 + n] == 0) break;
			Thread.sleep(10);
		}
		int[] r = new int[n + 1];
		System.arraycopy(mem, 0x800, r, 0, n + 1);
		return r;
	}

	@Test
	public void inputFileIsTypedKeyByKey() throws Exception {
		// The first line of a text input file is skipped; lower case has no entry and is dropped.
		Emulator e = start("-INP\t" + file("header line\nCAxB").getPath(), "OPTION\t-typer30");
		try {
			assertArrayEquals(new int[]{0xF7, 0xFD, 0xFB, 0}, stored(e, 3));
			// the -typerN rate (AutoBlaster on) outlives the machine's own typer set
			assertEquals(30, ((Config)field(e, Emulator.class, "config")).typerOption2.current);
			assertTrue((Boolean)field(field(e, Emulator.class, "keys"), hal8999.core.KeymapLoader.class, "autoBlaster"));
		} finally {
			stop(e);
		}
	}

	@Test
	public void keymapAndTouchPanel() throws Exception {
		Emulator e = start("-PNL\t" + file("0\t0\t128\t96\tBA\tcell BA\n128\t0\t128\t96\t\\x41\\p092\n").getPath());
		try {
			KeymapInput keys = (KeymapInput)field(e, Emulator.class, "keys");
			assertFalse("AutoBlaster is off without -typerN", (Boolean)field(keys, hal8999.core.KeymapLoader.class, "autoBlaster"));
			// a PC key maps to its machine key while held
			KeyEvent down = new KeyEvent(e, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_C, 'C');
			KeyEvent up = new KeyEvent(e, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_C, 'C');
			assertTrue(keys.keyEvent(down));
			assertArrayEquals(new int[]{0xF7, 0}, stored(e, 1));
			assertTrue(keys.keyEvent(up));
			assertFalse("unmapped key", keys.keyEvent(new KeyEvent(e, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_Z, 'Z')));
			// a touch panel cell gives its keys, in order; its name comes from the fifth field
			assertEquals("cell BA", keys.getCellName(10, 10));
			assertEquals("\\x41\\p092", keys.getCellName(200, 10));
			assertNull(keys.getCellName(10, 150));
			Thread.sleep(200);
			keys.setRange(10, 10);
			assertArrayEquals(new int[]{0xF7, 0xFB, 0xFD, 0}, stored(e, 3));
			// \x41 types character 0x41, \p092 machine key 0x92 (BS 'B'); a touch is taken once
			// the keys before it are typed
			Thread.sleep(200);
			keys.setRange(200, 10);
			assertArrayEquals(new int[]{0xF7, 0xFB, 0xFD, 0xFD, 0xFB, 0}, stored(e, 5));
			// pasted text: CR types RET (not on row 2), the LF after it nothing
			keys.loadFromString("A\r\nB");
			assertArrayEquals(new int[]{0xF7, 0xFB, 0xFD, 0xFD, 0xFB, 0xFD, 0xFB, 0}, stored(e, 7));
		} finally {
			stop(e);
		}
	}

	@Test
	public void withoutBsKeyboardOnlyTheKeymapWorks() throws Exception {
		// MP-80: no keyboard setting, so no queue: -INP is not typed and the queue items are off,
		// while a PC key still presses its machine key (numeric pad 5 -> keypad key 5).
		Emulator e = start("", "-INP\t" + file("header\nAB").getPath());
		try {
			KeymapInput keys = (KeymapInput)field(e, Emulator.class, "keys");
			javax.swing.JMenu menu = e.getJMenuBar().getMenu(e.getJMenuBar().getMenuCount() - 1);
			assertEquals("Keyboard", menu.getText());
			assertFalse(menu.getItem(0).isEnabled());
			assertTrue(menu.getItem(4).isEnabled());
			hal8999.core.KeyboardBuffer b = (hal8999.core.KeyboardBuffer)field(keys, KeymapInput.class, "buffer");
			assertTrue(keys.keyEvent(new KeyEvent(e, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUMPAD5, '5')));
			assertEquals(1 << 5, b.row(0));
			assertTrue(keys.keyEvent(new KeyEvent(e, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_NUMPAD5, '5')));
			assertEquals(0, b.row(0));
		} finally {
			stop(e);
		}
	}

	@Test
	public void queueKeepsOrderBeyondItsRing() {
		KeyQueue q = new KeyQueue();
		int[] codes = new int[600];
		for (int i = 0; i < codes.length; i++) codes[i] = i + 1;
		q.addAll(codes);
		q.addAll(new int[]{-1});
		for (int i = 0; i < codes.length; i++) assertEquals(i + 1, q.poll());
		assertEquals("-1 is kept as 16 bits", 0xFFFF, q.poll());
		assertTrue(q.isEmpty());
		assertEquals(-1, q.poll());
		q.addAll(codes);
		q.clear();
		assertTrue(q.isEmpty());
	}
}
