package hal8999.core;

import hal8999.m80.machine.TapeBs;
import hal8999.m80.ports.ModeControlPort;
import hal8999.m80.ports.PortBase;
import hal8999.panel.Config;

/**
 * The machine's sound source: the speaker line the ports write and the cassette signal. The
 * SoundChannel asks it for one sample at a time (mixMono, or mixLeft then mixRight), so every
 * signal is timed by the CPU cycles the channel renders.
 *
 * <p>This base holds the speaker line (bit 5 of writeControl) and, on BS models, the BS tape's
 * monitor volume. TapeInterface overrides the control and data hooks with the cassette
 * interface: readDataPort then gives one tape sample per call (bits 8 to 15 are the level heard,
 * the low byte is what the CPU reads through readStatus/readControl).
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
     * Last value written by the ports.
     */
    private int control;

    /**
     * Speaker level, from volume 0 to 5.
     */
    private int speakerLevel = 16384 >>> 2;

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
        // The ports reach the chip through their clock field.
        dataPort.clock = this;
    }

    /**
     * CPU clock in Hz.
     */
    public final int getClockRate() {
        return owner.getClockRate();
    }

    /**
     * Port write: bit 5 drives the speaker.
     */
    public void writeControl(int value) {
        control = value;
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
        control = 0;
        latched = 0;
    }

    /**
     * Speaker sample.
     */
    private int speaker() {
        return (control & 0x20) != 0 ? speakerLevel : 0;
    }

    /**
     * One mono sample: speaker and tape monitor.
     */
    public final int mixMono() {
        return speaker() + readDataPort();
    }

    /**
     * Left sample of a frame; the tape advances here.
     */
    public final int mixLeft() {
        return speaker() + readLatched();
    }

    /**
     * Right sample of the same frame.
     */
    public final int mixRight() {
        return speaker() + getLatched();
    }

    /**
     * Volume option: 0 is the speaker, 1 the BS tape monitor. Value 0 mutes, 1 to 5 give 1024 to
     * 16384.
     */
    public void setOption(int offset, int value) {
        switch (offset) {
            case 0:
                speakerLevel = value > 0 ? 16384 >>> (5 - Math.min(5, value)) : 0;
                break;
            case 1:
                if (tapeBs != null) {
                    tapeBs.setVolume(value);
                }
                break;
            default:
                break;
        }
    }

    public String getOptionLabel(int offset) {
        switch (offset) {
            case 0:
                return "Speaker Volume";
            case 1:
                return tapeBs == null || tapeBs.getName2() == null ? null : TapeSlot.toVolumeName(tapeBs.getName2());
            default:
                return null;
        }
    }
}
