/*
 * Describes the operation mode page with a fixed title and search keywords. Each call to
 * createPrefClientPanel builds a new PrefOperationModePanel that shares the two managers given to
 * the constructor.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APreferences;

/**
 * Preference page "Betriebsart": the operation mode, protected by a password. Its panel is a
 * PrefOperationModePanel.
 */
public class PrefOperationMode extends APreferences
{
	private static final String TITLE = "Betriebsart";

	private static final String[] KEYWORDS= {"Betriebsart", "Operation Mode", "OpMode"};

	private final ServerAnwahlMgr serverAnwahlMgr;
	private final OpModeMgr opModeMgr;

	public PrefOperationMode(ServerAnwahlMgr serverAnwahlMgr, OpModeMgr opModeMgr) 
	{
		// Passes a null parent, unlike PrefIniDateien, which gets one from its caller.
		super(TITLE, null, KEYWORDS);
		this.serverAnwahlMgr = serverAnwahlMgr;
		this.opModeMgr = opModeMgr;
	}

	@Override
	public APrefClientPanelEinfach createPrefClientPanel(IPrefContainer prefContainer)
	{
		// The panel takes the managers in the reverse order of this constructor.
		return new PrefOperationModePanel(prefContainer, opModeMgr, serverAnwahlMgr);
	}
}
