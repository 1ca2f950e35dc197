package de.pellerio.mst.libs.framework.mstapp;

import de.pellerio.mst.libs.framework.mstapp.hilfe.HelpMgr;
import de.pellerio.mst.libs.framework.mstapp.ini.DeveloperFileConnectionFactory;
import de.pellerio.mst.libs.framework.mstapp.ini.IDeveloperFileConnection;
import de.pellerio.mst.libs.framework.mstapp.ini.IIniFileObserverRegistrar;
import de.pellerio.mst.libs.framework.mstapp.ini.IIniFileObserver_FileDataIni;
import de.pellerio.mst.libs.framework.mstapp.ini.LocalHome;
import de.pellerio.mst.libs.framework.mstapp.ini.MasterMgrForIniFiles;
import de.pellerio.mst.libs.framework.mstapp.ini.PrefCache;
import de.pellerio.mst.libs.framework.mstapp.ini.SystemIni;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.menu.IPopupMenuMgr;
import de.pellerio.mst.libs.framework.mstapp.menu.PopUpMenuMgr;
import de.pellerio.mst.libs.framework.mstapp.mode.IOpModeObserver;
import de.pellerio.mst.libs.framework.mstapp.mode.IRegisterForCaption;
import de.pellerio.mst.libs.framework.mstapp.mode.IServerAnwahlObserver;
import de.pellerio.mst.libs.framework.mstapp.mode.Maschine;
import de.pellerio.mst.libs.framework.mstapp.mode.MaschineMgr;
import de.pellerio.mst.libs.framework.mstapp.mode.OpMode;
import de.pellerio.mst.libs.framework.mstapp.mode.OpModeKonfiguration;
import de.pellerio.mst.libs.framework.mstapp.mode.OpModeListe;
import de.pellerio.mst.libs.framework.mstapp.mode.OpModeMgr;
import de.pellerio.mst.libs.framework.mstapp.mode.PrefOperationMode;
import de.pellerio.mst.libs.framework.mstapp.mode.PrefServerChoice;
import de.pellerio.mst.libs.framework.mstapp.mode.ServerAnwahl;
import de.pellerio.mst.libs.framework.mstapp.mode.ServerAnwahlListe;
import de.pellerio.mst.libs.framework.mstapp.mode.ServerAnwahlMgr;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefManager;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.PrefGenericParent;
import de.pellerio.mst.libs.framework.mstapp.preferences.implementation.PrefManager;
import de.pellerio.mst.libs.framework.mstapp.security.MstSecurityMgr;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.OPModeACLEntry;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;

/**
 * Der kontext stattet mit allem aus, was MST Anwendungen sonst noch vornehmalich bedürfen.
 * 
 *
 */
public class MstApp {
	

	/**
	 * Mögliche Typen in denen MstApp sich selber auftreten kann.
	 * 
	 *
	 */
	public enum Typ {
		/**
		 * Die Anndungen haben eine Benutzeroberfläche und kommunizieren über interen Aufruf.
		 */
		KONSOLE,
		
		/**
		 * Kein GUI, kommunizieren über das Netz. Artverwandt mit den "Device Servern", die 
		 * Gemeinsamkeit ist vor allem, dass Anfragen über ein Netz erfolgen-
		 * Distributed Computing, wie man es im Übermaß besitzt halt. Reicht aber für die grobe Typisierung
		 */
		SERVER,
		
		/**
		 * Alias Device Server, was ein Spezialfall von SERVER ist
		 */
		DEVICE_MANAGER
	}
	
	
	
	
	/**
	 * Never null once the constructor has run: it starts as KONSOLE, and setTyp rejects null.
	 */
	private Typ typ;
	

	private final Main theMain;
	private final ParamDecoder startParameter;

	private MstFrameMain frameMain;

	private final OpModeMgr opModeMgr;
	private final ServerAnwahlMgr serverAnwahlMgr;
	private final MaschineMgr maschineMgr;
	
	private final IPopupMenuMgr popUpMenuMgr;
	private final IPrefManager preferencesManager;

	private final HelpMgr helpMgr;
	
	
	
	/**
	 * Built in the constructor from the three registrars of the INI file manager that theMain
	 * holds.
	 */
	final public Ini iniFiles;

	final public Protokolle protokolle;
	
	
	
	
	final public class Ini{

		/**
		 * Die Einstellungen des Anwenders.
		 */
		final public IIniFileObserverRegistrar user;
		
		/**
		 * Die Einstellungen im Applikations Verzeichnis
		 */
		final public IIniFileObserverRegistrar application;
		
