package de.pellerio.tine.addrUtils;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.startup.TInitializerFactory;
import de.pellerio.tine.types.NAME16I;
import de.pellerio.tine.types.NAME64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Administration of the equipment name server (/SITE/ENS) and the group server (/SITE/GENS):
 * lists, exports and removals go to their properties through links. The name servers to choose
 * from are the rows of TINE_HOME/cshosts.csv (name in the 1st column, address in the 5th).
 */
public final class ENSTools {

	static final int TIMEOUT = 2000;

	private static final String ENS = "/SITE/ENS";
	private static final String GENS = "/SITE/GENS";
	private static final int MAX_NAMES = 1024;
	private static final int MAX_TEXT = 64 * 1024;

	private static int currentENS;
	private static int allowedDownTime = 7 * 86400;

	private ENSTools() {
	}

	// ---------------------------------------------------------------- name servers

	/** Rows {name, address} of the name servers listed in TINE_HOME/cshosts.csv. */
	static List<String[]> nameServers() {
		List<String[]> l = new ArrayList<String[]>();
		File f = new File(TInitializerFactory.getInstance().getInitializer().getTineHome(), "cshosts.csv");
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			r.readLine();
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				String[] c = line.split(",");
				if (c.length >= 5 && c[4].trim().length() > 0) {
					l.add(new String[] { c[0].trim(), c[4].trim() });
				}
			}
		} catch (IOException e) {
			return l;
		}
		return l;
	}

	private static String[] current() {
		List<String[]> l = nameServers();
		if (l.isEmpty()) {
			return null;
		}
		return l.get(currentENS % l.size());
	}

	/** The name of the name server in use ("" if none is configured). */
	public static String getCurrentENS() {
		String[] c = current();
		return c == null ? "" : c[0];
	}

	/** The address of the name server in use ("" if none is configured). */
	public static String getCurrentENSAddress() {
		String[] c = current();
		return c == null ? "" : c[1];
	}

	/** The alias under which the name server in use is known: its name. */
	public static String getENSAlias() {
		return getCurrentENS();
	}

	/** Switches to the next name server of cshosts.csv (wrapping around). */
	public static void toggleENS() {
		int n = nameServers().size();
		currentENS = n == 0 ? 0 : (currentENS + 1) % n;
		TSrvEntry.reset();
	}

	/** Resolves every name server of context SITE, so that their addresses are cached. */
	public static void addAllKnownNameServersToENSCache() {
		String[] table = text(ENS, "SRVTABLE", "SITE");
		if (table == null) {
			return;
		}
		for (String[] row : rows(table)) {
			if (row.length > 4 && row[4].equalsIgnoreCase("ENSEQM")) {
				new TSrvEntry(row[1], row[0]);
			}
		}
	}

	/** Removes from the name server the servers of context that do not answer. */
	public static void flushNonRespondingServers(String context) {
		String[] servers = names(ENS, "SERVERS", context);
		if (servers == null) {
			return;
		}
		for (String s : servers) {
			int cc;
			try {
				TLink l = new TLink("/" + context + "/" + s, "SRVSTARTTIME", new TDataType(new int[1]), null, (short) 1);
				cc = l.executeAndClose(500);
			} catch (UnresolvedAddressException e) {
				continue;
			}
			if (cc == TErrorList.link_timeout || cc == TErrorList.connection_refused || cc == TErrorList.link_error) {
				removeDeviceServerFromENS(context, s);
			}
		}
	}

	/** Seconds a server may be silent before it counts as gone. */
	public static int getAllowedDownTime() {
		return allowedDownTime;
	}

	public static void setAllowedDownTime(int seconds) {
		allowedDownTime = seconds;
	}

	// ---------------------------------------------------------------- name server entries

	/** Aliases of a server given as "/ctx/srv", or null. */
	public static String[] getServerAliasList(String contextAndServer) {
		String s = contextAndServer.startsWith("/") ? contextAndServer.substring(1) : contextAndServer;
		return names(ENS, "ALIASES", s);
	}

	public static String[] getServerAliasList(String context, String server) {
		return names(ENS, "ALIASES", context + "/" + server);
	}

	/** Aliases of a FEC, or null. */
	public static String[] getFecAliasList(String fecName) {
		return names(ENS, "ALIASES", fecName);
	}

	/**
	 * Fills names and descriptions with the subsystems the name server allows; returns how many
	 * (at most the arrays' length), or 0 if the name server does not answer.
	 */
	public static int getAllowedDeviceSubsystems(String[] names, String[] descriptions) {
		String[] table = text(ENS, "SUBSYSTEMS", null);
		if (table == null) {
			return 0;
		}
		int n = 0;
		for (String[] row : rows(table)) {
			if (n >= names.length || n >= descriptions.length) {
				break;
			}
			names[n] = row[0];
			descriptions[n] = row.length > 1 ? row[1] : "";
			n++;
		}
		return n;
	}

	public static NAME16I getSuggestedFECName(String context, String server) {
		return getSuggestedFECName(context, server, 16);
	}

	/**
	 * A FEC name for a new server: the server name's letters and digits in upper case, at most
	 * maxLength long. If that FEC exists, a number is appended (the smallest free one from 2),
	 * and the integer of the result is that number; else it is 0.
	 */
	public static NAME16I getSuggestedFECName(String context, String server, int maxLength) {
		StringBuilder sb = new StringBuilder();
		for (char c : server.toCharArray()) {
			if (Character.isLetterOrDigit(c) && c < 128) {
				sb.append(Character.toUpperCase(c));
			}
		}
		int max = Math.min(maxLength, 16);
		String base = sb.length() > max ? sb.substring(0, max) : sb.toString();
		String[] fecs = names(ENS, "FECS", null);
		List<String> used = new ArrayList<String>();
		if (fecs != null) {
			for (String f : fecs) {
				used.add(f.toUpperCase());
			}
		}
		if (!used.contains(base)) {
			return new NAME16I(base, 0);
		}
		for (int i = 2;; i++) {
			String suffix = Integer.toString(i);
			String cand = (base.length() + suffix.length() > max ? base.substring(0, max - suffix.length()) : base) + suffix;
			if (!used.contains(cand)) {
				return new NAME16I(cand, i);
			}
		}
	}

	/**
	 * Registers the server of srvAddr and its FEC (described by fecInfo) at the name server;
	 * returns the completion code (97 while the name server is busy).
	 */
	public static int sendExportInformationToENS(SrvAddr srvAddr, FECInfo fecInfo) {
		String row = String.join("\t", srvAddr.eqmContext.trim(), srvAddr.expName.trim(),
				srvAddr.subSystem == null ? "" : srvAddr.subSystem.trim(), srvAddr.fecName.trim(), srvAddr.eqmName.trim(),
				srvAddr.ipAddr.trim(), Integer.toString(srvAddr.portOffset), fecInfo.getOs(), fecInfo.getDesc(),
				fecInfo.getLoc(), fecInfo.getHdw(), fecInfo.getResp(), fecInfo.getVer());
		return write(ENS, "EXPORT", row);
	}

	public static int removeDeviceServerFromENS(String context, String server) {
		return write(ENS, "REMOVE", "/" + context + "/" + server);
	}

	public static int removeFECFromENS(String fecName) {
		return write(ENS, "REMOVE", fecName);
	}

	// ---------------------------------------------------------------- groups

	public static String[] getGroupsFromGENS(String context) {
		return names(GENS, "GROUPS", context);
	}

	/** The servers of a group, or null. */
	public static String[] getGroupMembersFromGENS(String context, String group) {
		GrpMbr[] m = getGroupMemberInformationFromGENS(context, group);
		if (m == null) {
			return null;
		}
		String[] s = new String[m.length];
		for (int i = 0; i < m.length; i++) {
			s[i] = m[i].getServer();
		}
		return s;
	}

	/** The members of a group with their device prefix, postfix and index, or null. */
	public static GrpMbr[] getGroupMemberInformationFromGENS(String context, String group) {
		String[] table = text(GENS, "MEMBERINFO", context + "/" + group);
		if (table == null) {
			return null;
		}
		List<GrpMbr> l = new ArrayList<GrpMbr>();
		for (String[] row : rows(table)) {
			GrpMbr m = new GrpMbr();
			m.setServer(row[0]);
			m.setDevPrefix(row.length > 1 ? row[1] : "");
			m.setDevPostfix(row.length > 2 ? row[2] : "");
			try {
				m.setIndex(row.length > 3 ? Integer.parseInt(row[3].trim()) : 0);
			} catch (NumberFormatException e) {
				m.setIndex(0);
			}
			l.add(m);
		}
		return l.toArray(new GrpMbr[0]);
	}

	public static int addDeviceServerToGroup(String context, String server, String group, String subsystem, int index) {
		return addDeviceServerToGroup(context, server, group, subsystem, index, "", "");
	}

	/**
	 * Adds server to group (the group is created with its first member) at position index; its
	 * devices appear in the group as prefix + device + postfix. Returns the completion code.
	 */
	public static int addDeviceServerToGroup(String context, String server, String group, String subsystem, int index,
			String prefix, String postfix) {
		return write(GENS, "ADDMEMBER", String.join("\t", context, group, server, subsystem == null ? "" : subsystem,
				Integer.toString(index), prefix == null ? "" : prefix, postfix == null ? "" : postfix));
	}

	public static int removeDeviceServerFromGroup(String context, String server, String group) {
		return write(GENS, "REMOVEMEMBER", String.join("\t", context, group, server));
	}

	// ---------------------------------------------------------------- helpers

	/** The row of the FEC in the name server's FEC table, or null. */
	static String[] fecRow(String fecName) {
		String[] table = text(ENS, "FECTABLE", fecName);
		if (table == null) {
			return null;
		}
		for (String[] row : rows(table)) {
			if (row[0].equalsIgnoreCase(fecName)) {
				return row;
			}
		}
		return null;
	}

	/** A name list property (NAME64[] out), or null when the call fails. */
	static String[] names(String device, String property, String input) {
		NAME64[] out = new NAME64[MAX_NAMES];
		TDataType dout = new TDataType(out);
		if (call(device, property, dout, input, (short) 1) != 0) {
			return null;
		}
		int n = Math.min(dout.getCompletionLength(), out.length);
		String[] s = new String[n];
		for (int i = 0; i < n; i++) {
			s[i] = out[i] == null ? "" : out[i].getName().trim();
		}
		return s;
	}

	/** A text property split into lines, or null when the call fails. */
	static String[] text(String device, String property, String input) {
		char[] out = new char[MAX_TEXT];
		TDataType dout = new TDataType(out);
		if (call(device, property, dout, input, (short) 1) != 0) {
			return null;
		}
		String s = new String(out, 0, Math.min(dout.getCompletionLength(), out.length));
		int end = s.indexOf('\0');
		s = end < 0 ? s : s.substring(0, end);
		return s.isEmpty() ? new String[0] : s.split("\n");
	}

	/** Text lines split into their tab-separated columns (blank lines dropped). */
	static List<String[]> rows(String[] lines) {
		List<String[]> l = new ArrayList<String[]>();
		for (String line : lines) {
			if (line.trim().length() > 0) {
				String[] c = line.split("\t", -1);
				for (int i = 0; i < c.length; i++) {
					c[i] = c[i].trim();
				}
				l.add(c);
			}
		}
		return l;
	}

	private static int write(String device, String property, String input) {
		return call(device, property, null, input, (short) 2);
	}

	private static int call(String device, String property, TDataType dout, String input, short access) {
		try {
			TLink l = new TLink(device, property, dout, input == null ? null : new TDataType(input), access);
			return l.executeAndClose(TIMEOUT);
		} catch (UnresolvedAddressException e) {
			return TErrorList.unresolved_address;
		}
	}
}
