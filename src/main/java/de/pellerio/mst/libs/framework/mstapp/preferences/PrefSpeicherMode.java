package de.pellerio.mst.libs.framework.mstapp.preferences;

/**
 * Modus fuer die Speicherung von Einstellungen.
 */
public enum PrefSpeicherMode
{
	/**
	 * Es werden Werte nur zur Laufzeit vorgehalten. Default.
	 */
	MEMORYONLY,
	/**
	 * Die Werte werden lokal fuer die Applikation gespeichert.
	 */
	APPLOCAL;
	/**
	 * get_default() returns this. APPLOCAL has to be chosen explicitly by a client.
	 */
	private static final PrefSpeicherMode defaultMode = MEMORYONLY;

	/**
	 * @return MEMORYONLY
	 */
	public static final PrefSpeicherMode get_default()
	{
		return defaultMode;
	}
}
