/*
 * Builds one of nine related 8080/8085 machine models, chosen in the constructor by which
 * config.entries slots are filled, and then runs it frame by frame. The constructor writes the
 * model flags, screen size, wait switches, typer options and tape labels back into Config. It also
 * wires each model's CPU, memory, port layer, CRT, key matrix, tapes and audio around one shared
 * 64K RAM array. execute steps the CPU and passes each step's cycle count through the CRT and the
 * key matrix into audio, carrying leftover cycles between frames in pendingCycles. Input events,
 * switch toggles, resets and memory loads act on whatever parts the constructor built, so the mode
 * decides which fields are null.
 */
package hal8999.m80.machine;

import hal8999.core.AbstractMachine;
import hal8999.core.Clock;
import hal8999.core.EmulatorConsole;
import hal8999.core.SoundChannel;
import hal8999.core.SoundChip;
import hal8999.core.TapeSlot;
import hal8999.chip.base.AbstractChip;
import hal8999.core.chip.base.Cpu8080;
import hal8999.chip.base.EmulatorHost;
import hal8999.chip.base.Cpu8085;
import hal8999.chip.ppi.PortController;
import hal8999.chip.ppi.Ppi8255;
import hal8999.panel.Config;
import hal8999.m80.crt.CrtController;
import hal8999.m80.crt.KeyMatrix;
import hal8999.m80.memory.BasicMemory;
import hal8999.m80.memory.Mitec85aMemory;
import hal8999.m80.memory.Mitec85aBaseMemory;
import hal8999.m80.memory.Mp80Memory;
import hal8999.m80.memory.Mp80BaseMemory;
import hal8999.m80.memory.Mp85Memory;
import hal8999.m80.memory.Mp85BaseMemory;
import hal8999.m80.memory.Mp85mkIIBaseMemory;
import hal8999.m80.memory.Mp85mkIIMemory;
import hal8999.m80.option.TapeInterface;
import hal8999.m80.ports.BankedPort;
import hal8999.m80.ports.ColumnPort;
import hal8999.m80.ports.ExtendedPort;
import hal8999.m80.ports.ModeControlPort;
import hal8999.m80.ports.PortBase;
import hal8999.m80.ports.SimplePort;
import hal8999.terminal.AppUtil;
import hal8999.terminal.ChoiceSet;

import java.io.File;

public final class Mp80Machine extends AbstractMachine
{

	/**
	 * Keyboard console, set by attachInputs and cleared by clearInput. execute hands it to the key
	 * matrix every frame, while isReady and queryInput dereference it directly, so those two need
	 * attachInputs to have run first.
	 */
	private EmulatorConsole input;
	/**
	 * Cycles per frame boundary. It is fixed in the constructor from config.cpuClock.
	 */
	private final int frameCycles;
	/**
	 * Built in every mode, as ControlPort, Mitec85aControlPort or Mp85ControlPort. The CPU always
	 * takes it, and ColumnPort, ExtendedPort and the serial Adapter take it in the modes that
	 * build them. handleEvent and performReset act on it.
	 */
	private ControlPort controlPort;
	/**
	 * The memory class follows the mode, and the CRT variants also receive the CrtController. The
	 * class is built with the switch bits that setValue returned.
	 */
	private Mp80BaseMemory memory;
	/**
	 * Built in modes 0 to 7 and null in mode 8, which is why execute and the cleanup test it
	 * before use.
	 */
	private KeyMatrix keyMatrix;
	/**
	 * Built only in modes 4 to 8, on the same ram array as memory. It is null for the four models
	 * without a CRT, and attachInputs and execute branch on that.
	 */
	private CrtController crtController;
	private Clock clock;
	private BoardFactory boardFactory;
	private AbstractChip processor;
	/**
	 * BankedPort in modes 0 and 4, ColumnPort in 1 and 5, ExtendedPort in 2, 3, 6 and 7, and
	 * SimplePort in 8. The CRT models also wrap a Ppi8255 around the mode control port.
	 */
	private PortBase portBase;
	/**
	 * Built only in modes 2, 3, 6 and 7, where it stands between the key matrix and ExtendedPort.
	 */
	private PortController portController;
	/**
	 * Built only in modes 3 and 7. connectPrinter stores the printer in it, and the end of execute
	 * closes that printer.
	 */
	private Adapter serial;
	/**
	 * Built only in modes 4 to 8. It is reached both through the Ppi8255 in the port layer and
	 * directly by the sound or tape interface.
	 */
	private ModeControlPort modeControlPort;
	/**
	 * Model number from 0 to 8, returned by applyModeFlags. handleEvent uses it to pick which part
	 * to reset on a key press.
	 */
	private int mode;
	/**
	 * Wait-switch bits as returned by waitOption.setValue. toggleSwitch flips them and passes them
	 * to memory, but never writes them back to config.
	 */
	private int switches;
	/**
	 * Starts from audio.isEnabled() and is replaced by audio.isTurbo() at the start of every
	 * frame. It picks the execute path and is what isTurbo reports.
	 */
	private boolean turbo;
	/**
	 * Cycles counted past the last frame boundary, kept between frames. Example: with cpuClock
	 * 2048000, frameCycles is 3413 << 6 = 218432. A step that lifts wait from 218430 to 218440
	 * triggers one subtraction, and the 8 left over starts the next frame.
	 */
	private int pendingCycles;

	//-------------------------------------------------
	//  mode config
	//-------------------------------------------------

	public static final ChoiceSet modeConfig(int mode)
	{

		// Each call builds a new ChoiceSet. Any number outside 0 to 12 falls out of the switch and
		// yields null.
		switch (mode)
		{
		case 0: // MP-80
		case 4: // MP-80BS
		case 1: // MITEC-85A
		case 5: // MITEC-85A BS
		case 2: // MP-85
		case 6: // MP-85BS
		case 3: // MP-85mkII
		case 7: // MP-85mkII BS
		case 8: // MY BASIC 4000
			// Modes 0 to 8 fall through to one shared set, so every model offers the same two wait
			// choices with the mask 0x000fffff.
			return new ChoiceSet(new String[]
			{ "WAIT@AllMc", "WAIT@RdROM" }, null, 0x000fffff);
		case 9: // speed multipliers
			// Nine speed labels, ordered from the slowest to the fastest multiplier.
			return new ChoiceSet(new String[]
			{ "x1/4", "x1/2", "x1", "x2", "x4", "x8", "x16", "x32", "x64" },
					(byte) 0);
		case 10: // debug
			return new ChoiceSet(
					new String[]
					{ "Debug : Main CPU [#1]", null }, null, 0x000000ff);
		case 11: // trace
			return new ChoiceSet(new String[]
			{ "Trace : GUI Thread - Keycode",
					"Trace : DEBUGGER - Register", null, null, null, null }, null,
					0x000000ff);
		case 12:
			return new ChoiceSet();
		}
		return null;
	}

