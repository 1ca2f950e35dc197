/*
 * DAQException subtype signalling not enough memory to read the requested data. Message only.
 */
package de.pellerio.tine.apps.daq.data;

public class NotEnoughMemoryException extends DAQException {
    private static final long serialVersionUID = -5642071922782973694L;

    public NotEnoughMemoryException(String message) {
        super(message);
    }
}
