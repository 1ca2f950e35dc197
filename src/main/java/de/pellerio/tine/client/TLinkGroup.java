package de.pellerio.tine.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

/**
 * Attached links that ask for the same data in the same way: the first (the parent) does the
 * polling, the others (bound links) receive a copy of each answer.
 */
public final class TLinkGroup
{
	final String key;
	final List<TLink> members = new CopyOnWriteArrayList<TLink>();
	ScheduledFuture<?> task;
	/** The last answer, handed to links that join later. */
	TWire last;

	TLinkGroup(String key) { this.key = key; }

	public TLink[] getMembers() { return members.toArray(new TLink[0]); }
}
