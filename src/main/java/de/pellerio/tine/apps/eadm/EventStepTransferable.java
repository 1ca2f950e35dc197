/*
 * Wraps one EventStep for the list table's copy-only drag, offering it as the step object in a
 * custom flavor or as its toString text.
 */
package de.pellerio.tine.apps.eadm;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class EventStepTransferable implements Transferable {

	static final DataFlavor EVENT_STEP_FLAVOR = new DataFlavor(EventStep.class, "Event Step");
	private final EventStep data;
	
	
	EventStepTransferable(EventStep data) {
		this.data = data;
	}
	
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]{EVENT_STEP_FLAVOR, DataFlavor.stringFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// The custom flavor is matched by identity with the constant. Any text flavor is accepted,
		// even though getTransferDataFlavors lists only stringFlavor.
		return flavor==EVENT_STEP_FLAVOR || flavor.isFlavorTextType();
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// A null step yields null for every flavor instead of throwing.
		if (data == null) return null;
		if (flavor == EVENT_STEP_FLAVOR)
			return data;
		else if (flavor.isFlavorTextType())
			return data.toString();
		else throw new UnsupportedFlavorException(flavor);
	}

}