	/**
	 * The checks run in the order slot 7, then slot 4, then slot 3, so the first filled slot wins.
	 * With slots 7 and 4 both set the result is 2457600, and with none of the three set it is
	 * 2048000. Slots 8 and 9, which pick the CRT models, play no part here.
	 */
	public static final int clockHz(Config config)
	{

		if (config.entries[7] != null)
		{
			return 2457600; // mp-85mkII
		}
		if (config.entries[4] != null)
		{
			return 2000000; // mp-85
		}
		if (config.entries[3] != null)
		{
			return 2000000; // mitec-85a
		}
		return 2048000; // mp-80
	}

	/**
	 * Config key of ROM slot index (as Config.romIndex numbers them); slot 2 has no key.
	 */
	public static final String romSlot(int index)
	{
		// The table is rebuilt on every call. Index 2 returns null, and an index outside 0 to 11
		// throws ArrayIndexOutOfBoundsException.
		return new String[]
		{ "R_80", "USR0", null, "R_8A", "R_85", "USR1", "USR2", "R_8B", "R_4K",
				"R_BS", "USR3", "FONT" }[index];
	}

	//-------------------------------------------------
	//  constructor
	//-------------------------------------------------

	public Mp80Machine(Config config, SoundChannel sound)
	{
		super(config, sound);
		// Both fields are overwritten for every model before the branches run.
		config.flipCount = 1;
		config.skipOption = null;
		// The AutoBlaster rate read from -typerN (positive: on), kept over the CRT models' new typer
		// set below; without it the set keeps its default, off.
		int typerRate = config.typerOption2.current;
		// This one 64K array is handed to the memory object, and in the CRT models to the
		// CrtController as well, so both work on the same contents.
		int[] ram = new int[0x10000];
		SoundChip speaker = null;
		TapeSlot[] tapes = null;
		TapeBs tape1 = null;
		Tape85 tape2 = null;

		// create mp-80, mitec-85a, mp-85, mp-85mkii
		if (config.entries[9] == null)
		{
			// create mp-80, mitec-85a, mp-85
			if (config.entries[7] == null)
			{
				// create mp-80, mitec-85a
				if (config.entries[4] == null)
				{
					// create mp-80
					if (config.entries[3] == null)
					{
						// Slots are tested in the order 9, 8, 7, 4, 3, and the first filled one
						// decides the mode. With slot 9 empty, a filled slot 7 gives mode 3, 4
						// gives mode 2, 3 gives mode 1, and none of them gives mode 0, this
						// branch. Slot 8 is only consulted when slot 9 is filled.
						mode = applyModeFlags(config, 0);
						if (config.systemName == null)
						{
							// A systemName already present in config is kept, and each branch
							// fills in only a missing one.
							config.systemName = "MP-80"; // MP-80
						}
						// model config
						config.waitOption = modeConfig(mode);
						// Only bits 0 and 1 keep their configured value, and bits 2 to 15 are
						// forced on. The value that setValue returns becomes both the stored
						// waitSwitches and the switch state used by toggleSwitch.
						config.waitSwitches |= 0xfffc;
						this.switches = config.waitSwitches = config.waitOption
								.setValue(config.waitSwitches);
						// LED
						config.ledBoard.setValue(0x00);
						// disable disk/printer
						config.crtFiles = null;
						// The models without a CRT drop both the disk files and the printer file.
						// The CRT models below keep crtFiles and drop only the printer.
						config.printerFile = null;
						// construct sub-components
						this.keyMatrix = new KeyMatrix(config);
						this.controlPort = new ControlPort();
						this.clock = new Clock(clockSource());
						this.boardFactory = new BoardFactory(config);
						// construct memory/ports
						this.memory = new Mp80BaseMemory(config, this.switches, ram);
						// The construction order follows the arguments. Memory needs this.switches
						// from setValue, BankedPort needs memory, boardFactory and keyMatrix, and
						// the speaker needs portBase and clock.
						this.portBase = new BankedPort(this.memory, this.boardFactory,
								this.keyMatrix);
						// The plain SoundChip models leave tapes null, so this model gets no tape
						// slot and cmtFiles is cleared further down.
						speaker = new SoundChip(config, this.portBase, this.clock);
					}
					else
					{
						// Mode 1 is chosen when slots 9, 7 and 4 are empty and slot 3 is filled.
						mode = applyModeFlags(config, 1);
						if (config.systemName == null)
						{
							config.systemName = "MITEC-85A"; // MITEC-85A
						}
						// model config
						config.waitOption = modeConfig(mode);
						config.waitSwitches |= 0xfffc;
						this.switches = config.waitSwitches = config.waitOption
								.setValue(config.waitSwitches);
						// disable disk/printer
						config.crtFiles = null;
						config.printerFile = null;
						// construct sub-components
						this.keyMatrix = new KeyMatrix(config);
						this.controlPort = new Mitec85aControlPort();
						this.clock = new Clock(clockSource());
						this.boardFactory = new BoardFactory(config);
						// construct memory/ports
						this.memory = new Mitec85aBaseMemory(config, this.switches, ram);
						// Unlike the BankedPort of mode 0, ColumnPort also takes the control port.
						this.portBase = new ColumnPort(this.memory, this.boardFactory,
								this.keyMatrix, this.controlPort);
						speaker = new SoundChip(config, this.portBase, this.clock);
					}
				}
				else
				{
					// Mode 2 is chosen when slots 9 and 7 are empty and slot 4 is filled, whatever
					// slot 3 holds.
					mode = applyModeFlags(config, 2);
					if (config.systemName == null)
					{
						config.systemName = "MP-85"; // MP-85
					}
					// model config
					config.waitOption = modeConfig(mode);
					config.waitSwitches |= 0xfffc;
					this.switches = config.waitSwitches = config.waitOption
							.setValue(config.waitSwitches);
					// disable disk/printer
					config.crtFiles = null;
					config.printerFile = null;
					// construct sub-components
					this.keyMatrix = new KeyMatrix(config);
					this.controlPort = new Mp85ControlPort();
					// This is the first model without a CRT that has a tape. TapeInterface
					// replaces SoundChip and receives the Tape85, which becomes the only tape
					// slot.
					tape2 = new Tape85(config);
					this.clock = new Clock(clockSource());
					this.boardFactory = new BoardFactory(config);
					// ExtendedPort receives the key matrix only by way of this PortController.
					this.portController = new PortController(this.boardFactory,
							this.keyMatrix);
					// construct memory/ports
					this.memory = new Mp85BaseMemory(config, this.switches, ram);
					this.portBase = new ExtendedPort(this.memory, this.portController,
							this.controlPort);
					speaker = new TapeInterface(config, this.portBase, this.clock, tape2);
					tapes = new TapeSlot[]
					{ tape2 };
				}
			}
			else
			// 85mkii
			{
				// Mode 3 is chosen when slot 9 is empty and slot 7 is filled, and slots 4 and 3
				// are then not tested.
				mode = applyModeFlags(config, 3);
				if (config.systemName == null)
				{
					config.systemName = "MP-85mkII"; // MP-85mkII
				}
				// model config
				config.waitOption = modeConfig(mode);
				config.waitSwitches |= 0xfffc;
				this.switches = config.waitSwitches = config.waitOption
						.setValue(config.waitSwitches);
				// disable disk/printer
				config.crtFiles = null;
				config.printerFile = null;
				// construct sub-components
				this.keyMatrix = new KeyMatrix(config);
				this.controlPort = new Mp85ControlPort();
				tape2 = new Tape85(config);
				this.clock = new Clock(clockSource());
				this.boardFactory = new BoardFactory(config);
				this.portController = new PortController(this.boardFactory,
						this.keyMatrix);
				// The mkII models add a serial Adapter built on the same control port and pass it
				// to ExtendedPort together with the control port.
				this.serial = new Adapter(this.controlPort);
				// construct memory/ports
				this.memory = new Mp85mkIIBaseMemory(config, this.switches, ram);
				this.portBase = new ExtendedPort(this.memory, this.portController,
						this.serial, this.controlPort);
				speaker = new TapeInterface(config, this.portBase, this.clock, tape2);
				tapes = new TapeSlot[]
				{ tape2 };
			}
		}
		else
		// crt
		{
			// create mp-80bs, mitec-85a bs, mp-85bs, mp-85mkIIbs
			if (config.entries[8] == null)
			{
				// create mp-80bs, mitec-85a bs, mp-85bs
				if (config.entries[7] == null)
				{
					// create mp-80bs, mitec-85a bs
					if (config.entries[4] == null)
					{
						// create mp-80bs
						if (config.entries[3] == null)
						{
							// The same tests apply under a filled slot 9. A filled slot 8 gives
							// mode 8, otherwise slots 7, 4 and 3 give modes 7, 6 and 5, and none
							// of them gives mode 4, this branch.
							mode = applyModeFlags(config, 4);
							if (config.systemName == null)
							{
								config.systemName = "MP-80BS";
							}
							// model config
							config.screenWidth = 256;
							// CRT models set screenWidth 256 and screenHeight 192. The non-CRT
							// branches leave both untouched.
							config.screenHeight = 192;
							config.waitOption = modeConfig(mode);
							config.waitSwitches |= 0xfffc;
							this.switches = config.waitSwitches = config.waitOption
									.setValue(config.waitSwitches);
							// disable printer
							config.printerFile = null;
							// reconfig options
							config.typerOption1 = BoardFactory.createOption(1);
							// The CRT models replace both typer options with new sets from
							// BoardFactory.createOption. The rate captured before the branches is
							// written back into the new typerOption2 after them.
							config.typerOption2 = BoardFactory.createOption(0);
							// construct sub-components
							this.keyMatrix = new KeyMatrix(config);
							this.controlPort = new ControlPort();
							// The CrtController shares the ram array with the memory object built
							// below, which also takes the controller.
							this.crtController = new CrtController(config, ram);
							tape1 = new TapeBs(config);
							this.clock = new Clock(clockSource());
							this.boardFactory = new BoardFactory(config);
							// construct memory/ports
							this.memory = new Mp80Memory(config, this.switches, ram,
									this.crtController);
							// Both the Ppi8255 in the port layer and the SoundChip receive this
							// mode control port.
							this.modeControlPort = new ModeControlPort(this.boardFactory, this.crtController);
							this.portBase = new BankedPort(this.memory, this.boardFactory,
									this.keyMatrix, new Ppi8255(this.modeControlPort, null));
							speaker = new SoundChip(config, this.portBase, this.modeControlPort,
									this.clock, tape1);
							// Slot order fixes label placement: slot t owns cmtFiles[2t] and
							// [2t+1].
							tapes = new TapeSlot[]
							{ tape1 };
						}
						else
						{
							// Mode 5 is chosen when slot 9 is filled, slots 8, 7 and 4 are empty,
							// and slot 3 is filled.
							mode = applyModeFlags(config, 5);
							if (config.systemName == null)
							{
								config.systemName = "MITEC-85A BS"; // MITEC-85A BS
							}
							// model config
							config.screenWidth = 256;
							config.screenHeight = 192;
							config.waitOption = modeConfig(mode);
							config.waitSwitches |= 0xfffc;
							this.switches = config.waitSwitches = config.waitOption
									.setValue(config.waitSwitches);
							// disable printer
							config.printerFile = null;
							// reconfig options
							config.typerOption1 = BoardFactory.createOption(1);
							config.typerOption2 = BoardFactory.createOption(0);
							// construct sub-components
							this.keyMatrix = new KeyMatrix(config);
							this.controlPort = new Mitec85aControlPort();
							this.crtController = new CrtController(config, ram);
							tape1 = new TapeBs(config);
							this.clock = new Clock(clockSource());
							this.boardFactory = new BoardFactory(config);
							// construct memory/ports
							this.memory = new Mitec85aMemory(config, this.switches, ram,
									this.crtController);
							this.modeControlPort = new ModeControlPort(this.boardFactory, this.crtController);
							this.portBase = new ColumnPort(this.memory, this.boardFactory,
									this.keyMatrix, this.controlPort, new Ppi8255(this.modeControlPort, null));
							speaker = new SoundChip(config, this.portBase, this.modeControlPort,
									this.clock, tape1);
							tapes = new TapeSlot[]
							{ tape1 };
						}
					}
					else
					{
						// Mode 6 is chosen when slot 9 is filled, slots 8 and 7 are empty, and
						// slot 4 is filled.
						mode = applyModeFlags(config, 6);
						if (config.systemName == null)
						{
							config.systemName = "MP-85BS"; // MP-85BS
						}
						// model config
						config.screenWidth = 256;
						config.screenHeight = 192;
						config.waitOption = modeConfig(mode);
						config.waitSwitches |= 0xfffc;
						this.switches = config.waitSwitches = config.waitOption
								.setValue(config.waitSwitches);
						// disable printer
						config.printerFile = null;
						// reconfig options
						config.typerOption1 = BoardFactory.createOption(1);
						config.typerOption2 = BoardFactory.createOption(0);
						// construct sub-components
						this.keyMatrix = new KeyMatrix(config);
						this.controlPort = new Mp85ControlPort();
						this.crtController = new CrtController(config, ram);
						tape1 = new TapeBs(config);
						// Modes 6 and 7 carry two tape devices. tape1 is listed first in the slot
						// array, so the TapeBs owns cmtFiles 0 and 1 and the Tape85 owns 2 and 3.
						tape2 = new Tape85(config);
						this.clock = new Clock(clockSource());
						this.boardFactory = new BoardFactory(config);
						this.portController = new PortController(this.boardFactory,
								this.keyMatrix);
						// construct memory/ports
						this.memory = new Mp85Memory(config, this.switches, ram, this.crtController);
						this.modeControlPort = new ModeControlPort(this.boardFactory, this.crtController);
						this.portBase = new ExtendedPort(this.memory, this.portController,
								this.controlPort, new Ppi8255(this.modeControlPort, null));
						// TapeInterface receives tape2 before tape1, the reverse of the slot order
						// used for the labels.
						speaker = new TapeInterface(config, this.portBase, this.modeControlPort, this.clock,
								tape2, tape1);
						tapes = new TapeSlot[]
						{ tape1, tape2 };
					}
				}
				else
				{
					// Mode 7 is chosen when slots 9 and 7 are filled and slot 8 is empty.
					mode = applyModeFlags(config, 7);
					if (config.systemName == null)
					{
						config.systemName = "MP-85mkIIBS"; // MP-85mkIIBS
					}
					// model config
					config.screenWidth = 256;
					config.screenHeight = 192;
					config.waitOption = modeConfig(mode);
					config.waitSwitches |= 0xfffc;
					this.switches = config.waitSwitches = config.waitOption
							.setValue(config.waitSwitches);
					// disable printer
					config.printerFile = null;
					// reconfig options
					config.typerOption1 = BoardFactory.createOption(1);
					config.typerOption2 = BoardFactory.createOption(0);
					// construct sub-components
					this.keyMatrix = new KeyMatrix(config);
					this.controlPort = new Mp85ControlPort();
					this.crtController = new CrtController(config, ram);
					tape1 = new TapeBs(config);
					tape2 = new Tape85(config);
					this.clock = new Clock(clockSource());
					this.boardFactory = new BoardFactory(config);
					this.portController = new PortController(this.boardFactory,
							this.keyMatrix);
					this.serial = new Adapter(this.controlPort);
					// construct memory/ports
					this.memory = new Mp85mkIIMemory(config, this.switches, ram,
							this.crtController);
					this.modeControlPort = new ModeControlPort(this.boardFactory, this.crtController);
					this.portBase = new ExtendedPort(this.memory, this.portController,
							this.serial, this.controlPort, new Ppi8255(this.modeControlPort, null));
					speaker = new TapeInterface(config, this.portBase, this.modeControlPort, this.clock,
							tape2, tape1);
					tapes = new TapeSlot[]
					{ tape1, tape2 };
				}
			}
			else
			// create basic4000
			{
				// mode 8 builds no KeyMatrix, so keyMatrix stays null, and it builds no portController
				// or serial adapter.
				mode = applyModeFlags(config, 8);
				if (config.systemName == null)
				{
					config.systemName = "MY BASIC 4000"; // BASIC4000
				}
				// model config
				config.screenWidth = 256;
				config.screenHeight = 192;
				config.waitOption = modeConfig(mode);
				config.waitSwitches |= 0xfffc;
				this.switches = config.waitSwitches = config.waitOption
						.setValue(config.waitSwitches);
				// disable LED/printer
				config.ledBoard = null;
				// Mode 8 is the only model that sets ledBoard to null. Mode 0 sets it to 0, and
				// the others leave it untouched.
				config.printerFile = null;
				// reconfig options
				config.typerOption1 = BoardFactory.createOption(1);
				config.typerOption2 = BoardFactory.createOption(0);
				// construct sub-components
				this.controlPort = new ControlPort();
				this.crtController = new CrtController(config, ram);
				tape1 = new TapeBs(config);
				this.clock = new Clock(clockSource());
				this.boardFactory = new BoardFactory(config);
				// construct memory/ports
				this.memory = new BasicMemory(config, this.switches, ram, this.crtController);
				this.modeControlPort = new ModeControlPort(this.boardFactory, this.crtController);
				// SimplePort takes only the memory and the PPI, with no key matrix and no control
				// port.
				this.portBase = new SimplePort(this.memory, new Ppi8255(this.modeControlPort,
						null));
				speaker = new SoundChip(config, this.portBase, this.modeControlPort, this.clock,
						tape1);
				tapes = new TapeSlot[]
				{ tape1 };
			}
		}
		// In the models without a CRT, typerOption2 is still the original set, so this writes the
		// captured rate back into the same set.
		if (typerRate > 0) config.typerOption2.setValue(typerRate);
		// instantiate cpu and combine
		if (config.isMp80)
		{
			// isMp80 is set only for modes 0 and 4, so only MP-80 and MP-80BS get the
			// Cpu8080. All other modes get Cpu8085, and the host label follows the same flag.
			this.processor = new Cpu8080(this.controlPort, this.memory, this.portBase);
			this.processor.onIdle();
		}
		else
		{
			this.processor = new Cpu8085(this.controlPort, this.memory, this.portBase);
		}
		// Integer division comes before the shift. For example, cpuClock 1200 gives 2 << 6 = 128, and
		// any cpuClock below 600 gives 0.
		this.frameCycles = (config.cpuClock / 600) << 6;
		// turbo is read from audio before the speaker is attached, and execute overwrites it at
		// the start of every frame.
		this.turbo = audio.isEnabled();
		audio.attach(speaker);
		// restore volume
		setVolume(1, config.volumeOption1.current);
		setVolume(2, config.volumeOption2.current);
		setVolume(3, config.volumeOption3.current);
		// mount controls
		host = new EmulatorHost(this.processor, this.memory, "m80",
				config.isMp80 ? "uPD8080 " : "uPD8085 ");
		// 有効なファイルの数を取得する
		// tapes stays null for MP-80, MITEC-85A, MP-85 and mkII without a CRT except where Tape85
		// is made, and null counts as zero slots.
		int slotCount = tapes == null ? 0 : tapes.length;
		// activeCount starts at the slot count and drops by one for each null slot. The result is
		// passed to every initLabels call.
		int activeCount = slotCount;
		for (int t = 0; t < slotCount; t++)
		{
			if (tapes[t] == null)
			{
				activeCount--;
			}
		} // t

		// no tape slots in use
		if (activeCount == 0)
		{
			// With no active slot all labels are dropped. Otherwise cmtFiles must be non-null
			// and of even length, since each step writes entries m and m + 1.
			config.cmtFiles = null;
		}
		else
		{
			// ラベルを更新する
			for (int t = 0, m = 0; m < config.cmtFiles.length; t++, m += 2)
			{
				// Slot t fills cmtFiles[2t] and [2t+1] through initLabels, and pairs past the last
				// slot are nulled. Example: two slots and six entries give t = 0 at m = 0 and t =
				// 1 at m = 2, and entries 4 and 5 are set to null.
				if (t < tapes.length && tapes[t] != null)
				{
					tapes[t].initLabels(config, m, activeCount);
				}
				else
				{
					config.cmtFiles[m] = null;
					config.cmtFiles[m + 1] = null;
				}
			} // m loop
		}

		// The inherited fields are set last, after the label setup.
		this.board = this.boardFactory;
		// tapeSlots stays null for the models that build no tape, and performReset checks for
		// that.
		this.tapeSlots = tapes;
		this.crt = this.crtController;
	}

