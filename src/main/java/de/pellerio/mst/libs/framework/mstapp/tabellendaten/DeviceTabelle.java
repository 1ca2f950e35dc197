package de.pellerio.mst.libs.framework.mstapp.tabellendaten;

import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.Device;

/**
 * Tabelle der Geraete einer Gruppe: Schluessel ist die Geraete Nummer, zweiter Schluessel der Name.
 */
public class DeviceTabelle<D extends Device> extends Tabelle2<Integer, String, D> {

	/** Fuer den XMLDecoder; die TabellenId wird danach gesetzt. */
	public DeviceTabelle() {
		this(DeviceTabelle.class.getSimpleName());
	}

	public DeviceTabelle(final String tabId) {
		super(tabId);
	}
}
