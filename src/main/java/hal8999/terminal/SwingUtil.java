/*
 * Static Swing and AWT helpers for the emulator windows: clipboard text, color adjustment, menus
 * built from ChoiceSet entries, and blocking image loads and file choosers. Menu items get an
 * action command made of the base command plus the entry value, which selectButtonByValue later
 * reads back to find a button. The image and cursor helpers block the caller until MediaTracker
 * finishes. The open and save choosers screen the chosen file after the dialog closes rather than
 * relying on the chooser alone.
 */
package hal8999.terminal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public final class SwingUtil {

	public static final Color accentColor = Color.orange;


//------------------------------------------------------------------------------

	public static final String getClipboardText() {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Clipboard cb = tk.getSystemClipboard();
		String s;
		try {
			// Returns null when the contents are not plain text or cannot be read.
			s = (String)cb.getContents(null).getTransferData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException e) {
			s = null;
		} catch (IOException e) {
			s = null;
		}
		return s;
	}

	public static final void setClipboardText(String s) {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Clipboard cb = tk.getSystemClipboard();
		StringSelection ss = new StringSelection(s);
		// The selection is also passed as clipboard owner.
		cb.setContents(ss, ss);
	}

	// Lightens very dark colors and darkens all others by 10%
	public static final Color tweakColor(Color c) {
		int r, g, b;
		r = c.getRed();
		g = c.getGreen();
		b = c.getBlue();
		// Example: (10, 20, 30) sums to 60, so each channel moves 10% toward 255, truncated,
		// giving (34, 43, 52); (200, 100, 50) becomes (180, 90, 45).
		c = (r + g + b < 64) ?
			new Color(r + (int)((255 - r) * 0.1),
					  g + (int)((255 - g) * 0.1),
					  b + (int)((255 - b) * 0.1)) :
			new Color(r - (int)(r * 0.1),
					  g - (int)(g * 0.1),
					  b - (int)(b * 0.1));
		return c;
	}

	// True if the summed RGB distance is below 256
	public static final boolean isSimilarColor(Color c1, Color c2) {
		// Example: black against (100, 100, 55) sums to 255 and counts as similar; against (100,
		// 100, 56) it sums to 256 and does not.
		if ((Math.abs(c1.getRed() - c2.getRed()) +
				  Math.abs(c1.getGreen() - c2.getGreen()) +
				  Math.abs(c1.getBlue() - c2.getBlue())) < 256
		) return true;
		return false;
	}

//------------------------------------------------------------------------------

	public static JMenuItem addMenuItem(ActionListener c, JMenu menu, String name, String command, Color color) {
		final JMenuItem mi = new JMenuItem(name);
		// If not set, color will fall back to the default color
		if (color != null) mi.setForeground(color);
		mi.setActionCommand(command);
		mi.addActionListener(c);
		menu.add(mi);
		return mi;
	}

	public static JCheckBoxMenuItem addCheckBoxMenuItem(ActionListener c, JMenu menu, String name, String command, boolean selected) {
		final JCheckBoxMenuItem mi = new JCheckBoxMenuItem(name, selected);
		mi.setActionCommand(command);
		mi.addActionListener(c);
		menu.add(mi);
		return mi;
	}

	public static JMenuItem addPopupMenuItem(ActionListener c, JPopupMenu menu, String name, String command) {
		final JMenuItem mi = new JMenuItem(name);
		mi.setActionCommand(command);
		mi.addActionListener(c);
		menu.add(mi);
		return mi;
	}

	public static JCheckBoxMenuItem[] addCheckBoxMenuItems(ActionListener c, JMenu menu, ChoiceSet list, String command) {
		return addHidableCheckBoxMenuItems(c, menu, list, command, false);
	}

	/**
	 * Returns null for an indexed list, whose entries belong in addRadioMenuItems. Items are
	 * stored at mi[value], not at their label position, so each value must lie in 0 to n-1, and
	 * slots no item fills stay null.
	 */
	public static JCheckBoxMenuItem[] addHidableCheckBoxMenuItems(ActionListener c, JMenu menu, ChoiceSet list, String command, boolean hide) {
		if (list.isIndexed()) return null;

		final int n = list.labels.length;
		final int bits = list.current;

		final JCheckBoxMenuItem[] mi = new JCheckBoxMenuItem[n];
		for (int i = 0; i < n; i++) {
			final String name = list.labels[i];
			// Example: with current 5 (binary 101) and base command "opt", value 1 gives a checked
			// item with command "opt1", while values 0 and 2 give unchecked ones.
			final int x = list.value[i];

			if (name == null) {
				// A null label with value -2 becomes a separator; other null labels add nothing.
				if (list.value[i] == -2) {
					menu.addSeparator();
				}
				continue;
			}

			// A cleared bit marks the item as selected
			mi[x] = addCheckBoxMenuItem(c, menu, name, command+x, (bits >>> x & 1) == 0);
			if (list.enabled[i]) {
				mi[x].setEnabled(true);
			} else {
				mi[x].setEnabled(false);
				// Disabled items are hidden only when hide is true; enabled ones always show.
				mi[x].setVisible(!hide);
			}
		}
		return mi;
	}

	public static ButtonGroup addRadioMenuItems(ActionListener c, JMenu menu, ChoiceSet list, String command) {
		// Returns null for a list that is not indexed.
		if (!list.isIndexed()) return null;

		final int n = list.labels.length;
		final int selected = list.index;

		JRadioButtonMenuItem mi;
		final ButtonGroup gp = new ButtonGroup();
		for (int i = 0; i < n; i++) {
			final String name = list.labels[i];
			if (name == null) continue;

			// The checked button is chosen by label position i against list.index, while the
			// command carries value[i].
			mi = new JRadioButtonMenuItem(name, i == selected);
			mi.setActionCommand(command+list.value[i]);
			mi.addActionListener(c);
			mi.setEnabled(list.enabled[i]);

			gp.add(mi);
			menu.add(mi);
		}
		return gp;
	}

	/**
	 * The command goes through AppUtil.getInt before the match.
	 */
	public static int selectButtonByCommand(ButtonGroup gp, String command) {
		return selectButtonByValue(gp, AppUtil.getInt(command));
	}

	public static int selectButtonByValue(ButtonGroup gp, int val) {
		final Enumeration buttons = gp.getElements();
		AbstractButton mi; int value;
		while (buttons.hasMoreElements()) {
			mi = (AbstractButton)buttons.nextElement();
			// Disabled buttons are never selected, even on a matching value.
			if (!mi.isEnabled()) continue;

			value = AppUtil.getInt(mi.getActionCommand());
			if (value == val) {
				// Through the button group this deselects the other buttons; setSelected does not
				// fire the action listener.
				mi.setSelected(true);
				return value;
			}
		}
		// -1 when no enabled button carries the value.
		return -1;
	}

//------------------------------------------------------------------------------

	public static Cursor loadCursor(Component comp, String path, Point hotSpot, String name) {
		final Toolkit tk = Toolkit.getDefaultToolkit();
		// The path resolves as a resource relative to comp's class.
		final Image im = tk.getImage(comp.getClass().getResource(path));
		final MediaTracker mt = new MediaTracker(comp);
		mt.addImage(im, 0);
		try {
			// Blocks until loaded; an interrupt ends the wait early and the cursor is built from
			// what has loaded.
			mt.waitForID(0);
		} catch (InterruptedException e) { }
		return tk.createCustomCursor(im, hotSpot, name);
	}

//------------------------------------------------------------------------------

	public static void setLookAndFeel(Component comp, String name) {
		// null leaves the current look-and-feel in place.
		if (name == null) return;

		// "System" selects the platform look-and-feel.
		try {
			if (name.equals("System")) name = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(name);
			// Applies the new look-and-feel to comp and every component under it.
			SwingUtilities.updateComponentTreeUI(comp);
			return;
		} catch (Exception e) {
			AppUtil.logError("LookAndFeel", e);
			// On failure the error and every installed look-and-feel are logged.
			UIManager.LookAndFeelInfo[] lfs = UIManager.getInstalledLookAndFeels();
			for (int i = 0; i < lfs.length; i++) {
				AppUtil.log(null, lfs[i].toString());
			}
		}
	}

//------------------------------------------------------------------------------

	public static void shareKeyBindings(JComponent jc1, JComponent jc2) {
		// jc1 takes the same map objects as jc2, so later bindings added to either are seen by
		// both.
		jc1.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, jc2.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
		jc1.setActionMap(jc2.getActionMap());
	}

	public static boolean isKeyBound(JComponent jc, KeyEvent e) {
		KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);

		// Only the map used while jc itself has focus is checked, with keys of its parent maps
		// included; window-wide bindings are not.
		KeyStroke keys[] = jc.getInputMap().allKeys();
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].equals(ks)) return true;
			}
		}
		return false;
	}

