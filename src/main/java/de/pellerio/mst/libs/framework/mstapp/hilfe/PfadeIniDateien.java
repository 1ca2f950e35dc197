package de.pellerio.mst.libs.framework.mstapp.hilfe;

import de.pellerio.mst.libs.framework.mstapp.ApplicationInfo;
import de.pellerio.mst.libs.framework.mstapp.ini.WebHome;

class PfadeIniDateien extends AHilfePfade {
	/**
	 * Evaluated once when the class loads, from WebHome's base address.
	 */
	private static final String ROOT = WebHome.getHttp_Base_Address() + "IniDaten" + "/";

	/**
	 * Initialisiert die Klasse. Beim ApplicationInfo wird von einer Initialisierung ausgegangen. Ansonsten
	 * werden eventuelle Fehler der Implementierung verschleiert.
	 * 
	 * @param applicationInfo - not null
	 */
	public PfadeIniDateien(ApplicationInfo applicationInfo) {
		super(applicationInfo);	
	}

	@Override
	public String getDateiPfad(String accelerator, String subSystem, String appName) {
		final String cleanAppname = cleanAppname(appName);
		// Example: "My App" gives ROOT + "MyApp/MyApp.xml".
		return this.getSubsystemVerzeichnis(accelerator, subSystem) + cleanAppname + "/" + cleanAppname + ".xml"; 
	}
	
	@Override
	public String getSubsystemVerzeichnis(String accelerator, String subSystem) {
		// Accelerator and subsystem are ignored; the subsystem directory is always the root.
		return getSystemRoot();
	}

	@Override
	public String getSystemRoot() {
		return ROOT;
	}

}
