package de.pellerio.tine.apps.common.util;

/**
 * Thrown by {@link SSHPipe} when no login can be had for the remote host.
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
