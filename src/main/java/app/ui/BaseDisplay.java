package app.ui;

import hal8999.core.EmulatorConsole;
import hal8999.terminal.ChoiceSet;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * A seven-segment LED display. It is the display sink of the key matrix: indexOf hands it the
 * array of pending segment patterns (bits 0-6 = segments a-g, bit 7 = decimal point), and
 * setLevel, step and pause show them. Glyph n of the glyph sheet is pattern n; glyphs 256-511
 * are the same patterns half lit.
 */
public abstract class BaseDisplay extends JComponent implements EmulatorConsole {

	/** LED colours of the -led choice. Choice 0 keeps the glyphs as loaded. */
	private static final int[] LED_COLORS = {
		-1, 0x30FF40, 0xFFE020, 0x50A0FF, 0xFFFFFF
	};
	/** Built-in segment colour where digitColors give none. */
	private static final int SEGMENT_RGB = 0xFF2818;

	protected int width, height;
	protected int digitWidth, digitHeight, digitCount, glyphCount;
	protected int[] digitX, digitY, digitRight, digitBottom;
	protected int[] shownGlyphs;
	protected int[][] displayAreas;
	protected Color[] digitColors;
	protected BufferedImage background;
	protected BufferedImage[] glyphSheets;
	protected BufferedImage glyphSheet;
	protected boolean altGlyphs;

	/** The key matrix's pending patterns, given by indexOf. */
	private int[] patterns;

	public static ChoiceSet newLedChoice() {
		return new ChoiceSet(new String[] {
			"LED : Red", "LED : Green", "LED : Yellow", "LED : Blue", "LED : White"
		}, 0);
	}

//------------------------------------------------------------------------------
// glyphs

