/*
 * Turns on TINE access for each server location of a DOOCS facility and device, and keeps the TINE
 * name server (ENS) entries consistent, driven from main through enableTine. enableTine gets
 * locations from an LDAP search or a DOOCS names query, checks each one with isDoocsEntryValid and
 * checkIntegrity, removes stale ENS entries, writes SVR.* properties through applySettings and
 * re-adds entries with addDoocsEntryToENS. A group of several locations is then re-exported
 * through the group server and looked up again in the ENS. All state is static and shared: the
 * cached call and address, which each four-argument getAdr call replaces, and the option flags,
 * prefix and suffix that main sets before enableTine runs.
 */
package desy.de.doocs.enableTine;

import de.pellerio.tine.addrUtils.ENSTools;
import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.addrUtils.SrvAddr;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.types.NAME16I;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.NAME64I;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.SortControl;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dUSTR;
import ttf.doocs.clnt.time_t;

public class DoocsEntry {

	/**
	 * These are the shared DOOCS call and address objects. getAdr with four arguments replaces adr
	 * and the four address parts below, so read() and any later no-argument getAdr use the last
	 * address set.
	 */
	private static EqData outData = null;
	private static EqCall call = null;
	private static EqAdr adr = null;
	private static String doocs_facility = "";
	private static String doocs_device = "";
	private static String doocs_location = "";
	private static String doocs_property = "";

	/**
	 * Creates the shared EqData on first use and returns that same instance afterwards.
	 */
	private static EqData getOutData() {
		if (outData == null) {
			outData = new EqData();
		}
		return outData;		
	}

	private static EqCall getCall() {
		if (call == null) {
			call = new EqCall();
		}
		return call;		
	}

	/**
	 * Builds the address from the stored parts only when none exists yet, so with all parts still
	 * empty the address is "///". Once a four-argument getAdr has run, its address is returned
	 * unchanged.
	 */
	private static EqAdr getAdr() {
		if (adr == null) {
			adr = new EqAdr(doocs_facility+"/"+doocs_device+"/"+doocs_location+"/"+doocs_property);
		}
		return adr;		
	}


	/**
	 * Stores the four parts and always builds a new address, e.g. ("F","D","L","SVR.TINERUN")
	 * gives "F/D/L/SVR.TINERUN". The result also becomes the shared address that read() uses.
	 */
	private static EqAdr getAdr(String doocs_facility, String doocs_device, String doocs_location, String doocs_property) {
		DoocsEntry.doocs_facility = doocs_facility;		
		DoocsEntry.doocs_device = doocs_device;		
		DoocsEntry.doocs_location = doocs_location;		
		DoocsEntry.doocs_property = doocs_property;
		adr = new EqAdr(DoocsEntry.doocs_facility+"/"+DoocsEntry.doocs_device+"/"+DoocsEntry.doocs_location+"/"+DoocsEntry.doocs_property);
		return adr;		
	}

	/**
	 * Converts text into DOOCS data by a numeric type code. Parse errors in the int, float and
	 * double cases propagate as NumberFormatException, and an unlisted code throws
	 * UnsupportedOperationException.
	 */
	static public EqData toData(String value, int type) {
		EqData data = new EqData();
		switch (type) {
		case 0: // empty data
			break;
		case 1: // int
			data.set(Integer.parseInt(value)); 
			break;
		case 3: // string
			data.set(value); 
			break;
		case 20: // xml
			data.set_xml(value); 
			break;
		case 2: // float
			data.set(Float.parseFloat(value)); 
			break;
		case 4: // bool, given as number or as true/false
			// Bool example: "2" is stored as 2 and "true" as 1, while any other non-numeric text
			// such as "yes" is stored as 0.
			try {
				data.set(Integer.valueOf(value).intValue()); 
			} catch (NumberFormatException e) {
				data.set(Boolean.parseBoolean(value) ? 1 : 0); 
			}
			break;
		case 6: // double
			data.set(Double.parseDouble(value)); 
			break;
		case 103: // ustr
			data = toUSTRData(value);
			break;
		default: throw(new UnsupportedOperationException("type is not supported."));
		}
		return data;
	}
	
	/**
	 * Returns the largest power of ten that divides value, e.g. 300 gives 100 and 1200 gives 100.
	 * Zero and values not ending in 0 give 1, and the zero check keeps the loop from running
	 * forever.
	 */
	private static int getMultiplier(int value) {
		int factor = 1; 
		while ((value != 0) && ((value % 10) == 0)) {
			value /= 10;
			factor *= 10;
		}
		return factor;
	}

	/**
	 * LDAP host for the ENS lookup, taken from the LDAPENSHOST system property when it is set.
	 */
	public static String EnsHost = System.getProperty("LDAPENSHOST", "ldap-ens.example");
	/**
	 * Subtracted from a server's SVR.RPC_NUMBER in getServerPortOffset to get its port offset.
	 */
	private static final int DOOCS_RPC_BASE = 610489121;