		/**
		 * Alle globalen nicht anwenderspezifischen Programmeinstellungen
		 */
		final private IIniFileObserverRegistrar system;
		
		
		/**
		 * Keeps the three registrars as given. system stays private and is read only through
		 * getSystemIni().
		 */
		private Ini(
				final IIniFileObserverRegistrar theSystem, 
				final IIniFileObserverRegistrar theApplication,
				final IIniFileObserverRegistrar theUser){
			
			this.system = theSystem;
			this.application = theApplication;
			this.user = theUser;
			
		}
		
		
		
		/**
		 * Registriert den Beobachter bei allen drei INI-Dateien
		 * 
		 * @param fdiObserver
		 */
		private void registerToAll(final IIniFileObserver_FileDataIni fdiObserver){
			
			// The same observer is registered with all three files, in the order system,
			// application, user.
			system.registerIniObserver(fdiObserver);
			application.registerIniObserver(fdiObserver);
			user.registerIniObserver(fdiObserver);

			
		}
		
		
		/**
		 * @return eine dafür besorgte IDeveloperFileConnection, auf Basis des Applikations-Namens.
		 * 
		 * @param rawFileName der Dateiname wird in einer Weise vorraufbereitet, wie es für die Anforderungen der INI 
		 * Klasse der Fall ist (wobei rawFileName nach außen keine Rolle spielt).
		 */
		public final IDeveloperFileConnection createIniFileConnection(final String rawFileName){
			// The connection is tied to the application name from the start parameters, not to any
			// of the three registrars.
			return DeveloperFileConnectionFactory.createIniFileConnection(startParameter.appName, rawFileName);
		}
		
	}
	
	
	
	
	
	final public class Protokolle{
		
		final private static String SRV_NAME = "Protokol";
		final public VerzeichnisPfade verzeichnisPfade;
		
		
		private Protokolle(final String appName){
			verzeichnisPfade = new VerzeichnisPfade(appName);
		}
		
		
		final public class VerzeichnisPfade{
			
			final public String lokalesVerz;
				
			
			private VerzeichnisPfade(final String appName){
				// The path is formed from SRV_NAME and the application name of the start
				// parameters. Creating the parent directories is tried right away, whatever
				// kannInsLokaleVerzeichnisSchreiben reports later.
				this.lokalesVerz = LocalHome.calcLocalDirectory(SRV_NAME, startParameter.appName);
				LocalHome.tryToCreateAllParentDirs(lokalesVerz);
			}
			

			public boolean kannInsLokaleVerzeichnisSchreiben(){
				// Evaluated anew on each call, so it follows changes to the local home setting
				// made after construction.
				return (!LocalHome.noLocalHomeWanted());
			}
			
		}

		
	}
	
	
	
	
	
	/**
	 * Each member reads the start parameters or the system INI at call time; nothing is cached
	 * here.
	 */
	final public class TineAnbindung{
		
		/**
		 * @return das Tine Datenbank Verzeichnis aus den Startparametern
		 * 
		 * @deprecated
		 */
		@Deprecated
		final public String getDatabaseVerzeichnis(){
			return startParameter.getTineDBVerz();
		}
		
		@Deprecated 
		final public int getDebugLevel(){
			return startParameter.getTineDebugLevel();
		}
		
		@Deprecated 
		final public void setDebugLevel(final int tineDebugLevel){
			// Writes into the shared ParamDecoder, so the new level is also seen through
			// getStartParameter().
			startParameter.setTineDebugLevel(tineDebugLevel);
		}
		
	 	@Deprecated 
	 	final public String getNameServerAddress(){
	 		// Comes from the system INI. With invalid INI content this reads from the new
	 		// SystemIni that getSystemIni() falls back to.
	 		return MstApp.this.getSystemIni().getTine_Name_Server_Address();
	 	}

	 	@Deprecated 
	 	final public String getNameServerBackupAddress(){
	 		return MstApp.this.getSystemIni().getTine_Name_Server_Backup_Address();
	 	}
	 	
	}
	
	
	
	
	
	
	
	@Deprecated
	final public TineAnbindung tine; 

	
	
	
	
