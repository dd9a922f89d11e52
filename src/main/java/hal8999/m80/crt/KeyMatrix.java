/*
 * Drives a multiplexed seven-segment display of five or six digits and feeds it to an
 * EmulatorConsole sink. Patterns arrive through selectDigit, setInverted or setSize and are
 * latched per digit by writeFlags or setColumns. tick, once per cycleLength cycles, ORs one
 * digit's masked latch into pending, moving round-robin. Every 32 steps after attach it passes a
 * rotating page index to the sink and clears pending. attach must come before tick, reset or
 * rewind, which call the sink without checks.
 */
package hal8999.m80.crt;

import hal8999.core.EmulatorConsole;
import hal8999.core.Peripheral;
import hal8999.panel.Config;

import java.util.Arrays;

public final class KeyMatrix extends Peripheral implements EmulatorConsole
{
    // seven-segment patterns for the hex digits 0-F
    private static final int[] SEGMENTS = {63, 6, 91, 79, 102, 109, 125, 7, 127, 103, 119, 124, 57, 94, 121, 113};
    /**
     * pos is the next digit to scan; frameCount counts scan steps up to frameLimit, which stays 0
     * before attach.
     */
    private int pos, flag, dataValue, cycleRemaining, cycleLength, frameCount, frameLimit, pageIndex, stageCount;
    /**
     * pending gathers, per digit, every pattern scanned since the last flush. It is only filled in
     * place, so the array handed to indexOf is never replaced.
     */
    private int[] pending, outputLatch, latchedValues, outputMask;
    private EmulatorConsole sink;
    private boolean attached, passThrough;

    public KeyMatrix(final Config config)
    {
        this.stageCount = (config.isMp80 ? 5 : 6);
        this.outputLatch = new int[this.stageCount];
        this.outputMask = new int[this.stageCount];
        this.pending = new int[this.stageCount];
        if (config.isMp80) {
            this.latchedValues = new int[this.stageCount];
            // Starts with the patterns for hex digits 8, 9, 2, 1 and F.
            this.outputLatch[0] = SEGMENTS[8];
            this.outputLatch[1] = SEGMENTS[9];
            this.outputLatch[2] = SEGMENTS[2];
            this.outputLatch[3] = SEGMENTS[1];
            this.outputLatch[4] = SEGMENTS[15];
            // 81920 equals setRate(20). In other configurations cycleLength stays 0 until setRate,
            // and tick then steps on every call.
            this.cycleLength = 81920;
        }
        else if (config.isMitec85a) {
            this.latchedValues = new int[this.stageCount];
            // Latches are cleared at every flush, so a digit shows only if rewritten within each
            // period.
            this.passThrough = true;
            this.cycleLength = 81920;
        }
        Arrays.fill(this.outputMask, 255);
        this.cycleRemaining = 0;
    }
    
    @Override
    public final void reset() {
        Arrays.fill(this.pending, 0);
        this.sink.setLevel(0);
    }
    
    @Override
    public final void exit() {
        if (this.sink == null) {
            return;
        }
        this.sink.exit();
        this.sink = null;
    }
    
    @Override
    public final void attach(final EmulatorConsole newSink, final boolean forceRefresh) {
        if (!this.attached) {
            // frameLimit 31 means a flush every 32 steps. A different sink also gets step; the
            // same sink gets step only on forceRefresh.
            newSink.indexOf(this.pending);
            this.frameLimit = 31;
            this.sink = newSink;
            this.attached = true;
            return;
        }
        if (newSink != this.sink) {
            newSink.indexOf(this.pending);
            this.frameLimit = 31;
            newSink.step();
            this.sink = newSink;
            return;
        }
        if (forceRefresh) {
            newSink.step();
        }
    }
    
    @Override
    public final void selectDigit(final int index) {
        // Only the low nibble counts, so 0x1A shows A.
        this.dataValue = SEGMENTS[index & 0xF];
    }
    
