/*
 * Stand-in sound device: the one mixer of FileMixerProvider. It offers only SourceDataLines
 * (FileSourceDataLine), for 8 or 16 bit PCM of any rate and channel count.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

final class FileMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("File Sound Stub", "stubs", "Writes the played bytes to a file", "1.0") {
    };

    private static final int N = AudioSystem.NOT_SPECIFIED;

    static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[]{
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, N, 16, N, N, N, true),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, N, 16, N, N, N, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, N, 8, N, N, N, false),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, N, 8, N, N, N, false)}, 32, N);

    private boolean open;

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[]{LINE_INFO};
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return info != null && info.matches(LINE_INFO);
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("unsupported line: " + info);
        }
        return new FileSourceDataLine(LINE_INFO);
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? N : 0;
    }

    public Line[] getSourceLines() {
        // This list is always empty, even while lines from getLine are open, unlike a Java Sound
        // mixer, which lists its open source lines.
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls");
    }

    /**
     * Listeners are dropped, and opening or closing this mixer sends no events, unlike a Java
     * Sound line, which reports OPEN and CLOSE to its listeners.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
