/*
 * Checks how SoundChannel turns CPU cycles into audio samples, with cycles counted as T-states
 * shifted left by 6. Each test builds a channel from a one-line config file and attaches a
 * SoundChip whose readDataPort is overridden to count every sample taken. The first test feeds one
 * second of cycles in uneven slices and checks the sample count, then checks that clear restarts
 * the sample period. The second test runs prepare, then pairs of runTimed and step on a silent
 * channel, and checks the elapsed wall-clock time.
 */
package hal8999.core;

import static org.junit.Assert.*;

import hal8999.m80.ports.PortBase;
import hal8999.panel.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The channel's time base: CPU cycles (T-states << 6) to samples by cycleTable, and the silent
 * channel's pacing by the wall clock.
 */
public class SoundChannelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int samples;

	/**
	 * Only the rate field of the config line varies; the PortBase does nothing, so the sample
	 * count is the only thing observed.
	 */
	private SoundChannel channel(int rate, int clock) throws Exception {
		File cfg = tmp.newFile();
		try (PrintWriter w = new PrintWriter(new FileOutputStream(cfg))) {
			w.println("SOUND\t0\t" + rate + "\t1");
		}
		Config c = new Config(cfg);
		PortBase port = new PortBase() {
			public void reset() { }
			protected int read(int address) { return 0; }
			protected void write(int address, int data) { }
		};
		SoundChannel audio = new SoundChannel(c);
		audio.attach(new SoundChip(c, port, new Clock(clock)) {
			@Override
			public int readDataPort() {
				// Counting here works because the channel reads the chip's data port once for each
				// output sample.
				samples++;
				return 0;
			}
		});
		return audio;
	}

	@Test
	public void oneSecondOfCyclesGivesOneSecondOfSamples() throws Exception {
		// 2457600 Hz at 44100 Hz: 3566.0 cycles a sample on average, in uneven steps
		SoundChannel audio = channel(44100, 2457600);
		// One second of T-states at 2457600 Hz, in the same shifted units that run takes and
		// returns.
		long left = 2457600L << 6;
		// The step cycles through 1 to 97 T-states and back to 1, so sample boundaries fall in the
		// middle of run calls.
		for (int step = 1; left > 0; step = step % 97 + 1) {
			int cycles = (int)Math.min(left, step << 6);
			assertEquals(cycles, audio.run(cycles));
			left -= cycles;
		}
		assertEquals(44100, samples);
		audio.clear();
		// 3565 shifted units are far below one sample period of about 3566 << 6, so no new sample
		// may appear after clear.
		audio.run(3565);
		assertEquals("clear restarts the sample period", 44100, samples);
	}

	@Test
	public void silentChannelKeepsTheMachineAtWallClockSpeed() throws Exception {
		SoundChannel audio = channel(48000, 2000000);
		assertFalse(audio.isTurbo());
		// 2000000 / 600 = 3333 T-states a frame, shifted into run units.
		int frame = (2000000 / 600) << 6;
		long start = System.nanoTime();
		audio.prepare(false);
		for (int n = 0; n < 180; n++) {
			audio.runTimed(frame);
			audio.step(false);
		}
		double seconds = (System.nanoTime() - start) / 1e9;
		assertEquals("180 steps of 1/600 s", 0.3, seconds, 0.05);
		// 180 * 3333 T-states at 2 MHz = 0.29997 s = 14398.56 samples
		assertEquals("samples taken while silent", 14398, samples);
	}
}
