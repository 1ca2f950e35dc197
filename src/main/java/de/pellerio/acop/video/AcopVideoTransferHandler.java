/*
 * Moves AcopVideo display settings in and out of Swing drag-and-drop and clipboard transfers.
 * Export builds a fresh AcopVideoParameters snapshot from the displayer. getTransferData then
 * returns it, its connection parameters or its remote name, depending on the requested flavor.
 * Import accepts displayer parameters, connection parameters or a one-line string, turns each into
 * AcopVideoParameters and hands them to the base class's importDisplayerParameters. Applying
 * parameters to the video is wrapped in a stop/start pair.
 */
package de.pellerio.acop.video;

import com.cosylab.gui.displayers.DisplayerParameters;
import com.cosylab.gui.util.AbstractDisplayerParametersTransferHandler;
import com.cosylab.gui.util.DisplayerParametersFlavor;

import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.displayers.tools.AcopDisplayerParametersFlavor;
import de.pellerio.acop.displayers.tools.ConnectionParametersFlavor;
import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyVetoException;
import java.io.IOException;

import javax.swing.JComponent;

public class AcopVideoTransferHandler extends AbstractDisplayerParametersTransferHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new <code>TransferHandler</code> for a {@link AcopVideo} object. Accepts following flavors:
	 * <ul>
	 * <li><code>AcopVideoParametersFlavor.FLAVOR</code></li>
	 * <li><code>AcopDisplayerParametersFlavor.FLAVOR</code></li>
	 * <li><code>DisplayerParametersFlavor.FLAVOR</code></li>
	 * <li><code>ConnectionParametersFlavor.FLAVOR</code></li>
	 * <li><code>DataFlavor.stringFlavor</code></li>
	 * </ul>
	 * .
	 * 
	 * @param comp
	 *            Display Component
	 */
	public AcopVideoTransferHandler(AcopVideo comp) {
		super(comp, true, true, new DataFlavor[] { AcopVideoParametersFlavor.FLAVOR,
				AcopDisplayerParametersFlavor.FLAVOR, DisplayerParametersFlavor.FLAVOR,
				ConnectionParametersFlavor.FLAVOR, DataFlavor.stringFlavor }, true);
	}

	@Override
	protected DisplayerParameters exportDisplayerParameters() {
		// The constructor only takes an AcopVideo, so this cast holds as long as the base class
		// keeps that component as its displayer.
		AcopVideo disp = (AcopVideo) displayer;
		// A new object is built on every call, so each export reflects the displayer's state at
		// the moment of transfer.
		return new AcopVideoParameters(disp.getConnectionParameters(), disp.isAOIZoom(), disp.getImageZoom(), disp
				.getOverlayState(), disp.isKeepAspectRatio(), disp.isHistogramEqualisation(), disp.getColorMap());
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Flavors are tested with instanceof, not equals. Flavors of other classes, such as
		// DisplayerParametersFlavor, fall through to the base class.
		if (flavor instanceof AcopDisplayerParametersFlavor) {
			// Wrapped in a one-element array, the array form that importData and castParameters
			// also handle.
			return new AcopDisplayerParameters[] { (AcopDisplayerParameters) exportDisplayerParameters() };
		} else if (flavor instanceof ConnectionParametersFlavor) {
			return new ConnectionParameters[] { ((AcopDisplayerParameters) exportDisplayerParameters())
					.getConnectionParameters() };
		} else if (flavor.isFlavorTextType()) {
			return ((AcopDisplayerParameters) exportDisplayerParameters()).getConnectionParameters().getRemoteName();
		}

		return super.getTransferData(flavor);
	}

	@Override
	public boolean importData(JComponent comp, Transferable t) {

		try {

			// Full displayer parameters are tried before connection parameters, so a transfer
			// offering both keeps zoom, overlay and color map instead of only the connection.
			if (t.isDataFlavorSupported(AcopDisplayerParametersFlavor.FLAVOR)) {
				// import AcopDisplayerParameters

				Object drop = t.getTransferData(AcopDisplayerParametersFlavor.FLAVOR);
				DisplayerParameters[] dp = null;

				dp = castParameters((Object[]) drop);

				// If castParameters returns null, control leaves this branch and reaches the
				// base-class import below.
				if (dp != null) {
					return importDisplayerParameters(dp);
				}

			} else if (t.isDataFlavorSupported(ConnectionParametersFlavor.FLAVOR)) {
				// import ConnectionParameters

				Object drop = t.getTransferData(ConnectionParametersFlavor.FLAVOR);

				if (drop == null) {
					return super.importData(comp, t);
				}

				ConnectionParameters[] cp = null;

				// Both a single ConnectionParameters and an array are accepted; any other payload
				// goes to the base class.
				if (drop instanceof ConnectionParameters) {
					cp = new ConnectionParameters[] { (ConnectionParameters) drop };
				} else if (drop instanceof ConnectionParameters[]) {
					cp = (ConnectionParameters[]) drop;
				} else {
					return super.importData(comp, t);
				}

				AcopVideoParameters[] param = new AcopVideoParameters[cp.length];
				for (int i = 0; i < param.length; i++) {
					// Each connection becomes its own video parameter set, built with the
					// single-argument constructor.
					param[i] = new AcopVideoParameters(cp[i]);
				}

				return importDisplayerParameters(param);
			}

			return super.importData(comp, t);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected boolean importString(String string) throws PropertyVetoException {

		// A newline anywhere after the first character rejects the string.
		if (string.indexOf('\n') > 0) {
			return false; // don't accept more than one line
		}

		try {
			// Only IllegalArgumentException from parsing maps to false; a PropertyVetoException
			// from the import still propagates.
			ConnectionParameters cp = new ConnectionParameters(string);
			return importDisplayerParameters(new AcopVideoParameters[] { new AcopVideoParameters(cp) });
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	protected DisplayerParameters[] castParameters(Object... parameters) {

		// This branch is hit when the caller passes an AcopVideoParameters[] itself as the varargs
		// array, e.g. importData's (Object[]) drop. The cast returns that same array.
		if (parameters instanceof AcopVideoParameters[]) {
			return (AcopVideoParameters[]) parameters.getClass().cast(parameters);
		} else if (parameters.length == 1) {
			if (parameters[0] instanceof AcopVideoParameters[]) {
				return (AcopVideoParameters[]) parameters[0];
			} else if (parameters[0] instanceof AcopVideoParameters) {
				return new AcopVideoParameters[] { (AcopVideoParameters) parameters[0] };
			}
		}

		return super.castParameters(parameters);
	}

	@Override
	public boolean setParametersToDisplayer(Object disp, DisplayerParameters parameters) throws PropertyVetoException {
		// the video is stopped while the parameters are applied and restarted afterwards

		((AcopVideo) disp).stop();
		// If the base call throws, start() below is not reached and the exception propagates to
		// the caller.
		boolean result = super.setParametersToDisplayer(disp, parameters);
		((AcopVideo) disp).start();

		return result;
	}
}
