package de.pellerio.mst.libs.framework.mstapp.ini;

/**
 * Hier melden sich die Beobachter einer Ini Datei an und ab.
 */
public interface IIniFileObserverRegistrar {

	public void registerIniObserver(IIniFileObserver observer);

	public boolean deregisterIniObserver(IIniFileObserver observer);

	/**
	 * @return der aktuelle Inhalt der Ini Datei.
	 */
	public Object getContentRoot();

}