	/**
	 * Looks up a device's server locations in the LDAP ENS and returns them with compacted group
	 * indices. It returns null on a missing argument, on no match or on any exception. The array
	 * has 256 slots, so more matches fail inside the try and also give null.
	 */
	public static NAME64I[] getSrvLocations(String doocsFacility, String doocsDevice) {
		String doocs_device = "";
		String doocs_location = "";
		NAME64I[] srvLoc;
		srvLoc = null;
		if ((doocsFacility == null) || (doocsFacility.isEmpty())) return srvLoc;
		if ((doocsDevice == null) || (doocsDevice.isEmpty())) return srvLoc;
		srvLoc = new NAME64I[256];
		String ldapSearchPathFacility="facility = "+doocsFacility+",";
		String ldapSearchPathDevice= "device = "+doocsDevice+",";
		// create LDAP Connection Context
		Hashtable env = new Hashtable(11);
		env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// point context to the default LDAP port 389
		env.put(javax.naming.Context.PROVIDER_URL, "ldap://"+EnsHost+":389/dc=doocs,dc=de");
		LdapContext ctx = null;
		try {
			ctx = new InitialLdapContext(env, null);
			Control[] controls = new Control[] { new SortControl("index", true)};
			ctx.setRequestControls(controls);
			// Requests results sorted by index, searching under device=...,facility=... for
			// entries with server-mask 4 whose location ends in SVR.
			NamingEnumeration list = ctx.search("ldap://"+EnsHost+":389/"+ldapSearchPathDevice+ldapSearchPathFacility+"dc=doocs,dc=de", "(&(server-mask=4)(location=*SVR))",new SearchControls());

			int locCnt = 0;
			int gCnt = 1;
			while ((list != null) && (list.hasMore())) {
				SearchResult sr = (SearchResult) list.next();
				String location = sr.getAttributes().get("location").get().toString();
				int locIndex = Integer.parseInt(sr.getAttributes().get("index").get().toString());
				srvLoc[locCnt] = new NAME64I(location, locIndex); 
				locCnt++;				
			}
			ctx.close();
			if (locCnt == 0) return null;
			// A single server is not a group, so its index becomes 0.
			if (locCnt == 1) {
				srvLoc[0].ival = 0;
			}
			else {
				// scale the indices down by the smallest common power of ten
				int minFac = 1000000;
				for (int i = 0; i < locCnt; i++) {
					int next = getMultiplier(srvLoc[i].ival);
					if (next < minFac) minFac = next;
				}
				for (int i = 0; i < locCnt; i++) {
					srvLoc[i].ival /= minFac;
				}
				
			}
			// Drops the unused tail of the 256-slot array.
			return Arrays.copyOf(srvLoc,locCnt);
		} catch (Exception e) {
			e.printStackTrace();
			if (ctx != null) try { ctx.close(); } catch (Exception ex) {}
			return null;
		}
	}
	
	/**
	 * Wraps text as a DOOCS USTR value stamped with the current time in seconds. The integer field
	 * and both float fields are set to 1, and the text is trimmed and encoded with the platform
	 * default charset.
	 */
	public static EqData toUSTRData(String value) {
		EqData data = new EqData();
		dUSTR ustr = new dUSTR();
		ustr.tm = new time_t((int)(System.currentTimeMillis()/1000));
		ustr.i1_data = 1;
		ustr.f1_data = 1.0f;
		ustr.f2_data = 1.0f;
		ustr.str_data = value.trim().getBytes();
		data.set(ustr,0);
		return data;
	}
		
	/**
	 * Reads through the shared call at the shared address, which is the one built by the most
	 * recent four-argument getAdr, or the address from the empty parts if none has run.
	 */
	public EqData read() {
		EqData inData = new EqData();
		EqCall call = getCall();
		inData = call.get(getAdr(), inData);
		return inData;
	}

	/**
	 * Asks DOOCS for the names below facility/device, with wildcards for location and property,
	 * and returns them trimmed in the order given. A query error gives null and an empty result
	 * gives an empty array.
	 */
	public static String[] getLocations(String doocsFacility, String doocsDevice) {
		EqAdr adr = new EqAdr();
		adr.adr(doocsFacility + "/"+ doocsDevice + "/*/*");
		EqCall call = getCall(); 
		EqData edata = call.names(adr);
		if (edata.error() != 0) return null;
		ArrayList<String> locList = new ArrayList<String>();
		String locName = "";
		int cnt = edata.array_length();
		for (int i = 0; i < cnt; i++) {
			locName = new String( edata.get_ustr(i).str_data).trim();
			locList.add(locName);
		}
		return locList.toArray(new String[locList.size()]);	
	}
	
	/**
	 * True only when SVR.TINERUN reads without error and equals 1. A read error is logged in
	 * verbose mode and counts as not running. The call also replaces the shared address.
	 */
	public static boolean isTineRunning(String doocsFacility, String doocsDevice, String doocsLocation) {
		String doocsSection;
		doocsSection = "/"+doocsFacility + "/"+ doocsDevice;
		EqCall call = new EqCall();
		EqData outData =new EqData();
		outData =  call.get( getAdr(doocsFacility, doocsDevice, doocsLocation, "SVR.TINERUN"),outData);
		if ( outData.error() != 0 ) {
			if (verbose) report(doocsSection+": "+outData.get_string());
			return false;
		} else {
			if (outData.get_int() == 1) return true;
			return false;
		}

	}
	
