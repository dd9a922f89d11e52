package hal8999.panel;

import hal8999.core.EmulatorConsole;
import hal8999.core.KeyboardBuffer;
import hal8999.core.KeymapLoader;
import hal8999.core.TapeSlot;
import hal8999.terminal.AppUtil;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * The keymap and typed input of the main window.
 * <ul>
 * <li> PC keys pressed in the window press the machine keys the keymap (-KEY) gives them.
 * <li> A keyboard input file (-INP) or pasted text is queued and typed key by key, paced by the
 * steps of the board the loader is attached to.
 * <li> A click on the CRT screen queues the keys of the touch panel (-PNL) cell under it.
 * </ul>
 * Queue codes are 16 bits, 0 = no key: a machine key code c &gt;= 0 is queued as c + 1, a
 * negative one (control key -15..-1, quick key -16 and below) as 0x8000 | (c &amp; 0x7FFF).
 * In a non-negative code, bits 0-9 are the key and bits 10 and up, when not 0, name a modifier
 * key (code 256 + bits - 1) held with it.
 */
public final class KeymapInput extends KeymapLoader implements ActionListener {

    /**
     * JIS X 0201 katakana at 0xA1-0xDF, so full-width katakana types as its one-byte code.
     */
    private static final String CHARACTER_MAP;

    /**
     * Steps (1/600 s of emulated time each) a typed key is held down, and then up, while
     * AutoBlaster is off: 10 keys a second.
     */
    private static final int DEFAULT_HOLD = 30;

    static {
        char[] map = new char[256];
        String kana = "。「」、・ヲァィゥェォャュョッーアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワン゛゜";
        kana.getChars(0, kana.length(), map, 0xA1);
        CHARACTER_MAP = new String(map);
    }

    private final Config config;
    private final Emulator emulator;

    /**
     * Character code to queue code (0 = none).
     */
    private final int[] charCodes = new int[256];

    /**
     * "-1 start end" lines: PC keys start..end type the character of their own number.
     */
    private int[] ranges = new int[0];

    /**
     * The keys this presses; the board reads it with the keyboard panels' buffers.
     */
    private final KeyboardBuffer buffer = new KeyboardBuffer();

    /**
     * Queue code being typed (0 = none) and the steps left in its current half.
     */
    private int typing;
    private int hold;

    /**
     * PC keys now held, with the queue code each pressed.
     */
    private final int[] held = new int[0x400];

    /**
     * The touch panel the listener was given (null = none loaded).
     */
    private volatile EmulatorConsole touchSource;

    private TapeSlot[] tapeSlots;
    private String[] tapeKeymaps;
    private String[] tapePanels;

    private JCheckBoxMenuItem autoItem;

    public KeymapInput(Config config, Emulator emulator) {
        super(config, CHARACTER_MAP, 13);
        this.config = config;
        this.emulator = emulator;
    }

    //------------------------------------------------------------------------------
    // KeymapLoader

    /**
     * The BS keyboard and the MY BASIC 4000 keyboard share one key matrix, so the codes are the
     * same for every keyboard type.
     */
    @Override
    public void initSize(int keyboardType) {
    }

    @Override
    protected int mapCode(int code) {
        return charCodes[code & 0xFF];
    }

    /**
     * \pNNN in a touch panel pattern: machine key code NNN (hex).
     */
    @Override
    protected int mapExtendedCode(int code) {
        return encode(code);
    }

    @Override
    protected void clearEntries() {
        Arrays.fill(charCodes, 0);
        ranges = new int[0];
    }

    @Override
    protected void addRange(int start, int end) {
        ranges = Arrays.copyOf(ranges, ranges.length + 2);
        ranges[ranges.length - 2] = start;
        ranges[ranges.length - 1] = end;
    }

    /**
     * PC key {@code code} presses machine key {@code ext}, which types character {@code ch}
     * (ch outside 0-255: none).
     */
    @Override
    protected void addEntry(int code, int ext, int ch) {
        keyCodes[code] = encode(ext);
        if (ch >= 0 && ch < 256) {
            charCodes[ch] = encode(ext);
        }
    }

    private static int encode(int code) {
        return (code >= 0 ? code + 1 : 0x8000 | code) & 0xFFFF;
    }

