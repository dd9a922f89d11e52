package hal8999.chip.base;

import hal8999.core.EmulatorConsole;

/**
 * 個別テーブルエントリのキャッシュ／位置カーソル。
 */
public final class EntryCursor {
    public EmulatorConsole io;
    public int[][] cache;
    private int[][] snapshots;
    public int slot;
    public int index;
    public int group;
    public int address;
    public int value;
    public boolean fresh = true;
    public int[] current;
    public int[] snapshot;
    private int[][] table;
    public int[] entryIndex;
    private int[] offsets;
    public String[] names;

    /**
     * Counts entries whose length (column 2) is positive and sums those lengths, so each element
     * of each entry gets one slot in cache and snapshots. offsets[g] is where entry g's slots start.
     * Example: lengths 3, 0, 2 give entryIndex {0, 2}, offsets {0, 3} and five slots.
     */
    EntryCursor(EmulatorConsole io) {
        this.io = io;
        table = io.getTable();
        names = io.getNames();
        int n = 0, n1 = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i][2] > 0) {
                n++;
                n1 += table[i][2];
            }
        }
        cache = new int[n1][];
        snapshots = new int[n1][];
        entryIndex = new int[n];
        offsets = new int[n];
        n1 = 0;
        for (int i = 0, j = 0; i < table.length; i++) {
            if (table[i][2] != 0) {
                entryIndex[j] = i;
                offsets[j] = n1;
                n1 += table[i][2];
                j++;
            }
        }
        // Starts on the first element of the first entry, so current and snapshot are set after
        // construction. This needs at least one entry with a positive length.
        select(0, 0);
    }

    /**
     * Gives the flat slot for element idx of entry g. idx is not checked against lengthOf(g).
     */
    public final int slotOf(int g, int idx) {
        return offsets[g] + idx;
    }

    public final int lengthOf(int g) {
        return table[entryIndex[g]][2];
    }

    // このエントリ／要素をキャッシュに割り当て、値を読み直し、初回のみ比較用スナップショットを作る
    public final void select(int g, int idx) {
        int[] entry = table[entryIndex[g]];
        int position = offsets[g] + idx;
        group = g;
        index = idx;
        slot = position;
        // The address is the entry's base (column 0) plus the element index, and column 1 gives
        // the cached buffer length.
        address = entry[0] + idx;
        if (cache[position] == null) {
            cache[position] = new int[entry[1]];
        }
        current = cache[position];
        refresh();
        // fresh is cleared on every select, not only the first.
        fresh = false;
        // snapshots is filled only on the first visit to a slot, so snapshot keeps the buffer as it was
        // after that first refresh.
        if (snapshots[position] == null) {
            snapshots[position] = new int[current.length];
            System.arraycopy(current, 0, snapshots[position], 0, current.length);
        }
        snapshot = snapshots[position];
    }

    public final void refresh() {
        value = io.findIn(current, address);
    }

    /**
     * 現在のエントリについてコンソール側の判定を行う。
     * <p>判定が成立した場合は fresh を false にして true を返す。</p>
     */
    public final boolean update(int x, int y) {
        if (io.matchRange(address, current, x, y)) {
            fresh = false;
            return true;
        }
        return false;
    }

    /**
     * Radix 0 to 5 pick a fixed EmulatorHost formatter, and any other value goes to the console's
     * own formatValues.
     */
    public final String format(int offset, int width, int radix) {
        switch (radix) {
            case 0:
                return EmulatorHost.formatValue(current, offset, value, width, EmulatorHost.DEFAULT_FORMAT);
            case 1:
                return EmulatorHost.formatValue(current, offset, value, width);
            case 2:
                return EmulatorHost.formatWide(current, offset, value, width);
            case 3:
                return EmulatorHost.formatWide(current, offset, value, width, 8);
            case 4:
                return EmulatorHost.formatHex(current, offset, value, width, 4 * 4);
            case 5:
                return EmulatorHost.formatBits(current, offset, value, width, 4 * 4);
            default:
                return io.formatValues(current, offset, value, width, radix);
        }
    }

    /**
     * bits replaces the fixed 8 or 4 * 4 that format passes for radix 3 to 5. Other radixes
     * ignore it.
     */
    public final String formatWith(int offset, int width, int radix, int bits) {
        switch (radix) {
            case 3:
                return EmulatorHost.formatWide(current, offset, value, width, bits);
            case 4:
                return EmulatorHost.formatHex(current, offset, value, width, bits);
            case 5:
                return EmulatorHost.formatBits(current, offset, value, width, bits);
            default:
                return format(offset, width, radix);
        }
    }

    public final int assignValues(int[] dst, String text, int type) {
        return io.assignValues(dst, text, type);
    }
}
