/*
 * Wraps one AcopVideoParameters for drag and drop and hands it out in four flavors. The video and
 * displayer parameter flavors get the same object, the connection flavor gets its connection
 * parameters and the string flavor gets the connection's remote name. Any other flavor throws
 * UnsupportedFlavorException.
 */
package de.pellerio.acop.video;

import de.pellerio.acop.displayers.tools.AcopDisplayerParametersFlavor;
import de.pellerio.acop.displayers.tools.ConnectionParametersFlavor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * The settings of an {@link AcopVideo} dragged out of it: as video parameters, as displayer
 * parameters, as connection parameters and as the remote name text.
 */
public class AcopVideoTransferable implements Transferable {

	private static final DataFlavor[] FLAVORS = { AcopVideoParametersFlavor.FLAVOR, AcopDisplayerParametersFlavor.FLAVOR,
			ConnectionParametersFlavor.FLAVOR, DataFlavor.stringFlavor };

	private final AcopVideoParameters parameters;

	public AcopVideoTransferable(AcopVideoParameters parameters) {
		this.parameters = parameters;
	}

	public DataFlavor[] getTransferDataFlavors() {
		// A copy is returned so that callers cannot change the shared static array. Its order,
		// richest first, is the preference order.
		return FLAVORS.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor f : FLAVORS) {
			if (f.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// One object serves both flavors because AcopVideoParameters extends
		// AcopDisplayerParameters.
		if (flavor.equals(AcopVideoParametersFlavor.FLAVOR) || flavor.equals(AcopDisplayerParametersFlavor.FLAVOR)) {
			return parameters;
		}
		if (flavor.equals(ConnectionParametersFlavor.FLAVOR)) {
			return parameters.getConnectionParameters();
		}
		if (flavor.equals(DataFlavor.stringFlavor)) {
			// Without a connection the text is empty rather than null.
			return parameters.getConnectionParameters() == null ? "" : parameters.getConnectionParameters().getRemoteName();
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
