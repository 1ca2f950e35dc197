package de.pellerio.tine.apps.common.util;

import com.cosylab.gui.components.util.CosyTransferHandler;

import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.displayers.tools.AcopDisplayerParametersFlavor;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyVetoException;
import java.io.IOException;

import javax.swing.JComponent;

/**
 * Drag and drop of channels between the applications' charts and tables. A drag exports the
 * graph parameters of the receiver's selected channels, as parameters and as text (one address
 * per line); a drop hands each dropped parameter set, or each dropped address, to the receiver.
 * The handler installs itself on the receiver when it is made.
 */
public class AppTransferHandler extends CosyTransferHandler {

	private static final long serialVersionUID = 1L;

	private final DnDReceiver receiver;

	public AppTransferHandler(DnDReceiver receiver) {
		this(receiver, true);
	}

	/**
	 * @param importEnabled whether drops are accepted; the receiver's channels can always be
	 *            dragged out
	 */
	public AppTransferHandler(DnDReceiver receiver, boolean importEnabled) {
		super(importEnabled, true);
		this.receiver = receiver;
		if (receiver instanceof JComponent) {
			hookTransferHandler((JComponent) receiver);
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { AcopDisplayerParametersFlavor.FLAVOR, DataFlavor.stringFlavor };
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		AcopGraphParameters[] parameters = receiver.exportParameters();
		if (AcopDisplayerParametersFlavor.FLAVOR.equals(flavor)) {
			return parameters;
		}
		if (DataFlavor.stringFlavor.equals(flavor)) {
			StringBuilder sb = new StringBuilder();
			if (parameters != null) {
				for (AcopGraphParameters p : parameters) {
					ConnectionParameters cp = p == null ? null : p.getConnectionParameters();
					if (cp != null) {
						sb.append(sb.length() == 0 ? "" : "\n").append(cp.getRemoteName());
					}
				}
			}
			return sb.toString();
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		AcopGraphParameters[] parameters = receiver.exportParameters();
		return parameters == null || parameters.length == 0 ? null : super.createTransferable(c);
	}

	@Override
	public boolean importData(JComponent comp, Transferable t) {
		if (!canImport(comp, t.getTransferDataFlavors())) {
			return false;
		}
		try {
			if (t.isDataFlavorSupported(AcopDisplayerParametersFlavor.FLAVOR)) {
				return importDisplayerParameters((AcopDisplayerParameters[]) t.getTransferData(AcopDisplayerParametersFlavor.FLAVOR));
			}
			if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return importString((String) t.getTransferData(DataFlavor.stringFlavor));
			}
		} catch (UnsupportedFlavorException | IOException | PropertyVetoException | ClassCastException e) {
			System.err.println("Drop refused: " + e);
		}
		return false;
	}

	/**
	 * Imports dropped text: each non-empty line is the address of a property
	 * (/context/server/device/property).
	 */
	protected boolean importString(String string) throws PropertyVetoException {
		boolean imported = false;
		for (String line : string.split("\\R")) {
			line = line.trim();
			if (!line.isEmpty()) {
				receiver.importParameters(new AcopGraphParameters(new ConnectionParameters(line)));
				imported = true;
			}
		}
		return imported;
	}

	/**
	 * Hands each parameter set to the receiver, as graph parameters.
	 * @return whether any was imported
	 */
	protected boolean importDisplayerParameters(AcopDisplayerParameters[] parameters) throws PropertyVetoException {
		boolean imported = false;
		if (parameters != null) {
			for (AcopDisplayerParameters p : parameters) {
				if (p == null) {
					continue;
				}
				receiver.importParameters(p instanceof AcopGraphParameters ? (AcopGraphParameters) p
						: new AcopGraphParameters(p.getConnectionParameters()));
				imported = true;
			}
		}
		return imported;
	}
}
