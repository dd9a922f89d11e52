/*
 * Emulates a character-mapped video generator. The constructor reads font bytes from a configured
 * file, and tick, fed CPU cycle counts, walks 192 visible scanlines of 32 cells each, fetching
 * character codes from a 512-byte region at 0x5C00 of the shared memory array in step with the
 * beam. Each finished line is expanded through the active 12-colour palette into a 256x192 frame
 * buffer, and only cells whose packed value differs from lineCache are redrawn and reported to the
 * display. read and writeMemory pass CPU accesses through and, during a line fetch, queue them so
 * tick can overwrite fetched cells with the accessed byte. attachDisplay must run before tick,
 * which uses frameBuffer and display without checks.
 */
package hal8999.m80.crt;

import hal8999.core.EmulatorConsole;
import hal8999.core.OptionFactory;
import hal8999.panel.Config;
import hal8999.terminal.AppUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class CrtController extends OptionFactory
{
    private static final String[] labels = {"CRT:1", "未使用"};
    /**
     * Default colours for palette indices 0 to 11, handed to loadPalette; a packed cell takes its
     * foreground index from bits 12-15 and its background index from bits 8-11.
     */
    private static final int[] palette = {0xFF000000, 0xFF00FF00, 0xFFFFFF00, 0xFF0000FF, 0xFFFF0000, 0xFFFFFFA5, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFA500, 0xFF007F00, 0xFF7F5200, 0xFF404040};
    /**
     * lineCache keeps the last packed value drawn for each of the 6144 cells (32 per line times
     * 192 lines), and -1 forces a redraw; pixelLine gathers the 32 packed cells of the line being
     * fetched.
     */
    private int[] lineCache, frameBuffer, pixelLine = new int[32], fontRom, memory;
    /**
     * pixelIndex is the next cell to fetch on the current line and is 32 while no fetch is
     * running; nextLineCycle is the cycle at which scanLine starts, and memPointer is the address
     * of its next character code.
     */
    private int defaultColor, colorNormal, colorAlt, statusValue, cycleCounter, nextLineCycle, scanLine, rowInLine, memPointer = 0x5C00, pendingAccesses, noise, lastByte, pixelIndex = 32, lineStep, attrBits;
    private final int frameCycles, fetchCycles, lineCycles[], fetchedCells[], fetchColumn[];
    private int[][] paletteTables;
    private int[] activePalette;
    private boolean attached;
    private EmulatorConsole display;
    
    public CrtController(final Config config, final int[] memory)
    {
        this.memory = memory;
        this.paletteTables = new int[2][];
        this.paletteTables[0] = new int[12];
        this.noise = config.noiseEnabled ? 1 : 0;
        this.lineCache = new int[6144];
        this.fontRom = new int[960];
        final String name = config.entries[11];
        final long offset = config.offsets[11];
        final String tag = "CRTC[" + "FONT" + "]";
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(name));
            // Skips one byte per read; at end of file read returns -1, so any missing font byte
            // becomes 255 after masking.
            for (long skipped = 0L; skipped < offset; ++skipped) {
                stream.read();
            }
            // 960 bytes are 80 glyphs of 12 rows, but only the first 768 (64 glyphs) survive,
            // because the loop below overwrites 768 to 959.
            for (int i = 0; i < this.fontRom.length; ++i) {
                this.fontRom[i] = (stream.read() & 0xFF);
            }
        }
        catch (IOException ex) {
            // On an IOException the unread entries stay 0 and construction goes on.
            AppUtil.logError(tag, ex);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex2) {
                    AppUtil.logWarning(tag, ex2);
                }
            }
        }
        // 2x2 block glyphs: bits 3/2 fill the upper half, bits 1/0 the lower half
        for (int i = 0; i < 16; ++i) {
            // For i = 9 (binary 1001), top is 240 (left four pixels) and bottom is 15 (right four
            // pixels), stored at fontRom 876 to 887.
            final int top = (((i & 0x8) == 0x0) ? 0 : 240) | (((i & 0x4) == 0x0) ? 0 : 15);
            final int base = 768 + i * 12;
            this.fontRom[base + 5] = this.fontRom[base + 4] = this.fontRom[base + 3] = this.fontRom[base + 2] = this.fontRom[base + 1] = this.fontRom[base] = top;
            final int bottom = (((i & 0x2) == 0x0) ? 0 : 240) | (((i & 0x1) == 0x0) ? 0 : 15);
            this.fontRom[base + 11] = this.fontRom[base + 10] = this.fontRom[base + 9] = this.fontRom[base + 8] = this.fontRom[base + 7] = this.fontRom[base + 6] = bottom;
        }
        // The palette is loaded first so colorNormal is set; refresh then only clears lineCache,
        // since no display is attached yet.
        this.resolveFile(0, config.crtFiles[0]);
        this.refresh();
        this.lineCycles = new int[263];
        final float cpuHz = config.clockRate << 6;
        final float cyclesPerLine = cpuHz / 15750.0f;
        for (int line = 0; line < 262; ++line) {
            this.lineCycles[line] = (int)(cyclesPerLine * line + 0.5);
        }
        // Entry 262 and frameCycles hold the length of a whole 262-line frame, 66540 cycles in
        // the example above.
        this.lineCycles[262] = (this.frameCycles = (int)(cyclesPerLine * 524.0f * 0.5 + 0.5));
        // The 32 cells of a line are fetched over 36 microseconds: 144 cycles at 4 MHz, one cell
        // per 4.5 cycles.
        this.fetchCycles = (int)(cpuHz * 36.0f / 1000000.0f);
        // Indexed by cycles elapsed since line start, so one tick must never overshoot a line
        // start by fetchCycles + 5120 or more.
        this.fetchedCells = new int[this.fetchCycles + 5120];
        this.fetchColumn = new int[this.fetchedCells.length];
        for (int i = 0; i < this.fetchedCells.length; ++i) {
            // With fetchCycles 144, cycle 4 gives -1, cycle 9 gives 1 and cycle 149 gives 32.
            // fetchedCells counts the cells fetched so far, capped at 32. fetchColumn is the column
            // in progress, and 32 means none.
            final int stop = (i << 5) / this.fetchCycles - 1;
            this.fetchedCells[i] = ((stop <= 32) ? stop : 32);
            this.fetchColumn[i] = ((stop == -1) ? 32 : stop);
        }
        int runColumn = 31;
        int plateauLength = 0;
        // In any run of more than 128 equal columns, only the 128 highest indices keep their
        // column. Lower ones become 32, which the access overlay ignores. Such runs occur only
        // when fetchCycles exceeds 4096.
        for (int i = this.fetchColumn.length - 1; i >= 0; --i) {
            final int column;
            if ((column = this.fetchColumn[i]) == -1) {
                continue;
            }
            if (column != runColumn) {
                runColumn = column;
                plateauLength = 1;
            }
            else if (++plateauLength > 128) {
                this.fetchColumn[i] = 32;
            }
        }
    }
    
    @Override
    public final void refresh() {
        if (this.attached) {
            this.display.setMode(this.colorNormal);
        }
        this.invalidateLineCache();
    }
    
    @Override
    public final void exit() {
        if (this.display == null) {
            return;
        }
        this.display.getStatus();
        this.display = null;
    }
    
    @Override
    public final void attachDisplay(final EmulatorConsole display) {
        if (!this.attached) {
            this.frameBuffer = new int[49152];
            display.setValues(this.frameBuffer, this.colorNormal);
            this.display = display;
            this.attached = true;
        }
        else if (display != this.display) {
            display.setValuesFlagged(this.frameBuffer, this.colorNormal, false);
            this.display = display;
        }
        this.invalidateLineCache();
    }
    
    private void invalidateLineCache() {
        Arrays.fill(this.lineCache, -1);
    }
    
    @Override
    public final void setMode(final int mode) {
        // Bits 6 and 5 choose the foreground and background indices for text cells: 0x1900 is 1 on
        // 9, 0x8A00 is 8 on 10, 0x9100 is 9 on 1, and 0xA800 is 10 on 8. Only cells fetched
        // afterwards use the new value.
        this.attrBits = (((mode & 0x40) == 0x0) ? (((mode & 0x20) == 0x0) ? 6400 : 35328) : (((mode & 0x20) == 0x0) ? 37120 : 43008));
    }
    
    @Override
    public final int getStatusValue() {
        return this.statusValue;
    }
    
    @Override
    public final int read(final int address) {
        // While a line is being fetched, a CPU access is counted only when noise is 1.
        // lastByte keeps the value for the overlay.
        if (this.pixelIndex < 32) {
            this.pendingAccesses += this.noise;
        }
        return this.lastByte = this.memory[address];
    }
    
    @Override
    public final void writeMemory(final int address, final int value) {
        // Counted like read; the written value becomes lastByte for the overlay.
        if (this.pixelIndex < 32) {
            this.pendingAccesses += this.noise;
        }
        this.memory[address] = value;
        this.lastByte = value;
    }
    
    @Override
    public final int tick(final int cycles) {
        // cycleCounter counts from frame start, and nothing happens until it reaches the start of
        // the current scanline. A line that finishes in this call does not begin the next one
        // until a later tick.
        if ((this.cycleCounter += cycles) < this.nextLineCycle) {
            return cycles;
        }
        if (this.scanLine < 192) {
            if (this.statusValue == 0) {
                this.statusValue = 128;
            }
            if (this.pixelIndex == 32) {
                this.pixelIndex = 0;
            }
            // Cycles since line start set how many cells should exist by now. With fetchCycles
            // 144, elapsed 40 gives (1280 / 144) - 1 = 7, so cells 0 to 6 are fetched.
            final int elapsed = this.cycleCounter - this.nextLineCycle;
            final int fetchLimit = this.fetchedCells[elapsed];
            while (this.pixelIndex < fetchLimit) {
                final int code = this.memory[this.memPointer++];
                // With bit 7 clear the code is a text glyph (code & 0x3F) in the mode colours.
                // With bit 7 set it is a block glyph with foreground (code & 0x70) / 16 + 1 on
                // background 0, so 0xA5 is block 5 (right half) in index 3.
                if ((code & 0x80) == 0x0) {
                    this.pixelLine[this.pixelIndex++] = ((this.fontRom[(code & 0x3F) * 12 + this.rowInLine]) | this.attrBits);
                }
                else {
                    this.pixelLine[this.pixelIndex++] = (this.fontRom[(code & 0xF) * 12 + 768 + this.rowInLine] | ((code & 0x70) + 16 << 8));
                }
            }
            // CPU accesses during the visible part of the line overwrite the cell being fetched
            int pos = elapsed - cycles;
            if (this.pendingAccesses > 0) {
                if ((this.lastByte & 0x80) == 0x0) {
                    final int bitmap = (this.lastByte & 0x3F) * 12 + this.rowInLine;
                    do {
                        int column;
                        if ((column = this.fetchColumn[pos]) < this.pixelIndex) {
                            this.pixelLine[column] = (this.fontRom[bitmap] | this.attrBits);
                        }
                        pos += this.lineStep;
                    } while (--this.pendingAccesses > 0);
                }
                else {
                    final int bitmap = (this.lastByte & 0xF) * 12 + 768 + this.rowInLine;
                    final int colorBits = (this.lastByte & 0x70) + 16 << 8;
                    do {
                        int column;
                        if ((column = this.fetchColumn[pos]) < this.pixelIndex) {
                            this.pixelLine[column] = (this.fontRom[bitmap] | colorBits);
                        }
                        pos += this.lineStep;
                    } while (--this.pendingAccesses > 0);
                }
            }
            // Line not fully fetched yet; later ticks fetch the remaining cells.
            if (this.pixelIndex < 32) {
                return cycles;
            }
            if (this.scanLine == 0) {
                this.display.reset2();
            }
            // 256 pixels per scanline; pixelOffset >>> 3 is the cell number scanLine * 32 + cell.
            int pixelOffset = this.scanLine << 8;
            for (int cell = 0; cell < 32; ++cell) {
                final int cellPixels;
                // An unchanged cell writes no pixels and sends no setPair.
                if ((cellPixels = this.pixelLine[cell]) == this.lineCache[pixelOffset >>> 3]) {
                    pixelOffset += 8;
                }
                else {
                    // Bit 7 of the glyph row is the leftmost pixel; set bits take the foreground
                    // colour and clear bits the background colour.
                    final int hi = this.activePalette[cellPixels >>> 12];
                    final int lo = this.activePalette[cellPixels >>> 8 & 0xF];
                    this.frameBuffer[pixelOffset] = ((cellPixels & 0x80) == 0x0) ? lo : hi;
                    this.frameBuffer[pixelOffset + 1] = ((cellPixels & 0x40) == 0x0) ? lo : hi;
                    this.frameBuffer[pixelOffset + 2] = ((cellPixels & 0x20) == 0x0) ? lo : hi;
                    this.frameBuffer[pixelOffset + 3] = ((cellPixels & 0x10) == 0x0) ? lo : hi;
                    this.frameBuffer[pixelOffset + 4] = ((cellPixels & 0x8) == 0x0) ? lo : hi;
                    this.frameBuffer[pixelOffset + 5] = ((cellPixels & 0x4) == 0x0) ? lo : hi;
                    this.frameBuffer[pixelOffset + 6] = ((cellPixels & 0x2) == 0x0) ? lo : hi;
                    this.frameBuffer[pixelOffset + 7] = ((cellPixels & 0x1) == 0x0) ? lo : hi;
                    this.display.setPair(cell << 3, this.scanLine);
                    this.lineCache[pixelOffset >>> 3] = cellPixels;
                    pixelOffset += 8;
                }
            }
            this.nextLineCycle = this.lineCycles[++this.scanLine];
            this.rowInLine = this.scanLine % 12;
            this.memPointer = (0x5C00 | this.scanLine / 12 << 5);
        }
        else {
            this.display.setLevel(this.defaultColor);
            this.statusValue = 0;
            this.nextLineCycle = 0;
            this.scanLine = 0;
            this.cycleCounter -= this.frameCycles;
            this.rowInLine = 0;
            this.memPointer = 23552;
        }
        return cycles;
    }
    
    @Override
    public final File resolveFile(final int paletteIndex, final File file) {
        // paletteIndex must be 0 or 1, matching labels and paletteTables. The chosen table becomes
        // active, its entries 0 and 11 become the two reported colours, and the cleared cache
        // repaints all cells.
        if (this.paletteTables[paletteIndex] == null) {
            this.paletteTables[paletteIndex] = new int[CrtController.palette.length];
        }
        final File returned = this.loadPalette(CrtController.labels[paletteIndex], paletteIndex, file, CrtController.palette);
        this.activePalette = ((this.paletteTables[paletteIndex] == null) ? this.paletteTables[0] : this.paletteTables[paletteIndex]);
        this.colorNormal = this.activePalette[0];
        this.colorAlt = this.activePalette[11];
        this.defaultColor = this.colorNormal;
        this.invalidateLineCache();
        return returned;
    }
    
    @Override
    protected final void setPaletteColor(final int paletteIndex, final int colorIndex, final int rgb) {
        // colorIndex must stay below 12, the table length.
        this.paletteTables[paletteIndex][colorIndex] = rgb;
    }
    
    @Override
    public final int getIndex(final boolean normal) {
        // Returns a colour value: palette entry 0 when normal, else entry 11.
        return normal ? this.colorNormal : this.colorAlt;
    }
    
    @Override
    public final boolean toggleNoise() {
        // Flips between 0 and 1 and reports whether access counting is now on.
        if ((this.noise ^= 0x1) == 1) {
            return true;
        }
        return false;
    }
    
    @Override
    public final void setLineShift(final int shift) {
        // Cycles between queued accesses in the overlay: shift 1 gives 160 and shift -1 gives 640.
        // It is 0 before the first call, which stacks every access on one position.
        if (shift < 0) {
            this.lineStep = 320 << -shift;
        }
        else {
            this.lineStep = (320 >>> shift);
        }
    }
    
    @Override
    public final void saveScreen(final File source) {
        // Without an attached display there is nothing to save.
        if (!this.attached) {
            return;
        }
        this.display.saveImage(source);
    }
    
    @Override
    public final void saveScreen(final File source, final int width, final int height) {
        if (!this.attached) {
            return;
        }
        this.display.saveImage(source, width, height);
    }
    
    @Override
    public final String getLabel() {
        return "MY BASIC 4000";
    }
}
