package hal8999.terminal;

/**
 * What a part hands to EmulatorConsole.setTerminalCallback.
 */
public interface TerminalCallback {
}
