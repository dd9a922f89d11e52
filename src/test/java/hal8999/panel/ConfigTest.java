/*
 * Writes the given lines, joined by newlines and UTF-8 encoded, into a new file in the temporary
 * folder and parses it with Config. Each test checks the fields the parsed keys set: one covers
 * every kind of key, one shows a bad number stopping the read, one shows that path-less dash
 * commands reset their defaults, and one shows that lines without a tab-separated path are
 * skipped.
 */
package hal8999.panel;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The config file's keys land in the fields their users read. */
public class ConfigTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Config load(String... lines) throws Exception {
        // TemporaryFolder.newFile fails on an existing name, so nanoTime keeps every load's file
        // name unique.
        File f = tmp.newFile("t" + System.nanoTime() + ".cfg");
        Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return new Config(f);
    }

    @Test
    public void everyKindOfKeyReachesItsField() throws Exception {
        String d = tmp.getRoot().getCanonicalPath() + "/";
        Config c = load(
                "// comment line",
                "R_85\t" + d + "mon.rom\t0x100\t-x",
                "USR1\t" + d + "usr1.rom",
                "FONT\t" + d + "font.bin\t16",
                "R_EX:3\t" + d + "ex.bin\t0x20",
                "INIT:2\t" + d + "init.bin\t#10",
                "MODE\t0x1FFFFF",
                "LED:\tleds.png",
                "HEX:\t-full3\tkeys.hex",
                "OPTION\t-power\t-noise\t-led1\t-filter\t-smooth3\t-skip2",
                "SOUND\t200\t44100",
                "CONFIG\tmyconf",
                "SYSTEM\tMy Trainer",
                "-CMT:1\t*pause\t" + d + "tape.wav\t4",
                "-KEY\t" + d + "pc.key",
                "-INP\t" + d + "typed.txt",
                "-CRT:1\t" + d + "pal.rgb",
                "-DBG\t" + d + "trace.dbg",
                "SYS\t1,2,,5",
                "PPI:0\t2",
                "FLIP\t0");
        // The R_85 path goes to entries[4] and its third field, 0x100, to offsets[4]; FONT's 16
        // lands in offsets[11]; entries[0] reads "MP-80.ROM" because no R_80 line is given.
        assertEquals(d + "mon.rom", c.entries[4]);
        assertEquals(0x100L, c.offsets[4]);
        assertEquals(d + "usr1.rom", c.entries[5]);
        assertEquals(16L, c.offsets[11]);
        assertEquals("MP-80.ROM", c.entries[0]);
        assertEquals(d + "init.bin", c.initNames[2]);
        // "#10" is read as 16, a hex number.
        assertEquals(16L, c.initValues[2]);
        // MODE 0x1FFFFF (21 bits) is stored as 0xFFFFF, so only the low 20 bits are kept.
        assertEquals(0xFFFFF, c.modeFlags);
        assertEquals("leds.png", c.ledName);
        assertEquals("keys.hex", c.hexFile);
        assertEquals(3, c.hexFullValue);
        assertTrue(c.powerOn);
        assertTrue(c.noiseEnabled);
        assertTrue(c.filterEnabled);
        // The -led1, -smooth3 and -skip2 options set the current index of ledBoard, smoothOption
        // and skipOption to 1, 3 and 2.
        assertEquals(1, c.ledBoard.current);
        assertEquals(3, c.smoothOption.current);
        assertEquals(2, c.skipOption.current);
        assertArrayEquals(new int[]{200, 44100, 1}, c.soundRates);
        assertEquals("myconf", c.configName);
        assertEquals("My Trainer", c.systemName);
        // "-CMT:1" fills index 0; "*pause" sets its pause flag and the trailing 4 becomes its
        // delay.
        assertEquals(new File(d + "tape.wav"), c.cmtFiles[0]);
        assertEquals(4, c.cmtDelays[0]);
        assertTrue(c.cmtPause[0]);
        assertEquals(new File(d + "pc.key"), c.keyboardFiles[0]);
        assertEquals(new File(d + "typed.txt"), c.keyboardFiles[2]);
        assertEquals(new File(d + "pal.rgb"), c.crtFiles[0]);
        assertEquals(new File(d + "trace.dbg"), c.debugFile);
        assertArrayEquals(new int[]{2, 1, 5, 1}, c.patchTables[0][0]);
        assertArrayEquals(new int[]{2, 2, 2, 2}, c.patchTables[1][0]);
        assertEquals(1, c.flipCount);
        // the CPU clock of the model the ROM entries pick (R_85: MP-85)
        assertEquals(2000000, c.clockRate);
        assertEquals(2000000, c.cpuClock);
    }

    @Test
    public void malformedNumberIsReportedAndEndsTheRead() throws Exception {
        // "zz" is not a number, so reading stops there and the later SYSTEM line never applies.
        Config c = load("SYSTEM\tFirst", "MODE\tzz", "SYSTEM\tSecond");
        assertEquals("First", c.systemName);
    }

    @Test
    public void emptyDashCommandRestoresItsOwnDefault() throws Exception {
        String d = tmp.getRoot().getCanonicalPath() + "/";
        Config c = load("-PRN\t" + d + "p.txt", "-DMP\t" + d + "dump", "-DMP", "-PRN", "-PNG", "-DBG");
        // After a path-less repeat, -PRN and -DBG point at the working directory and -DMP and -PNG
        // at ./_dmp and ./_png under it, even though -PRN and -DMP were given paths earlier.
        assertEquals(new File(System.getProperty("user.dir")), c.printerFile);
        assertEquals(new File(System.getProperty("user.dir"), "./_dmp"), c.dumpDir);
        assertEquals(new File(System.getProperty("user.dir"), "./_png"), c.pngDir);
        assertEquals(new File(System.getProperty("user.dir")), c.debugFile);
    }

    @Test
    public void sectionLineWithoutPathIsSkipped() throws Exception {
        // "Patch" and "PRN" carry no path, so each is skipped and the line after them is still
        // read.
        Config c = load("Patch", "PRN", "SYSTEM\tAfter");
        assertEquals("After", c.systemName);
    }
}
