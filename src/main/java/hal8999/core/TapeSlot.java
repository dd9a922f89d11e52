/*
 * Runs one cassette slot: it opens a tape image through TapeFactory, starts, stops and seeks it,
 * prints its status lines, and holds the path and handle of a recording file. initLabels must run
 * first, because every display method uses the prefixes and labels it builds. After each open,
 * seek or stop, processStatus reads the tape's status bits and prints the block header, refresh
 * and counter lines. showLine remembers the last line so that refreshDisplay can repeat it.
 * recordMode only chooses which prefix those lines carry, and close releases the recording handle.
 */
package hal8999.core;

import hal8999.core.tape.Tape;
import hal8999.terminal.AppUtil;
import hal8999.terminal.TapeException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * テープスロット共通部分。
 */
public abstract class TapeSlot {
    /**
     * 表示更新用カウンター。
     */
    protected int counter;

    /**
     * 位置カウンター。
     */
    protected int position;

    /**
     * 現在のテープ。
     */
    protected Tape tape;

    /**
     * テープ生成時の速度パラメータ。
     */
    private int speed;

    /**
     * ファイル名。
     */
    private String fileName;

    /**
     * 録音ファイル。
     */
    protected RandomAccessFile tapeFile;

    /**
     * シーク時の引数、ステータスのマスク。
     */
    private int blockSize;

    /**
     * {@code true}なら停止表示。
     */
    private boolean recordMode;

    /**
     * 動作中なら{@code true}。
     */
    private boolean started;

    /**
     * モニター有効なら{@code true}。
     */
    private boolean monitoring;

    /**
     * 録音ファイルのパス。
     */
    protected String recordPath;

    /**
     * プレイヤーの表示名。
     */
    private String playerLabel;

    /**
     * レコーダーの表示名。
     */
    protected String recorderLabel;

    /**
     * 走行モードの表示。
     */
    private String playerPrefix;

    /**
     * 停止モードの表示。
     */
    private String idlePrefix;

    /**
     * 録音中の表示。
     */
    private String recordPrefix;

    /**
     * スロット番号+接尾辞による表示用。
     */
    private String slotLabel;

    /**
     * スロット番号だけ。
     */
    private String numberLabel;

    /**
     * モニター名。
     */
    private String monitorName;

    /**
     * 最後に表示された見出し。
     */
    private String lastTitle;

    /**
     * 最後に表示されたメッセージ。
     */
    private String lastValue;

    /**
     * 表示用スピナ。
     */
    protected static final String[] spinnerFrames = {"[*___*] ", "[* __*] ", "[*_ _*] ", "[*__ *] "};

    /**
     * 設定名。
     */
    private String configName;

    /**
     * 表示用スピナ(REC)。
     */
    protected static final String[] recordingFrames = {"[*___*] *REC", "[* __*] *REC", "[*_ _*] *REC", "[*__ *] *REC"};

    /**
     * トラック情報。
     */
    protected int[][] trackTable;

    /**
     * モニター名を音量名に変換する。
     */
    public static final String toVolumeName(String name) {
        // Turns a name that starts with CMT and ends with Monitor into a volume name: the monitor
        // name CMT#1 Monitor built by initLabels becomes #1 Monitor Volume. Other names are
        // returned unchanged.
        if(name.startsWith("CMT") && name.endsWith("Monitor")) {
            return name.substring(3) + " Volume";
        }
        return name;
    }

    /**
     * The block size is fixed at 188 here; it is both the seekMarker argument and a mask of status
     * bits in processStatus. speed starts at 1 for track-table openings.
     */
    public TapeSlot(EmulatorConfig config, int blockSize) {
        this.blockSize = 188;
        this.configName = config.configName;
        this.speed = 1;
    }

    public final void initLabels(EmulatorConfig config, int pos, int activeCount) {
        // pos is zero-based and indexes config.cmtMonitors, while labels use pos + 1, so pos 0
        // gives CMT #1 [PLAYER] and the prefix CMT[1] [> .
        this.monitoring = config.cmtMonitors[pos];
        int n = pos + 1;
        this.playerLabel = "CMT #" + n + " [PLAYER]";
        this.recorderLabel = "CMT #" + n + " [RECORDER]";
        this.playerPrefix = "CMT[" + n + "] [> ";
        this.idlePrefix = "CMT[" + n + "] [] ";
        this.recordPrefix = "CMT[" + n + "] *REC";
        this.numberLabel = "#" + n;
        this.slotLabel = numberLabel;
        String suffix;
        // The suffix is added only when activeCount exceeds 1 and a subclass supplies one, since the
        // base getSuffix returns null.
        if(activeCount > 1 && (suffix = getSuffix()) != null) {
            slotLabel += " [" + suffix + "]";
        }
        // The monitor name embeds the slot label, for example CMT#1 Monitor, or CMT#1 [A] Monitor
        // with the suffix A.
        monitorName = "CMT" + slotLabel + " Monitor";
    }

