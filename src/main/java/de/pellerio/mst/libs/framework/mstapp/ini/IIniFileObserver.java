package de.pellerio.mst.libs.framework.mstapp.ini;

/**
 * Beobachter einer Ini Datei.
 */
public interface IIniFileObserver {

	/**
	 * @return der Inhalt, mit dem eine noch leere Ini Datei belegt wird, oder null.
	 */
	public Object getDefaultIniBaumRoot();

	/**
	 * Eine neue Ini ist gelesen worden.
	 * 
	 * @param iniBaumRoot der Inhalt der Datei, kann null sein.
	 */
	public void onNewIniAvailable(Object iniBaumRoot);

	/**
	 * @return der zu exportierende Inhalt, oder null, wenn nichts exportiert werden soll.
	 */
	public Object onPrepareForExport();

}
