/*
 * Carries an array of operation history channels, together with the event source, to channel
 * listeners.
 */
package de.pellerio.tine.apps.operationhistory;

import java.util.EventObject;

public class ChannelEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private OperationHistoryChannel[] channels;
    
    public ChannelEvent(Object source, OperationHistoryChannel[] channels) {
        super(source);
        
        // The array is kept and returned uncopied, so every holder shares one array.
        this.channels = channels;
    }

    public OperationHistoryChannel[] getChannels() {
        return channels;
    }
}
