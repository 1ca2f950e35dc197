/*
 * A java.util.EventListener callback for the overview and history channel sets, which reports
 * channels added to or removed from each set through an MCAChannelEvent.
 */
package de.pellerio.tine.apps.mca;

import java.util.EventListener;

public interface EngineListener extends EventListener
{
	public void overViewChannelsAdded(MCAChannelEvent event);

	public void overViewChannelsRemoved(MCAChannelEvent event);

	public void historyChannelsAdded(MCAChannelEvent event);

	public void historyChannelsRemoved(MCAChannelEvent event);
}
