package de.pellerio.tine.apps.mca;

import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;

public interface MCAEngineListener extends ChannelListener<MCAChannel> {
    /**
     * This method is invoked when a number of channels is added to the Overview list.
     * @param ev       The associated channel event
     */
    public abstract void overViewChannelsAdded(ChannelEvent<MCAChannel> ev);
    /**
     * This method is invoked when a number of channels is removed from the Overview list.
     * @param ev       The associated channel event
     */
    public abstract void overViewChannelsRemoved(ChannelEvent<MCAChannel> ev);
}
