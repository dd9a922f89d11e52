/*
 * Starts the m80 main class as a separate JVM, using the running JVM's own java binary and class
 * path, with the temporary folder as its working directory and its error stream merged into its
 * output. Each test reads that output: the option tests read it to the end and check the exit
 * code, while the no-argument test reads only until the chosen cfg path appears, then kills the
 * process.
 */
package hal8999.panel;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** m80 [cfg] [-help] [-version], run as its own process. */
public class CommandLineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Process start(File dir, String... args) throws Exception {
        // Four fixed words (java binary, -cp, class path, main class) come before the arguments,
        // hence the length plus 4.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "hal8999.panel.m80";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // The working directory decides which cfg file is found when none is named; merging stderr
        // puts all messages into the one stream that run reads.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    }

    private String run(int expectedExit, String... args) throws Exception {
        Process p = start(tmp.getRoot(), args);
        // readAllBytes returns only once the process closes its output, so the timed wait after it
        // only confirms that the process ended.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(out, expectedExit, p.exitValue());
        return out;
    }

    @Test
    public void helpAndVersionPrintTheBannerAndExit1() throws Exception {
        String help = run(1, "-help");
        assertTrue(help, help.contains("m80 - MP-80,85 / MY BASIC 4000 Emulator"));
        assertTrue(help, help.contains("usage : java -jar"));
        // An unknown option placed before -version is reported, and the output then holds the
        // version string but not the usage text.
        String version = run(1, "-foo", "-version");
        assertTrue(version, version.contains("Unknown Option"));
        assertTrue(version, version.contains("1b11"));
        assertFalse(version, version.contains("usage"));
    }

    @Test
    public void withoutCfgTheReadableUnderscoreFileIsUsed() throws Exception {
        File cfg = new File(tmp.getRoot(), "_m80.cfg");
        Files.write(cfg.toPath(), "SYSTEM\tUnderscore\n".getBytes());
        Process p = start(tmp.getRoot());
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            boolean seen = false;
            while (!seen && (line = r.readLine()) != null) seen = line.contains(cfg.getCanonicalPath());
            assertTrue(seen);
        } finally {
            p.destroyForcibly().waitFor();
        }
    }
}
