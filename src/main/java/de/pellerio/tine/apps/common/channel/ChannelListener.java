/*
 * Receives the channels added to or removed from a source, packed in a ChannelEvent.
 */
package de.pellerio.tine.apps.common.channel;

import java.util.EventListener;

public interface ChannelListener<T extends Channel> extends EventListener {
	public void channelsAdded(ChannelEvent<T> evt);

	public void channelsRemoved(ChannelEvent<T> evt);
}
