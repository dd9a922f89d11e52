/*
 * Swing action whose every invocation ignores the event's details and calls copy on the one panel
 * it was built with.
 */
package hal8999.terminal;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Copies the terminal panel's selection to the clipboard.
 */
final class CopyAction extends AbstractAction {
  private static final long serialVersionUID = 1L;

  private final TerminalPanel panel;

  CopyAction(TerminalPanel panel) {
    this.panel = panel;
  }

  public final void actionPerformed(ActionEvent e) {
    panel.copy();
  }
}