    /**
     * リセット時の処理。
     */
    public void reset() {
        // Only a running slot with a tape repeats its last progress or status line.
        if(started && tape != null) {
            refreshDisplay();
        }
    }

    /**
     * 動作開始/停止の切り替え。
     */
    public final void setRunning(boolean run) {
        // Asking for the current state again does nothing, so start and stop actions never run
        // twice in a row.
        if(run == started) {
            return;
        }
        started = run;
        // Starting shows the spinner and zeroes both counters; nothing else is touched.
        if(started) {
            begin();
            counter = 0;
            position = 0;
            return;
        } else {
            AppUtil.showIndicator(0, "            ", false);
        }
        if(tape != null) {
            int stopResult;
            // tape.stop returns a positive number of skipped bytes, zero for a plain stop, or a
            // negative progress percentage that is shown with its sign removed.
            if((stopResult = tape.stop()) > 0) {
                showLine(lastTitle, "<skip:" + stopResult + "byte>");
                processStatus();
            } else if(stopResult == 0) {
                processStatus();
            } else if(stopResult < 0) {
                showPercent(-stopResult);
            }
        }
        // Stopping always closes the recording file, whether or not a tape is loaded.
        close();
    }

    /**
     * 開始時の表示。
     */
    protected void begin() {
        AppUtil.showIndicator(0, "[*___*]     ", false);
    }

    /**
     * TAPEファイル読み込み。
     *
     * @param tapeFile  *.WAV or *.RAW or *.TAPE
     * @param modifiers Option.
     */
    public final File loadTape(File tapeFile, int modifiers) {
        return openTape(tapeFile, modifiers);
    }

    /**
     * TAPEファイルを開く。
     *
     * @param tapeFile  *.WAV or *.RAW or *.TAPE
     * @param modifiers Option.
     */
    private File openTape(File tapeFile, int modifiers) {
        // Whether a name was shown decides if its clearing is printed. The recording handle is
        // closed and the tape forgotten before a new file is chosen.
        boolean nonNullName = fileName != null;
        close();
        tape = null;
        fileName = null;
        if(tapeFile == null) {
            if(nonNullName) {
                AppUtil.showFileName(playerLabel, null);
            }
            return null;
        }
        // A directory is returned unopened, which leaves the slot empty.
        if((tapeFile = AppUtil.selectFile(playerLabel, tapeFile)).isDirectory()) {
            return tapeFile;
        }
        try {
            // With a track table the tape opens through openWithTracks, using the fixed block
            // size, speed and the tracks; otherwise only the modifiers and config name are passed.
            if(trackTable == null) {
                tape = hal8999.core.tape.TapeFactory.open(tapeFile, modifiers, this.configName);
            } else {
                tape = hal8999.core.tape.TapeFactory.openWithTracks(tapeFile, modifiers, blockSize, this.configName, speed, trackTable, 0);
            }
        } catch(TapeException ex) {
            // On failure the slot stays empty and the result of failedFile is returned.
            tape = null;
            AppUtil.reportError(playerLabel, ex);
            return AppUtil.failedFile(tapeFile);
        }
        fileName = tapeFile.getName();
        AppUtil.showFileName(playerLabel, fileName);
        // An active monitor sets recordMode, which selects the idle prefix in showLine; otherwise
        // recordMode keeps its value.
        recordMode = monitoring || recordMode;
        AppUtil.print(tape.getInfo());
        processStatus();
        return tapeFile;
    }

    /**
     * SEEK CMTコマンド。
     *
     * @param seekPos   シーク量。
     */
    public final void seek(int seekPos) {
        if(tape == null) {
            return;
        }
        // A negative amount rewinds, zero seeks to a marker using the block size, and a positive
        // amount skips that far; the new status is printed afterwards.
        if(seekPos < 0) {
            tape.rewind();
        } else if(seekPos == 0) {
            tape.seekMarker(this.blockSize);
        } else {
            tape.skip(seekPos);
        }
        processStatus();
    }

    /**
     * 録音モード切り替え。
     */
    public final void toggleRecordMode() {
        if(tape == null) {
            return;
        }
        // Flipping only changes the prefix of the repeated line. refreshDisplay relies on the tape
        // check above.
        recordMode = !recordMode;
        refreshDisplay();
    }

    /**
     * テープの状態を処理する。
     */
    protected final void processStatus() {
        int status;
        // Status 0 means nothing to report, and counter is left as it is.
        if((status = tape.getStatus()) == 0) {
            return;
        }
        // Bit 0x20 prints a separator, the block number and name, any key map and panel names, and
        // the comment indented by a tab.
        if((status & 0x20) > 0) {
            recordMode = monitoring || recordMode;
            AppUtil.println("------------------------------------------------");
            showLine("#" + AppUtil.formatNumber(tape.getBlockNumber(), 3), tape.getBlockName());
            String fileName;
            if((fileName = tape.getKeymapName()) != null) {
                AppUtil.printItem("\t*KEY", fileName);
            }
            if((fileName = tape.getPanelName()) != null) {
                AppUtil.printItem("\t*PNL", fileName);
            }
            String comment;
            if((comment = tape.getComment()) != null) {
                AppUtil.println(AppUtil.indent(comment, "\t"));
            }
        }
        // Any status bit shared with the block size 188 triggers tape.refresh.
        if((status & blockSize) > 0) {
            recordMode = monitoring || recordMode;
            tape.refresh();
        }
        // The counter line is printed unless a track table is set and bit 0 is clear.
        if(trackTable != null && (status & 1) == 0) {}
        else {
            showLine(AppUtil.formatCounter(tape.getCounter(), 4), tape.getMessage());
        }
        // counter restarts after every reported status.
        counter = 0;
    }

