package de.pellerio.tine.apps.common.channel;

import java.util.EventObject;

/**
 * Carries the channels that were added or removed. The array is kept as passed, not copied.
 */
public class ChannelEvent<T extends Channel> extends EventObject {
	private static final long serialVersionUID = 1L;

	private T[] channels;
	private int numAllChannels;

	/**
	 * The number of all channels of the source is not known here (-1).
	 */
	public ChannelEvent(Object source, T[] channels) {
		this(source, channels, -1);
	}

	/**
	 * @param numAllChannels the number of channels the source holds after the change
	 */
	public ChannelEvent(Object source, T[] channels, int numAllChannels) {
		super(source);
		this.channels = channels;
		this.numAllChannels = numAllChannels;
	}

	public T[] getChannels() {
		return channels;
	}

	public int getNumAllChannels() {
		return numAllChannels;
	}
}
