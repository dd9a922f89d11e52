/*
 * Base state holder whose hooks do nothing; getMask, takeInterrupt and peekInterrupt return 0 and
 * checkFlag returns false unless overridden.
 */
package hal8999.chip.base;

/**
 * チップ状態コンテナの基底クラス。
 */
public class ChipState {
	public ChipState() {}
	public void reset() {}
	public void onCommand(int command) {}
	protected void setMask(int status) {}
	protected int getMask() { return 0; }
	protected boolean checkFlag(boolean disabled, int pc) { return false; }
	protected int takeInterrupt() { return 0; }
	protected int peekInterrupt() { return 0; }
}
