/*
 * Decodes I/O for a board that serves the internal and optional external PPIs at 124 to 127 and 88
 * to 91. It also serves a status latch at 128 and 129 and an optional adapter at 101 to 103. Each
 * access adds a memory wait cycle. Fixed addresses are matched first, and anything left falls
 * through to the masked external range. As a console, setAt passes mode values to the mode control
 * and the inherited sound chip, and getY combines their status.
 */
package hal8999.m80.ports;

import hal8999.core.EmulatorConsole;
import hal8999.chip.ppi.Ppi8255;
import hal8999.chip.ppi.PortController;
import hal8999.m80.machine.Adapter;
import hal8999.m80.machine.ControlPort;
import hal8999.m80.memory.Mp80BaseMemory;

public final class ExtendedPort extends PortBase implements EmulatorConsole {
  private PortController statusLatch;
  private Adapter adapter;
  private Ppi8255 internalBank;
  private Ppi8255 externalBank;
  // 255 when an external PPI is attached, otherwise 0 so its port range reads as 255
  private int mask;
  private Mp80BaseMemory memory;
  private ControlPort modeControl;
  
  public ExtendedPort(Mp80BaseMemory memory, PortController statusLatch, ControlPort modeControl) {
    this(memory, statusLatch, null, modeControl, null);
  }
  
  public ExtendedPort(Mp80BaseMemory memory, PortController statusLatch, ControlPort modeControl, Ppi8255 bank1) {
    this(memory, statusLatch, null, modeControl, bank1);
  }
  
  public ExtendedPort(Mp80BaseMemory memory, PortController statusLatch, Adapter adapter, ControlPort modeControl) {
    this(memory, statusLatch, adapter, modeControl, null);
  }
  
  /**
   * adapter and bank1 may each be null. The shorter constructors pass null for whichever one
   * they omit.
   */
  public ExtendedPort(Mp80BaseMemory memory, PortController statusLatch, Adapter adapter, ControlPort modeControl, Ppi8255 bank1) {
    this.memory = memory;
    this.statusLatch = statusLatch;
    this.adapter = adapter;
    this.modeControl = modeControl;
    this.internalBank = new Ppi8255(this, null);
    this.externalBank = bank1;
    // A mask of 255 keeps addresses up to 255 as they are, so 88 to 91 reach the external PPI.
    // Without one the mask stays 0, no case matches, and externalBank, which is null then, is
    // never touched.
    if (bank1 != null)
      this.mask = 255; 
  }
  
  public final void reset() {
    this.internalBank.reset();
    if (this.externalBank != null)
      this.externalBank.reset(); 
  }
  
  protected final int read(int address) {
    this.memory.addWaitCycle();
    switch (address) {
      case 102:
        // Reading the adapter latch also clears its waiting flag. Without an adapter, 102 and 103
        // break out to the masked switch, where they match nothing and read 255.
        if (this.adapter != null) {
          this.adapter.waiting = false;
          return this.adapter.latch; 
        }
        break;
      case 103:
        if (this.adapter != null) {
          return 195;
        }
        break;
      case 124:
        return this.internalBank.readPortA();
      case 125:
        return this.internalBank.readPortB();
      case 126:
        return this.internalBank.readPortC();
      case 128:
        return this.statusLatch.readData();
      case 129:
        return PortController.getStatus();
    } 
    address &= this.mask;
    switch (address) {
      case 88:
        return this.externalBank.readPortA();
      case 89:
        return this.externalBank.readPortB();
      case 90:
        return this.externalBank.readPortC();
    } 
    return 255;
  }
  
  protected final void write(int address, int data) {
    this.memory.addWaitCycle();
    switch (address) {
      case 101:
        if (this.adapter == null)
          return; 
        // Writes to 101 switch between two states. With no index held (-1), the byte becomes the
        // index. Otherwise only a byte with bit 6 set clears it back to -1. For example, 0x12 then
        // 0x05 leaves the index at 0x12, and a following 0x40 resets it.
        if (this.adapter.index == -1) {
          this.adapter.index = data;
        } else if ((data & 0x40) == 64) {
          this.adapter.index = -1;
        } 
        return;
      case 102:
        if (this.adapter == null)
          return; 
        this.adapter.downstream.setIndex(data);
        return;
      case 124:
        this.internalBank.writePortA(data);
        return;
      case 125:
        this.internalBank.writePortB(data);
        return;
      case 126:
        this.internalBank.writePortC(data);
        return;
      case 127:
        this.internalBank.writeControl(data);
        return;
      case 128:
        this.statusLatch.writeData(data);
        return;
      case 129:
        this.statusLatch.writeCommand(data);
        return;
    } 
    address &= this.mask;
    switch (address) {
      case 88:
        this.externalBank.writePortA(data);
        return;
      case 89:
        this.externalBank.writePortB(data);
        return;
      case 90:
        this.externalBank.writePortC(data);
        return;
      case 91:
        this.externalBank.writeControl(data);
        return;
    } 
  }
  
  public final void update2() {
    this.modeControl.writeMode(0);
    // soundChip comes from PortBase and is used without a null check, so it must be assigned before
    // this runs.
    this.soundChip.writeControl(63);
  }
  
  public final void setOffset(int offset) {
  }
  
  public final void setPosition(int position) {
  }
  
  public final void setAt(int mode, int control) {
    if ((control & 0xF0) == 0) {
      this.modeControl.writeMode(mode);
      this.soundChip.writeControl(mode);
    } 
    if ((control & 0xF) == 0)
      this.modeControl.writeControl(mode); 
  }
  
  public final int getX() {
    return 0;
  }
  
  public final int getY() {
    // Since ^ binds tighter than |, bit 6 of the sound chip control is flipped before it is ORed
    // with the mode status, so a control value of 0x40 adds nothing.
    return this.modeControl.readStatus() | this.soundChip.readControl() ^ 0x40;
  }
}
