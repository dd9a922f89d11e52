package hal8999.panel;

import app.ui.BasePanel;
import app.ui.PanelLayout;

/**
 * Adds nothing to BasePanel and only forwards owner and layout.
 */
public final class MonitorPanel extends BasePanel {

	public MonitorPanel(Emulator owner, PanelLayout layout) {
		super(owner, layout);
	}
}
