package de.pellerio.acop.displayers.tools;

import com.cosylab.util.CommonException;

import de.pellerio.acop.transport.ConnectionParameters;

import java.beans.PropertyVetoException;

/**
 * A displayer that connects itself to the remote property that the connection parameters name.
 */
public interface ConnectionParametersReceiver {

    ConnectionParameters getConnectionParameters();

    void setConnectionParameters(ConnectionParameters parameters) throws CommonException, PropertyVetoException;
}
