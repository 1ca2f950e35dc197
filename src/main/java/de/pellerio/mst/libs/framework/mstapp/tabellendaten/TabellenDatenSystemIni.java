package de.pellerio.mst.libs.framework.mstapp.tabellendaten;

import de.pellerio.mst.libs.framework.mstapp.ini.IIniFileObserver;

/**
 * Tabellen Daten dieser Anwendung.
 */
public class TabellenDatenSystemIni implements IIniFileObserver {

	/**
	 * Es gibt keinen Default Wurzelknoten.
	 * 
	 * @return immer <code>null</code>.
	 * @see de.pellerio.mst.libs.framework.mstapp.ini.IIniFileObserver#getDefaultIniBaumRoot()
	 */
	@Override
	public Object getDefaultIniBaumRoot() {
		// Returns null: there is no default ini tree for system table data.
		return null;
	}

	/**
	 * Tut nichts.
	 * 
	 * @param iniBaumRoot
	 *            wird ignoriert.
	 * @see de.pellerio.mst.libs.framework.mstapp.ini.IIniFileObserver#onNewIniAvailable(Object)
	 */
	@Override
	public void onNewIniAvailable(final Object iniBaumRoot) {
	}

	/**
	 * Equals.
	 * 
	 * @param tabellenDatenSystemIni
	 *            Tabellendaten der Systemdaten.
	 * 
	 * @return <code>true</code>
	 */
	public boolean inSeinenWertenGleich(final TabellenDatenSystemIni //
	tabellenDatenSystemIni) //
	{
		// The class holds no state, so every argument counts as equal, including null.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.pellerio.mst.libs.framework.mstapp.ini.IIniFileObserver#onPrepareForExport()
	 */
	@Override
	public Object onPrepareForExport() {
		// Returns null: nothing is handed over for export.
		return null;
	}
}
