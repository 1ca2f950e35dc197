/*
 * Runs a fixed sequence of control-system name-service queries, property queries and direct link
 * calls, and prints each result to standard output before forcing the process to exit. Most blocks
 * in main are scoped in braces and stand alone; the exceptions are the shared result variable and
 * the TSrvEntry tte reused by the blocks after it. getWin32WatchdogAlias resolves a process alias
 * by asking a host's watchdog service for its alias list and then its process list. toReport turns
 * one alarm message into a comma-separated line whose columns match the header main prints before
 * its alarm loop. callback prints the static slf buffer that slfdt wraps.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.addrUtils.ENSTools;
import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.addrUtils.GrpMbr;
import de.pellerio.tine.addrUtils.TFecEntry;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataTime;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TArrayType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.PropertyQueryEx;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.server.TActivityStruct;
import de.pellerio.tine.server.TFilterStruct;
import de.pellerio.tine.server.TServerSettings;
import de.pellerio.tine.server.TServerStatistics;
import de.pellerio.tine.server.TStatsStruct;
import de.pellerio.tine.server.alarms.TAlarmDefinition;
import de.pellerio.tine.server.alarms.TAlarmMessage;
import de.pellerio.tine.server.connections.TClientStruct;
import de.pellerio.tine.server.connections.TContractStruct;
import de.pellerio.tine.server.equipment.TWriteAccessInfo;
import de.pellerio.tine.server.properties.TMetaProperties;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.structUtils.TTaggedStructure;
import de.pellerio.tine.types.NAME16I;
import de.pellerio.tine.types.NAME64;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;

public class GetFecInfo implements TLinkCallback
{
	/**
	 * Static 32-entry name buffer read by callback; slfdt wraps it so a link can fill it, and only
	 * the entries the link reports as delivered are printed.
	 */
	static NAME64[] slf= new NAME64[32];
	static TDataType slfdt= new TDataType(slf);
	/**
	 * Shared instance that lets the static main reach the instance method makeFilter.
	 */
	public static GetFecInfo instance= new GetFecInfo();

	/**
	 * Per-alarm-code state for the report loop in main: the code, whether messages with that code
	 * are let through, and whether one has already been printed.
	 */
	public class ReptFilter
	{
		public int almCode= 0;
		public boolean passed= false;
		public boolean hasReported= false;
	}

	/**
	 * Definitions are always looked up under the context "PETRA" with the message's server and
	 * code. The text falls back to "unknown" when the first returned slot is null, and the fields
	 * are joined with ", " in the order of the header printed in main.
	 */
	public static String toReport(TAlarmMessage M)
	{
		TAlarmDefinition[] d= TAlarmSystem.getAlarmDefinitions("PETRA", M.getServer(), M.getAlarmCode());
		String alarmText= "unknown";
		String deviceText= "unknown";
		if(null != d[0])
		{
			alarmText= d[0].getAlarmText();
			deviceText= d[0].getDeviceText();
		}
		String text= "";
		text+= TDataTime.toString(M.getStartTime()) + ", ";
		text+= TDataTime.toString(M.getTimeStamp()) + ", ";
		text+= M.getAlarmCode() + ", ";
		text+= alarmText + ", ";
		text+= M.getAlarmSystem() + ", ";
		text+= M.getDevice() + ", ";
		text+= deviceText + ", ";
		text+= M.getAlarmData().toString() + ", ";
		text+= M.getAlarmDescriptorAsString();
		return(text);
	}

	// override to customize
	public ReptFilter makeFilter()
	{
		return(new ReptFilter());
	}

	/**
	 * Seconds in one day; main multiplies it by 1000 to get a 24-hour window of 86,400,000 ms.
	 */
	static final double oneday= 86400.0;

	/**
	 * Looks up the alias on the watchdog server /SERVICE/<device>_WD/#0. It returns alias if
	 * ALIASLIST contains it, ignoring case. Otherwise it returns the alias from the first PROCLIST
	 * line whose program path and arguments match procline, or null when nothing matches. Host
	 * name resolution errors propagate as exceptions.
	 */
	private static String getWin32WatchdogAlias(String hostname, String alias, String device, String procline) throws Exception
	{
		TDataType t= null;

		if(null == device)
		{
			// With no device given, it is derived from the host's resolved name, cut at the first
			// dot and upper-cased, e.g. "pc7.example.org" gives "PC7". A resolved name without a
			// dot makes substring(0, -1) throw.
			InetAddress ip= InetAddress.getByName(hostname);
			device= ip.getHostName();
			int dot= device.indexOf('.');
			device= device.substring(0, dot);
			device= device.toUpperCase();
		}

		// try to get host alias list from watchdog service
		String servdev= device + "_WD".toUpperCase();
		// Only the "_WD" literal is upper-cased here, so a caller-supplied device keeps its case,
		// e.g. "AccXpL2R2e" gives "/SERVICE/AccXpL2R2e_WD/#0".
		String servername= "/SERVICE/" + servdev + "/#0";
		NAME64[] aliaslist= new NAME64[32];
		// Slots are preset to empty names so entries the server does not fill compare as empty
		// strings rather than being null.
		for(int i=0; i<aliaslist.length; i++) aliaslist[i]= new NAME64("");
		TDataType slist= new TDataType(aliaslist);
		TLink aliaslink= new TLink(servername, "ALIASLIST", slist, null, (short)1);
		// The alias list is searched only when the call succeeds within 500 ms and a non-empty
		// alias was passed; otherwise lookup falls through to the process list.
		if(0==aliaslink.executeAndClose(500) && 0<alias.length())
		{
			for(NAME64 a: aliaslist)
			{
				if(0==a.getName().compareToIgnoreCase(alias)) return(alias); // alias found
			}
		}
		// try to get proclist from watchdog service
		byte[] proclist= new byte[8192]; // <CR><LF>
		TDataType pdt= new TDataType(proclist);
		TLink proclink= new TLink(servername, "PROCLIST", pdt, null, (short)1);
		if(0==proclink.executeAndClose(500))
		{
			// Splits procline at its first space, e.g. "C:\bin\srv.exe -p 5" gives path
			// "C:\bin\srv.exe" and args "-p 5"; with no space, args stay null.
			int next= procline.indexOf(' ');
			String procpath= (0<=next) ? procline.substring(0,next).trim() : procline.trim();// proc without args
			String procargs= (0<=next) ? procline.substring(next).trim() : null; // args only
			// Converts the whole 8192-byte buffer, so the string also carries the zero bytes after
			// the delivered text.
			String plstr= new String(proclist);
			if(0<plstr.length())
			{
				// Splitting on CR alone leaves the LF at the start of each following line; the
				// trim of the candidate path removes it.
				String[] things= plstr.split("\r"); // split lines
				for(String thing: things)
				{
					// Each line is expected as path 'args',alias, so a matched line must have an
					// alias after the first comma.
					String[] stuff= thing.split(","); // split at commata; 0th string contains procname, 1st the alias
					int first= stuff[0].indexOf('\'');
					int last= stuff[0].lastIndexOf('\'');
					// Lines without any quote are skipped, which also drops the zero-filled tail
					// of the buffer.
					if(0>first) continue;
					String candidate= stuff[0].substring(0,first).trim();
					// Arguments are the text between the first and last quote; a line with a
					// single quote yields an empty string.
					String allargs= stuff[0].substring(first+1,last).trim();
					if(0==candidate.compareToIgnoreCase(procpath))
					{
						if(0==allargs.length() && null==procargs) return(stuff[1]); // no args on either side
						// Reached when the line has arguments but procline has none, so that line
						// cannot match.
						if(null==allargs || null==procargs) continue; // one of them must not be null and we can't check full string
						// Both sides carry arguments, and they must be equal apart from case.
						if(0==procargs.compareToIgnoreCase(allargs))  return(stuff[1]); // ok, found it
					}
				}
			}
		}
		return(null);
	}

	/**
	 * Each block prints what its query returns. Where shown code does not catch a failure, such as
	 * an empty result indexed at 0 or a null result, the exception stops the run before the
	 * remaining blocks. The run ends with System.exit after a one-second pause.
	 */
	public static void main(String[] args)
	{
		FECInfo fi= TQuery.getServerInformation("TTMAG-CMS");
		System.out.println(fi.toString());

		TPropertyQuery tpq[]= TQuery.getPropertyInformation("TEST","UnitServer","#0","Spectrum");
		// Every entry past the first is counted as an overload, e.g. 3 entries print "2
		// overloads"; indexing entry 0 requires a non-empty result.
		System.out.println("Property: "+tpq[0].prpName+", "+(tpq.length-1)+" overloads");
		for(TPropertyQuery query:tpq)
		{
			// The access and format fields are cast to short because TAccess.toString and
			// TFormat.toString take short codes.
			System.out.println("Access: "+TAccess.toString((short)query.prpAccess));
			System.out.println("Output:");
			System.out.println(""+query.prpSize+" "+TFormat.toString((short)query.prpFormat)+" values");
			System.out.println("Input:");
			System.out.println(""+query.prpSizeIn+" "+TFormat.toString((short)query.prpFormatIn)+" values");
		}

		NAME64[] source= new NAME64[1];
		source[0]= new NAME64("name1");
		NAME64[] destination= new NAME64[1];
		destination[0]= new NAME64("");
		TDataType src= new TDataType(source);
		TDataType dst= new TDataType(destination);
		// Copies the one-element source container into the destination container of the same
		// length and prints the destination.
		dst.dataCopy(src);
		System.out.println(dst.toString());

		ServerQuery[] testServers= TQuery.getServersEx("TEST","ALL","ALL");
		for(ServerQuery S:testServers) System.out.println(S.getContext());

		// read back the history filters, passing one filter definition as input
		TFilterStruct[] fl= new TFilterStruct[16];
		TFilterStruct[] fclr= new TFilterStruct[1];
		for(int i=0; i<16; i++) fl[i]= new TFilterStruct();
		// A single filter definition, with index 0 and a condition string, is sent as input while
		// up to 16 stored filters are read back. Note that this link passes 2 as its last
		// argument, where the other reads in this file pass 1.
		fclr[0]= new TFilterStruct(0,"/TEST/SineServer/SineGen0[Phase]!=0");
		TDataType fldt= new TDataType(fl);
		TDataType tdtclr= new TDataType(fclr);
		TLink hstlink= new TLink("/TEST/SoSineServer/SineGen0","HSTFILTERS", fldt, tdtclr, (short)2);
		int result= hstlink.executeAndClose();
		System.out.println("result: "+TErrorList.toString(result));

		String[] xfelDevices= TQuery.getDeviceNames("XFEL", "VAC.ION_PUMP");
		for(String D:xfelDevices) System.out.println(D);
		System.out.println("found "+xfelDevices.length+" devices");

		TLinkFactory.setPanelClient(true);
		// Repeats the same device lookup after setPanelClient(true), so the two printouts show the
		// result under both client modes.
		xfelDevices= TQuery.getDeviceNames("XFEL", "VAC.ION_PUMP");
		for(String D:xfelDevices) System.out.println(D);
		System.out.println("found "+xfelDevices.length+" devices");
		TLinkFactory.debugLevel= 0;

		String[] eqmservers= TQuery.getDeviceServers("SITE", "/eqm=ENSEQM");
		for(String D:eqmservers) System.out.println(D+" is in cache: "+TSrvEntry.isEnsInCache(D));
		// Cache membership is printed before and after this call so the effect of preloading all
		// known name servers is visible.
		ENSTools.addAllKnownNameServersToENSCache();
		for(String D:eqmservers) System.out.println(D+" is in cache: "+TSrvEntry.isEnsInCache(D));
		int howMany= eqmservers.length;
		// Toggles the ENS once per equipment server found, printing the alias in use before each
		// toggle.
		for(int i=0; i<howMany; i++)
		{
			System.out.println("ENS: "+ENSTools.getENSAlias());
			ENSTools.toggleENS();
		}
		// Each result here is discarded; the status is read with getLastQueriedStatus, so each
		// print must stay directly after its own query.
		TQuery.getDeviceServers("TEST");
		System.out.println("servers: "+TErrorList.toString(TQuery.getLastQueriedStatus()));
		TQuery.getDeviceNames("TEST", "ABCDServer");
		System.out.println("devices: "+TErrorList.toString(TQuery.getLastQueriedStatus()));
		TQuery.getPropertyInformation("TEST", "SineServer", "#0", "PropertyDude");
		System.out.println("infolst: "+TErrorList.toString(TQuery.getLastQueriedStatus()));

		for(int i=0; i<10; i++)
		{
			// Both flags are cleared before every pass because the lookup can set them; the loop
			// runs 10 passes one second apart.
			TQuery.properties_have_query_function= false;
			TQuery.devices_have_query_function= false;
			String[] devicex= TQuery.getDeviceNames("LINAC2","VAC.ION_PUMP","P");
			System.out.println(devicex.length+": "+Arrays.toString(devicex));
			try{Thread.sleep(1000);}catch(Exception e){}
		}
		try
		{
			// Every index is 0, so the first context, server, device and property are used. An
			// empty list throws inside the try and only the exception message is printed.
			int iSite= 0;
			String[] siteNames= TQuery.getContexts();
			String[] serverNames= TQuery.getDeviceServers(siteNames[iSite]);
			int iServer= 0;
			String[] deviceNames= TQuery.getDeviceNames(siteNames[iSite],serverNames[iServer]);
			int iDevice= 0;
			// Each flag is read directly after the query that can set it, devflags after
			// getDeviceNames and propflags after getDeviceProperties; moving these reads would
			// pick up a later query's state.
			boolean devflags= TQuery.devices_have_query_function;
			String[] propertyNames= TQuery.getDeviceProperties(siteNames[iSite], serverNames[iServer], null); // server or device info
			boolean propflags= TQuery.properties_have_query_function;
			int iProperty= 0;
			if(devflags)
			{	// device=server
				// The server reports per-device queries, so the property list is re-read for
				// device 0.
				propertyNames= TQuery.getDeviceProperties(siteNames[iSite], serverNames[iServer], deviceNames[iDevice]);
			}
			if(propflags)
			{	// property is query plugin
				// The property acts as a query plugin, so device names are re-read using property
				// 0 as the filter.
				deviceNames= TQuery.getDeviceNames(siteNames[0], serverNames[0], propertyNames[iProperty] );
			}
			TQuery.getPropertyInformation(siteNames[iSite], serverNames[iServer], deviceNames[iDevice], propertyNames[iProperty]);
			String[] hpnames= THistory.getLocalHistoryProperties("PETRA", "BLM", "");
			for(int i=0; i<hpnames.length; i++)
			{
				System.out.println(hpnames[i]);
			}
			String[] hneaders= THistory.getLocalHistoryProperties("PETRA", "VAC.ION_PUMP", "OL153.7");
			for(int i=0; i<hneaders.length; i++)
			{
				System.out.println(hneaders[i]);
			}
			THistory.getLocalHistoryProperties("PETRA", "VAC.SV", "XZY");
			
			TQuery.getDeviceNames("FLASH", "ARCHIVER",null,"*");
			// The flag checked here is the one left by the lookup with the "*" pattern just above.
			if(TQuery.devices_have_query_function)
			{
				String[] archprop= TQuery.getDeviceProperties("FLASH", "ARCHIVER",null);
				String[] archdev= TQuery.getDeviceNames("FLASH", "ARCHIVER",archprop[0],"*");
				System.out.println("device list for "+archprop[0]);
				for(int i=0; i<archdev.length; i++) System.out.println(archdev[i]);
			}

			String[] sysNames= new String[100]; // no more than 100 subsystems
			String[] sysAliases= new String[100]; // no more than 100 subsystems

			// Only the first num slots are filled, so the print loop is bounded by num and not by
			// the array length.
			int num= ENSTools.getAllowedDeviceSubsystems(sysNames, sysAliases);
			System.out.println("there are "+num+" subsystems");
			for(int i=0; i<num; i++) System.out.println(sysNames[i]+" : "+sysAliases[i]);
			String[] subsys= TQuery.getDeviceSubsystems("DESY2");
			for(String ss:subsys) System.out.println(ss);

			// suggested FEC name and number for a new server
			NAME16I a16i= ENSTools.getSuggestedFECName("PETRA", "My.FINE_Server");
			System.out.println("1st: "+a16i.getName()+" : "+a16i.getIntegerValue());
			NAME16I ac16i= ENSTools.getSuggestedFECName("PETRA", "HISTORY");
			System.out.println("1st: "+ac16i.getName()+" : "+ac16i.getIntegerValue());
		}
		catch(Exception E)
		{
			System.out.println(E.getMessage());
		}

		char[] cli= new char[256];
		TDataType clidt= new TDataType(cli);
		TLink clinkc= new TLink("/LINAC2/Chop.CDI", "SRVCMDLINE", clidt, null, (short)1);
		result= clinkc.executeAndClose();
		if(0 == result)
		{
			// The text includes the NUL characters of the unused buffer; in getWin32WatchdogAlias,
			// trim removes them because trim strips characters at or below a space.
			String cl= new String(cli);
			// look up the alias via the Win32 watchdog service
			String alx= null;
			try
			{
				// A device is given, so hostname is never resolved and may be null.
				alx= getWin32WatchdogAlias(null,"Chop.CDI","AccXpL2R2e",cl);
				System.out.println("alias : "+alx);
			}
			catch(Exception ex){}
		}

		{
			String[] servername = TQuery.getServersOnFec("PIAZYKSRV");
			for (String servnam : servername)
			{
				System.out.println(servnam);
			}
		}

		{
			TWriteAccessInfo[] wais = TQuery.getServerCommandList("/LINAC2/Bunche_L2");
			for (TWriteAccessInfo wai : wais)
			{
				System.out.println(wai.toString());
			}
		}

		{
			TServerSettings tss = TQuery.getServerSettings("/PETRA/BLM");
			System.out.println(tss.toString());
		}

		{
			TSrvEntry testsrvEntry2 = new TSrvEntry("AlarmSammler.CDI", "LINAC2");
			if (0 == testsrvEntry2.getEqmName().compareTo("CDIEQM"))
			{
				System.out.println("Yes!");
			}
		}

		{
			TSrvEntry testsrvEntry1 = new TSrvEntry("TOPUP", "PETRA");
			System.out.println("EQM: " + testsrvEntry1.getEqmName());
			TSrvEntry testsrvEntry2 = new TSrvEntry("AlarmSammler.CDI", "LINAC2");
			System.out.println("EQM: " + testsrvEntry2.getEqmName());
		}

		{
			ServerQuery[] tsq = TQuery.getServersEx("PETRA", "RF", "ALL");
			for (ServerQuery t : tsq)
			{
				System.out.println(t.getName());

			}
		}

		{
			ServerQuery[] tsq = TQuery.getDeviceServersEx("DESY2", "203.0.113.188", "ALL");
			for (ServerQuery t : tsq)
			{
				System.out.println(t.getName());
			}
		}

		{
			String[] names = TQuery.getDeviceNames("Common", "WebApp");
			for (String name : names)
			{
				System.out.println(name);
			}
		}

		{
			// Constructing TServerStatistics before the lookup causes "AQS" to be registered, so
			// the TTaggedStructure below can be built from the name.
			if (!TStructRegistry.contains("AQS"))
			{	// structure is not registered, register it
				new TServerStatistics(null);
				TStructRegistry.get("AQS"); // will cause autoregistration
			}
			TTaggedStructure test= new TTaggedStructure("AQS");
			System.out.println("size in bytes: "+test.getSizeInBytes());
			// The byte buffer is sized to the structure so the tagged TDataType can hold a full
			// "AQS" record.
			byte[] testbytes= new byte[test.getSizeInBytes()];
			TDataType tdt= new TDataType(testbytes, "AQS");
			TLink tLink = new TLink("/TEST/SineServer/SineGen0", "ACTIVITY", tdt, null, (short)1);
			tLink.execute();
			System.out.println(tdt.toString());
		}

		{	// list the ENS aliases of a server
			for(String out: ENSTools.getServerAliasList("/TTF2/BLM.1"))
			{
				System.out.println(out+" -> "+"/TTF2/BLM.1");
			}
		}

		{	// list the ENS aliases of a FEC
			for(String out: ENSTools.getFecAliasList("SOUND.1"))
			{
				System.out.println(out+" -> "+"SOUND.1");
			}
		}

		{
			TQuery.getServersEx("DORIS", "SER", "IMPORTANT");
		}

		{
			for(String trcs:TQuery.getDeviceNames("REGAE", "FaradayCup", "Trace"))
			{
				System.out.println(trcs);
			}
		}

		{
			TPropertyQuery[] taqs= TQuery.getPropertyInformation("PITZ", "HISTORY", "#0", "Modulator.Status.RF1.ENUM");
			for(TPropertyQuery taq:taqs)
			{
				// The row size is the total size divided by the row count, e.g. 1000 values in 10
				// rows give 100.
				System.out.println(taq.prpDescription+" "+TArrayType.toString(taq.prpArrayType)+"; row size: "+(taq.prpSize/taq.numRows));
			}
		}

		{
			GrpMbr[] grpmbrs= ENSTools.getGroupMemberInformationFromGENS("PETRA", "RFCavities");
			for(GrpMbr grpmbr:grpmbrs)
			{
				System.out.println(grpmbr.getServer()+" : prefix "+grpmbr.getDevPrefix()+"; postfix "+grpmbr.getDevPostfix()+"; index "+grpmbr.getIndex());
			}
		}

		{
			TAlarmDefinition a= new TAlarmDefinition();
			TAlarmDefinition[] am= TAlarmSystem.getAlarmDefinitionsFromServer("TEST", "WinSineServer");
			// The first definition read from the server is changed and written back with
			// setAlarmDefinition.
			am[0].setAlarmTag("test this baby!");
			am[0].setAlarmSeverity(5);
			TAlarmSystem.setAlarmDefinition("TEST", "WinSineServer", am[0]);
			TAlarmSystem.addToWatchTable("TEST", "WinSineServer", "Noise", "#0", 10, 5, 12, 100.0f, 0.0f);
			THistory.addToLocalHistory("TEST", "WinSineServer", "Frequency", "#0", 10, 5, 1000, 1000, 600, 1, 1800, 0.0f, 0.0f);
		}

		{
			TPropertyQuery[] tpq1= TQuery.getPropertyInformation("REGAE", "ACCLXRGS03B.WATCH", "SVR.WATCHDOG", "SPATH");
			System.out.println(Arrays.toString(tpq1));
			// The buffer holds 1,200,000 elements with format code 254, and the printout shows the
			// format reported after the call.
			TDataType tdt= new TDataType(1200000, (short)254);
			TLink link= new TLink("/REGAE/ACCLXRGS03B.WATCH/SVR.WATCHDOG","SPATH",tdt,null,(short)1);
			int reason= link.execute();
			System.out.println("status : "+reason+" format : "+TFormat.toString(tdt.getFormat()));
		}

		{
			String[] decors= TMetaProperties.getInstance().getMetaPropertyDecorations();
			for(int i=0; i<decors.length; i++)
			{
				String test= "ABC"+decors[i];
				int size= TMetaProperties.getSuggestedDataSize(test);
				short format= TMetaProperties.getSuggestedFormat(test);
				String fmt= TFormat.toString(format);
				System.out.println(test+" : "+size+" "+fmt+" elements");
				// A suggested size of 0 means the data size of the registered property applies.
				if(size==0) System.out.println("replace the suggested size with the registered property's size!");
			}
		}

		{
			int[] busErrs= new int[2];
			TDataType errst= new TDataType(busErrs);
			TLink errsTest= new TLink( "/PETRA/Cms.MagnetPs/QE131",  "BUSERRS", errst, null, (short)1);
			// Times a call made with a 1000 ms timeout, giving the round trip in milliseconds.
			long start= System.currentTimeMillis();
			errsTest.execute(1000);
			int msecs= (int)(System.currentTimeMillis() - start);
			System.out.println("errs: " + busErrs[0] + ", " + busErrs[1] + " in " + msecs + " msecs");
		}

		{
			String[] wl= TQuery.getDeviceNames("PETRA", "BunchScope", "BunchTrace", "*");
			if(null != wl)
			{	// server exists
				for(String nickname:wl)
				{
					System.out.println(nickname);
				}
			}
		}

		{
			String[] wl2= TQuery.getDeviceNames("PETRA.TEST", "VAC.ION_PUMP", null, "WL*");
			if(null != wl2)
			{
				for(String nickname:wl2)
				{
					System.out.println(nickname);
				}
			}
		}

		{
			TPropertyQuery[] watchlst= TQuery.getPropertyInformation("TTF2", "TOROID", "12EXP", "*");
			for(int i=0; i<watchlst.length; i++)
			{
				System.out.println(watchlst[i].prpName+" "+watchlst[i].prpDescription);
			}
		}

		{
			String errors= TQuery.getModuleAddressInfo("ACCXPD2GRABBER","DESY2");
			System.out.println(errors);
		}

		// show the FEC address of a server
		TSrvEntry tte= new TSrvEntry("VAC.ION_PUMP", "PETRA");
		// tte is reused by the two blocks that follow to look up the location of its FEC.
		System.out.println("fec: "+tte.getFecName());
		System.out.println("ip: "+tte.getFecAddr().fecHost.getHostAddress().toString());
		System.out.println("host: "+tte.getFecAddr().fecHost.getHostName());


		{
			String server= tte.getFecName();
			FECInfo finf= TQuery.getServerInformation(server);
			System.out.println("location: "+finf.getLocation());
		}

		{
			String server= tte.getFecName();
			FECInfo finf= TQuery.getServerInformation(server);
			System.out.println("location: "+finf.getLocation());
		}


		{
			{
				// Keyed by the alarm code as a string; a code gets its ReptFilter when its first
				// message is seen.
				HashMap<String, ReptFilter> filter= new HashMap<String, ReptFilter>();
				System.out.println("started, stopped, code, alarm text, system, device server, device, data, descriptor");
				long tnow= System.currentTimeMillis(); // this is the end time for a search backwards
				// The window runs from 86,400,000 ms before now up to now.
				TAlarmMessage msgs[]= TAlarmSystem.getAlarms("PETRA","Vakuum",tnow-(long)(oneday*1000.0), tnow,1); // get all alarms for this device during last 24hrs
				for(int k=0; k<msgs.length; k++)
				{
					String almcode= ""+msgs[k].getAlarmCode();
					ReptFilter rf= filter.get(almcode);
					if(null == rf)
					{
						// Only the first message of each code creates the filter, and every new
						// filter is marked as passed.
						rf= instance.makeFilter();
						rf.almCode= msgs[k].getAlarmCode();
						filter.put(almcode, rf);
						rf.passed= true; // every alarm code passes here
					}
					if(rf.passed)
					{
						// New, terminated and data-change messages are always printed, while any
						// other message is printed only if nothing with that code has been printed
						// yet. For example, code 7 arriving as new, then ordinary, then terminated
						// prints lines one and three.
						if(!msgs[k].isNew() && !msgs[k].isTerminated() && !msgs[k].isDataChange())
						{	// check if already reported ?
							if(!rf.hasReported) // then report a single alarm only
							{
								System.out.println(toReport(msgs[k]));
							}
						}
						else
						{
							System.out.println(toReport(msgs[k]));
						}
						// Set after every passed message, so later ordinary messages with this
						// code are suppressed.
						rf.hasReported= true;
					}
				}
			}
		}

		{
			TPropertyQuery[] tpq1= TQuery.getPropertyInformation("PETRA", "TurboPumpen", "xxxxxxxxxxxx", "DEVICES");
			for(TPropertyQuery t: tpq1)
			{
				System.out.println(t.toString());
			}
		}

		{	// find the class holding main() from the stack traces
			// Prints the class of the bottom stack frame of the thread named "main", which is the
			// class whose main started it.
			for(Thread t: Thread.getAllStackTraces().keySet())
			{
				if("main".equals(t.getName()))
				{
					StackTraceElement[] mainTrace= t.getStackTrace();
					String mainClass= mainTrace[mainTrace.length-1].getClassName();
					System.out.println(mainClass);
				}
			}
			// After the rename, the bottom frame of a fresh Throwable still names the class of the
			// running main.
			Thread.currentThread().setName("myThread");
			StackTraceElement[] ownTrace= new Throwable().getStackTrace();
			String ownClass= ownTrace[ownTrace.length-1].getClassName();
			System.out.println("main in: "+ownClass);
			Thread[] threads= new Thread[100];
			// Fills at most 100 slots with live threads of the current group, leaving the rest
			// null, so the loop stops at the first null.
			Thread.enumerate(threads);
			for(Thread t: threads)
			{
				if(null == t) break;
				System.out.println("thread: "+t.getName());
			}
		}

		{
			TPropertyQuery[] tpq1= TQuery.getPropertyInformation("LINAC2", "PiaScope", "IMR-PIA20", "Trace.Info");
			for(TPropertyQuery t: tpq1)
			{
				System.out.println(t.toString());
			}
		}

		{
			for(String dev: TQuery.getDeviceNames("LINAC2", "RF.Attenuator.CDI"))
			{
				System.out.println(dev);
			}
		}

		// Raises the link factory debug level to 1 for all queries that follow.
		TLinkFactory.getInstance().setDebugLevel(1);

		{
			for(String grp: ENSTools.getGroupsFromGENS("LINAC2"))
			{
				System.out.println(grp);
			}
			for(String mbr: ENSTools.getGroupMembersFromGENS("LINAC2", "Mag.Group"))
			{
				System.out.println(mbr);
			}
		}

		{
			TPropertyQuery[] tpq1= TQuery.getPropertyInformation("DESY2", "AMGEN-VXW", "AMGEN", "*");
			for(TPropertyQuery t: tpq1)
			{
				System.out.println(t.prpName+" "+t.prpDescription+" "+t.prpSize+" "+TFormat.toString((short)t.prpFormat));
			}
		}

		{
			String reason= TFecEntry.getImportance("IEDMON.6").toString();
			System.out.println(reason);
		}

		{
			TPropertyQuery[] tpqs= TQuery.getPropertyInformation("DESY2","ARCHIVER","Magnet","AlarmsCount");
			for(TPropertyQuery t: tpqs)
			{
				System.out.println(t.prpDescription);
			}
		}

		{
			String[] servers= TQuery.getServers("TEST");
			if(null != servers)
			{
				for(int i=0; i<servers.length; i++)
				{
					System.out.println(""+servers[i]);
				}
			}
			else
			{
				System.out.println("getServers TEST oops ! ");
			}
		}

		{
			String[] devices= TQuery.getDeviceNames("HERA","HEABSCALC","AbsTemperatureN");
			if(null != devices)
			{
				for(int i=0; i<devices.length; i++)
				{
					System.out.println(""+devices[i]);
				}
			}
			else
			{
				System.out.println("getDeviceNames oops ! ");
			}
		}

		{
			PropertyQueryEx[] pqex= TQuery.getDevicePropertyInformation("HERA", "BPM", "#0", "ORBIT.X");
			System.out.println("size "+pqex[0].prpSize+" fmt "+pqex[0].prpFormat);
		}

		{
			String errors= TQuery.getModuleAddressInfo("CAS", "HERA");
			System.out.println(errors);
		}

		{
			String errors= TQuery.getModuleAddressInfo("ENS", "SERVICE");
			System.out.println(errors);
		}

		{
			String inst= "HECASSRV";
			FECInfo fi2= TQuery.getServerInformation(inst);
			System.out.println(fi2.toString());
		}

		{
			String inst= "XYZ";
			FECInfo fi2= TQuery.getServerInformation(inst);
			System.out.println(fi2.toString());
		}

		{
			TClientStruct[] tcs= TQuery.getServerClients("/HERA/BPM");
			if(null != tcs)
			{
				for(int i=0; i<tcs.length; i++)
				{
					System.out.println(tcs[i].toString());
				}
			}
			else
			{
				System.out.println("oops!");
			}
		}

		{
			TContractStruct[] tcs= TQuery.getServerContracts("/HERA/BPM");
			if(null != tcs)
			{
				for(int i=0; i<tcs.length; i++)
				{
					System.out.println(tcs[i].toString());
				}
			}
			else
			{
				System.out.println("oops!");
			}
		}

		{
			TActivityStruct tas= new TActivityStruct();
			TDataType tas_dt= new TDataType(tas);
			TLink link= new TLink("/HERA/HERASTAT","ACTIVITY", tas_dt, null, (short)1);
			int reason;
			// A return of 0 means the call succeeded within 200 ms and the structure holds data;
			// any other code is printed.
			if(0 == (reason= link.execute(200,true)))
			{
				System.out.println(tas.toString());
			}
			else
			{
				System.out.println("Oops! : "+reason);
			}
		}

		{
			TStatsStruct sts= new TStatsStruct();
			// The link fills sts.payload directly, and sts.toString then prints the structure
			// built on that payload.
			TDataType dt= new TDataType(sts.payload);
			TLink link= new TLink("/HERA/BPM","SRVSTATS", dt, null, (short)1);
			int reason;
			if(0 == (reason= link.execute(200,true)))
			{
				System.out.println(sts.toString());
			}
			else
			{
				System.out.println("Oops! : "+reason);
			}
		}

		{
			TQuery.getServers("DEFAULT");
			String errors= TQuery.getModuleAddressInfo("MSTXPDUVAL03.11","WORKSHOP");
			System.out.println("mod inf : "+errors);
		}
		{
			try {
				TQuery.getStockPropertyInformationX("WORKSHOP", "WKSineGen", "*", "ACTIVITY");
			}
			catch(Exception e)
			{
				System.out.println("Oops!  I guess it wasn't up and running ....");
			}

			TQuery.getServers("WORKSHOP");
			{
				String errors= TQuery.getModuleAddressInfo("WKSineGen","WORKSHOP");
				System.out.println("mod inf : "+errors);
			}
		}

		{
			TQuery.getServers("SERVICE");
			String errors= TQuery.getModuleAddressInfo("ENS","SERVICE");
			System.out.println("mod inf : "+errors);
		}

		{
			// read the server's log file
			char[] log= new char[1600];
			TDataType log_dt= new TDataType(log);
			// The file name is sent as input, and up to 1600 characters of the log come back in
			// log.
			TDataType fname= new TDataType("fec.log");
			TLink link= new TLink("/SERVICE/ENS", "SRVLOGFILE", log_dt, fname, (short)1);
			int reason;
			if(0 == (reason= link.execute(200,true)))
			{
				System.out.print(new String(log)+"\n");
			}
			else
			{
				System.out.println("Oops! : "+reason);
			}
			// read it again with a longer timeout
			if(0 == (reason= link.execute(500,true)))
			{
				System.out.print(new String(log)+"\n");
			}
			else
			{
				System.out.println("Oops! : "+reason);
			}
		}

		{
			ServerQuery[] servers= TQuery.getServersEx("HERA", "RF", "IMPORTANT");
			if(null != servers)
			{
				for(int i=0; i<servers.length; i++)
				{
					System.out.println(servers[i].toString());
				}
			}
			else
			{
				System.out.println("oops !");
			}
		}

		{
			ServerQuery[] servers= TQuery.getDeviceServersEx("HERA", "ALL", "ESSENTIAL");
			if(null != servers)
			{
				for(int i=0; i<servers.length; i++)
				{
					System.out.println(servers[i].toString());
				}
			}
			else
			{
				System.out.println("oops !");
			}
		}

		try
		{
			// Pauses one second, then System.exit ends the process even if other threads are still
			// running.
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		System.exit(0);
	}

	@Override
	public void callback(TLink link)
	{
		// Prints only as many entries as the last call delivered, capped at the 32 slots of slf.
		for(int i=0; i<slf.length&&i<slfdt.getLastDataSize(); i++) System.out.println(slf[i].toString());
	}
}
