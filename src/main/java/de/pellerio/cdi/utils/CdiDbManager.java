package de.pellerio.cdi.utils;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.queryUtils.TQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Reads and assigns the tables of a CDI server ("/CONTEXT/SERVER"): the address table (property
 * CDIADDR), the manifest (CDIMANIFEST), the schedule (CDISCHDB) and the server table (CDISRVDB).
 * Tables travel as text: one row a line, columns separated by tabs. CDI servers are the device
 * servers of a context whose equipment module is CDIEQM.
 */
public final class CdiDbManager {

	private static final int TIMEOUT = 3000;
	private static final int MAX_TEXT = 256 * 1024;
	/** The most columns a table has (the address table). */
	private static final int COLUMNS = 18;
	private static volatile String lastError = "";

	private CdiDbManager() {
	}

	public static String[] getCdiServers(String context) {
		return TQuery.getDeviceServers(context, "/eqm=CDIEQM");
	}

	/** The outcome of the last read or write: the error text, or "last operation completed successfully". */
	public static String getLastErrorMessage() {
		return lastError;
	}

	public static CdiDbEntry[] readCdiAddr(String address) {
		return read(address, "CDIADDR", CdiDbEntry::fromRow, new CdiDbEntry[0]);
	}

	public static CdiMfEntry[] readCdiManifest(String address) {
		return read(address, "CDIMANIFEST", CdiMfEntry::fromRow, new CdiMfEntry[0]);
	}

	public static CdiSchEntry[] readCdiSchDb(String address) {
		return read(address, "CDISCHDB", CdiSchEntry::fromRow, new CdiSchEntry[0]);
	}

	public static CdiSrvEntry[] readCdiSrvDb(String address) {
		return read(address, "CDISRVDB", CdiSrvEntry::fromRow, new CdiSrvEntry[0]);
	}

	public static int assignCdiAddr(String address, CdiDbEntry[] entries) {
		StringBuilder sb = new StringBuilder();
		for (CdiDbEntry e : entries) sb.append(e.toRow()).append('\n');
		return write(address, "CDIADDR", sb.toString());
	}

	public static int assignCdiManifest(String address, CdiMfEntry[] entries) {
		StringBuilder sb = new StringBuilder();
		for (CdiMfEntry e : entries) sb.append(e.toRow()).append('\n');
		return write(address, "CDIMANIFEST", sb.toString());
	}

	public static int assignCdiSchDb(String address, CdiSchEntry[] entries) {
		StringBuilder sb = new StringBuilder();
		for (CdiSchEntry e : entries) sb.append(e.toRow()).append('\n');
		return write(address, "CDISCHDB", sb.toString());
	}

	public static int assignCdiSrvDb(String address, CdiSrvEntry[] entries) {
		StringBuilder sb = new StringBuilder();
		for (CdiSrvEntry e : entries) sb.append(e.toRow()).append('\n');
		return write(address, "CDISRVDB", sb.toString());
	}

	/** Stops the CDI server, which its supervisor then starts again with the assigned tables. */
	public static int stopCdiServer(String address) {
		return write(address, "CDISTOP", null);
	}

	private static <T> T[] read(String address, String property, Function<String[], T> row, T[] type) {
		char[] out = new char[MAX_TEXT];
		TDataType dout = new TDataType(out);
		if (call(address, property, dout, null, TAccess.CA_READ) != 0) {
			return null;
		}
		String s = new String(out, 0, Math.min(dout.getCompletionLength(), out.length));
		List<T> l = new ArrayList<T>();
		for (String line : s.split("\n")) {
			if (line.isEmpty() || line.charAt(0) == '\0') continue;
			// empty columns at the end of a row may have been trimmed on the way
			String[] c = line.split("\t", -1);
			int n = c.length;
			c = Arrays.copyOf(c, Math.max(n, COLUMNS));
			Arrays.fill(c, n, c.length, "");
			l.add(row.apply(c));
		}
		return l.toArray(type);
	}

	private static int write(String address, String property, String text) {
		return call(address, property, null, text == null ? null : new TDataType(text), TAccess.CA_WRITE);
	}

	private static int call(String address, String property, TDataType dout, TDataType din, short access) {
		int cc;
		try {
			cc = new TLink(address, property, dout, din, access).executeAndClose(TIMEOUT);
		} catch (UnresolvedAddressException e) {
			cc = TErrorList.unresolved_address;
		}
		lastError = cc == 0 ? "last operation completed successfully" : TErrorList.toString(cc);
		return cc;
	}

	static String row(Object... columns) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object c : columns) {
			if (!first) sb.append('\t');
			first = false;
			sb.append(c == null ? "" : String.valueOf(c).replace('\t', ' ').replace('\n', ' '));
		}
		return sb.toString();
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
