/*
 * Builds the standard option choice lists and reads palette files for graphics parts.
 * createOptions makes a ChoiceSet by type, and EmulatorConfig uses it for its frame-skip, skip,
 * smoothing and mixer fields. loadPalette stores colour lines into slots through the subclass's
 * setPaletteColor, then fills any slots the file did not reach with given defaults. The other
 * methods are hooks whose base bodies do nothing or return a neutral value.
 */
package hal8999.core;

import hal8999.terminal.AppUtil;
import hal8999.terminal.ChoiceSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * グラフィックオプション。
 */
public abstract class OptionFactory {

    static {

        int W = 0xFF404040;

        int[] defaultPalette = {0xff000000, 0xff0000ff, 0xff00ff00, 0xff00ffff, 0xffff0000, 0xffff00ff, 0xffffff00, 0xffffffff, W};
        defaultPalette = new int[]{0xff000000, 0xff00ff00, 0xff0000ff, 0xff00ffff, 0xffff0000, 0xffffff00, 0xffff00ff, 0xffffffff, W};
        defaultPalette = new int[]{0xff000000, 0xff0000ff, 0xffff0000, 0xffff00ff, 0xff00ff00, 0xff00ffff, 0xffffff00, 0xffffffff, W};
    }


    /**
     * 標準のオプションを作成します。
     *
     * @param type オプションタイプ
     * @return オプションインスタンス
     */
    public static final ChoiceSet createOptions(int type) {
        // Any type other than 0, 1 and 2 returns null.
        ChoiceSet options = null;
        {
            switch (type) {
                case 0:
                    // Type 0 has six positions, with null at positions 3 and 4.
                    options = new ChoiceSet(new String[]{"Frame Skip : 0 (60FPS)", "Frame Skip : 1 (30FPS)", "Frame Skip : 2 (20FPS)", null, null, "Frame Skip : 5 (10FPS)"}, 0);
                    break;
                case 1:
                    // Type 1 holds the eight numbers 0 to 7.
                    options = new ChoiceSet(new int[]{0, 1, 2, 3, 4, 5, 6, 7});
                    break;
                case 2:
                    options = new ChoiceSet(new String[]{"Image Mixer : #0", "Image Mixer : #1", "Image Mixer : #2"}, 1);
                    break;
                default:
                    break;
            }
        }
        return options;
    }

    public abstract File resolveFile(int value, File display);


    /**
     * パレットファイルを読みます。
     *
     * @param header     キャプション
     * @param index      表示領域
     * @param paletteFile カラーファイル
     * @param defaultColors デフォルト色
     */
    protected final File loadPalette(String header, int index, File paletteFile, int[] defaultColors) {
        AppUtil.logLoading(header, paletteFile);
        int i = 0;
        // max is the number of slots to fill; reading stops as soon as that many colour lines are
        // stored, and the rest of the file is not read.
        int max = defaultColors.length;

        BufferedReader reader = null;
        try {
            String encoding = AppUtil.detectEncoding(paletteFile);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(paletteFile), encoding));
            String line = "";
            StringTokenizer token = null;

            while((line = reader.readLine()) != null) {
                if(line.length() == 0) continue;
                token = new StringTokenizer(line, "\t");
                if(!token.hasMoreTokens()) continue;
                line = token.nextToken();
                if(line.startsWith("//")) continue;
                else if(line.startsWith("##")) {
                    if(token.hasMoreTokens()) AppUtil.print(token.nextToken());
                    AppUtil.print("\n");
                } else {
                    // Each colour line needs three tab-separated numbers in Integer.decode form; a
                    // missing G or B throws NoSuchElementException and a bad number
                    // NumberFormatException, both reported, after which the remaining slots take
                    // defaults.
                    final int R = Integer.decode(line);
                    final int G = Integer.decode(token.nextToken());
                    final int B = Integer.decode(token.nextToken());
                    // Packed as opaque ARGB: R 0x12, G 0x34, B 0x56 gives 0xFF123456.
                    setPaletteColor(index, i, 255 << 24 | R << 16 | G << 8 | B);
                    i++;
                    // Returning here still runs the finally block, which closes the reader.
                    if(i == max) return paletteFile;
                }
            }
        } catch(IOException e) {
            AppUtil.reportError(header, e);
        } catch (NoSuchElementException e) {
            AppUtil.reportError(header, e);
        } catch (NumberFormatException e) {
            AppUtil.reportError(header, e);
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AppUtil.reportWarning(header, e);
                }
            }
            // Slots the file did not reach take the defaults from position i on, whether the file
            // was short or an error stopped it. With 3 colour lines and 8 defaults, slots 3 to 7
            // come from defaultColors. After the early return i equals max and nothing is filled.
            for(; i < max; i++) {
                setPaletteColor(index, i, defaultColors[i]);
            }
        }
        // The same file object is returned on every path, errors included.
        return paletteFile;
    }

    /**
     * loadPalette calls this exactly once for each slot from 0 up to the defaults length, passing
     * index through unchanged.
     */
    protected abstract void setPaletteColor(int index, int field, int color);

    public abstract int getIndex(boolean command);

    public boolean toggleNoise() {
        return false;
    }

    public static void clearState() {
    }

    public static void releaseResources() {
    }

    public static boolean isSupported() {
        return false;
    }

    public abstract void saveScreen(File file);

    public abstract void saveScreen(File file, int width, int height);

    public String getLabel() {
        return null;
    }

    public void refresh() {
    }

    public void exit() {
    }

    public void attachDisplay(EmulatorConsole display) {
    }

    public void setMode(int mode) {
    }

    public int getStatusValue() {
        return 0;
    }

    public int read(int address) {
        return 0;
    }

    public void writeMemory(int address, int value) {
    }

    /**
     * Default returns the cycle count it was given, unchanged.
     */
    public int tick(int cycles) {
        return cycles;
    }

    public void setLineShift(int shift) {
    }
}
