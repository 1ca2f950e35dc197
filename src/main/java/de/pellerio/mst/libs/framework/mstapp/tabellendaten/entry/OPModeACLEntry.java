/*
 * Access-control entry giving the highest, the default and the highest test-server operating mode
 * for a combination of PC user, PC name and application. A lookup builds a query id from the three
 * normalized strings and reads the matching table. When nothing matches, a default entry at the
 * default mode is built instead. Mode numbers map to OpMode values and fall back to the default
 * with an error log.
 */
package de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.mode.OpMode;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.AlleTabellen;
import de.pellerio.mst.libs.framework.mstapp.tabellendaten.Tabelle;

public class OPModeACLEntry extends AEntry<Integer> {
	public static final OpMode DEFAULT_OPMODE = OpMode.BETRACHTEN;

	public static final String TAB_ID_PREFIX = "OpModeACLXML0+";

	public final int oazNr;
	public final String pcUser;
	public final String pcName;
	public final String appName;
	public final OpMode maxOpMode;
	public final OpMode defaultOpMode;
	public final OpMode maxTestServerOpMode;
	public final String aclName;

	/**
	 * Valid numbers run from 0 to OpMode.VALUES.length - 1; anything else, such as -1, logs an
	 * error and yields BETRACHTEN.
	 */
	public static final OpMode createOPMode(int opModeNr) {
		OpMode[] opModes = OpMode.VALUES;
		if (0 <= opModeNr && opModeNr < opModes.length) {
			return opModes[opModeNr];
		} else {
			String msg = OPModeACLEntry.class.getName() + ".createOPMode: OPModeNr " + opModeNr
					+ " existiert nicht. Nehme Default OPMode '" + DEFAULT_OPMODE + "' an.";
			Logger.SWFW.error(msg);
			return DEFAULT_OPMODE;
		}
	}

	/**
	 * Several matches log an error, but the first entry is still returned; no match returns the
	 * default entry rather than null.
	 */
	public static OPModeACLEntry getOPModeACLEntry(String pcUser, String pcName, String appName) {
		Tabelle<Integer, OPModeACLEntry> tabelle = getTabelle(pcUser, pcName, appName);
		int anzahl = tabelle.size();
		if (anzahl > 0) {
			if (anzahl > 1) {
				Logger.SWFW.error("Zu viele Entries in 'OPModeACLEntry getOPModeACLEntry' bekommen");
			}
			return tabelle.getFirstEntry();
		} else {
			return getDefaultOPModeACLEntry(pcUser, pcName, appName);
		}
	}

	public static OPModeACLEntry getDefaultOPModeACLEntry(String pcUser, String pcName, String appName) {
		int opModeNr = DEFAULT_OPMODE.index;
		String msg = "getDefaultOPModeACLEntry(" + toString(pcUser, pcName, appName + ")");
		// Every mode is the default mode's index n, and the ACL name is "X" followed by n three
		// times. With nine arguments this call goes to the varargs constructor, so the message is
		// stored as an unsupported extra parameter and logged as a warning.
		return new OPModeACLEntry(-999, pcUser, pcName, appName, opModeNr, opModeNr, opModeNr, "X" + opModeNr + opModeNr
				+ opModeNr, msg);
	}

	/**
	 * Joins the strings with ", " and leaves no trailing separator; null elements appear as
	 * "null", and an empty argument list gives "".
	 */
	static String toString(String... strings) {
		String separator = ", ";
		String retVal = "";

		int maxIndex = strings.length - 1;
		for (int i = 0; i <= maxIndex; i++) {
			String string = strings[i];
			retVal += string;
			if (i != maxIndex) {
				retVal += separator;
			}
		}
		return retVal;
	}

	/**
	 * Maps "" and null to null and wraps any other string in single quotes, so abc becomes 'abc'.
	 */
	static String normalizeString(String string) {
		if (string != null && string.length() == 0) {
			return null;
		} else if (string != null) {
			return "'" + string + "'";
		}
		return string;
	}

