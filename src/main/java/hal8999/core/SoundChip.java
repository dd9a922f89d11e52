package hal8999.core;

import hal8999.m80.machine.TapeBs;
import hal8999.m80.ports.ModeControlPort;
import hal8999.m80.ports.PortBase;
import hal8999.panel.Config;

/**
 * The machine's sound source: the cassette signal. The SoundChannel asks it for one sample at a
 * time (mixMono, or mixLeft then mixRight), so every signal is timed by the CPU cycles the
 * channel renders.
 *
 * <p>This base is silent and holds, on BS models, the BS tape's monitor volume. TapeInterface
 * overrides the control and data hooks with the cassette interface: readDataPort then gives one
 * tape sample per call (bits 8 to 15 are the level heard, the low byte is what the CPU reads
 * through readStatus/readControl).
 */
public class SoundChip {
    /**
     * The owner, whose clock times the samples.
     */
    protected final ChipOwner owner;

    /**
     * BS tape slot, or null.
     */
    protected final TapeBs tapeBs;

    /**
     * Sample kept by readLatched for getLatched.
     */
    private int latched;

    public SoundChip(Config config, PortBase dataPort, ChipOwner owner) {
        this(config, dataPort, null, owner, null);
    }

    public SoundChip(Config config, PortBase dataPort, ModeControlPort modePort, ChipOwner owner, TapeBs tapeBs) {
        this.owner = owner;
        this.tapeBs = tapeBs;
        // The ports reach the chip through their soundChip field.
        dataPort.soundChip = this;
    }

    /**
     * CPU clock in Hz.
     */
    public final int getClockRate() {
        return owner.getClockRate();
    }

    /**
     * Port write; nothing here.
     */
    public void writeControl(int value) {
    }

    /**
     * Port read: the cassette input bit (0x40 while the signal is high).
     */
    public int readControl() {
        return readStatus();
    }

    /**
     * Cassette input bits latched by the last sample; none here.
     */
    public int readStatus() {
        return 0;
    }

    /**
     * One sample of the cassette side; none here.
     */
    public int readDataPort() {
        return 0;
    }

    /**
     * Same as readDataPort, but keeps the sample for getLatched.
     */
    public int readLatched() {
        return (latched = readDataPort());
    }

    /**
     * The sample readLatched kept.
     */
    public int getLatched() {
        return latched;
    }

    public void reset() {
        latched = 0;
    }

    /**
     * One mono sample: the tape monitor.
     */
    public final int mixMono() {
        return readDataPort();
    }

    /**
     * Left sample of a frame; the tape advances here.
     */
    public final int mixLeft() {
        return readLatched();
    }

    /**
     * Right sample of the same frame.
     */
    public final int mixRight() {
        return getLatched();
    }

    /**
     * Volume option: 1 is the BS tape monitor; there is no other here.
     */
    public void setOption(int offset, int value) {
        if (offset == 1 && tapeBs != null) {
            tapeBs.setVolume(value);
        }
    }

    public String getOptionLabel(int offset) {
        return offset != 1 || tapeBs == null || tapeBs.getName2() == null ? null : TapeSlot.toVolumeName(tapeBs.getName2());
    }
}
