package de.pellerio.mst.libs.framework.mstapp.tabellendaten;

import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.DeviceDetail;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.DeviceDetailKey;

/**
 * Tabelle der Geraete Details, nach DeviceDetailKey.
 */
public class DeviceDetailTabelle<D extends DeviceDetail> extends Tabelle<DeviceDetailKey, D> {

	/** Fuer den XMLDecoder; die TabellenId wird danach gesetzt. */
	public DeviceDetailTabelle() {
		this(DeviceDetailTabelle.class.getSimpleName());
	}

	public DeviceDetailTabelle(final String tabId) {
		super(tabId);
	}
}
