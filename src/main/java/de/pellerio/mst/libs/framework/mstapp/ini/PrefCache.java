/*
 * Preference page titled "Cache Einstellungen" under a given parent, found by the keywords "Cache"
 * and "Puffer". Its client panel is a PrefCachePanel built for the requesting container.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APreferences;

public class PrefCache extends APreferences
{
	private static final String TITLE = "Cache Einstellungen";
	
	private static final String[] KEYWORDS= {"Cache", "Puffer"};
	

	public PrefCache(IPreferences parent) 
	{
		super(TITLE, parent, KEYWORDS);
	}

	@Override
	public APrefClientPanelEinfach createPrefClientPanel(IPrefContainer prefContainer)
	{
		return new PrefCachePanel(prefContainer);
	}
}