	/**
	 * Fehlermeldung des Konstruktors, weil er bei Fabrikaten, die auf Basis von Exceptions hantieren
	 * keine Ausnahme werfen kann. Für irgendeine Meldung, was bei der Erstellung eben klemmte.
	 */
	private String creationSuccess;
	
	


	
	/**
	 *  Erstellt den Kontext für MstApps
	 */
	public MstApp(
			final Main theMain, 
			final ParamDecoder startParameter)
	{
		
		super();
		
		this.theMain  = theMain;
		this.startParameter = startParameter;
		
		
		// Set first, so the type is defined before anything else in the constructor runs.
		setTyp(Typ.KONSOLE);
		
		
		
		// Access entry for the current user, host and application. The operation mode
		// configuration below is built from it.
		OPModeACLEntry aclEntry = OPModeACLEntry.getOPModeACLEntry(
				MstSecurityMgr.USER, 
				MstSecurityMgr.HOSTNAME, 
				Main.getAppName());
		Logger.SWFW.info(aclEntry.toLoggerInfo());
		
		opModeMgr = new OpModeMgr(OpModeKonfiguration.createKonfiguration(aclEntry));
		
		// Takes the operation mode manager, so it must be created after it.
		serverAnwahlMgr = new ServerAnwahlMgr(opModeMgr, opModeMgr.getOpModeKonfiguration());
		maschineMgr = startParameter.getMaschineMgr();

		
		

		MasterMgrForIniFiles fileMgr = theMain.getMasterMgrForIniFiles();
		// Must exist before registerToAll below. The preference manager also uses this file
		// manager.
		iniFiles = new Ini(fileMgr.getSystemRegistrar(), fileMgr.getApplicationRegistrar(), fileMgr.getUserRegistrar()); 
		
		/*
		 * Der Maschinen Manager beobachtet alle lokal bekannten INI-Files.
		 */
		iniFiles.registerToAll(maschineMgr);
		
		
		
		
		// Creating this already tries to create the local directories under the application name.
		protokolle = new Protokolle(startParameter.appName);
		tine = new TineAnbindung();
		helpMgr = new HelpMgr(Main.getApplicationInfo());
		popUpMenuMgr = new PopUpMenuMgr();
	
		// Last step, because it uses the server choice and operation mode managers, which must
		// already be assigned.
		preferencesManager = createAndInitPrefManager(fileMgr);
		
	}
	
	
	/**
	 * Erzeugt den PrefManager für diesen Kontext
	 * @return
	 */
	private PrefManager createAndInitPrefManager(MasterMgrForIniFiles fileMgr){
		
		// The context is handed over while its constructor is still running.
		// getPreferencesManager() returns null until this method has returned.
		final PrefManager pm = new PrefManager(this, fileMgr.getPrefStorage());
		
		final String title = "Speichern/Laden von Einstellungen";
		final String kommentar = "Hier können Intialisierungen geladen oder abgespeichert werden, "
					+ "soweit das vom Programm vorgesehen ist.";
		
		final IPreferences einstellungen = new PrefGenericParent(title, kommentar);
		
		
		// Registration order is server choice, operation mode, the generic parent, then the cache.
		// doPrefInit runs on the parent before the cache built from that same parent is
		// registered.
		pm.register(new PrefServerChoice(getServerAnwahlMgr()));
		pm.register(new PrefOperationMode(getServerAnwahlMgr(), getOpModeMgr()));
		pm.register(einstellungen);
		fileMgr.doPrefInit(pm, einstellungen);
		
		pm.register(new PrefCache(einstellungen));
		
		return pm;
		
	}

	
	
	
	/**
	 * @return Das verkrüppelte Frame des Kontext
	 */
	@Deprecated
	public final MstFrameMain getFrameMain(){
		return frameMain;
	}
	

	
	
	
	
	/**
	 * @return Die Parameter des Aufrufs
	 */
	final public ParamDecoder getStartParameter(){
		return startParameter;
	}
	
	
	/**
	 * @return Die Ws aus der das Programm gestartet wurde.
	 */
	final public Main getTheMain(){
		return theMain;
	}
	

	final public OpModeMgr getOpModeMgr(){
		return opModeMgr;
	}
	final ServerAnwahlMgr getServerAnwahlMgr(){
		return serverAnwahlMgr;
	}
	
	
	/**
	 * @return die System INI, bei ungültigem Inhalt eine leere SystemIni
	 */
	final SystemIni getSystemIni(){
		// Any content that is not a SystemIni, null included, is logged as an error and replaced
		// by a new SystemIni, so callers never get null.
		final Object systemIniAsObject = iniFiles.system.getContentRoot();
		if(systemIniAsObject instanceof SystemIni){
			return (SystemIni)systemIniAsObject;
		}
		Logger.SWFW.error("Can not get valid SystemIni", new IllegalArgumentException());
		return new SystemIni();
	}
	
	
	
	
	// Operation Mode Anwahl Methoden anbinden Start
	
	final public void registerForOpModesCaption(final JLabel label){
		registerForCaption(getOpModeMgr(), label);
	}

	final public void registerForOpModesCaption(final AbstractButton menuItemOrButtonOrEtc){
		registerForCaption(getOpModeMgr(), menuItemOrButtonOrEtc);
	}

	
	
