/*
 * Maps one supplied PPI onto addresses 88 to 91. Reads of 88 to 90 return ports A to C, and writes
 * to 88 to 91 also reach the control register. Any other read gives 255, and other writes are
 * dropped. Every access first adds a memory wait cycle.
 */
package hal8999.m80.ports;

import hal8999.chip.ppi.Ppi8255;
import hal8999.m80.memory.Mp80BaseMemory;

public final class SimplePort extends PortBase {
  private Mp80BaseMemory memory;
  private Ppi8255 bank;
  
  public SimplePort(Mp80BaseMemory memory, Ppi8255 bank) {
    this.memory = memory;
    this.bank = bank;
  }
  
  public final void reset() {
    this.bank.reset();
  }
  
  protected final int read(int address) {
    this.memory.addWaitCycle();
    switch (address) {
      case 88:
        return this.bank.readPortA();
      case 89:
        return this.bank.readPortB();
      case 90:
        return this.bank.readPortC();
    } 
    return 255;
  }
  
  protected final void write(int address, int data) {
    this.memory.addWaitCycle();
    switch (address) {
      case 88:
        this.bank.writePortA(data);
        return;
      case 89:
        this.bank.writePortB(data);
        return;
      case 90:
        this.bank.writePortC(data);
        return;
      case 91:
        this.bank.writeControl(data);
        return;
    } 
  }
}
