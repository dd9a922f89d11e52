/*
 * Builds the machine from the Config, lays out its front panels, and routes every menu and panel
 * key to it. The constructor shows the LED display and keypad unless the config is MY BASIC 4000,
 * adds a CRT monitor and keyboard when the machine has a CRT, and adds a terminal window for the
 * MP-85mkII. Menu items carry command strings, some ending in "=N". command() dispatches on these,
 * and tapeCommand and memoryCommand handle the tape and memory ones. As the user picks files,
 * their choices are written back into the Config fields (cmtFiles, debugFile and the option sets),
 * so later dialogs open where the last one left off. start() must follow the constructor, because
 * it relies on the keymap input and tape slots the constructor set up.
 */
package hal8999.panel;

import app.ui.AudioOutput;
import app.ui.MainFrame;
import app.ui.TerminalWindow;
import hal8999.chip.base.EmulatorHost;
import hal8999.core.TapeSlot;
import hal8999.m80.machine.Mp80Machine;
import hal8999.terminal.AppUtil;
import hal8999.terminal.ChoiceSet;
import hal8999.terminal.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The main window: builds the machine for the config, shows its panels, and gives the menus for
 * every control the machine offers.
 */
public final class Emulator extends MainFrame {

	public static final Color FND_COLOR            = new Color(0x18, 0x18, 0x18);
	public static final Color SN713A_COLOR         = new Color(0x30, 0x10, 0x10);
	public static final Color PANEL_COLOR          = new Color(0x28, 0x28, 0x28);
	public static final Color SN713A_SEGMENT_COLOR = new Color(0xFF, 0x30, 0x20);
	public static final Color SN716B_SEGMENT_COLOR = new Color(0xFF, 0x50, 0x10);

	private final Config config;
	private final Mp80Machine mp80;
	private DisplayPanel display;
	private KeyboardPanel keypad;
	private MonitorPanel monitor;
	private KeyboardPanel bsKeyboard;
	private KeymapInput keys;

	/** Speed (x1/4 .. x64), debug and trace choice sets. */
	private final ChoiceSet speedSet = Mp80Machine.modeConfig(9);
	private final ChoiceSet debugSet = Mp80Machine.modeConfig(10);
	private final ChoiceSet traceSet;
	private JCheckBoxMenuItem pauseItem;
	private JCheckBoxMenuItem[] monitorItems;
	private File memoryDir;


	public Emulator(Config config) {
		super("m80");
		this.config = config;
		traceSet = config.traceOption;   // Mp80Machine.modeConfig(11), set by -trace=N
		// The inherited machine field and mp80 refer to the same object, so MainFrame code and
		// this class drive one machine.
		machine = mp80 = new Mp80Machine(config, AudioOutput.create(config));
		setTitle(config.systemName);
		memoryDir = new File(System.getProperty("user.dir"));

		// panels
		JPanel panels = new JPanel(new BorderLayout());
		if (!config.isMyBasic4000) {
			JPanel led = new JPanel();
			led.setLayout(new BoxLayout(led, BoxLayout.Y_AXIS));
			display = new DisplayPanel(config);
			keypad = new KeyboardPanel(this, mp80.board, config);
			led.add(display);
			led.add(keypad);
			panels.add(led, BorderLayout.WEST);
		}
		if (mp80.crt != null) {
			JPanel crt = new JPanel();
			crt.setLayout(new BoxLayout(crt, BoxLayout.Y_AXIS));
			// The layout id from the machine mode picks both the keyboard image path and the
			// colour for the CRT-side keyboard.
			int id = KeyboardPanel.createLayout(config.machineMode).current;
			monitor = new MonitorPanel(this, config);
			bsKeyboard = new KeyboardPanel(this, mp80.board, KeyboardPanel.getKeyboardPath(id), null,
					KeyboardPanel.resolveColor(id, -1));
			crt.add(monitor);
			crt.add(bsKeyboard);
			panels.add(crt, BorderLayout.CENTER);
		}
		getContentPane().add(panels, BorderLayout.CENTER);
		// Gets the LED display when one was built, otherwise the monitor; the last argument is
		// passed as false.
		mp80.attachInputs(display != null ? display : monitor, monitor, bsKeyboard, false);

		// terminal (MP-85mkII)
		if (config.isMp85mkII) {
			terminal = new TerminalWindow(this);
			mp80.connectPrinter(terminal);
		}

		// Copies the machine's current frame skip into the option before buildMenus, so the Frame
		// Skip radio group starts on the value in use.
		config.frameSkipOption.setValue(mp80.getFrameSkip());
		buildMenus();
		// Must come after buildMenus, because install adds its Keyboard menu to menuBar and it
		// needs the board, monitor and tape slots built above.
		keys = new KeymapInput(config, this);
		keys.install(this, menuBar, monitor, mp80.board, mp80.tapeSlots);
		mp80.setSpeed(speedSet.current);
		pack();
		setLocationByPlatform(true);
	}