	static Tabelle<Integer, OPModeACLEntry> getTabelle(String pcUser, String pcName, String appName) {
		pcUser = normalizeString(pcUser);
		pcName = normalizeString(pcName);
		appName = normalizeString(appName);

		String entry = normalizeString(OPModeACLEntry.class.getName());

		// Example: pcUser "u1", pcName "" and appName "My App" give
		// "OpModeACLXML0+@pcUser='u1',@pcName=null,@appName='My+App',@entry=" followed by the
		// quoted class name. Spaces in the app name become "+".
		return AlleTabellen.getTabelle(TAB_ID_PREFIX + "@pcUser=" + pcUser + ",@pcName=" + pcName + ",@appName="
				+ (appName == null ? null : appName.replace(" ", "+")) + ",@entry=" + entry);
	}

	public OPModeACLEntry(int oazNr, String pcUser, String pcName, String appName, int maxOpMode, int defaultOpMode,
			int maxTestServerOpMode, String aclName) {
		super();
		this.oazNr = oazNr;
		this.pcUser = pcUser;
		this.pcName = pcName;
		this.appName = appName;
		this.maxOpMode = createOPMode(maxOpMode);
		this.defaultOpMode = createOPMode(defaultOpMode);
		this.maxTestServerOpMode = createOPMode(maxTestServerOpMode);
		this.aclName = aclName;
	}

	/**
	 * A call with no extra arguments resolves to the eight-argument constructor, so this one runs,
	 * and warns, only when at least one extra value is passed.
	 */
	public OPModeACLEntry(int oazNr, String pcUser, String pcName, String appName, int maxOpMode, int defaultOpMode,
			int maxTestServerOpMode, String aclName, Object... unsupportedExtraParams) {
		this(oazNr, pcUser, pcName, appName, maxOpMode, defaultOpMode, maxTestServerOpMode, aclName);
		handleUnsupportedExtraParams(this, unsupportedExtraParams);
	}

	@Override
	public final Integer getKey() {
		return getOAZNr();
	}

	public final int getOAZNr() {
		return oazNr;
	}

	public final String getPcUser() {
		return pcUser;
	}

	public final String getPcName() {
		return pcName;
	}

	public final String getAppName() {
		return appName;
	}

	public final OpMode getMaxOpMode() {
		return maxOpMode;
	}

	public final OpMode getDefaultOpMode() {
		return defaultOpMode;
	}

	public final OpMode getMaxTestServerOpMode() {
		return maxTestServerOpMode;
	}

	public String getAclName() {
		return aclName;
	}

	@Override
	public String toString() {
		return "OPModeACLEntry(" + toString("oazNr = " + getOAZNr(), "pcUser = " + getPcUser(), "pcName = "
				+ getPcName(), "appName = " + getAppName(), "maxOpMode = " + getMaxOpMode().name, "defaultOpMode = "
				+ getDefaultOpMode().name, "maxTestServerOpMode = " + getMaxTestServerOpMode().name, "aclName = "
				+ getAclName())
				+ ")";
	}

	@Override
	public boolean inSeinenWertenGleich(AEntry<Integer> aEntry) {
		// equals is not overridden in this hierarchy, so this first check is identity. After it,
		// strings are compared ignoring case and modes are compared by reference.
		if (equals(aEntry)) {
			return true;
		} else if (aEntry instanceof OPModeACLEntry == false) {
			return false;
		}

		OPModeACLEntry other = (OPModeACLEntry) aEntry;
		return this.oazNr == other.oazNr && pcUser.equalsIgnoreCase(other.pcUser) && pcName.equalsIgnoreCase(other.pcName)
				&& appName.equalsIgnoreCase(other.appName) && this.maxOpMode == other.maxOpMode
				&& this.defaultOpMode == other.defaultOpMode
				&& this.maxTestServerOpMode == other.maxTestServerOpMode && aclName.equalsIgnoreCase(other.aclName);
	}

	/**
	 * Lists the three mode names and then oazNr, in the order given by the closing legend.
	 */
	public String toLoggerInfo() {
		return "Benutze folgende OpMode Einstellungen:  " + getAclName() + " " + "(" + getMaxOpMode().name + ","
				+ getDefaultOpMode().name + "," + getMaxTestServerOpMode().name + "," + getOAZNr()
				+ ") (Max,Default,MaxTestServer,oazNr).";
	}
}
