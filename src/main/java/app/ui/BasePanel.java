package app.ui;

import hal8999.core.EmulatorConsole;
import hal8999.panel.Emulator;
import hal8999.terminal.AppUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * The CRT screen. The CRT controller hands it its frame buffer (setValues), names each changed
 * 8-pixel cell (setPair) and marks frame start (reset2) and end (setLevel); the changed area is
 * repainted at frame end, scaled to the component's size.
 */
public abstract class BasePanel extends JComponent implements EmulatorConsole {

	protected final Emulator owner;
	protected final PanelLayout layout;
	/** Frame buffer size in pixels. */
	protected int screenWidth, screenHeight;

	private int[] frameBuffer;
	private BufferedImage image;
	private Color borderColor = Color.black;
	/** Changed area of the current frame: min x, min y, max x, max y (exclusive). */
	private int dirtyX0, dirtyY0, dirtyX1, dirtyY1;

	public BasePanel(Emulator owner, PanelLayout layout) {
		this.owner = owner;
		this.layout = layout;
		screenWidth = layout != null && layout.screenWidth > 0 ? layout.screenWidth : 256;
		screenHeight = layout != null && layout.screenHeight > 0 ? layout.screenHeight : 192;
		final Dimension size = new Dimension(screenWidth * 2, screenHeight * 2);
		setPreferredSize(size);
		setMinimumSize(new Dimension(screenWidth, screenHeight));
		setOpaque(true);
		setDoubleBuffered(true);
		clearDirty();
	}

	private void clearDirty() {
		dirtyX0 = dirtyY0 = Integer.MAX_VALUE;
		dirtyX1 = dirtyY1 = -1;
	}

	/** The image shown, sharing the frame buffer (null before setValues). */
	public final BufferedImage getImage() {
		return image;
	}

//------------------------------------------------------------------------------
// screen (EmulatorConsole)

	@Override
	public void setValues(int[] buffer, int color) {
		setValuesFlagged(buffer, color, true);
	}

	@Override
	public void setValuesFlagged(int[] buffer, int color, boolean first) {
		frameBuffer = buffer;
		final int h = buffer.length / screenWidth;
		final DataBufferInt data = new DataBufferInt(buffer, buffer.length);
		final WritableRaster raster = Raster.createPackedRaster(data, screenWidth, h, screenWidth,
			new int[] { 0xFF0000, 0xFF00, 0xFF }, null);
		image = new BufferedImage(new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), raster, false, null);
		screenHeight = h;
		setMode(color);
	}

	/** The border (background) colour; repaints the whole screen. */
	@Override
	public void setMode(int color) {
		borderColor = new Color(color);
		repaint();
	}

	@Override
	public void reset2() {
		clearDirty();
	}

	@Override
	public void setPair(int x, int line) {
		if (x < dirtyX0) dirtyX0 = x;
		if (x + 8 > dirtyX1) dirtyX1 = x + 8;
		if (line < dirtyY0) dirtyY0 = line;
		if (line + 1 > dirtyY1) dirtyY1 = line + 1;
	}

	@Override
	public void setLevel(int color) {
		if (color != borderColor.getRGB()) {
			borderColor = new Color(color);
			repaint();
		} else if (dirtyX1 > 0) {
			final Rectangle r = toScreen(dirtyX0, dirtyY0, dirtyX1, dirtyY1);
			repaint(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
		}
		clearDirty();
	}

	private Rectangle toScreen(int x0, int y0, int x1, int y1) {
		final Rectangle v = viewArea();
		return new Rectangle(v.x + x0 * v.width / screenWidth, v.y + y0 * v.height / screenHeight,
			(x1 - x0) * v.width / screenWidth + 1, (y1 - y0) * v.height / screenHeight + 1);
	}

	/** The area the frame buffer is drawn into: the component keeping the 4:3 shape, centred. */
	private Rectangle viewArea() {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0) return new Rectangle(0, 0, screenWidth, screenHeight);
		if (w * screenHeight > h * screenWidth) w = h * screenWidth / screenHeight;
		else h = w * screenHeight / screenWidth;
		return new Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(borderColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image == null) return;
		final Rectangle v = viewArea();
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(image, v.x, v.y, v.width, v.height, null);
	}

	/** Saves the screen as a PNG file; a directory gets a time-stamped name. */
	@Override
	public void saveImage(File file) {
		saveImage(file, screenWidth, screenHeight);
	}

	/** Saves the screen as a PNG file, scaled to width x height. */
	@Override
	public void saveImage(File file, int width, int height) {
		if (image == null || file == null) return;
		if (width <= 0) width = screenWidth;
		if (height <= 0) height = screenHeight;
		// The -PNG target is a directory, made if missing (a name with no '.' is taken as one).
		if (file.isDirectory() || (!file.exists() && file.getName().indexOf('.') < 0)) {
			file.mkdirs();
			file = new File(file, new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".png");
		}
		final BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		try {
			ImageIO.write(out, "png", file);
			AppUtil.printOpen("PNG", file);
		} catch (IOException e) {
			AppUtil.reportError("PNG", e);
		}
	}
}
