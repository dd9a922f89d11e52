/*
 * A dialog for editing and enabling a debugger configuration file and for stepping the emulated
 * CPUs. The constructor registers the window with the EmulatorHost, loads a given file and embeds
 * a ControlPanel whose commands go to the owning MainFrame. Loading, disabling and run-state
 * changes are posted as numbered requests through TracerCommands. setFilter handles operations
 * with those numbers: 0 loads, 1 loads and enables, 2 disables, 3 is running and 4 is stopped.
 * finish marks the text as changed, and update saves it back to the file and hands the file to the
 * owner as the debug file.
 */
package app.ui;

import hal8999.core.EmulatorConsole;
import hal8999.chip.base.EmulatorHost;
import hal8999.terminal.AppUtil;
import hal8999.terminal.EditorKeyHandler;
import hal8999.terminal.SourceEditor;
import hal8999.terminal.SwingUtil;
import hal8999.terminal.TracerCommands;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

public final class TracerWindow extends JDialog implements EmulatorConsole, DropTargetListener, ActionListener {
    //================================================================================
    // Private Static Fields
    //================================================================================

    // デバッガのファイルフィルタ
    private static final FileFilter debugFileFilter = SwingUtil.createSuffixFileFilter("dbg - Debugger Configuration File", ".dbg");

    //================================================================================
    // private Fields
    //================================================================================

    private SourceEditor    editor;         // ソースエディタ
    private ControlPanel    controls;       // 実行コントロール
    private JCheckBox       enabledBox;
    private JButton         updateButton;

    private MainFrame       owner;          // MainFrame
    /**
     * Holds the loaded file, which is null when none was given or the last read failed; shutdown
     * checks this before saving.
     */
    private File            file;
    /**
     * The encoding detected when the file was read, reused when saving it back.
     */
    private String          charset;
    /**
     * Set by finish and cleared by a save or reload, it decides whether ticking the box saves
     * first.
     */
    private boolean         dirty;          // 内容変更

    //================================================================================
    // コンストラクタ
    //================================================================================
    public TracerWindow(MainFrame owner, EmulatorHost device, File file, boolean enabled) {

        super(owner, "Tracer");

        this.owner = owner;
        device.setTracer(this);

        enabledBox  = new JCheckBox();
        enabledBox.setActionCommand("enabled");
        // The box stays disabled until a file has been read or saved, since there is nothing to
        // enable before then.
        enabledBox.setEnabled(false);
        enabledBox.setSelected(enabled);
        enabledBox.addActionListener(this);

        updateButton = new JButton("Update");
        // Only finish enables this button, after the text changes.
        updateButton.setEnabled(false);
        updateButton.setActionCommand("update");
        updateButton.addActionListener(this);

        JPanel headPanel = new JPanel(new BorderLayout());
        headPanel.add(enabledBox,   BorderLayout.CENTER);
        headPanel.add(updateButton, BorderLayout.EAST);

        JScrollPane scrollPane = SourceEditor.create(this);
        editor = (SourceEditor)scrollPane.getViewport().getView();
        // Only a regular file is kept, and it is posted as operation 0, which loads without
        // ticking the box. Otherwise the editor stays disabled.
        if (file.isFile()) {
            this.file = file;
            TracerCommands.post(this, 0);
        } else {
            editor.setEnabled(false);
        }

        // パネルの作成
        controls = new ControlPanel(owner, device.getCpu(0), device.getCpu(1));

        // パネルの設定
        Container content = getContentPane();
        content.add(headPanel,  BorderLayout.NORTH);
        content.add(scrollPane, BorderLayout.CENTER);
        content.add(controls,   BorderLayout.SOUTH);

        // エディタのキーハンドラ生成
        new EditorKeyHandler(editor);

        // エディタへのファイルのドロップを受け付ける
        new DropTarget(editor, this);

        pack();

        this.owner.placeDialog(this, 4);
        this.setVisible(true);

        editor.requestFocus();
    }

    //================================================================================
    // Public Methods
    //================================================================================

    // デバッガファイル読み込み
    public final void openFile(File file) {
        if (file == null) {
            // A null file posts operation 2, which unticks the box and clears the owner's debug
            // file; any other file posts operation 1, which loads and enables it.
            TracerCommands.post(this, 2);
            return;
        }
        this.file = file;
        TracerCommands.post(this, 1);
    }

    public final void syncControls() {
        controls.syncCpuBoxes();
    }

    //================================================================================
    // Protected Methods
    //================================================================================

    // ウィンドウのクローズ処理
    protected final void processWindowEvent(WindowEvent e) {
        // Closing hides the dialog instead of disposing it and tells the owner, while activation
        // asks the owner to refresh.
        switch (e.getID()) {
            case WindowEvent.WINDOW_CLOSING:
                setVisible(false);
                owner.tracerClosed();
                break;
            case WindowEvent.WINDOW_ACTIVATED:
                owner.refresh(false);
                break;
        }
    }

