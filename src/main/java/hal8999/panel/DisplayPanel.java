/*
 * Sets up a fixed 320 by 76 pixel digit display for one of four panel layouts picked from the
 * configuration, by filling in the geometry, color and glyph fields inherited from BaseDisplay.
 * Steps run in a set order: layout, digit geometry, a solid background, component sizing, then the
 * glyph image, whose sheet sizes come from digitWidth and digitHeight already set. The filter
 * setting then picks the active sheet, and the LED mask is applied last.
 */
package hal8999.panel;

import app.ui.BaseDisplay;
import hal8999.terminal.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

public final class DisplayPanel extends BaseDisplay {

	private static final String[] IMAGE_PATHS = {
		"/res/display/fnd357.png",
		"/res/display/sn713a.png",
		"/res/display/sn716b.png",
		"/res/display/tr324.png"
	};
	/**
	 * Left x of each digit cell per layout; the first layout has five digits and the others six,
	 * and each digit spans 32 pixels, so in layout 1 the digit at 207 ends at 239.
	 */
	private static final int[][] digitPositions = {
		{
			136, 168, 200, 232, 264
		},
		{
			 43,  81, 119, 157, 207, 245
		},
		{
			 43,  81, 119, 157, 207, 245
		},
		{
			 78, 110, 144, 176, 214, 246
		}
	};
	private static final Color[] panelColors = {
		Emulator.FND_COLOR,
		Emulator.SN713A_COLOR,
		Emulator.PANEL_COLOR,
		Emulator.PANEL_COLOR
	};
	private static final Color[][] segmentColors = {
		{
			Emulator.FND_COLOR, Emulator.FND_COLOR
		},
		{
			Emulator.PANEL_COLOR, Emulator.SN713A_SEGMENT_COLOR
		},
		{
			Emulator.PANEL_COLOR, Emulator.SN716B_SEGMENT_COLOR
		},
		{
			Emulator.PANEL_COLOR, Emulator.PANEL_COLOR
		}
	};


	public DisplayPanel(Config config) {
		// The first true flag wins in the order below; any other model, including one with only
		// isMp85mkII set, gets layout 3.
		int layout;
		if (config.isMp80) {
			layout = 0;
		} else if (config.isMitec85a) {
			layout = 1;
		} else if (config.isMp85) {
			layout = 2;
		} else {
			layout = 3;
		}

		// The area runs from 3 pixels inside the first digit to 3 pixels inside the
		// last digit's right edge. For layout 0, x1 = 139 and w = 264+32-136-6 = 154.
		final int x1 = digitPositions[layout][0] + 3;
		final int w = digitPositions[layout][digitPositions[layout].length - 1] + 32 - digitPositions[layout][0] - 3 - 3;
		final int[] digitPos = digitPositions[layout];
		final int[] digitTops = new int[digitPos.length];
		Arrays.fill(digitTops, 15);
		final Color panelColor = panelColors[layout];
		final Color[] colors = segmentColors[layout];
		// The single area spans y 16 to 62, one pixel inside the digit cells at y 15 to 63.
		final int[][] areas = {
			{
				x1, 16, w, 46
			}
		};

		width = 320;
		height = 76;
		digitWidth = 32;
		digitHeight = 48;
		digitX = digitPos;
		digitY = digitTops;
		digitCount = digitPos.length;
		// 512 glyphs fill a sheet of 32 columns by 16 rows.
		glyphCount = 512;
		digitRight = new int[digitCount];
		digitBottom = new int[digitCount];
		for (int i = 0; i < digitCount; i++) {
			digitRight[i] = digitPos[i] + 32;
			digitBottom[i] = digitTops[i] + 48;
		}
		displayAreas = areas;
		digitColors = colors;

		background = new BufferedImage(320, 76, BufferedImage.TYPE_INT_RGB);
		final Graphics g = background.getGraphics();
		g.setColor(panelColor);
		g.fillRect(0, 0, 320, 76);
		g.dispose();

		final Dimension size = new Dimension(320, 76);
		setMaximumSize(size);
		setMinimumSize(size);
		setPreferredSize(size);
		setOpaque(true);
		setDoubleBuffered(false);
		enableInputMethods(false);

		shownGlyphs = new int[digitCount];
		// Every digit starts at -1, a value outside the glyph range 0 to 511.
		Arrays.fill(shownGlyphs, -1);

		// A custom display image is used only if it names an existing file
		final String imagePath = config.ledName;
		final Toolkit tk = Toolkit.getDefaultToolkit();
		File file = null;
		// A null path leaves file null and so also selects the bundled image for the layout.
		if (imagePath != null && (!(file = new File(imagePath)).exists() || !file.isFile())) {
			file = null;
		}
		Image image;
		if (file == null) {
			image = SwingUtil.waitForImage(tk.getImage(getClass().getResource(IMAGE_PATHS[layout])), this);
		} else {
			image = SwingUtil.loadImage(imagePath, this);
		}

		// Two glyph sheets of 32 x 16 digits, taken from the image rows at 0 and at digitHeight
		glyphSheets = new BufferedImage[2];
		// Each sheet is 1024 by 768 pixels: 32 cells of width 32 across and 16 cells of height 48
		// down.
		glyphSheets[0] = new BufferedImage(digitWidth << 5, digitHeight << 4, BufferedImage.TYPE_INT_ARGB);
		glyphSheets[1] = new BufferedImage(digitWidth << 5, digitHeight << 4, BufferedImage.TYPE_INT_ARGB);
		loadGlyphs(glyphSheets[0], image, 0);
		loadGlyphs(glyphSheets[1], image, digitHeight);

		// Layouts 0 and 1 use one extraction range and layouts 2 and 3 the other, but layout 3
		// takes it only with isMp85mkII set; other layout 3 models extract nothing.
		if (!config.isMp80 && !config.isMitec85a) {
			if (config.isMp85 || config.isMp85mkII) {
				extractGlyphs(image, 12, 63);
			}
		} else {
			extractGlyphs(image, 0, 3);
		}

		altGlyphs = config.filterEnabled;
		// altGlyphs true selects the sheet cut from the image rows starting at digitHeight.
		glyphSheet = glyphSheets[altGlyphs ? 1 : 0];
		applyLedMask(config.ledBoard.current);
	}
}
