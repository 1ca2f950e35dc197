package de.pellerio.tine.client;

/**
 * Called on every delivery or status change of an attached link.
 */
public interface TLinkCallback
{
	void callback(TLink lnk);
}
