/*
 * An EmulatorConsole that only reports a fixed not-connected name; create() goes through the
 * private constructor, which logs the board.
 */
package hal8999.m80.option;

import hal8999.core.EmulatorConsole;
import hal8999.terminal.AppUtil;

public final class NullOptionBoard implements EmulatorConsole {

    public static final NullOptionBoard create() {
        return new NullOptionBoard((byte) 0);
    }

    NullOptionBoard() {
        super();
    }

    private NullOptionBoard(byte dummy) {
        super();
        AppUtil.log("OPT", "== Null Board ==");
    }

    public final String getName2() {
        return "OPT : == NC ==";
    }

}
