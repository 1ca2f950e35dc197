package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APreferences;

/**
 * Preference page of one ini file (system, application or user), titled by the file's name. Its
 * panel is a PrefIniDateienPanel.
 */
public class PrefIniDateien extends APreferences
{
	private static final String[] KEYWORDS= {"Ini", "Initialisierung", "Einstellungen"};

	private final IniFileIOMgr iniFileIOMgr;

	public PrefIniDateien(IPreferences parent, IniFileIOMgr iniFileIOMgr) 
	{
		super(iniFileIOMgr.getName(), parent, KEYWORDS);
		this.iniFileIOMgr = iniFileIOMgr;
	}

	@Override
	public APrefClientPanelEinfach createPrefClientPanel(IPrefContainer prefContainer)
	{
		return new PrefIniDateienPanel(prefContainer, iniFileIOMgr);
	}
}