    //================================================================================
    // Interface (DropTargetListener)
    //================================================================================
    public final void dragEnter(DropTargetDragEvent dtde) {
    }
    public final void dragExit(DropTargetEvent dte) {
    }
    public final void dragOver(DropTargetDragEvent dtde) {
    }
    public final void dropActionChanged(DropTargetDragEvent dtde) {
    }
    /**
     * The drop is accepted before its contents are checked, and dropComplete reports success even
     * when no file matched.
     */
    public final void drop(DropTargetDropEvent dtde) {
        // デバッガファイルを受け取る
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            Transferable transfer;
            if ((transfer = dtde.getTransferable()).isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // dropされたfileを見つける
                Iterator i;
                File file;
                for (i = ((List)transfer.getTransferData(DataFlavor.javaFileListFlavor)).iterator(); i.hasNext();) {
                    // Only the first regular file that passes debugFileFilter is opened, and the
                    // rest are ignored.
                    if ((file = (File)i.next()).isFile() && debugFileFilter.accept(file)) {
                        openFile(file);
                        break;
                    }
                }
            }
        } catch (UnsupportedFlavorException e) {
            AppUtil.logWarning("Tracer", e);
        } catch (IOException e) {
            AppUtil.logWarning("Tracer", e);
        }
        // ドロップ終了
        dtde.dropComplete(true);

        // 表示
        toFront();
    }

    //================================================================================
    // Interface (ActionListener)
    //================================================================================
    public final void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals("update")) {
            update();
        } else if (cmd.equals("enabled")) {
            // Ticking the box with unsaved edits saves them first, and update passes the file to
            // the owner. Otherwise the loaded file is passed as it is, and unticking clears the
            // debug file.
            if (enabledBox.isSelected()) {
                if (dirty) {
                    update();
                } else {
                    owner.setDebugFile(file);
                }
            } else {
                owner.setDebugFile(null);
            }
        }
        // This runs for every command, including ones that changed nothing.
        owner.refresh(false);
    }

    private void update() {
        // エディタの内容を上書き保存
        BufferedWriter writer = null;
        try {
            // Overwrites the file instead of appending, using the charset found when it was read.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), charset));
            editor.write(writer);
        } catch (IOException e) {
            AppUtil.logWarning("Tracer", e);
        } finally {
            if (writer != null) {
                try {
                    // Flushes before closing, and closes even when the flush fails. A failure
                    // here is logged, not thrown.
                    try {
                        writer.flush();
                    } finally {
                        writer.close();
                    }
                } catch (IOException e) {
                    AppUtil.logWarning("Tracer", e);
                }
            }
        }
        // After the save, the file becomes the active debug file and the window is clean again,
        // with Update off and the box usable.
        owner.setDebugFile(file);
        dirty = false;
        updateButton.setEnabled(false);
        enabledBox.setEnabled(true);
    }

    //================================================================================
    // Public Methods (EmulatorConsole Interface)
    //================================================================================
    public final void flushBuffer() {
        // Operation 3 puts the controls in the running state.
        TracerCommands.post(this, 3);
    }

    public final void setGain(int gain) {
        // Both setGain and stop post operation 4, the stopped state, which puts the first CPU's
        // title into the window title.
        TracerCommands.post(this, 4);
    }

    public final void stop() {
        TracerCommands.post(this, 4);
    }

    public final void start() {
    }

    // フィルタ構成変更
    public final void setFilter(int operation) {
        switch (operation) {
            case 0: // 読み込み
            case 1: // 読み込みと有効化
            case 2: // 無効化
                // Operations 0 to 2 share one case, but 2 only disables and leaves before any
                // read.
                if (operation == 2) {
                    enabledBox.setSelected(false);
                    owner.setDebugFile(null);
                    owner.refresh(false);
                    break;
                }
                enabledBox.setText(file.getName());
                enabledBox.setEnabled(true);
                // Only operation 1 ticks the box, while 0 keeps its current state.
                if (operation != 0) {
                    enabledBox.setSelected(true);
                }
                updateButton.setEnabled(false);
                // デバッグファイルを読み込み
                BufferedReader reader = null;
                try {
                    // The encoding is detected before opening so the reader decodes with it, and
                    // it is kept for saving.
                    charset = AppUtil.detectEncoding(file);
                    reader  = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
                    editor.read(reader, editor.getDocument());
                } catch (IOException e) {
                    AppUtil.logWarning("Tracer", e);
                    // A file that could not be read is not taken, so nothing saves over it.
                    file = null;
                    enabledBox.setSelected(false);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            AppUtil.logWarning("Tracer", e);
                        }
                    }
                }
                // After a failed read, file is null, so operation 1 passes null to the owner and
                // the editor ends up disabled.
                editor.prepare();
                dirty = false;
                updateButton.setEnabled(false);
                if (operation != 0) {
                    owner.setDebugFile(file);
                }
                owner.refresh(false);
                editor.setEnabled(file != null);
                break;
            case 3: // 実行中
            case 4: // 停止中
                // The run state of the controls changes, and a stopped CPU shows its registers in
                // the title.
                controls.setRunning(operation == 3);
                setTitle(operation == 4 ? "Tracer - " + controls.getRegisters() : "Tracer");
                break;
        }
    }

    public final void finish() {
        // Marks unsaved changes, which enables Update and makes ticking the box save before
        // enabling.
        dirty = true;
        updateButton.setEnabled(true);
    }

    /**
     * Saves the editor contents whether or not they changed, once a file has been loaded.
     */
    public final void shutdown() {
        // update writes to file, so nothing is saved when no file was loaded or its read failed.
        if (file != null) update();
    }
}
