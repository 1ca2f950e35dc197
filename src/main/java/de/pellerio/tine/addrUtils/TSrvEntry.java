package de.pellerio.tine.addrUtils;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where a device server runs, as the name server tells: its FEC, its equipment module and the
 * FEC's address. Resolved entries are cached until reset().
 */
public class TSrvEntry {

	private static final Map<String, TSrvEntry> cache = new ConcurrentHashMap<String, TSrvEntry>();

	public String fecName;

	public String eqmName;

	/** The FEC's host and port offset; null when the server could not be resolved. */
	public TFecEntry fecAddr;

	private final String server;
	private final String context;

	/** Resolves server in context through the name server. */
	public TSrvEntry(String server, String context) {
		this.server = server;
		this.context = context;
		TSrvEntry known = cache.get(key(context, server));
		if (known != null) {
			fecName = known.fecName;
			eqmName = known.eqmName;
			fecAddr = known.fecAddr;
			return;
		}
		String[] a = TLinkFactory.getInstance().lookupAddress(context, server);
		if (a == null) {
			return;
		}
		try {
			fecAddr = new TFecEntry(InetAddress.getByName(a[0].trim()), Integer.parseInt(a[1].trim()));
		} catch (UnknownHostException | NumberFormatException e) {
			return;
		}
		fecName = a[2].trim();
		eqmName = a[3].trim();
		cache.put(key(context, server), this);
	}

	public String getFecName() {
		return fecName;
	}

	public String getEqmName() {
		return eqmName;
	}

	public TFecEntry getFecAddr() {
		return fecAddr;
	}

	/** The address record of server in context, or null when it cannot be resolved. */
	public static SrvAddr getSrvAddrFromENS(String server, String context) {
		TSrvEntry e = new TSrvEntry(server, context);
		if (e.fecAddr == null) {
			return null;
		}
		return new SrvAddr(e.fecName, e.fecAddr.fecHost.getHostAddress(), e.fecAddr.fecPortOffset, e.eqmName, server,
				context);
	}

	/** True when the address of server name (in any context) is in the cache. */
	public static boolean isEnsInCache(String name) {
		for (TSrvEntry e : cache.values()) {
			if (e.server.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** Forgets every cached address. */
	public static void reset() {
		cache.clear();
		TLinkFactory.getInstance().flushRedirectionList();
	}

	/** 0 when a name server answers, else the completion code of the attempt. */
	public static int findNameServerOnNetwork() {
		try {
			TLink l = new TLink("/SITE/ENS", "SRVSTARTTIME", new TDataType(new int[1]), null, (short) 1);
			return l.executeAndClose(ENSTools.TIMEOUT);
		} catch (UnresolvedAddressException e) {
			return TErrorList.unresolved_address;
		}
	}

	private static String key(String context, String server) {
		return (context + "/" + server).toUpperCase();
	}
}
