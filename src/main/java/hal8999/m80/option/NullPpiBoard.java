/*
 * A PPI console with a fixed not-connected name; only the public byte constructor logs it.
 */
package hal8999.m80.option;

import hal8999.core.EmulatorConsole;
import hal8999.terminal.AppUtil;

public final class NullPpiBoard implements EmulatorConsole {
    
    NullPpiBoard() {
        super();
    }

    public NullPpiBoard(byte dummy) {
        super();
        AppUtil.log("PPI", "== Null Board ==");
    }
    
    public final String getName2() {
        return "PPI : == NC ==";
    }    

}
