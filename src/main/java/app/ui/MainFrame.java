package app.ui;

import hal8999.core.AbstractMachine;
import hal8999.terminal.AppUtil;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Main window base: status line, menu bar, the Tracer and Terminal dialogs. Closing the window
 * stops the machine and ends the process with 0.
 */
public abstract class MainFrame extends JFrame implements ActionListener {
    //================================================================================
    // Protected Fields
    //================================================================================

    protected final JLabel      statusLine;     // ステータスライン
    protected final JMenuBar    menuBar;        // メニューバー
    protected AbstractMachine   machine;        // マシン
    protected TerminalWindow    terminal;       // ターミナル (MP-85mkII)
    protected TracerWindow      tracer;         // トレーサ
    protected JCheckBoxMenuItem terminalItem;
    protected JCheckBoxMenuItem tracerItem;
    /** The applied debugger file, null if none. */
    protected File              debugFile;

    //================================================================================
    // コンストラクタ
    //================================================================================
    protected MainFrame(String title) {
        super(title);
        statusLine = new JLabel(" ");
        statusLine.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
        menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        getContentPane().add(statusLine, BorderLayout.SOUTH);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        AppUtil.setOwner(this, statusLine);
    }

    //================================================================================
    // Public Methods (TracerWindow / TerminalWindow)
    //================================================================================

    public final AbstractMachine getMachine() {
        return machine;
    }

    /**
     * Shows or hides the terminal and keeps its menu item in step.
     */
    public void setTerminalVisible(boolean visible) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> setTerminalVisible(visible));
            return;
        }
        if (terminal == null) {
            return;
        }
        if (terminal.isVisible() != visible) {
            if (visible && !terminal.isShowing()) {
                placeDialog(terminal, 2);
            }
            terminal.setVisible(visible);
        }
        if (terminalItem != null) {
            terminalItem.setSelected(visible);
        }
    }

    /**
     * Places a dialog beside this window, by the numeric keypad directions: 4 left, 6 right,
     * 8 above, 2 below, anything else centred. It is kept on the screen.
     */
    public void placeDialog(JDialog dialog, int position) {
        Rectangle f = getBounds();
        int w = dialog.getWidth();
        int h = dialog.getHeight();
        int x, y;
        switch (position) {
            case 4:  x = f.x - w;        y = f.y;                  break;
            case 6:  x = f.x + f.width;  y = f.y;                  break;
            case 8:  x = f.x;            y = f.y - h;              break;
            case 2:  x = f.x;            y = f.y + f.height;       break;
            default: x = f.x + (f.width - w) / 2; y = f.y + (f.height - h) / 2; break;
        }
        Rectangle s = GraphicsEnvironment.isHeadless() ? new Rectangle(0, 0, 1 << 14, 1 << 14)
                : getGraphicsConfiguration().getBounds();
        // the other side when the asked side has no room
        if (position == 4 && x < s.x)                   x = f.x + f.width;
        if (position == 6 && x + w > s.x + s.width)     x = f.x - w;
        if (position == 8 && y < s.y)                   y = f.y + f.height;
        if (position == 2 && y + h > s.y + s.height)    y = f.y - h;
        // 画面内に収める
        if (x + w > s.x + s.width)  x = s.x + s.width - w;
        if (y + h > s.y + s.height) y = s.y + s.height - h;
        if (x < s.x) x = s.x;
        if (y < s.y) y = s.y;
        dialog.setLocation(x, y);
    }

    /**
     * The tracer was closed (hidden).
     */
    public void tracerClosed() {
        if (tracerItem != null) {
            tracerItem.setSelected(false);
        }
    }

    /**
     * Redraws the window; with full, the menus too.
     */
    public void refresh(boolean full) {
        if (full) {
            menuBar.revalidate();
        }
        repaint();
    }

    /**
     * Applies a debugger file to the machine (null: none).
     */
    public void setDebugFile(File file) {
        debugFile = file;
        if (machine != null && machine.host != null) {
            machine.host.setDebugFile(file);
        }
    }

    //================================================================================
    // Protected Methods
    //================================================================================

    /**
     * Opens the Tracer, or shows it again.
     */
    protected void showTracer(File file) {
        if (tracer == null) {
            tracer = new TracerWindow(this, machine.host, file, debugFile != null);
        } else {
            tracer.setVisible(true);
            tracer.toFront();
        }
        if (tracerItem != null) {
            tracerItem.setSelected(true);
        }
    }

    /**
     * Handles a menu command of the subclass.
     */
    protected abstract void command(String cmd, Object source);

    // ウィンドウのクローズ処理
    @Override
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            quit();
        }
    }

    /**
     * Stops the machine and ends the process with 0.
     */
    protected void quit() {
        if (tracer != null) {
            tracer.setVisible(false);
        }
        if (machine != null) {
            machine.exit();
        }
        dispose();
        System.exit(0);
    }

    //================================================================================
    // Interface (ActionListener)
    //================================================================================
    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd == null) {
            return;
        }
        // ControlPanel (Tracer) のコマンド
        if (cmd.startsWith("Debug:") || cmd.startsWith("Debug.step=") || cmd.equals("Pause")) {
            if (machine == null || machine.host == null) {
                return;
            }
            if (cmd.startsWith("Debug:")) {
                machine.host.setDebug(cmd.charAt(6) - '0', ((AbstractButton)e.getSource()).isSelected());
            } else if (cmd.startsWith("Debug.step=")) {
                machine.host.step(cmd.charAt(11) - '0');
            } else if (!machine.host.toggleRun()) {
                // デバッグ中でなければマシンの一時停止/再開
                if (machine.isPaused()) {
                    machine.resume();
                } else {
                    machine.pause();
                }
                // the Run/Pause button shows the machine's state
                if (tracer != null) {
                    if (machine.isPaused()) tracer.stop();
                    else tracer.flushBuffer();
                }
            }
            if (tracer != null) {
                tracer.syncControls();
            }
            return;
        }
        command(cmd, e.getSource());
    }
}