	/**
	 * Fills a sheet of glyphCount glyphs (32 per row). The image row at y holds the art of one
	 * digit: cell 0 the unlit digit, cells 1-8 segments a-g and dp lit. Where that row is blank
	 * or missing, built-in segments are drawn, with a glow for the second row (y > 0).
	 */
	protected final void loadGlyphs(BufferedImage sheet, Image image, int y) {
		final BufferedImage[] art = new BufferedImage[9];
		boolean hasArt = image != null && image.getWidth(null) >= digitWidth * 9 && image.getHeight(null) >= y + digitHeight;
		if (hasArt) {
			hasArt = false;
			for (int i = 0; i < 9; i++) {
				art[i] = new BufferedImage(digitWidth, digitHeight, BufferedImage.TYPE_INT_ARGB);
				final Graphics g = art[i].getGraphics();
				g.drawImage(image, 0, 0, digitWidth, digitHeight, i * digitWidth, y, (i + 1) * digitWidth, y + digitHeight, null);
				g.dispose();
				hasArt |= !isBlank(art[i]);
			}
		}
		final Graphics2D g = sheet.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.setColor(new Color(0, true));
		g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// digitColors: [0] the digit background, [1] the segment colour where it differs from [0]
		int rgb = SEGMENT_RGB;
		if (digitColors != null && digitColors.length > 1 && !digitColors[1].equals(digitColors[0])) {
			rgb = digitColors[1].getRGB() & 0xFFFFFF;
		}
		for (int n = 0; n < glyphCount; n++) {
			final int cx = (n & 31) * digitWidth;
			final int cy = (n >> 5) * digitHeight;
			final float level = (n & 0x100) == 0 ? 1.0f : 0.5f;
			if (hasArt) {
				g.drawImage(art[0], cx, cy, null);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, level));
				for (int s = 0; s < 8; s++) {
					if ((n & (1 << s)) != 0) g.drawImage(art[s + 1], cx, cy, null);
				}
				g.setComposite(AlphaComposite.SrcOver);
			} else {
				for (int s = 0; s < 8; s++) {
					final boolean lit = (n & (1 << s)) != 0;
					g.setColor(new Color(rgb | (lit ? (int)(255 * level) : 0x28) << 24, true));
					drawSegment(g, cx, cy, s);
				}
			}
		}
		g.dispose();
		if (!hasArt && y > 0) {
			// The glow: the sheet blurred, the sharp segments drawn over it.
			final float[] k = new float[25];
			Arrays.fill(k, 1.6f / 25);
			final BufferedImage glow = new ConvolveOp(new Kernel(5, 5, k), ConvolveOp.EDGE_NO_OP, null).filter(sheet, null);
			final Graphics2D g2 = glow.createGraphics();
			g2.drawImage(sheet, 0, 0, null);
			g2.dispose();
			final Graphics2D g3 = sheet.createGraphics();
			g3.setComposite(AlphaComposite.Src);
			g3.drawImage(glow, 0, 0, null);
			g3.dispose();
		}
	}

	private static boolean isBlank(BufferedImage im) {
		final int first = im.getRGB(0, 0);
		for (int y = 0; y < im.getHeight(); y++) {
			for (int x = 0; x < im.getWidth(); x++) {
				if (im.getRGB(x, y) != first) return false;
			}
		}
		return true;
	}

	/** Segment s (0-6 = a-g, 7 = dp) of a digit cell at cx, cy, scaled to the cell size. */
	private void drawSegment(Graphics2D g, int cx, int cy, int s) {
		final float sx = digitWidth / 32f, sy = digitHeight / 48f;
		// x0, y0, x1, y1 of the segment's axis in a 32 x 48 cell
		final int[][] axes = {
			{ 9, 6, 23, 6 }, { 25, 8, 25, 22 }, { 25, 26, 25, 40 }, { 9, 42, 23, 42 },
			{ 7, 26, 7, 40 }, { 7, 8, 7, 22 }, { 9, 24, 23, 24 }
		};
		if (s == 7) {
			g.fillOval(cx + Math.round(27 * sx), cy + Math.round(40 * sy), Math.round(4 * sx), Math.round(4 * sy));
			return;
		}
		final int[] a = axes[s];
		final float t = 2f;
		final Polygon p = new Polygon();
		if (a[1] == a[3]) {
			p.addPoint(cx + Math.round(a[0] * sx), cy + Math.round(a[1] * sy));
			p.addPoint(cx + Math.round((a[0] + t) * sx), cy + Math.round((a[1] - t) * sy));
			p.addPoint(cx + Math.round((a[2] - t) * sx), cy + Math.round((a[1] - t) * sy));
			p.addPoint(cx + Math.round(a[2] * sx), cy + Math.round(a[1] * sy));
			p.addPoint(cx + Math.round((a[2] - t) * sx), cy + Math.round((a[1] + t) * sy));
			p.addPoint(cx + Math.round((a[0] + t) * sx), cy + Math.round((a[1] + t) * sy));
		} else {
			p.addPoint(cx + Math.round(a[0] * sx), cy + Math.round(a[1] * sy));
			p.addPoint(cx + Math.round((a[0] + t) * sx), cy + Math.round((a[1] + t) * sy));
			p.addPoint(cx + Math.round((a[0] + t) * sx), cy + Math.round((a[3] - t) * sy));
			p.addPoint(cx + Math.round(a[0] * sx), cy + Math.round(a[3] * sy));
			p.addPoint(cx + Math.round((a[0] - t) * sx), cy + Math.round((a[3] - t) * sy));
			p.addPoint(cx + Math.round((a[0] - t) * sx), cy + Math.round((a[1] + t) * sy));
		}
		g.fillPolygon(p);
	}

	/**
	 * Takes whole glyphs first..last from the image's third art row (y = 2 * digitHeight, one
	 * cell per glyph from x = 0) into both sheets, over the patterns drawn there. Blank or
	 * missing cells are skipped.
	 */
	protected final void extractGlyphs(Image image, int first, int last) {
		if (image == null) return;
		final int y = digitHeight * 2;
		final int iw = image.getWidth(null), ih = image.getHeight(null);
		for (int n = first; n <= last && n < glyphCount; n++) {
			final int x = (n - first) * digitWidth;
			if (x + digitWidth > iw || y + digitHeight > ih) return;
			final BufferedImage cell = new BufferedImage(digitWidth, digitHeight, BufferedImage.TYPE_INT_ARGB);
			final Graphics g = cell.getGraphics();
			g.drawImage(image, 0, 0, digitWidth, digitHeight, x, y, x + digitWidth, y + digitHeight, null);
			g.dispose();
			if (isBlank(cell)) continue;
			for (BufferedImage sheet : glyphSheets) {
				final Graphics2D gs = sheet.createGraphics();
				gs.setComposite(AlphaComposite.Src);
				gs.drawImage(cell, (n & 31) * digitWidth, (n >> 5) * digitHeight, null);
				gs.dispose();
			}
		}
	}

	/**
	 * Recolours the lit parts of both sheets with the LED colour of the -led choice, keeping each
	 * pixel's alpha and brightness. Choice 0 (or one out of range) leaves them as loaded.
	 */
	protected final void applyLedMask(int choice) {
		if (choice <= 0 || choice >= LED_COLORS.length) return;
		final int c = LED_COLORS[choice];
		for (BufferedImage sheet : glyphSheets) {
			final int w = sheet.getWidth(), h = sheet.getHeight();
			final int[] px = sheet.getRGB(0, 0, w, h, null, 0, w);
			for (int i = 0; i < px.length; i++) {
				final int p = px[i];
				final int v = Math.max(p >> 16 & 0xFF, Math.max(p >> 8 & 0xFF, p & 0xFF));
				px[i] = p & 0xFF000000 | ((c >> 16 & 0xFF) * v / 255) << 16 | ((c >> 8 & 0xFF) * v / 255) << 8 | (c & 0xFF) * v / 255;
			}
			sheet.setRGB(0, 0, w, h, px, 0, w);
		}
	}

