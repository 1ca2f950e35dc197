/*
 * Stands in for the outside com.cosylab library (com.cosylab.util.CommonException), written from the callers of this tree.
 */
package com.cosylab.util;

/**
 * A checked exception that remembers the object which raised it.
 */
public class CommonException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient Object source;

	public CommonException(Object source, String message) {
		super(message);
		this.source = source;
	}

	public CommonException(Object source, String message, Throwable cause) {
		super(message, cause);
		this.source = source;
	}

	/** Returns the object that raised this exception. */
	public Object getSource() {
		return source;
	}
}
