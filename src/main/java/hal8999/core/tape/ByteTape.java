package hal8999.core.tape;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A byte file (what Tape85 records) played as a cassette signal: a leader of 1 bits, then each
 * byte as a start bit 0, eight data bits from bit 0 and two stop bits 1, then a short trailer.
 * A 0 bit is cyclesPerBit cycles of table 0 (the low tone), a 1 bit the same of table 1.
 */
final class ByteTape extends Tape {
    /** Bits of leader and of trailer. */
    private static final int LEADER = 300, TRAILER = 30;

    private final int[][] tables;
    private final int cycles;
    private final int bitLength;
    private byte[] data;

    ByteTape(File file, int sampleRate, int[][] tables, int cycles) throws IOException {
        super(file, sampleRate);
        this.tables = tables;
        this.cycles = cycles;
        this.bitLength = tables[0].length * cycles;
        load();
    }

    private void load() throws IOException {
        data = Files.readAllBytes(file.toPath());
        length = (long) (LEADER + data.length * 11 + TRAILER) * bitLength;
    }

    /**
     * Bit k of the signal.
     */
    private int bit(long k) {
        k -= LEADER;
        if (k < 0 || k >= data.length * 11L) {
            return 1;
        }
        int b = (int) (k % 11);
        if (b == 0) {
            return 0;
        }
        if (b > 8) {
            return 1;
        }
        return (data[(int) (k / 11)] >> (b - 1)) & 1;
    }

    protected int sample(long position) {
        int[] table = tables[bit(position / bitLength)];
        return table[(int) (position % bitLength % table.length)];
    }

    public void refresh() {
        if (file.length() != data.length) {
            try {
                load();
            } catch (IOException e) {
                // the tape keeps what it had
            }
        }
    }

    public String getInfo() {
        return file.getName() + " : " + data.length + " bytes, " + getCounterText(length) + "\n";
    }

    public String[] getTrackInfo() {
        return new String[]{"#001 " + getBlockName() + " " + data.length + " bytes " + getCounterText(length)};
    }
}