	/**
	 * Set mode selectors based on the given mode.
	*/
	private static int applyModeFlags(Config config, int mode)
	{
		// machineMode stores the mode number. Each model's flag is set for it both with and
		// without a CRT, its Bs flag only for its CRT variant, and isMyBasic4000 only
		// for mode 8.
		config.machineMode = mode;
		config.isMp80 = mode == 0 || mode == 4;
		config.isMp80Bs = mode == 4;
		config.isMitec85a = mode == 1 || mode == 5;
		config.isMitec85aBs = mode == 5;
		config.isMp85 = mode == 2 || mode == 6;
		config.isMp85Bs = mode == 6;
		config.isMp85mkII = mode == 3 || mode == 7;
		config.isMp85mkIIBs = mode == 7;
		config.isMyBasic4000 = mode == 8;
		// The mode passed in is returned unchanged, so each branch assigns it to the mode field in
		// the same statement.
		return mode;
	}

	/**
	*  Attaches the inputs to this machine.
	*  The controllers are passed on only when a CRT is present.
	*
	*  @param input the keyboard input
	*  @param controller1 the first controller input
	*  @param controller2 the second controller input
	*  @param resume passed on together with the controllers
	*/
	public final void attachInputs(EmulatorConsole input,
			EmulatorConsole controller1, EmulatorConsole controller2, boolean resume)
	{
		// The input is stored for every model, and execute hands it to the key matrix at the start
		// of each frame, so a new input takes effect from the next frame.
		this.input = input;
		// crtController is non-null only in modes 4 to 8, so the other models never receive controllers.
		if (crtController != null)
		{
			super.attachControllers(controller1, controller2, resume);
		}
	}

