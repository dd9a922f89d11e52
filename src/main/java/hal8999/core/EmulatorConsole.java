/*
 * Gives the emulator's parts one shared type, so any part can be held and called through this
 * interface whatever it is. A call to a method that a part does not override is quietly dropped,
 * and getters answer 0, false or null instead of failing. copyFrom, assignFrom and attach each
 * take another console, so one part can be linked to another; OptionFactory.attachDisplay also
 * takes one.
 */
package hal8999.core;

import hal8999.terminal.TerminalCallback;

import java.io.File;

/**
 * The common face of the emulator's parts. Every method has a default body that does nothing (or
 * returns 0, false or null), so each part overrides only the methods it serves.
 */
public interface EmulatorConsole {
    /**
     * Default leaves the buffer untouched.
     */
    default void setValues(int[] buffer, int color) { }

    default void setValuesFlagged(int[] buffer, int color, boolean first) { }

    default int getStatus() { return 0; }

    default void setMode(int mode) { }

    default void reset2() { }

    default void setPair(int x, int line) { }

    default void setLevel(int level) { }

    default void setSpeed(int shift) { }

    default void step() { }

    default void setVolume(int volume) { }

    /**
     * Both saveImage overloads default to nothing, so a part must override each one it serves.
     */
    default void saveImage(File file) { }

    default void saveImage(File file, int width, int height) { }

    default void copyFrom(EmulatorConsole source) { }

    default boolean isRunning() { return false; }

    default int getValue(int index) { return 0; }

    /**
     * The default 0 is also a real first position, so a caller gets the same answer from a part
     * that does not override this as from a match at index 0.
     */
    default int indexOf(int[] pending) { return 0; }

    default void exit() { }

    default void pause() { }

    default String getName2() { return null; }

    default void setCallback(KeyboardBuffer buffer) { }

    default void close() { }

    default void print(int ch) { }

    default boolean isEnabledAt(int status) { return false; }

    default boolean isSetAt(int status) { return false; }

    default void setFlagAt(int status) { }

    default void clearFlagAt(int status) { }

    default void resume() { }

    default boolean hasFlag(int bufferSize) { return false; }

    default String getDescription() { return null; }

    default void assignFrom(EmulatorConsole target) { }

    default void setIndex(int data) { }

    default void setRange(int px, int py) { }

    default String getText(int start, int length) { return null; }

    default int getType2() { return 0; }

    default int getId() { return 0; }

    default void setNames(String[] actions) { }

    default void setActive(boolean enabled) { }

    default String getTitle() { return null; }

    default void setDebug(boolean on) { }

    default boolean isDebug() { return false; }

    default int lookupValue(String name, int row) { return 0; }

    default void setQuad(int key1, int key2, int key3, int key4) { }

    default void setQuadNames(int count, int groupCount, int mainWidth, String[] names) { }

    default void clearAll() { }

    default void setCount(int n) { }

    default int getCount() { return 0; }

    /**
     * Default returns false whatever flag is passed.
     */
    default boolean toggle(boolean flag) { return false; }

    default int getCommand() { return 0; }

    default int getPosition() { return 0; }

    default boolean isPaused() { return false; }

    default boolean isStopped() { return false; }

    default int getOffset(int key) { return 0; }

    default int getRange(int key, int data) { return 0; }

    /**
     * Default appends nothing to sb and returns 0.
     */
    default int appendValues(StringBuffer sb, int[] values, int width, int base) { return 0; }

    default int parseCode(String code) { return 0; }

    /**
     * Returns null by default, so a caller must check before using the array.
     */
    default int[] getSlice(int addr, int size) { return null; }

    /**
     * Null by default, like getSlice.
     */
    default int[][] getTable() { return null; }

    /**
     * Null by default.
     */
    default String[] getNames() { return null; }

    default int findIn(int[] dst, int id) { return 0; }

    default boolean matchRange(int id, int[] src, int from, int size) { return false; }

    /**
     * Default writes nothing to dst and returns 0.
     */
    default int writeValues(String title, int[] data, int addr, File dst, int type) { return 0; }

    /**
     * Default builds no text and returns null.
     */
    default String formatValues(int[] data, int addr, int line, int size, int format) { return null; }

    default int assignValues(int[] data, String text, int type) { return 0; }

    default void update2() { }

    default void setOffset(int offset) { }

    default void setPosition(int position) { }

    default void setAt(int mode, int control) { }

    default int getX() { return 0; }

    default int getY() { return 0; }

    default int getStatusAt(int index) { return 0; }

    default void rewind() { }

    default void setRate(int rate) { }

    default void setScale(int mask) { }

    default void setSize(int row, int mask) { }

    default void typeChar(int ch) { }

    /**
     * Default drops the callback, so a part that does not override this never calls it.
     */
    default void setTerminalCallback(TerminalCallback callback) { }

    default void setBounds(int playPtr, int startEnd) { }

    default void clearBuffer() { }

    default void setObject(int skipped, Object o) { }

    default void flushBuffer() { }

    default void setGain(int gain) { }

    default void stop() { }

    default void start() { }

    default void setFilter(int operation) { }

    default void finish() { }

    default void shutdown() { }

    default void attach(EmulatorConsole console) { }

}
