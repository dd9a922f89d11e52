package hal8999.core;

import hal8999.terminal.TerminalCallback;

import java.io.File;

/**
 * Every method here is abstract with no default body, so each implementation must define all of
 * them. A method added here breaks every implementing class until it has a body or a default.
 */
public interface EmulatorConsole {
    void setValues(int[] counters, int ax);

    void setValuesFlagged(int[] counters, int ax, boolean isAx);

    int getStatus();

    void setMode(int operationMode);

    void reset2();

    void setPair(int registerPairA, int registerPairB);

    void setLevel(int breakLevel);

    void setSpeed(int runMode);

    void step();

    void setVolume(int volume);

    void loadFile(File commandFile);

    void saveFile(File file, int startAddr, int saveMode);

    void copyFrom(EmulatorConsole emulator);

    boolean isRunning();

    int getValue(int params);

    int indexOf(int[] counters);

    void exit();

    void pause();

    String getName2();

    void setCallback(KeyboardBuffer buffer);

    void close();

    void print(int chr);

    boolean isEnabledAt(int status);

    boolean isSetAt(int status);

    void setFlagAt(int status);

    void clearFlagAt(int status);

    void resume();

    boolean hasFlag(int bufferSize);

    String getDescription();

    void assignFrom(EmulatorConsole target);

    void setIndex(int routeIndex);

    void setRange(int sourceOffset, int destOffset);

    String getText(int start, int length);

    int getType();

    int getId();

    void setNames(String[] actions);

    void setActive(boolean enabled);

    String getTitle();

    void setDebug(boolean isResident);

    boolean isDebug();

    int lookupValue(String action, int defaultKey);

    void setQuad(int operand1, int operand2, int operand3, int operand4);

    void setQuadNames(int unknownError, int flags, int directions, String[] error);

    void clearAll();

    void setCount(int steps);

    int getCount();

    boolean toggle(boolean enabled);

    int getCommand();

    int getPosition();

    boolean isPaused();

    boolean isStopped();

    int getOffset(int index);

    int getRange(int startIndex, int endIndex);

    int appendValues(StringBuffer outputValue, int[] codes, int pos, int the);

    int parseCode(String code);

    int[] getSlice(int startX, int endX);

    int[][] getTable();

    String[] getNames();

    int findIn(int[] speedCandidates, int currentRate);

    boolean matchRange(int count, int[] values, int start, int end);

    int writeValues(String key, int[] writeFields, int writeCount, File originalFile, int count2);

    String formatValues(int[] counters, int v, int counterMask, int the, int iterations);

    int assignValues(int[] target, String subMode, int r);

    void update2();

    void setOffset(int rewindEnd);

    void setPosition(int rewind);

    void setAt(int indexOf, int selected);

    int getX();

    int getY();

    int getStatusAt(int index);

    void rewind();

    void setRate(int factor);

    void setScale(int sampleRate);

    void setSize(int width2, int width3);

    void setTone(int pixels);

    void setTerminalCallback(TerminalCallback callback);

    void setBounds(int playPtr, int startEnd);

    void clearBuffer();

    void setObject(int skipped, Object o);

    void flushBuffer();

    void setGain(int level);

    void stop();

    void start();

    void setFilter(int preAmp);

    void finish();

    void shutdown();

}
