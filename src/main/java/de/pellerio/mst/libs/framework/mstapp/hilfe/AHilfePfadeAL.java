package de.pellerio.mst.libs.framework.mstapp.hilfe;

import de.pellerio.mst.libs.framework.mstapp.ApplicationInfo;

/**
 * Abstrahiert die Vorgange, um eine Dokumentation zuordnen zu können. Diese sieht wie folgt aus:
 * <code><pre>
 * Wurzel											W
 * spezifisches Verzeichnis (max. 3 Stufen)			W/W/W
 * spezifisch Datei									W/W/W/[dateiName]
 * </pre></code>
 */
abstract class AHilfePfadeAL extends AHilfePfade {
	/**
	 * Initialisiert die Klasse. Beim ApplicationInfo wird von einer Initialisierung ausgegangen. Ansonsten
	 * werden eventuelle Fehler der Implementierung verschleiert.
	 * 
	 * @param applicationInfo - not null
	 */
	public AHilfePfadeAL(ApplicationInfo applicationInfo) {
		super(applicationInfo);	
	}

	@Override
	public String getSubsystemVerzeichnis(String accelerator, String subSystem) {
		// The result always ends with "/". getSubSystemRoot() must itself end with "/", because
		// nothing is inserted between it and the accelerator.
		return this.getSubSystemRoot() + accelerator + "/" + subSystem + "/";
	}

	@Override
	public String getDateiPfad(String accelerator, String subSystem, String appName) {
		final String dateiName = this.getDateiName(appName);
		// getDateiName() is appended directly after the trailing "/", so it must not start with a
		// separator.
		return this.getSubsystemVerzeichnis(accelerator, subSystem) + dateiName;
	}
	
	abstract String getSubSystemRoot();
	abstract String getDateiName(String appName);
}