	/**
	 * Resolves a server's host from SVR.HOST_NAME. When that read fails, the host name is taken
	 * from the location up to "._SVR", e.g. "host1._SVR" gives "host1". A name that does not
	 * resolve gives null.
	 */
	public static InetAddress getServerAddress(String doocsFacility, String doocsDevice, String doocsLocation) {
		EqCall call = new EqCall();
		EqData outData = new EqData();
		outData =  call.get( getAdr(doocsFacility, doocsDevice, doocsLocation, "SVR.HOST_NAME"),outData);
		// Read before the error check; on error this value is replaced below.
		String hostname = outData.get_string();
		if (outData.error() != 0) {
			// this location seems to be a single host server 
			hostname = doocsLocation.substring(0,doocsLocation.indexOf("._SVR"));
		}
		InetAddress inaddr = null;
		try {
			inaddr = InetAddress.getByName(hostname);
		} catch (Exception e) {
			return null;
		} 
		return inaddr;
	}

	/**
	 * Holds the first port offset that getServerPortOffset computes and is -1 until then.
	 * enableTine uses it as the default for host entries with a negative offset.
	 */
	private static int gPortOffset = -1;

	/**
	 * Returns the server's port, or -1 when SVR.RPC_NUMBER cannot be read. The offset derived from
	 * the RPC number is used unless SVR.TINE_PORT reads a positive value, which then replaces it.
	 * Only the derived offset is recorded in gPortOffset.
	 */
	public static int getServerPortOffset(String doocsFacility, String doocsDevice, String doocsLocation) {
		EqCall call = new EqCall();
		EqAdr adr = getAdr(doocsFacility, doocsDevice, doocsLocation, "SVR.RPC_NUMBER");
		EqData outData = new EqData();
		outData =  call.get(adr,outData);
		if ( outData.error() != 0 ) {
			return -1;
		} 
		// ONC port relative to the DOOCS RPC base, limited to 16 bits
		int port = call.get( adr,new EqData()).get_int() - DOOCS_RPC_BASE & 0xffff;

		if (gPortOffset < 0) gPortOffset = port;

		int sockPort = call.get( getAdr(doocsFacility, doocsDevice, doocsLocation, "SVR.TINE_PORT"),new EqData()).get_int();
		if (sockPort > 0) port = sockPort;
		return port;
	}

	/**
	 * True when more than one location name ends in "._SVR"; a failed names query gives false.
	 */
	public static boolean isMultiHostServer(String doocsFacility, String doocsDevice) {
		String[] locations = getLocations(doocsFacility, doocsDevice);
		if (locations == null) return false;
		int count = 0;
		for (String location: locations) {
			if (location.endsWith("._SVR")) count++;
		}
		return (count > 1);
	}

	public static NAME64I[] getServerDevices(String doocsFacility, String doocsDevice) {
		// prefer the server locations registered in the LDAP ENS
		NAME64I[] srvLoc = getSrvLocations(doocsFacility, doocsDevice);
		if (srvLoc != null) return  srvLoc;
		// Falls back to the DOOCS names query. Each "._SVR" location gets index 1, 2, ... in
		// listing order and a single one gets 0. When no location ends in "._SVR", the result is
		// an empty array rather than null.
		String[] locations = getLocations(doocsFacility, doocsDevice);
		if (locations == null) return null;
		srvLoc = new NAME64I[locations.length];
		int cnt = 0;
		for (String location: locations) {
			if (location.endsWith("._SVR")) {
				srvLoc[cnt] = new NAME64I(location, cnt+1); 
				cnt++;
			}
		}
		if (cnt == 1) srvLoc[0].ival = 0;
		return Arrays.copyOf(srvLoc,cnt);
	}

	/**
	 * Writes the chosen suffix and prefix to SVR.TINESUFF and SVR.TINEPREF. Each is read first,
	 * and a failed read skips that property. An update happens when the current value differs from
	 * the option ignoring case ("abc" against "ABC" is no update), or when it is empty and the
	 * option is not. A non-empty current value with an empty option is set to empty. Report-only
	 * mode logs the change without writing it, and the set result is not checked.
	 */
	public static void applySuffixAndPrefix(String doocsFacility, String doocsDevice, String doocsLocation) {
		EqData outData = new EqData();
		EqCall call = new EqCall();
		outData =  call.get(getAdr(doocsFacility, doocsDevice, doocsLocation, "SVR.TINESUFF"),new EqData());
		
		String doocsSection = "/"+doocsFacility + "/"+ doocsDevice+"/"+doocsLocation;
		
		if (outData.error() == 0) {
			String suffix = outData.get_string();
			boolean makeUpdate = false;
			// modify the suffix only if it currently exists and the new suffix is different
			if ((suffix.length() > 0) && (suffix.compareToIgnoreCase(tsuffix) != 0))  makeUpdate = true;
			// if it doesn't exist allow applying the new suffix
			if ((suffix.length() == 0) && (tsuffix.length() > 0)) makeUpdate = true;
			if (makeUpdate) {
				EqData ustrData = toUSTRData(tsuffix);
				report(doocsSection+": "+"set SVR.TINESUFF "+suffix+" to "+tsuffix);
				if (!reportOnly) {
					EqData edata = getCall().set(getAdr(doocsFacility, doocsDevice,  doocsLocation, "SVR.TINESUFF"), ustrData );
				}
			}

		} 

		outData =  call.get( getAdr(doocsFacility, doocsDevice, doocsLocation, "SVR.TINEPREF"),new EqData());
		if (outData.error() == 0) {
			String prefix = outData.get_string();
			boolean makeUpdate = false;
			// modify the prefix only if it currently exists and the new prefix is different
			if ((prefix.length() > 0) && (prefix.compareToIgnoreCase(tprefix) != 0))  makeUpdate = true;
			// if it doesn't exist allow applying the new prefix
			if ((prefix.length() == 0) && (tprefix.length() > 0)) makeUpdate = true;
			if (makeUpdate) {
				EqData ustrData = toUSTRData(tprefix);
				report(doocsSection+": "+"set SVR.TINEPREF "+prefix+" to "+tprefix);
				if (!reportOnly) {
					EqData edata = getCall().set(getAdr(doocsFacility,doocsDevice, doocsLocation, "SVR.TINEPREF"), ustrData );
				}
			}

		} 
	}
	