	/**
	 * Starts the machine thread; a -DBG file is applied first, -CMT tapes are loaded and their
	 * recorders opened.
	 */
	public void start() {
		if (config.debugFile != null && config.debugFile.isFile()) {
			setDebugFile(config.debugFile);
		}
		TapeSlot[] slots = mp80.tapeSlots;
		// cmtFiles holds two entries per slot: [2t] is the tape to play and [2t+1] the recording
		// target. A four-entry array therefore covers slots 0 and 1, and the loop stops at
		// whichever of slots or pairs runs out first.
		for (int t = 0; slots != null && t < slots.length && 2 * t < config.cmtFiles.length; t++) {
			File f = config.cmtFiles[2 * t];
			if (slots[t] != null && f != null && f.isFile()) {
				slots[t].loadTape(f, 0);
			}
			File r = config.cmtFiles[2 * t + 1];
			// A recording target only has to be a non-directory path, so it may not exist yet,
			// while a play file must be an existing regular file.
			if (slots[t] != null && r != null && !r.isDirectory()) {
				slots[t].openRecording(r);
			}
		}
		// Keymap, touch panel and input files load before the machine thread starts running.
		keys.start();
		mp80.start();
	}

	//------------------------------------------------------------------------------
	// keys from the keyboard panels

	/**
	 * A machine control key (-15 .. -1) went down or up.
	 */
	public void setControlKey(int code, boolean down) {
		// Key events are logged only while bit 0 of the trace set is clear.
		if ((traceSet.current & 1) == 0) {
			AppUtil.log("Key", "control " + code + (down ? " down" : " up"));
		}
		mp80.handleEvent(code, down);
	}

	/**
	 * A quick key went down or up: 0 pause/resume, -1 reset, -2 clearing reset.
	 */
	public void setQuickKey(int code, boolean down) {
		if ((traceSet.current & 1) == 0) {
			AppUtil.log("Key", "quick " + code + (down ? " down" : " up"));
		}
		// Releases are only logged; every action below happens on key-down.
		if (!down) {
			return;
		}
		switch (code) {
			case 0:
				if (mp80.isPaused()) mp80.resume();
				else mp80.pause();
				break;
			case -1:
				mp80.requestReset(false);
				break;
			case -2:
				mp80.requestReset(true);
				break;
			default:
				break;
		}
	}

	//------------------------------------------------------------------------------
	// menus

