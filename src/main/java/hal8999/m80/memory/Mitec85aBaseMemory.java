/*
 * Models the MITEC-85A memory map: a monitor ROM at 0x0000, three 2K banks from 0x0800 to 0x1FFF,
 * a 256-byte RAM page at 0x7F00, and an unused upper 32K. The constructor loads images, then
 * setupBanks decides whether each bank is RAM or ROM and loads the ROM regions. After that it
 * fills the unused areas with 0xFF, takes a snapshot and sets wait states. Reads and writes charge
 * wait cycles, and writes reach memory only inside writable windows. The table, names, findIn and
 * matchRange calls give other code region-by-region access to the same memory array by id.
 */
package hal8999.m80.memory;

import hal8999.chip.base.EmulatorHost;
import hal8999.panel.Config;
import hal8999.terminal.AppUtil;

import java.util.Arrays;

public class Mitec85aBaseMemory extends Mp80BaseMemory {

    /**
     * setupBanks sets these flags once. A RAM flag lets write() store into that 2K window. A blank
     * flag marks a bank whose config entry was null. bank3Ram is true only when neither bank 1 nor
     * bank 2 is RAM.
     */
    boolean bank1Ram;
    boolean bank2Ram;
    boolean bank3Ram;
    boolean bank1Blank;
    boolean bank2Blank;

    public Mitec85aBaseMemory(Config config, int waitstates, int[] memory) {

        this(memory);

        loadImages(config);
        setupBanks(config);

        // The fills run after setupBanks, so they overwrite loaded content: 0x0400-0x07FF of the
        // monitor area, bank 3 (0x1800-0x1FFF) when it is not RAM, the unmapped span up to 0x7EFF,
        // and the upper 32K.
        for (int i = 0x0400; i < 0x0800; i++)
            this.memory[i] = 0xff;
        int start = bank3Ram ? 0x2000 : 0x1800;
        for (int i = start; i < 0x7f00; i++)
            this.memory[i] = 0xff;
        for (int i = 0x8000; i < 0x10000; i++)
            this.memory[i] = 0xff;

        // The snapshot is taken after the fills, so it also holds the 0xFF pattern.
        saveSnapshot();
        setWaitStates(waitstates);
        reset(true);

    }

    Mitec85aBaseMemory(int[] memory) {
        super(memory);
    }

    final void setupBanks(Config config) {

        if (config.entries[5] == null) {
            bank1Ram = true;
            bank1Blank = true;
        }

        if (config.entries[6] == null) {
            bank2Ram = true;
            bank2Blank = true;
        }

        // If both entries are missing, both banks first become RAM; this case is turned into two
        // blank ROM banks, which makes bank 3 the RAM bank. Example: entries 5 and 6 both null
        // give bank1Ram=false, bank2Ram=false, both blank flags true, and bank3Ram=true. With only
        // entry 5 null, bank 1 stays RAM and bank 3 is not RAM.
        if (bank1Ram && bank2Ram) {

            bank1Ram = bank2Ram = false;

        }

        bank3Ram = !bank1Ram && !bank2Ram;

        AppUtil.log("BANK #1", bank1Ram ? "RAM" : "ROM[USR1] <= " + (bank1Blank ? "blank" : config.entries[5]));
        AppUtil.log("BANK #2", bank2Ram ? "RAM" : "ROM[USR2] <= " + (bank2Blank ? "blank" : config.entries[6]));
        AppUtil.log("BANK #3", bank3Ram ? "RAM" : "blank");

        // monitor ROM at 0x0000, [USR0] at 0x0800

        loadRegion("BIOS[R_8A]", this.memory, 0x0000, 0x0800, config.entries[3], config.offsets[3]);
        loadRegion("BIOS[USR0]", this.memory, 0x0800, 0x0800, config.entries[1], config.offsets[1]);

        // USR1 targets the same 0x0800 window as USR0 and is loaded after it, so when bank 1 is
        // ROM its image is what stays there.
        if (!bank1Ram)
            loadRegion("BIOS[USR1]", this.memory, 0x0800, 0x0800, config.entries[5], config.offsets[5]);
        if (!bank2Ram)
            loadRegion("BIOS[USR2]", this.memory, 0x1000, 0x0800, config.entries[6], config.offsets[6]);

    }

    public final void addWaitCycle() {
        waitCycles += ramWaitStates;
    }

    /**
     * The whole lower 32K, including the RAM page at 0x7F00-0x7FFF, is charged ROM wait states;
     * addresses above it are charged RAM wait states. read() below uses the same split.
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
     * Wait states are charged before any range check, so a dropped write still costs
     * ramWaitStates. Addresses at 0x8000 and above pass every test and are discarded.
     */
    protected void write(int addr, int value) {

        waitCycles += ramWaitStates;

        if (addr < 0x0800) // monitor ROM
            return;

        if (addr < 0x1000) { // bank#1

            if (bank1Ram)
                this.memory[addr] = value;
            return;

        }
        
        if (addr < 0x1800) { // bank#2

            if (bank2Ram)
                this.memory[addr] = value;

            return;

        }     
          
        
        if (addr < 0x2000) { // bank#3

            if (bank3Ram)
                this.memory[addr] = value;
            return;
        }        

        if (addr < 0x7f00) // not mapped
            return;        
        
        if (addr < 0x8000) { // RAM

            this.memory[addr] = value;
            return;
        }    

    }

