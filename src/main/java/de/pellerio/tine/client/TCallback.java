package de.pellerio.tine.client;

/**
 * Index-based link callback: the link id and its completion code.
 */
public interface TCallback
{
	void callback(int linkIndex, int linkStatus);
}