    /**
     * The queue code of a PC key, 0 if it has none.
     */
    private int lookupKey(int key) {
        if (key <= 0 || key >= keyCodes.length) {
            return 0;
        }
        if (keyCodes[key] > 0) {
            return keyCodes[key];
        }
        for (int i = 0; i < ranges.length; i += 2) {
            if (key >= ranges[i] && key <= ranges[i + 1] && key < 256) {
                return charCodes[key];
            }
        }
        return 0;
    }

    //------------------------------------------------------------------------------
    // keys to the machine

    private void press(int queueCode, boolean down) {
        if ((queueCode & 0x8000) != 0) {
            int code = (queueCode << 17) >> 17;
            if (code > -16) {
                emulator.setControlKey(code, down);
            } else {
                emulator.setQuickKey(code + 16, down);
            }
            return;
        }
        int code = queueCode - 1;
        int modifier = code >> 10;
        if (down) {
            if (modifier != 0) {
                buffer.press(256 + modifier - 1);
            }
            buffer.press(code & 0x3FF);
        } else {
            buffer.release(code & 0x3FF);
            if (modifier != 0) {
                buffer.release(256 + modifier - 1);
            }
        }
    }

    /**
     * One step, called by the board 600 times per emulated second: a typed key is held down for
     * some steps, then up for as many, then the next queued key follows. Tape blocks naming a
     * keymap or touch panel load them here.
     */
    @Override
    public void step() {
        checkTapes();
        if (inputQueue == null) {
            return;
        }
        if (hold > 0 && --hold > 0) {
            return;
        }
        if (typing != 0) {
            press(typing, false);
            typing = 0;
            hold = holdSteps();
            return;
        }
        int code;
        while ((code = inputQueue.poll()) == 0) {
        }
        if (code == -1) {
            return;
        }
        press(code, true);
        typing = code;
        hold = holdSteps();
    }

    /**
     * With AutoBlaster on, a key is down for autoDelay (300 / rate) steps and up as long, so a
     * rate of 10 types 10 keys a second.
     */
    private int holdSteps() {
        return autoBlaster ? Math.max(1, autoDelay) : DEFAULT_HOLD;
    }

    //------------------------------------------------------------------------------
    // the window

