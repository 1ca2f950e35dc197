package de.pellerio.tine.apps.common;

/**
 * This class defines the application state.
 */
public class State {

	public enum ApplicationState {
		WAITING_FOR_RESPONSE, LOADING_DATA, NORMAL;

		/**
		 * These readable labels appear in the status bar when a state has no message.
		 */
		public String toString() {
			if (this == WAITING_FOR_RESPONSE) {
				return "Waiting for response";
			} else if (this == LOADING_DATA) {
				return "Loading data";
			} else if (this == NORMAL) {
				return "Normal";
			} else {
				return super.toString();
			}
		}
	};

	private String message;

	private long timestamp;

	private ApplicationState stateEnum;

	/**
	 * Creates a new instance with empty message.
	 * 
	 * @param state
	 */
	public State(ApplicationState state) {
		// The timestamp is taken when the State is created, not when it is set on the machine.
		this(state, "", System.currentTimeMillis());
	}

	/**
	 * Creates a new instance using a specific message and the current system
	 * time as timestamp.
	 * 
	 * @param state
	 * @param message
	 */
	public State(ApplicationState state, String message) {
		this(state, message, System.currentTimeMillis());
	}

	/**
	 * Creates a new instance using a specific message and timestamp.
	 * 
	 * @param state
	 * @param message
	 * @param timestamp
	 */
	public State(ApplicationState state, String message, long timestamp) {
		// The message is stored as given and can be null through the two- and three-argument
		// constructors.
		this.message = message;
		this.timestamp = timestamp;
		this.stateEnum = state;
	}

	/**
	 * The State message, returns empty string if no message is set.
	 * 
	 * @return
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * The application state defined as an enumeration:<br>
	 * {@link ApplicationState#WAITING_FOR_RESPONSE}<br>
	 * {@link ApplicationState#LOADING_DATA}<br>
	 * {@link ApplicationState#NORMAL}<br>
	 * 
	 * @return
	 */
	public ApplicationState getMachineState() {
		return stateEnum;
	}

	/**
	 * The time in ms when the state has been set.
	 * 
	 * @return
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