    @Override
    public final void writeFlags(final int data) {
        // Bits 7 to 3 serve digits 0 to 4. While a bit is low the digit's latch takes dataValue,
        // and when it rises the latched value is shown: 0x7F then 0xFF latches and then shows
        // digit 0.
        final int changed = this.flag ^ data;
        if ((data & 0x80) == 0x0) {
            this.latchedValues[0] = this.dataValue;
        }
        else if ((changed & 0x80) != 0x0) {
            this.outputLatch[0] = this.latchedValues[0];
        }
        if ((data & 0x40) == 0x0) {
            this.latchedValues[1] = this.dataValue;
        }
        else if ((changed & 0x40) != 0x0) {
            this.outputLatch[1] = this.latchedValues[1];
        }
        if ((data & 0x20) == 0x0) {
            this.latchedValues[2] = this.dataValue;
        }
        else if ((changed & 0x20) != 0x0) {
            this.outputLatch[2] = this.latchedValues[2];
        }
        if ((data & 0x10) == 0x0) {
            this.latchedValues[3] = this.dataValue;
        }
        else if ((changed & 0x10) != 0x0) {
            this.outputLatch[3] = this.latchedValues[3];
        }
        if ((data & 0x8) == 0x0) {
            this.latchedValues[4] = this.dataValue;
        }
        else if ((changed & 0x8) != 0x0) {
            this.outputLatch[4] = this.latchedValues[4];
        }
        this.flag = data;
    }
    
    @Override
    public final void setInverted(final int data) {
        // Inverts all 32 bits, so 0x06 becomes 0xFFFFFFF9; the output mask later keeps only the
        // allowed bits.
        this.dataValue = ~data;
    }
    
    @Override
    public final void setColumns(final int columnMask) {
        // Bit 0 serves digit 5 and bit 5 digit 0, so 0x21 touches digits 5 and 0. A set bit ORs
        // dataValue into the latch only for digits with nothing pending this period.
        this.flag = columnMask;
        int bits = columnMask;
        for (int i = 0; i < 6; ++i) {
            final int index = 5 - i;
            if (this.pending[index] == 0) {
                this.outputLatch[index] = (this.latchedValues[index] |= (((bits & 0x1) == 0x1) ? this.dataValue : 0));
            }
            bits >>>= 1;
        }
    }
    
    @Override
    public final int tick(final int cycles) {
        // Overshoot carries, but cycleLength is added once per call, so a call spanning several
        // periods steps only one digit.
        if ((this.cycleRemaining -= cycles) > 0) {
            return cycles;
        }
        this.cycleRemaining += this.cycleLength;
        this.pending[this.pos] |= (this.outputLatch[this.pos] & this.outputMask[this.pos]);
        this.pos = (this.pos + 1) % this.stageCount;
        // With 81920-cycle steps, a flush comes every 32 * 81920 = 2,621,440 cycles.
        if (this.frameCount == this.frameLimit) {
            this.sink.setLevel(this.pageIndex);
            if (this.passThrough) {
                Arrays.fill(this.latchedValues, 0);
                Arrays.fill(this.outputLatch, 0);
            }
            Arrays.fill(this.pending, 0);
            this.frameCount = 0;
            this.pageIndex = (this.pageIndex + 1) % this.stageCount;
        }
        else {
            ++this.frameCount;
        }
        return cycles;
    }
    
    @Override
    public final void rewind() {
        for (int i = 0; i < this.stageCount; ++i) {
            // Rebuilds pending from the current latches before pausing the sink.
            this.pending[i] = (this.outputLatch[i] & this.outputMask[i]);
        }
        this.sink.pause();
    }
    
    @Override
    public final void setRate(final int rate) {
        // Low 5 bits times 4096: rate 20 gives 81920 and rate 0 gives 0.
        this.cycleLength = (rate & 0x1F) << 12;
    }
    
    @Override
    public final void setScale(final int mask) {
        Arrays.fill(this.outputMask, mask);
    }
    
    @Override
    public final void setSize(final int row, final int mask) {
        // Rows 0 to 5 map to digits 5 to 0 with the low 8 bits inverted, so row 0 with mask 0xF0
        // sets digit 5 to 0x0F; rows above 5 are ignored.
        if (row > 5) {
            return;
        }
        this.outputLatch[5 - row] = (mask ^ 0xFF);
    }
}
