/*
 * A printer console with a fixed not-connected name; only the public byte constructor logs it,
 * under a PRINTER label.
 */
package hal8999.m80.option;

import hal8999.core.EmulatorConsole;
import hal8999.terminal.AppUtil;

public final class NullPrinterBoard implements EmulatorConsole {

    NullPrinterBoard() {
        super();
    }

    public NullPrinterBoard(byte dummy) {
        super();
        AppUtil.log("PRN", "== PRINTER ==");
    }

    public final String getName2() {
        return "PRN : == NC ==";
    }

}
