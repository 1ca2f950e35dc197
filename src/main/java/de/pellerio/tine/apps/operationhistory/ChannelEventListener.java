/*
 * Callbacks notified when channels are added or removed, given the affected channels.
 */
package de.pellerio.tine.apps.operationhistory;

import java.util.EventListener;

public interface ChannelEventListener extends EventListener {
    public void addChannels(ChannelEvent evt);
    public void removeChannels(ChannelEvent evt);
}