//------------------------------------------------------------------------------
// drawing

	@Override
	protected void paintComponent(Graphics g) {
		if (background != null) g.drawImage(background, 0, 0, null);
		if (digitColors != null && displayAreas != null) {
			g.setColor(digitColors[0]);
			for (int[] a : displayAreas) g.fillRect(a[0], a[1], a[2], a[3]);
		}
		final int[] shown = shownGlyphs;
		if (shown == null) return;
		for (int i = 0; i < digitCount; i++) {
			final int n = shown[i];
			if (n < 0 || glyphSheet == null) continue;
			final int sx = (n & 31) * digitWidth, sy = (n >> 5) * digitHeight;
			g.drawImage(glyphSheet, digitX[i], digitY[i], digitRight[i], digitBottom[i], sx, sy, sx + digitWidth, sy + digitHeight, null);
		}
	}

	/** Copies the pending patterns into the shown glyphs; repaints when one changed. */
	private void showPatterns(boolean force) {
		final int[] src = patterns;
		boolean changed = force;
		if (src != null && shownGlyphs != null) {
			for (int i = 0; i < digitCount && i < src.length; i++) {
				final int n = src[i] & (glyphCount - 1);
				if (shownGlyphs[i] != n) {
					shownGlyphs[i] = n;
					changed = true;
				}
			}
		}
		if (changed) repaint();
	}

//------------------------------------------------------------------------------
// display sink (EmulatorConsole)

	@Override
	public int indexOf(int[] pending) {
		patterns = pending;
		return 0;
	}

	/** A frame of patterns is complete. */
	@Override
	public void setLevel(int page) {
		showPatterns(false);
	}

	@Override
	public void step() {
		showPatterns(true);
	}

	@Override
	public void pause() {
		showPatterns(false);
	}

	@Override
	public void exit() {
		patterns = null;
		if (shownGlyphs != null) Arrays.fill(shownGlyphs, -1);
		repaint();
	}

	/** True while a key matrix drives this display. */
	@Override
	public boolean isRunning() {
		return patterns != null;
	}

	/** The glyph (segment pattern) shown at digit index, -1 for none. */
	@Override
	public int getValue(int index) {
		return index >= 0 && shownGlyphs != null && index < shownGlyphs.length ? shownGlyphs[index] : -1;
	}
}
