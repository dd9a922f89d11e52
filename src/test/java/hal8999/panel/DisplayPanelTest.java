package hal8999.panel;

import static org.junit.Assert.*;

import app.ui.AudioOutput;
import hal8999.m80.machine.Mp80Machine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On the MP-80, the segment patterns a program writes through the key-matrix PPI reach the
 * DisplayPanel's shown glyphs.
 */
public class DisplayPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * PPI 7C-7F: A in, B and C out (0x90); B = 5 (the digit), C = 7F then FF: position 0 latches
	 * the digit while bit 7 is low and shows it from the rising edge; positions 1-4 show their
	 * empty latches. JMP $.
	 */
	private static final int[] DIGIT = {
		0x3E, 0x90, 0xD3, 0x7F, 0x3E, 0x05, 0xD3, 0x7D, 0x3E, 0x7F, 0xD3, 0x7E, 0x3E, 0xFF, 0xD3, 0x7E,
		0xC3, 0x10, 0x00
	};

	private Config config;

	private Mp80Machine machine(int[] program) throws IOException {
		byte[] rom = new byte[0x200];
		for (int i = 0; i < program.length; i++) rom[i] = (byte)program[i];
		File r80 = tmp.newFile();
		Files.write(r80.toPath(), rom);
		File cfg = tmp.newFile();
		try (PrintWriter w = new PrintWriter(new FileOutputStream(cfg))) {
			w.println("SOUND\t0");
			w.println("R_80\t" + r80.getPath());
		}
		config = new Config(cfg);
		return new Mp80Machine(config, AudioOutput.create(config));
	}

	@Test
	public void writtenPatternReachesTheDisplay() throws Exception {
		Mp80Machine m = machine(DIGIT);
		DisplayPanel display = new DisplayPanel(config);
		m.attachInputs(display, null, null, false);
		assertEquals("nothing shown before the program runs", -1, m.queryInput(0));
		m.start();
		try {
			long end = m.getFrameCount() + 10;
			for (int i = 0; i < 500 && m.getFrameCount() < end; i++) Thread.sleep(10);
			assertTrue(m.isReady());
			assertEquals("digit 5 = segments a c d f g", 0x6D, m.queryInput(0));
			for (int d = 1; d < 5; d++) assertEquals("position " + d, 0, m.queryInput(d));
		} finally {
			m.exit();
		}
	}
}
