package de.pellerio.tine.apps.common.util;

/**
 * A failed step of an engine or a configuration handler (loading or saving a file, reading
 * the servers' lists), with the object that failed and the cause.
 */
public class ExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient Object source;

	public ExecutionException(Object source, String message, Throwable cause) {
		super(message, cause);
		this.source = source;
	}

	/**
	 * @return the object whose step failed
	 */
	public Object getSource() {
		return source;
	}
}
