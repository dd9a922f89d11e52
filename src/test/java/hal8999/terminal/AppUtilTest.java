/*
 * Checks the AppUtil helpers that config parsing, file loading and start-up depend on: reading
 * numbers out of option strings, joining paths to a base directory, guessing a file's encoding,
 * judging release stamps and building the main window's status line. Most tests call static
 * methods on plain strings or temporary files. The status-line test builds a MainFrame subclass on
 * the event thread that captures its status label, drives AppUtil's reporting calls, and reads the
 * label back. Its finally block clears AppUtil's owner and disposes the window.
 */
package hal8999.terminal;

import static org.junit.Assert.*;

import app.ui.MainFrame;
import hal8999.panel.Config;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The AppUtil rules that config parsing, file loading and start-up rest on. */
public class AppUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void optionNumbers() {
        // The digits at the end of the option give the value, with or without an '=' in front of
        // them.
        assertEquals(2, AppUtil.getInt("-skip2"));
        assertEquals(3, AppUtil.getInt("-trace=3"));
        assertEquals(-1, AppUtil.getInt("mix-1"));      // action command with a negative value
        assertEquals(-1, AppUtil.getInt("-full"));      // no number
        assertEquals(5, AppUtil.parseIndex("R_EX:5"));
        assertEquals(12, AppUtil.parseIndex("PPI:12"));
        // With no colon, or with something other than a number after it, the index comes back
        // negative.
        assertTrue(AppUtil.parseIndex("PPI") < 0);
        assertTrue(AppUtil.parseIndex("INIT:x") < 0);
        int[] v = {0, 0, 0};
        // '0x10' is read as hex and gives 16, and the empty middle item ends up as 0.
        AppUtil.parseInts("-boot=1,,0x10", v);
        assertArrayEquals(new int[] {1, 0, 16}, v);
    }

    @Test
    public void pathsResolveAgainstTheBaseDirectory() throws Exception {
        String base = tmp.getRoot().getCanonicalPath();
        // The '.' segment is dropped, so a relative name joined to the base normalises to
        // base/rom/a.bin.
        assertEquals(new File(base, "rom/a.bin").getPath(), AppUtil.resolvePath(base, "rom/./a.bin"));
        String abs = new File(tmp.newFolder("x"), "b.bin").getCanonicalPath();
        // An absolute name is returned as it is, and the base is ignored.
        assertEquals(abs, AppUtil.resolvePath("/elsewhere", abs));
        assertEquals(new File(base, "c.cmt"), AppUtil.resolveFile(base, "c.cmt"));
    }

    @Test
    public void encodings() throws Exception {
        File utf8 = tmp.newFile("u.txt"), bom = tmp.newFile("b.txt"), sjis = tmp.newFile("s.txt"),
            bin = tmp.newFile("x.bin");
        Files.write(utf8.toPath(), "R_80\tテスト.ROM\n".getBytes("UTF-8"));
        // A UTF-8 byte order mark in front of a single letter is enough for UTF-8 to be detected.
        Files.write(bom.toPath(), new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF, 'A', '\n'});
        Files.write(bin.toPath(), new byte[] {0x3E, 0x00, (byte)0xD3, 0x66, 0x76});
        assertEquals("UTF-8", AppUtil.detectEncoding(utf8));
        assertEquals("UTF-8", AppUtil.detectEncoding(bom));
        assertEquals("UTF-8", AppUtil.detectTextEncoding(utf8));
        // Bytes of 8080 code are not taken as text, so no text encoding is reported.
        assertNull(AppUtil.detectTextEncoding(bin));
        // The Shift-JIS case runs only where the JVM supports MS932.
        if (Charset.isSupported("MS932")) {
            Files.write(sjis.toPath(), "テスト\r\n".getBytes("MS932"));
            assertEquals("MS932", AppUtil.detectEncoding(sjis));
            assertEquals("MS932", AppUtil.detectTextEncoding(sjis));
        }
    }

    @Test
    public void releaseStampIsRefusedOnlyWhenUnreadable() throws Exception {
        File cfg = tmp.newFile("m80.cfg");
        Files.write(cfg.toPath(), "SOUND\t0\n".getBytes("UTF-8"));
        assertFalse(AppUtil.isRejected(new Config(cfg).releaseInfo));     // as m80.main checks it
        assertFalse(AppUtil.isRejected(AppUtil.parseRelease("Release 1b11:19700101")));  // no date compared
        // Only a stamp that cannot be parsed is refused.
        assertTrue(AppUtil.isRejected(AppUtil.parseRelease("garbage")));
        // Formatting drops the colon and the date after it.
        assertEquals("Release 1b11", AppUtil.formatRelease("Release 1b11:20220331"));
    }

    /** The main window's status line: indicators, file names, then the last error in red. */
    @Test
    public void statusLineOfTheMainWindow() throws Exception {
        // This test needs a display, so on a headless host it is skipped rather than failed.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        JLabel[] line = new JLabel[1];
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame("t") {
            { line[0] = statusLine; }
            // The command hook does nothing, so no menu action can fire during the test.
            @Override protected void command(String cmd, Object source) { }
        });
        try {
            AppUtil.reportError("CMT", new IOException("gone"));
            AppUtil.showFileName("CMT", "a.cmt");
            AppUtil.showIndicator(0, "[*___*]", false);
            // A second indicator for slot 0 replaces the first, so only [>___*] shows.
            AppUtil.showIndicator(0, "[>___*]", false);
            // An empty task waits for the event-thread work already queued, so the label reflects
            // the calls above before it is read.
            SwingUtilities.invokeAndWait(() -> { });
            // The text order is set by AppUtil, not by call order: indicators, then file names,
            // then the error, even though the error was reported first.
            assertEquals(" [>___*] CMT:a.cmt  CMT : ERROR java.io.IOException: gone", line[0].getText());
            assertEquals(Color.RED, line[0].getForeground());
        } finally {
            AppUtil.setOwner(null, null);
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }
}
