/*
 * Tape slot that builds its wave tables for 1000, 2000 and 4000 Hz from the sound rate. setVolume
 * fills them with square waves of the chosen height. Reading and writing are left to TapeSlot.
 */
package hal8999.m80.machine;

import hal8999.core.TapeSlot;
import hal8999.core.wave.WaveTables;
import hal8999.panel.Config;

public final class TapeBs extends TapeSlot
{
	private int bitCycles;

	//####################################################################################
	//# [矩形波テーブルの生成]
	//####################################################################################
	// 正弦波の符号から矩形波を生成する (ゼロ付近は余弦の符号で判定)
	private static void fillSquareWave(int[] table, int level, boolean invert, int periods)
	{
		// The pi offset makes each period start low and turn high halfway through; near zero
		// crossings the sign of the cosine decides the sample.
		double step = 2.0 * Math.PI * periods / table.length;
		for(int n = 0; n < table.length; n++)
		{
			double sin = Math.sin(step * n + Math.PI);
			if     (sin < -0.01)                                 table[n] = 0;
			else if(sin >  0.01)                                 table[n] = level;
			else if(Math.cos(step * n + Math.PI) > 0.0)          table[n] = level;
			else                                                 table[n] = 0;
		}
	}

	//####################################################################################
	//# [ｺﾝｽﾄﾗｸﾀ]
	//####################################################################################
	public TapeBs(Config cfg)
	{
		super(cfg, 1);

		int w = cfg.soundRates[1];
		// A rate of 48000 gives 48, 24 and 12 samples per cycle.
		int n1000 = (int) Math.round(w / 1000.0d);
		int n2000 = (int) Math.round(w / 2000.0d);
		int n4000 = (int) Math.round(w / 4000.0d);
		trackTable = WaveTables.build(n1000, n2000, n4000);
		bitCycles = WaveTables.cyclesPerBit(1);
	}


	//####################################################################################
	//# [出力レベル設定]
	//####################################################################################
	public final int setVolume(int index)
	{
		// Indexes 1 to 5 give 1024 to 16384, doubling with each step, and 0x40 is ORed in so that
		// index 0 still yields 0x40.
		if(index > 0x00) index = 16384 >>> (5 - index);
		int level = (index | 0x40);

		fillSquareWave(trackTable[0], level, false, 1);
		// Tables 1 and 4 hold two periods over their length; the others hold one.
		fillSquareWave(trackTable[1], level, false, 2);
		fillSquareWave(trackTable[2], level, false, 1);
		fillSquareWave(trackTable[3], level, false, 1);
		fillSquareWave(trackTable[4], level, false, 2);
		fillSquareWave(trackTable[5], level, false, 1);

		return level;
	}



	//####################################################################################
	//# [リセット]
	//####################################################################################
	public final void reset()
	{
		super.reset();
		// After a reset the slot is left stopped.
		setRunning(false);
	}


	//####################################################################################
	//# [開始]
	//####################################################################################
	protected final void begin()
	{
		// There is no decoder state to clear, so the parent's start handling is used as it is.
		super.begin();
	}


	//####################################################################################
	//# [プロパティ]
	//####################################################################################
	protected final String getSuffix() { return "BS"; }


}
