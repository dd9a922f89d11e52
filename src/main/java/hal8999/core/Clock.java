package hal8999.core;

/**
 * The CPU clock of a machine, handed to its SoundChip as owner. SoundChannel.attach reads it to
 * time the samples against the CPU cycles.
 */
public final class Clock implements ChipOwner {
    /**
     * CPU clock in Hz.
     */
    private final int rate;

    public Clock(int rate) {
        this.rate = rate;
    }

    public int getClockRate() {
        return rate;
    }
}
