package hal8999.m80.ports;

import hal8999.core.EmulatorConsole;
import hal8999.chip.ppi.Ppi8255;
import hal8999.m80.machine.BoardFactory;
import hal8999.m80.crt.KeyMatrix;
import hal8999.m80.memory.Mp80BaseMemory;

/**
 * Without an external PPI, only the internal one is decoded. It is mirrored across every address
 * whose bit 2 is set, 124 to 127 among them, the addresses it has beside an external PPI.
 */
public final class BankedPort extends PortBase implements EmulatorConsole {
  private Ppi8255 internalBank;
  private Ppi8255 externalBank;
  private Mp80BaseMemory memory;
  private BoardFactory boardFactory;
  private KeyMatrix keyMatrix;
  
  public BankedPort(Mp80BaseMemory memory, BoardFactory boardFactory, KeyMatrix keyMatrix) {
    this(memory, boardFactory, keyMatrix, null);
  }
  
  /**
   * bank1 may be null, which switches read and write to the mirrored decoding.
   */
  public BankedPort(Mp80BaseMemory memory, BoardFactory boardFactory, KeyMatrix keyMatrix, Ppi8255 bank1) {
    this.memory = memory;
    this.boardFactory = boardFactory;
    this.keyMatrix = keyMatrix;
    this.internalBank = new Ppi8255(this, null);
    this.externalBank = bank1;
  }
  
  public final void reset() {
    this.internalBank.reset();
    if (this.externalBank != null)
      this.externalBank.reset(); 
  }
  
  protected final int read(int address) {
    this.memory.addWaitCycle();
    // With an external PPI, only the exact addresses 88 to 90 and 124 to 126 are readable.
    // Everything else reads as 255.
    if (this.externalBank != null) {
      switch (address) {
        case 88:
          return this.externalBank.readPortA();
        case 89:
          return this.externalBank.readPortB();
        case 90:
          return this.externalBank.readPortC();
        case 124:
          return this.internalBank.readPortA();
        case 125:
          return this.internalBank.readPortB();
        case 126:
          return this.internalBank.readPortC();
      } 
      return 255;
    } 
    // Only the low three bits decide here. For example, 124 reads port A, 125 reads port B, and
    // 120 has bit 2 clear and reads 255. Low bits of 3 also read 255.
    if ((address & 0x4) != 0) {
      switch (address & 0x3) {
        case 0:
          return this.internalBank.readPortA();
        case 1:
          return this.internalBank.readPortB();
        case 2:
          return this.internalBank.readPortC();
      } 
      return 255;
    } 
    return 255;
  }
  
  protected final void write(int address, int data) {
    this.memory.addWaitCycle();
    // Unlisted addresses fall out of the switch, so those writes are dropped.
    if (this.externalBank != null) {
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
    } else {
      // Writes to addresses with bit 2 clear are dropped.
      if ((address & 0x4) != 0) {
        switch (address & 0x3) {
          case 0:
            this.internalBank.writePortA(data);
            return;
          case 1:
            this.internalBank.writePortB(data);
            return;
          case 2:
            this.internalBank.writePortC(data);
            return;
          case 3:
            this.internalBank.writeControl(data);
            return;
        } 
        return;
      } 
    } 
  }
  
  public final void update2() {
    this.keyMatrix.reset();
  }
  
  public final void setOffset(int offset) {
  }
  
  public final void setPosition(int position) {
    // The same position goes to both the board factory latch and key matrix port B.
    this.boardFactory.writeLatch(position);
    this.keyMatrix.selectDigit(position);
  }
  
  public final void setAt(int mode, int control) {
    // Only a zero lower control nibble updates port C. The upper nibble is ignored here.
    if ((control & 0xF) == 0)
      this.keyMatrix.writeFlags(mode); 
  }
  
  public final int getX() {
    return this.boardFactory.readBankedInput();
  }
  
  public final int getY() {
    return 0;
  }
}
