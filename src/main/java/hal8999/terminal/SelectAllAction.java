/*
 * Swing action bound to one panel at construction; each invocation ignores the event's source and
 * command and calls selectAll on that panel.
 */
package hal8999.terminal;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Selects everything written to the terminal panel.
 */
final class SelectAllAction extends AbstractAction {
  private static final long serialVersionUID = 1L;

  private final TerminalPanel panel;

  SelectAllAction(TerminalPanel panel) {
    this.panel = panel;
  }

  public final void actionPerformed(ActionEvent e) {
    panel.selectAll();
  }
}
