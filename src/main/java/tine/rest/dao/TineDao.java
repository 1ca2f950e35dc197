/*
 * Serves read, archive-trend, archive-snapshot, alarm, command-list and ping requests against
 * control-system servers through the TLink and TQuery client API, and also lists contexts,
 * servers, devices and properties. Each getResult overload builds a TineResult, calls a fetch
 * method (getData, getTrend, getSnapshot, getAlarms or getCommandList), then copies the status,
 * timestamps, format, element count and property metadata that the fetch method left in instance
 * fields. So one instance carries the state of its last fetch, and a fetch must run before its
 * fields are read. Two static maps, shared by every instance, cache property information and live
 * links between calls.
 */
package tine.rest.dao;

import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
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
import de.pellerio.tine.types.NAME32I;
import de.pellerio.tine.types.NAME64DBL;
import de.pellerio.tine.types.TCompoundDataObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TineDao implements TLinkCallback {
	/**
	 * Context list cached by getAllContexts; it is stored only when non-empty and is never
	 * refreshed afterwards.
	 */
	private static ArrayList<TineContext> ctxlst = null;
	/**
	 * Links keyed by the property path plus "o:" and the requested size, the lower-cased format
	 * name, "i:" and the input data text; checkLinkMap drops entries that are no longer listening
	 * before each getData.
	 */
	public static HashMap<String,TLink> lnkmap = new HashMap<String,TLink>();
	/**
	 * Property query results keyed as "/ctx/srv/dev[prop]", filled on first lookup by getData,
	 * getTrend or getSnapshot; the shown code never removes entries.
	 */
	public static HashMap<String,de.pellerio.tine.queryUtils.TPropertyQuery> prpmap = 
			new HashMap<String,de.pellerio.tine.queryUtils.TPropertyQuery>();
	
	/**
	 * Returns null, not an empty array, when no link is cached.
	 */
	public static TLink[] getLinks() {
		if (lnkmap.size() == 0) return null;
		return lnkmap.values().toArray(new TLink[0]);
	}
	
	/**
	 * Names accepted by isAllowedDataType, matched exactly and case-sensitively; the two "+utc"
	 * names are the ones the trend overload assigns.
	 */
	private static List<String> data_types = Arrays.asList("unknown","boolean",
			"bits","integer","number","string","struct", "number+utc", "string+utc");
	public static boolean isAllowedDataType(String check) {
		return data_types.contains(check);
	}

	/**
	 * Returns a list holding one default-constructed TineResult and performs no query.
	 */
	public List<TineResult> getResult() {
		List<TineResult> result = new ArrayList<TineResult>();
		result.add(new TineResult());
		return result;
	}
	
	/**
	 * getData must run before the setters, because every value copied afterwards is an instance
	 * field it writes; if getData returns early (for example, unknown property), metadata and
	 * timestamps still hold the previous call's values. Null delimiters become ", ", and any
	 * exception is printed and yields null instead of a list.
	 */
	public List<TineResult> getResult(TineServer ts, String dev, String prp, int max, String prename, 
			String indata, String acc,String arrdel, String valdel, boolean isObj) {
		try {
			if (arrdel == null) arrdel = ", ";
			if (valdel == null) valdel = ", ";
			TineResult r = new TineResult(ts.getContext(), ts.getName(), dev, prp);
			r.setData(getData(r.getContext(), r.getServer(), r.getDevice(), r.getProperty(), max, prename, indata, acc, arrdel, valdel, isObj));
			r.setNumElements(numElements);
			r.setTimeStamp(timestamp);
			r.setSystemStamp(sysstamp);
			r.setStatus(stsString);
			r.setStsCode(stsCode);
			r.setFormat(format);
			r.setDescription(prpDesc);
			r.setArray_type(prpArrayType);
			r.setUnits(prpEgu);
			r.setUnits_x(prpXEgu);
			r.setMaximum(prpMax);
			r.setMinimum(prpMin);
			r.setMaximum_x(prpXMax);
			r.setMinimum_x(prpXMin);
			List<TineResult> list = new ArrayList<TineResult>();
			list.add(r);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Defaults: max 0 lets getData use the property's own size, with no format override, input
	 * data or access string.
	 */
	public List<TineResult> getResult(TineServer ts, String dev, String prp) {
		return getResult(ts,dev,prp,0,null,null,null,null,null,false);
	}

	/**
	 * An empty or null context or server name returns null before any server object is built.
	 */
	public List<TineResult> getResult(String ctx, String srv, String dev, String prp,
			int max, String prename, 
			String indata, String acc, String arrdel, String valdel, boolean isObj) {
		if (ctx == null || ctx.length() == 0) return null;
		if (srv == null || srv.length() == 0) return null;
		if (arrdel == null) arrdel = ", ";
		if (valdel == null) valdel = ", ";
		return getResult(new TineServer(ctx,srv),dev,prp,max, prename, indata,
				acc,arrdel,valdel,isObj);
	}

	public List<TineResult> getResult(String ctx, String srv, String dev, String prp) {
		return getResult(ctx,srv,dev,prp,0,null,null,null,null,null,false);
	}

	/**
	 * Archive-trend variant: getTrend fills the shared fields, and fmtCode, also set by getTrend
	 * from the property's format, decides the data_type label.
	 */
	public List<TineResult> getResult(String ctx, String srv, String dev, String prp,
			double start, double stop, int mode, int option, int pts, 
			String pdel, String vdel, boolean isObj) {
		try {
			TineResult r = new TineResult(ctx, srv, dev, prp);
			r.setData(getTrend(r.getContext(), r.getServer(), r.getDevice(), r.getProperty(),
					start, stop, mode, option, pts, pdel, vdel, isObj));
			r.setNumElements(numElements);
			r.setTimeStamp(timestamp);
			r.setSystemStamp(sysstamp);
			r.setStsCode(stsCode);
			r.setStatus(stsString);
			r.setFormat(format);
			// A numeric property gets "number+utc" and a simple string property gets "string+utc";
			// any other format leaves the TineResult's own default data type.
			if (TFormat.isNumberFormat((short) fmtCode)) r.setData_type("number+utc");
			if (TFormat.isSimpleString((short) fmtCode)) r.setData_type("string+utc");
			r.setDescription(prpDesc);
			r.setArray_type(prpArrayType);
			r.setUnits(prpEgu);
			r.setUnits_x(prpXEgu);
			r.setMaximum(prpMax);
			r.setMinimum(prpMin);
			r.setMaximum_x(prpXMax);
			r.setMinimum_x(prpXMin);
			List<TineResult> list = new ArrayList<TineResult>();
			list.add(r);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Ping callback: a link status of 0 marks the NAME32I user object alive (1) and closes the
	 * link. Any other status keeps the link open until pingAllStartTime plus resultTimeout has
	 * passed, then marks it 0; until then ival stays -1, so the polling loop in getPingAllResult
	 * keeps waiting.
	 */
	@Override
	public void callback(TLink lnk) {
		NAME32I obj = (NAME32I) lnk.getUserObject();
		if (lnk.linkStatus == 0) {
			obj.ival = 1; /* alive */
			lnk.close();
			/* disable callback */
		} else {
			/* continue to listen until the result timeout has passed */
			if (System.currentTimeMillis() > (pingAllStartTime + resultTimeout)) {
				obj.ival = 0; /* not alive */
				lnk.close();
			}
		}
	}

	/**
	 * Both values are written before pings start: pingServer sets resultTimeout and
	 * getPingAllResult sets pingAllStartTime, and callback reads both.
	 */
	private int resultTimeout = 1000;
	private long pingAllStartTime = 0;
	/**
	 * Attaches a link to the server's "#0" device for SRVSTARTTIME, with this object as callback
	 * and pingResults[k] as user object. A thrown RuntimeException leaves result at -1, so a
	 * failed or refused attach marks the server not alive (0) right away.
	 */
	private void pingServer(String ctx, String srv, int timeout, int k) {
		resultTimeout = timeout;
		int result = -1;
		try {	
			TDataType tout = new TDataType(32, (short)4);
			TLink lnk = new TLink("/"+ctx+"/"+srv+"/#0","SRVSTARTTIME", tout, new TDataType(), 
					(short)1);
			result = lnk.attach(3, this, 500, pingResults[k]);
		} catch (RuntimeException ex) {
			//ignore
		}
		if (result < 0) {
			pingResults[k].ival = 0; /* not alive */
		}
	}
	
	/**
	 * One entry per server, in the order TQuery returned them; ival -1 means pending, 0 not alive
	 * and 1 alive.
	 */
	private NAME32I[] pingResults = null;
	/**
	 * Pings every server in the context and waits for all answers. The loop polls every 100 ms
	 * until no entry is pending, or until timeout plus 1000 ms have passed since the start. On
	 * that deadline any pending entry is forced to 0; for example, timeout 2000 gives up 3000 ms
	 * after the pings began. Each element of the result is a server/active field pair.
	 */
	public List<TineResult> getPingAllResult(String ctx, int timeout, boolean sorted) {
		try {
			TineResult result = new TineResult(ctx,"all servers"," ","SRVSTARTTIME");
			String[] srv = TQuery.getDeviceServers(ctx,null);
			pingResults = new NAME32I[srv.length];
			pingAllStartTime = System.currentTimeMillis();
			for (int k = 0; k < pingResults.length; k++) {
				pingResults[k] = new NAME32I(srv[k],-1);
				pingServer(ctx, srv[k], timeout, k);
			}
			boolean done = false;
			while (!done) {
				// Hard deadline, which stops the wait even if a callback never fires.
				if (System.currentTimeMillis() > (pingAllStartTime + timeout + 1000)) {
					for (int k = 0; k < srv.length; k++) {
						if (pingResults[k].ival < 0) pingResults[k].ival = 0;
					}
					break;
				}
				try { Thread.sleep(100); } catch (Exception ex) {}
				// Assume finished, then re-check: any entry still at -1 keeps the loop running.
				done = true;
				for (int k = 0; k < srv.length; k++) {
					if (pingResults[k].ival < 0) {
						done = false;
						break;
					}
				}
			}
			// This instance serves only as the outer object for creating FieldValue inner-class
			// instances.
			TTaggedStructure thisItem = new TTaggedStructure();
			Object[] obj = new Object[pingResults.length];
			for (int k = 0; k < pingResults.length; k++) {
				Object[] fval = new Object[2];
				fval[0] = thisItem.new FieldValue("server", Str.trim(pingResults[k].name));
				fval[1] = thisItem.new FieldValue("active", pingResults[k].ival);
				obj[k] = (Object) (fval);
			}
			result.setData(obj);
			result.setNumElements(pingResults.length);
			result.setTimeStamp(System.currentTimeMillis());
			result.setStatus("success");
			result.setFormat("NAME32I");
			List<TineResult> list = new ArrayList<TineResult>();
			list.add(result);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Snapshot variant: only status, stamps, format and count are copied, so property metadata is
	 * not set on this result.
	 */
	public List<TineResult> getResult(String ctx, String srv, String dev, String prp,
		double timns, int pts, String sep, boolean isObj) {
		try {
			TineResult r = new TineResult(ctx,srv,dev,prp);
			r.setData(getSnapshot(r.getContext(), r.getServer(), r.getDevice(), 
				r.getProperty(), timns, pts, sep, isObj));
			r.setNumElements(numElements);
			r.setTimeStamp(timestamp);
			r.setSystemStamp(sysstamp);
			r.setStatus(stsString);
			r.setFormat(format);

			List<TineResult> list = new ArrayList<TineResult>();
			list.add(r);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * st and en are in seconds (getAlarms scales them to milliseconds); catchall is passed through
	 * as getAlarms' csv flag.
	 */
	public List<TineResult> getResult(String ctx, String srv, String dev, double st,
		double en, int max, boolean catchall) {
		try {
			TineResult r = new TineResult(ctx,srv,dev,"ALARMS");
			r.setData(getAlarms(r.getContext(), r.getServer(), r.getDevice(), st, en, max, catchall));
			r.setNumElements(numElements);
			r.setTimeStamp(timestamp);
			r.setSystemStamp(sysstamp);
			r.setStatus(stsString);
			r.setFormat(format);
			List<TineResult> list = new ArrayList<TineResult>();
			list.add(r);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * mode is passed to getCommandList as the command-list version.
	 */
	public List<TineResult> getResult(String ctx, String srv, int mode) {
		try {
			TineResult r = new TineResult(ctx,srv,"ALL","COMMANDS");
			r.setData(getCommandList(ctx, srv, mode));
			r.setNumElements(numElements);
			r.setTimeStamp(timestamp);
			r.setSystemStamp(sysstamp);
			r.setStatus(stsString);
			r.setFormat(format);
			List<TineResult> list = new ArrayList<TineResult>();
			list.add(r);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * There are three outcomes: TineProperty.nullList when the server reports no properties, a
	 * filled list otherwise, and null if any exception is thrown.
	 */
	public List<TineProperty> getAllProperties(TineServer srv, String dev) {
		try {
			String[] prp = srv.getProperties(dev);
			if (prp == null) return TineProperty.nullList;
			List<TineProperty> list = new ArrayList<TineProperty>();
			for (String p : prp) {
				list.add(new TineProperty(srv.getContext(), srv.getName(), p));
			}
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public List<TineProperty> getAllProperties(String ctx, String srvname, String dev) {
		if (ctx == null || ctx.length() == 0) return null;
		if (srvname == null || srvname.length() == 0) return null;
		return getAllProperties(new TineServer(ctx,srvname),dev);
	}
	
	/**
	 * Same pattern as getAllProperties: nullList for no devices, null on exception; flt is passed
	 * to the server's device query.
	 */
	public List<TineDevice> getAllDevices(TineServer srv, String flt) {
		try {
			String[] devices = srv.getDevices(flt);
			if (devices == null) return TineDevice.nullList;
			List<TineDevice> list = new ArrayList<TineDevice>();
			for (String d : devices) {
				list.add(new TineDevice(srv.getContext(), srv.getName(), d));
			}
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public List<TineDevice> getAllDevices(String ctx, String srvname, String flt) {
		if (ctx == null || ctx.length() == 0) return null;
		if (srvname == null || srvname.length() == 0) return null;
		return getAllDevices(new TineServer(ctx,srvname),flt);
	}
	
	/**
	 * Matches names case-insensitively, first the context in the cached list and then a server
	 * within it, and queries the server list for each matching context. cx and sx must be
	 * non-null, and null is returned when nothing matches.
	 */
	public TineServer getServer(String cx, String sx) {
		List<TineContext> lc = getAllContexts();
		for (TineContext c : lc) {
			if (c.getName().compareToIgnoreCase(cx) == 0) {
				List<TineServer> srvs = getAllServers(c);
				for (TineServer s : srvs) {
					if (s.getName().compareToIgnoreCase(sx) == 0) {
						return s;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Wraps each ServerQuery in a TineServer; a null server list gives TineServer.nullList and an
	 * exception gives null.
	 */
	public List<TineServer> getAllServers(TineContext tc) {
		try {
			ServerQuery[] list = tc.getServers();
			if (list == null) return TineServer.nullList; 
			ArrayList<TineServer> L = new ArrayList<TineServer>();
			for (ServerQuery sq : list) {
				L.add(new TineServer(sq));
			}
			return L;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public List<TineServer> getAllServers(String ctx) {
		if (ctx == null || ctx.length() == 0) return null;
		return getAllServers(new TineContext(ctx));
	}
	
	/**
	 * Queries contexts only while the cache is empty. Because an empty result is not cached, the
	 * query is repeated on the next call. If the query itself throws, the method returns null.
	 */
	public List<TineContext> getAllContexts() {
		ArrayList<TineContext> lst = ctxlst;
		try {
			if (lst == null) {
				String[] cl = TQuery.getContexts();
				lst = new ArrayList<TineContext>();
				for (String c : cl) {
					lst.add(new TineContext(c));
				}
				if (lst.size() > 0) ctxlst = lst;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return lst;
	}

	/**
	 * The filtered query is not cached and always returns a list, which is empty when the query
	 * returns nothing or throws.
	 */
	public List<TineContext> getAllContexts(String sfilter) {
		ArrayList<TineContext> ctxl = new ArrayList<TineContext>();
		try {
			String[] cl = TQuery.getContexts(sfilter);
			if (cl != null && cl.length > 0) {
				for (String c : cl) {
					ctxl.add(new TineContext(c));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return ctxl;
	}
	
	/**
	 * Case-insensitive lookup in the cached context list, returning null when no name matches.
	 */
	public TineContext getContext(String cx) {
		List<TineContext> lc = getAllContexts();
		for (TineContext c : lc) {
			if (c.getName().compareToIgnoreCase(cx) == 0) return c;
		}
		return null;
	}
	
	/**
	 * Output of the last fetch method on this instance, read by the getResult overloads right
	 * after the fetch.
	 */
	private boolean debug = false;
	int numElements;
	int stsCode;
	long timestamp;
	int sysstamp;
	String stsString;
	
	String prpDesc;
	String prpEgu;
	String prpXEgu;
	String prpArrayType;
	double prpMin;
	double prpMax;
	double prpXMin;
	double prpXMax;
	Object dataResult;
	int fmtCode;
	String format;
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Copies the keys first so entries can be removed without a ConcurrentModificationException
	 * from iterating the live key set.
	 */
	private void checkLinkMap() {
		String[] keys = lnkmap.keySet().toArray(new String[0]);
		for (String k : keys) {
			TLink lnk = lnkmap.get(k);
			if (!lnk.isListening()) {
				if (debug) System.out.println("link = "+k+" is NOT a listening link! -> remove it.");
				lnkmap.remove(k);
			}
		}
	}
	
	/**
	 * Reads a property through a cached or newly built link. Property info comes from prpmap or a
	 * TQuery lookup and fills the metadata fields. The output format and structure tag come from
	 * prename when given, and the link is reused by a key combining path, size, format and input.
	 * The call either executes once and closes or keeps listening. The result is either the data
	 * object or its delimited string form, and an error returns an "ERR: " string.
	 */
	public Object getData(String ctx, String srv, String dev, String ppx, int maxout, 
			String prename, String indata, String acc, String arrdel, String valdel, boolean isObj) {
		// Pruning first ensures a link that stopped listening is rebuilt instead of reused.
		checkLinkMap();
		String urlchk = "/"+ctx+"/"+srv+"/"+dev;
		String propNakt = urlchk+"["+ppx+"]";
		TPropertyQuery p = prpmap.get(propNakt);
		if (debug) System.out.println("getData called for "+propNakt);
		if (p == null) {
			/* query property information; fill prpmap */
			TPropertyQuery[] pa = TQuery.getPropertyInformation(ctx, srv, dev, ppx);
			if (pa == null) {
				stsCode = 54;
				stsString = "invalid property";
				this.dataResult = "ERR: unavailable";
				return dataResult;
			}
			prpmap.put(propNakt,pa[0]);
			p = pa[0];
			if (debug) System.out.println("put "+propNakt+" in property map (size = "+
				prpmap.size()+")");
		}
		prpDesc = p.prpDescription;
		prpEgu = p.prpUnits; 
		prpXEgu = p.rngUnits; 
		prpMin = p.prpMinValue; 
		prpMax = p.prpMaxValue; 
		prpXMin = p.rngMinValue; 
		prpXMax = p.rngMaxValue;
		prpArrayType = de.pellerio.tine.definitions.TArrayType.toString(p.prpArrayType);
		short dformat = (prename != null ? de.pellerio.tine.definitions.TFormat.getFormatCode(prename) : 
			(short)p.prpFormat);
		// The "STRUCT." prefix is checked case-insensitively and stripped by its seven characters,
		// so "struct.MyTag" gives tag "MyTag"; otherwise the property's own tag is used.
		String nakt_tag = (prename != null && prename.toUpperCase().startsWith("STRUCT.")) ? prename.substring(7) : p.prpTag;
		int acx = TAccess.getAccessCode(acc);
		// Bit 1 is set on every request whatever the access string says.
		acx |= 1;
		/* with the connect bit set the link is executed once and closed,
		 * otherwise it keeps listening.
		 */
		boolean forceClose = (((acx & 8) == 8) ? true : false);
		// A non-positive maxout falls back to the property's size; for example, maxout 0 with
		// prpSize 1024 requests 1024 elements.
		if (maxout <= 0)
			maxout = p.prpSize;
		numElements = maxout;
		TDataType indata_type = null;
		// Input data is converted using prename's format code, or else the property's input
		// format, with code 4 substituted when that code is negative.
		if (indata != null && indata.length() > 0) {
			short intype = (prename != null ? de.pellerio.tine.definitions.TFormat.getFormatCode(prename) : 
				(short)p.prpFormatIn);
			if (intype < 0) intype = 4;
			indata_type = de.pellerio.tine.dataUtils.TDataType.toTDataType(indata, 
					TFormat.toString((int) intype));
		}
		String keyNakt = null;
		// prename is filled in here only to build the link key; the output format itself was
		// already chosen above.
		if (prename == null)
			prename = TFormat.toString(dformat);
		keyNakt = propNakt + "o:" + maxout + prename.toLowerCase()
				+ "i:" + (indata == null ? "null" : indata);
		if (debug) System.out.println("asking for " +
				numElements + " " + TFormat.toString((int) dformat)
				+ " elements; hash key: " + keyNakt);
		// The key does not contain the access code, so a cached link keeps the access code it was
		// built with; only the choice between executeAndClose and executeAndListen follows the
		// current call.
		TLink lnk = lnkmap.get(keyNakt);
		int sts = 0;
		TDataType otp = null;
		if (lnk == null) {
			if (debug) System.out.println("make a link object for this key");
			if (dformat == 7) {
				/* structure format */
				int ssts = de.pellerio.tine.queryUtils.TQuery.AcquireAndRegisterStructInfo(ctx,srv,nakt_tag);
				if (ssts != 0) {
					dataResult = "ERR: cannot acquire structure information for "+
							nakt_tag+" : "+de.pellerio.tine.definitions.TErrorList.getErrorString(ssts);
					if (debug) System.out.println(dataResult);
					stsCode = ssts;
					stsString = de.pellerio.tine.definitions.TErrorList.getErrorString(ssts);
					return dataResult;
				}
				TTaggedStructure[] ttsa = new TTaggedStructure[numElements]; 
				for (int k = 0; k < ttsa.length; k++) {
					ttsa[k] = new TTaggedStructure(nakt_tag);
				}
				otp = new TDataType(ttsa);
			} else {
				otp = new TDataType(numElements, (short)dformat);
			}
			lnk = new TLink(urlchk,ppx,otp,indata_type,acx);
			// The link is cached even in the execute-once case; the next getData's checkLinkMap
			// removes it if it is not listening.
			lnkmap.put(keyNakt, lnk);
			if (debug) System.out.println("put "+keyNakt+" in link map (size = "+
				lnkmap.size()+")");
		}
		sts = (forceClose) ? lnk.executeAndClose() : lnk.executeAndListen();
		stsCode = sts;
		stsString = de.pellerio.tine.definitions.TErrorList.getErrorString(sts);
		// When data is present, numElements is replaced by the completion length actually
		// delivered, which can be less than the number requested.
		if (de.pellerio.tine.definitions.TErrorList.hasData(sts)) {
			otp = lnk.getOutputDataObject();
			short dtype = otp.getFormat();
			timestamp = otp.getDataTimeStamp();
			sysstamp = otp.getSystemDataStamp();
			format = TFormat.toString((short)dtype);
			numElements = otp.getCompletionLength();
			if (isObj) {
				dataResult = otp.getDataObject(true);
			} else {
				otp.setArrayDelimiter(arrdel);
				otp.setFieldDelimiter(valdel);
				dataResult = otp.toString();
			}
			if (debug) System.out.println("successfully returned " + numElements + " "
				+ TFormat.toString(otp.dFormat) + " elements");
		} else {
			// On error only the status fields and dataResult change, so timestamps and format keep
			// their previous values.
			dataResult = "ERR: " + stsString;
		}
		if (debug) {
			Runtime rt = Runtime.getRuntime();
			System.out.println("available memory (KB): "
					+ (rt.totalMemory() - rt.freeMemory()) / 1024.);
		}
		return dataResult;
	}
	
	/**
	 * Reads archived data between start and end into a buffer of pts compound entries and returns
	 * either an array of per-point pairs or a delimited string.
	 */
	public Object getTrend(String ctx, String srv, String dev, String ppx, double start, 
			double end, int mode, int opts, int pts, String pdel, String vdel, boolean isObj) {
		String urlchk = "/"+ctx+"/"+srv+"/"+dev;
		String propNakt = urlchk+"["+ppx+"]";
		TPropertyQuery p = prpmap.get(propNakt);
		if (debug) System.out.println("getData called for "+propNakt+" start @ "+
			start+", stop @ "+end);
		if (p == null) {
			/* query property information; fill prpmap */
			TPropertyQuery[] pa = TQuery.getPropertyInformation(ctx, srv, dev, ppx);
			if (pa == null) {
				stsCode = 54;
				stsString = "invalid property";
				this.dataResult = "ERR: unavailable";
				return dataResult;
			}
			prpmap.put(propNakt,pa[0]);
			p = pa[0];
			if (debug) System.out.println("put "+propNakt+" in property map (size = "+
				prpmap.size()+")");
		}
		prpDesc = p.prpDescription;
		// fmtCode is read by the trend getResult overload to choose the data_type label.
		fmtCode = (int) p.prpFormat;
		prpEgu = p.prpUnits;
		prpXEgu = p.rngUnits;
		prpMin = p.prpMinValue;
		prpMax = p.prpMaxValue;
		prpXMin = p.rngMinValue;
		prpXMax = p.rngMaxValue;
		prpArrayType = de.pellerio.tine.definitions.TArrayType.toString(p.prpArrayType);
		
		/* string properties are archived as name/value pairs, others as value pairs */
		int fmt = (TFormat.isSimpleString((short) p.prpFormat) ? 54 : 40);
		format = de.pellerio.tine.definitions.TFormat.toString(fmt);
		
		NAME64DBL[] stra = null;
		DBLDBL[] ddata = null;
		Object[] oarray = null;
		if (fmt == 54) {
			stra = new NAME64DBL[pts];
			oarray = stra;
		} else {
			ddata = new DBLDBL[pts];
			oarray = ddata;
		}
		double t0 = start;
		double t1 = end;

		if (debug) System.out.println("getArchivedData " + ctx + ", " + srv + ", " + ppx +
			"," + dev + ", "  + mode + ", "  + opts + ", "  + t0 + ", "  + t1);
		// getArchivedData returns the point count when positive and a negated status otherwise;
		// for example, -20 gives stsCode 20. A return of 0 gives stsCode 0 but still takes the
		// error branch.
		int n = THistory.getArchivedData(ctx, srv, ppx, dev, mode, opts, t0, t1, 
				(TCompoundDataObject[]) oarray, 5000);
		stsCode = (n > 0) ? 0 : -n;
		stsString = de.pellerio.tine.definitions.TErrorList.getErrorString(stsCode);
		if (n > 0) {
			// The timestamp comes from the last returned point's time value: dval for name/value
			// entries and d2val for value pairs.
			timestamp = TDataTime.getLongDataTimeStamp(stra != null ? stra[n-1].dval : ddata[n-1].d2val);
			sysstamp = 0;
			format = TFormat.toString(fmt);
			numElements = n;
			if (isObj) {
				Object[] darray = new Object[n];
				if (fmt == 54) {
					for (int k = 0; k < n; k++) {
						darray[k] = new Object[] {stra[k].name, stra[k].dval};
					}
				} else {
					for (int k = 0; k < n; k++) {
						darray[k] = new double[] {ddata[k].d1val, ddata[k].d2val};
					}
				}
				dataResult = darray;
			} else {
				StringBuilder sb = new StringBuilder();
				// Only pdel gets a default; vdel is passed to each entry as given, even when null.
				if (pdel == null) pdel = ", ";
				for (int k = 0; k < n; k++) {
					((TCompoundDataObject)oarray[k]).setFieldSeparator(vdel);
					sb.append(oarray[k].toString());
					if (k < n-1) sb.append(pdel);
				}
				dataResult = sb.toString();
			}
		} else {
			dataResult = "ERR: " + stsString;
		}
		return dataResult;
	}

	/**
	 * Reads one archived snapshot at time timns into an array built for the property's format,
	 * sized by pts or by the property size when pts is not positive.
	 */
	public Object getSnapshot(String ctx, String srv, String dev, String ppx, double timns, 
			int pts, String sep, boolean isObj) {

		String urlchk = "/"+ctx+"/"+srv+"/"+dev;
		String propNakt = urlchk+"["+ppx+"]";
		TPropertyQuery p = prpmap.get(propNakt);
		if (debug) System.out.println("getData called for "+propNakt);
		if (p == null) {
			/* query property information; fill prpmap */
			TPropertyQuery[] pa = TQuery.getPropertyInformation(ctx, srv, dev, ppx);
			if (pa == null) {
				stsCode = 54;
				stsString = "invalid property";
				this.dataResult = "ERR: unavailable";
				return dataResult;
			}
			prpmap.put(propNakt,pa[0]);
			p = pa[0];
			if (debug) System.out.println("put "+propNakt+" in property map (size = "+
				prpmap.size()+")");
		}
		prpDesc = p.prpDescription;
		prpEgu = p.prpUnits;
		prpXEgu = p.rngUnits;
		prpMin = p.prpMinValue;
		prpMax = p.prpMaxValue;
		prpXMin = p.rngMinValue;
		prpXMax = p.rngMaxValue;
		prpArrayType = de.pellerio.tine.definitions.TArrayType.toString(p.prpArrayType);

		short fmt = (short) p.prpFormat;
		format = de.pellerio.tine.definitions.TFormat.toString((int) fmt);
		int n = pts;
		if (n <= 0) n = p.prpSize;
		
		Object oarray = de.pellerio.tine.definitions.TFormat.makeDataArrayObject((short) fmt, null, n);
		// A format that cannot produce an array is reported with code 69 before any archive call.
		if (oarray == null) {
			stsCode = 69;
			stsString = TErrorList.getErrorString(stsCode);
			dataResult = "ERR: cannot make data type "+format;
			return dataResult;
		}
		double t0 = timns;
		double t1 = 0.;
		// tp is in/out: after a successful call tp[0] is read as the data time and tp[1] as the
		// system stamp.
		double[] tp = new double[] {t0, t1};
		THistorySource hs = new THistorySource();
		int status = THistory.getArchivedSnapshot(ctx, srv, ppx, dev,
				tp, oarray, 0, hs);
		stsCode = status;
		stsString = de.pellerio.tine.definitions.TErrorList.getErrorString(stsCode);
		if (status == 0) {
			timestamp = TDataTime.getLongDataTimeStamp(tp[0]);
			sysstamp = (int) tp[1];
			format = TFormat.toString((int) fmt);
			numElements = hs.getNumberOfPointsReturned();
			if (isObj) {
				// In object mode the array is returned directly, so dataResult keeps its previous
				// value.
				return oarray;
			} else {
				StringBuilder sb = new StringBuilder();
				if (sep == null) sep = ", ";
				// Array.get reads primitive and object arrays alike; only the number of points
				// returned is joined, and the remaining slots are ignored.
				for (int k = 0; k < numElements; k++) {
					sb.append((Array.get(oarray, k)).toString());
					if (k < numElements-1) sb.append(sep);
				}
				dataResult = sb.toString();
			}
		} else {
			dataResult = "ERR: " + stsString;
		}
		return dataResult;
	}
	
	/**
	 * Fetches the server's command list and joins each trimmed, non-empty entry in brackets. For
	 * example, {"ON ", null, "", "OFF"} gives "[ON], [OFF]" with numElements 2. If the query
	 * throws, only dataResult changes, and status and format keep earlier values.
	 */
	public Object getCommandList(String ctx, String srv, int ver) {
		String urlchk = "/"+ctx+"/"+srv+"/"+"ALL";
		String propNakt = urlchk+"["+"COMMANDS"+"]";
		if (debug) System.out.println("getData called for "+propNakt);
		String[] cl = null;
		try {
			cl = TQuery.getServerCommands(ctx, srv, ver);
		} catch (Exception ex) {
			this.dataResult = "ERR : "+ex.getLocalizedMessage();
			return dataResult;
		}
		format = "STRING";
		stsCode = 0;
		stsString = de.pellerio.tine.definitions.TErrorList.getErrorString(stsCode);
		if (cl != null && cl.length > 0) {
			timestamp = System.currentTimeMillis();
			sysstamp = 0;
			StringBuilder sb = new StringBuilder();
			int n = 0;
			for (int k = 0; k < cl.length; k++) {
				if (cl[k] != null) {
					String x = Str.trim(cl[k]);
					if (x.length() != 0) {
						if (n > 0) sb.append(", ");
						sb.append("["+x+"]");
						n++;
					}
				}
			}
			numElements = n;
			dataResult = sb.toString();
		} else {
			numElements = 0;
			dataResult = "--no server commands found --";
		}
		return dataResult;
	}
	
	/**
	 * Reads alarms for the server in a time window given in seconds, removes duplicates and joins
	 * each alarm in brackets. The status is always reported as 0, and an empty result gives a
	 * fixed "--no alarms--" text.
	 */
	public Object getAlarms(String ctx, String srv, String dev, double start, 
			double stop, int max, boolean csv) {
		String urlchk = "/"+ctx+"/"+srv+"/"+dev;
		String propNakt = urlchk+"["+"ALARMS"+"]";
		if (debug) System.out.println("getData called for "+propNakt);
		format = "STRING";
		stsCode = 0;
		stsString = de.pellerio.tine.definitions.TErrorList.getErrorString(stsCode);
		// Seconds become milliseconds, truncated by the long cast (1.5 becomes 1500); dev is not
		// passed, and null is given for the device argument.
		TAlarmMessage[] alarms = TAlarmSystem.getAlarms(ctx, srv, null, (long)(start*1000.0), 
				(long)(stop*1000.0), max, true, false);
		
		if (alarms != null && alarms.length > 0) {
			alarms = TAlarmSystem.removeDuplicates(alarms);
			// The timestamp is taken from the first alarm after duplicate removal.
			timestamp = alarms[0].getTimeStamp();
			sysstamp = 0;
			numElements = alarms.length;
			StringBuilder sb = new StringBuilder();
			for (int n = 0; n < numElements; n++) {
				// csv inverts the flag given to each alarm's toString.
				sb.append("["+alarms[n].toString(!csv) +"]");
				if (n < (numElements-1)) sb.append(", ");
			}
			dataResult = sb.toString();
		} else {
			numElements = 0;
			dataResult = "--no alarms--";
		}
		return dataResult;
	}
}
