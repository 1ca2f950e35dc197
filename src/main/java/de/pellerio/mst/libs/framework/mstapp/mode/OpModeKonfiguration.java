package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.security.MstSecurityMgr;
import de.pellerio.mst.libs.framework.mstapp.security.SecurityRole;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.OPModeACLEntry;

import java.security.AccessControlException;

/**
 * Haelt die implementierten, die passwortgeschuetzten und die allgemein zugaenglichen
 * OpModes sowie den aktuellen OpMode konsistent zusammen.
 *
 * Sie bekommt die implementierten Modes, einen Schutz, der die geschuetzten Modes
 * festlegt (darf null sein), und den anfaenglichen OpMode. OPModeListen wie BBE sind
 * konstant (public static final), so dass OpModes immer einheitlich benutzt werden.
 */
public final class OpModeKonfiguration
{
	/**
	 * geschuetzteModes sind die, auf die der Check definiert ist
	 * und die implementiert sind. Ist sekundaer und wird abgeleitet.
	 */
	private final OpModeListe geschuetzteModes;

	/**
	 * Liste der implementierten Modes.
	 */
	private final OpModeListe implementierteModes; // primaer

	/**
	 * publicModes sind die, auf die der Check nicht definiert ist
	 * und die implementiert sind. Ist sekundaer und wird abgeleitet.
	 */
	private final OpModeListe publicModes;

	/**
	 * Aktueller OpMode; Default ist der niedrigste allgemein zugaengliche Mode.
	 */
	private OpMode opMode;

	private final ISetOpModeProtection opModeProtection;

	/**
	 * Erzeugt eine Konfiguration. Fehlende implementierte Modes werden zu BBE,
	 * ein fehlender Schutz zu keinem Check und ein fehlender OpMode zum
	 * Default-Mode der allgemein zugaenglichen Modes.
	 */
	public OpModeKonfiguration(OpModeListe implementierteModes, ISetOpModeProtection opModeProtection, OpMode opMode)
	{
		if (null == implementierteModes)
		{
			implementierteModes = OpModeListe.BBE;
		}

		if (null == opModeProtection)
		{
			opModeProtection = SecurityCheck.getNoCheck();
		}
		/*
		 * Allgemein zugaenglich sind die implementierten Modes, die nicht geschuetzt sind.
		 */
		OpModeListe geschuetzteModes = opModeProtection.getGeschuetzteOpModeList();
		// and/not return only the shared constants from VALUES, so publicModes can later be
		// compared by identity with EMPTY_LISTE.
		this.publicModes = OpModeListe.and(implementierteModes, OpModeListe.not(geschuetzteModes));
		// This must run before the default mode is taken: on an empty list getDefaultOpMode
		// returns null, and setOpMode(null) would then return early and leave opMode null.
		this.checkHatImplementiertePublicModes(publicModes);


		if (opMode == null)
		{
			opMode = this.publicModes.getDefaultOpMode();
		}

		// Und so zuweisen, damit alle final sind:
		this.implementierteModes = implementierteModes;
		// Protected modes are limited to implemented ones, so the password check is never reached
		// for a mode that does not exist.
		this.geschuetzteModes = OpModeListe.and(geschuetzteModes, implementierteModes);
		this.opModeProtection = opModeProtection;

		// Runs last because setOpMode reads all three lists and the protection. opMode is still
		// null here, so the call is never a no-op. A protected start mode goes through the check
		// with an empty password and may throw.
		setOpMode(opMode);
	}
	
	/**
	 * Liefert eine OpModeKonfiguration mit Default-Einstellungen, welche abhaengig von
	 * der angemeldeten Benutzerrolle sind.
	 */
	public static final OpModeKonfiguration getDefaultKonfiguration()
	{
		// An operator gets only EXPERT protected, every other role BETRIEB and EXPERT. BETRACHTEN
		// is public either way, so the start mode needs no password.
		return new OpModeKonfiguration(OpModeListe.BBE, getDefaultSecurityCheck(),OpMode.BETRACHTEN);
	}
	
