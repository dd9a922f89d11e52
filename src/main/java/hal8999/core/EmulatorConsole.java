package hal8999.core;

import hal8999.terminal.TerminalCallback;

import java.io.File;

/**
 * The common face of the emulator's parts. Every method has a default body that does nothing (or
 * returns 0, false or null), so each part overrides only the methods it serves.
 */
public interface EmulatorConsole {
    default void setValues(int[] counters, int ax) { }

    default void setValuesFlagged(int[] counters, int ax, boolean isAx) { }

    default int getStatus() { return 0; }

    default void setMode(int operationMode) { }

    default void reset2() { }

    default void setPair(int registerPairA, int registerPairB) { }

    default void setLevel(int breakLevel) { }

    default void setSpeed(int runMode) { }

    default void step() { }

    default void setVolume(int volume) { }

    default void loadFile(File commandFile) { }

    default void saveFile(File file, int startAddr, int saveMode) { }

    default void copyFrom(EmulatorConsole emulator) { }

    default boolean isRunning() { return false; }

    default int getValue(int params) { return 0; }

    default int indexOf(int[] counters) { return 0; }

    default void exit() { }

    default void pause() { }

    default String getName2() { return null; }

    default void setCallback(KeyboardBuffer buffer) { }

    default void close() { }

    default void print(int chr) { }

    default boolean isEnabledAt(int status) { return false; }

    default boolean isSetAt(int status) { return false; }

    default void setFlagAt(int status) { }

    default void clearFlagAt(int status) { }

    default void resume() { }

    default boolean hasFlag(int bufferSize) { return false; }

    default String getDescription() { return null; }

    default void assignFrom(EmulatorConsole target) { }

    default void setIndex(int routeIndex) { }

    default void setRange(int sourceOffset, int destOffset) { }

    default String getText(int start, int length) { return null; }

    default int getType2() { return 0; }

    default int getId() { return 0; }

    default void setNames(String[] actions) { }

    default void setActive(boolean enabled) { }

    default String getTitle() { return null; }

    default void setDebug(boolean isResident) { }

    default boolean isDebug() { return false; }

    default int lookupValue(String action, int defaultKey) { return 0; }

    default void setQuad(int operand1, int operand2, int operand3, int operand4) { }

    default void setQuadNames(int unknownError, int flags, int directions, String[] error) { }

    default void clearAll() { }

    default void setCount(int steps) { }

    default int getCount() { return 0; }

    default boolean toggle(boolean enabled) { return false; }

    default int getCommand() { return 0; }

    default int getPosition() { return 0; }

    default boolean isPaused() { return false; }

    default boolean isStopped() { return false; }

    default int getOffset(int index) { return 0; }

    default int getRange(int startIndex, int endIndex) { return 0; }

    default int appendValues(StringBuffer outputValue, int[] codes, int pos, int the) { return 0; }

    default int parseCode(String code) { return 0; }

    default int[] getSlice(int startX, int endX) { return null; }

    default int[][] getTable() { return null; }

    default String[] getNames() { return null; }

    default int findIn(int[] speedCandidates, int currentRate) { return 0; }

    default boolean matchRange(int count, int[] values, int start, int end) { return false; }

    default int writeValues(String key, int[] writeFields, int writeCount, File originalFile, int count2) { return 0; }

    default String formatValues(int[] counters, int v, int counterMask, int the, int iterations) { return null; }

    default int assignValues(int[] target, String subMode, int r) { return 0; }

    default void update2() { }

    default void setOffset(int rewindEnd) { }

    default void setPosition(int rewind) { }

    default void setAt(int indexOf, int selected) { }

    default int getX() { return 0; }

    default int getY() { return 0; }

    default int getStatusAt(int index) { return 0; }

    default void rewind() { }

    default void setRate(int factor) { }

    default void setScale(int sampleRate) { }

    default void setSize(int width2, int width3) { }

    default void setTone(int pixels) { }

    default void setTerminalCallback(TerminalCallback callback) { }

    default void setBounds(int playPtr, int startEnd) { }

    default void clearBuffer() { }

    default void setObject(int skipped, Object o) { }

    default void flushBuffer() { }

    default void setGain(int level) { }

    default void stop() { }

    default void start() { }

    default void setFilter(int preAmp) { }

    default void finish() { }

    default void shutdown() { }

    default void attach(EmulatorConsole console) { }

}
