/*
 * Listener interface through which state-machine events reach stateChanged.
 */
package de.pellerio.tine.apps.common;

import java.util.EventListener;

public interface StateMachineListener extends EventListener {

	void stateChanged(StateMachineEvent event);

}