	/**
	 * Takes any Object, so the same call removes both label and button registrations.
	 */
	final public void deregisterForOpModesCaption(final Object object){
		deregisterForCaption(getOpModeMgr(), object);
	}
	
	/**
	 * Dieses Object wird registriert um einen Wert zu übergeben.
	 * Erst beim deregistrieren wird ein Wert mitgegeben.
	 * 
	 * Es gibt einen Wert, wenn eine Invokation widersprochen hat.
	 * Dann musste dem original Anforderer aber auch allen anderen Beteiligten
	 * egal welcher mitgeteilt werden, dass sie bitte ihre Selection
	 * rückgängig machen mögen.
	 * 
	 * Daher auch bei RegisterForVisibility.
	 * 
	 * Kann (nun: Derzeit) aber für keine Enabled Geschichten sein bei einem Widerspruch
	 * nur eine Statusmeldung möglich ist.
	 * 
	 * 
	 * @param component
	 * @param enabledFallsInListe
	 */
	final public void registerForOpModesEnablement(final Component component, final OpModeListe enabledFallsInListe){
		getOpModeMgr().registerForEnablement(component, enabledFallsInListe);
	}
	
	
	
	final public void deregisterForOpModesEnablement(final Component component){
		getOpModeMgr().deregisterForEnablement(component);
	}

	final public void registerForOpModesVisibility(final Component component, final OpModeListe visibleFallsInListe){
		getOpModeMgr().registerForVisibility(component, visibleFallsInListe);
	}
	
	
	
	final public void deregisterForOpModesVisibility(final Component component){
		getOpModeMgr().deregisterForVisibility(component);
	}
	
	// Operation Mode Anwahl Methoden anbinden End

	
	
	
	
	
	
	// Server Anwahl Methoden anbinden Start
	
	final public void registerForServerAnwahlCaption(final JLabel label){
		registerForCaption(getServerAnwahlMgr(), label);
	}

	final public void registerForServerAnwahlCaption(final AbstractButton menuItemOrButtonOrEtc){
		registerForCaption(getServerAnwahlMgr(), menuItemOrButtonOrEtc);
	}

	
	
	final public void deregisterForServerAnwahlCaption(final Object object){
		deregisterForCaption(getServerAnwahlMgr(), object);
	}
	
	
	// Server Anwahl Methoden anbinden End

	
	
	
	
	// Operation Mode Einstell Methoden anbinden Start

	/**
	 * Setzt den Operation Mode mit leerem Begleittext.
	 * 
	 * @param opMode
	 */
	final public void setOpMode(final OpMode opMode){
		// Always passes an empty accompanying text.
		getOpModeMgr().setOpMode(opMode, "");
	}
	
	
	
	/**
	 * @return aktuellen OP-Mode der laufenden Maschine
	 */
	final public OpMode getOpMode(){
		return getOpModeMgr().getOpMode();
	}
	
	// Operation Mode Einstell Methoden anbinden Ende

	// Server Anwahl Einstell Methoden anbinden Start

	/**
	 * @return aktuell ausgewählte Serveranwahl der laufenden Maschine
	 */
	final public ServerAnwahl getServerAnwahl(){
		return getServerAnwahlMgr().getAnwahl();
	}
	
	// Server Anwahl Einstell Methoden anbinden Ende
	



	// Maschine Anbindung/Einstell Methoden Start
	
	final public MaschineMgr getMaschineMgr(){
		return maschineMgr;
	}
	final public Maschine[] getMaschinenAlle(){
		return getMaschineMgr().getMaschinenAlle();
	}
	final public Maschine getMaschine(){
		return getMaschineMgr().getMaschine();
	}
	final public void setMaschine(Maschine maschine){
		getMaschineMgr().setMaschine(maschine);
	}
	final public boolean isValidMaschineNr(int maschineNr){
		return getMaschineMgr().isValidMaschineNr(maschineNr);
	}
	final public Maschine getMaschineByNr(int maschineNr){
		return getMaschineMgr().getMaschineByNr(maschineNr);
	}

	
	// Maschine Anbindung/Einstell Methoden Ende
	


	
	final void initAndRegisterOptionMenu(
			final JMenu jMenuOptions,
			final IOpModeObserver opModeObserver,
			final IServerAnwahlObserver anwahlObserver){

		// Overwrites any text the menu had. The operation mode, server choice, INI file and local
		// home parts are then handed this same menu one after another.
		jMenuOptions.setText("Optionen");
		getOpModeMgr().initAndRegisterOptionMenu(jMenuOptions, 0, opModeObserver);
		getServerAnwahlMgr().initAndRegisterServerAnwahlMenu(jMenuOptions, 0, anwahlObserver);
		getTheMain().getMasterMgrForIniFiles().initAndRegisterJMenuForIniFiles(jMenuOptions);
		LocalHome.initAndRegisterJMenuForAllowLocalHome(jMenuOptions);
		
	}
	
	
	
