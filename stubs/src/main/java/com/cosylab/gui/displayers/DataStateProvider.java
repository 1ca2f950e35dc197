/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.displayers.DataStateProvider), written from the callers of this tree.
 */
package com.cosylab.gui.displayers;

/**
 * Gives the current state of its data.
 */
public interface DataStateProvider {

	DataState getDataState();
}
