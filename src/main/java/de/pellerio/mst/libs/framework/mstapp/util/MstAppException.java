/*
 * Checked exception of the framework; the four constructors pass the message and cause unchanged
 * to Exception.
 */
package de.pellerio.mst.libs.framework.mstapp.util;

/**
 * Eine checked Exception für das MstApp-Framework.
 */
public class MstAppException extends Exception {

	private static final long serialVersionUID = 1L;

	public MstAppException() {
	}

	public MstAppException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public MstAppException(final String message) {
		super(message);
	}

	public MstAppException(final Throwable cause) {
		super(cause);
	}
}
