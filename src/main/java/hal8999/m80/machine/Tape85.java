/*
 * Tape slot that builds its output wave tables from the sound rate and decodes the stream passed
 * to write back into bytes, which it appends to the record file. write measures runs of non-0x20
 * values separated by 0x20 gaps. A run longer than threshold counts toward a zero bit and a
 * shorter run toward a one bit. Nine bits after the start bit close a frame. read returns tape
 * bytes and turns a spinner. begin clears the decoder so that each recording starts at a frame
 * boundary.
 */
package hal8999.m80.machine;

import hal8999.core.TapeSlot;
import hal8999.core.wave.WaveTables;
import hal8999.panel.Config;
import hal8999.terminal.AppUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class Tape85 extends TapeSlot
{
	private int spaceRun  = 0;
	private int runLength = 0;

	private int pulseCount;
	private int mark      = 0;
	private int bitIndex;
	private int byteValue;

	//--------------------------------------
	private int bitCycles;
	private int markCycles;

	//------------------------------------------
	private int threshold;

	//####################################################################################
	//# [矩形波テーブルの生成]
	//####################################################################################
	// 正弦波の符号から矩形波を生成する (ゼロ付近は余弦の符号で判定)
	private static void fillSquareWave(int[] table, int level, boolean invert, int periods)
	{
		// The phase is offset by pi, so each period starts low and goes high halfway through.
		// Samples within 0.01 of a zero crossing take the sign of the cosine, which makes the
		// first sample 0 and the midpoint sample level.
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
	public Tape85(Config cfg)
	{
		super(cfg, 1);
		pulseCount = 0; bitIndex = -1; byteValue = 0;

		int w = cfg.soundRates[1];
		// Samples per cycle at each frequency; a rate of 48000 gives 40, 20 and 10.
		int n1200 = (int) Math.round(w / 1200.0d);
		int n2400 = (int) Math.round(w / 2400.0d);
		int n4800 = (int) Math.round(w / 4800.0d);
		trackTable = WaveTables.build(n1200, n2400, n4800);

		// In write, a run longer than a quarter of the combined lengths of tables 0 and 2 counts
		// as a long pulse.
		threshold = (trackTable[0].length + trackTable[2].length) >> 2;
		// A bit takes twice as many short runs as long ones.
		bitCycles = WaveTables.cyclesPerBit(1); markCycles = bitCycles << 1;
	}


	//####################################################################################
	//# [テープからのデジタル信号読み込み]
	//####################################################################################
	public final int read()
	{
		if(tape == null) return 0;
		int data = tape.read();
		// counter wraps at 0x4000, so the progress indicator updates once every 16384 reads, and
		// the spinner cycles through four frames.
		if(counter == 0)
		{
			AppUtil.showIndicator(0, spinnerFrames[position] + AppUtil.formatNumber(tape.getProgress(), 3) + "%", false);
			position = (position + 1) & 3;
		}
		counter = (counter + 1) & 0x3FFF;
		processStatus();
		return data;
	}


	//####################################################################################
	//# [テープへの書き込み]
	//####################################################################################
	public final void write(int value)
	{
		if(value == 0x20)
		{
			// Gaps count only after a run has begun, so 0x20 values that come before any run are
			// ignored.
			if(runLength > 0) ++spaceRun;
		}
		else
		{
			if(spaceRun == 0) ++runLength;
			else
			{
				// A run has just ended: its length decides the pulse kind, and the current value
				// starts the next run at length 1.
				int l = runLength;
				spaceRun = 0; runLength = 1;
				if(l > threshold)
				{
					// A long pulse cuts off a partial one bit and drops its count.
					if(mark > 0) { mark = 0; return; }
					else
					{
						// Each long-pulse bit advances bitIndex without setting a data bit; from
						// -1, the first such bit is the start bit.
						if(++pulseCount == bitCycles)
						{
							++bitIndex; pulseCount = 0;
						}
					}
				}
				else
				{
					if(pulseCount > 0) { pulseCount = 0; return; }
					else
					{
						// Short pulses that arrive before a start bit are ignored.
						if(bitIndex == -1) return;
						if(++mark == markCycles)
						{
							byteValue |= (1 << bitIndex); ++bitIndex; mark = 0;
						}
					}
				}
				// A frame ends after nine bits, and the decoder starts over. Bits 0 to 7 become the
				// data, kept only when bit 8 (the stop bit) is set.
				if(bitIndex < 9) return;
				int stop = byteValue & 0x100;
				value = (byteValue & 0xFF); byteValue = 0; bitIndex = -1;
				mark = 0; pulseCount = 0;
				if(stop == 0) return;
				if(recordPath == null) return;
				try
				{
					if(tapeFile == null)
					{
						// The file is opened on the first completed byte and positioned at its
						// end, so recordings append.
						tapeFile = new RandomAccessFile(recordPath, "rw");
						tapeFile.seek(tapeFile.length());
						showRecordPath();
					}
					tapeFile.write(value);
					if(counter == 0)
					{
						AppUtil.showIndicator(0, recordingFrames[position], false);
						position = (position + 1) & 3;
					}
					// Here the mask is 0x0F, so the indicator updates every 16 written bytes.
					counter = (counter + 1) & 0x0F;
				}
				catch(IOException ex)
				{
					AppUtil.reportError(recorderLabel, ex);
				}
			}
		}
	}


	//####################################################################################
	//# [出力レベル設定]
	//####################################################################################
	public final int setVolume(int index)
	{
		// index 5 gives 16384 and index 1 gives 1024, while 0 stays 0. ORing in 0x40 keeps level
		// at 0x40 or more; for example, index 3 gives 0x1040.
		if(index > 0x00) index = 16384 >>> (5 - index);
		int level = (index | 0x40);

		fillSquareWave(trackTable[0], level, false, 1);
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
		setRunning(false);
	}


	//####################################################################################
	//# [開始]
	//####################################################################################
	protected final void begin()
	{
		spaceRun = 0;
		runLength = 0;

		mark      = 0;
		pulseCount= 0;
		bitIndex  = -1;
		byteValue = 0;

		super.begin();
	}


	//####################################################################################
	//# [プロパティ]
	//####################################################################################
	protected final String getSuffix() { return "85"; }


}
