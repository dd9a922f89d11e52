/*
 * Turns presses and releases on the keyboard image into machine input, routing each key code to
 * the key buffer, a control key or a quick key. keyStates holds 0 for up, 1 for down and 2 for a
 * control key left held after its first release, and lastKey the key last pressed. Static helpers
 * supply layout choices, resource paths and colors.
 */
package hal8999.panel;

import hal8999.core.EmulatorConsole;
import app.ui.BaseKeyboard;
import hal8999.terminal.ChoiceSet;

import java.awt.Color;

public final class KeyboardPanel extends BaseKeyboard {

	private static final String[] KEYBOARD_PATHS = {
		"/res/keyboard/mpbs",
		"/res/keyboard/bskey"
	};
	private static final Color[] DEFAULT_COLORS = {
		new Color(0x40, 0x40, 0x30),
		new Color(0x40, 0x40, 0x30)
	};

	private Emulator machine;


//------------------------------------------------------------------------------

	public static final ChoiceSet createLayout(int mode) {
		// Stays null for any mode other than 4 to 8.
		ChoiceSet layout = null;
		switch (mode) {
			case 4:
			case 5:
			case 6:
			case 7:
				layout = new ChoiceSet(new String[] { "BS Keyboard", null }, 0);
				break;
			case 8:
				layout = new ChoiceSet(new String[] { null, "My BASIC 4K" }, 1);
				break;
		}
		return layout;
	}

	/**
	 * id must be 0 or 1, the two entries of KEYBOARD_PATHS.
	 */
	public static final String getKeyboardPath(int id) {
		return KEYBOARD_PATHS[id];
	}

	public static final Color resolveColor(int id, int value) {
		// Any other value is read as 0xRRGGBB with full opacity, so 0x404030 gives the same color
		// as the default.
		if (value == -1) {
			return DEFAULT_COLORS[id];
		}
		return new Color(value);
	}

//------------------------------------------------------------------------------

	public KeyboardPanel(Emulator machine, EmulatorConsole console, Config config) {
		super(machine, console);
		this.machine = machine;

		String path;
		// Both MP85 variants share one keyboard resource.
		if (config.isMitec85a) {
			path = "/res/keyboard/mitec85a";
		} else if (config.isMp85) {
			path = "/res/keyboard/mp85";
		} else if (config.isMp85mkII) {
			path = "/res/keyboard/mp85";
		} else {
			path = "/res/keyboard/mp80";
		}
		loadKeyboard(path, config.hexFile, config.isMp80 ? Emulator.FND_COLOR : Emulator.PANEL_COLOR);
	}

	public KeyboardPanel(Emulator machine, EmulatorConsole console, String path, String imageFile, Color bgColor) {
		super(machine, console, path, imageFile, bgColor);
		this.machine = machine;
	}

//------------------------------------------------------------------------------

	// Non-negative codes are ordinary keys, codes above -16 are machine
	// control keys, lower codes are quick keys offset by 16.
	protected final boolean onKeyDown(int k, long code, boolean selected) {
		if (code >= 0) {
			keyBuffer.press((int)code);
			keyStates[k] = 1;
			if (selected) lastKey = k;
		} else if (code > -16L) {
			// The control key is set on every press, before the held check.
			machine.setControlKey((int)code, true);
			// Trace: a press sets state 1, the first release sets 2 and keeps the key held, the
			// second press returns here with state still 2, and the second release clears the key.
			if (keyStates[k] == 2) {
				return true;
			}
			keyStates[k] = 1;
			lastKey = k;
		} else {
			keyStates[k] = 1;
			lastKey = k;
			// Code -16 passes quick key 0, and -17 passes -1.
			machine.setQuickKey((int)code + 16, true);
		}
		return false;
	}

	protected final boolean onKeyUp(int k, long code, boolean selected) {
		// Cleared on every release, whatever the code.
		lastKey = -1;
		if (code >= 0) {
			// When selected is false the ordinary key returns true with its buffer entry and state
			// left as they are.
			if (!selected) return true;

			// The buffer is released only when isLastPressed(k) holds; keyStates is reset either
			// way.
			if (isLastPressed(k)) keyBuffer.release((int)code);
		} else if (code > -16L) {
			// The first release of a control key only marks it
			if (keyStates[k] != 2) {
				keyStates[k] = 2;
				return true;
			}
			if (!selected) return true;

			if (isLastPressed(k)) machine.setControlKey((int)code, false);
		} else {
			machine.setQuickKey((int)code + 16, false);
		}
		keyStates[k] = 0;
		return false;
	}
}