	/**
	*  Connects the printer to the serial adapter of this machine.
	*
	*  @param printer the printer
	*/
	@Override
	public final void connectPrinter(EmulatorConsole printer)
	{
		// serial exists only in modes 3 and 7. The printer is attached to it and also stored as
		// its downstream, which execute closes when it shuts down.
		printer.attach(this.serial);
		this.serial.downstream = printer;
	}

	/**
	*  Resets this machine.
	*
	* @param ignore {@code true} for a clearing reset
	*/
	@Override
	protected final void performReset(boolean ignore)
	{
		// ignore only picks the log text and is passed to memory.reset. The board factory always
		// gets a non-clearing reset.
		AppUtil.println(ignore ? "RESET.clear" : "RESET");
		this.boardFactory.reset(false);
		// The parts are reset in this order: board factory, each non-null tape slot, the CRT
		// refresh, the port controller, CPU, control port, audio, memory, and finally the port
		// layer.
		if (tapeSlots != null)
		{
			for (int n = 0; n < tapeSlots.length; n++)
			{
				if (tapeSlots[n] != null)
				{
					tapeSlots[n].reset();
				}
			}
		}
		if (this.crtController != null)
		{
			this.crtController.refresh();
		}
		if (this.portController != null)
		{
			// The port controller gets reset(true) here, while handleEvent calls reset(false) on
			// it for modes 2 and 6.
			this.portController.reset(true);
		}
		this.processor.reset();
		this.controlPort.reset();
		audio.clear();
		this.memory.reset(ignore);
		this.portBase.reset();
	}

