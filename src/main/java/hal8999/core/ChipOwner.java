package hal8999.core;

/**
 * The part a sound chip belongs to. It tells the chip's users the CPU clock that the chip's
 * signals are timed against.
 */
public interface ChipOwner {
    /**
     * CPU clock in Hz.
     */
    int getClockRate();
}
