package de.pellerio.mst.libs.framework.mstapp.mode;

import java.util.List;

public interface IMaschineGuessBestSettingObserver {

	/**
	 * @param maschine die geratene Maschine
	 * @param erlaubteMaschinen die geratenen erlaubten Maschinen; die Liste darf veraendert werden.
	 */
	public void onNewGuess(Maschine maschine, List<Maschine> erlaubteMaschinen);

}
