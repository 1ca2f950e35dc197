package de.pellerio.tine.apps.common;

import com.cosylab.util.ListenerList;

/**
 * This class represents the state machine of the application, making it
 * possible for listeners to react even to asynchronous operations and to decide
 * when it is possible to get in the right state.
 */
public class StateMachine {

	protected ListenerList listeners = new ListenerList(StateMachineListener.class);

	private State state;

	public StateMachine() {
		state = new State(State.ApplicationState.NORMAL, "", System.currentTimeMillis());
	}

	public void addStateMachineListener(StateMachineListener listener) {
		listeners.add(listener);
	}

	public void removeStateMachineListener(StateMachineListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners run synchronously on the caller's thread while this machine's lock is held.
	 */
	private synchronized void fireStateChanged() {
		StateMachineListener[] array = (StateMachineListener[]) listeners.toArray();
		StateMachineEvent e = new StateMachineEvent(this, getState());
		for (StateMachineListener l : array) {
			l.stateChanged(e);
		}
	}

	public synchronized void setState(State state) {
		// Only the identical State instance is ignored. A new State with equal content still
		// notifies, so setState(ApplicationState, String) always fires.
		if (this.state == state) {
			return;
		}
		
		this.state = state; 

		fireStateChanged();

	}

	public void setState(State.ApplicationState state, String message) {
		setState(new State(state, message));
	}

	/**
	 * Returns the state object of the state machine.
	 * 
	 * @return
	 */
	public State getState() {
		return state;
	}

}
