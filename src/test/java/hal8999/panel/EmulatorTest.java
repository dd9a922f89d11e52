package hal8999.panel;

import static org.junit.Assert.*;

import app.ui.AudioOutput;
import hal8999.core.AbstractMachine;
import hal8999.core.EmulatorConsole;
import hal8999.m80.machine.BoardFactory;
import hal8999.m80.machine.Mp80Machine;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window starts on each model and the machine thread runs
 * frames; reset restarts at 0; the speed choice changes the cycles per frame; pause stops frames.
 */
public class EmulatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 8080/8085: count the starts at 0x0800, then count loop passes at 0x0802.
	 * 0000 LHLD 0800 / INX H / SHLD 0800 / 0007: LHLD 0802 / INX H / SHLD 0802 / JMP 0007
	 */
	private static final byte[] COUNTER = {
		0x2A, 0x00, 0x08, 0x23, 0x22, 0x00, 0x08,
		0x2A, 0x02, 0x08, 0x23, 0x22, 0x02, 0x08, (byte)0xC3, 0x07, 0x00
	};

	private Config config(String... keys) throws IOException {
		return configWith("", keys);
	}

	/** A cfg with one more line (e.g. an OPTION line) and the ROM keys. */
	private Config configWith(String line, String... keys) throws IOException {
		File rom = tmp.newFile();
		byte[] image = new byte[0x800];
		System.arraycopy(COUNTER, 0, image, 0, COUNTER.length);
		Files.write(rom.toPath(), image);
		File font = tmp.newFile();
		Files.write(font.toPath(), new byte[0x800]);
		File cfg = tmp.newFile();
		try (PrintWriter w = new PrintWriter(new FileOutputStream(cfg))) {
			w.println("SOUND\t0");
			w.println("FONT\t" + font.getPath());
			w.println(line);
			for (String k : keys) w.println(k + "\t" + rom.getPath());
		}
		return new Config(cfg);
	}

	private static void waitFrames(AbstractMachine m, long n) throws InterruptedException {
		long end = m.getFrameCount() + n;
		for (int i = 0; i < 500 && m.getFrameCount() < end; i++) Thread.sleep(10);
		assertTrue("frames run", m.getFrameCount() >= end);
	}

	private static int word(Mp80Machine m, int addr) throws Exception {
		Field f = Mp80Machine.class.getDeclaredField("memory");
		f.setAccessible(true);
		int[] mem = new int[0x10000];
		((EmulatorConsole)f.get(m)).findIn(mem, 0);
		return mem[addr] | mem[addr + 1] << 8;
	}

	@Test
	public void windowStartsOnEachModel() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		String[][] models = {
			{"MP-80", "R_80"}, {"MITEC-85A", "R_8A"}, {"MP-85", "R_85"}, {"MP-85mkII", "R_8B"},
			{"MP-80BS", "R_80", "R_BS"}, {"MITEC-85A BS", "R_8A", "R_BS"}, {"MP-85BS", "R_85", "R_BS"},
			{"MP-85mkIIBS", "R_8B", "R_BS"}, {"MY BASIC 4000", "R_4K", "R_BS"}
		};
		for (String[] model : models) {
			String[] keys = new String[model.length - 1];
			System.arraycopy(model, 1, keys, 0, keys.length);
			Config c = config(keys);
			Emulator[] e = new Emulator[1];
			SwingUtilities.invokeAndWait(() -> (e[0] = new Emulator(c)).setVisible(true));
			e[0].start();
			AbstractMachine m = e[0].getMachine();
			try {
				assertEquals(model[0], e[0].getTitle());
				waitFrames(m, 5);
				if (keys.length == 1) {
					// panel RESET key: held while down, restarts on release
					e[0].setControlKey(-1, true);
					assertTrue(m.isPaused());
					e[0].setControlKey(-1, false);
					assertFalse(m.isPaused());
					waitFrames(m, 2);
				}
			} finally {
				m.exit();
				SwingUtilities.invokeAndWait(() -> e[0].dispose());
			}
			assertFalse(model[0], m.isAlive());
		}
	}

	private Mp80Machine machine() throws IOException {
		return machine(config("R_80"));
	}

	private Mp80Machine machine(Config c) {
		Mp80Machine m = new Mp80Machine(c, AudioOutput.create(c));
		m.attachInputs(new EmulatorConsole() { }, null, null, false);
		m.start();
		return m;
	}

	@Test
	public void resetRestartsAtZero() throws Exception {
		Mp80Machine m = machine();
		try {
			waitFrames(m, 3);
			int starts = word(m, 0x800);
			int loops = word(m, 0x802);
			waitFrames(m, 1);
			assertNotEquals(loops, word(m, 0x802));
			m.requestReset(false);
			waitFrames(m, 3);
			assertEquals("RAM kept, started again at 0", (starts + 1) & 0xFFFF, word(m, 0x800));
			m.requestReset(true);
			waitFrames(m, 3);
			assertEquals("clearing reset restores RAM", starts, word(m, 0x800));
		} finally {
			m.exit();
		}
	}

	/** Loop passes of the COUNTER program per frame. */
	private static int passesPerFrame(Mp80Machine m) throws Exception {
		waitFrames(m, 2);
		long f0 = m.getFrameCount();
		int c0 = word(m, 0x802);
		waitFrames(m, 12);
		return (int)(((word(m, 0x802) - c0) & 0xFFFF) / (m.getFrameCount() - f0));
	}

	/**
	 * Loop passes of the COUNTER program in 200 board updates (each a fixed count of T-states,
	 * waits included), read at the updates, so a slow host changes nothing.
	 */
	private static int passesIn200BoardUpdates(Mp80Machine m) throws Exception {
		Field f = Mp80Machine.class.getDeclaredField("boardFactory");
		f.setAccessible(true);
		BoardFactory board = (BoardFactory)f.get(m);
		int[] count = new int[3];    // updates, first count, last count
		CountDownLatch done = new CountDownLatch(1);
		board.attach(new EmulatorConsole() {
			public void step() {
				int c;
				try { c = word(m, 0x802); } catch (Exception e) { throw new IllegalStateException(e); }
				if (count[0] == 0) count[1] = c;
				if (++count[0] == 201) { count[2] = c; done.countDown(); }
			}
		});
		assertTrue("200 updates", done.await(5, TimeUnit.SECONDS));
		board.attach(null);
		return (count[2] - count[1]) & 0xFFFF;
	}

	/**
	 * The WAIT switches (window: Machine > WAIT@AllMc / WAIT@RdROM -> toggleSwitch): a ROM-read
	 * wait slows the counter (10 of its 14 machine cycles read ROM: 57 T-states a pass instead of
	 * 47), a wait on every cycle more (61).
	 */
	@Test
	public void waitSwitchesSlowTheCpu() throws Exception {
		Mp80Machine m = machine();
		try {
			int none = passesIn200BoardUpdates(m);
			assertTrue("WAIT@RdROM on (bit clear)", m.toggleSwitch(1));
			int rom = passesIn200BoardUpdates(m);
			assertTrue("WAIT@AllMc on", m.toggleSwitch(0));
			int all = passesIn200BoardUpdates(m);
			String r = none + " " + rom + " " + all;
			assertEquals(r, 47.0 / 57, (double)rom / none, 0.03);
			assertEquals(r, 57.0 / 61, (double)all / rom, 0.03);
			assertFalse(m.toggleSwitch(0));
			assertFalse(m.toggleSwitch(1));
			assertEquals(none, passesIn200BoardUpdates(m), none * 0.03);
		} finally {
			m.exit();
		}
	}

	/** OPTION -skip2: the machine ends 20 frames a second instead of 60 and keeps its speed. */
	@Test
	public void skipOptionSetsTheFrameRate() throws Exception {
		Mp80Machine m = machine(configWith("OPTION\t-skip2", "R_80"));
		try {
			waitFrames(m, 2);
			long f0 = m.getFrameCount();
			int c0 = word(m, 0x802);
			Thread.sleep(1000);
			long frames = m.getFrameCount() - f0;
			int passes = (word(m, 0x802) - c0) & 0xFFFF;
			assertTrue("frames " + frames, frames >= 15 && frames <= 25);
			// 2048000 Hz / 47 T-states a pass (a slow host may fall behind), 65536 wraps once in 1.5 s
			assertTrue("passes " + passes, passes > 29000 && passes < 52000);
		} finally {
			m.exit();
		}
	}

	@Test
	public void speedAndPause() throws Exception {
		Mp80Machine m = machine();
		try {
			waitFrames(m, 2);
			int[] rate = new int[2];
			int[] shift = {0, -2};      // x1, x1/4
			for (int i = 0; i < 2; i++) {
				m.setSpeed(shift[i]);
				rate[i] = passesPerFrame(m);
			}
			// 2048000 Hz / 60 = 34133 T-states a frame, 47 T-states a pass
			assertTrue("x1: " + rate[0], rate[0] > 500 && rate[0] < 1000);
			double ratio = (double)rate[0] / rate[1];
			assertTrue("x1/4 ratio " + ratio, ratio > 3 && ratio < 5.5);

			m.pause();
			long f = m.getFrameCount();
			int c = word(m, 0x802);
			Thread.sleep(200);
			assertEquals(f, m.getFrameCount());
			assertEquals(c, word(m, 0x802));
			m.resume();
			waitFrames(m, 3);
		} finally {
			m.exit();
		}
	}
}
