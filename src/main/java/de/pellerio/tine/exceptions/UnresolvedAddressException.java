package de.pellerio.tine.exceptions;

/**
 * Thrown when a server name cannot be resolved to an address.
 */
public class UnresolvedAddressException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnresolvedAddressException(String message) {
		super(message);
	}
}
