package hal8999.m80.memory;

import static org.junit.Assert.assertEquals;

import hal8999.panel.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The memory map of each LED model: where the monitor ROM is, which areas take writes, and the
 * MP-80's 4K mirror.
 */
public class MemoryMapTest {

	/** A cfg whose only ROM entry is key, a ROM of size bytes that starts with JMP. */
	static Config config(String key, int size) throws IOException {
		File dir = Files.createTempDirectory("m80").toFile();
		File rom = new File(dir, "rom.bin");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			byte[] b = new byte[size];
			b[0] = (byte) 0xC3;
			out.write(b);
		}
		File cfg = new File(dir, "m.cfg");
		try (PrintWriter w = new PrintWriter(cfg)) {
			w.println(key + "\t" + rom.getAbsolutePath());
		}
		return new Config(cfg);
	}

	/** Whether a write at each address reads back ('w') or is dropped ('-'). */
	private static String writable(Mp80BaseMemory m, int... addr) {
		StringBuilder sb = new StringBuilder();
		for (int a : addr) {
			int v = m.read(a) ^ 0xFF;
			m.write(a, v);
			sb.append(m.read(a) == v ? 'w' : '-');
		}
		return sb.toString();
	}

	@Test
	public void mp80() throws IOException {
		Mp80BaseMemory m = new Mp80BaseMemory(config("R_80", 0x100), 3, new int[0x10000]);
		assertEquals(0xC3, m.read(0x0000));
		assertEquals(0xC3, m.read(0xF000));               // mirrored every 4K
		assertEquals(0xFF, m.read(0x0A00));               // nothing above 0x9FF
		assertEquals("-ww-", writable(m, 0x01FF, 0x0200, 0x09FF, 0x0A00));
		m.write(0x3300, 0x5A);
		assertEquals(0x5A, m.read(0x0300));
	}

	@Test
	public void mitec85a() throws IOException {
		// no USR1/USR2: banks 1 and 2 blank ROM, bank 3 RAM
		Mp80BaseMemory m = new Mitec85aBaseMemory(config("R_8A", 0x800), 3, new int[0x10000]);
		assertEquals(0xC3, m.read(0x0000));
		assertEquals(0xFF, m.read(0x0400));
		assertEquals("---w-w-", writable(m, 0x0000, 0x0800, 0x1000, 0x1800, 0x2000, 0x7F00, 0x8000));
	}

	@Test
	public void mp85AndMkII() throws IOException {
		// no USR1/USR2: 0x1000-0x1FFF RAM
		Mp80BaseMemory m = new Mp85BaseMemory(config("R_85", 0x800), 3, new int[0x10000]);
		assertEquals(0xC3, m.read(0x0000));
		assertEquals("--ww-ww-", writable(m, 0x0000, 0x0800, 0x1000, 0x1FFF, 0x2000, 0x7C00, 0x83FF, 0x8400));
		m = new Mp85mkIIBaseMemory(config("R_8B", 0x8000), 3, new int[0x10000]);
		assertEquals(0xC3, m.read(0x0000));
		assertEquals("--ww", writable(m, 0x0000, 0x7FFF, 0x8000, 0xFFFF));
	}
}
