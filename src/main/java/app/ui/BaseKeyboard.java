package app.ui;

import hal8999.core.EmulatorConsole;
import hal8999.core.KeyboardBuffer;
import hal8999.panel.Emulator;
import hal8999.terminal.AppUtil;
import hal8999.terminal.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A keypad drawn from a layout resource. {@code <path>/layout.txt} holds the panel size
 * ("size W H") and one key a line ("x y w h code label"); {@code <path>/keys.png} is the key art,
 * the upper half with the keys up and the lower half with them down (a blank image gives built-in
 * keys). Codes 0 and up go to the key buffer; negative codes are control and quick keys, which
 * the subclass hands to the window.
 * <p>
 * A left click presses and releases a key. A key released with the pointer off it, or pressed with
 * another button, stays down until it is clicked again.
 */
public abstract class BaseKeyboard extends JComponent implements EmulatorConsole {

	protected final Emulator owner;
	protected final EmulatorConsole console;
	protected KeyboardBuffer keyBuffer;
	/** Per key: 0 up, 1 down, 2 control key released once. */
	protected int[] keyStates = new int[0];
	/** The key last pressed while selected, -1 for none. */
	protected int lastKey = -1;

	protected Rectangle[] keys = new Rectangle[0];
	protected long[] codes = new long[0];
	protected String[] labels = new String[0];
	private Color backColor = Color.darkGray;
	private BufferedImage art;
	/** The key the pointer went down on, -1 for none. */
	private int pressedKey = -1;

	public BaseKeyboard(Emulator owner, EmulatorConsole console) {
		this.owner = owner;
		this.console = console;
		keyBuffer = new KeyboardBuffer();
		if (console != null) console.setCallback(keyBuffer);
		setOpaque(true);
		final MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				final int k = hitTest(e.getX(), e.getY());
				pressedKey = k;
				if (k < 0) return;
				onKeyDown(k, codes[k], SwingUtilities.isLeftMouseButton(e) && !e.isShiftDown());
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				final int k = pressedKey;
				if (k < 0) return;
				final boolean selected = isSelected(e, k);
				onKeyUp(k, codes[k], selected);
				// A control key's first release only marks it; released on the key, it is let go.
				if (selected && keyStates[k] == 2) onKeyUp(k, codes[k], true);
				repaint();
			}
		};
		addMouseListener(mouse);
	}

	public BaseKeyboard(Emulator owner, EmulatorConsole console, String path, String image, Color bgColor) {
		this(owner, console);
		loadKeyboard(path, image, bgColor);
	}

	private boolean isSelected(MouseEvent e, int k) {
		return SwingUtilities.isLeftMouseButton(e) && !e.isShiftDown() && keys[k].contains(e.getX(), e.getY());
	}

	/** A buffer handed by the part that reads the keys replaces this panel's own. */
	@Override
	public void setCallback(KeyboardBuffer buffer) {
		keyBuffer = buffer;
	}

	protected abstract boolean onKeyDown(int k, long code, boolean selected);

	protected abstract boolean onKeyUp(int k, long code, boolean selected);

	/** True when key k is down and is the key the pointer last went down on. */
	protected final boolean isLastPressed(int k) {
		return k == pressedKey && keyStates[k] != 0;
	}

	/** The index of the key at x, y, or -1. */
	public final int hitTest(int x, int y) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].contains(x, y)) return i;
		}
		return -1;
	}

//------------------------------------------------------------------------------

	/**
	 * Loads the layout at path (a resource directory) in the background colour; a readable image
	 * file replaces the built-in key art.
	 */
	protected final void loadKeyboard(String path, String imageFile, Color bgColor) {
		if (bgColor != null) backColor = bgColor;
		int w = 0, h = 0;
		final List<Rectangle> r = new ArrayList<Rectangle>();
		final List<Long> c = new ArrayList<Long>();
		final List<String> l = new ArrayList<String>();
		final InputStream in = getClass().getResourceAsStream(path + "/layout.txt");
		if (in == null) {
			AppUtil.printError(path, "keyboard layout not found");
		} else {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) continue;
					final StringTokenizer t = new StringTokenizer(line, " \t");
					final String first = t.nextToken();
					if (first.equals("size")) {
						w = Integer.parseInt(t.nextToken());
						h = Integer.parseInt(t.nextToken());
						continue;
					}
					final int x = Integer.parseInt(first);
					final int y = Integer.parseInt(t.nextToken());
					final int kw = Integer.parseInt(t.nextToken());
					final int kh = Integer.parseInt(t.nextToken());
					c.add(Long.decode(t.nextToken()));
					r.add(new Rectangle(x, y, kw, kh));
					l.add(t.hasMoreTokens() ? t.nextToken("").trim() : "");
					w = Math.max(w, x + kw);
					h = Math.max(h, y + kh);
				}
			} catch (IOException | RuntimeException e) {
				AppUtil.printError(path, "bad keyboard layout: " + e);
			}
		}
		keys = r.toArray(new Rectangle[0]);
		codes = new long[c.size()];
		for (int i = 0; i < codes.length; i++) codes[i] = c.get(i);
		labels = l.toArray(new String[0]);
		keyStates = new int[keys.length];
		lastKey = -1;
		pressedKey = -1;

		Image image = null;
		if (imageFile != null && new File(imageFile).isFile()) {
			image = SwingUtil.loadImage(imageFile, this);
		} else {
			final URL url = getClass().getResource(path + "/keys.png");
			if (url != null) image = SwingUtil.waitForImage(Toolkit.getDefaultToolkit().getImage(url), this);
		}
		art = null;
		if (image != null && image.getWidth(null) >= w && image.getHeight(null) >= 2 * h && w > 0) {
			final BufferedImage b = new BufferedImage(w, 2 * h, BufferedImage.TYPE_INT_ARGB);
			final Graphics g = b.getGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			final int[] px = b.getRGB(0, 0, w, 2 * h, null, 0, w);
			for (int p : px) {
				if (p != px[0]) {
					art = b;
					break;
				}
			}
		}
		final Dimension size = new Dimension(w, h);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g0) {
		final Graphics2D g = (Graphics2D)g0;
		g.setColor(backColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final int h = getPreferredSize().height;
		final Font font = getFont() != null ? getFont().deriveFont(Font.BOLD, 11f) : new Font(Font.SANS_SERIF, Font.BOLD, 11);
		g.setFont(font);
		final FontMetrics fm = g.getFontMetrics();
		for (int i = 0; i < keys.length; i++) {
			final Rectangle r = keys[i];
			final boolean down = keyStates[i] != 0;
			if (art != null) {
				final int sy = down ? r.y + h : r.y;
				g.drawImage(art, r.x, r.y, r.x + r.width, r.y + r.height, r.x, sy, r.x + r.width, sy + r.height, null);
				continue;
			}
			Color face = codes[i] < 0 ? new Color(0xC04030) : new Color(0xE8E4D8);
			if (down) face = face.darker();
			g.setColor(face);
			g.fillRoundRect(r.x, r.y, r.width, r.height, 6, 6);
			g.setColor(i == lastKey ? Color.orange : Color.black);
			g.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 6, 6);
			g.setColor(codes[i] < 0 ? Color.white : Color.black);
			final String s = labels[i];
			g.drawString(s, r.x + (r.width - fm.stringWidth(s)) / 2, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
		}
	}
}
