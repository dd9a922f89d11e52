package hal8999.terminal;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Keys of the Tracer's editor: Ctrl+S saves and applies the file (the console's shutdown),
 * Ctrl+Z undoes and Ctrl+Y redoes.
 */
public final class EditorKeyHandler extends KeyAdapter {
	private final SourceEditor editor;

	public EditorKeyHandler(SourceEditor editor) {
		this.editor = editor;
		editor.addKeyListener(this);
	}

	public final void keyPressed(KeyEvent e) {
		if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) return;
		switch (e.getKeyCode()) {
			case KeyEvent.VK_S:
				editor.console.shutdown();
				break;
			case KeyEvent.VK_Z:
				if (editor.undo.canUndo()) editor.undo.undo();
				break;
			case KeyEvent.VK_Y:
				if (editor.undo.canRedo()) editor.undo.redo();
				break;
			default:
				return;
		}
		e.consume();
	}
}
