package de.pellerio.acop.displayers.tools;

import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.datatransfer.DataFlavor;

/**
 * The drag and drop flavor of {@link ConnectionParameters} (transferred as an array).
 */
public class ConnectionParametersFlavor extends DataFlavor {

    public static final ConnectionParametersFlavor FLAVOR = new ConnectionParametersFlavor();

    private ConnectionParametersFlavor() {
        super(ConnectionParameters[].class, "Connection Parameters");
    }
}
