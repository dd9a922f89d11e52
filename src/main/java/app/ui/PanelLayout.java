package app.ui;

import hal8999.core.EmulatorConfig;
import hal8999.core.OptionFactory;
import hal8999.m80.machine.BoardFactory;
import hal8999.m80.machine.Mp80Machine;
import hal8999.terminal.AppUtil;
import hal8999.terminal.ChoiceSet;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Sits between EmulatorConfig and the machine's Config: EmulatorConfig's hooks (optionIndex,
 * parseCustom, resetSettings, handleCommand) are handed to the hooks Config overrides (romIndex,
 * parseOption, resetOptions, parseArgument), and the fields Config fills are held here.
 */
public abstract class PanelLayout extends EmulatorConfig {
    /** ROM slot names of slots 9 to 11 (R_BS, USR3, FONT). */
    public String bsRom, user3Rom, fontRom;
    public ChoiceSet busBoard, optionBoard, printerBoard;
    public ChoiceSet[] extSlots;
    public String[] extNames;
    public int[] extIndices;
    public AppUtil.Release releaseInfo;
    public int modeFlags;
    /** CPU clock in Hz, set once the ROM entries are read. */
    public int clockRate;
    /** Volumes of sound channels 2 and 3 (channel 1 is volumeOption1). */
    public ChoiceSet volumeOption2, volumeOption3;

    public PanelLayout(File commandFile, String path, String commandName) {
        super(commandFile, path);
        this.commandFile = new File(appDir, commandName);
        volumeOption1 = newVolumeChoice();
        volumeOption2 = newVolumeChoice();
        volumeOption3 = newVolumeChoice();
        doublerOption = OptionFactory.createOptions(1);
        traceOption   = Mp80Machine.modeConfig(11);
        typerOption2  = BoardFactory.createOption(0);
    }

    /** Levels 5 down to 0, default 3 (Tape85.setVolume takes the level). */
    private static ChoiceSet newVolumeChoice() {
        return new ChoiceSet(new String[]{"Volume : 5", "Volume : 4", "Volume : 3", "Volume : 2", "Volume : 1", "Volume : 0"});
    }

    protected int romIndex(String key) {
        return super.optionIndex(key);
    }

    protected boolean parseOption(String key, StringTokenizer t) throws IOException {
        return false;
    }

    protected void resetOptions() {
    }

    protected void parseArgument(String opt) {
        AppUtil.printError(opt, "Unknown Option");
    }

    public final int optionIndex(String line) {
        return romIndex(line);
    }

    protected final boolean parseCustom(String name, StringTokenizer token) throws IOException {
        return parseOption(name, token);
    }

    protected final void resetSettings() {
        resetOptions();
    }

    protected final void handleCommand(String line) {
        parseArgument(line);
    }

    protected void close() {
    }
}
