package de.pellerio.mst.libs.framework.mstapp.hilfe;

import de.pellerio.mst.libs.framework.mstapp.ApplicationInfo;

/**
 * Gibt eine Methode vor, um die relevanten Problem zu kapseln. Enthaltene Pfade zeigen relative 
 * Pfadangaben, die erst im Zusammenspiel mit einer Wurzel ein existierendes Verzeichnis bzw. Datei 
 * zeigen. Die Methode ist solange gültig, wie auch das {@link ApplicationInfo} gültig ist.<br>
 * Enthalten sind daher folgende Pfade:<br>
 * 		- spezifische Systemwurzel<br>
 * 		- Ort der spezifischen Dokumentationsdatei<br>
 * <b>Sie schuldig, Ihre vorgaben zu überprüfen, da diese immer als gültig angenommen werden!</b><br>
 */
public abstract class AHilfePfade implements IHilfePfade {
	public final ApplicationInfo applicationInfo;

	/**
	 * Initialisiert die Klasse. Beim ApplicationInfo wird von einer Initialisierung ausgegangen. Ansonsten
	 * werden eventuelle Fehler der Implementierung verschleiert.
	 * 
	 * @param applicationInfo - not null
	 */
	public AHilfePfade(ApplicationInfo applicationInfo) {
		if (null == applicationInfo) {
			final String msg = "Das applicationInfo darf nicht null sein.";
			throw new NullPointerException(msg);
		}

		this.applicationInfo = applicationInfo;
	}

	/**
	 * Final, and reads accelerator and subsystem from the argument rather than from the stored
	 * field. Subclasses can only change the two-string overload.
	 */
	@Override
	public final String getSubsystemVerzeichnis(ApplicationInfo applicationInfo) {
		final String accelerator = applicationInfo.getInfo(ApplicationInfo.TYPE.ACCELERATOR);
		final String subSystem = applicationInfo.getInfo(ApplicationInfo.TYPE.SUBSYSTEM);
		return this.getSubsystemVerzeichnis(accelerator, subSystem);
	}
	
	@Override
	public final String getDateiPfad(ApplicationInfo applicationInfo) {
		final String accelerator = applicationInfo.getInfo(ApplicationInfo.TYPE.ACCELERATOR);
		final String subSystem = applicationInfo.getInfo(ApplicationInfo.TYPE.SUBSYSTEM);
		final String appName = applicationInfo.getAppName();
		 
		return this.getDateiPfad(accelerator, subSystem, appName);
	}
	
	/**
	 * The no-argument forms always use the ApplicationInfo given to the constructor.
	 */
	@Override
	public String getDateiPfad() {
		return this.getDateiPfad(applicationInfo);
	}

	@Override
	public String getSubsystemVerzeichnis() {
		return this.getSubsystemVerzeichnis(applicationInfo);
	}


	/**
	 * Removes only plain spaces, not tabs. "PETRA III Tricks" becomes "PETRAIIITricks". A null
	 * name throws NullPointerException.
	 */
	public static final String cleanAppname(String appName) {
		return appName.replace(" ", "");
	}

	
}