//------------------------------------------------------------------------------

	public static int getTextWidth(JComponent jc, String s) {
		return jc.getFontMetrics(jc.getFont()).stringWidth(s);
	}

	public static int getMaxTextWidth(JComponent jc, String[] s) {
		// An empty array gives 0.
		final FontMetrics fm = jc.getFontMetrics(jc.getFont());
		int max = 0, n;
		for (int i = 0; i < s.length; i++) {
			n = fm.stringWidth(s[i]);
			if (n > max) max = n;
		}
		return max;
	}

//------------------------------------------------------------------------------

	public static void showMessage(JFrame frame, String s, String desc, String title) {
		// The title is repeated as the first line of the body, above s and desc; frame must not be
		// null, since its icon is read.
		s = title + "\n" + s + "\n" + desc;
		JOptionPane.showMessageDialog(frame, s, title, JOptionPane.PLAIN_MESSAGE,
			frame.getIconImage() == null ? null : new ImageIcon(frame.getIconImage()));
	}

//------------------------------------------------------------------------------

	public static Image waitForImage(Image im, Component comp) {
		final MediaTracker mt = new MediaTracker(comp);
		mt.addImage(im, 0);
		try {
			mt.waitForID(0);
		} catch (InterruptedException e) { }
		// The same image is returned; an interrupt ends the wait early.
		return im;
	}


	public static Image loadImage(String path, Component comp) {
		// path is read as a file system path, not a class resource.
		return waitForImage(Toolkit.getDefaultToolkit().getImage(path), comp);
	}

