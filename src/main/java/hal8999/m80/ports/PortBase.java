/*
 * Gives each port a public sound chip and buffer field, and requires a reset.
 */
package hal8999.m80.ports;

import hal8999.core.SoundChip;
import hal8999.chip.base.Bus;
import hal8999.m80.option.NullPpiBoard;

public abstract class PortBase extends Bus {
  public SoundChip soundChip;
  public NullPpiBoard buffer;
  
  public abstract void reset();
}
