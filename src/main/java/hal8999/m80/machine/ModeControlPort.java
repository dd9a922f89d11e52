/*
 * Keeps a status byte, returned by readStatus, that mirrors mode and control writes on top of
 * PulseState's pending-cause flags and its 2048-count level timer. writeMode copies mode bit 7
 * into status bit 7, and a 1-to-0 change of bit 6 raises the level that checkFlag later turns into
 * the 0x10 cause. writeControl packs two bits into status bits 3-4. bitSetReset raises 0x10 at
 * once when mode bit 7 is clear, and otherwise clears status bit 7.
 */
package hal8999.m80.machine;

public class ModeControlPort extends PulseState
{
	private int mode;		// モードＷ

	//####################################################################################
	//# [ｺﾝｽﾄﾗｸﾀ]
	//####################################################################################
	public ModeControlPort() { super(2048); }


	//####################################################################################
	//# [モードＷ]
	//####################################################################################
	public final void writeMode(int value)
	{
		if(((mode ^ value) & 0x80) == 0x80)
		{
			if((value & 0x80) == 0x00) status &= 0x7F;
			else                       status |= 0x80;
		}
		// Only a fall of bit 6 starts the level and sets status 0x20; any other write drops the
		// level, and with it a pending 0x10.
		if(((mode & 0x40) == 0x40) && ((value & 0x40) == 0x00))
		{
			setLevel(true);
			status |= 0x20;
		}
		else
		{
			setLevel(false);
			if((value & 0x40) == 0x40)
			{
				setLevel(false); status &= 0xDF;
			}
		}
		mode = value;
	}


	//####################################################################################
	//# [制御Ｗ]
	//####################################################################################
	public final void writeControl(int value)
	{
		// Value bits 1-2 land in status bits 3-4, and the other status bits are kept; for example
		// 0x06 gives 0x18.
		status &= 0xE7; status |= (((value & 0x06) << 1) << 1);
	}


	//####################################################################################
	//# [ステータスＲ]
	//####################################################################################
	public final int readStatus() { return status; }


	//####################################################################################
	//# [ビット・セット／リセット]
	//####################################################################################
	public final void bitSetReset()
	{
		if((mode & 0x80) == 0x00)
		{
			status |= 0x20; onCommand(0x10);
		}
		else
		{
			status &= 0x7F;
		}
	}


	//####################################################################################
	//# [ＦＩＥＬＤ]
	//####################################################################################
	//--------------------------------------------------------------------------------
	private int status;		// ステータスＲ


}
