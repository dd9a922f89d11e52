/*
 * Decodes I/O reads and writes for one board. Addresses 124 to 127 always reach a PPI the class
 * creates itself, while 88 to 91 reach a PPI passed to the constructor, if there is one. Every
 * access first adds a memory wait cycle. Through its console methods, setAt feeds the mode
 * control, the board factory latch and the key matrix columns, setOffset sets key matrix
 * inversion, and getY returns the board factory's column input.
 */
package hal8999.m80.ports;

import hal8999.core.EmulatorConsole;
import hal8999.chip.ppi.Ppi8255;
import hal8999.m80.machine.BoardFactory;
import hal8999.m80.machine.ControlPort;
import hal8999.m80.crt.KeyMatrix;
import hal8999.m80.memory.Mp80BaseMemory;

public final class ColumnPort extends PortBase implements EmulatorConsole {
  private Ppi8255 internalBank;
  private Ppi8255 externalBank;
  // -1 when an external PPI is attached, otherwise 0 so its port range reads as 255
  private int mask;
  private Mp80BaseMemory memory;
  private BoardFactory boardFactory;
  private KeyMatrix keyMatrix;
  private ControlPort modeControl;
  
  public ColumnPort(Mp80BaseMemory memory, BoardFactory boardFactory, KeyMatrix keyMatrix, ControlPort modeControl) {
    this(memory, boardFactory, keyMatrix, modeControl, null);
  }
  
  public ColumnPort(Mp80BaseMemory memory, BoardFactory boardFactory, KeyMatrix keyMatrix, ControlPort modeControl, Ppi8255 bank1) {
    this.memory = memory;
    this.boardFactory = boardFactory;
    this.keyMatrix = keyMatrix;
    this.modeControl = modeControl;
    this.internalBank = new Ppi8255(this, null);
    this.externalBank = bank1;
    // With an external PPI the mask is all ones and leaves addresses unchanged. Without one it
    // stays at its default of 0, so externalBank, which is null then, is never reached in the
    // second switch of read or write.
    if (bank1 != null)
      this.mask = -1; 
  }
  
  public final void reset() {
    this.internalBank.reset();
    if (this.externalBank != null)
      this.externalBank.reset(); 
  }
  
  protected final int read(int address) {
    this.memory.addWaitCycle();
    switch (address) {
      case 124:
        return this.internalBank.readPortA();
      case 125:
        return this.internalBank.readPortB();
      case 126:
        return this.internalBank.readPortC();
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
  }
  
  public final void setOffset(int offset) {
    this.keyMatrix.setInverted(offset);
  }
  
  public final void setPosition(int position) {
  }
  
  public final void setAt(int mode, int control) {
    int temp = 0;
    int temp2 = 0;
    // Each nibble of control that is zero lets the same nibble of mode through. For example, mode
    // 0xA5 with control 0x0F sends 0xA5 to the mode control, and 0xA0 to the latch and key matrix
    // columns, because the nonzero low nibble of control leaves temp2 at 0.
    if ((control & 0xF0) == 0) {
      this.modeControl.writeMode(mode);
      temp = mode & 0xF0;
    } 
    if ((control & 0xF) == 0) {
      temp2 = mode & 0xF;
    } 
    temp |= temp2;
    this.boardFactory.writeLatch(temp);
    this.keyMatrix.setColumns(temp);
  }
  
  public final int getX() {
    return 0;
  }
  
  public final int getY() {
    return this.boardFactory.readColumnInput();
  }
}
