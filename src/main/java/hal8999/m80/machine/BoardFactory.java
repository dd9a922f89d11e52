package hal8999.m80.machine;

import hal8999.core.EmulatorConsole;
import hal8999.core.KeyboardBuffer;
import hal8999.m80.option.NullOptionBoard;
import hal8999.m80.option.NullPpiBoard;
import hal8999.m80.option.NullPrinterBoard;
import hal8999.panel.Config;
import hal8999.terminal.ChoiceSet;

/**
 * The machine's boards: the option boards of the config, and the key inputs the ports read. The
 * keyboard panels hand their KeyboardBuffer with setCallback; update samples the pressed keys once
 * per frame. The port writes the scan latch with writeLatch, and the selected rows read back with
 * a pressed key as a 0 bit.
 */
public final class BoardFactory implements EmulatorConsole
{
	private KeyboardBuffer[] buffers = new KeyboardBuffer[0];
	private final int[] keys = new int[40];
	private int latch;
	private final EmulatorConsole ppiBoard, optionBoard, printerBoard;
	private volatile EmulatorConsole feeder;


	//####################################################################################
	//# [ｺﾝｽﾄﾗｸﾀ]
	//####################################################################################
	public BoardFactory(Config config)
	{
		// Every board choice holds only the null board.
		ppiBoard     = new NullPpiBoard((byte) 0);
		optionBoard  = NullOptionBoard.create();
		printerBoard = new NullPrinterBoard((byte) 0);
	}


	//####################################################################################
	//# [オプション]
	//####################################################################################
	/**
	 * The typed-input options of the CRT models: 1 the keyboard type (0 = BS keyboard), 0 the
	 * AutoBlaster rate, whose sign tells on (positive) or off; it starts off at rate 10.
	 */
	public static final ChoiceSet createOption(int kind)
	{
		if(kind == 1) return new ChoiceSet(new String[] { "BS Keyboard" }, 0);
		return new ChoiceSet(new int[] { 1, 2, 3, 5, 10, 15, 20, 30 }, "Rate : ", "", -10);
	}

	/**
	 * One board choice per extension slot, each holding only the null board.
	 */
	public static final ChoiceSet[] create(int count)
	{
		ChoiceSet[] slots = new ChoiceSet[count];
		for(int i = 0; i < count; i++) slots[i] = new ChoiceSet(new String[] { "== Null Board ==" }, 0);
		return slots;
	}


	//####################################################################################
	//# [制御]
	//####################################################################################
	public final void reset(boolean clear) { latch = 0; }

	public final void start(EmulatorConsole output) { update(); }

	/**
	 * Steps the attached feeder (typed input), then samples the keys of every handed buffer.
	 */
	public final void update()
	{
		EmulatorConsole f = feeder;
		if(f != null) f.step();
		KeyboardBuffer[] b = buffers;
		for(int r = 0; r < keys.length; r++)
		{
			int bits = 0;
			for(int i = 0; i < b.length; i++) bits |= b[i].row(r);
			keys[r] = bits;
		}
	}

	public final void exit()
	{
		ppiBoard.exit();
		optionBoard.exit();
		printerBoard.exit();
	}

	/**
	 * Attaches the part that types keys into its buffer, stepped by update.
	 */
	public final void attach(EmulatorConsole feeder) { this.feeder = feeder; }

	/**
	 * Adds a buffer the key inputs read.
	 */
	public final synchronized void setCallback(KeyboardBuffer buffer)
	{
		KeyboardBuffer[] b = java.util.Arrays.copyOf(buffers, buffers.length + 1);
		b[buffers.length] = buffer;
		buffers = b;
		update();
	}


	//####################################################################################
	//# [キー入力]
	//####################################################################################
	public final void writeLatch(int value) { latch = value; }

	/**
	 * MP-80: rows 0 to 3, row r scanned while latch bit 4 + r is 0.
	 */
	public final int readBankedInput()
	{
		int bits = 0;
		for(int r = 0; r < 4; r++) if((latch & (0x10 << r)) == 0) bits |= keys[r];
		return ~bits & 0xFF;
	}

	/**
	 * MITEC-85A: rows 0 to 5, row r scanned while latch bit r is 1.
	 */
	public final int readColumnInput()
	{
		int bits = 0;
		for(int r = 0; r < 6; r++) if((latch & (1 << r)) != 0) bits |= keys[r];
		return ~bits & 0xFF;
	}

	/**
	 * MP-85: the sensor row index (0 to 6) of the keyboard controller.
	 */
	public final int getStatusAt(int index)
	{
		return ~keys[index & 7] & 0xFF;
	}

	/**
	 * BS keyboard: the row given by the latch's low nibble.
	 */
	public final int readModeInput()
	{
		return ~keys[16 + (latch & 0x0F)] & 0xFF;
	}

	/**
	 * BS keyboard: the modifier keys in bits 0 to 6.
	 */
	public final int readModeFlags()
	{
		return ~keys[32] & 0x7F;
	}
}
