/*
 * Converts key map files, touch panel files, keyboard files and strings into key codes. loadKeymap
 * parses tab-separated lines and does one of two things: it hands key entries and ranges to the
 * subclass hooks, or it builds touch-panel rectangles whose key sequences are packed 16 bits each
 * into a long. loadKeyboard and loadFromString turn characters into codes through toCharCode and
 * the subclass mapCode, then append them to the shared input queue. setRange later pushes a
 * touched rectangle's codes into that same queue. The queue and touch panel are created only when
 * the configuration has typerOption1, so the methods that fill them need that option.
 */
package hal8999.core;

import hal8999.terminal.AppUtil;
import hal8999.terminal.RegionIndex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * キーマップとキーボード入力の基底。
 */
public abstract class KeymapLoader implements EmulatorConsole {
    /**
     * コード表。
     */
    private static final int[] codeMap = {
            64272, 15, 31, 47, 64323, 63, 79, 86, 64289, 111, 127, 143, 159, 175, 64340, 191,
            207, 223, 232, 249, 64306, 271, 279, 303, 309, 335, 64031, 64047, 64063, 64079, 64095, 64271
    };

    /**
     * 入力キュー。
     */
    protected KeyQueue inputQueue;

    /**
     * キーコード表。
     */
    protected int[] keyCodes = new int[0x400];

    /**
     * タッチパネルのファイル名。
     */
    private String loadedName;

    /**
     * トレース表示なら{@code true}。
     */
    private boolean trace;

    /**
     * タッチパネル。
     */
    private RegionIndex touchPanel;

    /**
     * Receives copyFrom(this) after a touch panel file loads and copyFrom(null) when the panel is
     * unloaded. exit sets it back to null.
     */
    private EmulatorConsole listener;

    /**
     * 改行の変換先コード。
     */
    private int fillValue;

    /**
     * Changed only through setAutoBlaster, which also prints the new state; subclasses read it
     * together with autoDelay.
     */
    protected boolean autoBlaster;

    /**
     * 文字マップ。
     */
    private String MAP;

    static {
        int[] keyTable = {-16720182, -16720181, -16720180, -16720179, -16720178, 33611467, -1, -1, -1, -1, -16777034,
                -16777028, -16777032, -16777026, -16777030, 33554625, 50331841, -1, -1, -1, -16720192, -16720191,
                -16720190, -16720189, -16720188, 33611457, 33611459, 57028, -1, -1, -16734260, -16734004, -16777012,
                -16733492, -16733236, 33554636, -1, -1, -1, -1, -16720202, -16720201, -16720200, -16720199, -16720198,
                33611447, -1, -1, -1, -1, -16777014, -16777013, -16777012, -16777011, -16777010, 33554635, -1, -1, -1,
                -1, -5448004, -16720196, -5382468, -5579076, -5316932, 33611452, -1, -1, -1, -1, -16777034, -16777033,
                -16777032, -16777031, -16777030, 33554615, -1, -1, -1, -1, -16777049, -16777048, -16777047, -16777046,
                -16777045, 67108864, -1, -1, -1, -1, -16777009, -16777008, -16777007, -16777006, -16777005, 33554640,
                -1, -1, -1, -1, -16777019, -16777018, -16777017, -16777016, -16777015, 33554630, -1, -1, -1, -1,
                -16719926, -16719925, -16719924, -16719923, -16719922, 33611723, -1, -1, -1, -1, -16734280, -16734024,
                -16777032, -16733512, -16733256, 33554616, -1, 184, -1, -1, -16777001, -16777000, -16776999, -16776998,
                -16776997, 33554648, -1, -1, -1, -1, -16777029, -16777028, -16777027, -16777026, -16777025, 33554620,
                50331836, -1, -1, -1, -16777024, -16777023, -16777022, -16777021, -16777020, 33554625, 33554627, 196,
                16777410, -1, -5775693, -5710157, -16720205, -5579085, -5513549, 33611443, -1, -1, -1, -1, -16776996,
                -16734029, -16777037, -16733517, -16777050, 16777395, -1, -1, -1, -1, -16777049, -16777048, -16777047,
                -16777046, -16777045, 67108864, -1, -1, -1, 83886080, -16777004, -16777038, -16777003, -16733518,
                -16777002, -1, -1, -1, -1, -1, -16720197, -16720196, -16720195, -16720194, -16720193, 33611452, -1, -1,
                -1, -1};
        int[] codeTable = {10944512, 11010048, 11075584, 11141120, 11206656, 10944512, 11010048, 0, 11141120, 11206656,
                11272192, 11010048, 11337728, 11141120, 11403264, 11272192, 0, 11337728, 11141120, 11403264, 11272192,
                0, 11337728, 0, 11403264, 0, 0, 11468800, 0, 0};
    }

