package hal8999.terminal;

import hal8999.core.EmulatorConsole;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.undo.UndoManager;

/**
 * Text editor of the Tracer's .dbg file. Every change is reported to the console's finish (the
 * Tracer then offers Update); prepare runs after a file was read into a new document.
 */
public final class SourceEditor extends JTextArea implements DocumentListener {
	final EmulatorConsole console;
	final UndoManager undo = new UndoManager();

	private SourceEditor(EmulatorConsole console) {
		super(20, 60);
		this.console = console;
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		setTabSize(8);
		prepare();
	}

	/** Builds an editor for the console inside a scroll pane (the editor is its view). */
	public static JScrollPane create(EmulatorConsole console) {
		return new JScrollPane(new SourceEditor(console));
	}

	/** Listens to the current document, from its start, with an empty undo history. */
	public final void prepare() {
		getDocument().removeDocumentListener(this);
		getDocument().addDocumentListener(this);
		getDocument().removeUndoableEditListener(undo);
		getDocument().addUndoableEditListener(undo);
		undo.discardAllEdits();
		setCaretPosition(0);
	}

	public final void insertUpdate(DocumentEvent e) {
		console.finish();
	}

	public final void removeUpdate(DocumentEvent e) {
		console.finish();
	}

	public final void changedUpdate(DocumentEvent e) {
	}
}