    /**
     * Show title and message.
     *
     * @param title   Title (counter or percent).
     * @param message Message string.
     */
    private void showLine(String title, String message) {
        // The last title and message are kept so that refreshDisplay can repeat them.
        lastTitle = title;
        lastValue = message;
        if(recordMode) {
            AppUtil.printItem(idlePrefix + title, message);
        } else {
            AppUtil.printItem(playerPrefix + title, message);
        }
    }

    /**
     * 進捗表示。
     */
    private void refreshDisplay() {
        int percent;
        // A positive progress is shown as a percentage; otherwise the last line from showLine is
        // printed again.
        if((percent = tape.getProgress()) > 0) {
            showPercent(percent);
        } else {
            showLine(lastTitle, lastValue);
        }
    }

    /**
     * TAPEトラック情報。
     */
    public final String[] getTrackInfo() {
        if(tape == null) {
            return null;
        }
        return tape.getTrackInfo();
    }

    /**
     * 録音ファイルを設定する。
     *
     * @param recordFile   出力ファイルパス
     */
    public final File openRecording(File recordFile) {
        // Works like openTape: the current recording handle is closed first, and a cleared name is
        // printed only if a path was set.
        boolean nonNullPath = recordPath != null;
        close();
        recordPath = null;
        if(recordFile == null) {
            if(nonNullPath) {
                AppUtil.showFileName(recorderLabel, null);
            }
            return null;
        }
        if((recordFile = AppUtil.selectSaveFile(recorderLabel, recordFile)).isDirectory()) {
            return recordFile;
        }
        // Only the path is stored; the tapeFile handle is not opened here.
        recordPath = recordFile.getPath();
        AppUtil.showFileName(recorderLabel, recordPath);
        return recordFile;
    }

    /**
     * レコーダーパス表示。
     */
    protected final void showRecordPath() {
        AppUtil.printItem(recordPrefix, recordPath);
    }

    /**
     * 録音ファイルを閉じる。
     */
    public final void close() {
        // Without an open recording handle nothing happens. If closing fails, the handle is kept
        // and a warning is printed.
        if(tapeFile == null) {
            return;
        }
        try {
            tapeFile.close();
            tapeFile = null;
            AppUtil.clearItem(recordPrefix);
        } catch(IOException ex) {
            AppUtil.warn(recorderLabel, ex);
        }
    }

    /**
     * 現在のファイル名を返す。
     *
     * @param recorder  If {@code true}, get "REC" file name.
     */
    public final String getFileName(boolean recorder) {
        // With recorder true the name comes from recordPath; otherwise it comes from the tape's
        // file name, which openTape sets together with tape.
        if(recorder) {
            if(recordPath == null) {
                return null;
            }
            return new File(recordPath).getName();
        }
        if(tape == null) {
            return null;
        }
        return new File(fileName).getName();
    }

    /**
     * キーマップファイル名を返す。
     */
    public final String getKeymapName() {
        if(tape == null) {
            return null;
        }
        return tape.getKeymapName();
    }

    /**
     * PNLファイル名を返す。
     *
     * @return PNLファイル名。
     */
    public final String getPanelName() {
        if(tape == null) {
            return null;
        }
        return tape.getPanelName();
    }

    /**
     * トグル:"MONITOR"ボタン。
     *
     * @return 新しい値。
     */
    public final boolean toggleMonitor() {
        // Resets counter along with the flip; the new value is used by the next open or block
        // header.
        monitoring = !monitoring;
        counter = 0;
        return monitoring;
    }

    /**
     * スロット名の接尾辞取得。
     */
    protected String getSuffix() {
        return null;
    }

    /**
     * Get human friendly id.
     *
     * @param withSuffix {@code true}なら接尾辞付きを取得。
     */
    public final String getLabel(boolean withSuffix) {
        // slotLabel may carry the subclass suffix, while numberLabel is only # and the slot
        // number.
        if(withSuffix) {
            return slotLabel;
        }
        return numberLabel;
    }

    /**
     * モニター名を返す。
     */
    public final String getName2() {
        return monitorName;
    }

    /**
     * Progress percentage.
     *
     * @param percent Progress percentage.
     */
    private void showPercent(int percent) {
        // Uses the formatted percent as the title with the tape's current message, and goes
        // through showLine so it also becomes the last line.
        showLine(AppUtil.formatNumber(percent, 3) + "%", tape.getMessage());
    }
}
