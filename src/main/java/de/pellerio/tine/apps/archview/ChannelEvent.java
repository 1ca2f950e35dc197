/*
 * Event carrying its source and an array of ArchiverChannel objects; getChannels returns the very
 * array reference the constructor stored.
 */
package de.pellerio.tine.apps.archview;

import java.util.EventObject;

public class ChannelEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private ArchiverChannel[] channels;

    public ChannelEvent(Object source,ArchiverChannel [] channels) {
        super (source);
        this.channels = channels;
    }

    public ArchiverChannel [] getChannels() {
        return this.channels;
    }
    
}