	/**
	 * Liefert eine OpModeKonfiguration ohne Passwortschutz fuer Tests.
	 */
	public static final OpModeKonfiguration getDefaultTestKonfiguration()
	{
		// A null protection becomes the no-check protection. All of BBE is public, so BETRIEB is
		// set without a check.
		return new OpModeKonfiguration(OpModeListe.BBE, null,OpMode.BETRIEB);
	}

	/**
	 * Liefert eine OpModeKonfiguration, welche auf der uebergebenen ACL Entry basiert.
	 * Wird null uebergeben, wird die Default-Konfiguration geliefert.
	 */
	public static final OpModeKonfiguration createKonfiguration(OPModeACLEntry aclEntry)
	{
		OpMode defaultOpMode;

		if (aclEntry == null)
		{
            Logger.SWFW.warn("PcModeKonfiguration.createKonfiguration(aclEntry): aclEntry ist null, nehme defaultKonfiguration.");
            return getDefaultKonfiguration();
		}
		else
		{
			// The default is clamped to maxOpMode, so it never lies in the protected list built
			// below. That lets the constructor set it without a password.
			if (aclEntry.defaultOpMode.index <= aclEntry.maxOpMode.index)
				defaultOpMode = aclEntry.defaultOpMode;
			else
				defaultOpMode = aclEntry.maxOpMode;
		}
		// Protects exactly the modes with a higher index than maxOpMode. The lookup returns null
		// if no constant list fits.
		OpModeListe geschuetzteModes = 
			OpModeListe.getModesHigherThan(aclEntry.maxOpMode);
		
		return new OpModeKonfiguration(
				OpModeListe.BBE,
				new SecurityCheck(true, geschuetzteModes),
				defaultOpMode);
	}

	/**
	 * @return Returns the geschuetzteModes.
	 */
	final OpModeListe getGeschuetzteModes()
	{
		return this.geschuetzteModes;
	}

	/**
	 * @return Returns the implementierteModes.
	 */
	final OpModeListe getImplementierteModes()
	{
		return this.implementierteModes;
	}

	/**
	 * Liefert die allgemein zugaenglichen Modes.
	 */
	final OpModeListe getPublicModes()
	{
		return this.publicModes;
	}

	/**
	 * @return Current used OpMode
	 */
	final OpMode getOpMode()
	{
		return this.opMode;
	}

	/**
	 * Hier wird der OpMode tatsaechlich geaendert, wenn der neue konsistent ist.
	 * Dazu in Public liegend oder geschuetzt mit bestandener Pruefung.
	 */
	public void setOpMode(OpMode opMode, String passwort)
	{
		// 1. Ist es sowieso der aktuelle oder zumindest mal public? Super.
		if (opMode == this.opMode) return;

		// Public modes are tested before protected ones, so they never need a password.
		if (publicModes.isInList(opMode))
		{
			this.opMode = opMode;
			return;
		}
		// 2. Wenn nicht, ists kein Publicmode und muss geprueft werden.
		if (geschuetzteModes.isInList(opMode))
		{
			// Die Pruefung darf eine Exception auswerfen, das ist immer
			// Verweigerung des Aenderns.
			opModeProtection.check(opMode, passwort);
			// Assigned only after check returned. When check throws, the current mode stays.
			this.opMode = opMode;
			return;
		}
		// Implementiert, aber weder public noch geschuetzt: sollte nie vorkommen.
		else if (implementierteModes.isInList(opMode))
		{
			Logger.SWFW.warn("Huch, kann hier eigentlich nie hinkommen. OpModeKonfiguration.setOpMode(" + opMode + ").");
			Logger.SWFW.warn(toString());
		}
		// A null opMode also ends here, unless the current mode is null too.
		throw new IllegalArgumentException("OpMode " + opMode + " ist nicht implementiert.");
	}
	/**
	 * Setzt den OpMode mit leerem Passwort.
	 * @param opMode
	 */
	@Deprecated
    final void setOpMode(OpMode opMode) throws AccessControlException, IllegalArgumentException {
        // Protected modes still go through the check, with an empty password.
        setOpMode(opMode, "");
    }

