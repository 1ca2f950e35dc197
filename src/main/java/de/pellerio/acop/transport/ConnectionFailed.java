package de.pellerio.acop.transport;

/**
 * Thrown when a connection to a remote property cannot be made or used.
 */
public class ConnectionFailed extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionFailed(String message, Throwable cause) {
        super(message, cause);
    }
}