	/**
	*  Drops the attached input.
	*/
	@Override
	protected final void clearInput()
	{

		// After this, isReady and queryInput dereference a null input until attachInputs stores a
		// new one.
		this.input = null;
	}

	/**
	*  Executes this machine.
	*/
	@Override
	protected final void execute()
	{
		// Runs one frame per pass until running turns false. Each frame copies the sync and speed
		// settings, refreshes the CRT line shift and the input hookups, and then takes one of
		// three paths. Tracing single-steps through the host and may stop mid-frame, turbo without
		// sync drives audio.run and audio.execute, and the rest calls audio.prepare and then
		// runTimed and step(sync). Each path has three copies, for no CRT, a CRT without a key
		// matrix, and both, and each copy has three forms for the speed shift.
		int leftShift;

		// start
		running = true;
		this.boardFactory.start(output);
		try
		{
			while (running)
			{
				// syncMode and speedShift are copied once per frame, so a change made while a
				// frame runs applies from the next frame.
				boolean sync = syncMode;
				int multiplierShift = speedShift;
				if (this.crtController != null)
				{
					// The CRT gets the same shift that scales the CPU cycle counts below.
					this.crtController.setLineShift(multiplierShift);
				}
				boolean tracing = host.isTracing();
				if (this.keyMatrix != null)
				{
					this.keyMatrix.attach(this.input, !frameActive);
				}
				if (this.crtController != null)
				{
					this.crtController.attachDisplay(screen);
				}
				// turbo is refreshed every frame, and with sync off it selects the audio.run and
				// execute path.
				this.turbo = audio.isTurbo();
				if (tracing)
				{
					// Inside tracing, the same turbo and sync test chooses between audio.run with
					// execute and audio.runTimed with step.
					if (this.turbo && !sync)
					{
						// No CRT means modes 0 to 3, where the key matrix alone times each step.
						if (this.crtController == null)
						{
							// Each copy starts from the cycles carried over. If they already reach
							// a whole frame, that frame's audio and board update run before any
							// step.
							int wait = this.pendingCycles;
							if (wait >= this.frameCycles)
							{
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
							// With shift 0 the step's cycles are used as they are. A negative
							// shift multiplies them, so -2 turns 10 into 40, and a positive shift
							// divides them, so 3 turns 10 into 1. The memory wait cycles are added
							// after scaling and are never scaled.
							if (multiplierShift == 0)
							{
								do
								{
									// The trace step's cycles plus the wait cycles taken from
									// memory go to the key matrix. The time it returns drives
									// audio, and what audio returns is added to wait.
									int duration = host.traceStep() + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.run(availableTime);
									// The stop and frame checks come before the boundary test, so
									// a break leaves a partial frame in wait, which is stored in
									// pendingCycles for the next frame.
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.execute();
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else if (multiplierShift < 0)
							{
								// leftShift holds the positive shift count. It is declared once at
								// the top of the method and reused by every path.
								leftShift = -multiplierShift;
								do
								{
									int duration = (host.traceStep() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.run(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.execute();
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else
							{
								while (true)
								{
									// The unsigned shift divides the step count by 2 to the power
									// of multiplierShift and drops the remainder.
									int duration = (host.traceStep() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.run(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.execute();
										this.boardFactory.update();
									}
								}
							}
							this.pendingCycles = wait;
						}
						else if (this.keyMatrix == null)
						{
							// Only mode 8 has a CRT without a key matrix, so here the CRT's tick
							// alone times each step.
							int wait = this.pendingCycles;
							if (wait >= this.frameCycles)
							{
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
							if (multiplierShift == 0)
							{
								do
								{
									int duration = host.traceStep() + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.run(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.execute();
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else if (multiplierShift < 0)
							{
								leftShift = -multiplierShift;
								do
								{
									int duration = (host.traceStep() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.run(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.execute();
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else
							{
								while (true)
								{
									int duration = (host.traceStep() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.run(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.execute();
										this.boardFactory.update();
									}
								}
							}
							this.pendingCycles = wait;
						}
						else
						{
							int wait = this.pendingCycles;
							if (wait >= this.frameCycles)
							{
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
							if (multiplierShift == 0)
							{
								do
								{
									int duration = host.traceStep() + this.memory.takeWaitCycles();
									// The CRT ticks first, and the key matrix ticks on the value
									// the CRT returns, so audio receives time that has passed
									// through both.
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.run(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.execute();
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else if (multiplierShift < 0)
							{
								leftShift = -multiplierShift;
								do
								{
									int duration = (host.traceStep() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.run(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.execute();
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else
							{
								while (true)
								{
									int duration = (host.traceStep() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.run(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.execute();
										this.boardFactory.update();
									}
								}
							}
							this.pendingCycles = wait;
						}
					}
					else
					{
						// prepare runs once before the first step, and step(sync) replaces execute
						// at each frame boundary on this path.
						audio.prepare(sync);
						// execution loop
						if (this.crtController == null)
						{
							int wait = this.pendingCycles;
							if (wait >= this.frameCycles)
							{
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
							if (multiplierShift == 0)
							{
								do
								{
									int duration = host.traceStep() + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.runTimed(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.step(sync);
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else if (multiplierShift < 0)
							{
								leftShift = -multiplierShift;
								do
								{
									int duration = (host.traceStep() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.runTimed(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.step(sync);
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else
							{
								while (true)
								{
									int duration = (host.traceStep() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.runTimed(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.step(sync);
										this.boardFactory.update();
									}
								}
							}
							this.pendingCycles = wait;
						}
						else if (this.keyMatrix == null)
						{
							int wait = this.pendingCycles;
							if (wait >= this.frameCycles)
							{
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
							if (multiplierShift == 0)
							{
								do
								{
									int duration = host.traceStep() + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.runTimed(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.step(sync);
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else if (multiplierShift < 0)
							{
								leftShift = -multiplierShift;
								do
								{
									int duration = (host.traceStep() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.runTimed(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.step(sync);
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else
							{
								while (true)
								{
									int duration = (host.traceStep() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.runTimed(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.step(sync);
										this.boardFactory.update();
									}
								}
							}
							this.pendingCycles = wait;
						}
						else
						{
							int wait = this.pendingCycles;
							if (wait >= this.frameCycles)
							{
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
							if (multiplierShift == 0)
							{
								do
								{
									int duration = host.traceStep() + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.runTimed(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.step(sync);
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else if (multiplierShift < 0)
							{
								leftShift = -multiplierShift;
								do
								{
									int duration = (host.traceStep() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.runTimed(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.step(sync);
										this.boardFactory.update();
									}
								}
								while (true);
							}
							else
							{
								while (true)
								{
									int duration = (host.traceStep() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.runTimed(availableTime);
									if (host.isStopped() || !frameActive)
									{
										break;
									}
									if (wait >= this.frameCycles)
									{
										wait -= this.frameCycles;
										audio.step(sync);
										this.boardFactory.update();
									}
								}
							}
							this.pendingCycles = wait;
						}
					}
					// Within this method, only the tracing path clears frameActive. That happens
					// whether the trace loop broke for a stop or for the frame flag.
					frameActive = false;
				}
				else if (this.turbo && !sync)
				{
					// Without tracing, the CPU runs whole frame budgets. The inner do-while steps
					// until wait reaches frameCycles, then one frame is subtracted and audio and
					// the board are updated. The outer loop repeats until frameActive reads false.
					if (this.crtController == null)
					{
						int wait = this.pendingCycles;
						if (wait >= this.frameCycles)
						{
							wait -= this.frameCycles;
							audio.execute();
							this.boardFactory.update();
						}
						if (multiplierShift == 0)
						{
							while (frameActive)
							{
								do
								{
									// The value processor.readMode returns serves as the step's
									// cycle count, in the place traceStep holds when tracing.
									// host.isStopped is not checked on this path.
									int duration = this.processor.readMode() + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.run(availableTime);
								}
								while (wait < this.frameCycles);
								// Example: with frameCycles 218432 and wait at 218500 after the
								// inner loop, 68 remains for the next frame. If frameCycles is 0
								// and wait stays non-negative, each inner loop runs exactly one
								// step.
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
						}
						else if (multiplierShift < 0)
						{
							leftShift = -multiplierShift;
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.run(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
						}
						else
						{
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.run(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
						}
						this.pendingCycles = wait;
					}
					else if (this.keyMatrix == null)
					{
						int wait = this.pendingCycles;
						if (wait >= this.frameCycles)
						{
							wait -= this.frameCycles;
							audio.execute();
							this.boardFactory.update();
						}
						if (multiplierShift == 0)
						{
							while (frameActive)
							{
								do
								{
									int duration = this.processor.readMode() + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.run(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
						}
						else if (multiplierShift < 0)
						{
							leftShift = -multiplierShift;
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.run(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
						}
						else
						{
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.run(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
						}
						this.pendingCycles = wait;
					}
					else
					{
						int wait = this.pendingCycles;
						if (wait >= this.frameCycles)
						{
							wait -= this.frameCycles;
							audio.execute();
							this.boardFactory.update();
						}
						if (multiplierShift == 0)
						{
							while (frameActive)
							{
								do
								{
									int duration = this.processor.readMode() + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.run(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
						}
						else if (multiplierShift < 0)
						{
							leftShift = -multiplierShift;
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.run(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
						}
						else
						{
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.run(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.execute();
								this.boardFactory.update();
							}
						}
						this.pendingCycles = wait;
					}
				}
				else
				{
					// prepare(sync) is called once per frame before the loop, and each boundary
					// then calls step(sync) instead of execute.
					audio.prepare(sync);
					if (this.crtController == null)
					{
						int wait = this.pendingCycles;
						if (wait >= this.frameCycles)
						{
							wait -= this.frameCycles;
							audio.step(sync);
							this.boardFactory.update();
						}
						if (multiplierShift == 0)
						{
							while (frameActive)
							{
								do
								{
									int duration = this.processor.readMode() + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.runTimed(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
						}
						else if (multiplierShift < 0)
						{
							leftShift = -multiplierShift;
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.runTimed(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
						}
						else
						{
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(duration);
									wait += audio.runTimed(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
						}
						this.pendingCycles = wait;
					}
					else if (this.keyMatrix == null)
					{
						int wait = this.pendingCycles;
						if (wait >= this.frameCycles)
						{
							wait -= this.frameCycles;
							audio.step(sync);
							this.boardFactory.update();
						}
						if (multiplierShift == 0)
						{
							while (frameActive)
							{
								do
								{
									int duration = this.processor.readMode() + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.runTimed(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
						}
						else if (multiplierShift < 0)
						{
							leftShift = -multiplierShift;
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.runTimed(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
						}
						else
						{
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.crtController.tick(duration);
									wait += audio.runTimed(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
						}
						this.pendingCycles = wait;
					}
					else
					{
						int wait = this.pendingCycles;
						if (wait >= this.frameCycles)
						{
							wait -= this.frameCycles;
							audio.step(sync);
							this.boardFactory.update();
						}
						if (multiplierShift == 0)
						{
							while (frameActive)
							{
								do
								{
									int duration = this.processor.readMode() + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.runTimed(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
						}
						else if (multiplierShift < 0)
						{
							leftShift = -multiplierShift;
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() << leftShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.runTimed(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
						}
						else
						{
							while (frameActive)
							{
								do
								{
									int duration = (this.processor.readMode() >>> multiplierShift) + this.memory.takeWaitCycles();
									int availableTime = this.keyMatrix.tick(this.crtController.tick(duration));
									wait += audio.runTimed(availableTime);
								}
								while (wait < this.frameCycles);
								wait -= this.frameCycles;
								audio.step(sync);
								this.boardFactory.update();
							}
						}
						this.pendingCycles = wait;
					}
				}
				// Every path, tracing or not, ends the frame with endFrame and then syncFrame.
				audio.endFrame();
				syncFrame();
			}
		}
		catch (InterruptedException ex)
		{
			// An InterruptedException ends the run loop. It is logged, and the finally block still
			// shuts the parts down.
			AppUtil.logError(null, ex);
		}
		finally
		{
			// Shutdown runs in this order: audio, then the key matrix and the CRT where they were
			// built, then the board factory, and last the serial adapter's downstream in modes 3
			// and 7.
			audio.exit();
			if (this.keyMatrix != null)
			{
				this.keyMatrix.exit();
			}
			if (this.crtController != null)
			{
				this.crtController.exit();
			}
			this.boardFactory.exit();
			if (this.serial != null)
			{
				this.serial.downstream.close();
			}
		}
	}

	/**
	*  Returns whether turbo mode is on.
	*/
	@Override
	public final boolean isTurbo()
	{

		// Returns the value last stored by the constructor or by execute, not a live query of
		// audio.
		return this.turbo;
	}

	/**
	*  Handles a key/joystick event.
	*
	*  @param keycode the ID of the keycode or joystick button that caused the event
	*  @param pressed the state flag of the event: true when the key goes down
	*/
	@Override
	public final boolean handleEvent(int keycode, boolean pressed)
	{

		// Returns true at once while the machine is not running. A false result marks an event
		// acted on: a special code pressed, or any other key released.
		if (!running)
		{
			return true;
		}
		// Codes -4 and -2 raise an interrupt on the control port and -3 requests interrupt 2, all
		// on press only. A release of these codes does nothing.
		if (keycode == -4)
		{
			if (pressed)
			{
				this.controlPort.bitSetReset();
				return false;
			}
			return true;
		}
		else if (keycode == -3)
		{
			if (pressed)
			{
				this.controlPort.onCommand(2);
				return false;
			}
			return true;
		}
		else if (keycode == -2)
		{
			if (pressed)
			{
				this.controlPort.bitSetReset();
				return false;
			}
			return true;
		}
		else if (pressed)
		{
			// Pressing any other key (RESET) holds the machine paused. Modes 1 and 5 then reset the
			// key matrix and modes 2 and 6 the port controller, while modes 3 and 7 do neither even
			// though they have one.
			pause();
			// keyMatrix is non-null in modes 1 and 5, and portController is non-null in modes 2
			// and 6, so each call here has its object.
			switch (this.mode)
			{
			case 1: case 5:
				this.keyMatrix.reset();
				break;
			case 2: case 6:
				this.portController.reset(false);
				break;
			default:
				break;
			}
		}
		else
		{
			// Releasing it requests a non-clearing reset, which also resumes.
			requestReset(false);
			return false;
		}
		// A press of an ordinary key returns true after pausing, and only its release requests the
		// reset.
		return true;
	}

	/**
	*  Toggles a switch bit.
	*
	*  @param bitmask the bit number of the switch that was changed
	*  @return {@code true} if the switch bit is now clear
	*/
	@Override
	public final boolean toggleSwitch(int bitmask)
	{

		// Example: bitmask 1 gives mask 2. If bit 1 of switches is set, it is cleared and true is
		// returned, and a second call sets it again and returns false. Java uses only the low five
		// bits of an int shift count, so 33 flips bit 1, but memory is not told because the switch
		// sees 33.
		int mask = 1 << bitmask;
		this.switches ^= mask;
		switch (bitmask)
		{
		case 0:
		case 1:
			// Bits 0 and 1 (WAIT@AllMc, WAIT@RdROM) reach the memory wait-state setting.
			// config.waitSwitches is never updated from the switches here.
			this.memory.setWaitStates(this.switches);
			break;
		}
		return ((this.switches & mask) == 0);
	}

	/**
	*  Returns the running state of the attached input.
	*/
	@Override
	public final boolean isReady()
	{

		// Dereferences input directly, so it needs a prior attachInputs with a non-null console.
		return this.input.isRunning();
	}

	/**
	*  Query input register.
	*/
	@Override
	public final int queryInput(int address)
	{

		// Passes the address on to the attached input and returns its value unchanged.
		return this.input.getValue(address);
	}

	/**
	*  Is this machine speed controllable.
	*/
	@Override
	public final boolean supportsSpeedControl()
	{

		// Every model reports true, and execute reads speedShift at the start of each frame.
		return true;
	}

	//-------------------------------------------------
	//  hint messages
	//-------------------------------------------------

	/**
	*  Asks the user to use the debugger's memory editor.
	*/
	@Override
	public final void showDebugHint()
	{

		// Pauses the machine before showing a fixed message under the key Util:1.
		pause();
		AppUtil.showMessage("Util:1", "\u30c7\u30d0\u30c3\u30ac(\u30e1\u30e2\u30ea\u30a8\u30c7\u30a3\u30bf)\u3092\u3054\u5229\u7528\u304f\u3060\u3055\u3044");
	}

	/**
	 * Pauses, then shows a fixed message with a null first argument, unlike the debug hint's
	 * Util:1.
	 */
	@Override
	public final void showNotImplemented()
	{

		pause();
		AppUtil.showMessage(null, "\u672a\u5b9f\u88c5");
	}

	//-------------------------------------------------
	//  load/run/dump program
	//-------------------------------------------------

	@Override
	public final File loadMemoryFile(File file)
	{

		// Loads a file through a fresh 64K buffer. memory.findIn receives the buffer at offset 0,
		// EmulatorHost.loadFile takes the buffer and the file, and its packed result is split into
		// its low and high 16-bit halves for matchRange. Example: 0x00200100 gives 0x0100 and
		// 0x0020.
		pause();

		// 直ロード
		int[] memory = new int[0x10000];
		this.memory.findIn(memory, 0);
		int limit = EmulatorHost.loadFile(null, memory, 0, file);

		// 書き換え
		this.memory.matchRange(0, memory, limit & 0x0000ffff, limit >>> 16);

		// refresh runs after matchRange, and the same file object is returned.
		this.host.refresh();
		return file;
	}

	/**
	 * Same sequence as loadMemoryFile, with loadImageFile doing the read. Its packed result is
	 * split into the same low and high halves.
	 */
	@Override
	public final File loadMemoryImage(File file)
	{

		pause();

		// 直ロード
		int[] memory = new int[0x10000];
		this.memory.findIn(memory, 0);
		int limit = EmulatorHost.loadImageFile(null, memory, 0, file);
		// 書き換え
		this.memory.matchRange(0, memory, limit & 0x0000ffff, limit >>> 16);

		this.host.refresh();
		return file;
	}
}
