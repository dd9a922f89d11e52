/*
 * Connects the tape port protocol to a Tape85 transport, as a SoundChip subclass. Control writes
 * start or stop the transport and choose the bit to record. Status reads return the low byte
 * latched from the last transport read. Data reads either fetch from the transport or send the
 * pending bit, depending on the phase set by the most recent status read or control write. The
 * volume option sets the level that data reads return while recording with bit 5 clear.
 */
package hal8999.m80.option;

import hal8999.core.ChipOwner;
import hal8999.core.SoundChip;
import hal8999.core.TapeSlot;
import hal8999.panel.Config;
import hal8999.m80.machine.Tape85;
import hal8999.m80.machine.TapeBs;
import hal8999.m80.ports.ModeControlPort;
import hal8999.m80.ports.PortBase;

public final class TapeInterface extends SoundChip {

    private Tape85 transport;
    private boolean running;
    /**
     * phase selects what the next data read does: -1 does nothing, 0 fetches from the transport
     * (set by readStatus), and 1 sends writeBit (set by writeControl while running).
     */
    private int phase;
    private int outData;
    private int level;
    private int readLatch;
    private int writeBit;
    private boolean sampling;
    private int sampleIndex;
    private int sampleEnd;
    private int sampleStep;
    private int lastValue;

    public TapeInterface(Config config, PortBase dataPort, ChipOwner owner, Tape85 transport) {
        super(config, dataPort, owner);
        init(config, dataPort, transport);
    }

    public TapeInterface(Config config, PortBase dataPort, ModeControlPort modePort, ChipOwner owner, Tape85 transport, TapeBs tapeBs) {
        super(config, dataPort, modePort, owner, tapeBs);
        init(config, dataPort, transport);
    }

    private void init(Config config, PortBase dataPort, Tape85 transport)    {

        int sampleRate = config.soundRates[1];
        int[] samples = config.patchTables[0][0];

        dataPort.soundChip = this;

        // A sample rate of 24000 or less steps the 512-entry window by 2, so it is crossed in 256
        // reads.
        this.sampleStep = sampleRate > 24000 ? 1 : 2;

        this.running = false;
        this.phase = -1;
        this.transport = transport;
        // setOption(1) calls transport.setVolume, so transport must be assigned before this call.
        setOption(1, samples[1]);

    }

    /**
     * Returns the low byte latched by an earlier phase-0 data read and arms phase 0. A status read
     * followed by a data read therefore fetches the next value, which the following status read
     * returns.
     */
    public final int readStatus() {

        phase = 0;

        return readLatch;
    }

    /**
     * Bit 4 runs the transport; a change clears the latches and starts or stops it. While running,
     * bit 5 is the bit to write and phase becomes 1. Example: 0x10 gives writeBit 0 and outData =
     * level; 0x30 gives writeBit 0x20 and outData 0.
     */
    public final void writeControl(int value) {

        boolean run = (value & 0x10) != 0;

        if (running != run) {

            sampling = false;

            running = run;

            if (run) {
                sampleIndex = 0;
                sampleEnd = 512;
                phase = -1;
            }
            else {
                sampleIndex = 512;
                sampleEnd = 1024;
            }

            writeBit = 0;
            readLatch = 0;
            outData = 0;

            transport.setRunning(run);
        }

        if (running) {

            phase = 1;
            writeBit = (value & 0b100000);
            // level is returned on the next data read only when bit 5 is clear.
            outData = writeBit == 0 ? level : 0;

        }

    }

    /**
     * Only interface state is cleared; the transport's running state and the volume level are left
     * as they are.
     */
    public final void reset() {

        running = false;
        phase = -1;
        writeBit = 0;
        readLatch = 0;
        outData = 0;

    }

    /**
     * Phase is not advanced here. Repeated reads in phase 0 each pull a new value from the
     * transport and return its high byte, keeping the low byte for readStatus. Repeated reads in
     * phase 1 each resend writeBit.
     */
    public final int readDataPort() {
        int response = 0;
        if (running) {

            if (phase == 0) {

                int data = transport.read();
                readLatch = (data & 0xff);

                response = (data & 0xff00);

            }
            else if (phase == 1) {

                transport.write(writeBit);
                response = outData;

            }

        }

        if (sampling) {

            // no sample table is set up; sampling is never switched on
            response += ((int[]) null)[sampleIndex];

            sampleIndex += sampleStep;
            sampling = sampleIndex < sampleEnd;

        }

        return response;

    }

    /**
     * Behaves like readDataPort but keeps the result for getLatched.
     */
    public final int readLatched() {
        int response = 0;

        if (running) {

            if (phase == 0) {

                int data = transport.read();
                readLatch = (data & 0xff);

                response = (data & 0xff00);

            }
            else if (phase == 1) {

                transport.write(writeBit);
                response = outData;

            }

        }

        if (sampling) {

            // no sample table is set up; sampling is never switched on
            response += ((int[]) null)[sampleIndex];

            sampleIndex += sampleStep;
            sampling = sampleIndex < sampleEnd;

        }

        return (lastValue = response);

    }

    public final int getLatched() {
        return lastValue;
    }

    /**
     * Offset 1 sets the transport volume and keeps the returned level as the value that data reads
     * give while running with bit 5 clear. Offsets other than 0 and 1 are ignored.
     */
    public final void setOption(int offset, int value) {

        switch (offset) {

            case 0:
                super.setOption(offset, value);
                break;

            case 1:
                level = transport.setVolume(value);
                break;

            default:
                break;

        }

    }

    /**
     * Offsets other than 0 and 1 have no label and return null.
     */
    public final String getOptionLabel(int offset) {

        switch (offset) {

            case 0:
                return super.getOptionLabel(offset);

            case 1:
                return TapeSlot.toVolumeName(transport.getName2());

            default:
                return null;

        }
    }

}
