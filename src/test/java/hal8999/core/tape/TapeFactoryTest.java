/*
 * Opens tape files through TapeFactory.openWithTracks and checks what the resulting Tape plays and
 * reports. WAV files are built in memory with a 44-byte header, RAW files hold unsigned 8-bit
 * samples, and any other file is played as bytes. Every test decodes through the same square-wave
 * tables, so a read returns either 0 or LEVEL. TapeFactory.setSampleRate is static and is called
 * before opening, because the expected sample counts assume 48000 Hz. The byte-tape test then
 * walks the status bits, counter, progress and stop value through play, skip, rewind, seek and
 * refresh.
 */
package hal8999.core.tape;

import static org.junit.Assert.*;

import hal8999.core.wave.WaveTables;
import hal8999.terminal.TapeException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tape files by kind (WAV, RAW, byte file), their errors, and the state a tape reports to its
 * slot (status bits, counter, progress, winding).
 */
public class TapeFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A sample read from a tape is either 0 or this value, because the tables below hold only
	 * these two levels.
	 */
	private static final int LEVEL = 0x1040;

	/** Tables for 48000 Hz (1200/2400/4800 Hz), low half then high half, as Tape85 fills them. */
	private static int[][] tables() {
		int[][] t = WaveTables.build(40, 20, 10);
		for (int r = 0; r < t.length; r++) {
			// Rows 1 and 4 hold two square periods in their length; every other row holds one.
			int periods = (r == 1 || r == 4) ? 2 : 1;
			// Sample n is high in the odd half-periods. For example, with a length of 40 and one
			// period, n * 2 / 40 is 0 for n below 20 and 1 from n = 20, so the second half is
			// LEVEL.
			for (int n = 0; n < t[r].length; n++) t[r][n] = (n * 2 * periods / t[r].length) % 2 == 1 ? LEVEL : 0;
		}
		return t;
	}

	private File wav(int format, int channels, int rate, int bits, short[] frames) throws Exception {
		// For 2400 stereo 16-bit frames, size is 2400 * 2 * 16 / 8 = 9600 bytes.
		int size = frames.length * channels * bits / 8;
		ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16);
		b.putShort((short)format).putShort((short)channels).putInt(rate).putInt(rate * channels * bits / 8);
		b.putShort((short)(channels * bits / 8)).putShort((short)bits).put("data".getBytes()).putInt(size);
		for (short s : frames) {
			for (int c = 0; c < channels; c++) {
				// An 8-bit sample is the top byte of s offset by 128 (unsigned). A 16-bit sample
				// carries s on channel 0 only, so the right channel is silent.
				if (bits == 8) b.put((byte)((s >> 8) + 128));
				else b.putShort(c == 0 ? s : 0);
			}
		}
		File f = tmp.newFile("t.wav");
		Files.write(f.toPath(), b.array());
		return f;
	}

	@Test
	public void wavIsPlayedAtTheChannelRate() throws Exception {
		TapeFactory.setSampleRate(48000);
		// 1000 Hz square at 24000 Hz, 16 bit stereo (the left channel is played): 12 high, 12 low
		short[] frames = new short[2400];
		for (int i = 0; i < frames.length; i++) frames[i] = (short)((i / 12) % 2 == 0 ? 20000 : -20000);
		Tape t = TapeFactory.openWithTracks(wav(1, 2, 24000, 16, frames), 0, 188, "m80", 1, tables(), 0);
		int high = 0, edges = 0, last = -1;
		// 2400 frames at 24000 Hz are 0.1 s, which is 4800 samples at 48000 Hz, so each 12-frame
		// half period becomes 24 samples.
		for (int i = 0; i < 4800; i++) {
			int v = t.read();
			assertTrue(v == 0 || v == LEVEL);
			if (v != 0) high++;
			if (last >= 0 && v != last) edges++;
			last = v;
		}
		assertEquals(2400, high);
		// 200 half periods of 24 samples have 199 changes between them; the first sample has no
		// predecessor, so it is not counted as an edge.
		assertEquals("100 periods of 48 samples", 199, edges);
		// After the last sample, reads return 0 and the END status bit is set.
		assertEquals(0, t.read());
		assertTrue((t.getStatus() & Tape.END) != 0);
	}

	@Test
	public void badFilesAreRefused() throws Exception {
		File notWav = tmp.newFile("x.wav");
		Files.write(notWav.toPath(), new byte[100]);
		// The cases are a format-3, 32-bit WAV, a zero-filled file with no RIFF header, and a file
		// that does not exist. Each must throw a TapeException whose message contains the file
		// name.
		for (File f : new File[] { wav(3, 1, 48000, 32, new short[10]), notWav, new File(tmp.getRoot(), "none.cmt") }) {
			try {
				TapeFactory.openWithTracks(f, 0, 188, "m80", 1, tables(), 0);
				fail(f.getName());
			} catch (TapeException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains(f.getName()));
			}
		}
	}

	@Test
	public void rawIsEightBitUnsigned() throws Exception {
		TapeFactory.setSampleRate(48000);
		File raw = tmp.newFile("t.raw");
		Files.write(raw.toPath(), new byte[] { (byte)0xF0, (byte)0x80, 0x10, (byte)0x81, (byte)0xC0 });
		Tape t = TapeFactory.openWithTracks(raw, 0, 188, "m80", 1, tables(), 0);
		// 0x80 and 0x81 are inside the hysteresis and keep the level before them
		int[] expected = { LEVEL, LEVEL, 0, 0, LEVEL };
		for (int e : expected) assertEquals(e, t.read());
	}

	@Test
	public void byteTapeReportsCounterBlocksProgressAndWinding() throws Exception {
		TapeFactory.setSampleRate(48000);
		File f = tmp.newFile("prog.cmt");
		Files.write(f.toPath(), new byte[100]);
		Tape t = TapeFactory.openWithTracks(f, 0, 188, "m80", 1, tables(), 0);
		// leader 300 bits + 100 bytes * 11 bits + trailer 30 bits, 160 samples a bit
		long length = (300 + 1100 + 30) * 160L;
		assertEquals("just opened", Tape.COUNTER, t.getStatus());
		assertEquals(0, t.stop());
		t.read();
		assertEquals("first sample starts the block", Tape.BLOCK, t.getStatus());
		for (int i = 1; i < 48000; i++) t.read();
		assertEquals(Tape.COUNTER, t.getStatus());
		assertEquals(1, t.getCounter());
		// 48000 samples of 228800 is 20.97 percent, which integer division truncates to 20.
		assertEquals(48000 * 100 / length, t.getProgress());
		// stop returned 0 before anything was played; after playing, it returns the progress
		// negated.
		assertEquals(-t.getProgress(), t.stop());
		// skip(2) moves the counter from 1 to 3.
		t.skip(2);
		assertEquals(3, t.getCounter());
		t.rewind();
		assertEquals(0, t.getCounter());
		assertEquals(Tape.COUNTER, t.getStatus());
		t.seekMarker(188);
		assertEquals(100, t.getProgress());
		assertEquals(0, t.read());
		assertEquals(Tape.END | Tape.COUNTER, t.getStatus());
		assertTrue(t.getMessage(), t.getMessage().startsWith("<END>"));
		// a recording that grew is picked up by refresh
		Files.write(f.toPath(), new byte[200]);
		t.refresh();
		// 1430 * 160 * 100 / (2530 * 160) = 56.52, truncated to 56. The position stays at the old
		// end while the total length grows.
		assertEquals(100 * (300 + 1100 + 30) * 160L / ((300 + 2200 + 30) * 160L), t.getProgress());
	}
}
