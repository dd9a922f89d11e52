/*
 * Reads a tab-separated command file into public settings fields that an emulator subclass then
 * uses. The constructor sets file defaults under the working directory. The subclass must set
 * entries and patchTables before it calls loadConfig. loadConfig snapshots the current values,
 * reads each line and sends it by its first token to file commands, OPTION flags, sound rates,
 * patch tables or subclass hooks. Patch-table lines can also come from separate files read by
 * loadPatchSection, and every table number passes through parseValues before it is stored.
 */
package hal8999.core;

import hal8999.terminal.AppUtil;
import hal8999.terminal.ChoiceSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * 設定ファイルローダーの基底クラス。
 */
public abstract class EmulatorConfig {
    /**
     * Working directory at construction; every relative path in the command file is resolved
     * against it through AppUtil.
     */
    protected final String appDir;
    /**
     * The directory itself serves as the starting value of the CMT, printer, PNL, INP and debug
     * slots.
     */
    private File appDirFile;

    /**
     * Set by a CONFIG line; a CONFIG line with no name puts back the value held when loading
     * began.
     */
    public String configName = null;
    public File commandFile;
    /**
     * Must be filled by the subclass before loadConfig: its length fixes the size of offsets and
     * flags, and its values at the start of loading are what an entry line with no path restores.
     */
    public String[] entries;
    /**
     * One per entry, read from a numeric token on that entry's line through Long.decode, so 0x100
     * and 256 give the same offset; 0 when none is given.
     */
    public long[] offsets;
    /**
     * One per entry: the last token starting with '-' on that entry's line, or null.
     */
    private String[] flags;
    public int cpuClock;
    public int machineMode;
    /**
     * Set by a SYSTEM line; no value puts back the name held when loading began.
     */
    public String systemName;
    public ChoiceSet waitOption;
    /**
     * Filled from a -boot= token of an OPTION line by AppUtil.parseInts, and reset to 0 at the
     * start of each OPTION line.
     */
    private int[] bootValues = new int[2];
    /**
     * Set by -power on an OPTION line and cleared again at the start of every OPTION line.
     */
    public boolean powerOn = false;
    /**
     * Set by -clear on an OPTION line and cleared at the start of every OPTION line.
     */
    public boolean clearOnBoot = false;
    public ChoiceSet mixOption;
    public ChoiceSet traceOption;
    public ChoiceSet doublerOption;
    public int waitSwitches = 1048575;
    public ChoiceSet frameSkipOption = OptionFactory.createOptions(0);
    public ChoiceSet smoothOption = OptionFactory.createOptions(1);
    /**
     * The three values of a SOUND line in order; a missing position takes back the value held
     * before loading.
     */
    public int[] soundRates = {100, 48000, 1};
    /**
     * Set by a Patch.SMOOTH line; a missing value or one below 2 becomes 2.
     */
    public int smoothFactor = 2;
    /**
     * Set by a Patch.SILENT line; a missing value or one not above 0 becomes 1.
     */
    public int silentLevel = 1;

    /**
     * Line key whose indexed rows fill patchTables[1]; set from loadConfig's prefixX, and a line
     * equal to it names a file of such rows.
     */
    public String patchPrefix;
    public String patchPrefix2;
    public ChoiceSet volumeOption1;
    public ChoiceSet scaleOption;
    public ChoiceSet filterOption;
    /** パッチデータ
     * (0)SYS, (1)patchPrefix, (2)patchPrefix2, (3)PRN */
    public int[][][] patchTables;
    public int screenWidth;

    public int screenHeight;

    /** (0)CRT1, (1)CRT2 */
    public File[] crtFiles;
    public File pngDir;

    public ChoiceSet extraOption1;
    public ChoiceSet extraOption2;

    /**
     * Set by a FLIP line and kept at least 1: 0, -3 or a missing value all give 1.
     */
    public int flipCount = 1;
    public ChoiceSet mixOptionSet = OptionFactory.createOptions(1);
    public ChoiceSet mixOptionSet2 = OptionFactory.createOptions(2);
    /**
     * Set by -noise on an OPTION line and cleared at each OPTION line.
     */
    public boolean noiseEnabled = false;
    public ChoiceSet skipOption = OptionFactory.createOptions(0);

