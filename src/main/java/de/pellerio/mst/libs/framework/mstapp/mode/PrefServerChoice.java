/*
 * Describes the server choice page with a fixed title and search keywords. Each call to
 * createPrefClientPanel hands the single ServerAnwahlMgr to a new PrefServerChoicePanel.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APreferences;

/**
 * Preference page "Server Anwahl": which servers the application talks to. Its panel is a
 * PrefServerChoicePanel.
 */
public class PrefServerChoice extends APreferences
{
	private static final String TITLE = "Server Anwahl";

	private static final String[] KEYWORDS= {"Server", "Anwahl", "Server Choice"};

	private final ServerAnwahlMgr serverAnwahlMgr;

	public PrefServerChoice(ServerAnwahlMgr serverAnwahlMgr) 
	{
		// Passes a null parent, as PrefOperationMode does, so neither page is built with a parent
		// page.
		super(TITLE, null, KEYWORDS);
		this.serverAnwahlMgr = serverAnwahlMgr;
	}

	@Override
	public APrefClientPanelEinfach createPrefClientPanel(IPrefContainer prefContainer)
	{
		return new PrefServerChoicePanel(prefContainer, serverAnwahlMgr);
	}
}
