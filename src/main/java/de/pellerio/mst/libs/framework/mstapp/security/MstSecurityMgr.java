package de.pellerio.mst.libs.framework.mstapp.security;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class should provide some security mechanism. At the moment it is used
 * to determine the hostname, address and user.
 */
public final class MstSecurityMgr {
	/**
	 * The field is private and no method of this class assigns it, so getSecurityRole always
	 * returns OPERATEUR.
	 */
	private static SecurityRole securityRole = SecurityRole.OPERATEUR;

	public final static String HOSTNAME;
	public final static String HOSTADDRESS;

	public final static String USER;

	static {
		String myHostName, myHostAddress;
		// Both lookups share one try, so a failure replaces both values with placeholders
		// together. Each static final field is then assigned exactly once, after the try/catch.
		try {
			myHostName = InetAddress.getLocalHost().getHostName();
			myHostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (final UnknownHostException e) {
			Logger.Netzwerk.error("Can not determine Hostname", e);
			myHostName = "?HostName?";
			myHostAddress = "?HostAddress?";
		}
		HOSTNAME = myHostName;
		HOSTADDRESS = myHostAddress;

		String user = EnvironmentVariables.getUser();
		// getUser already substitutes ?UNKNOWN? when the property is absent or unreadable. This
		// branch therefore only replaces an empty or null result.
		if (user == null || user.length() == 0) {
			user = "UNKNOWN_USER";
		}
		USER = user;
	}

	/**
	 * This internal class is used to read the user enviroment.
	 */
	final static class EnvironmentVariables {

		public static final String getUser() {
			return loadStringByKey("user.name", "?UNKNOWN?");
		}

		/**
		 * Any exception from System.getProperty is logged and answered with defaultValue, so
		 * callers never see a throw.
		 */
		public static final String loadStringByKey(final String key, final String defaultValue) {
			try {
				return System.getProperty(key, defaultValue);
			} catch (final Exception e) {
				Logger.SWFW.warn("can not load '" + key + "'", e);
				return defaultValue;
			}
		}

	}

	private MstSecurityMgr() {
	}

	/**
	 * Check the role.
	 * 
	 * @param securityRole
	 *            the role to check
	 * 
	 * @return true, if the given role is the current role or the developer role
	 */
	public final static boolean isInRole(final SecurityRole securityRole) {
		// DEVELOPER always passes, whatever the current role. The == comparison works because the
		// constructor is private and the constants are the only instances.
		return securityRole == getSecurityRole() || securityRole == SecurityRole.DEVELOPER;
	}

	/**
	 * Gets the current role.
	 * 
	 * @return the current role
	 */
	public final static SecurityRole getSecurityRole() {
		return securityRole;
	}
}