    // image

    public int[] getSlice(int addr, int length) {
        int[] slice = EmulatorHost.allocate(addr, length);
        System.arraycopy(memory, addr, slice, 0, length);
        return slice;
    }

    /**
     * Each row is {id, size, flag}, and the rows line up with getNames. The flag is 0 for bank 1
     * or bank 2 when it is a blank ROM, and 0 for bank 3 unless it is RAM.
     */
    public int[][] getTable() {
        return new int[][] {
                { 0x00, 0x10000, 0x01 },
                { 0x02, 0x0400, 0x01 },
                { 0x04, 0x0800, !bank1Ram && bank1Blank ? 0x00 : 0x01 },
                { 0x05, 0x0800, !bank2Ram && bank2Blank ? 0x00 : 0x01 },
                { 0x06, 0x0800, bank3Ram ? 0x01 : 0x00 },
                { 0x07, 0x0100, 0x01 }
        };
    }

    public String[] getNames() {
        return new String[] {
                "MITEC-85A : Current Map",
                "MITEC-85A : MONITOR ROM + [USR0]",
                "MITEC-85A : BANK #1 - R" + (bank1Ram ? "AM" : "OM[USR1]"),
                "MITEC-85A : BANK #2 - R" + (bank2Ram ? "AM" : "OM[USR2]"),
                "MITEC-85A : BANK #3 - RAM",
                "MITEC-85A : RAM"
        };
    }

    /**
     * Copies image.length words starting at the region base and returns that base, so the caller
     * sizes image from the table row. For example, id 0x05 with a 0x0800 image copies
     * 0x1000-0x17FF and returns 0x1000. Unknown ids fill image with 0xA5 and return 0.
     */
    public int findIn(int[] image, int id) {
        switch (id) {
            case 0x00:
                return readAll(image);
            case 0x02:
                System.arraycopy(this.memory, 0x0000, image, 0, image.length);
                return 0x0000;
            case 0x04:
                System.arraycopy(this.memory, 0x0800, image, 0, image.length);
                return 0x0800;
            case 0x05:
                System.arraycopy(this.memory, 0x1000, image, 0, image.length);
                return 0x1000;
            case 0x06:
                System.arraycopy(this.memory, 0x1800, image, 0, image.length);
                return 0x1800;
            case 0x07:
                System.arraycopy(this.memory, 0x7f00, image, 0, image.length);
                return 0x7f00;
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
     * This reverses findIn: addr is used both as the offset into image and as the offset from the
     * region base. Copies go straight into memory and skip write()'s protection. Only id 0x00 goes
     * through writeRange, and every path returns false.
     */
    public boolean matchRange(int id, int[] image, int addr, int length) {
        switch (id) {
            case 0x00:
                return writeRange(image, addr, length);
            case 0x02:
                System.arraycopy(image, addr, this.memory, addr, length);
                return false;
            case 0x04:
                System.arraycopy(image, addr, this.memory, addr + 0x0800, length);
                return false;
            case 0x05:
                System.arraycopy(image, addr, this.memory, addr + 0x1000, length);
                return false;
            case 0x06:
                System.arraycopy(image, addr, this.memory, addr + 0x1800, length);
                return false;
            case 0x07:
                System.arraycopy(image, addr, this.memory, addr + 0x7f00, length);
                return false;
            default:
                return false;
        }
    }

    /**
     * Walks the range through five segments in ascending order. The return value of copyBlock is
     * taken as the count handled up to the segment end, and the remainder carries on to the next
     * segment. The 0x0400-0x07FF and 0x2000-0x7EFF segments are passed null arrays. Anything still
     * left at 0x8000 or above is not copied.
     */
    protected boolean writeRange(int[] image, int address, int length) {

        int hlp;

        if (address < 0x0400) {

            hlp = copyBlock(image, address, 0x0400, memory, address, length);
            length -= hlp;
            if (length == 0)
                return false;
            address += hlp;
        }

        if (address < 0x0800) {

            hlp = copyBlock(null, address, 0x0800, null, address, length);
            length -= hlp;
            if (length == 0)
                return false;
            address += hlp;
        }

        if (address < 0x2000) {

            hlp = copyBlock(image, address, 0x2000, memory, address, length);
            length -= hlp;
            if (length == 0)
                return false;
            address += hlp;
        }

        if (address < 0x7f00) {

            hlp = copyBlock(null, address, 0x7f00, null, address, length);
            length -= hlp;
            if (length == 0)
                return false;
            address += hlp;
        }

        if (address < 0x8000) {

            hlp = copyBlock(image, address, 0x8000, memory, address, length);
            length -= hlp;
            if (length == 0)
                return false;
            address += hlp;

        }

        return false;

    }

}
