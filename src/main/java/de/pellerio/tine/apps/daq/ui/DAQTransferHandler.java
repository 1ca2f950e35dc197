/*
 * Turns a dropped or pasted string into a single AcopGraphParameters entry under the
 * "ArchiveSource" key and passes it to the base class's displayer import, whose result is
 * returned.
 */
package de.pellerio.tine.apps.daq.ui;

import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.util.AppTransferHandler;
import de.pellerio.tine.apps.common.util.DnDReceiver;

import java.beans.PropertyVetoException;

/**
 * Transfer handler for DAQ application, importing strings as archive sources.
 */
public class DAQTransferHandler extends AppTransferHandler {

	private static final long serialVersionUID = 1L;

	public static final String DOOCS_CHANNEL = "ArchiveSource";

	public DAQTransferHandler(DnDReceiver comp) {
		super(comp);
	}
	
	protected boolean importString(String string) throws PropertyVetoException {
	    AcopGraphParameters parameters = new AcopGraphParameters();
	    parameters.addParameter(DOOCS_CHANNEL, string);

	    return importDisplayerParameters(new AcopDisplayerParameters[] { parameters });

	}

}
