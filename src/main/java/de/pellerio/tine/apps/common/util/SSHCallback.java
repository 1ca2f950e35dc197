package de.pellerio.tine.apps.common.util;

/**
 * Asked by {@link SSHPipe} for the login when it connects.
 */
public interface SSHCallback {

	/**
	 * @return the login, or null when the user gave none
	 */
	public Credentials getCredentials();
}
