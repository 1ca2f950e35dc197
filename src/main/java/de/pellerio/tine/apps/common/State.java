package de.pellerio.tine.apps.common;

/**
 * A simple bean container for the applications state.
 * 
 */
public class State {
	/**
	 * Enumeration constants for the state types.
	 * 
	 */
	public enum ApplicationState {
		/**
		 * Indicates that the application is waiting for a response for a
		 * previously issued request. Long waits may indicate a non-functioning
		 * system.
		 */
		WAITING_FOR_RESPONSE,

		/**
		 * Indicates that data is being loaded.
		 */
		LOADING_DATA,

		/**
		 * Default operating mode.
		 */
		NORMAL;

		/**
		 * Returns the name of the state.
		 */
		public String toString() {
			// Readable names for display. Any other constant falls back to its enum name.
			if (this == WAITING_FOR_RESPONSE)
				return "Waiting for response";
			if (this == LOADING_DATA)
				return "Loading data";
			if (this == NORMAL)
				return "Normal";
			return super.toString();
		}
	}

	/**
	 * The message of the state that should identify the details of the reason
	 * it was set.
	 */
	private String message;

	/**
	 * Timestamp of the state change.
	 */
	private long timestamp;

	/**
	 * Indicates if the state was indicated because of an error.
	 */
	private boolean error;

	/**
	 * Container for state enumeration constant.
	 */
	private ApplicationState stateEnum;

	public State(ApplicationState state) {
		// The shorter constructors stamp the current time, and default to an empty message and a
		// non-error state.
		this(state, "", System.currentTimeMillis(), false);
	}

	public State(ApplicationState state, String message) {
		this(state, message, System.currentTimeMillis(), false);
	}

	public State(ApplicationState state, String message, boolean isError) {
		this(state, message, System.currentTimeMillis(), isError);
	}

	public State(ApplicationState stateEnum, String message, long timestamp) {
		this(stateEnum, message, timestamp, false);
	}

	/**
	 * Values are stored without checks, so a null message or state is kept as given.
	 */
	public State(ApplicationState stateEnum, String message, long timestamp,
			boolean isError) {
		this.message = message;
		this.timestamp = timestamp;
		this.stateEnum = stateEnum;
		this.error = isError;
	}

	/**
	 * Returns true if the state indicates an error.
	 */
	public boolean isError() {
		return error;
	}

	/**
	 * Returns message of the state.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the type of the state.
	 */
	public ApplicationState getMachineState() {
		return stateEnum;
	}

	/**
	 * Returns the timestamp.
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
