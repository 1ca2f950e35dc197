/*
 * Carries the coarse FECState alongside the application State given to the base event, so FEC
 * listeners get both from one notification.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.StateMachineEvent;

public class FECStateMachineEvent extends StateMachineEvent {

	private static final long serialVersionUID = 1L;
	private FECState fecState;

	public FECStateMachineEvent(FECStateMachine source, FECState fecState, State state) {
		super(source, state);
		this.fecState = fecState;
	}
	
	public FECState getFECState() {
		return fecState;
	}
	
}
