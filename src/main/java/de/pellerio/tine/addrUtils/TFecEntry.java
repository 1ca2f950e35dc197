package de.pellerio.tine.addrUtils;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;

import java.net.InetAddress;

/**
 * The address of a front end (FEC): its host and the offset added to the base port.
 */
public class TFecEntry {

	/** How important a FEC is; the name server keeps the level's ordinal. */
	public enum fecImportance {
		NONE, LOW, MEDIUM, HIGH
	}

	public InetAddress fecHost;

	public int fecPortOffset;

	TFecEntry(InetAddress fecHost, int fecPortOffset) {
		this.fecHost = fecHost;
		this.fecPortOffset = fecPortOffset;
	}

	/** The importance the name server holds for the FEC (NONE if it does not know it). */
	public static fecImportance getImportance(String fecName) {
		String[] row = ENSTools.fecRow(fecName);
		int level = 0;
		if (row != null && row.length > 9) {
			try {
				level = Integer.parseInt(row[9].trim());
			} catch (NumberFormatException e) {
				level = 0;
			}
		}
		fecImportance[] v = fecImportance.values();
		return v[Math.max(0, Math.min(level, v.length - 1))];
	}

	/** Sets the FEC's importance at the name server; returns the completion code. */
	public static int setImportance(String fecName, fecImportance importance) {
		try {
			TLink l = new TLink("/SITE/ENS", "SETIMPORTANCE", null,
					new TDataType(fecName + "\t" + importance.ordinal()), (short) 2);
			return l.executeAndClose(ENSTools.TIMEOUT);
		} catch (UnresolvedAddressException e) {
			return TErrorList.unresolved_address;
		}
	}
}
