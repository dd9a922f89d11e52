package hal8999.core.wave;

/**
 * One-cycle tone tables of the cassette signal. The owner fills them (with the square wave of its
 * output level), and a tape plays the bits out of them sample by sample.
 */
public final class WaveTables {
    private WaveTables() {
    }

    /**
     * Builds the six tables for three tones, each given as samples per cycle of the tone (low,
     * middle, high: for example 40, 20 and 10 at 48000 Hz with 1200, 2400 and 4800 Hz).
     * <ul>
     * <li>0: one cycle of the low tone (a 0 bit),</li>
     * <li>1: two cycles of the middle tone over the same length (a 1 bit),</li>
     * <li>2, 3: one cycle of the middle tone (0 bits at twice the speed),</li>
     * <li>4: two cycles of the high tone over the same length (1 bits at twice the speed),</li>
     * <li>5: one cycle of the high tone.</li>
     * </ul>
     */
    public static int[][] build(int low, int middle, int high) {
        return new int[][]{new int[low], new int[low], new int[middle], new int[middle], new int[middle], new int[high]};
    }

    /**
     * Cycles of the low tone that make one bit at the given speed: 4 at speed 1 (300 baud), 1 at
     * speed 4 (1200 baud).
     */
    public static int cyclesPerBit(int speed) {
        return Math.max(1, 4 / Math.max(1, speed));
    }
}
