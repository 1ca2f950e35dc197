/*
 * Listener for TRVChannel events that adds callbacks for channels being selected and deselected,
 * each given a ChannelEvent.
 */
package de.pellerio.tine.apps.transrecview;

import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;

public interface TRVChannelListener extends ChannelListener<TRVChannel> {

    void channelsSelected(ChannelEvent<TRVChannel> event);

    void channelsDeselected(ChannelEvent<TRVChannel> event);
}
