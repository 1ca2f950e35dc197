package de.pellerio.tine.apps.common.util;

import com.cosylab.util.CommonException;

/**
 * A failed step of an engine or a configuration handler (loading or saving a file, reading
 * the servers' lists), with the object that failed and the cause. Callers that handle any failure
 * of the library catch it as a CommonException.
 */
public class ExecutionException extends CommonException {

	private static final long serialVersionUID = 1L;

	public ExecutionException(Object source, String message, Throwable cause) {
		super(source, message, cause);
	}
}
