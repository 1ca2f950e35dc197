package de.pellerio.mst.libs.framework.mstapp.hilfe;

import de.pellerio.mst.libs.framework.mstapp.ApplicationInfo;

/**
 * Siehe auch {@link AHilfePfade}
 */
public interface IHilfePfade {
	/**
	 * @return Stammverzeichnis auf das alle spezifischen verweisen
	 */
	public abstract String getSystemRoot();

	/**
	 * Forwart weiter zu {@link #getSubsystemVerzeichnis(ApplicationInfo)}
	 * @return siehe auch Sub-Methode
	 */
	public abstract String getSubsystemVerzeichnis();

	/**
	 * @param accelerator
	 * @param subSystem - PSI, TRI, ..., SWFW, ...
	 * @return Spezifische Verzeichnis der Anwendungen. Bsp: [Root]/PETRA/Trickbeta bzw. XXX/PETRA/SWFW
	 */
	public abstract String getSubsystemVerzeichnis(String accelerator, String subSystem);

	/**
	 * Forward auf {@link #getSubsystemVerzeichnis(String, String)}.
	 * 
	 * @param applicationInfo - not null
	 * @return Pfad des Subsystem auf Basis von {@link #getSubsystemVerzeichnis(String, String)}.
	 */
	public abstract String getSubsystemVerzeichnis(ApplicationInfo applicationInfo);

	/**
	 * @return Forwart weiter zu {@link #getDateiPfad(ApplicationInfo)} 
	 */
	public abstract String getDateiPfad();

	/**
	 * @param accelerator
	 * @param subSystem - PSI, TRI, ..., SWFW, ...
	 * @param appName - >SimpleName< der spezifischen Klasse (PETRA III Tricks, bzw. SWFW)
	 * @return Spezifischen Dokumentationsdatei, wobei die Leerzeichen des Namen entfernt werden. 
	 */
	public abstract String getDateiPfad(String accelerator, String subSystem, String appName);

	/**
	 * @param applicationInfo - not null
	 * @return Forward auf {@link #getDateiPfad(String, String, String)}
	 */
	public abstract String getDateiPfad(ApplicationInfo applicationInfo);
}
