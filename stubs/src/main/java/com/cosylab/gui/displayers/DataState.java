/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.displayers.DataState), written from the callers of this tree.
 */
package com.cosylab.gui.displayers;

import java.io.Serializable;

/**
 * The state of the data a consumer receives: its type ("Normal", "Error", ...), when it was set and why.
 */
public class DataState implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String type;
	public final long timestamp;
	public final String description;

	public DataState(String type) {
		this(type, System.currentTimeMillis(), null);
	}

	public DataState(String type, long timestamp, String description) {
		this.type = type;
		this.timestamp = timestamp;
		this.description = description;
	}

	@Override
	public String toString() {
		return description == null ? type : type + ": " + description;
	}
}
