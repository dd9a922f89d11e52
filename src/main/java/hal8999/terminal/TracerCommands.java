package hal8999.terminal;

import hal8999.core.EmulatorConsole;

import javax.swing.SwingUtilities;

/**
 * Hands a Tracer command (0 load, 1 load and enable, 2 disable, 3 running, 4 stopped) to the
 * console's setFilter on the event thread. Callers on the emulation thread and code inside the
 * Tracer's own constructor post it, so it always runs later.
 */
public final class TracerCommands implements Runnable {
	private final EmulatorConsole console;
	private final int code;

	private TracerCommands(EmulatorConsole console, int code) {
		this.console = console;
		this.code = code;
	}

	public static void post(EmulatorConsole console, int code) {
		SwingUtilities.invokeLater(new TracerCommands(console, code));
	}

	public void run() {
		console.setFilter(code);
	}
}