    /** (0)KEY, (1)PNL, (2)INP */
    public File[] keyboardFiles;
    public ChoiceSet typerOption1;
    public ChoiceSet typerOption2;
    public ChoiceSet extraOption3;

    /** (0)CMT:1, (1)CMT:2, (2)CMT:3, (3)CMT:4 */
    public File[] cmtFiles;
    /** (0)CMT:1, (1)CMT:3 */
    public int[] cmtDelays = {1, 1};
    /** (0)CMT:1, (1)CMT:3 のpause指定 */
    public boolean[] cmtPause = {false, false};
    /** Tape monitor at start, one per cmtFiles entry. */
    public boolean[] cmtMonitors = {false, false, false, false};

    public File printerFile;
    public File dumpDir;

    /**
     * Filled from a -test= token and reset to -1 at each OPTION line.
     */
    public int[] testValues = {-1, -1};

    public File debugFile;

    /**
     * Only sets defaults and logs; the commandFile argument is not read here and is not stored in
     * the commandFile field.
     */
    public EmulatorConfig(File commandFile, String path) {
        appDir = System.getProperty("user.dir");
        appDirFile = new File(appDir);
        AppUtil.log(path, commandFile.getPath());
        AppUtil.log(path, "appPath = " + appDir);

        // If a plain file has this name, its parent directory is used instead, so the path kept is
        // a directory rather than that file.
        pngDir = new File(appDir, "./_png");
        if (pngDir.isFile())
            pngDir = pngDir.getParentFile();

        // The second CRT slot starts null, and loadConfig canonicalises it only when a subclass
        // has set it.
        crtFiles = new File[]{new File(appDir, "./display/default.rgb"), null};
        // Five slots; the file commands set only the first three, and the last two start null.
        keyboardFiles = new File[]{new File(appDir, "./keyboard/default.key"),
                appDirFile, appDirFile, null, null};
        // Each of the four tape slots starts as the working directory itself, not as a file inside
        // it.
        cmtFiles = new File[]{appDirFile, appDirFile, appDirFile, appDirFile};
        printerFile = appDirFile;

        // Same rule as pngDir: a plain file with this name is replaced by its parent directory.
        dumpDir = new File(appDir, "./_dmp");
        if (dumpDir.isFile())
            dumpDir = dumpDir.getParentFile();

        debugFile = appDirFile;
    }

    /**
     * コマンドファイルを読みます。
     *
     * @param commandFile コマンドファイル
     * @param prefixX     テーブル(1)のキー
     * @param prefixY     テーブル(2)のキー
     */
    protected final void loadConfig(File commandFile, String prefixX, String prefixY) {
        // Stored first because the line dispatch below and loadPatchSection compare against these
        // fields.
        this.patchPrefix = prefixX;
        this.patchPrefix2 = prefixY;
        // Keys that start with the prefix plus a colon are indexed rows of a table, while a key
        // equal to the bare prefix names a file of such rows.
        String keyX = prefixX + ":";
        String keyY = prefixY + ":";
        // Sized here from entries, so entries must already be set; every entry starts with offset
        // 0 and no flag.
        offsets = new long[entries.length];
        flags = new String[entries.length];

        BufferedReader reader = null;
        try {
            // Canonicalising before the snapshot means a bare -CRT line restores the canonical
            // path; an IOException here skips the whole file.
            this.crtFiles[0] = this.crtFiles[0].getCanonicalFile();
            if (this.crtFiles[1] != null)
                this.crtFiles[1] = this.crtFiles[1].getCanonicalFile();

            // Before any line is read, every slot of every patch table holds the current
            // frame-skip choice, so rows the file never names keep that value.
            int threshold = this.frameSkipOption.current;
            for (int x = 0; x < this.patchTables.length; x++) {
                for (int y = 0; y < patchTables[x].length; y++) {
                    for (int z = 0; z < this.patchTables[x][y].length; z++) {
                        this.patchTables[x][y][z] = threshold;
                    }
                }
            }

            // Snapshot of the state before parsing: a line with no value restores these values,
            // not the class defaults.
            String[] defaultEntries = new String[this.entries.length];
            for (int i = 0; i < this.entries.length; i++) {
                defaultEntries[i] = this.entries[i];
            }
            // Positions matter: each dash command below reads its own index, e.g. -CMT:3 uses
            // index 6, the third tape slot.
            File[] defaultFiles = new File[]{
                    this.commandFile, this.keyboardFiles[0],
                    this.keyboardFiles[1], this.keyboardFiles[2],
                    this.cmtFiles[0], this.cmtFiles[1], this.cmtFiles[2], this.cmtFiles[3],
                    this.crtFiles[0], this.crtFiles[1],
                    this.printerFile, this.pngDir, this.dumpDir
                    , this.debugFile};
            // Names and rates captured for CONFIG, SYSTEM and SOUND lines whose values are
            // missing.
            String[] names = new String[]{configName, systemName};
            int[] rates = new int[]{this.soundRates[0], this.soundRates[1],
                    this.soundRates[2]};
            String encoding = AppUtil.detectEncoding(commandFile);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(commandFile), encoding));
            StringTokenizer token = null;
            String line = "";

