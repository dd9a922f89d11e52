/*
 * Turns sound-chip output into signed 16-bit big-endian PCM for a Java Sound SourceDataLine.
 * create chooses mono or stereo from config.soundRates. The constructor sizes the line and the
 * staging array and opens the line. render fills buffer for the cycles given, and execute writes
 * it out and empties it. When soundRates[0] is 0, no line is opened and the lifecycle methods
 * return at once.
 */
package app.ui;

import hal8999.core.EmulatorConfig;
import hal8999.core.SoundChannel;
import hal8999.terminal.AppUtil;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class AudioOutput extends SoundChannel {
    //================================================================================
    // Private Fields
    //================================================================================

    private AudioFormat     format;         // オーディオフォーマット
    private SourceDataLine  line;           // ソースデータライン
    private int             bufferSize;     // バッファサイズ(バイト数)
    private int             threshold;      // 待機閾値
    private boolean         throttled;

    //================================================================================
    // Protected Fields
    //================================================================================

    protected byte[]  buffer;           // 波形データバッファ
    protected int     bufferLength;     // バッファ書き込み位置

    //================================================================================
    // インスタンス作成
    //================================================================================

    public static final SoundChannel create(EmulatorConfig config) {
        // オーディオ設定
        if (config.soundRates[2] != 1 && config.soundRates[2] != 2) {
            // soundRates[2] is the channel count, and anything other than 1 or 2 becomes mono in
            // the config itself.
            config.soundRates[2] = 1;
        }

        // サウンド設定に応じたオーバーライドクラスの生成
        if (config.soundRates[0] == 0) {
            // A first value of 0 means silent, and the constructor then opens no line.
            AppUtil.logInfo("SoundIF", config.soundRates[1] + "Hz / -silent");
            return new AudioOutput(config);
        }
        if (config.soundRates[2] == 1) {
            AppUtil.logInfo("SoundIF", config.soundRates[1] + "Hz / MONO");
            return new AudioOutput(config);
        }
        AppUtil.logInfo("SoundIF", config.soundRates[1] + "Hz / STEREO");
        return new StereoAudioOutput(config);
    }

    AudioOutput(EmulatorConfig config) {
        super(config);

        // サウンド出力を行わない場合はここで終わり
        if (config.soundRates[0] == 0) {
            return;
        }

        // サウンドバッファ設定
        int frameSize = (config.soundRates[2] << 1);
        format      = new AudioFormat(sampleRate, 16, config.soundRates[2], true, true);
        // Frame size is 2 bytes per channel, and soundRates[0] is scaled by sampleRate/1000 as
        // milliseconds: stereo at 44100 Hz with 100 gives 4*44100*100/1000 = 17640 bytes.
        bufferSize  = ((frameSize * sampleRate * config.soundRates[0]) / 1000);
        // This runs before openLine, so threshold uses the requested size and not the size the
        // line grants later.
        setThrottle(config.smoothOption.current);
        if ((active = openLine()) == true) {
            // The array holds 1/300 second of frames: stereo at 44100 Hz gives 44100*4*2/600 = 588
            // bytes, or 147 frames. It stays null if the line failed to open.
            buffer = new byte[(sampleRate * frameSize * 2) / 600];
        }
    }

    // データラインオープン
    private boolean openLine() {
        // An already open line is reused, and a closed one, as after exit, is opened again with
        // the same format and size.
        if (line == null || line.isOpen() == false) {
            try {
                // データライン取得
                if (line == null) {
                    line = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
                }

                // データラインをオープン
                line.open(format, bufferSize);

                // バッファサイズ更新
                bufferSize = line.getBufferSize();
            } catch (LineUnavailableException | IllegalArgumentException e) {
                // getLine throws IllegalArgumentException when no device has such a line.
                AppUtil.logError("SoundIF", e);
                line = null;
            }
            if (line == null) {
                return false;
            }
        }
        return true;
    }

    //================================================================================
    // Public Methods (SoundChannel)
    //================================================================================

    protected final void reset() {
        if (line == null) {
            return;
        }
        // ソースデータライン初期化
        line.flush();
        bufferLength = 0;
    }
    public final void exit() {
        if (line == null) {
            return;
        }
        // ソースデータライン停止、クローズ
        line.stop();
        line.flush();
        line.close();
    }

    public final void pause() {
        if (line == null) {
            return;
        }
        // ソースデータライン停止
        line.stop();
    }

    public final boolean resume() {
        if (line == null) {
            return false;
        }
        // ソースデータライン再開
        if (openLine() == true) {
            line.start();
            return true;
        }
        // A line that cannot be reopened is dropped and the channel is marked inactive, so later
        // calls return early.
        line = null;
        active = false;
        return false;
    }

    //================================================================================
    // Public Methods (Override)
    //================================================================================

    // サウンド波形生成
    public int render(int cycles) {
        // One frame is emitted each time the accumulated cycles reach sampleCycles. The next
        // period is read from cycleTable in rotation, and leftover cycles stay in state for the
        // next call.
        for (state += cycles; state >= sampleCycles; state -= sampleCycles, sampleCycles = cycleTable[cycleIndex], cycleIndex = ((cycleIndex + 1) % cycleTable.length)) {
            int data = chip.mixMono();
            // 波形データをバッファに格納
            if (data < -(Short.MAX_VALUE + 1)) {
                // Only the low 16 bits are stored, so 32768 writes the bytes 0x80 0x00, the lowest
                // signed 16-bit sample.
                data = (Short.MAX_VALUE + 1);
            } else if (data > Short.MAX_VALUE) {
                data = Short.MAX_VALUE;
            }
            buffer[bufferLength]    = (byte)(data >>> 8);
            buffer[bufferLength +1] = (byte)(data);
            bufferLength += 2;
        }
        // 処理サイクル数を返す
        return cycles;
    }
    public final void execute() throws InterruptedException {
        // With throttling on, this sleeps once when the line's free space is at or below
        // threshold. The write then blocks until all bytes are taken.
        if (throttled && line.available() <= threshold) {
            Thread.sleep(waitTime);
        }
        line.write(buffer, 0, bufferLength);
        bufferLength = 0;
    }

    public final void setThrottle(int level) {
        // level counts tenths of the buffer: 17640 bytes at level 3 gives 5292, and level 0 turns
        // the sleep off.
        threshold = ((bufferSize * level) / 10);
        throttled = (level > 0);
    }
}
