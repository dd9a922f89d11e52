package hal8999.core;

/**
 * Carries key codes from a keyboard panel to the part that reads them. press and release keep
 * the pressed keys as bits, code = row * 8 + bit, so row(code >>> 3) has bit (code & 7) set while
 * the key is down. push hands a typed character to the target, when one is given.
 */
public final class KeyboardBuffer
{
    /** Rows 0 to 7 for the LED keypads, 16 to 31 for the BS keyboard, 32 for its modifiers. */
    private final int[] rows = new int[40];
    private final EmulatorConsole target;

    public KeyboardBuffer() { this(null); }

    /**
     * push passes each character to target.setIndex.
     */
    public KeyboardBuffer(EmulatorConsole target) { this.target = target; }

    public final synchronized void press(int code)
    {
        if (code >= 0 && (code >>> 3) < rows.length) rows[code >>> 3] |= 1 << (code & 7);
    }

    public final synchronized void release(int code)
    {
        if (code >= 0 && (code >>> 3) < rows.length) rows[code >>> 3] &= ~(1 << (code & 7));
    }

    /** Returns the pressed bits of a row, 0 for a row out of range. */
    public final int row(int index)
    {
        return index >= 0 && index < rows.length ? rows[index] : 0;
    }

    public final void push(int ch)
    {
        if (target != null) target.setIndex(ch);
    }
}
