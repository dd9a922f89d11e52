package hal8999.panel;

import app.ui.BasePanel;
import app.ui.PanelLayout;

/**
 * Adds nothing to BasePanel and only forwards machine and layout.
 */
public final class MonitorPanel extends BasePanel {

	public MonitorPanel(Emulator machine, PanelLayout layout) {
		super(machine, layout);
	}
}
