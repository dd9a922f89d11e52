package hal8999.m80.machine;

import static org.junit.Assert.*;

import app.ui.AudioOutput;
import hal8999.core.EmulatorConfig;
import hal8999.core.EmulatorConsole;
import hal8999.core.SoundChannel;
import hal8999.panel.Config;
import hal8999.terminal.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sound and cassette on an MP-85 (2 MHz 8085; 8255 at 7Ch-7Fh: port C bit 4 runs the cassette
 * interface, bit 5 is the cassette out and what is heard, port B bit 6 reads the cassette in,
 * inverted). The ROMs were assembled by hand; the tape format is 300 baud: a 0 bit is 4 cycles
 * of 1200 Hz, a 1 bit 8 cycles of 2400 Hz, a byte = start 0, 8 bits from bit 0, stop 1 1.
 */
public class SoundTapeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * LXI SP,8400 / MVI A,80 / OUT 7F / loop: MVI A,30 / OUT 7E / CALL dly / MVI A,10 / OUT 7E /
	 * CALL dly / JMP loop / dly: MVI B,44h / DCR B / JNZ $-1 / RET: 2012 T-states a period.
	 */
	private static final String TONE = "3100843E80D37F3E30D37ECD18003E10D37ECD1800C30700064405C21A00C9";

	/**
	 * Writes the 4 bytes at 0080h (4D 38 30 A5) to tape after a 30-bit leader, then stops the
	 * tape (OUT 7E with bit 4 clear) and loops. zero/one: 4 or 8 cycles, low half then high half,
	 * each half MVI A,n / CALL dly (DCR A / JNZ / RET), n = 37h and 1Ah.
	 */
	private static final String SAVE = ""
		+ "3100843E80D37F2180000E04161ECD620015C20E005ECD490016087B0F5FDA2700CD4900C32A00CD620015C21B00CD62"
		+ "00CD6200230DC21500160ACD620015C23B003E00D37EC3460006043E30D37E3E37CD7B003E10D37E3E37CD7B0005C24B"
		+ "00C906083E30D37E3E1ACD7B003E10D37E3E1ACD7B0005C26400C93DC27B00C94D3830A5";

	/**
	 * Reads 4 bytes from tape to 7C00h: pulse = length of the next high half (IN 7D / ANI 40
	 * loops, 31 T a count); a long one (>= 20) starts a byte or is a 0 bit (3 more follow), a
	 * short one is a 1 bit (7 more follow); the bit goes in by RAR.
	 */
	private static final String LOAD = ""
		+ "3100843E82D37F3E10D37E21007C0E04CD550078FE14DA1000CD5500CD5500CD55001608CD550078FE14DA3B00CD5500"
		+ "CD5500CD55007BB7C346000607CD6E0005C23D007B371F5F15C2240073230DC21000C35200DB7DE640CA5500DB7DE640"
		+ "C25C00060004DB7DE640CA6500C9DB7DE640CA6E00DB7DE640C27500DB7DE640CA7C00C9";

	private static final byte[] DATA = { 0x4D, 0x38, 0x30, (byte)0xA5 };

	/** Keeps the samples the machine renders (the line of a sound device). */
	static final class Capture extends SoundChannel {
		final short[] samples = new short[48000];
		int count;

		Capture(EmulatorConfig config) {
			super(config);
			active = true;
		}

		@Override
		public int render(int cycles) {
			for (state += cycles; state >= sampleCycles; state -= sampleCycles, sampleCycles = cycleTable[cycleIndex], cycleIndex = (cycleIndex + 1) % cycleTable.length) {
				int data = chip.mixMono();
				if (count < samples.length) samples[count++] = (short)data;
			}
			return cycles;
		}

		@Override
		public void execute() throws InterruptedException {
			if (count >= samples.length) Thread.sleep(1);
		}
	}

	private Config config(String rom, String... lines) throws IOException {
		byte[] image = new byte[0x800];
		for (int i = 0; i < rom.length() / 2; i++) image[i] = (byte)Integer.parseInt(rom.substring(2 * i, 2 * i + 2), 16);
		File r = tmp.newFile();
		Files.write(r.toPath(), image);
		File cfg = tmp.newFile();
		try (PrintWriter w = new PrintWriter(new FileOutputStream(cfg))) {
			w.println("R_85\t" + r.getPath());
			for (String l : lines) w.println(l);
		}
		return new Config(cfg);
	}

	/** Runs the machine until done (at most 10 s). */
	private static void run(Mp80Machine m, BooleanSupplier done) throws InterruptedException {
		m.attachInputs(new EmulatorConsole() { }, null, null, false);
		m.start();
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
	}

	@Test
	public void speakerBitPlaysTheTone() throws Exception {
		Config c = config(TONE, "SOUND\t100\t48000\t1");
		Capture audio = new Capture(c);
		Mp80Machine m = new Mp80Machine(c, audio);
		// what is heard is the cassette out, at the CMT volume (Sound menu, channel 2)
		m.setVolume(2, 5);
		try {
			run(m, () -> audio.count == audio.samples.length);
		} finally {
			m.exit();
		}
		short[] s = audio.samples;
		int first = -1, last = -1, edges = 0;
		for (int i = 1; i < s.length; i++) {
			if (s[i] != s[i - 1]) {
				if (first < 0) first = i;
				last = i;
				edges++;
			}
		}
		assertArrayEquals("silence and the volume 5 level", new int[] { 0, 16448 }, IntStream.range(0, s.length).map(i -> s[i]).distinct().sorted().toArray());
		assertTrue("toggles", edges > 1000);
		// 2012 T-states a period at 2 MHz: 994.03 Hz
		double hz = 48000.0 * (edges - 1) / 2 / (last - first);
		assertEquals(2000000.0 / 2012, hz, 0.2);
	}

	@Test
	public void savedBytesAreRecordedAndLoadBack() throws Exception {
		File rec = new File(tmp.getRoot(), "save.cmt");
		Config c = config(SAVE, "SOUND\t0");
		Mp80Machine m = new Mp80Machine(c, AudioOutput.create(c));
		try {
			m.tapeSlots[0].openRecording(rec);
			run(m, () -> rec.length() == DATA.length);
			Thread.sleep(100);
		} finally {
			m.exit();
		}
		assertArrayEquals("recorded", DATA, Files.readAllBytes(rec.toPath()));

		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		JLabel status = new JLabel();
		c = config(LOAD, "SOUND\t0");
		m = new Mp80Machine(c, AudioOutput.create(c));
		try {
			System.setOut(new PrintStream(console, true));
			AppUtil.initConsole();
			AppUtil.setOwner(null, status);
			assertEquals(rec, m.tapeSlots[0].loadTape(rec, 0));
			run(m, () -> text(console).contains("<END>"));
			SwingUtilities.invokeAndWait(() -> { });
		} finally {
			m.exit();
			AppUtil.setOwner(null, null);
			System.setOut(out);
			AppUtil.initConsole();
		}
		for (int i = 0; i < DATA.length; i++) assertEquals("byte " + i, DATA[i] & 0xFF, ram(m, 0x7C00 + i));
		String text = text(console);
		assertTrue(text, text.contains("CMT[1] [> 0001 : save.cmt"));
		assertTrue(text, text.contains("<END> save.cmt"));
		assertTrue(status.getText(), status.getText().matches(".*\\[\\*.{3}\\*\\] +\\d+%.*"));
	}

	@Test
	public void everyByteValuePlaysIntoTheRecorderUnchanged() throws Exception {
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) all[i] = (byte)i;
		File tape = tmp.newFile("all.cmt"), copy = new File(tmp.getRoot(), "copy.cmt");
		Files.write(tape.toPath(), all);
		Config c = config("", "SOUND\t0");
		Tape85 slot = new Tape85(c);
		slot.initLabels(c, 0, 1);
		slot.setVolume(3);
		slot.openRecording(copy);
		slot.loadTape(tape, 0);
		// the player's signal into the recorder's decoder: high = 0, low = 0x20 (TapeInterface)
		for (int n = 0; n < (300 + 256 * 11 + 30) * 160; n++) slot.write(slot.read() != 0 ? 0 : 0x20);
		slot.close();
		assertArrayEquals(all, Files.readAllBytes(copy.toPath()));
	}

	/** A frame whose stop bit reads 0 is dropped, and the decoder takes the frame after it. */
	@Test
	public void frameWithoutStopBitIsDropped() throws Exception {
		File copy = new File(tmp.getRoot(), "copy.cmt");
		Config c = config("", "SOUND\t0");
		Tape85 slot = new Tape85(c);
		slot.initLabels(c, 0, 1);
		slot.openRecording(copy);
		// leader 1s; start 0, 8 bits, stop 0; start 0, 5Ah from bit 0, stop 1 1
		String bits = "111" + "0" + "11111111" + "0" + "0" + "01011010" + "11";
		for (char b : bits.toCharArray()) {
			// a 0 bit: 4 cycles of 20 high and 20 low samples (1200 Hz); a 1 bit: 8 cycles of 10 and 10
			int half = b == '0' ? 20 : 10;
			for (int n = 0; n < 80 / half; n++) {
				for (int i = 0; i < 2 * half; i++) slot.write(i < half ? 0 : 0x20);
			}
		}
		slot.write(0);
		slot.close();
		assertArrayEquals(new byte[] { 0x5A }, Files.readAllBytes(copy.toPath()));
	}

	private static String text(ByteArrayOutputStream console) {
		synchronized (console) {
			return console.toString();
		}
	}

	private static int ram(Mp80Machine m, int addr) throws Exception {
		Field f = Mp80Machine.class.getDeclaredField("memory");
		f.setAccessible(true);
		int[] mem = new int[0x10000];
		((EmulatorConsole)f.get(m)).findIn(mem, 0);
		return mem[addr];
	}
}