	/**
	 * Returns SVR.TINE_GROUP, or -1 on a read error. A stored 0 falls back to SVR.TINESUFF: a
	 * suffix equal to the -s option gives 0, and otherwise the text after the first dot is parsed,
	 * e.g. ".3" gives 3, "5" gives 5 and "x.a" gives 0.
	 */
	public static int getServerGroup(String doocsFacility, String doocsDevice, String doocsLocation) {
		EqCall call = new EqCall();
		EqData outData = new EqData();
		outData =  call.get( getAdr(doocsFacility, doocsDevice, doocsLocation, "SVR.TINE_GROUP"),outData);
		if ( outData.error() != 0 ) {
			return -1;
		} else {			
			int grpIndex = outData.get_int();
			// groupindex == 0 means no entry to be set -> use the suffix to determine the group index
			if (grpIndex == 0) {
				outData =  call.get( getAdr(doocsFacility, doocsDevice, doocsLocation, "SVR.TINESUFF"), new EqData());
				String suffix =  outData.get_string();
				if (suffix.length() > 0) {
					if ( (tsuffix!=null) && (suffix.compareToIgnoreCase(tsuffix) == 0))  return 0;
					// the part after the first dot is handled as an integer value 
					// representing the group index
					int pos = suffix.indexOf(".");
					if (pos >= 0) suffix = suffix.substring(pos+1);
					try {
						grpIndex = Integer.parseInt(suffix);
					} catch (Exception e) {
						grpIndex = 0;
					}
				}
			}
			return grpIndex;
		} 
	}