    /**
     * Unicodeを1バイトの文字コードに変換。
     */
    private static int toCharCode(int ch, String map) {
        // Code points below 256 pass through unchanged, so every later step handles only wider
        // characters.
        if(ch < 256) {
            return ch;
        }
        // Code points 65377 to 65439 keep their low byte plus 64; for example, 65377 has low byte
        // 97 and becomes 161.
        if(ch > 65376 && ch < 65440) {
            return (ch & 0xff) + 64;
        }
        // Each listed code point maps to one fixed byte between 128 and 159; the comparisons run
        // in order and the first match returns.
        if(ch == 8364) {
            return 128;
        }
        if(ch == 8218) {
            return 130;
        }
        if(ch == 402) {
            return 131;
        }
        if(ch == 8222) {
            return 132;
        }
        if(ch == 8230) {
            return 133;
        }
        if(ch == 8224) {
            return 134;
        }
        if(ch == 8225) {
            return 135;
        }
        if(ch == 710) {
            return 136;
        }
        if(ch == 8240) {
            return 137;
        }
        if(ch == 352) {
            return 138;
        }
        if(ch == 8249) {
            return 139;
        }
        if(ch == 338) {
            return 140;
        }
        if(ch == 381) {
            return 142;
        }
        if(ch == 8216) {
            return 145;
        }
        if(ch == 8217) {
            return 146;
        }
        if(ch == 8220) {
            return 147;
        }
        if(ch == 8221) {
            return 148;
        }
        if(ch == 8226) {
            return 149;
        }
        if(ch == 8211) {
            return 150;
        }
        if(ch == 8212) {
            return 151;
        }
        if(ch == 732) {
            return 152;
        }
        if(ch == 8482) {
            return 153;
        }
        if(ch == 353) {
            return 154;
        }
        if(ch == 8250) {
            return 155;
        }
        if(ch == 339) {
            return 156;
        }
        if(ch == 382) {
            return 158;
        }
        if(ch == 376) {
            return 159;
        }
        int index;
        // Any other character is looked up in the character map, and its position reduced to a
        // byte is the code; a character missing from the map falls back to its low byte, so every
        // result lies in 0 to 255.
        if((index = map.indexOf((char)ch)) >= 0) {
            return index & 0xff;
        }
        return ch & 0xff;
    }

    /**
     * typerOption2 is applied first. A negative rate sets the delay from its magnitude but leaves
     * AutoBlaster unchanged, while a positive rate also switches AutoBlaster on.
     */
    public KeymapLoader(EmulatorConfig config, String keyMap, int codeBase) {
        if(config.typerOption2 != null) {
            int typerRate = config.typerOption2.current;
            setAutoRate(Math.abs(typerRate), typerRate > 0);
        }
        this.MAP = keyMap;
        // Without typerOption1 the input queue and touch panel stay null, so the methods that fill
        // the queue or the panel need this option.
        if(config.typerOption1 != null) {
            this.inputQueue = new KeyQueue();
            this.fillValue = codeBase;
            // The touch panel index covers a 256 by 192 area, which setRange and getCellName look
            // up.
            this.touchPanel = new RegionIndex(256, 192);
            initSize(config.typerOption1.current);
        }
    }

    /**
     * 入力キューを消去。
     */
    public void resetKeymap(boolean clearQueue) {
        // Without a queue (no typerOption1) there is nothing to clear.
        if(inputQueue == null) {
            return;
        }
        inputQueue.clear();
    }

    /**
     * 解放。
     */
    public final void exit() {
        // Only drops the listener, so later touch-panel loads notify nothing.
        listener = null;
    }

    /**
     * リスナーを設定。
     */
    public final void setListener(EmulatorConsole setting) {
        if(setting == null) {
            return;
        }
        listener = setting;
        // The listener is synchronised at once: it receives this loader only when a touch panel
        // file has been loaded, otherwise null.
        setting.copyFrom(loadedName == null ? null: this);
    }

    /**
     * コードを変換。
     */
    protected abstract int mapCode(int code);

    /**
     * 拡張コードを変換。
     */
    protected abstract int mapExtendedCode(int code);

