package hal8999.core;

import java.util.Arrays;

/**
 * 入力キュー。
 * A ring of 256 slots holding 16-bit key codes; a free slot holds -1. Codes beyond the ring wait
 * in a backlog and move into the ring as it drains, so a long input file is kept whole. The
 * methods lock the queue; code writing buffer and writeIndex directly holds that lock too.
 */
public final class KeyQueue {
    /**
     * The ring. -1 marks a free slot.
     */
    public int[] buffer = new int[256];

    /**
     * Next slot to write. It wraps at 256.
     */
    public int writeIndex;

    private int readIndex;

    private int[] backlog = new int[0];

    private int backlogRead;

    private int backlogLength;

    public KeyQueue() {
        clear();
    }

    public synchronized void clear() {
        Arrays.fill(buffer, -1);
        writeIndex = 0;
        readIndex = 0;
        backlogRead = 0;
        backlogLength = 0;
    }

    /**
     * Appends the codes in order, each truncated to 16 bits.
     */
    public synchronized void addAll(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i] & 0xFFFF;
            if (backlogRead == backlogLength && buffer[writeIndex] == -1) {
                buffer[writeIndex] = code;
                writeIndex = (writeIndex + 1) & 0xFF;
                continue;
            }
            if (backlogLength == backlog.length) {
                backlog = Arrays.copyOf(backlog, Math.max(256, backlogLength * 2));
            }
            backlog[backlogLength++] = code;
        }
    }

    public synchronized boolean isEmpty() {
        return buffer[readIndex] == -1 && backlogRead == backlogLength;
    }

    /**
     * Takes the oldest code, or returns -1 when the queue is empty.
     */
    public synchronized int poll() {
        int code = buffer[readIndex];
        if (code == -1) {
            return -1;
        }
        buffer[readIndex] = -1;
        readIndex = (readIndex + 1) & 0xFF;
        if (backlogRead < backlogLength && buffer[writeIndex] == -1) {
            buffer[writeIndex] = backlog[backlogRead++];
            writeIndex = (writeIndex + 1) & 0xFF;
            if (backlogRead == backlogLength) {
                backlogRead = 0;
                backlogLength = 0;
            }
        }
        return code;
    }
}
