/*
 * Builds and owns the four ini file managers: system, application, user and user preferences. Each
 * wraps an IniFileIOMgr inside an IniFileUIMgr, and all of them report through one shared message
 * receiver. The user-preference IO manager is also handed to PrefStorage, so that storage and its
 * registrar work on the same file. Callers take observer registrars from here, attach a settings
 * submenu, read all files in a fixed order and register preference pages.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.messages.ISetMessage;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;
import de.pellerio.mst.libs.framework.mstapp.preferences.implementation.PrefManager;

import javax.swing.JMenu;

public class MasterMgrForIniFiles {
	
	private static final String MENUOPTIONS_NULL = "The menuOptions may not be null.";
	private static final String BAD_INIT_JMENU_STATE = "You tried to initAndRegisterAppKonfig after it already has been initialised.";
	private static final String MENU_SETTINGS_TEXT = "Einstellungen";
	private final ISetMessage messageRcv;
	private final IniFileUIMgr iniFileUIMgrSystem;
	private final IniFileUIMgr iniFileUIMgrApplication;
	private final IniFileUIMgr iniFileUIMgrUser;
	private final IniFileUIMgr iniFileUIMgrUserPref;
	
	private final PrefStorage prefStorage;
	
	private boolean aMenuWasInitialised=false;

	/**
	 * Both arguments are checked before any manager is built; a null raises NullPointerException
	 * right away.
	 */
	public MasterMgrForIniFiles(final String appName, final ISetMessage messageReceiver)
	{
		super();
		
		if(appName==null)
			throw new NullPointerException("The appName may not be null.");
		if(messageReceiver==null)
			throw new NullPointerException("ISetMessage may not be null.");
		
		messageRcv=messageReceiver;

		iniFileUIMgrSystem = createFileUIMgr(new BaseDataForSystem());
		iniFileUIMgrApplication = createFileUIMgr(new BaseDataForAnApplication(appName));
		iniFileUIMgrUser = createFileUIMgr(new BaseDataForTheUser(appName));
		
		// Built directly rather than through createFileUIMgr, so that the same IO manager can go
		// to both PrefStorage and the UI manager.
		IniFileIOMgr iniFileIOMgrUserPref=new IniFileIOMgr(new BaseDataForTheUserPreferences(appName),messageReceiver);
		prefStorage=new PrefStorage(appName, iniFileIOMgrUserPref);

		iniFileUIMgrUserPref=new IniFileUIMgr(iniFileIOMgrUserPref);
	}
	
	public final IIniFileObserverRegistrar getSystemRegistrar()
	{
		return iniFileUIMgrSystem;
	}

	public final IIniFileObserverRegistrar getApplicationRegistrar()
	{
		return iniFileUIMgrApplication;
	}

	public final IIniFileObserverRegistrar getUserRegistrar()
	{
		return iniFileUIMgrUser;
	}

	public final IIniFileObserverRegistrar getUserPrefRegistrar()
	{
		return iniFileUIMgrUserPref;
	}

	public final PrefStorage getPrefStorage()
	{
		return prefStorage;
	}
	
	public final void initAndRegisterJMenuForIniFiles(JMenu menuOptions)
	{
		if(aMenuWasInitialised)
			throw new IllegalStateException(BAD_INIT_JMENU_STATE);
		// The submenu lists the user, application and system entries in that order; the
		// user-preference file gets no menu entry here.
		if(menuOptions==null)
			throw new NullPointerException(MENUOPTIONS_NULL);
		
		JMenu menuSettings = new JMenu(MENU_SETTINGS_TEXT);
		menuOptions.add(menuSettings);
		
		iniFileUIMgrUser.initAndRegisterJMenu(menuSettings);
		iniFileUIMgrApplication.initAndRegisterJMenu(menuSettings);
		iniFileUIMgrSystem.initAndRegisterJMenu(menuSettings);
	}
	
	/**
	 * Reads system, application, user and then user-preference files, so broader settings are
	 * loaded before narrower ones.
	 */
	public void readAll()
	{
		getIniFileUIMgrSystem().read();
		getIniFileUIMgrApplication().read();
		getIniFileUIMgrUser().read();
		getIniFileUIMgrUserPref().read();
	}

	/**
	 * Registers one preference page for each of the application, user and system files under the
	 * given parent; the user-preference file gets none.
	 */
	public void doPrefInit(PrefManager pm, IPreferences einstellungen)
	{
		pm.register(new PrefIniDateien(einstellungen, iniFileUIMgrApplication.getIniFileIOMgr()));
		pm.register(new PrefIniDateien(einstellungen, iniFileUIMgrUser.getIniFileIOMgr()));
		pm.register(new PrefIniDateien(einstellungen, iniFileUIMgrSystem.getIniFileIOMgr()));
	}

	//------------------------------------------------------------------------------------------------------------------------

	private final IniFileUIMgr createFileUIMgr(final ABaseDataOfMstIni baseData)
	{
		final IniFileIOMgr iniFileIOMgr = new IniFileIOMgr
		(
			baseData, 
			messageRcv
		);
		return new IniFileUIMgr(iniFileIOMgr);
	}

	private final IniFileUIMgr getIniFileUIMgrSystem() {
		return iniFileUIMgrSystem;
	}

	private final IniFileUIMgr getIniFileUIMgrApplication() {
		return iniFileUIMgrApplication;
	}
	
	private final IniFileUIMgr getIniFileUIMgrUser() {
		return iniFileUIMgrUser;
	}

	private final IniFileUIMgr getIniFileUIMgrUserPref() {
		return iniFileUIMgrUserPref;
	}

	//------------------------------------------------------------------------------------------------------------------------
	
}
