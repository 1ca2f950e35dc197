package de.pellerio.tine.apps.common;

import com.cosylab.util.ListenerList;

/**
 * A state machine that manages the state of the application and notifies
 * registered listeners about state changes.
 * 
 */
public class StateMachine {

	/**
	 * Listener list.
	 */
	protected ListenerList listeners = new ListenerList(
			StateMachineListener.class);

	/**
	 * Default state of the application after creation.
	 */
	private State state = new State(State.ApplicationState.NORMAL, "",
			System.currentTimeMillis());

	/**
	 * Creates a state machine object. Call setState to set any state in it.
	 */
	public StateMachine() {
	}

	/**
	 * Adds a state machine listener to be notified on a state change.
	 * 
	 * @param listener
	 */
	public void addStateMachineListener(StateMachineListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a state machine listener from the list.
	 * 
	 * @param listener
	 */
	public void removeStateMachineListener(StateMachineListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fires an event to all registered listeners.
	 */
	private synchronized void fireStateChanged() {
		// Runs on the caller's thread. Being synchronized, only one notification runs at a time.
		StateMachineListener[] lis = (StateMachineListener[]) (StateMachineListener[]) listeners
				.toArray();
		StateMachineEvent e = new StateMachineEvent(this, getState());
		for (StateMachineListener l : lis)
			l.stateChanged(e);
	}

	/**
	 * Sets the new state of the machine. Listeners will be informed about the
	 * state change.
	 * 
	 * @param state
	 */
	public synchronized void setState(State state) {
		// This compares identity, not values. A new State with equal contents always notifies
		// listeners.
		if (this.state == state)
			return;
		this.state = state;
		fireStateChanged();
	}

	/**
	 * Sets a state to the machine.
	 * 
	 * @param state
	 *            The typesafe state enumeration value.
	 *@param message
	 *            The message to associate with the state.
	 */
	public void setState(State.ApplicationState state, String message) {
		// Builds a new State each call, so listeners are notified even when nothing changed.
		setState(new State(state, message));
	}

	public void setState(State.ApplicationState state, String message, boolean isError) {
		setState(new State(state, message, isError));
	}

	/**
	 * Returns the state of the machine.
	 */
	public State getState() {
		return state;
	}
}
