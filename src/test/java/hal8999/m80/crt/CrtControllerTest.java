package hal8999.m80.crt;

import static org.junit.Assert.*;

import app.ui.AudioOutput;
import hal8999.core.EmulatorConsole;
import hal8999.m80.machine.Mp80Machine;
import hal8999.panel.Config;
import hal8999.panel.KeyboardPanel;
import hal8999.panel.MonitorPanel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Text written to VRAM shows in the MonitorPanel's frame buffer through the FONT ROM and the
 * palette file, and in the saved PNG (MP-80BS); the blanking bit is paced by the CPU clock; VRAM
 * noise; a BS keyboard key is read through the BS PPI (MY BASIC 4000).
 */
public class CrtControllerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** MVI A,08 / STA 5C00 / MVI A,09 / STA 5C01 / MVI A,A5 / STA 5C02 / JMP $ */
	private static final int[] TEXT = {
		0x3E, 0x08, 0x32, 0x00, 0x5C, 0x3E, 0x09, 0x32, 0x01, 0x5C, 0x3E, 0xA5, 0x32, 0x02, 0x5C,
		0xC3, 0x0F, 0x00
	};
	/** BS PPI: A, B in, C out (0x92); C = 2 (row 2); loop: IN A / STA 8000 */
	private static final int[] KEYS = {
		0x3E, 0x92, 0xD3, 0x5B, 0x3E, 0x02, 0xD3, 0x5A, 0xDB, 0x58, 0x32, 0x00, 0x80, 0xC3, 0x08, 0x00
	};
	/**
	 * Waits for the blanking to begin, then counts 32-cycle loops (INX D / IN 59 / ANI 80 / Jcc)
	 * through the blanking (to 8000) and through the visible lines (to 8002).
	 */
	private static final int[] BLANK = {
		0x3E, 0x92, 0xD3, 0x5B, 0xDB, 0x59, 0xE6, 0x80, 0xCA, 0x04, 0x00, 0xDB, 0x59, 0xE6, 0x80,
		0xC2, 0x0B, 0x00, 0x11, 0x00, 0x00, 0x13, 0xDB, 0x59, 0xE6, 0x80, 0xCA, 0x15, 0x00, 0xEB,
		0x22, 0x00, 0x80, 0x11, 0x00, 0x00, 0x13, 0xDB, 0x59, 0xE6, 0x80, 0xC2, 0x24, 0x00, 0xEB,
		0x22, 0x02, 0x80, 0xC3, 0x30, 0x00
	};
	/** Clears VRAM to code 0, puts code 08 at 5C00, then reads 5C00 forever. */
	private static final int[] NOISE = {
		0x21, 0x00, 0x5C, 0x36, 0x00, 0x23, 0x7C, 0xFE, 0x60, 0xC2, 0x03, 0x00, 0x3E, 0x08, 0x32,
		0x00, 0x5C, 0x3A, 0x00, 0x5C, 0xC3, 0x11, 0x00
	};

	private Mp80Machine machine(int[] program, String... lines) throws IOException {
		return machine("R_80", program, lines);
	}

	/** romKey R_80: MP-80BS; R_4K: MY BASIC 4000 (the program is its 32-byte IPL ROM). */
	private Mp80Machine machine(String romKey, int[] program, String... lines) throws IOException {
		byte[] rom = new byte[0x200];
		for (int i = 0; i < program.length; i++) rom[i] = (byte)program[i];
		File r80 = tmp.newFile();
		Files.write(r80.toPath(), rom);
		File bs = tmp.newFile();
		Files.write(bs.toPath(), new byte[0x1000]);
		// glyph 8: rows 0xAA, glyph 9: rows 0x0F
		byte[] font = new byte[0x800];
		for (int row = 0; row < 12; row++) {
			font[8 * 12 + row] = (byte)0xAA;
			font[9 * 12 + row] = 0x0F;
		}
		File fon = tmp.newFile();
		Files.write(fon.toPath(), font);
		File cfg = tmp.newFile();
		try (PrintWriter w = new PrintWriter(new FileOutputStream(cfg))) {
			w.println("SOUND\t0");
			w.println(romKey + "\t" + r80.getPath());
			w.println("R_BS\t" + bs.getPath());
			w.println("FONT\t" + fon.getPath());
			for (String l : lines) w.println(l);
		}
		Config c = new Config(cfg);
		return new Mp80Machine(c, AudioOutput.create(c));
	}

	private static void run(Mp80Machine m, int frames) throws InterruptedException {
		long end = m.getFrameCount() + frames;
		for (int i = 0; i < 500 && m.getFrameCount() < end; i++) Thread.sleep(10);
		assertTrue("frames run", m.getFrameCount() >= end);
	}

	private MonitorPanel screen(Mp80Machine m, EmulatorConsole keys) {
		MonitorPanel screen = new MonitorPanel(null, null);
		m.attachInputs(new EmulatorConsole() { }, screen, keys, false);
		m.start();
		return screen;
	}

	@Test
	public void textInVramShowsInFrameBuffer() throws Exception {
		Mp80Machine m = machine(TEXT);
		MonitorPanel screen = screen(m, null);
		try {
			run(m, 5);
			BufferedImage im = screen.getImage();
			assertEquals(256, im.getWidth());
			assertEquals(192, im.getHeight());
			// mode 0: set pixels in palette 1 (green), clear ones in palette 9 (dark green)
			int fg = 0x00FF00, bg = 0x007F00;
			for (int y = 0; y < 12; y++) {
				for (int x = 0; x < 8; x++) {
					assertEquals("glyph 8 at " + x + "," + y, (x & 1) == 0 ? fg : bg, im.getRGB(x, y) & 0xFFFFFF);
					assertEquals("glyph 9 at " + x + "," + y, x >= 4 ? fg : bg, im.getRGB(8 + x, y) & 0xFFFFFF);
				}
			}
			// 0xA5: block glyph 5 (right half lit, both halves) in colour 3 on colour 0
			assertEquals(0x000000, im.getRGB(16, 0) & 0xFFFFFF);
			assertEquals(0x0000FF, im.getRGB(20, 0) & 0xFFFFFF);
			assertEquals(0x0000FF, im.getRGB(23, 11) & 0xFFFFFF);
			// the next text row (code 0 = glyph 0, all clear) is background
			assertEquals(bg, im.getRGB(0, 12) & 0xFFFFFF);
			// the window's Save Screen: a file as named, and a missing directory made, scaled
			File png = new File(tmp.getRoot(), "s.png"), dir = new File(tmp.getRoot(), "png");
			m.crt.saveScreen(png);
			m.crt.saveScreen(dir, 512, 384);
			assertEquals(fg, ImageIO.read(png).getRGB(8 + 4, 0) & 0xFFFFFF);
			BufferedImage x2 = ImageIO.read(dir.listFiles()[0]);
			assertEquals(512, x2.getWidth());
			assertEquals(fg, x2.getRGB(1, 1) & 0xFFFFFF);
			assertEquals(bg, x2.getRGB(2, 1) & 0xFFFFFF);
		} finally {
			m.exit();
		}
	}

	@Test
	public void paletteFileChangesColours() throws Exception {
		File pal = tmp.newFile();
		try (PrintWriter w = new PrintWriter(new FileOutputStream(pal))) {
			w.println("// index 0 and 1");
			w.println("0x10\t0x20\t0x30");
			w.println("#12\t0x34\t86");
		}
		Mp80Machine m = machine(TEXT, "-CRT:1\t" + pal.getPath());
		MonitorPanel screen = screen(m, null);
		try {
			run(m, 5);
			BufferedImage im = screen.getImage();
			assertEquals("palette 1 from the file", 0x123456, im.getRGB(0, 0) & 0xFFFFFF);
			assertEquals("palette 0 from the file", 0x102030, im.getRGB(16, 0) & 0xFFFFFF);
			assertEquals("palette 9 stays the default", 0x007F00, im.getRGB(1, 0) & 0xFFFFFF);
		} finally {
			m.exit();
		}
	}

	@Test
	public void blankingBitIsPacedByTheCpuClock() throws Exception {
		Mp80Machine m = machine(BLANK);
		screen(m, null);
		try {
			run(m, 5);
			// 2048000 Hz / 15750 Hz = 130 cycles a line: 70 blank lines, 192 visible ones
			assertEquals("blanking loops", 284, ram(m, 0x8000) | ram(m, 0x8001) << 8, 3);
			assertEquals("visible loops", 780, ram(m, 0x8002) | ram(m, 0x8003) << 8, 3);
		} finally {
			m.exit();
		}
	}

	@Test
	public void vramNoiseDrawsCpuAccessesAndTogglesOff() throws Exception {
		Mp80Machine m = machine(NOISE, "OPTION\t-noise");
		MonitorPanel screen = screen(m, null);
		try {
			run(m, 5);
			assertTrue("glyph 8 drawn where the CPU read", lit(screen.getImage()) > 0);
			assertFalse("noise toggled off", m.crt.toggleNoise());
			run(m, 3);
			assertEquals(0, lit(screen.getImage()));
		} finally {
			m.exit();
		}
	}

	/** Foreground pixels below the first text row. */
	private static int lit(BufferedImage im) {
		int n = 0;
		for (int y = 12; y < 192; y++) {
			for (int x = 0; x < 256; x++) {
				if ((im.getRGB(x, y) & 0xFFFFFF) == 0x00FF00) n++;
			}
		}
		return n;
	}

	@Test
	public void bsKeyIsReadThroughThePpi() throws Exception {
		// MY BASIC 4000: CRT and BS keyboard, no LED
		Mp80Machine m = machine("R_4K", KEYS);
		KeyboardPanel keys = new KeyboardPanel(null, m.board, KeyboardPanel.getKeyboardPath(0), null,
			KeyboardPanel.resolveColor(0, -1));
		screen(m, keys);
		try {
			run(m, 3);
			assertEquals("no key down", 0xFF, ram(m, 0x8000));
			Rectangle r = keyRect(keys, "C");
			click(keys, MouseEvent.MOUSE_PRESSED, r);
			run(m, 3);
			assertEquals("C = row 2 bit 3", 0xF7, ram(m, 0x8000));
			click(keys, MouseEvent.MOUSE_RELEASED, r);
			run(m, 3);
			assertEquals("released", 0xFF, ram(m, 0x8000));
		} finally {
			m.exit();
		}
	}

	private static Rectangle keyRect(KeyboardPanel k, String label) throws Exception {
		Field lf = app.ui.BaseKeyboard.class.getDeclaredField("labels");
		Field kf = app.ui.BaseKeyboard.class.getDeclaredField("keys");
		lf.setAccessible(true);
		kf.setAccessible(true);
		String[] labels = (String[])lf.get(k);
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals(label)) return ((Rectangle[])kf.get(k))[i];
		}
		throw new AssertionError(label);
	}

	private static void click(KeyboardPanel k, int id, Rectangle r) {
		k.dispatchEvent(new MouseEvent(k, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
			r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
	}

	private static int ram(Mp80Machine m, int addr) throws Exception {
		Field f = Mp80Machine.class.getDeclaredField("memory");
		f.setAccessible(true);
		int[] mem = new int[0x10000];
		((EmulatorConsole)f.get(m)).findIn(mem, 0);
		return mem[addr];
	}
}
