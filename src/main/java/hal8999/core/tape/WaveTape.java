package hal8999.core.tape;

import java.io.File;

/**
 * A recorded signal (WAV or RAW) played at the channel's sample rate: each sample is high or low
 * (with a little hysteresis against noise) and gives the level of table 0 or 0.
 */
final class WaveTape extends Tape {
    /**
     * One entry per source sample: 1 high, 0 low.
     */
    private final byte[] signal;
    private final int sourceRate;
    private final int[][] tables;

    /**
     * @param samples    source samples, signed, full scale 32768
     * @param sourceRate their rate
     */
    WaveTape(File file, int sampleRate, int[][] tables, int[] samples, int sourceRate) {
        super(file, sampleRate);
        this.tables = tables;
        this.sourceRate = sourceRate;
        signal = new byte[samples.length];
        int hysteresis = 32768 / 50;
        byte level = 0;
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] > hysteresis) {
                level = 1;
            } else if (samples[i] < -hysteresis) {
                level = 0;
            }
            signal[i] = level;
        }
        length = (long) samples.length * sampleRate / sourceRate;
    }

    protected int sample(long position) {
        int i = (int) Math.min(signal.length - 1, position * sourceRate / sampleRate);
        if (signal[i] == 0) {
            return 0;
        }
        // The level of the owner's tables (its volume): table 0 is high in its second half.
        return tables[0][tables[0].length * 3 / 4];
    }
}
