/*
 * Runs a series of name-service and query lookups and prints each result: server entries, device
 * names, group listings, property information, server clients and contracts, activity and
 * statistics structures, and a log file fetched by two synchronous calls. The lookups are
 * independent of each other. Several results are null-checked before printing, and failed link
 * calls print their completion code. The static NAME64 buffer and its data type are read only by
 * the callback, which prints at most 32 names, limited by the last delivered size.
 */
package de.pellerio.tine.test.classes;

import de.pellerio.tine.addrUtils.ENSTools;
import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.addrUtils.TFecEntry;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.PropertyQueryEx;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.server.TActivityStruct;
import de.pellerio.tine.server.TStatsStruct;
import de.pellerio.tine.server.connections.TClientStruct;
import de.pellerio.tine.server.connections.TContractStruct;
import de.pellerio.tine.types.NAME64;

public class GetFecInfo implements TLinkCallback
{
	/**
	 * The 32 entries match the bound in callback, and slfdt wraps this array so that delivered
	 * names are stored in slf.
	 */
	static NAME64[] slf = new NAME64[32];
	static TDataType slfdt = new TDataType(slf);
	
	static GetFecInfo instance = new GetFecInfo();
	
	static final double oneday = (24*60*60);
	
	public static void main(String[] args) 
	{
		TSrvEntry srv = new TSrvEntry("javaSineServer","TEST");
		System.out.println("eqm name : "+srv.getEqmName());
		
		String[] deviceNames = TQuery.getDeviceNames("LINAC2", "RF.Attenuator.CDI");
		for(String dn : deviceNames)
			System.out.println(dn);

		TLinkFactory.getInstance().setDebugLevel(1);

		String[] s = ENSTools.getGroupsFromGENS("LINAC2");
		for(String s1 : s)
			System.out.println(s1);
		s = ENSTools.getGroupMembersFromGENS("LINAC2", "Mag.Group");
		for(String s1 : s)
			System.out.println(s1);
		
		TPropertyQuery[] tpq0 = TQuery.getPropertyInformation("DESY2", "AMGEN-VXW", "AMGEN", "*");
		for(TPropertyQuery t : tpq0)
			System.out.println(t.prpName+" "+t.prpDescription+" "+t.prpSize+" "+TFormat.toString((short)t.prpFormat) );
		
		String fimp = TFecEntry.getImportance("IEDMON.6").toString();
		System.out.println(fimp);
		
		int i;
		TPropertyQuery[] tpq = TQuery.getPropertyInformation("DESY2", "ARCHIVER", "Magnet", "AlarmsCount");
		for(TPropertyQuery q : tpq)
			System.out.println(q.prpDescription);

		String[] hlsrvs = TQuery.getServers("TEST");
		if (hlsrvs != null)
		{
			for(i=0;i<hlsrvs.length;i++)
				System.out.println(""+hlsrvs[i]);
		}
		else
			System.out.println("getServers TEST oops ! ");
		
		String[] devs = TQuery.getDeviceNames("HERA","HEABSCALC","AbsTemperatureN");
		if (devs != null)
		{
			for(i=0;i<devs.length;i++)
				System.out.println(""+devs[i]);
		}
		else
			System.out.println("getDeviceNames oops ! ");
		
		PropertyQueryEx[] lpqx = TQuery.getDevicePropertyInformation("HERA", "BPM", "#0", "ORBIT.X");
		// lpqx[0] is read with no length or null check, so the query must return at least one
		// entry for the program to continue.
		System.out.println("size "+lpqx[0].prpSize+" fmt "+lpqx[0].prpFormat);

		System.out.println(TQuery.getModuleAddressInfo("CAS", "HERA"));
		System.out.println(TQuery.getModuleAddressInfo("ENS", "SERVICE"));
		FECInfo fi = TQuery.getServerInformation("HECASSRV");
		// fi is printed for both names with no null check, so getServerInformation must return an
		// object even for XYZ.
		System.out.println(fi.toString());
		fi = TQuery.getServerInformation("XYZ");
		System.out.println(fi.toString());
		
		TClientStruct[] tcs = TQuery.getServerClients("/HERA/BPM");
		if (tcs != null)
		{
			for(i=0;i<tcs.length;i++)
				System.out.println(tcs[i].toString());
		}
		else
			System.out.println("oops!");
		TContractStruct[] tcns = TQuery.getServerContracts("/HERA/BPM");
		if (tcns != null)
		{
			for(i=0;i<tcns.length;i++)
				System.out.println(tcns[i].toString());
		}
		else
			System.out.println("oops!");
		
		TActivityStruct tas = new TActivityStruct();
		TDataType tasd = new TDataType(tas);
		TLink tl = new TLink("/HERA/HERASTAT","ACTIVITY",tasd,null,(short)1);
		int cc;
		// A zero completion code counts as success and tas is printed; any other value is printed
		// as the error code.
		if ((cc = tl.execute(200, true)) == 0)
		{
			System.out.println(tas.toString());
		}
		else
			System.out.println("Oops! : "+cc);
		
		
		TStatsStruct tss = new TStatsStruct(); 
		// The link wraps tss.payload rather than tss itself, so the reply lands in that payload
		// field.
		TDataType tssd = new TDataType(tss.payload);
		tl = new TLink("/HERA/BPM","SRVSTATS",tssd,null,(short)1);
		if ((cc = tl.execute(200, true)) == 0)
		{
			System.out.println(tss.toString());
		}
		else
			System.out.println("Oops! : "+cc);

		String[] srvs = TQuery.getServers("DEFAULT");
				
		String modinf = TQuery.getModuleAddressInfo("MSTXPDUVAL03.11", "WORKSHOP");
		
		System.out.println("mod inf : "+modinf);	
		
		// getStockPropertyInformationX can throw; the catch prints a note, and the lookups after
		// it still run.
		try
		{
			TQuery.getStockPropertyInformationX("WORKSHOP","WKSineGen","*","ACTIVITY");
		}
		catch(Exception e1)
		{
			System.out.println("Oops!  I guess it wasn't up and running ....");
		}
			
		srvs = TQuery.getServers("WORKSHOP");
		
		modinf = TQuery.getModuleAddressInfo("WKSineGen", "WORKSHOP");
		
		System.out.println("mod inf : "+modinf);

		srvs = TQuery.getServers("SERVICE");
		
		modinf = TQuery.getModuleAddressInfo("ENS", "SERVICE");

		System.out.println("mod inf : "+modinf);

		// The 1600-char buffer receives the file text, while the input data type carries the file
		// name fec.log.
		char[] logtxt = new char[1600];
		TDataType logdt = new TDataType(logtxt);
		TDataType logfl = new TDataType("fec.log");
		TLink tl1 = new TLink("/SERVICE/ENS", "SRVLOGFILE", logdt, logfl, (short)1);
		if ((cc = tl1.execute(200, true)) == 0)
		{
			// new String(logtxt) covers all 1600 chars, including any NUL characters after the
			// text.
			System.out.print(new String(logtxt)+"\n");
		}
		else
			System.out.println("Oops! : "+cc);
		
		// The same link and buffer are used again with 500 in place of 200. logtxt is cleared
		// between the calls.
		java.util.Arrays.fill(logtxt, '\0');
		if ((cc = tl1.execute(500, true)) == 0)
		{
			System.out.print(new String(logtxt)+"\n");
		}
		else
			System.out.println("Oops! : "+cc);

		ServerQuery[] xsrvs = TQuery.getServersEx("HERA", "RF", "IMPORTANT");
		if (xsrvs != null)
		{
			for(i=0;i<xsrvs.length;i++)
				System.out.println(xsrvs[i].toString());
		}
		else
			System.out.println("oops !");
		ServerQuery[] xdsrvs = TQuery.getDeviceServersEx("HERA","ALL","ESSENTIAL");
		if (xdsrvs != null)
		{
			for(i=0;i<xdsrvs.length;i++)
				System.out.println(xdsrvs[i].toString());
		}
		else
			System.out.println("oops !");
		
		try 
		{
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
		// Stops at 32 or at slfdt.getLastDataSize(), whichever is smaller, so a delivery of 10
		// names prints slf[0] through slf[9] and never indexes past the array.
		for(int i=0;i<32 && i < slfdt.getLastDataSize();i++)
			System.out.println(slf[i].toString());
	}
}
