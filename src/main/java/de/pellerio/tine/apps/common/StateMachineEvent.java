package de.pellerio.tine.apps.common;

import java.util.EventObject;

/**
 * State machine event class.
 */
public class StateMachineEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private State state;

	/**
	 * The event carries the State current when it was fired.
	 */
	protected StateMachineEvent(StateMachine source, State state) {
		super(source);
		this.state = state;
	}

	/**
	 * Returns the state of the state machine.
	 * 
	 * @return
	 */
	public State getState() {
		return state;
	}
}