//------------------------------------------------------------------------------

	public static FileFilter createSuffixFileFilter(String desc, String ext) {
		return new ExtensionFileFilter(desc, new String[] {ext});
	}

	public static FileFilter createExtensionFileFilter(String desc, String[] exts) {
		return new ExtensionFileFilter(desc, exts);
	}

	/**
	 * Changes only fields still null in the filter, which must be an ExtensionFileFilter.
	 */
	public static void updateExtensionFileFilter(FileFilter filter, String desc, String[] exts) {
		((ExtensionFileFilter)filter).initIfNull(desc, exts);
	}

	public static File openFileDialog(Component comp, String title, File file) {
		// With no filter only the All Files choice is offered.
		return showOpenDialog(comp, title, null, file);
	}

	public static File openFileDialog(Component comp, String title, FileFilter filter, File file) {
		return showOpenDialog(comp, title, filter, file);
	}

	private static File showOpenDialog(Component comp, String title, FileFilter filter, File file) {
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setMultiSelectionEnabled(false);
		if (filter != null) {
			chooser.addChoosableFileFilter(filter);
			chooser.setAcceptAllFileFilterUsed(true);
			chooser.setFileFilter(filter);
		} else {
			chooser.setAcceptAllFileFilterUsed(true);	// No filter applied
		}
		// file must not be null: a directory opens the chooser in it, any other file is
		// preselected.
		if (file.isDirectory()) {
			chooser.setCurrentDirectory(file);
		} else {
			chooser.setSelectedFile(file);
		}

		File result = null;
		if (chooser.showOpenDialog(comp) == JFileChooser.APPROVE_OPTION) {
			result = chooser.getSelectedFile();
		}
		// Cancel, a directory, or a nonexistent file the filter rejects gives null; an existing
		// file of another type is still returned, since All Files stays selectable.
		if (result != null && (result.isDirectory() ||
			(filter != null && !filter.accept(result) && !result.exists())
		)) {
			result = null;
		}
		return result;
	}

	public static File saveFileDialog(Component comp, String title, File file) {
		// ext is only used with a filter, so the null passed here is never read.
		return showSaveDialog(comp, title, null, file, null);
	}

	public static File saveFileDialog(Component comp, String title, FileFilter filter, File file, String ext) {
		return showSaveDialog(comp, title, filter, file, ext);
	}

	private static File showSaveDialog(Component comp, String title, FileFilter filter, File file, String ext) {
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setMultiSelectionEnabled(false);
		if (filter != null) {
			chooser.addChoosableFileFilter(filter);
			chooser.setAcceptAllFileFilterUsed(true);
			chooser.setFileFilter(filter);
		} else {
			chooser.setAcceptAllFileFilterUsed(true);	// No filter applied
		}
		if (file.isDirectory()) {
			chooser.setCurrentDirectory(file);
		} else {
			chooser.setSelectedFile(file);
		}

		File result = null;
		if (chooser.showSaveDialog(comp) == JFileChooser.APPROVE_OPTION) {
			result = chooser.getSelectedFile();
		}
		// A directory gives null. Example: with a filter accepting ".hex" and ext ".hex", a new
		// name "prog" becomes "prog.hex" in the same folder, while an existing file keeps its
		// name.
		if (result != null) {
			if (result.isDirectory()) {
				result = null;
			} else if (filter != null && !filter.accept(result) && !result.exists()) {
				// Append the default extension to a new file the filter does not accept
				result = new File(result.getParent(), result.getName()+ext);
			}
		}
		return result;
	}
}