            // Each line is split on tabs; the first token picks the handler, and any token
            // starting with // ends the useful part of the line.
            while ((line = reader.readLine()) != null) {
                if (line.length() != 0) {
                    token = new StringTokenizer(line, "\t");
                    if (token.hasMoreTokens()) {
                        String name = token.nextToken();
                        if (!name.startsWith("//")) {
                            // A dash command takes up to three more tokens in one of two orders:
                            // *flags, path, delay; or path, then either *flags or a delay
                            // optionally followed by *flags. For -CMT:1, tape.cmt, 3, *pause this
                            // gives file tape.cmt, delay 3 and flags *pause.
                            if (name.startsWith("-")) {
                                String command = name;
                                File file = null;
                                String commandFlags = null;
                                // Delay stays 1 when the line gives no number.
                                int delay = 1;
                                String nextString;
                                if (token.hasMoreTokens()
                                        && !(nextString = token.nextToken())
                                        .startsWith("//")) {
                                    // A leading * marks the flags token, so a path written with a
                                    // leading * is taken as flags.
                                    if (nextString.startsWith("*")) {
                                        commandFlags = nextString;
                                        String pathString;
                                        if (token.hasMoreTokens()
                                                && !(pathString = token
                                                .nextToken())
                                                .startsWith("//")) {
                                            // Relative paths resolve against appDir, not the
                                            // folder of the command file.
                                            file = AppUtil.resolveFile(this.appDir, pathString);
                                            String delayString;
                                            if (token.hasMoreTokens()
                                                    && !(delayString = token
                                                    .nextToken())
                                                    .startsWith("//"))
                                                delay = Integer.parseInt(delayString);
                                        }
                                    } else {
                                        file = AppUtil.resolveFile(this.appDir, nextString);
                                        String delayOrFlags;
                                        if (token.hasMoreTokens()
                                                && !(delayOrFlags = token
                                                .nextToken())
                                                .startsWith("//")) {
                                            if (delayOrFlags.startsWith("*"))
                                                commandFlags = delayOrFlags;
                                            else {
                                                // A non-numeric delay throws NumberFormatException,
                                                // which ends the whole read at this line.
                                                delay = Integer.parseInt(delayOrFlags);
                                                String flagString;
                                                if (token.hasMoreTokens()
                                                        && !(flagString = token
                                                        .nextToken())
                                                        .startsWith("//")
                                                        && flagString.startsWith("*"))
                                                    commandFlags = flagString;
                                            }
                                        }
                                    }
                                }

                                // With no file given, each command puts back its snapshot from
                                // defaultFiles; a dash command not listed here is ignored.
                                if (command.equals("-CMD")) {
                                    this.commandFile = (file == null ? defaultFiles[0]
                                            : file);
                                } else if (command.equals("-CRT:1")) {
                                    this.crtFiles[0] = (file == null ? defaultFiles[8]
                                            : file);
                                } else if (command.equals("-CRT:2")) {
                                    this.crtFiles[1] = (file == null ? defaultFiles[9]
                                            : file);
                                } else if (command.equals("-PRN")) {
                                    this.printerFile = (file == null ? defaultFiles[10]
                                            : file);
                                } else if (command.equals("-KEY")) {
                                    this.keyboardFiles[0] = (file == null ? defaultFiles[1]
                                            : file);
                                } else if (command.equals("-PNL")) {
                                    this.keyboardFiles[1] = (file == null ? defaultFiles[2]
                                            : file);
                                } else if (command.equals("-INP")) {
                                    this.keyboardFiles[2] = (file == null ? defaultFiles[3]
                                            : file);
                                } else if (command.equals("-CMT:2")) {
                                    this.cmtFiles[1] = (file == null ? defaultFiles[5]
                                            : file);
                                } else if (command.equals("-CMT:4")) {
                                    this.cmtFiles[3] = (file == null ? defaultFiles[7]
                                            : file);
                                } else if (command.equals("-CMT:1")) {
                                    this.cmtFiles[0] = (file == null ? defaultFiles[4]
                                            : file);
                                    // The delay is kept at least 1: 0 or -2 becomes 1.
                                    this.cmtDelays[0] = (delay <= 0 ? 1 : delay);
                                    // The flags token only needs to contain pause somewhere, e.g.
                                    // *pause or *nopause; once set, cmtPause is not cleared by a
                                    // later line without it.
                                    if (commandFlags != null
                                            && commandFlags.indexOf("pause") != -1) {
                                        this.cmtPause[0] = true;
                                    }
                                } else if (command.equals("-CMT:3")) {
                                    this.cmtFiles[2] = (file == null ? defaultFiles[6]
                                            : file);
                                    this.cmtDelays[1] = (delay <= 0 ? 1 : delay);
                                    if (commandFlags != null
                                            && commandFlags.indexOf("pause") != -1) {
                                        this.cmtPause[1] = true;
                                    }
                                } else if (command.equals("-PNG")) {
                                    // A path to an existing file is replaced by its parent
                                    // directory; a path that does not exist yet is kept as given.
                                    if (file == null)
                                        this.pngDir = defaultFiles[11];
                                    else if (file.isFile())
                                        this.pngDir = file.getParentFile();
                                    else
                                        this.pngDir = file;
                                } else if (command.equals("-DMP")) {
                                    if (file == null)
                                        this.dumpDir = defaultFiles[12];
                                    else if (file.isFile())
                                        this.dumpDir = file.getParentFile();
                                    else
                                        this.dumpDir = file;
                                } else if (command.equals("-DBG")) {
                                    this.debugFile = (file == null ? defaultFiles[13]
                                            : file);
                                }
                            } else if (name.equals("OPTION")) {
                                // parseOption clears its fields before reading, so only the last
                                // OPTION line's flags remain.
                                this.parseOption(token);
                            } else if (name.equals("CONFIG")) {
                                String nextString;
                                if (token.hasMoreTokens()
                                        && !(nextString = token.nextToken())
                                        .startsWith("//"))
                                    this.configName = nextString;
                                else
                                    this.configName = names[0];
                            } else if (name.equals("SYSTEM")) {
                                String nextString;
                                if (token.hasMoreTokens()
                                        && !(nextString = token.nextToken())
                                        .startsWith("//"))
                                    this.systemName = nextString;
                                else
                                    this.systemName = names[1];
                            } else if (name.equals("SOUND")) {
                                // Positions are read in order; with 100, 48000, 1 before loading,
                                // a SOUND line holding only 200 gives 200, 48000, 1.
                                for (int i = 0; i < this.soundRates.length; i++) {
                                    String nextString;
                                    if (token.hasMoreTokens()
                                            && !(nextString = token.nextToken())
                                            .startsWith("//"))
                                        this.soundRates[i] = Integer
                                                .parseInt(nextString);
                                    else
                                        this.soundRates[i] = rates[i];
                                }
                            } else if (name.equals("Patch")) {
                                // A Patch line names a separate file from which only lines
                                // starting with Patch. are applied.
                                this.loadPatchSection(
                                        this.readPath(token), "Patch.");
                            } else if (name.startsWith("Patch.")) {
                                this.applyPatchLine(name, token);
                            } else if (name.equals("SYS")) {
                                String data;
                                // A missing value becomes -1, which parseValues uses as the fill
                                // for the whole row.
                                if (!token.hasMoreTokens()
                                        || (data = token.nextToken())
                                        .startsWith("//"))
                                    data = "-1";
                                // SYS always writes row 0 of table 0.
                                this.parseValues(this.patchTables[0][0], data);
                            } else if (name.equals(this.patchPrefix)) {
                                this.loadPatchSection(
                                        this.readPath(token), keyX);
                            } else if (name.startsWith(keyX)) {
                                // The row comes from AppUtil.parseIndex of the whole key; an index
                                // outside the table is ignored.
                                this.applyIndexedLine(name, token, this.patchTables[1]);
                            } else if (name.equals(this.patchPrefix2)) {
                                this.loadPatchSection(
                                        this.readPath(token), keyY);
                            } else if (name.startsWith(keyY)) {
                                this.applyIndexedLine(name, token, this.patchTables[2]);
                            } else if (name.equals("PRN")) {
                                this.loadPatchSection(
                                        this.readPath(token), "PRN:");
                            } else if (name.startsWith("PRN:")) {
                                this.applyIndexedLine(name, token, this.patchTables[3]);
                            } else if (name.equals("FLIP")) {
                                String countString;
                                if (token.hasMoreTokens()
                                        && !(countString = token.nextToken())
                                        .startsWith("//"))
                                    this.flipCount = Integer
                                            .parseInt(countString);
                                else
                                    this.flipCount = 1;
                                if (this.flipCount <= 0)
                                    this.flipCount = 1;
                            }
                            else if (!this.parseCustom(name, token)) {
                                // The base optionIndex returns -1, so entry lines change nothing
                                // unless a subclass overrides it.
                                int index = this.optionIndex(name);
                                if (index != -1) {
                                    String nextString;
                                    if (token.hasMoreTokens()
                                            && !(nextString = token.nextToken())
                                            .startsWith("//")) {
                                        // A new path resets the entry's offset and flag before the
                                        // trailing tokens are read; NAME, rom.bin, 0x2000, -x
                                        // gives the resolved path, offset 8192 and flag -x, and a
                                        // later token of either kind overwrites an earlier one.
                                        this.entries[index] = AppUtil.resolvePath(
                                                this.appDir, nextString);
                                        this.offsets[index] = 0L;
                                        this.flags[index] = null;

                                        while (token.hasMoreTokens()
                                                && !(nextString = token
                                                .nextToken())
                                                .startsWith("//")) {
                                            if (nextString.startsWith("-"))
                                                this.flags[index] = nextString;
                                            else
                                                this.offsets[index] = Long
                                                        .decode(nextString);
                                        }
                                    } else {
                                        // No path restores the entry held when loading began.
                                        this.entries[index] = defaultEntries[index];
                                        this.offsets[index] = 0L;
                                        this.flags[index] = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The error is reported and the rest of the file is skipped; values already applied
            // from earlier lines stay.
            AppUtil.reportError(null, e);
        } catch (NumberFormatException e) {
            AppUtil.reportError(null, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AppUtil.reportWarning(null, e);
                }
            }
        }

        // Reached whether the read finished or stopped on an IOException or NumberFormatException,
        // so the subclass can release its parsing resources either way.
        this.close();
    }

    /**
     * トークンからパスを読みます。
     *
     * @param token バッファ
     * @return パス。なければnull
     */
    protected final String readPath(StringTokenizer token)
            throws IOException {
        String nextString;
        String path = null;
        // Only the next token is read; a // token counts as no path, so the caller gets null.
        if (token.hasMoreTokens() && !(nextString = token.nextToken()).startsWith("//"))
            path = AppUtil.resolvePath(this.appDir, nextString);
        return path;
    }

    /**
     * 分割ファイルを読みます。
     *
     * @param path ファイル
     * @param name 対象とする先頭キー
     */
    private void loadPatchSection(String path, String name) {
        BufferedReader reader = null;
        // A line with no path names no file to read.
        if (path == null) return;
        // Only lines whose first token starts with name are used, and the prefix checks below pick
        // the table in this order; errors are reported here, so the main command file keeps
        // reading.
        try {
            File patchFile = new File(path);
            String encoding = AppUtil.detectEncoding(patchFile);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(patchFile), encoding));
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line.length() != 0) {
                    StringTokenizer token = new StringTokenizer(line, "\t");
                    if (token.hasMoreTokens()) {
                        String string = token.nextToken();
                        if (!string.startsWith("//") && string.startsWith(name)) {
                            if (string.startsWith("Patch."))
                                this.applyPatchLine(string, token);
                            else if (string.startsWith(this.patchPrefix)) {
                                this.applyIndexedLine(string, token, this.patchTables[1]);
                            } else if (string.startsWith(this.patchPrefix2)) {
                                this.applyIndexedLine(string, token, this.patchTables[2]);
                            } else if (string.startsWith("PRN:")) {
                                this.applyIndexedLine(string, token, this.patchTables[3]);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            AppUtil.reportError(null, e);
        } catch (NumberFormatException e) {
            AppUtil.reportError(null, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AppUtil.reportWarning(null, e);
                }
            }
        }
    }

    /**
     * Drops the six characters of Patch. and acts only on SMOOTH or SILENT. The parsed value is
     * stored before the range check, so Patch.SMOOTH 1 first stores 1 and then 2. A non-numeric
     * value throws NumberFormatException to the caller.
     */
    private void applyPatchLine(String line, StringTokenizer token) {
        line = line.substring(6); // Patch.の次から
        String string;
        if (line.equals("SMOOTH")) {
            if (!token.hasMoreTokens() || (string = token.nextToken()).startsWith("//") ||
                    (this.smoothFactor = Integer.parseInt(string)) < 2)
                this.smoothFactor = 2;
        } else if (line.equals("SILENT")) {
            if (!token.hasMoreTokens() || (string = token.nextToken()).startsWith("//") ||
                    (this.silentLevel = Integer.parseInt(string)) <= 0)
                this.silentLevel = 1;
        }
    }

    /**
     * OPTION記述行を読みます。
     *
     * @param token バッファ = token
     */
    private void parseOption(StringTokenizer token) {
        // Each OPTION line starts from these cleared values, so flags from an earlier OPTION line
        // do not carry over.
        this.powerOn = false;
        this.clearOnBoot = false;
        this.noiseEnabled = false;
        Arrays.fill(this.bootValues, 0);
        Arrays.fill(this.testValues, -1);
        // The subclass reset runs after the base fields are cleared and before any token is read.
        resetSettings();

        String nextString;
        while (token.hasMoreTokens() && !(nextString = token.nextToken()).startsWith("//")) {
            // Most checks use startsWith in this order, so -smooth3 or -mixer match by prefix,
            // while -trace needs its =; any token not matched goes to handleCommand.
            if (nextString.equals("-power")) this.powerOn = true;
            else if (nextString.equals("-clear")) this.clearOnBoot = true;
            else if (nextString.equals("-debug")) {/* ignored */} else if (nextString.startsWith("-smooth")) {
                this.smoothOption.setValue(AppUtil.getInt(nextString));
            } else if (nextString.startsWith("-boot=")) {
                AppUtil.parseInts(nextString, this.bootValues);
            } else if (nextString.startsWith("-test=")) {
                AppUtil.parseInts(nextString, this.testValues);
            } else {
                // doublerOption, typerOption2 and traceOption have no initializer in this class,
                // so they must be set before an OPTION line uses them.
                if (nextString.startsWith("-doubler")) {
                    this.doublerOption.setValue(AppUtil.getInt(nextString));
                    continue;
                }
                if (nextString.equals("-noise")) {
                    this.noiseEnabled = true;
                } else if (nextString.startsWith("-mix")) {
                    // -mix sets mixOptionSet2, not mixOption.
                    this.mixOptionSet2.setValue(AppUtil.getInt(nextString));
                } else if (nextString.startsWith("-skip")) {
                    this.skipOption.setValue(AppUtil.getInt(nextString));
                } else if (nextString.startsWith("-typer")) {
                    this.typerOption2.setValue(AppUtil.getInt(nextString));
                } else if (nextString.startsWith("-trace=")) {
                    this.traceOption.setValue(AppUtil.getInt(nextString));
                } else
                    handleCommand(nextString);
            }
        }
    }

    /**
     * Called at the start of every OPTION line, after the base OPTION fields are cleared.
     */
    protected abstract void resetSettings();

    /**
     * オプションコマンドを解釈します。
     *
     * @param line 取得文字列
     */
    protected abstract void handleCommand(String line);

    /**
     * SYS系以外のエントリです。
     *
     * @param name  NAME
     * @param token トークン
     */
    protected abstract boolean parseCustom(String name, StringTokenizer token)
            throws IOException;

    /**
     * コマンドファイル解析用インデックス表を参照します。
     *
     * @param line 記述
     * @return 記述名の添え字。ヒットしなければ-1。
     */
    public int optionIndex(String line) {
        // No name is an entry at this level; a subclass returns the entries index for the names it
        // knows.
        return -1;
    }

    /**
     * コマンドファイル解析のリソースを解放します。
     */
    protected abstract void close();

    /**
     * インデックス付きのパッチ行を解釈します。
     *
     * @param line  文字列
     * @param token トークン
     * @param value テーブル
     */
    private void applyIndexedLine(String line, StringTokenizer token, int[][] value) {
        // An index outside the table is ignored, with no error reported.
        int index = AppUtil.parseIndex(line);
        if (index < 0 || index >= value.length) return;
        // A missing value or // means -1, which fills the row.
        if (!token.hasMoreTokens() || (line = token.nextToken()).startsWith("//")) line = "-1";
        this.parseValues(value[index], line);
    }

    /**
     * パッチ行をテーブルに展開します。(0-base)
     *
     * @param value テーブル
     * @param line  文字列
     */
    private void parseValues(int[] value, String line) {
        // Commas come back as tokens so empty fields can be told apart. The first field fills the
        // whole row, and later fields overwrite positions 0, 1 and on, with an empty field
        // skipping its position. For 3,7,,5 the row becomes 7, 3, 5, then 3 to the end.
        StringTokenizer token = new StringTokenizer(line, ",", true);
        if (!token.hasMoreTokens() || (line = token.nextToken()).startsWith("//"))
            line = "-1";
        // A leading comma means no fill was given, so -1 is used and ,5 puts 5 at position 0;
        // after a real first field the comma that follows is consumed here, so the loop starts at
        // the next field.
        if (!line.equals(",")) {
            line = line.trim();
            if (line.equals("")) line = "-1";
            if (token.hasMoreTokens())
                token.nextToken();
        } else
            line = "-1";
        // The stored number is the return of frameSkipOption.setValue for the parsed value, not
        // the parsed text directly.
        int fill = this.frameSkipOption.setValue(Integer.parseInt(line));
        for (int i = 0; i < value.length; i++) {
            value[i] = fill;
        }

        int i = 0;
        // Parsing stops at a // field or once the row is full; extra fields are dropped.
        while (token.hasMoreTokens() && !(line = token.nextToken()).startsWith("//")) {
            if (!line.equals(",")) {
                line = line.trim();
                // A field of only spaces becomes -1 rather than keeping the fill.
                if (line.equals("")) line = "-1";
                value[i] = this.frameSkipOption.setValue(Integer.parseInt(line));
                if (token.hasMoreTokens())
                    token.nextToken();
            }
            i++;
            if (i == value.length) break;
        }
    }

}
