package hal8999.terminal;

/**
 * Hands every key of a terminal panel to the panel itself: focus traversal keys are turned off
 * on it, so Tab and Shift+Tab reach its key listener and go to the sink like other characters.
 * Attaches itself on construction.
 */
public final class TerminalKeyHandler {

  public TerminalKeyHandler(TerminalPanel panel) {
    panel.setFocusTraversalKeysEnabled(false);
  }
}
