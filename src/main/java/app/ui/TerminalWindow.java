package app.ui;

import hal8999.core.EmulatorConsole;
import hal8999.core.KeyboardBuffer;
import hal8999.terminal.TerminalKeyHandler;
import hal8999.terminal.TerminalPanel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayDeque;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Console dialog. Emulator output is shown in the terminal panel, and key input is passed to the
 * registered KeyboardBuffer, or else to the attached serial console one key per tick.
 */
public final class TerminalWindow extends JDialog implements EmulatorConsole, MouseListener {
    //================================================================================
    // Private Fields
    //================================================================================

    private MainFrame       owner;
    private TerminalPanel   terminalView;   // ターミナルパネル
    private JPopupMenu      popupMenu;      // ポップアップメニュー
    private KeyboardBuffer  input;
    private EmulatorConsole serial;         // attach: the serial adapter that takes the keys
    private final ArrayDeque<Integer> typed = new ArrayDeque<Integer>();
    // The adapter latches one key: each tick sends the next once the program has read the one
    // before on port 102 (the adapter's status is 0 again).
    private final Timer sender = new Timer(20, e -> sendNext());

    //================================================================================
    // コンストラクタ
    //================================================================================
    public TerminalWindow(MainFrame owner) {

        super(owner, "Terminal");

        this.owner = owner;
        JScrollPane terminal = TerminalPanel.create(this);
        terminalView = (TerminalPanel)terminal.getViewport().getView();
        popupMenu    = new JPopupMenu();

        // The handler is created only so it attaches itself to the panel; no reference is kept.
        new TerminalKeyHandler(terminalView);
        popupMenu.add(terminalView.getActionMap().get("copy"));
        popupMenu.add(terminalView.getActionMap().get("selectAll"));
        terminalView.addMouseListener(this);

        // 入力メソッドを無効化
        enableInputMethods(false);

        // 画面にターミナルパネル追加
        getContentPane().add(terminal);
        pack();
    }

    //================================================================================
    // Protected Interface
    //================================================================================

    // ウィンドウを開いた・閉じる時の処理
    protected final void processWindowEvent(WindowEvent e) {
        // ウィンドウが開かれたらコンポーネントにフォーカス設定
        // 閉じられたら非表示にしてオーナーに通知
        switch (e.getID()) {
            case WindowEvent.WINDOW_OPENED:
                // Focus is requested down the chain so that the terminal panel ends up holding it.
                getContentPane().requestFocus();
                requestFocus();
                terminalView.requestFocus();
                break;
            // Closing only hides the dialog. The owner is told so its own terminal-visible state
            // stays in step.
            case WindowEvent.WINDOW_CLOSING:
                setVisible(false);
                owner.setTerminalVisible(false);
                break;
        }
    }

    //================================================================================
    // MouseListener Interfaces
    //================================================================================

    // マウスクリック
    public final void mouseClicked(MouseEvent e) {
    }

    // マウスプレス
    public final void mousePressed(MouseEvent e) {
        // ポップアップメニューの表示
        if (e.isPopupTrigger()) {
            // The menu opens at the click point on the component that received the event, which
            // must be a JComponent.
            JComponent invoker = (JComponent)e.getSource();
            popupMenu.show(invoker, e.getX(), e.getY());
            e.consume();
        }
    }

    // マウスリリース
    public final void mouseReleased(MouseEvent e) {
        // ポップアップメニューの表示
        if (e.isPopupTrigger()) {
            // Press and release both check for the popup trigger because platforms differ on which
            // of the two carries it.
            JComponent invoker = (JComponent)e.getSource();
            popupMenu.show(invoker, e.getX(), e.getY());
            e.consume();
        }
    }

    //================================================================================
    // 使用しないインタフェース（何もしない）
    //================================================================================
    public final void mouseEntered(MouseEvent e) {
        // nothing doing
    }
    public final void mouseExited(MouseEvent e) {
        // nothing doing
    }

    //================================================================================
    // EmulatorConsole Interface
    //================================================================================

    // 終了処理
    public final void close() {
        // nothing doing
    }

    // 文字表示
    public final void print(int ch) {
        // ウインドウが隠れていたら表示
        if (isVisible() == false) {
            // Output arriving while the window is hidden shows it again and tells the owner,
            // which places it beside the main window when it first shows.
            owner.setTerminalVisible(true);
            setVisible(true);
            requestFocus();
        }
        terminalView.print(ch);
    }

    // キー入力受け取りバッファ登録
    public final void setCallback(KeyboardBuffer input) {
        this.input = input;
    }

    // キー入力をバッファへ送る（改行の前にCRを送る）
    public final void typeChar(int ch) {
        // A line feed (10) is sent as CR then LF.
        switch (ch) {
            case 10:
                push('\r');
                break;
        }
        push(ch);
    }

    private void push(int key) {
        if (input != null) input.push(key);
        else if (serial != null) {
            typed.add(key);
            if (!sender.isRunning()) {
                sendNext();
                sender.start();
            }
        }
    }

    private void sendNext() {
        if (serial.getStatus() != 0) return;
        Integer key = typed.poll();
        if (key == null) sender.stop();
        else serial.setIndex(key);
    }

    // The serial adapter that typed keys go to (Mp80Machine.connectPrinter)
    public final void attach(EmulatorConsole serial) {
        this.serial = serial;
    }

    // A byte the program sends out (port 102), shown on the Swing thread
    public final void setIndex(int data) {
        SwingUtilities.invokeLater(() -> print(data));
    }
}
