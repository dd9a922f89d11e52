package hal8999.m80.machine;

import hal8999.chip.base.ChipState;

/**
 * Base port with no-op defaults. readStatus returns 0 unless a subclass overrides it.
 */
public class ControlPort extends ChipState
{
	public void writeMode(int data) {}

	public void writeControl(int data) {}

	public int readStatus() { return 0; }

	public void bitSetReset() {}


}
