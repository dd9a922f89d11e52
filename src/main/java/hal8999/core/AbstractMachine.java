package hal8999.core;

import hal8999.chip.base.EmulatorHost;
import hal8999.terminal.AppUtil;

import java.io.File;

/**
 * マシンの基底クラス。
 * execute() runs on the machine's own thread, one emulated frame per pass. A second thread, the
 * frame clock, clears frameActive at the frame rate (60 frames a second, divided by the frame-skip
 * choice), which ends the pass; syncFrame() then waits for the next frame, and there the machine
 * parks while it is paused and performs a requested reset.
 */
public abstract class AbstractMachine {
    //================================================================================
    // Fields used by the subclasses and the window
    //================================================================================

    /** 設定 */
    protected final EmulatorConfig config;
    /** サウンド出力 (the machine's time base) */
    public final SoundChannel audio;
    /** デバッガ・ホスト */
    public EmulatorHost host;
    /** ボード */
    public EmulatorConsole board;
    /** テープスロット (null if none) */
    public TapeSlot[] tapeSlots;
    /** CRT (null if none) */
    public OptionFactory crt;
    /** CRT display and second controller, set by attachControllers */
    protected EmulatorConsole screen;
    protected EmulatorConsole output;

    /** execute's outer loop runs while this is true. */
    protected volatile boolean running;
    /** The frame loops run while this is true; the frame clock clears it. */
    protected volatile boolean frameActive;
    /** true: timed pacing even when the sound line could pace the machine */
    protected volatile boolean syncMode;
    /** Speed as a shift of the cycle count: -2 = x1/4, 0 = x1, 6 = x64. */
    protected volatile int speedShift;

    //================================================================================
    // Private Fields
    //================================================================================

    private final Object lock = new Object();
    private Thread thread;
    private Thread clockThread;
    private volatile boolean closed;
    private boolean paused;
    private boolean parked;
    private int resetRequest;       // 0 none, 1 reset, 2 clearing reset
    private long frameNumber;       // frames ended by the clock
    private long seenFrame;         // last frame the machine has started
    private volatile int frameSkip;
    private volatile long frameCount;

    //================================================================================
    // コンストラクタ
    //================================================================================

    public AbstractMachine(EmulatorConfig config, SoundChannel audio) {
        this.config = config;
        this.audio = audio;
        // The -skipN choice; the subclass may drop it from the config after this has read it.
        if (config.skipOption != null) {
            frameSkip = Math.max(0, config.skipOption.current);
        }
    }

    //================================================================================
    // Hooks
    //================================================================================

    /** One emulated frame per pass, until running turns false. */
    protected abstract void execute();

    /** Resets the machine; called on the machine thread. */
    protected abstract void performReset(boolean clear);

    /** Drops the attached input; called when the machine thread ends. */
    protected void clearInput() {
    }

    public void connectPrinter(EmulatorConsole printer) {
    }

    public boolean isTurbo() {
        return false;
    }

    /**
     * Handles a machine control key.
     *
     * @param keycode  control key code (-15 .. -1)
     * @param pressed  true when the key goes down, false when it comes up
     */
    public boolean handleEvent(int keycode, boolean pressed) {
        return true;
    }

