package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.security.AccessControlException;

/**
 * Diese Klasse nimmt einen OpMode und ein Password entgegen und erzeugt einen
 * geeigneten SecurityCheck für diesen.
 */
public final class SecurityCheck implements ISetOpModeProtection {

	/**
	 * DAS Supergeheime-Passwort
	 */
	private final static String SUPERGEHEIM = "<SUPERGEHEIM_PASSWORT>";

	/**
	 * Das einfach geheime Passwort
	 */
	private final static String GEHEIM = "<GEHEIM_PASSWORT>";

	/**
	 * @return Produziert einen SecurityCheck der einfach immer klappt.
	 */
	public final static SecurityCheck getNoCheck() {
		return new SecurityCheck(false, OpModeListe.EMPTY_LISTE);
	}

	/**
	 * Merkt sich ob der SecurityCheck ohne gueltiges Passwort scheitert.
	 */
	private final boolean neverPass;

	/**
	 * Merkt sich welche OpModi geschützte Passwörter brauchen.
	 */
	private final OpModeListe geschuetzteOpModes;

	/**
	 * Ctor.
	 * 
	 * @param neverPass
	 *            Laesst ohne gueltiges Passwort nichts durch, wenn gesetzt.
	 * @param geschuetzteOpModes
	 *            Eine Liste von gefuellten Elementen.
	 */
	public SecurityCheck(boolean neverPass, OpModeListe geschuetzteOpModes) {
		this.neverPass = neverPass;
		if (geschuetzteOpModes == null) {
			geschuetzteOpModes = OpModeListe.EMPTY_LISTE;
		} else if (geschuetzteOpModes == OpModeListe.BBE) {
			String msg = "PassWortForm: mindestens ein OpMode muss zug\u00e4nglich sein.";
			throw new IllegalArgumentException(msg);
		}
		this.geschuetzteOpModes = geschuetzteOpModes;
	}

	/* (non-Javadoc)
	 * @see de.pellerio.mst.libs.framework.mstapp.mode.ISetOpModeProtection#check()
	 */
	@Deprecated
	public void check() throws AccessControlException {
		check(OpMode.EXPERT, "");
	}

	/* (non-Javadoc)
	 * @see de.pellerio.mst.libs.framework.mstapp.mode.ISetOpModeProtection#check(de.pellerio.mst.libs.framework.mstapp.mode.OpMode,java.lang.String)
	 */
	public void check(OpMode opMode, String passwort) {
		String msg = "Successful Security Check for OpMode: ";

		if (opMode == OpMode.BETRACHTEN) {
			msg += "Betrachten always passes";
		} else if (SUPERGEHEIM.equals(passwort)) {
			msg += "Supergeheimes Passwort always passes";
		} else if (opMode == OpMode.BETRIEB && GEHEIM.equals(passwort)) {
			msg += "Betrieb und einfach geheimes Passwort";
		} else if (neverPass) {
			throw new AccessControlException("Das Passwort ist nicht ausreichend m\u00e4chtig.");
		} else {
			msg += "Passiert nur weil der Security Check abgeschaltet ist.";
		}

		Logger.SWFW.info(msg);
	}

	/* (non-Javadoc)
	 * @see de.pellerio.mst.libs.framework.mstapp.mode.ISetOpModeProtection#getGeschuetzteOpModeList()
	 */
	public OpModeListe getGeschuetzteOpModeList() {
		return geschuetzteOpModes;
	}
}
