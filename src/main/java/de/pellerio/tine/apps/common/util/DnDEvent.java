/*
 * Event carrying the graph parameters received in a drop, alongside the source object held by
 * EventObject.
 */
package de.pellerio.tine.apps.common.util;

import de.pellerio.acop.displayers.tools.AcopGraphParameters;

import java.util.EventObject;

public class DnDEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private AcopGraphParameters data;

	public DnDEvent(Object source, AcopGraphParameters receivedData) {
		super(source);
		this.data = receivedData;
	}

	public AcopGraphParameters getReceivedData() {
		return data;
	}

}