	// Methoden des Hilfesystems
	
	
	
	final void initHelpMenu(final JMenu menuHelp){
		getHelpMgr().initHelpMenu(menuHelp);
	}
	
	
	public HelpMgr getHelpMgr(){
		return helpMgr;
	}

	
	// Ende der Methoden des Hilfesystems
	

	
	
	
	/**
	 * @param creationSuccess Meldung darüber, ob bei der Erstellung alles geklappt hat.
	 */
	final void setCreationSuccess(final String creationSuccess){
		// Null until set; the constructor itself never sets it.
		this.creationSuccess=creationSuccess;
	}
	final String getCreationSuccess(){
		return creationSuccess;
	}
	

	
	
	
	
	/**
	 * Registriert ab jetzt auch das übergebene Menü für dieses Fenster. Muss wieder deregistriert werden
	 * 
	 * @param forCaption
	 * @param menuItemOrButtonOrEtc
	 * 
	 * @see IRegisterForCaption
	 */
	private final void registerForCaption(final IRegisterForCaption forCaption, final AbstractButton menuItemOrButtonOrEtc){
		forCaption.registerForCaption(menuItemOrButtonOrEtc);
	}
	
	
	
	private final void registerForCaption(final IRegisterForCaption forCaption, final JLabel label){
		forCaption.registerForCaption(label);
	}
	
	
	
	private final void deregisterForCaption(final IRegisterForCaption forCaption, final Object object){
		forCaption.deregisterForCaption(object);
	}
	
	
	
	/**
	 * @param componentAndSubComponents
	 */
	public void registerForServerAnwahlBackcolor(final JComponent componentAndSubComponents) {
		
		final JComponent component = componentAndSubComponents;
		
		// Depth first: the component itself is registered, then every child that is a JComponent.
		// Plain AWT children and everything beneath them are skipped.
		getServerAnwahlMgr().registerForServerAnwahlColor(component);
		
		final Component[] components = component.getComponents();
		
		for(int i=0; i<components.length; i++){
			if(components[i] instanceof JComponent){
				registerForServerAnwahlBackcolor((JComponent)components[i]);
			}
		}
		
	}
	
	
	
	
	/**
	 * @param componentAndSubComponents
	 */
	public void deregisterForServerAnwahlBackcolor(final JComponent componentAndSubComponents) {
		
		final JComponent component = componentAndSubComponents;
		
		// Mirrors registerForServerAnwahlBackcolor by walking the current child tree. Children
		// added since registering are deregistered too; children removed since then are not
		// reached.
		getServerAnwahlMgr().deregisterForServerAnwahlColor(component);
		
		final Component[] components = component.getComponents();
		
		for(int i=0; i<components.length; i++){
			if(components[i] instanceof JComponent){
				deregisterForServerAnwahlBackcolor((JComponent)components[i]);
			}
		}

		
	}
	
	
	
	/**
	 * Implementations gerecht_ formale Anpassung
	 * 
	 * @param implAnwahlen
	 */
	public void setImplServerAnwahlen(final ServerAnwahlListe implAnwahlen) {
		getServerAnwahlMgr().setImplAnwahlen(implAnwahlen);
	}
	

	
	/**
	 * Implementations gerecht_ formale Anpassung
	 * 
	 * @param opModeListe
	 */
	public void setImplOpModes(OpModeListe opModeListe) {
		getServerAnwahlMgr().setImplOpModes(opModeListe);
	}
	

	
	/**
	 * @return Der spezielle Typ
	 * 
	 * @see #setTyp(de.pellerio.mst.libs.framework.mstapp.MstApp.Typ)
	 */
	public final Typ getTyp(){
		return typ;
	}
	

	
	public final void setTyp(final Typ typ){
		// Checked before assignment so null never reaches the field, and getTyp never returns
		// null.
		if(typ == null){
			throw new NullPointerException("Der Typ darf nicht null sein.");
		}
		this.typ=typ;
	}
	
	
	
	/**
	 * 
	 * @return Der Manager für Popup Menüs
	 */
	public IPopupMenuMgr getPopUpMenuMgr() {
		return popUpMenuMgr;
	}


	

	
	public IPrefManager getPreferencesManager() {
		return preferencesManager;
	}

	
	
}