    /**
     * Joins this to the main window: the board that reads its keys and steps it, the
     * window's PC keys, a Keyboard menu, clicks on the CRT screen (monitor, may be null) and the
     * tape slots.
     */
    public void install(final Window window, JMenuBar menuBar, final JComponent monitor, EmulatorConsole board,
            TapeSlot[] slots) {
        board.setCallback(buffer);
        board.attach(this);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getComponent() == null || (e.getComponent() != window
                        && SwingUtilities.getWindowAncestor(e.getComponent()) != window)) {
                    return false;
                }
                return keyEvent(e);
            }
        });
        if (monitor != null && inputQueue != null) {
            setListener(new EmulatorConsole() {
                public void copyFrom(EmulatorConsole source) {
                    touchSource = source;
                    monitor.setToolTipText(null);
                }
            });
            MouseAdapter mouse = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    if (touchSource != null && SwingUtilities.isLeftMouseButton(e)) {
                        synchronized (inputQueue) {
                            touchSource.setRange(panelX(monitor, e), panelY(monitor, e));
                        }
                    }
                }

                public void mouseMoved(MouseEvent e) {
                    if (touchSource != null) {
                        monitor.setToolTipText(getCellName(panelX(monitor, e), panelY(monitor, e)));
                    }
                }
            };
            monitor.addMouseListener(mouse);
            monitor.addMouseMotionListener(mouse);
        }
        if (slots != null) {
            tapeKeymaps = new String[slots.length];
            tapePanels = new String[slots.length];
            tapeSlots = slots;
        }
        if (menuBar != null) {
            menuBar.add(createMenu());
        }
    }

    /**
     * Loads -KEY, and where there is a queue -PNL and -INP, each if it names a file.
     */
    @Override
    public void start() {
        File[] files = config.keyboardFiles;
        if (files[0] != null && files[0].isFile()) {
            loadKeymap(0, files[0]);
        }
        if (inputQueue != null) {
            if (files[1] != null && files[1].isFile()) {
                loadKeymap(1, files[1]);
            }
            if (files[2] != null && files[2].isFile()) {
                loadKeyboard(files[2]);
            }
        }
    }

    /**
     * The CRT screen is 256 x 192 dots, shown at the panel's size.
     */
    private static int panelX(JComponent c, MouseEvent e) {
        return e.getX() * 256 / Math.max(1, c.getWidth());
    }

    private static int panelY(JComponent c, MouseEvent e) {
        return e.getY() * 192 / Math.max(1, c.getHeight());
    }

    /**
     * A PC key of the window: a mapped key presses its machine key. Keys with Alt or Meta, and
     * keys pressed while a menu is open, are left to the menus.
     */
    boolean keyEvent(KeyEvent e) {
        int key = e.getKeyCode();
        if (e.getID() == KeyEvent.KEY_TYPED || key <= 0 || key >= held.length) {
            return false;
        }
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            if (held[key] != 0) {
                return true;
            }
            if (e.isAltDown() || e.isMetaDown() || MenuSelectionManager.defaultManager().getSelectedPath().length > 0) {
                return false;
            }
            int code = lookupKey(key);
            if (code == 0) {
                return false;
            }
            held[key] = code;
            press(code, true);
            return true;
        }
        if (e.getID() == KeyEvent.KEY_RELEASED && held[key] != 0) {
            press(held[key], false);
            held[key] = 0;
            return true;
        }
        return false;
    }

    private JMenu createMenu() {
        JMenu menu = new JMenu("Keyboard");
        JMenuItem[] queueItems = {
                addItem(menu, "Paste", "Paste"),
                addItem(menu, "Keyboard Input File...", "Input"),
                addItem(menu, "Stop Input", "Stop")};
        menu.addSeparator();
        addItem(menu, "Keymap...", "Keymap");
        JMenuItem panel = addItem(menu, "Touch Panel...", "Panel");
        JMenuItem clear = addItem(menu, "Clear Touch Panel", "Panel.clear");
        menu.addSeparator();
        autoItem = new JCheckBoxMenuItem("AutoBlaster", autoBlaster);
        autoItem.setActionCommand("Auto");
        autoItem.addActionListener(this);
        menu.add(autoItem);
        // Without a keyboard setting there is no queue and no touch panel.
        boolean queue = inputQueue != null;
        for (JMenuItem item : queueItems) {
            item.setEnabled(queue);
        }
        panel.setEnabled(queue);
        clear.setEnabled(queue);
        autoItem.setEnabled(queue);
        return menu;
    }

    private JMenuItem addItem(JMenu menu, String label, String command) {
        JMenuItem item = new JMenuItem(label);
        item.setActionCommand(command);
        item.addActionListener(this);
        menu.add(item);
        return item;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        File[] files = config.keyboardFiles;
        if (cmd.equals("Paste")) {
            String text = null;
            try {
                text = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            } catch (Exception ex) {
                AppUtil.logError("Paste", ex);
            }
            if (text != null) {
                loadFromString(text);
            }
        } else if (cmd.equals("Input")) {
            File f = loadKeyboard(directoryOf(files[2]));
            if (f != null && f.isFile()) {
                files[2] = f;
            }
        } else if (cmd.equals("Stop")) {
            resetKeymap(true);
        } else if (cmd.equals("Keymap")) {
            File f = loadKeymap(0, directoryOf(files[0]));
            if (f != null && f.isFile()) {
                files[0] = f;
            }
        } else if (cmd.equals("Panel")) {
            File f = loadKeymap(1, directoryOf(files[1]));
            if (f != null && f.isFile()) {
                files[1] = f;
            }
        } else if (cmd.equals("Panel.clear")) {
            loadKeymap(1, null);
        } else if (cmd.equals("Auto")) {
            autoItem.setSelected(toggleAutoBlaster());
        }
    }

    private static File directoryOf(File f) {
        if (f == null) {
            return new File(System.getProperty("user.dir"));
        }
        return f.isDirectory() ? f : f.getAbsoluteFile().getParentFile();
    }

    //------------------------------------------------------------------------------
    // tapes

    /**
     * A tape block that names a keymap (*KEY) or touch panel (*PNL) loads it, found beside the
     * current -KEY or -PNL file. Each name loads once, when it changes.
     */
    private void checkTapes() {
        TapeSlot[] slots = tapeSlots;
        if (slots == null) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                continue;
            }
            String name = slots[i].getKeymapName();
            if (name != null && !name.equals(tapeKeymaps[i])) {
                loadKeymap(0, new File(directoryOf(config.keyboardFiles[0]), name));
            }
            tapeKeymaps[i] = name;
            name = slots[i].getPanelName();
            if (name != null && !name.equals(tapePanels[i]) && inputQueue != null) {
                loadKeymap(1, new File(directoryOf(config.keyboardFiles[1]), name));
            }
            tapePanels[i] = name;
        }
    }
}