	private void buildMenus() {
		// File
		JMenu file = new JMenu("File");
		SwingUtil.addMenuItem(this, file, "Load Memory File...", "Mem.load", null);
		SwingUtil.addMenuItem(this, file, "Load Memory Image...", "Mem.image", null);
		SwingUtil.addMenuItem(this, file, "Save Memory...", "Mem.save", null);
		SwingUtil.addMenuItem(this, file, "Dump Memory...", "Mem.dump", null);
		SwingUtil.addMenuItem(this, file, "Edit Memory...", "Hint.debug", null);
		SwingUtil.addMenuItem(this, file, "Printer...", "Hint.none", null);
		file.addSeparator();
		SwingUtil.addMenuItem(this, file, "Exit", "Exit", null);
		menuBar.add(file);

		// Machine
		final JMenu control = new JMenu("Machine");
		SwingUtil.addMenuItem(this, control, "Reset", "Reset", null);
		SwingUtil.addMenuItem(this, control, "Clear Reset", "Reset.clear", null);
		pauseItem = SwingUtil.addCheckBoxMenuItem(this, control, "Pause", "Pause.machine", false);
		control.addSeparator();
		if (mp80.supportsSpeedControl()) {
			JMenu speed = new JMenu("Speed");
			SwingUtil.addRadioMenuItems(this, speed, speedSet, "Speed=");
			control.add(speed);
		}
		JMenu skip = new JMenu("Frame Skip");
		SwingUtil.addRadioMenuItems(this, skip, config.frameSkipOption, "Skip=");
		control.add(skip);
		if (config.waitOption != null) {
			control.addSeparator();
			SwingUtil.addCheckBoxMenuItems(this, control, config.waitOption, "Wait=");
		}
		// The Pause check box is refreshed each time the menu opens, because quick key 0 can also
		// pause or resume the machine.
		control.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				pauseItem.setSelected(mp80.isPaused());
			}
			public void menuDeselected(MenuEvent e) {
			}
			public void menuCanceled(MenuEvent e) {
			}
		});
		menuBar.add(control);

		// Sound
		JMenu sound = new JMenu("Sound");
		JMenu cmt = new JMenu("CMT");
		SwingUtil.addRadioMenuItems(this, cmt, config.volumeOption2, "Volume2=");
		sound.add(cmt);
		sound.addSeparator();
		SwingUtil.addCheckBoxMenuItem(this, sound, "Sync to Timer", "Sync", false);
		menuBar.add(sound);

		// Screen (CRT models): VRAM noise, the screen saved as PNG into the -PNG directory
		if (mp80.crt != null) {
			JMenu screen = new JMenu("Screen");
			SwingUtil.addCheckBoxMenuItem(this, screen, "VRAM Noise", "Crt.noise", config.noiseEnabled);
			SwingUtil.addMenuItem(this, screen, "Save Screen (PNG)", "Crt.save", null);
			SwingUtil.addMenuItem(this, screen, "Save Screen x2 (PNG)", "Crt.save2", null);
			menuBar.add(screen);
		}

		// Tape
		TapeSlot[] slots = mp80.tapeSlots;
		if (slots != null) {
			JMenu tape = new JMenu("Tape");
			// The array is indexed by slot number, and null slots leave null entries;
			// tapeCommand's "monitor" reads the entry for its slot.
			monitorItems = new JCheckBoxMenuItem[slots.length];
			for (int t = 0; t < slots.length; t++) {
				if (slots[t] == null) continue;
				JMenu m = new JMenu("CMT " + slots[t].getLabel(true));
				SwingUtil.addMenuItem(this, m, "Play...", "Tape.load=" + t, null);
				SwingUtil.addMenuItem(this, m, "Eject", "Tape.eject=" + t, null);
				SwingUtil.addMenuItem(this, m, "Record To...", "Tape.rec=" + t, null);
				SwingUtil.addMenuItem(this, m, "Stop Recording", "Tape.recstop=" + t, null);
				m.addSeparator();
				SwingUtil.addMenuItem(this, m, "Rewind", "Tape.rewind=" + t, null);
				SwingUtil.addMenuItem(this, m, "Next Marker", "Tape.next=" + t, null);
				SwingUtil.addMenuItem(this, m, "Skip...", "Tape.skip=" + t, null);
				SwingUtil.addMenuItem(this, m, "Record Mode", "Tape.mode=" + t, null);
				monitorItems[t] = SwingUtil.addCheckBoxMenuItem(this, m, "Monitor", "Tape.monitor=" + t, false);
				tape.add(m);
			}
			menuBar.add(tape);
		}

		// Debug
		JMenu debug = new JMenu("Debug");
		tracerItem = SwingUtil.addCheckBoxMenuItem(this, debug, "Tracer", "Tracer", false);
		SwingUtil.addMenuItem(this, debug, "Load Debugger File...", "Tracer.load", null);
		debug.addSeparator();
		SwingUtil.addCheckBoxMenuItems(this, debug, debugSet, "DebugSet=");
		debug.addSeparator();
		SwingUtil.addCheckBoxMenuItems(this, debug, traceSet, "TraceSet=");
		menuBar.add(debug);

		// Window
		if (terminal != null) {
			JMenu window = new JMenu("Window");
			terminalItem = SwingUtil.addCheckBoxMenuItem(this, window, "Terminal", "Terminal", false);
			menuBar.add(window);
		}
	}

	//------------------------------------------------------------------------------
	// commands

	private static int valueOf(String cmd) {
		// Parses the text after the first '=': "Tape.rewind=1" gives 1. Without an '=', indexOf
		// returns -1 and the whole string is parsed, which throws NumberFormatException.
		return Integer.parseInt(cmd.substring(cmd.indexOf('=') + 1));
	}

	@Override
	protected void command(String cmd, Object source) {
		// For a check box this is its state after the click; any source that is not a button gives
		// false.
		boolean selected = source instanceof AbstractButton && ((AbstractButton)source).isSelected();
		if (cmd.equals("Exit")) {
			quit();
		} else if (cmd.equals("Reset")) {
			mp80.requestReset(false);
		} else if (cmd.equals("Reset.clear")) {
			mp80.requestReset(true);
		} else if (cmd.equals("Pause.machine")) {
			if (selected) mp80.pause();
			else mp80.resume();
		} else if (cmd.equals("Sync")) {
			mp80.setSyncMode(selected);
		} else if (cmd.startsWith("Speed=")) {
			mp80.setSpeed(speedSet.setValue(valueOf(cmd)));
		} else if (cmd.startsWith("Skip=")) {
			mp80.setFrameSkip(config.frameSkipOption.setValue(valueOf(cmd)));
		} else if (cmd.startsWith("Wait=")) {
			int bit = valueOf(cmd);
			// toggleSwitch returns the new switch state, and the check box is set from that value
			// so it shows the machine's state. The option's bit is flipped to keep the Config in
			// step.
			boolean clear = mp80.toggleSwitch(bit);
			config.waitOption.setValue(config.waitOption.current ^ (1 << bit));
			((AbstractButton)source).setSelected(clear);
		} else if (cmd.startsWith("Volume2=")) {
			mp80.setVolume(2, config.volumeOption2.setValue(valueOf(cmd)));
		} else if (cmd.equals("Crt.noise")) {
			((AbstractButton)source).setSelected(mp80.crt.toggleNoise());
		} else if (cmd.equals("Crt.save")) {
			mp80.crt.saveScreen(config.pngDir);
		} else if (cmd.equals("Crt.save2")) {
			mp80.crt.saveScreen(config.pngDir, 512, 384);
		} else if (cmd.startsWith("Tape.")) {
			// "Tape.load=1" splits into operation "load" and slot 1.
			tapeCommand(cmd.substring(5, cmd.indexOf('=')), valueOf(cmd));
		} else if (cmd.startsWith("Mem.")) {
			memoryCommand(cmd.substring(4));
		} else if (cmd.equals("Hint.debug")) {
			mp80.showDebugHint();
		} else if (cmd.equals("Hint.none")) {
			mp80.showNotImplemented();
		} else if (cmd.equals("Tracer")) {
			if (selected) {
				showTracer(config.debugFile);
			} else if (tracer != null) {
				tracer.setVisible(false);
			}
		} else if (cmd.equals("Tracer.load")) {
			File f = SwingUtil.openFileDialog(this, "Debugger File",
					SwingUtil.createSuffixFileFilter("dbg - Debugger Configuration File", ".dbg"),
					debugFile != null ? debugFile : config.debugFile);
			if (f != null) {
				config.debugFile = f;
				showTracer(f);
				tracer.openFile(f);
			}
		} else if (cmd.startsWith("DebugSet=")) {
			int bit = valueOf(cmd);
			// The bit is flipped in the set, but the host is told the check box state; the host
			// may be null, in which case only the set changes.
			debugSet.setValue(debugSet.current ^ (1 << bit));
			if (mp80.host != null) {
				mp80.host.setDebug(bit, selected);
			}
			if (tracer != null) {
				tracer.syncControls();
			}
		} else if (cmd.startsWith("TraceSet=")) {
			int bit = valueOf(cmd);
			traceSet.setValue(traceSet.current ^ (1 << bit));
		} else if (cmd.equals("Terminal")) {
			setTerminalVisible(selected);
		}
	}

	private void tapeCommand(String op, int t) {
		TapeSlot slot = mp80.tapeSlots[t];
		File dir = config.cmtFiles[2 * t];
		// Tape operations run with the machine paused, and the finally block resumes it only if it
		// was running before.
		boolean wasPaused = mp80.isPaused();
		mp80.pause();
		try {
			if (op.equals("load")) {
				// The stored entry may be a directory or a file, and a file is replaced by its
				// parent. The result is remembered only if it is a regular file.
				File f = slot.loadTape(dir.isDirectory() ? dir : dir.getParentFile(), 0);
				if (f != null && f.isFile()) config.cmtFiles[2 * t] = f;
			} else if (op.equals("eject")) {
				slot.loadTape(null, 0);
			} else if (op.equals("rec")) {
				File r = config.cmtFiles[2 * t + 1];
				File f = slot.openRecording(r.isDirectory() ? r : r.getParentFile());
				if (f != null && !f.isDirectory()) config.cmtFiles[2 * t + 1] = f;
			} else if (op.equals("recstop")) {
				slot.openRecording(null);
			} else if (op.equals("rewind")) {
				slot.seek(-1);
			} else if (op.equals("next")) {
				slot.seek(0);
			} else if (op.equals("skip")) {
				String s = JOptionPane.showInputDialog(this, "Skip amount", "1");
				// A typed amount below 1 becomes 1 ("0" or "-3" seeks 1). Empty or non-numeric
				// text throws NumberFormatException, which is caught and reported below.
				if (s != null) slot.seek(Math.max(1, Integer.parseInt(s.trim())));
			} else if (op.equals("mode")) {
				slot.toggleRecordMode();
			} else if (op.equals("monitor")) {
				monitorItems[t].setSelected(slot.toggleMonitor());
			}
		} catch (NumberFormatException ex) {
			AppUtil.reportError(null, ex);
		} finally {
			if (!wasPaused) mp80.resume();
		}
	}

	private void memoryCommand(String op) {
		if (op.equals("load") || op.equals("image")) {
			File f = SwingUtil.openFileDialog(this, op.equals("load") ? "Load Memory File" : "Load Memory Image", memoryDir);
			if (f == null) return;
			memoryDir = f.getParentFile();
			// The machine is resumed after the load only when it was running before the load.
			boolean wasPaused = mp80.isPaused();
			if (op.equals("load")) mp80.loadMemoryFile(f);
			else mp80.loadMemoryImage(f);
			if (!wasPaused) mp80.resume();
			return;
		}
		// save / dump: "start,size" in hex
		String s = JOptionPane.showInputDialog(this, "Start,Size (hex)", "0000,1000");
		if (s == null) return;
		int start, size;
		try {
			int comma = s.indexOf(',');
			// "8000,2000" gives start 0x8000 and size 0x2000. Text without a comma makes
			// substring(0, -1) throw, and that is caught as a RuntimeException below.
			start = Integer.parseInt(s.substring(0, comma).trim(), 16);
			size = Integer.parseInt(s.substring(comma + 1).trim(), 16);
		} catch (RuntimeException ex) {
			AppUtil.printError(s, "Start,Size");
			return;
		}
		if (op.equals("save")) {
			// the chooser opens in the -DMP directory, where Dump writes too
			File f = SwingUtil.saveFileDialog(this, "Save Memory", config.dumpDir.isDirectory() ? config.dumpDir : memoryDir);
			if (f == null) return;
			memoryDir = f.getParentFile();
			// The range is packed with the start in the low 16 bits and the size above them:
			// 0x8000,0x2000 becomes 0x20008000. A name ending in ".bin", in any case, is saved as
			// binary, and any other as hex.
			mp80.host.saveFile(f, start | (size << 16), f.getName().toLowerCase().endsWith(".bin") ? EmulatorHost.TYPE_BIN : EmulatorHost.TYPE_HEX);
		} else {
			// Dump writes straight into the -DMP directory with no file dialog.
			mp80.host.saveFile(config.dumpDir, start | (size << 16), EmulatorHost.TYPE_DUMP);
		}
	}
}