	final boolean isImplemented(OpMode opMode)
	{
		return (this.getImplementierteModes().isInList(opMode));
	}

	final boolean isGeschuetzt(OpMode opMode)
	{
		return (this.getGeschuetzteModes().isInList(opMode));
	}

	final boolean isPublic(OpMode opMode)
	{
		return (this.getPublicModes().isInList(opMode));
	}

	/**
	 * Liefert den Namen des Modes, bei geschuetzten Modes mit dem Zusatz " (Passwort)".
	 * @param opMode
	 */
	final String getItemName(OpMode opMode)
	{
        // opMode must not be null.
        String im = opMode.name;

		if (this.isGeschuetzt(opMode))
      {
			im = im + " (Passwort)";
      }
		return im;
	}

	/**
	 * Erzeugt eine Konfiguration fuer die uebergebenen implementierten Modes mit demselben
	 * Schutz wie diese Konfiguration. Der aktuelle Mode bleibt, wenn er in der neuen Liste
	 * ist, sonst wird der Default-Mode der neuen Liste genommen.
	 * @param newImplOpModes die neuen implementierten Modes
	 */
	final OpModeKonfiguration createKonfigurationForImplOpModes(OpModeListe newImplOpModes)
	{
		OpMode modeToSet;
		// A kept mode that is protected in the new configuration is checked with an empty password
		// in the constructor and may throw there.
		if (newImplOpModes.isInList(this.getOpMode()))
		{
			modeToSet = this.getOpMode();
		}
		else
		{
			modeToSet = newImplOpModes.getDefaultOpMode();

		}
		// Public modes are derived again from the new list. The constructor throws if none of the
		// new modes is public.
		return new OpModeKonfiguration(newImplOpModes, this.opModeProtection,modeToSet);
	}


	public String toString()
	{
		return "OpModeKonfigration: " + opMode.name + ", implementiert: " +
		implementierteModes.toString() + ", gesch\u00fctzt: " + geschuetzteModes.toString();
	}

	private static SecurityCheck getDefaultSecurityCheck() {
		SecurityCheck safeChecker;
		if (MstSecurityMgr.isInRole(SecurityRole.OPERATEUR)) {
			safeChecker=new SecurityCheck(true, OpModeListe.__E);
		} else {
			safeChecker=new SecurityCheck(true, OpModeListe._BE);
		}    	
		return safeChecker;
	}
	
	/**
	 * Wirft, wenn es keine allgemein zugaenglichen Modes gibt.
	 * @param publicModes
	 */
	private void checkHatImplementiertePublicModes(OpModeListe publicModes)
	{
		// The identity comparison works because publicModes comes from and(). The null test is
		// only defensive.
		if (OpModeListe.EMPTY_LISTE == publicModes || null == publicModes)
		{
			throw new IllegalArgumentException("Es muessen allgemein erreichbare Modes in implementierteModes sein.");
		}
	}
	
	
	
	/**
	 * Liefert eine Kopie der Konfiguration ohne Passwortschutz fuer Tests,
	 * bei null die Default-Test-Konfiguration.
	 * 
	 * @param sourceKonfiguration die zu kopierende Konfiguration
	 * @return neu erzeugte Konfiguration
	 */
	public static OpModeKonfiguration makeTestKonfiguration(
		OpModeKonfiguration sourceKonfiguration)
	{
		if (null == sourceKonfiguration)
		{
			return getDefaultTestKonfiguration();
		}
		// The protection is dropped, so every implemented mode is public and the copied mode is
		// set without a check.
		return new OpModeKonfiguration(
				sourceKonfiguration.getImplementierteModes(),
				null,
				sourceKonfiguration.getOpMode());
	}	

}
