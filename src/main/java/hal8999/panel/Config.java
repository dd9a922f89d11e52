/*
 * Settings specific to these machines. The constructor fills defaults for ROM names and slots, the
 * three board choices, the patch tables and two extension slots. It then loads the config file and
 * derives the clock from the result. romIndex and parseOption handle the config keys these
 * machines add, and parseArgument handles the startup flags they add. Any other key or flag is
 * passed on to PanelLayout.
 */
package hal8999.panel;

import app.ui.BaseDisplay;
import app.ui.PanelLayout;
import hal8999.m80.machine.BoardFactory;
import hal8999.m80.machine.Mp80Machine;
import hal8999.terminal.AppUtil;
import hal8999.terminal.ChoiceSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class Config extends PanelLayout
{
	public boolean filterEnabled = false;

	public ChoiceSet ledBoard = BaseDisplay.newLedChoice();

	public String  ledName;

	public String  hexFile     = null;
	public int     hexFullValue = -2;

	private String[] exNames;
	private long[]   exValues;

	public String[] initNames;
	public long[]   initValues;

	public boolean isMp80;
	public boolean isMp80Bs;
	public boolean isMitec85a;
	public boolean isMitec85aBs;
	public boolean isMp85;
	public boolean isMp85Bs;
	public boolean isMp85mkII;
	public boolean isMp85mkIIBs;
	public boolean isMyBasic4000;


	//####################################################################################
	//# [ ｺﾝｽﾄﾗｸﾀ ]
	//####################################################################################
	public Config(File current)
	{
		super(current, "m80cfg", "./m80.cmd");
		// Index 0 matches R_80 and index 11 matches FONT in romIndex; a null entry has no default
		// name.
		entries = new String[]
		{
			"MP-80.ROM",
			null,
			"m80.jar",
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			"MC6847.FON"
		};
		bsRom    = Mp80Machine.romSlot( 9);
		user3Rom = Mp80Machine.romSlot(10);
		fontRom  = Mp80Machine.romSlot(11);

		busBoard     = new ChoiceSet(new String[] { "== Null Board ==" }, 0);
		optionBoard  = new ChoiceSet(new String[] { "== Null Board ==" }, 0);
		printerBoard = new ChoiceSet(new String[] { "== Null Board ==" }, 0);
		// Each board choice gets one row of four ints, so these sizes must change along with the
		// label arrays above; the first table has a single row.
		patchTables = new int[][][]
		{
			new int[                          1][4],
			new int[    busBoard.labels.length][4],		// バス
			new int[ optionBoard.labels.length][4],		// オプション
			new int[printerBoard.labels.length][4]		// プリンタ出力
		};
		extSlots    = BoardFactory.create(2);
		extNames    = new String[2];
		extIndices  = new int[2];
		Arrays.fill(extIndices, -1);

		loadConfig(current, "PPI", "OPT");
		// This runs after loadConfig, so clockHz sees the loaded values.
		cpuClock = clockRate = Mp80Machine.clockHz(this);
		releaseInfo = AppUtil.parseRelease("Release 1b11:20220331");
	}


	//####################################################################################
	//# [ 設定ファイルオプションの解析 ]
	//####################################################################################
	protected final int romIndex(String key)
	{
		// No key maps to index 2, and names not listed here fall through to the superclass.
		if(key.equals("R_80"))  return   0;
		if(key.equals("USR0"))  return   1;
		if(key.equals("R_8A"))  return   3;
		if(key.equals("R_85"))  return   4;
		if(key.equals("USR1"))  return   5;
		if(key.equals("USR2"))  return   6;
		if(key.equals("R_8B"))  return   7;
		if(key.equals("R_4K"))  return   8;
		if(key.equals("R_BS"))  return   9;
		if(key.equals("USR3"))  return  10;
		if(key.equals("FONT"))  return  11;
		return super.romIndex(key);
	}

	protected final boolean parseOption(String key, StringTokenizer t)
		throws IOException
	{
		String s;
		int    i;
		if(key.equals("MODE"))
		{
			// A bare MODE, or one followed only by a // comment, sets all 20 flag bits. Otherwise
			// Integer.decode reads the value and it is cut to 20 bits; for example, 0x123456
			// becomes 0x23456.
			if( (!t.hasMoreTokens()) || ((s = t.nextToken()).startsWith("//"))) modeFlags = 0xFFFFF;
			else                                                                modeFlags = Integer.decode(s); modeFlags &= 0xFFFFF;
		}
		else if(key.equals("ENHANCE"))
		{
			if( (!t.hasMoreTokens()) || ((s = t.nextToken()).startsWith("//"))) s = null;
		}
		else if(key.startsWith("R_EX:"))
		{
			// Indexes outside 0-31 are ignored without a message.
			if((i = AppUtil.parseIndex(key)) >= 0)
			{
				if(i < 32)
				{
					if( (!t.hasMoreTokens()) || ((s = t.nextToken()).startsWith("//")))
					{
						// A key with no value clears its slot; the arrays are created by the first
						// key that has a value.
						if(exNames != null)
						{
							exNames [i] = null;
							exValues[i] = 0L;
						}
					}
					else
					{
						if(exNames == null)
						{
							exNames  = new String[32];
							exValues = new long  [32];
						}
						// The path is resolved against appDir. The optional second token goes
						// through Long.decode, so 0x and # prefixes work. Without it the value is
						// 0.
						exNames[i] = AppUtil.resolvePath(appDir, s);
						if( (!t.hasMoreTokens()) || ((s = t.nextToken()).startsWith("//")))
						{
							exValues[i] = 0L;
						}
						else	exValues[i] = Long.decode(s);
					}
				}
			}
		}
		else if(key.startsWith("INIT:"))
		{
			if((i = AppUtil.parseIndex(key)) >= 0)
			{
				if(i < 64)
				{
					// The same rules as R_EX apply, with 64 slots: no value clears the entry, and
					// the optional second token goes through Long.decode, with 0 as the default.
					if( (!t.hasMoreTokens()) || ((s = t.nextToken()).startsWith("//")))
					{
						if(initNames != null)
						{
							initNames [i] = null;
							initValues[i] = 0L;
						}
					}
					else
					{
						if(initNames == null)
						{
							initNames  = new String[64];
							initValues = new long  [64];
						}
						initNames[i] = AppUtil.resolvePath(appDir, s);
						if( (!t.hasMoreTokens()) || ((s = t.nextToken()).startsWith("//")))
						{
							initValues[i] = 0L;
						}
						else	initValues[i] = Long.decode(s);
					}
				}
			}
		}
		else if(key.startsWith("LED:"))
		{
			if( (!t.hasMoreTokens()) || ((s = t.nextToken()).startsWith("//"))) s = null;
			ledName = s;
		}
		else if(key.startsWith("HEX:"))
		{
			hexFile      = null;
			hexFullValue = -2;
			// Values stop at a // token. -full tokens set hexFullValue, and any other token
			// becomes hexFile, so the last one given wins. Both are reset first, so a HEX: line
			// with no values clears them.
			while((t.hasMoreTokens()) && (!(s = t.nextToken()).startsWith("//")))
			{
				if(s.startsWith("-full")) hexFullValue = AppUtil.getInt(s);
				else                                hexFile = s;
			}
		}
		else	return super.parseOption(key, t);
		// true tells the caller that the key was handled here.
		return true;
	}


	//####################################################################################
	//# [ スタートアップ・オプションの解析 ]
	//####################################################################################
	protected final void resetOptions()
	{
		super.resetOptions();
		// The startup flags owned here return to their defaults along with the superclass's.
		filterEnabled = false;
	}

	protected final void parseArgument(String opt)
	{
		// -filter must match exactly. The others match as prefixes, and the whole option string is
		// passed to AppUtil.getInt.
		if     (opt.equals ("-filter")) filterEnabled = true;
		else if(opt.startsWith("-led"))  ledBoard.setValue(AppUtil.getInt(opt));
		else if(opt.startsWith("-bus"))  busBoard.setValue(AppUtil.getInt(opt));
		else if(opt.startsWith("-opt"))  optionBoard.setValue(AppUtil.getInt(opt));
		else if(opt.startsWith("-prn"))  printerBoard.setValue(AppUtil.getInt(opt));
		else
		{
			super.parseArgument(opt);
		}
	}


}
