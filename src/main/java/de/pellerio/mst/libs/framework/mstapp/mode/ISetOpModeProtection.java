/*
 * Checks a password for a given OpMode and lists the protected modes.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

import java.security.AccessControlException;

/**
 * Schutz der Betriebsarten durch ein Passwort.
 */
public interface ISetOpModeProtection {

	/**
	 * Only this deprecated form declares AccessControlException in its signature.
	 */
	@Deprecated
	public void check() throws AccessControlException;

	public void check(OpMode opMode, String passwort);

	public OpModeListe getGeschuetzteOpModeList();

}
