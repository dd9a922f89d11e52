package hal8999.m80.ports;

import static org.junit.Assert.assertEquals;

import hal8999.chip.ppi.PortController;
import hal8999.chip.ppi.Ppi8255;
import hal8999.core.EmulatorConsole;
import hal8999.core.KeyboardBuffer;
import hal8999.m80.crt.KeyMatrix;
import hal8999.m80.machine.BoardFactory;
import hal8999.m80.machine.Mitec85aControlPort;
import hal8999.m80.machine.Mp85ControlPort;
import hal8999.m80.memory.Mp80BaseMemory;
import hal8999.panel.Config;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * I/O decoding of each LED model's port object: which addresses reach the internal PPI, the
 * optional external PPI and the keyboard/display controller, and the key rows each scans.
 */
public class PortDecodingTest {

	/** External PPI host: port A reads 0x5A. */
	static final EmulatorConsole EXTERNAL = new EmulatorConsole() {
		public int getX() { return 0x5A; }
	};

	private Config config;
	private BoardFactory board;
	private KeyboardBuffer keys;
	private Mp80BaseMemory memory;

	@Before
	public void setUp() throws IOException {
		File dir = Files.createTempDirectory("m80").toFile();
		File cfg = new File(dir, "p.cfg");
		try (PrintWriter w = new PrintWriter(cfg)) {
			w.println("// no ROM");
		}
		config = new Config(cfg);
		board = new BoardFactory(config);
		keys = new KeyboardBuffer();
		board.setCallback(keys);
		memory = new Mp80BaseMemory(config, 3, new int[0x10000]);
	}

	private void press(int code) {
		keys.press(code);
		board.update();
	}

	@Test
	public void mp80BankedPort() {
		config.isMp80 = true;
		KeyMatrix km = new KeyMatrix(config);
		km.attach(EXTERNAL, false);
		BankedPort p = new BankedPort(memory, board, km);
		p.write(0x7F, 0x90);                   // A in, B and C out
		press(8 + 2);                          // row 1, bit 2
		p.write(0x7D, 0xD0);                   // bit 5 low: row 1
		assertEquals(0xFB, p.read(0x7C));
		assertEquals(0xFB, p.read(0xF4));      // mirrored wherever bit 2 is set
		assertEquals(0xFF, p.read(0x78));
		p.write(0xFD, 0xE0);                   // row 0 only
		assertEquals(0xFF, p.read(0x7C));

		// with an external PPI only 88-90 and 124-126 decode
		p = new BankedPort(memory, board, km, new Ppi8255(EXTERNAL, null));
		p.write(0x7F, 0x90);
		p.write(0x7D, 0xD0);
		assertEquals(0xFB, p.read(0x7C));
		assertEquals(0x5A, p.read(0x58));
		assertEquals(0xFF, p.read(0x78));
	}

	@Test
	public void mitecColumnPort() {
		config.isMitec85a = true;
		KeyMatrix km = new KeyMatrix(config);
		Mitec85aControlPort control = new Mitec85aControlPort();
		ColumnPort p = new ColumnPort(memory, board, km, control);
		p.write(0x7F, 0x82);                   // A out, B in, C out
		press(5 * 8 + 7);                      // row 5, bit 7
		p.write(0x7E, 0x20);                   // column bit 5
		assertEquals(0x7F, p.read(0x7D));
		p.write(0x7E, 0x01);
		assertEquals(0xFF, p.read(0x7D));
		assertEquals(0xFF, p.read(0x5A));      // no external PPI
		p = new ColumnPort(memory, board, km, control, new Ppi8255(EXTERNAL, null));
		assertEquals(0x5A, p.read(0x58));
	}

	@Test
	public void mp85ExtendedPort() {
		KeyMatrix km = new KeyMatrix(config);
		PortController kdc = new PortController(board, km);
		ExtendedPort p = new ExtendedPort(memory, kdc, new Mp85ControlPort());
		press(3 * 8 + 1);                      // sensor row 3, bit 1
		p.write(0x81, 0x53);                   // read sensor RAM from row 3, auto-increment
		assertEquals(0xFD, p.read(0x80));
		assertEquals(0xFF, p.read(0x80));      // row 4
		assertEquals(0xFF, p.read(0x66));      // no serial adapter
		assertEquals(0xFF, p.read(0x58));      // no external PPI
	}
}