    /**
     * キーマップ(type 0)またはタッチパネル(type 1)を読み込む。
     */
    public final File loadKeymap(int type, File keymapFile) {
        // Any pending input is discarded before either kind of file is read.
        resetKeymap(true);
        String label;
        if(type == 0) {
            label = "Keymap";
            // Key map loading starts from an empty table: subclass entries are cleared and every
            // keyCodes slot is set to -1.
            clearEntries();
            Arrays.fill(keyCodes, -1);
        } else {
            label = "TouchPanel";
            touchPanel.clear();
            // A null touch panel file means unload. The panel stays empty, the shown name is
            // cleared only if one was loaded, and the listener gets null.
            if(keymapFile == null) {
                if(loadedName != null) {
                    AppUtil.showFileName(label, null);
                    loadedName = null;
                }
                if(listener != null) {
                    listener.copyFrom((EmulatorConsole)null);
                }
                return null;
            }
        }
        // Choosing a directory returns it without reading anything, which leaves the tables just
        // cleared.
        if((keymapFile = AppUtil.selectFile(label, keymapFile)).isDirectory()) {
            return keymapFile;
        }
        AppUtil.printLoad(label, keymapFile);
        BufferedReader in = null;
        try {
            String s;
            String token;
            StringTokenizer st;
            in = new BufferedReader(new InputStreamReader(new FileInputStream(keymapFile), AppUtil.detectEncoding(keymapFile)));
            while((s = in.readLine()) != null) {
                if(s.length() == 0) {
                    continue;
                }
                st = new StringTokenizer(s, "\t");
                if(!st.hasMoreTokens()) {
                    continue;
                }
                // Lines whose first field starts with // are skipped. A first field starting with
                // ## prints the second field, if there is one, followed by a newline.
                if((token = st.nextToken()).startsWith("//")) {
                    continue;
                } else if(token.startsWith("##")) {
                    if(st.hasMoreTokens()) {
                        AppUtil.print(st.nextToken());
                    }
                    AppUtil.print("\n");
                    continue;
                }
                int value;
                if(type == 0) {
                    // A key map line is either '-1 start end', which goes to addRange, or 'key
                    // code char extra'. The key number must be below the 1024 slots of keyCodes;
                    // larger numbers are reported and the line is skipped.
                    if((value = Integer.parseInt(token)) == -1) {
                        addRange(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
                        continue;
                    } else if(value >= keyCodes.length) {
                        AppUtil.printItem(label, "unknown code = " + s);
                        continue;
                    }
                    final int code = Integer.parseInt(st.nextToken());
                    // Long.decode accepts the character field as decimal, as hexadecimal with 0x
                    // or #, or as octal with a leading 0; the value is then cut to an int.
                    final int asciiCode = (int)Long.decode(st.nextToken()).longValue();
                    // The fourth field must be present and numeric, or reading stops at this line.
                    if(Integer.parseInt(st.nextToken()) >= 0) {
                    }
                    addEntry(value, code, asciiCode);
                } else {
                    // A touch panel line is 'x y width height pattern [text]', and the pattern
                    // yields up to four key codes.
                    final int x = Integer.parseInt(token);
                    final int y = Integer.parseInt(st.nextToken());
                    final int width = Integer.parseInt(st.nextToken());
                    final int height = Integer.parseInt(st.nextToken());
                    String pattern = st.nextToken();
                    long keyWord = 0;
                    int bitPosition = 0;
                    for(int rp = 0; rp < pattern.length(); ) {
                        char ch;
                        long valueBits;
                        // Escapes work as follows: \X and \x take two hex digits through mapCode,
                        // \p takes three through mapExtendedCode, and any other escaped character
                        // is mapped by its own value, so \\ yields a backslash.
                        if((ch = pattern.charAt(rp++)) == '\\') {
                            switch(ch = pattern.charAt(rp++)) {
                                case 'X':
                                    value = Integer.parseInt(pattern.substring(rp, rp + 2), 16);
                                    valueBits = mapCode(value);
                                    rp += 2;
                                    break;
                                case 'p':
                                    value = Integer.parseInt(pattern.substring(rp, rp + 3), 16);
                                    valueBits = mapExtendedCode(value);
                                    rp += 3;
                                    break;
                                case 'x':
                                    value = Integer.parseInt(pattern.substring(rp, rp + 2), 16);
                                    valueBits = mapCode(value);
                                    rp += 2;
                                    break;
                                default:
                                    valueBits = mapCode(ch);
                                    break;
                            }
                        } else {
                            // Unescaped characters pass through toCharCode with the character map
                            // before mapCode.
                            valueBits = mapCode(toCharCode(ch, MAP));
                        }
                        // Each code fills the next 16 bits from the bottom. For the pattern AB the
                        // word is mapCode(65) | mapCode(66) << 16. After the fourth code the rest
                        // of the pattern is ignored.
                        keyWord |= valueBits << bitPosition;
                        if((bitPosition += 16) == 64) {
                            break;
                        }
                    }
                    // An optional sixth field replaces the pattern as the rectangle's text;
                    // without it, the pattern string itself is stored as the text that getCellName
                    // returns.
                    if(st.hasMoreTokens()) {
                        pattern = st.nextToken();
                    }
                    touchPanel.add(x, y, width, height, keyWord, pattern);
                }
            }
        } catch(IOException ex) {
            // Any read or parse error ends the whole file at that line; entries added before it
            // are kept and the error is only reported.
            AppUtil.reportError(label, ex);
        } catch(NoSuchElementException ex) {
            AppUtil.reportError(label, ex);
        } catch(IndexOutOfBoundsException ex) {
            AppUtil.reportError(label, ex);
        } catch(NumberFormatException ex) {
            AppUtil.reportError(label, ex);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException ex) {
                    AppUtil.warn(label, ex);
                }
            }
        }
        // For a touch panel the file name is recorded and the listener refreshed, even when
        // parsing stopped early.
        if(type == 1) {
            loadedName = keymapFile.getName();
            if(listener != null) {
                listener.copyFrom(this);
            }
        }
        return keymapFile;
    }

    /**
     * KMFエントリ消去。
     */
    protected abstract void clearEntries();

    /**
     * {@code -1 start end} の行。
     */
    protected abstract void addRange(int start, int end);

    /**
     * KMFエントリ追加。
     * <ol>
     * <li> キー番号
     * <li> 入力コード
     * <li> 文字コード
     * </ol>
     */
    protected abstract void addEntry(int code, int ext, int ch);

    /**
     * タッチパネルのファイル名を返す。
     */
    public final String getLoadedName() {
        // Null until a touch panel file loads, and null again after one is unloaded.
        return loadedName;
    }

    /**
     * キーボード入力ファイルを読み込む。
     */
    public final File loadKeyboard(File src) {
        // Queued input is dropped first, so a null file simply empties the queue.
        resetKeymap(true);
        if(src == null) {
            return null;
        }
        if((src = AppUtil.selectFile("Keyboard", src)).isDirectory()) {
            return src;
        }
        AppUtil.printOpen("Keyboard", src);
        // An empty file is accepted without queueing anything or detecting its encoding.
        if(src.length() == 0) {
            return src;
        }
        String encoding;
        try {
            encoding = AppUtil.detectTextEncoding(src);
        } catch(IOException ex) {
            AppUtil.reportReadError(ex, src);
            return AppUtil.failedFile(src);
        }
        // When no text encoding is recognised, the bytes are taken one by one as codes.
        if(encoding == null) {
            AppUtil.printInfo("Keyboard", "RAW mode");
            return loadRawKeyboard(src);
        }
        AppUtil.printInfo("Keyboard", "TXT mode (" + encoding + ")");
        return loadTextKeyboard(src, encoding);
    }

    /**
     * RAWモードで読み込む。
     */
    private File loadRawKeyboard(File src) {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            int i = 0;
            int value;
            boolean crFound = false;
            // Sized from the file length, one code per byte.
            int[] data = new int[(int)src.length()];
            while((value = in.read()) != -1) {
                // Line ends are rewritten: CR becomes fillValue, an LF right after CR becomes 0,
                // and a lone LF becomes fillValue. For the bytes A CR LF B the values are A,
                // fillValue, 0, B, each then passed through mapCode.
                if(value == 10) {
                    value = crFound ? 0: fillValue;
                    crFound = false;
                } else if(value == 13) {
                    value = fillValue;
                    crFound = true;
                } else {
                    crFound = false;
                }
                data[i++] = mapCode(value);
            }
            // The whole file is appended at once, and only after all bytes were mapped without an
            // I/O error.
            inputQueue.addAll(data);
        } catch(IOException ex) {
            AppUtil.reportError(null, ex);
            return AppUtil.failedFile(src);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException ex) {
                    AppUtil.warn("Keyboard[Util]", ex);
                }
            }
        }
        return src;
    }

    /**
     * テキストモードで読み込む(先頭行は読み飛ばす)。
     */
    private File loadTextKeyboard(File src, String encoding) {
        BufferedReader in = null;
        try {
            StringBuffer sb = new StringBuffer();
            in = new BufferedReader(new InputStreamReader(new FileInputStream(src), encoding));
            // The first line is read and discarded; the rest, line breaks included, is collected
            // character by character.
            in.readLine();
            int value;
            while((value = in.read()) != -1) {
                sb.append((char)value);
            }
            parseKeyboard(sb.toString());
        } catch(IOException ex) {
            AppUtil.reportError(null, ex);
            return AppUtil.failedFile(src);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(IOException ex) {
                    AppUtil.warn("Keyboard[Util]", ex);
                }
            }
        }
        return src;
    }

    /**
     * 文字列を入力キューに積む。
     */
    private void parseKeyboard(String src) {
        if(src == null || src.length() == 0) {
            return;
        }
        String text;
        int value, i, n;
        boolean crFound = false;
        // The text is normalised by AppUtil first, and the array is sized to the normalised
        // length, one code per character.
        int[] data = new int[n = (text = AppUtil.normalize(src)).length()];
        for(i = 0; i < n; i++) {
            // Each character is first reduced to a byte code; CR and LF then get the same
            // rewriting as in raw mode before mapCode.
            if((value = toCharCode(text.charAt(i), MAP)) == 10) {
                value = crFound ? 0: fillValue;
                crFound = false;
            } else if(value == 13) {
                value = fillValue;
                crFound = true;
            } else {
                crFound = false;
            }
            data[i] = mapCode(value);
        }
        inputQueue.addAll(data);
    }

    /**
     * 文字列を入力する。
     */
    public final void loadFromString(String src) {
        // Replaces whatever is queued with the given string; a null or empty string leaves the
        // queue empty.
        resetKeymap(true);
        parseKeyboard(src);
    }

    /**
     * Called from the constructor with typerOption1's value, after the queue and touch panel
     * exist.
     */
    public abstract void initSize(int keyboardType);

    /**
     * AutoBlaster ON/OFF。
     */
    public final boolean toggleAutoBlaster() {
        return setAutoBlaster(!autoBlaster);
    }

    /**
     * Prints the new state and returns it.
     */
    private boolean setAutoBlaster(boolean enabled) {
        AppUtil.printSwitch("AutoBlaster", enabled);
        return autoBlaster = enabled;
    }

    /**
     * Set by setAutoRate as 300 divided by the rate: a rate of 3 gives 100, and any rate above 300
     * gives 0.
     */
    protected int autoDelay;

    /**
     * AutoBlaster ON/速度調整あり。
     */
    public final boolean enableAutoBlaster(int autoRate) {
        return setAutoRate(autoRate, true);
    }

    /**
     * autoRate must not be 0, or the division throws ArithmeticException. With enable false the
     * delay changes but AutoBlaster keeps its current state, which is returned.
     */
    private boolean setAutoRate(int autoRate, boolean enable) {
        this.autoDelay = 300 / autoRate;
        if(enable) {
            return setAutoBlaster(true);
        }
        return autoBlaster;
    }

    /**
     * トレース設定。
     */
    public final void setActive(boolean enabled) {
        // Trace only affects getCellName, which then shows the checked coordinates.
        AppUtil.printSwitch("Keyboard[TRACE]", trace = enabled);
    }

    /**
     * 文字マップを返す。
     */
    public final String getDescription() {
        return MAP;
    }

    /**
     * タッチ位置のキーを入力キューに積む。
     */
    public final void setRange(int px, int py) {
        // A touch is ignored while earlier input is still queued, so only one rectangle's codes
        // are queued at a time.
        if(!inputQueue.isEmpty()) {
            return;
        }
        int rectID;
        if((rectID = touchPanel.indexAt(px, py)) == -1) {
            return;
        }
        long keyWord = touchPanel.getData(rectID);
        // The four 16-bit parts are taken lowest first. Each is written only into a free slot (-1)
        // at writeIndex, which wraps at 256. An occupied slot leaves writeIndex unchanged, so the
        // remaining parts are dropped too. Zero parts are also written, so a one-code pattern
        // queues its code followed by three zeros.
        for(int i = 4; --i >= 0; keyWord >>>= 16) {
            if(inputQueue.buffer[inputQueue.writeIndex] == -1) {
                inputQueue.buffer[inputQueue.writeIndex] = (int)(keyWord & 0xFFFF);
                inputQueue.writeIndex = (inputQueue.writeIndex + 1) & 0xFF;
            }
        }
    }

    /**
     * TouchPanelチェック。
     */
    public final String getCellName(int px, int py) {
        if(trace) {
            AppUtil.showIndicatorText(1, "TouchPanel", "X=" + px + " Y=" + py + "    ", false);
        }
        // Returns the text stored for the rectangle that contains the point, as found by the touch
        // panel index.
        return touchPanel.textAt(px, py);
    }
}
