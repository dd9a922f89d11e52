package app.ui;

import static org.junit.Assert.*;

import hal8999.core.EmulatorConsole;
import hal8999.m80.machine.Mp80Machine;
import hal8999.panel.Config;
import hal8999.terminal.SwingUtil;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The serial Adapter and the Terminal window, joined as Mp80Machine.connectPrinter does. */
public class TerminalWindowTest {
    private TerminalWindow terminal;
    private JComponent view;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private void open() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(() -> {
            MainFrame owner = new MainFrame("test") {
                @Override protected void command(String cmd, Object source) { }
            };
            terminal = new TerminalWindow(owner);
            view = (JComponent)((JScrollPane)terminal.getContentPane().getComponent(0)).getViewport().getView();
        });
    }

    /** A key press as AWT delivers it: the focus manager first (Tab is a traversal key), then the panel. */
    private void type(char c) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            KeyEvent e = new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    c == '\t' ? KeyEvent.VK_TAB : KeyEvent.VK_UNDEFINED, c);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().processKeyEvent(view, e);
            if (!e.isConsumed()) ((KeyListener)view).keyPressed(e);
        });
    }

    private String screen() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        act("selectAll");
        act("copy");
        return SwingUtil.getClipboardText();
    }

    private void act(String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> view.getActionMap().get(name)
                .actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, name)));
    }

    @Test
    public void programOutputShowsAndCopyTakesTheSelection() throws Exception {
        open();
        // port 102 writes; a backspace moves the cursor back (none before the first column)
        for (char c : "\b?\bREADY\r\n> 1+2\b3\r\n".toCharArray()) terminal.setIndex(c);
        String shown = screen();
        assertTrue(terminal.isVisible());
        assertEquals("READY\n> 1+3\n", shown);
        // blank lines run on past the first 256 rows
        for (int i = 0; i < 300; i++) terminal.setIndex('\n');
        assertEquals(shown + "\n".repeat(300), screen());
        SwingUtilities.invokeAndWait(() -> terminal.dispose());
    }

    /**
     * MP-85mkII (R_8B) with an 8085 ROM that prints '>' and echoes each byte it reads on port
     * 102 from its RST 6.5 handler (the Adapter raises cause 0x04): a line typed while the machine
     * is paused shows in the Terminal window, in full and in order, once it runs; Enter as CR LF,
     * Tab too.
     */
    @Test
    public void mk2RomEchoesTypedLine() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        int[] rom = new int[0x100];
        int[] main = { 0x31, 0xF0, 0xFF, 0x3E, '>', 0xD3, 0x66, 0x3E, 0x08, 0x30, 0xFB, 0xC3, 0x0B, 0x00 };
        int[] rst65 = { 0xF5, 0xDB, 0x66, 0xD3, 0x66, 0xF1, 0xFB, 0xC9 };
        System.arraycopy(main, 0, rom, 0, main.length);
        System.arraycopy(rst65, 0, rom, 0x34, rst65.length);
        File romFile = tmp.newFile("mk2.rom"), cfg = tmp.newFile("mk2.cfg");
        try (FileOutputStream out = new FileOutputStream(romFile)) {
            for (int b : rom) out.write(b);
        }
        try (PrintWriter w = new PrintWriter(cfg)) {
            w.println("R_8B\t" + romFile.getAbsolutePath());
            w.println("SOUND\t0");
        }
        Config config = new Config(cfg);
        Mp80Machine machine = new Mp80Machine(config, AudioOutput.create(config));
        open();
        machine.attachInputs(new EmulatorConsole() { }, null, null, false);   // LED display
        machine.connectPrinter(terminal);
        machine.start();
        try {
            for (int i = 0; i < 100 && !">".equals(screen()); i++) Thread.sleep(20);
            machine.pause();
            for (char c : "PRINT\t1\n".toCharArray()) type(c);
            Thread.sleep(200);
            machine.resume();
            String shown = "";
            for (int i = 0; i < 100 && !(shown = screen()).equals(">PRINT  1\n"); i++) Thread.sleep(20);
            assertEquals(">PRINT  1\n", shown);
        } finally {
            machine.exit();
            SwingUtilities.invokeAndWait(() -> terminal.dispose());
        }
    }
}