	/**
	 * Queries ADDRESSOF from the ENS for facility/device into four names and returns them, or null
	 * on a nonzero status or any exception. Callers read element 0 as a host, element 1 as a port
	 * offset and element 2 as a FEC name, and compare element 3 with DCSEQM.
	 */
	public static NAME64[] getAddressFromENS( String doocsFacility, String doocsDevice) {
		NAME64[] ensInfo = new NAME64[4];
		TDataType out;
		TLink tl;
		try {
			for (int i = 0; i < 4; i++)	ensInfo[i] = new NAME64();
			out = new TDataType(ensInfo);
			tl = new TLink("/SITE/ENS//"+doocsFacility+"/"+doocsDevice,"ADDRESSOF",out,null,(short) 1);
			if (tl.executeAndClose() == 0) {
				return ensInfo;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Asks the group server to REEXPORT the group named from prefix, device and suffix. The status
	 * stays 164 when the call is skipped in report-only mode and becomes 55 on any exception.
	 */
	private static int reExportGroupServer(String doocsFacility, String doocsDevice) {
		int errStatus = 164;
		try {
			String targetGroupName = getTargetServerName(doocsDevice);
			report("RE-EXPORT server group /"+doocsFacility+"/"+targetGroupName);
			if (!reportOnly || testEns) {
				TLink tl = new TLink("/SITE/GENS/"+doocsFacility+"/"+targetGroupName, "REEXPORT", null, null, (short) 2);
				if (verbose)
					report("link to /SITE/GENS/"+doocsFacility+"/"+targetGroupName+" : addr = "+tl.srvAddr.fecAddr.fecHost.getHostAddress());
				errStatus = tl.executeAndClose();			
				if (errStatus != 0) 
					report("RE-EXPORT failed : " + tl.getLastError());
			}
		} catch (Exception e) {
			errStatus = 55;
		}
		return errStatus;
	}

	/**
	 * All output goes to standard output, whether or not verbose is set.
	 */
	private static void report(String entry) {
		System.out.println(entry);
	}

	/**
	 * Writes the TINE settings to one server location in order: TINE_FEC, TINE_LOG, TINE_GROUP,
	 * suffix and prefix, then TINERUN. A failed set gives 105. TINE_GROUP and TINERUN failures
	 * return at once, while TINE_FEC and TINE_LOG failures are only logged, and a later successful
	 * set resets the status to 0. In report-only mode nothing is written and 0 is returned.
	 */
	public static int applySettings(String doocsFacility, String doocsDevice, String doocsLocation, int grpIndex) {
		int errStatus = 0;
		
		String targetServerName = doocsDevice;

		if (grpIndex > 0) targetServerName += "."+grpIndex;	
		String doocsSection = "/"+doocsFacility + "/"+ doocsDevice+"/"+doocsLocation;
		
		NAME16I iName = null;
		String fecName = null;
		// The FEC name is suggested from the plain device name plus any group index, e.g. device
		// MAG in group 2 gives MAG.2, without prefix or suffix. It is written to TINE_FEC only
		// when the suggestion's ival is 0.
		iName = ENSTools.getSuggestedFECName(doocsFacility, targetServerName, 15);
		fecName = iName.getName();
		if (iName.ival == 0) {
			EqData ustrData = toUSTRData(fecName);
			report(doocsSection+": "+"set TINE_FEC to "+fecName);
			if (!reportOnly) {
				EqData edata = getCall().set(getAdr(doocsFacility, doocsDevice,  doocsLocation, "SVR.TINE_FEC"), ustrData );
				errStatus = (edata.error() == 0) ? 0 : 105;
				if (errStatus != 0) report("error: " + edata.toString());
			}
		}
		// fill in the suggested FEC name if the host entry has none yet
		DoocsHost doocsHostEntry = DoocsHost.getDoocsHostEntry(doocsFacility, doocsDevice, doocsLocation);
		if (doocsHostEntry.fecName == null) doocsHostEntry.fecName = fecName; 
		EqData ustrData = toData("1", 1);
		report(doocsSection+": "+"set TINE_LOG on");
		if (!reportOnly) {
			EqData edata = getCall().set(getAdr(doocsFacility,doocsDevice, doocsLocation, "SVR.TINE_LOG"),  ustrData);
			errStatus = (edata.error() == 0) ? 0 : 105;
			if (errStatus != 0) report("error: " + edata.toString());
		}

		if (grpIndex > 0) {
			EqData intData = toData(""+grpIndex, 1);
			report(doocsSection+": "+"set TINE_GROUP to "+grpIndex);
			if (!reportOnly) {
				EqData edata = getCall().set(getAdr(doocsFacility,doocsDevice,  doocsLocation, "SVR.TINE_GROUP"), intData );
				errStatus =  (edata.error() == 0) ? 0 : 105;
				if (errStatus != 0) {
					report("error: " + edata.toString());
					return errStatus;
				}
			}
		} 

		// Suffix and prefix are applied before TINERUN is switched on.
		applySuffixAndPrefix(doocsFacility, doocsDevice, doocsLocation);
		

		ustrData = toData("1", 1);
		report(doocsSection+": "+"set TINERUN on");
		if (!reportOnly) {
			EqData edata = getCall().set(getAdr(doocsFacility,doocsDevice,  doocsLocation, "SVR.TINERUN"),  ustrData);
			errStatus = (edata.error() == 0) ? 0 : 105;
			if (errStatus != 0) {
				report("error: " + edata.toString());
				return errStatus;
			}
		}
		return errStatus;
	}

	/**
	 * Checks an existing ENS entry named from prefix, device and suffix (no group index) against
	 * this location. No entry gives true. An entry whose type is not DCSEQM and whose FEC is
	 * neither GENS nor FECSINK ends the process with status 1. TINE status 35 on reading
	 * SVR.TINERUN gives false. In a group, an existing single-server DCSEQM entry has its FEC
	 * removed and gives false. Any other case gives true.
	 */
	private static boolean checkIntegrity(String doocsFacility, String doocsDevice, String doocsLocation, int grpIndex ) {
		String doocsSection = "/"+doocsFacility + "/"+ doocsDevice;

		String targetServerName = getTargetServerName(doocsDevice);
		if (grpIndex > 0) {
			String groupServerName = doocsDevice+"."+grpIndex;
		}
		String targetSection = "/"+doocsFacility+"/"+targetServerName+"/"+doocsLocation;
		// check if the doocsDevice is already registered in the ENS
		NAME64[] groupInfo = getAddressFromENS(doocsFacility,targetServerName);
		if (groupInfo == null) {
			if (verbose) report(doocsSection+" : does not yet exist in TINE ENS -> no ENS action necessary");
			return true;
		}
		if ((groupInfo[3].getName().compareTo("DCSEQM") != 0) &&
			(groupInfo[2].getName().compareTo("GENS") != 0) &&
			(groupInfo[2].getName().compareTo("FECSINK") != 0)
			) { 
			report("non-doocs FEC "+groupInfo[2].getName()+" at "+groupInfo[0].getName()+" is using the proposed server name "+targetServerName);
			System.exit(1);
		}
		
		
		// verify if the device is really ok, i.e. it is running in the TINE domain
		int errStatus = 0;
		int [] tineRunning = new int[1];
		// Reads through TINE rather than DOOCS, so it tests whether the name resolves in the TINE
		// domain; only status 35 counts as a failure here.
		TLink tl = new TLink(targetSection, "SVR.TINERUN", new TDataType(tineRunning),null, (short) 1);
		errStatus =  tl.executeAndClose();
		
		if (errStatus == 35) {
			if (verbose) report(targetSection+" : "+"TINE access does not recognize the device !");
			return false;
		}
		// the entry is already registered
		// however if the device is running in a group we have to remove the single server entry and resubmit a group entry
		if ((grpIndex > 0) && (groupInfo[3].getName().compareTo("DCSEQM") == 0)) {
			if (verbose) report(targetSection+" : existing entry is a simple doocs server! -> remove it");
			removeDoocsFecFromENS(groupInfo[2].getName());
			return false;
		} 
		if (verbose) report(doocsSection+" : existing entry okay -> no ENS action necessary");
		return true;
	}
	
	/**
	 * Set by main from -r and -v. reportOnly skips all property writes, and skips ENS writes
	 * unless testEns is set.
	 */
	private static boolean reportOnly = false;
	private static boolean verbose = false;
	private static boolean debug = false;
	
	/**
	 * User name given to the TINE link factory while ENS entries are removed or added; the
	 * previous name is restored afterwards.
	 */
	private final static String CFG_USER="ENSDOOCSCONFIG";
	
	/**
	 * Tries up to three times to re-export the group and then look it up in the ENS, stopping at
	 * the first lookup that finds it. After three misses it logs a hint to restart the GENS and
	 * returns false. Re-export statuses are only logged.
	 */
	public static boolean reinstateGroup(String doocsFacility, String doocsDevice) {
		int errStatus;
		String doocsSection = "/"+doocsFacility + "/"+ doocsDevice;
		int numTries = 3;
		boolean reinstateOkay = false;
		for (int i = 0; i < numTries; i++) {
			// re-export the existing group entry 
			errStatus = reExportGroupServer(doocsFacility, doocsDevice);				
			if (verbose) report(doocsSection+" : add entry to TINE GENS : "+TErrorList.toString(errStatus));
			NAME64[] info = getAddressFromENS(doocsFacility, getTargetServerName(doocsDevice));
			if (info != null) {
				reinstateOkay = true;
				break;
			} 
			if (verbose) report("GROUP "+doocsDevice+": entry not found in TINE ENS ");
		}
		if (reinstateOkay) {
		} else {
			report("GROUP "+doocsDevice+": entry not exported in TINE ENS!");
			report("please consider restarted the GENS!");
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @param doocsFacility
	 * @param doocsDevice
	 * @return the status of the last applied action (0 on success)
	 */
	public static int enableTine(String doocsFacility, String doocsDevice) {

		// For each location, an invalid entry whose TINE thread already runs is removed and
		// resubmitted; otherwise checkIntegrity decides whether the old ENS entry must go.
		// Settings are applied to every invalid location. Resubmitted locations are re-added with
		// the host entry's FEC name, IP and port offset, or with gPortOffset when that offset is
		// negative.
		int errStatus = 0;
		int grpIndex = 0;
		String doocsSection = "/"+doocsFacility + "/"+ doocsDevice;
		int grpSize = 0;
		boolean reinstaterequired = false; 

		// retrieve the server locations of the device
		NAME64I[] grpLocations = getServerDevices(doocsFacility, doocsDevice);
		
		// No locations gives 67; an empty array runs no loop and returns 0.
		if (grpLocations != null) grpSize = grpLocations.length;
		else																return 67;
		
		for (NAME64I loc: grpLocations) {
			String doocsLocation = loc.getName();
			// Index 0 marks a single server; group members carry positive indices.
			grpIndex = loc.getIntegerValue();

			if (verbose) report("check if "+doocsSection+" is valid");
			
			if (!isDoocsEntryValid(doocsFacility, doocsDevice, doocsLocation, grpIndex)) {
				boolean resubmit = false;
				if (isTineRunning(doocsFacility, doocsDevice, doocsLocation)) {
					if (verbose) report(doocsSection+" : not valid but thread already on => remove from tine ENS");
					removeDoocsEntryFromENS(doocsFacility, doocsDevice, grpIndex);
					if (verbose) {
						if (grpSize > 1) {
							report(doocsSection+grpIndex+" will be resubmitted to the ENS");
							report(doocsSection+" will be resubmitted to the GENS");
						} else {
							report(doocsSection+" will be resubmitted to the ENS");
						}
					}
					resubmit = true;
					reinstaterequired = true;
				} else {
					if (!checkIntegrity(doocsFacility, doocsDevice, doocsLocation, grpIndex)) {
						removeDoocsEntryFromENS(doocsFacility, doocsDevice, grpIndex);
						reinstaterequired = true;
					}
				}
				errStatus = applySettings(doocsFacility, doocsDevice, doocsLocation, grpIndex);
				if (errStatus != 0) report("cannot apply settings to doocs server: "+" error = "+TErrorList.toString(errStatus));
				if (resubmit) {
					DoocsHost doocsHostEntry = DoocsHost.getDoocsHostEntry(doocsFacility, doocsDevice, doocsLocation);
					if (doocsHostEntry.portOffset < 0) {
						int defaultPortOffset = gPortOffset;
					}
					errStatus = addDoocsEntryToENS(doocsHostEntry.fecName, doocsHostEntry.hostIp, (doocsHostEntry.portOffset < 0) ? gPortOffset : doocsHostEntry.portOffset, doocsFacility, doocsDevice, grpIndex);
					if (verbose) {
						if (grpSize > 1) {
							report(doocsSection+"."+grpIndex+" : add entry to TINE ENS : "+TErrorList.toString(errStatus));
						} else {
							report(doocsSection+" : add entry to TINE ENS : "+TErrorList.toString(errStatus));
						}
					}
				}
			}
		}
		
		// Only groups of several locations that had an entry removed are re-exported, after a 3 s
		// pause for the new ENS information. reinstateGroup's result does not change the returned
		// status.
		if ((grpSize > 1) && (reinstaterequired)) {
		
			report("reinstate server group "+"/"+doocsFacility+"/"+doocsDevice);
			
			// wait 3 seconds before reinstating the group
			int waitSec = 3;
			report("waiting "+waitSec+" seconds for new ENS information");
			try {
				for (int j = 0; j < waitSec; j++) {
					System.out.print(".");
					Thread.sleep(1000);
				}
				System.out.println(".");
			} catch (Exception e) {}
			reinstateGroup(doocsFacility, doocsDevice);
		}

		return errStatus;
	}

	/**
	 * Joins prefix, device and suffix from the -p and -s options, e.g. prefix "T", device "MAG"
	 * and suffix ".X" give "TMAG.X". Both options default to empty.
	 */
	private static String getTargetServerName(String doocsDevice) {
		String targetServerName  = "";
		if (tprefix.length() > 0) targetServerName += tprefix;
		targetServerName += doocsDevice;	
		if (tsuffix.length() > 0) targetServerName += tsuffix;
		return targetServerName;
	}

	/**
	 * An entry is valid only when TINERUN is on, the host entry's group index equals grpIndex, and
	 * the ENS entry for the target name (plus "." and the index in a group) resolves to the host
	 * entry's address and carries its port offset. Each failed check returns false and is logged
	 * in verbose mode. A valid entry is reported even without verbose.
	 */
	public static boolean isDoocsEntryValid(String doocsFacility, String doocsDevice, String doocsLocation, int grpIndex) {
		InetAddress inaddr;
		DoocsHost doocsHostEntry;
		String doocsSection = "/"+doocsFacility + "/"+ doocsDevice;
		boolean tineRunning = isTineRunning(doocsFacility, doocsDevice, doocsLocation);
		if (!tineRunning) {
			if (verbose) report(doocsSection+": thread is not running");
			return false;
		} 
				
		doocsHostEntry = DoocsHost.getDoocsHostEntry(doocsFacility, doocsDevice, doocsLocation);
		int grpInCfgDomain = doocsHostEntry.grpIndex;
		if (grpInCfgDomain != grpIndex) {
			if (verbose) report(doocsSection+": configured group index "+grpInCfgDomain+" not equal to desired index "+grpIndex);
			return false;
		}

		String targetServerName = getTargetServerName(doocsDevice);	
		
		if (grpIndex > 0) targetServerName += "."+grpIndex;
		
		// check the TINE entry address
		NAME64[] groupInfo = getAddressFromENS(doocsFacility,targetServerName);
		int portOffset;
		if (groupInfo == null) {
			if (verbose) report(doocsSection+": entry not found in TINE ENS ");
			return false;
		} 
		try {
			inaddr = InetAddress.getByName(groupInfo[0].name);
			if (!inaddr.equals(doocsHostEntry.addr)) {
				if (verbose) report(doocsSection+": TINE entry address "+inaddr.toString()+" does not match DOOCS address "+doocsHostEntry.addr.toString());
				return false;
			}
		} catch (Exception e) {
			if (verbose) report(doocsSection+": "+e.getMessage());
			return false;
		} 

		portOffset = Integer.parseInt(groupInfo[1].name);
		if (portOffset != doocsHostEntry.portOffset) {
			if (verbose) report(doocsSection+": "+"TINE port "+groupInfo[1].name+" does not match desired port "+doocsHostEntry.portOffset);
			return false;
		} 
		report("server /"+doocsFacility+"/"+targetServerName+" is a valid entry (no action necessary)");
		return true;

	}

	/**
	 * Removes a whole FEC from the ENS through /SITE/ENS/#1 under CFG_USER, then restores the
	 * previous user name. The status stays 164 when the call is skipped in report-only mode.
	 */
	public static int removeDoocsFecFromENS(String fecRemoveName) {
		int errStatus = 164;
		String userName = null;
		TDataType fecName = null;
		TLinkFactory tlf = TLinkFactory.getInstance();
		userName = tlf.getUserName();
		tlf.setUserName(CFG_USER);		
		report("REMOVE FEC "+fecRemoveName +" from the TINE ENS");
		if (!reportOnly || testEns) {
			fecName = new TDataType(fecRemoveName);
			TLink tl = new TLink("/SITE/ENS/#1", "REMOVE", null, fecName, (short) 2);
			errStatus = tl.executeAndClose();
		}
		tlf.setUserName(userName);
		// just making sure that the return status is not taken as an error
		if ( errStatus == 39	) errStatus = 0;
		return errStatus;
	}

	/**
	 * Removes the server entry named from prefix, device and suffix. In a group it also removes
	 * the member entry with "." and the index appended. The base removal is blocked in a group
	 * when the ENS lists the base entry under the GENS FEC. The returned status is that of the
	 * last REMOVE sent.
	 */
	public static int removeDoocsEntryFromENS(String doocsFacility, String doocsDevice, int grpIndex) {
		int errStatus = 164;
		String fecName = null;
		TDataType doocsServer = null;
		TLinkFactory tlf = TLinkFactory.getInstance();
		String userName = tlf.getUserName();
		tlf.setUserName(CFG_USER);		

		String targetServerName = getTargetServerName(doocsDevice);	
		report("REMOVE /"+doocsFacility+"/"+targetServerName+" from the TINE ENS");
		boolean genserror = false;
		if (grpIndex > 0) {
			SrvAddr srvAddr = TSrvEntry.getSrvAddrFromENS(targetServerName, doocsFacility);
			if ( (srvAddr != null) && (srvAddr.fecName != null) && (srvAddr.fecName.compareToIgnoreCase("GENS") == 0)) genserror = true; 
		}
		if (!reportOnly || testEns) {
			if (!genserror) {
				TLink tl = new TLink("/SITE/ENS/"+doocsFacility, "REMOVE", null, 	new TDataType(targetServerName), (short) 2);
				errStatus = tl.executeAndClose();
			} else {
				report("REMOVE GENS entry blocked!");
			}
		}		
		if (grpIndex > 0) {
			targetServerName += "."+grpIndex;	
			report("REMOVE /"+doocsFacility+"/"+targetServerName+" from the TINE ENS");
			if (!reportOnly || testEns) {
				TLink tl = new TLink("/SITE/ENS/"+doocsFacility, "REMOVE", null, new TDataType(targetServerName), (short) 2);
				errStatus = tl.executeAndClose();
			}		
		}
		tlf.setUserName(userName);
		// just making sure that the return status is not taken as an error
		if ( errStatus == 67	) errStatus = 0;
		return errStatus;
	}

	/**
	 * Exports the FEC and server to the ENS as a DCSEQM server, retrying every 500 ms for as long
	 * as the export returns 97, with no limit on tries. For a group member it then adds the member
	 * to the base group with the same retry. In report-only mode without testEns nothing is sent
	 * and 164 is returned.
	 */
	public static int addDoocsEntryToENS(String fecName, String fecInet, int portOffset, String doocsFacility, String doocsDevice, int grpIndex) {
		boolean hasGroupEntry = (grpIndex > 0);
		
		String baseServerName = getTargetServerName(doocsDevice);	
		String targetServerName = baseServerName;	
		
		if (hasGroupEntry) targetServerName += "."+grpIndex;
		TLinkFactory tlf = TLinkFactory.getInstance();
		String userName = tlf.getUserName();
		tlf.setUserName(CFG_USER);		
		SrvAddr srvAddr = new SrvAddr(fecName, fecInet, portOffset, "DCSEQM", targetServerName, doocsFacility);
		FECInfo	fecInfo = new FECInfo("UNIX", "Doocs Server", "somewhere", "uTCA", "Geb55");
		int errStatus = 164;
		report("ADD FEC "+fecName+" and SERVER /"+doocsFacility+"/"+targetServerName+" to the TINE ENS");
		if (!reportOnly || testEns) {
			while ((errStatus = ENSTools.sendExportInformationToENS(srvAddr, fecInfo)) == 97) {
				try {Thread.sleep(500);} catch (Exception e) {};
			}
		}
		if ((errStatus == 0) || (reportOnly)) {
			// add server to the group
			if  (hasGroupEntry) {
				report("ADD SERVER /"+doocsFacility+"/"+targetServerName+" to group " +baseServerName+" with index "+grpIndex);
				if (!reportOnly || testEns) {
					while ((errStatus = ENSTools.addDeviceServerToGroup(doocsFacility, targetServerName, baseServerName, null, grpIndex)) == 97) {
						try {Thread.sleep(500);} catch (Exception e) {};
					}
				}
			}
		}
		tlf.setUserName(userName);		
		return errStatus;
	}

	/**
	 * Prefix and suffix from the -p and -s options, used in every target server name.
	 */
	private static String tprefix = "";
	private static String tsuffix = "";
	private static boolean testEns = false;
	private static String optionsString = "options can contain '-r' (report only) and/or '-v' (verbose) and/or '-t' (tine debug on) and/or '-p=<prefix>' and/or '-s=<suffix>'";
	private static String usageString = 
			"enabletine <doocs facility> <doocs device> -<options>\n\n"+
			"\t"+optionsString;
	
	/**
	 * Expects facility and device, then options. Each argument starting with '-' is lowercased and
	 * scanned for substrings, so "-r-v" sets both flags while "-rv" sets only report-only, and -d
	 * raises the TINE debug level. -s=<x> and -p=<x> take the text after '=' with its case kept,
	 * and are ignored unless the argument splits into exactly two parts.
	 */
	public static void main(String[] args) {
		if ((args != null) && (args.length >= 2)) {
			if (args.length > 2) {
				for (int i = 2; i < args.length; i++) {
					if (args[i].startsWith("-")) {
						String options = args[i].toLowerCase();
						if (options.contains("-r")) reportOnly = true;
						if (options.contains("-v")) verbose = true;
						if (options.contains("-d")) {
							TLinkFactory.getInstance().setDebugLevel(2, false);
						}
						if (options.contains("-s")) {
							String[] array = args[i].split("=");
							if ((array != null) && (array.length == 2))
								tsuffix = array[1];
							report("checking for applied suffix: "+tsuffix);
						}
						if (options.contains("-p")) {
							String[] array = args[i].split("=");
							if ((array != null) && (array.length == 2))
								tprefix = array[1];
							report("checking for applied prefix: "+tprefix);
						}
					}
				}
			} 
			report("enable /"+args[0]+"/"+args[1]);
			new EqCall(false);
			enableTine(args[0], args[1]);
			report("finished!");
			// Exits with 0 whatever enableTine returned.
			System.exit(0);
		} else report(usageString );
	}

}
