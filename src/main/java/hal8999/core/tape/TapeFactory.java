package hal8999.core.tape;

import hal8999.core.wave.WaveTables;
import hal8999.terminal.TapeException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Opens a tape file by its kind: a WAV file (RIFF header, 8 or 16 bit PCM), a RAW file (8 bit
 * unsigned samples at the channel's rate), anything else as a byte file.
 */
public final class TapeFactory {
    /**
     * Samples per second of the sound channel, which reads the tapes.
     */
    private static int sampleRate = 48000;

    private TapeFactory() {
    }

    public static void setSampleRate(int rate) {
        if (rate > 0) {
            sampleRate = rate;
        }
    }

    /**
     * Opens a tape with default tone tables (1200 and 2400 Hz, full level).
     */
    public static Tape open(File file, int modifiers, String config) throws TapeException {
        int low = Math.round(sampleRate / 1200f);
        int[][] tables = WaveTables.build(low, low / 2, low / 4);
        for (int r = 0; r < tables.length; r++) {
            // Low for the first half of each cycle, high for the second; tables 1 and 4 hold two.
            int periods = (r == 1 || r == 4) ? 2 : 1;
            for (int n = 0; n < tables[r].length; n++) {
                tables[r][n] = (n * 2 * periods / tables[r].length) % 2 == 1 ? 0x4040 : 0;
            }
        }
        return openWithTracks(file, modifiers, 0, config, 1, tables, 0);
    }

    /**
     * Opens a tape that plays through the owner's tone tables (WaveTables.build).
     *
     * @param modifiers option (unused)
     * @param block     block mask (unused)
     * @param config    config name (unused)
     * @param speed     bit speed, see WaveTables.cyclesPerBit
     * @param tables    the owner's tone tables
     * @param track     first track (unused)
     */
    public static Tape openWithTracks(File file, int modifiers, int block, String config, int speed, int[][] tables, int track) throws TapeException {
        String name = file.getName().toUpperCase();
        try {
            if (!file.isFile()) {
                throw new TapeException(file.getPath() + " : no such file");
            }
            byte[] head = new byte[12];
            int n;
            try (java.io.InputStream in = Files.newInputStream(file.toPath())) {
                n = in.readNBytes(head, 0, 12);
            }
            if (n == 12 && new String(head, 0, 4, "ISO-8859-1").equals("RIFF") && new String(head, 8, 4, "ISO-8859-1").equals("WAVE")) {
                return openWave(file, tables);
            }
            if (name.endsWith(".WAV")) {
                throw new TapeException(file.getName() + " : not a WAV file");
            }
            if (name.endsWith(".RAW")) {
                byte[] data = Files.readAllBytes(file.toPath());
                int[] samples = new int[data.length];
                for (int i = 0; i < data.length; i++) {
                    samples[i] = ((data[i] & 0xff) - 128) << 8;
                }
                return new WaveTape(file, sampleRate, tables, samples, sampleRate);
            }
            return new ByteTape(file, sampleRate, tables, WaveTables.cyclesPerBit(speed));
        } catch (IOException e) {
            throw new TapeException(file.getPath() + " : " + e.getMessage(), e);
        }
    }

    /**
     * Reads the PCM data of a WAV file, the first channel of each frame.
     */
    private static Tape openWave(File file, int[][] tables) throws IOException, TapeException {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        buf.position(12);
        int format = 0, channels = 0, rate = 0, bits = 0;
        while (buf.remaining() >= 8) {
            int id = buf.getInt();
            int size = buf.getInt();
            int start = buf.position();
            if (id == 0x20746d66) {
                // "fmt "
                format = buf.getShort() & 0xffff;
                channels = buf.getShort() & 0xffff;
                rate = buf.getInt();
                buf.getInt();
                buf.getShort();
                bits = buf.getShort() & 0xffff;
            } else if (id == 0x61746164) {
                // "data"
                if (format != 1 || (bits != 8 && bits != 16) || channels < 1 || rate <= 0) {
                    throw new TapeException(file.getName() + " : only 8 or 16 bit PCM WAV files can be played");
                }
                int frame = channels * bits / 8;
                int count = Math.min(size, buf.remaining()) / frame;
                int[] samples = new int[count];
                for (int i = 0; i < count; i++) {
                    int p = start + i * frame;
                    samples[i] = bits == 8 ? ((buf.get(p) & 0xff) - 128) << 8 : buf.getShort(p);
                }
                return new WaveTape(file, sampleRate, tables, samples, rate);
            }
            buf.position(Math.min(buf.limit(), start + size + (size & 1)));
        }
        throw new TapeException(file.getName() + " : no data in WAV file");
    }
}
