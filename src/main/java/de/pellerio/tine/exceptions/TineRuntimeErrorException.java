package de.pellerio.tine.exceptions;

import de.pellerio.tine.definitions.TErrorList;

/**
 * A call to a server failed; carries the completion code.
 */
public class TineRuntimeErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public TineRuntimeErrorException(String message, int errorCode) {
		super(message + ": " + TErrorList.getErrorString(errorCode));
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
