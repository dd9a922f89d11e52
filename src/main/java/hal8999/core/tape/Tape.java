package hal8999.core.tape;

import java.io.File;

/**
 * A cassette in a tape slot. It is played one sample at a time (read, once per sample of the
 * SoundChannel) and reports its state to the slot through getStatus:
 * <ul>
 * <li>0x01: the counter changed (the slot prints the counter line),</li>
 * <li>0x20: a block starts (the slot prints the block's header),</li>
 * <li>0x80: the end of the tape was reached.</li>
 * </ul>
 * The counter counts seconds of tape.
 */
public abstract class Tape {
    /** Status: counter changed. */
    public static final int COUNTER = 0x01;
    /** Status: start of a block. */
    public static final int BLOCK = 0x20;
    /** Status: end of tape. */
    public static final int END = 0x80;

    /**
     * The file.
     */
    protected final File file;

    /**
     * Samples per second given by read.
     */
    protected final int sampleRate;

    /**
     * Next sample.
     */
    protected long position;

    /**
     * Samples on the tape.
     */
    protected long length;

    /**
     * Status bits not yet taken.
     */
    private int status = COUNTER;

    protected Tape(File file, int sampleRate) {
        this.file = file;
        this.sampleRate = sampleRate;
    }

    /**
     * Sample at a position below length.
     */
    protected abstract int sample(long position);

    /**
     * Next sample: 0 while the signal is low, otherwise the level (0x40 in the low byte for the
     * reader, bits 8 to 15 for the monitor). After the end it stays 0.
     */
    public final int read() {
        if (position >= length) {
            if (position == length) {
                position++;
                status |= END | COUNTER;
            }
            return 0;
        }
        if (position == 0) {
            status |= BLOCK;
        }
        int data = sample(position++);
        if (position % sampleRate == 0) {
            status |= COUNTER;
        }
        return data;
    }

    /**
     * Status bits since the last call.
     */
    public final int getStatus() {
        int s = status;
        status = 0;
        return s;
    }

    public final int getProgress() {
        return length <= 0 ? 0 : (int) (Math.min(position, length) * 100 / length);
    }

    public final int getCounter() {
        return (int) (Math.min(position, length) / sampleRate);
    }

    /**
     * The tape stops: 0 at its start or end, else the negated progress in percent.
     */
    public final int stop() {
        if (position <= 0 || position >= length) {
            return 0;
        }
        return -getProgress();
    }

    public final void rewind() {
        position = 0;
        status |= COUNTER;
    }

    /**
     * Winds to the next block; a tape of one block winds to its end.
     */
    public void seekMarker(int mask) {
        position = length;
        status |= COUNTER;
    }

    /**
     * Winds forward by seconds.
     */
    public final void skip(int seconds) {
        position = Math.min(length, position + (long) seconds * sampleRate);
        status |= COUNTER;
    }

    /**
     * Rereads the file when it has changed (a recording that grew).
     */
    public void refresh() {
    }

    public int getBlockNumber() {
        return 1;
    }

    public String getBlockName() {
        return file.getName();
    }

    public String getKeymapName() {
        return null;
    }

    public String getPanelName() {
        return null;
    }

    public String getComment() {
        return null;
    }

    /**
     * Text beside the counter.
     */
    public String getMessage() {
        return position > length ? "<END> " + file.getName() : file.getName();
    }

    /**
     * Printed when the tape is opened.
     */
    public String getInfo() {
        return file.getName() + " : " + getCounterText(length) + "\n";
    }

    public String[] getTrackInfo() {
        return new String[]{"#001 " + getBlockName() + " " + getCounterText(length)};
    }

    /**
     * Samples as minutes:seconds.
     */
    protected final String getCounterText(long samples) {
        long s = samples / sampleRate;
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }
}
