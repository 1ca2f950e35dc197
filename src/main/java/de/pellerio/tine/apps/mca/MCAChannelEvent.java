/*
 * An event that carries its source and the array of channels taking part in an added or removed
 * change.
 */
package de.pellerio.tine.apps.mca;

import java.util.EventObject;

public class MCAChannelEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private MCAChannel[] channels;


	public MCAChannelEvent(Object source, MCAChannel[] channels)
	{
		super(source);
		// Only the reference is stored, so changes the caller later makes to the array show
		// through getChannels.
		this.channels = channels;
	}

	/**
	 * @return the channels
	 */
	public MCAChannel[] getChannels()
	{
		return channels;
	}
}
