/*
 * Latches a key for the emulated program and signals the CPU state. setIndex stores the key in
 * latch, raises waiting (which getStatus reports as 1) and passes 0x04 to cpu.onCommand. exit
 * closes the console given to setDownstream, while this adapter's own close does nothing.
 */
package hal8999.m80.machine;

import hal8999.core.EmulatorConsole;
import hal8999.chip.base.ChipState;

public final class Adapter implements EmulatorConsole
{
	private ChipState cpu;

	public EmulatorConsole downstream;

	public int index = -1;

	public int latch;

	/** true from a latched key until the program reads it on port 102 */
	public volatile boolean waiting;

	//####################################################################################
	//# [ｺﾝｽﾄﾗｸﾀ]
	//####################################################################################
	public Adapter(ChipState cpu) { this.cpu = cpu; }


	//####################################################################################
	//# [終了]
	//####################################################################################
	public final void exit()  { downstream.close(); }

	/**
	 * exit dereferences downstream, so this must be called before exit.
	 */
	public final void setDownstream(EmulatorConsole d) { downstream = d; }


	//####################################################################################
	//# [ラッチ]
	//####################################################################################
	public final void setIndex(int key)
	{
		waiting = true;
		latch = key;
		// The signal goes out after latch is stored, so whatever it sets off can already find the
		// key.
		cpu.onCommand(0x04);
	}

	/** 1 while a latched key waits for the program, else 0 */
	public final int getStatus() { return waiting ? 1 : 0; }


	//####################################################################################
	//# [ダミー]
	//####################################################################################
	public final void close() { }


}
