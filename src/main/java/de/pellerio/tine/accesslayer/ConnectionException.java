package de.pellerio.tine.accesslayer;

/**
 * A channel could not be set up, read or written; carries the TINE status if there is one.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int status;

    public ConnectionException(String message) {
        this(message, 0);
    }

    public ConnectionException(String message, int status) {
        super(message);
        this.status = status;
    }

    /**
     * The TINE status behind the failure, 0 if there is none.
     * @return The status.
     */
    public int getStatus() {
        return status;
    }
}
