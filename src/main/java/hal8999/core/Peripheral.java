package hal8999.core;

/**
 * Base of a device driven by the CPU's output ports and stepped by CPU cycles (the LED display of
 * the key matrix). The sink it drives is handed by attach before reset, tick or rewind run.
 */
public abstract class Peripheral implements EmulatorConsole
{
    public abstract void reset();

    /**
     * Hands the sink the device drives. forceRefresh asks an attached sink to redraw.
     */
    public abstract void attach(EmulatorConsole sink, boolean forceRefresh);

    /** Port write: the hex digit to show. */
    public abstract void selectDigit(int index);

    /** Port write: the strobe bits of the positions. */
    public abstract void writeFlags(int data);

    /** Port write: raw segment data, active low. */
    public abstract void setInverted(int data);

    /** Port write: the column bits of the positions. */
    public abstract void setColumns(int columnMask);

    /**
     * Advances the device by cycles CPU cycles and returns the cycles to pass on.
     */
    public abstract int tick(int cycles);
}
