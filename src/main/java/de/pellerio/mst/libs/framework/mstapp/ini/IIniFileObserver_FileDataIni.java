package de.pellerio.mst.libs.framework.mstapp.ini;

/**
 * Beobachter der Datei-Daten (FileDataIni) einer Ini Datei statt ihres Inhalts.
 */
public interface IIniFileObserver_FileDataIni extends IIniFileObserver {

	public void onNewIniAvailable(FileDataIni fileDataIni);

	public void onPrepareForExport(FileDataIni fileDataIni);

}
