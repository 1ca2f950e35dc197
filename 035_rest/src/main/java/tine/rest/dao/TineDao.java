/*
 * Reads live values, archived trends, archived snapshots, alarm lists and server command lists
 * through the client API, and also lists contexts, servers, devices and properties. Each data
 * getResult overload wraps its outcome in a one-element list of TineResult. Each such overload
 * calls one fetch method (getData, getTrend, getSnapshot, getAlarms or getCommandList), which
 * writes status, stamps, element count, format and property metadata into instance fields before
 * returning the payload. The overload then copies those fields into the result, so the fetch must
 * run first. Property information and links are cached in static maps shared by all instances, and
 * the context list is cached statically once it is non-empty.
 */
package tine.rest.dao;

import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataTime;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TArrayType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.histUtils.THistorySource;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.server.alarms.TAlarmMessage;
import de.pellerio.tine.stringUtils.Str;
import de.pellerio.tine.structUtils.TTaggedStructure;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.NAME64DBL;
import de.pellerio.tine.types.TCompoundDataObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TineDao {

	/**
	 * Filled by getAllContexts on its first non-empty lookup and then returned as is; nothing here
	 * ever clears or refreshes it.
	 */
	private static ArrayList<TineContext> ctxlst = null;
	/**
	 * Keyed by the hash key built in getData, e.g. "/CTX/SRV/DEV[PRP]o:10floati:null", so the same
	 * property read with another element count, format or input mode gets its own link;
	 * checkLinkMap drops entries that stop listening.
	 */
	public static HashMap<String, TLink> lnkmap = new HashMap<String, TLink>();
	/**
	 * Keyed by "/ctx/svr/device[property]" and shared by getData, getTrend and getSnapshot, so
	 * property information is queried only on a miss; entries are never removed here.
	 */
	public static HashMap<String, TPropertyQuery> prpmap = new HashMap<String, TPropertyQuery>();

	/**
	 * Returns null, not an empty array, when no link is cached, so callers must check for null.
	 */
	public static TLink[] getLinks() {
		if (lnkmap.size() == 0)
			return null;
		else
			return lnkmap.values().toArray(new TLink[0]);
	}

	/**
	 * Queries nothing and returns one default-constructed TineResult.
	 */
	public List<TineResult> getResult() {
		List<TineResult> result = new ArrayList();
		result.add(new TineResult());
		return result;
	}

	/**
	 * A null delimiter becomes ", ", and elems of 0 or less means the property's own size. Any
	 * exception is printed and turns into a null return instead of a list.
	 */
	public List<TineResult> getResult(final TineServer server, final String fqdn, final String prop, int elems, String format, String inmode, String accmode,
			String arraydlm, String fielddlm, final boolean asObject) {
		try {
			if (arraydlm == null)
				arraydlm = ", ";
			if (fielddlm == null)
				fielddlm = ", ";
			TineResult result = new TineResult(server.getContext(), server.getName(), fqdn, prop);
			result.setData(getData(result.getContext(), result.getServer(), result.getDevice(), result.getProperty(), elems, format, inmode, accmode, arraydlm,
					fielddlm, asObject));
			result.setNumElements(numElements);
			result.setTimeStamp(timestamp);
			result.setSystemStamp(sysstamp);
			result.setStatus(stsString);
			result.setStsCode(stsCode);
			// Reads the field, which getData sets to the format actually delivered, not the
			// requested format argument.
			result.setFormat(this.format);
			result.setDescription(prpDesc);
			result.setArray_type(prpArrayType);
			result.setUnits(prpEgu);
			result.setUnits_x(prpXEgu);
			result.setMaximum(prpMax);
			result.setMinimum(prpMin);
			result.setMaximum_x(prpXMax);
			result.setMinimum_x(prpXMin);
			ArrayList<TineResult> list = new ArrayList<TineResult>();
			list.add(result);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the property's default size, format, modes and delimiters, with string output.
	 */
	public List<TineResult> getResult(final TineServer server, final String fqdn, final String prop) {
		return getResult(server, fqdn, prop, 0, null, null, null, null, null, false);
	}

	/**
	 * A null or empty context or server yields null before any TineServer is built.
	 */
	public List<TineResult> getResult(final String context, final String server, final String fqdn, final String prop, int elems, String format, String inmode,
			String accmode, String arraydlm, String fielddlm, final boolean asObject) {

		if (context == null || context.length() == 0)
			return null;
		if (server == null || server.length() == 0)
			return null;
		if (arraydlm == null)
			arraydlm = ", ";
		if (fielddlm == null)
			fielddlm = ", ";
		return getResult(new TineServer(context, server), fqdn, prop, elems, format, inmode, accmode, arraydlm, fielddlm, asObject);
	}

	public List<TineResult> getResult(final String context, final String server, final String fqdn, final String prop) {
		return getResult(context, server, fqdn, prop, 0, null, null, null, null, null, false);
	}

	/**
	 * Passes the result's context, server, device and property, as TineResult holds them, to
	 * getTrend; start and stop bound the archive time range.
	 */
	public List<TineResult> getResult(final String context, final String server, final String fqdn, final String history_source, double start, double stop,
			int compress, int precision, int maxcount, String xpath, String ypath, boolean asObject) {
		try {
			TineResult result = new TineResult(context, server, fqdn, history_source);
			result.setData(getTrend(result.getContext(), result.getServer(), result.getDevice(), result.getProperty(), start, stop, compress, precision, maxcount,
					xpath, ypath, asObject));
			result.setNumElements(numElements);
			result.setTimeStamp(timestamp);
			result.setSystemStamp(sysstamp);
			result.setStsCode(stsCode);
			result.setStatus(stsString);
			result.setFormat(format);
			result.setDescription(prpDesc);
			result.setArray_type(prpArrayType);
			result.setUnits(prpEgu);
			result.setUnits_x(prpXEgu);
			result.setMaximum(prpMax);
			result.setMinimum(prpMin);
			result.setMaximum_x(prpXMax);
			result.setMinimum_x(prpXMin);
			ArrayList<TineResult> list = new ArrayList<TineResult>();
			list.add(result);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies only status, stamps, count and format, so description, units and ranges stay as the
	 * TineResult constructor leaves them.
	 */
	public List<TineResult> getResult(final String context, final String server, final String fqdn, final String snapshot_source, double time, int mindx,
			String dlimit, boolean asObject) {
		try {
			TineResult result = new TineResult(context, server, fqdn, snapshot_source);
			result.setData(getSnapshot(result.getContext(), result.getServer(), result.getDevice(), result.getProperty(), time, mindx, dlimit, asObject));
			result.setNumElements(numElements);
			result.setTimeStamp(timestamp);
			result.setSystemStamp(sysstamp);
			result.setStatus(stsString);
			result.setFormat(format);
			ArrayList<TineResult> list = new ArrayList<TineResult>();
			list.add(result);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Labels the result with property "ALARMS"; tsmin and tsmax go to getAlarms, which scales them
	 * by 1000.
	 */
	public List<TineResult> getResult(String context, String server, String fqdn, double tsmin, double tsmax, int maxevents, boolean noheader) {
		try {
			TineResult result = new TineResult(context, server, fqdn, "ALARMS");
			result.setData(getAlarms(result.getContext(), result.getServer(), result.getDevice(), tsmin, tsmax, maxevents, noheader));
			result.setNumElements(numElements);
			result.setTimeStamp(timestamp);
			result.setSystemStamp(sysstamp);
			result.setStatus(stsString);
			result.setFormat(format);
			ArrayList<TineResult> list = new ArrayList<TineResult>();
			list.add(result);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Labels the result as device "ALL", property "COMMANDS"; flags go straight to the
	 * server-command query.
	 */
	public List<TineResult> getResult(String context, String server, int flags) {
		try {
			String fqdn = "ALL";
			String history_source = "COMMANDS";
			TineResult result = new TineResult(context, server, fqdn, history_source);
			result.setData(getCommandList(context, server, flags));
			result.setNumElements(numElements);
			result.setTimeStamp(timestamp);
			result.setSystemStamp(sysstamp);
			result.setStatus(stsString);
			result.setFormat(format);
			ArrayList<TineResult> list = new ArrayList<TineResult>();
			list.add(result);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * A null answer from the server yields the shared TineProperty.nullList and an exception
	 * yields null. Otherwise the result holds one TineProperty per name, in server order.
	 */
	public List<TineProperty> getAllProperties(final TineServer server, final String fqdn) {
		try {
			String[] properties = server.getProperties(fqdn);
			if (properties == null)
				return TineProperty.nullList;
			ArrayList<TineProperty> list = new ArrayList<TineProperty>();
			for (String p : properties) {
				list.add(new TineProperty(server.getContext(), server.getName(), p));
			}
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the same null-on-empty guard as the other string overloads.
	 */
	public List<TineProperty> getAllProperties(final String context, final String server, final String fqdn) {
		if (context == null || context.length() == 0)
			return null;
		if (server == null || server.length() == 0)
			return null;
		return getAllProperties(new TineServer(context, server), fqdn);

	}

	/**
	 * Mirrors getAllProperties for device names, returning TineDevice.nullList when the server
	 * returns null.
	 */
	public List<TineDevice> getAllDevices(final TineServer server, final String fqdn) {
		try {
			String[] devices = server.getDevices(fqdn);
			if (devices == null)
				return TineDevice.nullList;
			ArrayList<TineDevice> list = new ArrayList<TineDevice>();
			for (String d : devices) {
				list.add(new TineDevice(server.getContext(), server.getName(), d));
			}
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public List<TineDevice> getAllDevices(final String context, final String server, final String fqdn) {
		if (context == null || context.length() == 0)
			return null;
		if (server == null || server.length() == 0)
			return null;
		return getAllDevices(new TineServer(context, server), fqdn);

	}

	/**
	 * Does a case-insensitive linear search over the cached contexts and then that context's
	 * servers; null when either name has no match.
	 */
	public TineServer getServer(String context, String server) {
		List<TineContext> cl = getAllContexts();
		for (TineContext c : cl) {
			if (c.getName().compareToIgnoreCase(context) == 0) {
				List<TineServer> sl = getAllServers(c);
				for (TineServer s : sl) {
					if (s.getName().compareToIgnoreCase(server) == 0) {
						return s;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds new TineServer wrappers on every call, while the ServerQuery array itself stays
	 * cached inside the TineContext after its first fetch.
	 */
	public List<TineServer> getAllServers(TineContext c) {
		try {
			ServerQuery[] sqy = c.getServers();
			if (sqy == null)
				return TineServer.nullList;

			ArrayList<TineServer> list = new ArrayList<TineServer>();
			for (ServerQuery s : sqy) {
				list.add(new TineServer(s));
			}

			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}

	/**
	 * Builds a fresh TineContext, so its server query is not shared with the cached context list.
	 */
	public List<TineServer> getAllServers(String context) {
		if (context == null || context.length() == 0)
			return null;
		return getAllServers(new TineContext(context));

	}

	public List<TineContext> getAllContexts() {
		// Reads the static cache once into a local, so the check and the return use the same
		// reference.
		ArrayList<TineContext> lst = ctxlst;
		if (lst != null)
			return lst;
		// Rebuilds the list on a miss and stores it only when non-empty, so an empty or failed
		// lookup is retried on the next call.
		lst = new ArrayList<TineContext>();
		try {
			String[] contexts = TQuery.getContexts();
			for (String c : contexts) {
				lst.add(new TineContext(c));
			}
			if (lst.size() > 0)
				ctxlst = lst;
		} catch (Exception ex) {
			// If the query throws, including a null contexts array reaching the loop, the list
			// built so far is returned but not cached.
			ex.printStackTrace();
		}
		return lst;
	}

	/**
	 * Matches case-insensitively against the cached list; null when nothing matches.
	 */
	public TineContext getContext(String context) {
		List<TineContext> cl = getAllContexts();
		for (TineContext c : cl) {
			if (c.getName().compareToIgnoreCase(context) == 0) {
				return c;
			}
		}
		return null;
	}

	/*************************************************************************************************************/
	/*************************************************************************************************************/

	private boolean debug = false;
	/**
	 * Each fetch method writes the requested count here first, then the delivered count on
	 * success.
	 */
	int numElements;
	/**
	 * Status code of the last fetch, read by getResult right after the call.
	 */
	int stsCode;
	/**
	 * Stamp of the last successful fetch; getCommandList uses the wall clock in milliseconds
	 * instead.
	 */
	long timestamp;
	int sysstamp;
	String stsString;

	/**
	 * Copied from the cached TPropertyQuery; only getData fills all of these, while getTrend and
	 * getSnapshot set prpDesc alone.
	 */
	String prpDesc;
	String prpEgu;
	String prpXEgu;
	String prpArrayType;
	double prpMin;
	double prpMax;
	double prpXMin;
	double prpXMax;

	/**
	 * Last payload: a String (errors start with "ERR: ") or, with asObject, the data object.
	 */
	Object dataResult;
	/**
	 * In getData a parameter of the same name shadows this field, so only this.format writes it
	 * there.
	 */
	String format;

	public void setDebug(boolean dbg) {
		debug = dbg;
	}

	private void checkLinkMap() {
		// Remove links from the link map that are no longer listening.
		String[] k = lnkmap.keySet().toArray(new String[0]);
		for (String x : k) {
			TLink l = lnkmap.get(x);
			if (!l.isListening()) {
				if (debug)
					System.out.println("link = " + x + " is NOT a listening link! -> remove it.");
				lnkmap.remove(x);
			}
		}
	}

	/**
	 * Reads one property through a cached TLink and returns the output as a delimited string, or
	 * the data object when asObject is set. On failure it returns a string starting with "ERR: "
	 * and keeps the code in stsCode.
	 */
	public Object getData(final String ctx, final String svr, final String fqd, final String prp, int elems, String format, String inmode, String accmode,
			String arraydlm, String fielddlm, final boolean asObject) {

		// Runs first so a cached link that has stopped listening is recreated below rather than
		// reused.
		checkLinkMap();

		// link key is per TLink object
		String lnk_key = "/" + ctx + "/" + svr + "/" + fqd;

		// map key need to have the property hande included
		String map_key = lnk_key + "[" + prp + "]";

		// For example, ctx "CTX", svr "SRV", fqd "DEV", prp "PRP" give link key "/CTX/SRV/DEV" and
		// map key "/CTX/SRV/DEV[PRP]".
		TPropertyQuery p = prpmap.get(map_key);

		if (debug)
			System.out.println("getData called for " + map_key);

		// Only a cache miss queries property information; the first returned entry is cached and
		// used.
		if (p == null) {
			TPropertyQuery[] lp = TQuery.getPropertyInformation(ctx, svr, fqd, prp);
			if (lp == null) {
				stsCode = 54;
				stsString = "invalid property";
				dataResult = "ERR: unavailable";
				return dataResult;
			}
			prpmap.put(map_key, lp[0]);
			p = lp[0];
			if (debug)
				System.out.println("put " + map_key + " in property map (size = " + prpmap.size() + ")");
		}

		// Metadata comes from the cache, so it reflects the property information as first fetched.
		prpDesc = p.prpDescription;
		prpEgu = p.prpUnits;
		prpXEgu = p.rngUnits;

		prpMin = p.prpMinValue;
		prpMax = p.prpMaxValue;

		prpXMin = p.rngMinValue;
		prpXMax = p.rngMaxValue;

		prpArrayType = TArrayType.toString(p.prpArrayType);

		// User can ask for a custom format different than the one set in
		// property information.
		short sformat = 0;
		// A requested format name overrides the property's format code.
		if (format != null)
			sformat = TFormat.getFormatCode(format);
		else
			sformat = (short) p.prpFormat;

		String structTag = p.prpTag;
		// The prefix check ignores case, so format "struct.MyTag" selects tag "MyTag", the text
		// after the 7-character prefix; otherwise the property's own tag is kept.
		if (format != null) {
			if (format.toUpperCase().startsWith("STRUCT.")) {
				structTag = format.substring(7);
			}
		}

		// read access is always requested
		int accmd = 1;
		// Read access is always ORed with whatever bits the caller's access mode adds.
		accmd |= TAccess.getAccessCode(accmode);

		// Bit 8 of the combined code makes the execute step below use executeAndClose instead of
		// executeAndListen.
		boolean noheader = (accmd & 8) == 8;

		// A zero or negative request falls back to the property's size, e.g. elems 0 with prpSize
		// 100 asks for 100 elements.
		if (elems <= 0)
			elems = p.prpSize;
		numElements = elems;

		TDataType incoming = null;
		// Builds an input data type only when an input mode is given. Its format proposal is the
		// requested output format if any, else the property's input format.
		if (inmode != null && inmode.length() > 0) {
			String proposal;
			if (format != null)
				// an additional format proposal given to required output data type
				proposal = TFormat.toString((int) TFormat.getFormatCode(format));

			else
				proposal = TFormat.toString((int) p.prpFormatIn);

			incoming = TDataType.toTDataType(inmode, proposal);
		}

		// Gives format a value so the hash key below can lower-case it; with no requested format
		// this is the property's format name.
		if (format == null)
			format = TFormat.toString((short) sformat);

		// One link can return just a specific number of elements and a specific
		// format. For this reason both the number of elements and data format
		// are included in hash key for the element/format to be returned by link.
		String hash_key = map_key + "o:" + elems + format.toLowerCase() + "i:" + (inmode == null ? "null" : inmode);

		if (debug) {
			System.out.println("asking for " + numElements + " " + TFormat.toString((int) sformat) + " elements; hash key: " + hash_key);
		}

		TLink lnk = lnkmap.get(hash_key);

		int ownedHandle = 0;
		TDataType outgoing = null;
		if (lnk == null) {
			if (debug) {
				System.out.println("make a link object for this key");
			}
			// structured data format
			if (sformat == 7) {
				// outgoing data type is set as tagged structure in this case
				// tagged structure corresponding to property(link) format is required
				// tine client API will use it to decode structure values for the required property
				String context = ctx;
				String server = svr;
				// Registration of the structure tag must succeed before any tagged structure is
				// created; on failure its error code and text become the status.
				int rc = TQuery.AcquireAndRegisterStructInfo(context, server, structTag);
				if (rc != TErrorList.NOERROR) {
					String msg = TErrorList.getErrorString(rc);
					dataResult = "ERR: cannot acquire structure information for " + structTag + " : " + msg;
					if (debug)
						System.out.println(dataResult);
					stsCode = rc;
					stsString = msg;
					return dataResult;
				}
				// create array of structures here
				TTaggedStructure[] container = new TTaggedStructure[numElements];
				for (int i = 0; i < numElements; i++) {
					container[i] = new TTaggedStructure(structTag);
				}
				outgoing = new TDataType(container);
			}
			else {
				// Other formats get a plain buffer of numElements elements in the chosen format
				// code.
				outgoing = new TDataType(numElements, (short) sformat);
			}
			// Builds the link on the link key plus property and caches it under the full hash key,
			// so later calls with an equal key reuse it.
			lnk = new TLink(lnk_key, prp, outgoing, incoming, accmd);
			lnkmap.put(hash_key, lnk);
			if (debug) {
				System.out.println("put " + hash_key + " in link map (size = " + lnkmap.size() + ")");
			}
		}

		int stat = noheader ? lnk.executeAndClose() : lnk.executeAndListen();
		stsCode = stat;
		stsString = TErrorList.getErrorString(stat);
		// TErrorList.hasData, not a zero check, decides whether output is read.
		if (TErrorList.hasData(stat)) {
			TDataType theOutput = lnk.getOutputDataObject();
			short dFormat = theOutput.getFormat();
			timestamp = theOutput.getDataTimeStamp();
			sysstamp = theOutput.getSystemDataStamp();
			this.format = TFormat.toString(dFormat);
			// Replaces the requested count with the number of elements actually completed.
			numElements = theOutput.getCompletionLength();
			if (asObject) {
				// The delimiters apply only to the string path; asObject takes the output object
				// as is.
				dataResult = theOutput.getDataObject(true);
			}
			else {
				theOutput.setArrayDelimiter(arraydlm);
				theOutput.setFieldDelimiter(fielddlm);
				dataResult = theOutput.toString();
			}
			if (debug) {
				System.out.println("successfully returned " + numElements + " " + TFormat.toString(theOutput.dFormat) + " elements");
			}
		}
		else {
			// The payload becomes an error string, while stamps and this.format keep values from
			// any earlier call.
			dataResult = "ERR: " + stsString;
		}
		if (debug) {
			long total = Runtime.getRuntime().totalMemory();
			long free = Runtime.getRuntime().freeMemory();
			System.out.println("available memory (KB): " + ((double) (total - free) / 1024.));
		}
		return dataResult;
	}

	/**
	 * Reads archived history for one property between tsmin and tsmax into a buffer of maxcnt
	 * compound entries. It renders the points as a list of pairs or a separated string; cmpr and
	 * xmapw go straight to THistory.getArchivedData.
	 */
	public Object getTrend(final String ctx, final String svr, final String fqd, final String prp, double tsmin, double tsmax, int cmpr, int xmapw, int maxcnt,
			String xlabels, String ylabels, boolean asObject) {

		String lnk_key = "/" + ctx + "/" + svr + "/" + fqd;

		// map key need to have the property handle included
		// this map is used as property cache to avoid calling getPropertyInformation at each data access.
		String map_key = lnk_key + "[" + prp + "]";

		TPropertyQuery p = prpmap.get(map_key);

		if (debug)
			System.out.println("getData called for " + map_key + " start @ " + tsmin + ", stop @ " + tsmax);

		if (p == null) {
			TPropertyQuery[] lp = TQuery.getPropertyInformation(ctx, svr, fqd, prp);
			if (lp == null) {
				stsCode = 54;
				stsString = "invalid property";
				dataResult = "ERR: unavailable";
				return dataResult;
			}
			prpmap.put(map_key, lp[0]);
			p = lp[0];
			if (debug)
				System.out.println("put " + map_key + " in property map (size = " + prpmap.size() + ")");
		}

		prpDesc = p.prpDescription;

		// string properties are archived as NAME64DBL (54), all others as DBLDBL (40)
		short resultFormat = (short) p.prpFormat;
		// isString also serves as the format code passed to TFormat.toString.
		int isString = TFormat.isSimpleString(resultFormat) ? 54 : 40;
		format = TFormat.toString(isString);

		NAME64DBL[] p1 = null;
		DBLDBL[] p2 = null;
		TCompoundDataObject[] data;
		// p1 or p2 keeps a typed reference to the same array as data, so point fields can be read
		// without casting.
		if (isString == 54)
			data = p1 = new NAME64DBL[maxcnt];
		else
			data = p2 = new DBLDBL[maxcnt];

		if (debug)
			System.out.println("getArchivedData " + ctx + ", " + svr + ", " + prp + "," + fqd + ", " + cmpr + ", " + xmapw + ", " + tsmin + ", " + tsmax);

		// A positive return is the point count. Zero or negative means no data, and the status is
		// its negation, e.g. -3 gives stsCode 3 and 0 gives 0.
		int dpoints = THistory.getArchivedData(ctx, svr, prp, fqd, cmpr, xmapw, tsmin, tsmax, data, 5000);
		stsCode = (dpoints > 0) ? 0 : -dpoints;
		stsString = TErrorList.getErrorString(stsCode);
		if (dpoints > 0) {
			// Takes the timestamp from the time value (dval or d2val) of the last returned point.
			timestamp = (isString == 54) ? TDataTime.getLongDataTimeStamp(p1[dpoints - 1].dval) : TDataTime
					.getLongDataTimeStamp(p2[dpoints - 1].d2val);
			sysstamp = 0;
			format = TFormat.toString(isString);
			numElements = dpoints;
			if (asObject) {
				// Each point becomes a pair: {name, dval} for strings, {d1val, d2val} otherwise.
				Object[] lst = new Object[dpoints];
				if (isString == 54) {
					for (int i = 0; i < dpoints; i++) {
						lst[i] = new Object[] { p1[i].name, p1[i].dval };
					}
				}
				else {
					for (int i = 0; i < dpoints; i++) {
						lst[i] = new double[] { p2[i].d1val, p2[i].d2val };
					}
				}
				dataResult = lst;
			}
			else {
				StringBuilder sb = new StringBuilder();
				// xlabels separates points (default ", "), and ylabels is set as the field
				// separator inside each point.
				String sep = (xlabels == null) ? ", " : xlabels;
				for (int i = 0; i < dpoints; i++) {
					data[i].setFieldSeparator(ylabels);
					sb.append(data[i].toString());
					if (i < dpoints - 1)
						sb.append(sep);
				}
				dataResult = sb.toString();
			}
		}
		else {
			dataResult = "ERR: " + stsString;
		}
		return dataResult;
	}

	/**
	 * Reads one archived snapshot of a property at the given time into an array built from the
	 * property's format and maxlen. A maxlen of 0 or less falls back to the property's size.
	 */
	public Object getSnapshot(final String ctx, final String svr, final String fqd, final String prp, double time, int maxlen, String dlimit, boolean asObject) {

		String lnk_key = "/" + ctx + "/" + svr + "/" + fqd;
		// map key need to have the property handle included
		String map_key = lnk_key + "[" + prp + "]";

		TPropertyQuery p = prpmap.get(map_key);

		if (debug)
			System.out.println("getData called for " + map_key);

		if (p == null) {
			TPropertyQuery[] lp = TQuery.getPropertyInformation(ctx, svr, fqd, prp);
			if (lp == null) {
				stsCode = 54;
				stsString = "invalid property";
				dataResult = "ERR: unavailable";
				return dataResult;
			}
			prpmap.put(map_key, lp[0]);
			p = lp[0];
			if (debug)
				System.out.println("put " + map_key + " in property map (size = " + prpmap.size() + ")");
		}

		prpDesc = p.prpDescription;
		byte resultFormat = (byte) p.prpFormat;
		format = TFormat.toString((int) resultFormat);
		if (maxlen <= 0)
			maxlen = p.prpSize;
		// The buffer type depends on the format; a null return ends with status 69 and an error
		// string.
		Object data = TFormat.makeDataArrayObject(resultFormat, (String) null, maxlen);
		if (data == null) {
			stsCode = 69;
			stsString = TErrorList.getErrorString(stsCode);
			dataResult = "ERR: cannot make data type " + format;
			return dataResult;
		}
		// The requested time goes in element 0; after success element 0 supplies the timestamp and
		// element 1 the system stamp.
		double[] rtstamp = new double[] { time, 0 };
		THistorySource metaInfo = new THistorySource();
		int rc = THistory.getArchivedSnapshot(ctx, svr, prp, fqd, rtstamp, data, 0, metaInfo);
		stsCode = rc;
		stsString = TErrorList.getErrorString(stsCode);
		if (rc == 0) {
			timestamp = TDataTime.getLongDataTimeStamp(rtstamp[0]);
			sysstamp = (int) rtstamp[1];
			format = TFormat.toString((int) resultFormat);
			numElements = metaInfo.getNumberOfPointsReturned();
			if (asObject) {
				// Returns the raw array without storing it in dataResult.
				return data;
			}
			StringBuilder sb = new StringBuilder();
			String sep = (dlimit == null) ? ", " : dlimit;
			// Array.get reads primitive and object arrays alike; only the points reported as
			// returned are joined, not the whole buffer.
			for (int i = 0; i < numElements; i++) {
				sb.append(Array.get(data, i).toString());
				if (i < numElements - 1)
					sb.append(sep);
			}
			dataResult = sb.toString();
		}
		else {
			dataResult = "ERR: " + stsString;
		}
		return dataResult;
	}

	/**
	 * Fetches alarms for the server between tsmin and tsmax, given in seconds and passed on in
	 * milliseconds (e.g. 1.5 becomes 1500); fqdn only forms the debug key. stsCode is set to 0 up
	 * front and no path changes it.
	 */
	public Object getAlarms(String context, String server, String fqdn, double tsmin, double tsmax, int maxevents, boolean noheader) {

		String lnk_key = "/" + context + "/" + server + "/" + fqdn;

		// map key need to have the property handle included
		String map_key = lnk_key + "[ALARMS]";
		if (debug) {
			System.out.println("getData called for " + map_key);
		}

		format = "STRING";
		stsCode = 0;
		stsString = TErrorList.getErrorString(0);

		TAlarmMessage[] data = TAlarmSystem.getAlarms(context, server, null, (long) (tsmin * 1000), (long) (tsmax * 1000), maxevents, true, false);
		if (data != null && data.length > 0) {
			// clear the duplicates
			TAlarmMessage[] x = TAlarmSystem.removeDuplicates(data);
			// After duplicates are removed, the timestamp comes from the first remaining alarm and
			// the count covers only the remaining ones.
			timestamp = x[0].getTimeStamp();
			sysstamp = 0;
			numElements = x.length;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < numElements; i++) {
				// Each alarm is bracketed and comma-joined, with noheader inverted into the flag
				// passed to toString.
				sb.append("[" + x[i].toString(!noheader) + "]");
				if (i < numElements - 1) {
					sb.append(", ");
				}
			}
			dataResult = sb.toString();
		}
		else {
			// A null or empty answer yields count 0 and fixed text, while the earlier timestamp is
			// kept.
			numElements = 0;
			dataResult = "--no alarms--";
		}
		return dataResult;
	}

	/**
	 * Lists the server's commands via TQuery.getServerCommands, passing cmd as its flag argument.
	 */
	public Object getCommandList(String context, String server, int cmd) {

		String lnk_key = "/" + context + "/" + server + "/ALL";

		String map_key = lnk_key + "[COMMANDS]";
		if (debug)
			System.out.println("getData called for " + map_key);

		String[] commands = null;

		try {
			commands = TQuery.getServerCommands(context, server, cmd);
		} catch (Exception ex) {
			// On exception only stsString and dataResult change; stsCode keeps its previous value.
			stsString = "ERR : " + ex.getLocalizedMessage();
			return dataResult = stsString;
		}

		{
			format = "STRING";
			stsCode = 0;
			stsString = TErrorList.getErrorString(0);
			if (commands != null && commands.length > 0) {
				timestamp = System.currentTimeMillis();
				sysstamp = 0;
				StringBuilder sb = new StringBuilder();
				int actuallyAssigned = 0;
				// Null and blank entries are skipped, and the rest are trimmed and bracketed. For
				// example, {" A ", null, "", "B"} gives "[A], [B]" with numElements 2, and
				// actuallyAssigned decides where separators go.
				for (int i = 0; i < commands.length; i++) {
					if (commands[i] != null) {
						String m = Str.trim(commands[i]);
						if (m.length() == 0) {
							continue;
						}
						if (actuallyAssigned > 0) {
							sb.append(", ");
						}
						sb.append("[" + m + "]");
						actuallyAssigned++;
					}
				}
				numElements = actuallyAssigned;
				dataResult = sb.toString();
			}
			else {
				numElements = 0;
				dataResult = "--no server commands found --";
			}
			return dataResult;
		}
	}

}