    public boolean toggleSwitch(int bit) {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public int queryInput(int address) {
        return 0;
    }

    public boolean supportsSpeedControl() {
        return false;
    }

    public void showDebugHint() {
    }

    public void showNotImplemented() {
    }

    public File loadMemoryFile(File file) {
        return null;
    }

    public File loadMemoryImage(File file) {
        return null;
    }

    //================================================================================
    // Run control
    //================================================================================

    /** CPU clock in Hz, the argument of new Clock(...). */
    protected final int clockSource() {
        return config.cpuClock;
    }

    /**
     * Starts the machine thread and the frame clock.
     */
    public final void start() {
        synchronized (lock) {
            if (thread != null) {
                return;
            }
            frameActive = true;
            thread = new Thread(this::runMachine, "Machine");
            clockThread = new Thread(this::runClock, "FrameClock");
            clockThread.setDaemon(true);
        }
        thread.start();
        clockThread.start();
    }

    private void runMachine() {
        try {
            audio.resume();
            if (!closed) {
                execute();
            }
        } catch (RuntimeException | Error ex) {
            AppUtil.logError(null, new Exception(ex));
        } finally {
            running = false;
            clearInput();
            synchronized (lock) {
                parked = true;
                lock.notifyAll();
            }
        }
    }

    // フレームクロック
    private void runClock() {
        long next = System.nanoTime();
        try {
            while (!closed) {
                next += 1000000000L * (frameSkip + 1) / 60;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L, (int)(wait % 1000000L));
                } else if (wait < -100000000L) {
                    // far behind: don't try to catch up
                    next = System.nanoTime();
                }
                synchronized (lock) {
                    frameNumber++;
                    frameActive = false;
                    lock.notifyAll();
                }
            }
        } catch (InterruptedException ex) {
            // 終了
        }
    }

    /**
     * Waits for the next frame. Here the machine parks while paused and performs a requested
     * reset.
     */
    protected final void syncFrame() throws InterruptedException {
        int reset;
        synchronized (lock) {
            frameCount++;
            while (!closed && (paused || frameNumber == seenFrame) && resetRequest == 0) {
                parked = paused;
                lock.notifyAll();
                lock.wait();
            }
            parked = false;
            if (closed) {
                running = false;
                frameActive = false;
                return;
            }
            reset = resetRequest;
            resetRequest = 0;
            seenFrame = frameNumber;
            frameActive = true;
        }
        if (reset != 0) {
            performReset(reset == 2);
        }
    }

    /**
     * Pauses the machine. From another thread this waits (briefly) until the machine is parked, so
     * the caller may then touch the machine's parts.
     */
    public void pause() {
        synchronized (lock) {
            if (!paused) {
                paused = true;
                frameActive = false;
                lock.notifyAll();
            }
        }
        audio.pause();
        if (Thread.currentThread() == thread) {
            return;
        }
        synchronized (lock) {
            long end = System.currentTimeMillis() + 1000;
            try {
                while (running && !parked && !closed) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    lock.wait(left);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void resume() {
        boolean was;
        synchronized (lock) {
            was = paused;
            paused = false;
            lock.notifyAll();
        }
        if (was) {
            audio.resume();
        }
    }

    public final boolean isPaused() {
        synchronized (lock) {
            return paused;
        }
    }

    /**
     * Requests a reset, done by the machine thread at the end of the frame; a paused machine is
     * resumed.
     *
     * @param clear {@code true} for a clearing reset
     */
    public void requestReset(boolean clear) {
        synchronized (lock) {
            resetRequest = clear ? 2 : 1;
            frameActive = false;
            lock.notifyAll();
        }
        resume();
    }

    /** @param shift -2 (x1/4) .. 6 (x64) */
    public final void setSpeed(int shift) {
        speedShift = shift;
    }

    public final int getSpeed() {
        return speedShift;
    }

    public final void setSyncMode(boolean sync) {
        syncMode = sync;
    }

    /** @param skip frames skipped per shown frame */
    public final void setFrameSkip(int skip) {
        frameSkip = Math.max(0, skip);
    }

    public final int getFrameSkip() {
        return frameSkip;
    }

    /** Number of passes the machine has ended. */
    public final long getFrameCount() {
        return frameCount;
    }

    /**
     * Sets a volume: 2 the tape signal (the chip's option 1); the chip has no other.
     */
    public void setVolume(int channel, int level) {
        if (audio.chip != null) {
            audio.chip.setOption(channel - 1, level);
        }
    }

    /**
     * Attaches the CRT display and the second controller (CRT models).
     */
    public void attachControllers(EmulatorConsole screen, EmulatorConsole output, boolean resume) {
        this.screen = screen;
        this.output = output;
        if (resume) {
            resume();
        }
    }

    /**
     * Stops the machine and waits for its thread to end.
     */
    public void exit() {
        synchronized (lock) {
            closed = true;
            running = false;
            frameActive = false;
            lock.notifyAll();
        }
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        if (clockThread != null) {
            clockThread.interrupt();
        }
    }

    public final boolean isAlive() {
        Thread t = thread;
        return t != null && t.isAlive();
    }
}
