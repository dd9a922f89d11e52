/*
 * Serves as a console for the CRT controller and board factory, with no port decoding. The CRT
 * mode starts at 0 and returns to 0 on update2. setAt sends mode to the controller when the
 * control high nibble is zero, and to the latch when the low nibble is zero. getY ORs the board's
 * mode flags with the controller status.
 */
package hal8999.m80.ports;

import hal8999.core.EmulatorConsole;
import hal8999.m80.machine.BoardFactory;
import hal8999.m80.crt.CrtController;
import hal8999.m80.option.NullOptionBoard;

public final class ModeControlPort implements EmulatorConsole {
  private BoardFactory boardFactory;
  private CrtController controller;

  public ModeControlPort(BoardFactory boardFactory, CrtController crtController) {
    this.boardFactory = boardFactory;
    this.controller = crtController;
    crtController.setMode(0);
  }

  public static EmulatorConsole wrap(NullOptionBoard nullOptionBoard) {
    return nullOptionBoard;
  }

  public final void update2() {
    controller.setMode(0);
  }

  public final void setOffset(int i) {}

  public final void setPosition(int i) {}

  public final void setAt(int mode, int control) {
    if ((control & 0xF0) == 0) {
      controller.setMode(mode);
    }
    if ((control & 0xF) == 0) {
      this.boardFactory.writeLatch(mode);
    }
  }

  public final int getX() {
    return this.boardFactory.readModeInput();
  }

  public final int getY() {
    return this.boardFactory.readModeFlags() | this.controller.getStatusValue();
  }
}
