package hal8999.terminal;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Binds paste to a terminal panel: the clipboard text is typed into the panel's sink as if it
 * were keyed in. Attaches itself on construction.
 */
public final class TerminalKeyHandler extends AbstractAction {
  private static final long serialVersionUID = 1L;

  private final TerminalPanel panel;

  public TerminalKeyHandler(TerminalPanel panel) {
    this.panel = panel;
    String name = "paste";
    putValue(NAME, "Paste");
    panel.getActionMap().put(name, this);
    InputMap keyMap = panel.getInputMap(JComponent.WHEN_FOCUSED);
    keyMap.put(KeyStroke.getKeyStroke("control V"), name);
    keyMap.put(KeyStroke.getKeyStroke("shift INSERT"), name);
    keyMap.put(KeyStroke.getKeyStroke("PASTE"), name);
  }

  public final void actionPerformed(ActionEvent e) {
    panel.paste();
  }
}
