package de.pellerio.tine.apps.common.channel;

import java.util.EventObject;

/**
 * Carries the channels that were added or removed. The array is kept as passed, not copied.
 */
public class ChannelEvent<T extends Channel> extends EventObject {
	private static final long serialVersionUID = 1L;

	private T[] channels;

	public ChannelEvent(Object source, T[] channels) {
		super(source);
		this.channels = channels;
	}

	public T[] getChannels() {
		return channels;
	}
}
