/*
 * Models the MP-85mkII memory map as one 32K ROM in the lower half and RAM in the upper half. The
 * constructor loads images and the R_8B BIOS region, then takes a snapshot, sets wait states and
 * resets. Reads charge ROM or RAM wait states by half, and writes land only in the upper half. The
 * table, names, findIn and matchRange calls expose the full map and each half by id over the same
 * memory array.
 */
package hal8999.m80.memory;

import hal8999.chip.base.EmulatorHost;
import hal8999.panel.Config;

import java.util.Arrays;

public class Mp85mkIIBaseMemory extends Mp80BaseMemory {

    public Mp85mkIIBaseMemory(Config config, int waitstates, int[] memory) {

        this(memory);

        loadImages(config);
        setupBios(config);

        saveSnapshot();
        setWaitStates(waitstates);
        reset(true);

    }

    Mp85mkIIBaseMemory(int[] memory) {
        super(memory);
    }

    /**
     * The entire lower 32K comes from entry 7 as one region; no other ROM image is mapped.
     */
    final void setupBios(Config config) {

        // R_8B image at this.memory[0..0x7fff]

        loadRegion("BIOS[R_8B]", this.memory, 0x0000, 0x8000, config.entries[7], config.offsets[7]);

    }

    public final void addWaitCycle() {
        waitCycles += ramWaitStates;
    }

    /**
     * Lower-half reads are charged ROM wait states and upper-half reads RAM wait states; read()
     * uses the same split.
     */
    protected int transform(int addr) {
        if (addr < 0x8000) {
            waitCycles += romWaitStates;
            return this.memory[addr];
        }
        waitCycles += ramWaitStates;
        return this.memory[addr];
    }

    protected int read(int addr) {
        if (addr < 0x8000) {
            waitCycles += romWaitStates;
            return this.memory[addr];
        }
        waitCycles += ramWaitStates;
        return this.memory[addr];
    }

    protected final int peek(int addr) {
        return this.memory[addr];
    }

    /**
     * Wait states are charged even for discarded writes. Only addresses 0x8000 and up are stored.
     */
    protected void write(int addr, int value) {

        waitCycles += ramWaitStates;

        if (addr < 0x8000)
            return;

        this.memory[addr] = value;

    }

    // image

    public int[] getSlice(int addr, int length) {
        int[] slice = EmulatorHost.allocate(addr, length);
        System.arraycopy(memory, addr, slice, 0, length);
        return slice;
    }

    /**
     * Rows are {id, size, flag} and line up with getNames. Ids 0x02 and 0x07 split the 64K map
     * into its two 32K halves.
     */
    public int[][] getTable() {
        return new int[][] {
                { 0x00, 0x10000, 0x01 },
                { 0x02, 0x8000, 0x01 },
                { 0x07, 0x8000, 0x01 }
        };
    }

    public String[] getNames() {
        return new String[] {
                "MP-85mkII : Current Map",
                "MP-85mkII : MONITOR ROM",
                "MP-85mkII : RAM"
        };
    }

    /**
     * Copies image.length words from the region base and returns that base. For example, id 0x07
     * with a 0x8000 image copies 0x8000-0xFFFF. Unknown ids fill image with 0xA5 and return 0.
     */
    public int findIn(int[] image, int id) {
        switch (id) {
            case 0x00:
                return readAll(image);
            case 0x02:
                System.arraycopy(this.memory, 0x0000, image, 0, image.length);
                return 0x0000;
            case 0x07:
                System.arraycopy(this.memory, 0x8000, image, 0, image.length);
                return 0x8000;
            default:
                Arrays.fill(image, 0xa5);
                return 0x0000;
        }
    }

    protected final int readAll(int[] image) {
        System.arraycopy(this.memory, 0x0000, image, 0, image.length);
        return 0x0000;
    }

    /**
     * addr is the offset into both image and the region. Every copy goes straight into memory, so
     * the ROM half can be replaced here, and every path returns false.
     */
    public boolean matchRange(int id, int[] image, int addr, int length) {
        switch (id) {
            case 0x00:
                return writeRange(image, addr, length);
            case 0x02:
                System.arraycopy(image, addr, this.memory, addr, length);
                return false;
            case 0x07:
                System.arraycopy(image, addr, this.memory, addr + 0x8000, length);
                return false;
            default:
                return false;
        }
    }

    /**
     * Unlike write(), this copies the range with no protection for the ROM half.
     */
    protected boolean writeRange(int[] image, int address, int length) {

        System.arraycopy(image, address, memory, address, length);
        return false;

    }

}
