package de.pellerio.tine.apps.common.util;

/**
 * User name and password for an SSH login, handed to {@link SSHPipe} by its {@link SSHCallback}.
 */
public class Credentials {

	private final String username;
	private final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Takes the password as a password field gives it.
	 */
	public Credentials(String username, char[] password) {
		this(username, password == null ? null : new String(password));
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
