package hal8999.core;

import hal8999.core.tape.TapeFactory;

/**
 * Sound output and time base of a machine. The machine hands it the CPU cycles of every
 * instruction; it turns them into samples of the attached SoundChip (one sample each time
 * enough cycles have passed, by cycleTable) and paces the machine:
 * <ul>
 * <li>with a line (isTurbo): run renders, and execute writes the samples to the line, whose
 * blocking write keeps the machine at the speed of the sound;</li>
 * <li>without a line, or when the machine asks for it: prepare, runTimed and step, which keep the
 * machine at the speed of the clock on the wall. The chip is still sampled, so the cassette
 * works when silent.</li>
 * </ul>
 * CPU cycles are T-states &lt;&lt; 6.
 */
public class SoundChannel {
    /**
     * Nanoseconds behind the wall clock after which step gives up catching up.
     */
    private static final long MAX_LAG = 200_000_000L;

    /**
     * Samples per second.
     */
    protected int sampleRate;

    /**
     * Cycles carried over to the next sample.
     */
    protected int state;

    /**
     * Cycles of the current sample.
     */
    protected int sampleCycles;

    /**
     * Next entry of cycleTable.
     */
    protected int cycleIndex;

    /**
     * {@code true} while a line takes the samples.
     */
    protected boolean active;

    /**
     * Cycles per sample, repeated in turn, so that uneven periods average to the exact
     * (fractional) cycles per sample.
     */
    protected int[] cycleTable;

    /**
     * The sound source.
     */
    protected SoundChip chip;

    /**
     * Milliseconds to sleep while the line is full (throttle).
     */
    protected long waitTime;

    /**
     * CPU cycles per second.
     */
    private long cyclesPerSecond;

    /**
     * Timed pacing: start on the wall clock and cycles run since.
     */
    private long baseTime;
    private long elapsed;
    private boolean timing;

    public SoundChannel(EmulatorConfig config) {
        sampleRate = config.soundRates[1];
        // A tenth of the line's length (soundRates[0] is in ms).
        waitTime = Math.max(1, config.soundRates[0] / 10);
        TapeFactory.setSampleRate(sampleRate);
        setClock(config.cpuClock > 0 ? config.cpuClock : 2048000);
    }

    /**
     * Builds cycleTable for a CPU clock in Hz.
     */
    private void setClock(int hz) {
        cyclesPerSecond = (long) hz << 6;
        long a = cyclesPerSecond, b = sampleRate;
        while (b != 0) {
            long t = a % b;
            a = b;
            b = t;
        }
        // n samples take exactly total cycles. For example, 2048000 Hz at 48000 Hz gives 3
        // samples in 8192 cycles: 2730, 2731, 2731.
        int n = (int) (sampleRate / a);
        long total = cyclesPerSecond / a;
        cycleTable = new int[n];
        for (int i = 0; i < n; i++) {
            cycleTable[i] = (int) ((total * (i + 1)) / n - (total * i) / n);
        }
        restart();
    }

    private void restart() {
        state = 0;
        sampleCycles = cycleTable[0];
        cycleIndex = 1 % cycleTable.length;
    }

    //================================================================================
    // Overridden by the output
    //================================================================================

    /**
     * Drops the samples not yet played.
     */
    protected void reset() {
    }

    /**
     * Writes the rendered samples to the line.
     */
    public void execute() throws InterruptedException {
    }

    public void exit() {
    }

    public void pause() {
    }

    /**
     * Restarts the line.
     *
     * @return {@code false} when there is no line
     */
    public boolean resume() {
        return false;
    }

    /**
     * Renders the samples due in the given cycles.
     *
     * @return the cycles
     */
    public int render(int cycles) {
        return sample(cycles);
    }

    /**
     * Sets how full the line may be before execute waits, in tenths.
     */
    public void setThrottle(int level) {
    }

    //================================================================================
    // Called by the machine
    //================================================================================

    /**
     * {@code true} when a line plays the sound.
     */
    public final boolean isEnabled() {
        return active;
    }

    /**
     * {@code true} when the line paces the machine (run and execute); otherwise the machine uses
     * prepare, runTimed and step.
     */
    public final boolean isTurbo() {
        return active;
    }

    /**
     * Attaches the sound source, and times the samples by its owner's clock.
     */
    public final void attach(SoundChip chip) {
        this.chip = chip;
        if (chip != null && chip.getClockRate() > 0) {
            setClock(chip.getClockRate());
        }
    }

    /**
     * Reset: drops pending samples and resets the chip.
     */
    public final void clear() {
        reset();
        restart();
        if (chip != null) {
            chip.reset();
        }
    }

    /**
     * Sound-paced run: renders the samples of the cycles.
     *
     * @return the cycles
     */
    public final int run(int cycles) {
        timing = false;
        return active ? render(cycles) : sample(cycles);
    }

    /**
     * Starts a time-paced frame.
     *
     * @param sync the machine's sync setting
     */
    public final void prepare(boolean sync) {
        if (!timing) {
            timing = true;
            baseTime = System.nanoTime();
            elapsed = 0;
        }
    }

    /**
     * Time-paced run: renders (or, silent, only samples) the cycles and counts them.
     *
     * @return the cycles
     */
    public final int runTimed(int cycles) {
        elapsed += cycles;
        return active ? render(cycles) : sample(cycles);
    }

    /**
     * Time-paced step: writes the rendered samples, then waits until the wall clock reaches the
     * cycles run.
     *
     * @param sync the machine's sync setting
     */
    public final void step(boolean sync) throws InterruptedException {
        if (active) {
            execute();
        }
        long now = System.nanoTime();
        long target = baseTime + (long) ((double) elapsed * 1.0e9 / cyclesPerSecond);
        if (target > now) {
            long wait = target - now;
            Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
        } else if (now - target > MAX_LAG) {
            // Far behind (a pause, the debugger): start again from now.
            baseTime = now;
            elapsed = 0;
        }
    }

    /**
     * End of a frame of the machine.
     */
    public final void endFrame() {
        if (!timing) {
            return;
        }
        // A frame that stopped early (debugger) restarts the timing at the next prepare.
        if (System.nanoTime() - baseTime - (long) ((double) elapsed * 1.0e9 / cyclesPerSecond) > MAX_LAG) {
            timing = false;
        }
    }

    /**
     * Takes the samples of the cycles from the chip without keeping them, so the chip's signals
     * (the cassette) run at the same pace with no line.
     */
    private int sample(int cycles) {
        if (chip == null) {
            return cycles;
        }
        for (state += cycles; state >= sampleCycles; state -= sampleCycles, sampleCycles = cycleTable[cycleIndex], cycleIndex = ((cycleIndex + 1) % cycleTable.length)) {
            chip.mixMono();
        }
        return cycles;
    }
}
