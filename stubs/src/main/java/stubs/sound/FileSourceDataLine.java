/*
 * Stand-in sound device: a SourceDataLine that "plays" at the pace of its format. Bytes written
 * are queued in a buffer of getBufferSize() bytes that drains at frameRate * frameSize bytes per
 * second of wall-clock time while the line is started; write blocks while the buffer is full.
 * Every byte written is appended to the file named by the system property "stub.sound.file".
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class FileSourceDataLine implements SourceDataLine {
    /** The first open in a run truncates the file, later ones append. */
    private static boolean truncated;

    private final DataLine.Info info;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
    private AudioFormat format;
    private int bufferSize;
    private double bytesPerNano;
    private OutputStream out;
    private boolean open;
    private boolean running;
    /** Bytes written and bytes played (counted up to the last stop or check). */
    private long written;
    private long played;
    /** Time played was last brought up to date, while running. */
    private long since;

    FileSourceDataLine(DataLine.Info info) {
        this.info = info;
        this.format = info.getFormats()[0];
    }

    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, 0);
    }

    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (open) {
            return;
        }
        if (format.getFrameSize() <= 0 || format.getFrameRate() <= 0) {
            throw new LineUnavailableException("format not fully specified: " + format);
        }
        this.format = format;
        int frame = format.getFrameSize();
        int perSecond = (int) (format.getFrameRate() * frame);
        // Default: half a second; always whole frames.
        this.bufferSize = Math.max(frame, (bufferSize > 0 ? bufferSize : perSecond / 2) / frame * frame);
        this.bytesPerNano = perSecond / 1.0e9;
        String path = System.getProperty("stub.sound.file");
        if (path != null && !path.isEmpty()) {
            try {
                out = new FileOutputStream(path, truncated);
                truncated = true;
            } catch (IOException e) {
                throw (LineUnavailableException) new LineUnavailableException(path + ": " + e.getMessage()).initCause(e);
            }
        }
        System.err.println("[sound stub] open " + format + ", " + this.bufferSize + " bytes -> " + (path == null ? "(dropped)" : path));
        written = played = 0;
        open = true;
        notifyListeners(LineEvent.Type.OPEN);
    }

    /** Brings played up to now. */
    private void update() {
        if (running) {
            long now = System.nanoTime();
            played = Math.min(written, played + (long) ((now - since) * bytesPerNano));
            since = now;
        }
    }

    public int write(byte[] b, int off, int len) {
        int frame = format.getFrameSize();
        // A trailing partial frame is cut off and the rest is written, whereas
        // SourceDataLine.write throws IllegalArgumentException when the length is not a whole
        // number of frames.
        len -= len % frame;
        int done = 0;
        while (done < len) {
            int n;
            synchronized (this) {
                if (!open) {
                    break;
                }
                update();
                n = (int) Math.min(len - done, bufferSize - (written - played));
                n -= n % frame;
                if (n > 0) {
                    if (out != null) {
                        try {
                            out.write(b, off + done, n);
                        } catch (IOException e) {
                            System.err.println("[sound stub] " + e);
                            out = null;
                        }
                    }
                    written += n;
                    done += n;
                    continue;
                }
            }
            pause();
        }
        return done;
    }

    private static void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void drain() {
        while (true) {
            synchronized (this) {
                update();
                // This returns at once on a stopped line that still has bytes queued, whereas
                // DataLine.drain on a stopped line with queued data blocks until the line runs and
                // its queue is empty.
                if (!open || !running || written == played) {
                    return;
                }
            }
            pause();
        }
    }

    public synchronized void flush() {
        update();
        // Queued bytes are dropped (they are already in the file).
        played = written;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            since = System.nanoTime();
            notifyListeners(LineEvent.Type.START);
        }
    }

    public synchronized void stop() {
        if (running) {
            update();
            running = false;
            notifyListeners(LineEvent.Type.STOP);
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isActive() {
        update();
        return running && written > played;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public synchronized int available() {
        update();
        return (int) (bufferSize - (written - played));
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public synchronized long getLongFramePosition() {
        update();
        return played / format.getFrameSize();
    }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1.0e6 / format.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public void open() throws LineUnavailableException {
        open(format, bufferSize);
    }

    public synchronized void close() {
        if (!open) {
            return;
        }
        running = false;
        open = false;
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                System.err.println("[sound stub] " + e);
            }
            out = null;
        }
        notifyListeners(LineEvent.Type.CLOSE);
    }

    public synchronized boolean isOpen() {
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

    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePositionUnlocked());
        for (LineListener l : listeners) {
            l.update(event);
        }
    }

    private long getLongFramePositionUnlocked() {
        return played / Math.max(1, format.getFrameSize());
    }
}
