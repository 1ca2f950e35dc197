/*
 * Runs a fixed sequence of control-system queries and link transactions from main, printing each
 * result to standard output, then exits. Static calls on TQuery, ENSTools, TAlarmSystem and
 * THistory return server, device, property, alarm and address information. Each TLink joins a
 * property address to a TDataType that wraps a local buffer, and execute fills that buffer in
 * place, so the buffer is read only after execute returns. Alarm messages from the last day go
 * through a map of ReptFilter objects, one per alarm code, and are printed as lines built by
 * toReport. The class is also a TLinkCallback that prints the NAME64 entries held in its static
 * slfdt buffer.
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
import de.pellerio.tine.definitions.TArrayType;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.PropertyQueryEx;
import de.pellerio.tine.queryUtils.SelfTestItem;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.server.TActivityStruct;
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
import de.pellerio.tine.types.NAME64;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GetAndDoSelfTest implements TLinkCallback
{
     /**
      * Holds the report state for one alarm code in main's report loop. It is an inner
      * (non-static) class, so each instance needs an enclosing GetAndDoSelfTest, which is why main
      * creates them through instance.makeFilter().
      */
     public class ReptFilter
     {
        // the alarm code
        public int almCode = 0;
        // whether records with this alarm code pass the filter
        public boolean passed = false;
        // were there ever any reports
        public boolean hasReported = false;
    }

    /**
     * Builds one comma-separated line of nine fields, in the column order of the header that main
     * prints before the report loop. Alarm and device texts come from the definitions in context
     * PETRA, whatever context the message came from.
     */
    public static String toReport(TAlarmMessage msg)
    {
         String result;
 
        // look up the alarm definition for the alarm text and device text
        TAlarmDefinition[] alarmDef = TAlarmSystem.getAlarmDefinitions("PETRA", msg.getServer(), msg.getAlarmCode());
        String alarmText = "unknown", deviceText = "unknown";
        // Only the first returned definition is used; if it is null, both texts stay "unknown".
        if (alarmDef[0] != null) 
        {
            alarmText = alarmDef[0].getAlarmText();
            deviceText = alarmDef[0].getDeviceText();
        }

        result = TDataTime.toString(msg.getStartTime()) + ", ";
        result += TDataTime.toString(msg.getTimeStamp()) + ", ";
        result += msg.getAlarmCode() + ", ";
        result += alarmText + ", ";
        result += msg.getAlarmSystem() + ", ";
        result += msg.getDevice() + ", ";
        result += deviceText + ", ";
        result += msg.getAlarmData().toString() + ", ";
        result += msg.getAlarmDescriptorAsString();

        return result;
     }

    /**
     * Returns a new ReptFilter with code 0 and both flags false. The caller sets the code and the
     * passed flag itself.
     */
    public ReptFilter makeFilter()
    {
         ReptFilter rf = new ReptFilter();

        return rf;
    }

    /**
     * The blocks run in a fixed order, and each one prints its own result. Only some blocks check
     * for a null result before looping. The method ends by sleeping one second and calling
     * System.exit.
     */
    public static void main(String[] args) {
        // get a selftest structure of the test server
        SelfTestItem[] stis;
        // Arrays.toString prints "null" if the query returns no array.
        stis = TQuery.getServerSelfTest("TEST", "MotorSteering");

        // print it out
        System.out.println(Arrays.toString(stis));

        String[] devices = TQuery.getServersOnFec("PIAZYKSRV");
        for (String device:devices)
            System.out.println(device);

        // Here the server is given as one full "/context/server" address rather than as separate
        // context and server arguments.
        TWriteAccessInfo[] writeCommands = TQuery.getServerCommandList("/LINAC2/Bunche_L2");
        for (TWriteAccessInfo writeCommand:writeCommands)
            System.out.println(writeCommand.toString());

        // returns a set of server settings for server BLM in PETRA
        TServerSettings ss = TQuery.getServerSettings("/PETRA/BLM");
        // print it out
        System.out.println(ss.toString());


        // check the name of the equipment module of the server
        TSrvEntry entry1 = new TSrvEntry("AlarmSammler.CDI", "LINAC2");
        // compareTo returning 0 means the two strings are exactly equal.
        if (entry1.getEqmName().compareTo("CDIEQM") == 0)
            System.out.println("Yes!");

        // get the name of the equipment module of server TOPUP in PETRA
        TSrvEntry se = new TSrvEntry("TOPUP", "PETRA");
        System.out.println("EQM: " + se.getEqmName());

        // Builds a second entry for the same server as entry1 and prints its equipment module
        // name.
        TSrvEntry e_en2 = new TSrvEntry("AlarmSammler.CDI", "LINAC2");
        System.out.println("EQM: " + e_en2.getEqmName());
        
        // get a list of servers in context "DESY2"
        ServerQuery[] sqs = TQuery.getServersEx("DESY2", "203.0.113.10", "ALL");
        for (ServerQuery sq : sqs)
        {
            System.out.println(sq.getName());
        }

        // get a list of device servers in context "DESY2"
        ServerQuery[] dsqs = TQuery.getDeviceServersEx("DESY2", "203.0.113.10", "ALL");
        for (ServerQuery dsq : dsqs)
        {
            System.out.println(dsq.getName());
        }

       // get a list of devices on server WebApp in context Common
   	   String[] deviceList = TQuery.getDeviceNames("Common", "WebApp");
       for (String device:deviceList)
       {
            System.out.println(device);
       }

       // this is an administrative stuff!
       if (!TStructRegistry.contains("AQS"))
       {
            // The AQS structure tag must be known before the TTaggedStructure below is built from
            // it. When it is missing, a TServerStatistics is constructed with null, and then the
            // registry is asked for "AQS".
            TServerStatistics aqs = new TServerStatistics(null);
            // registers the structure
            TStructRegistry.get("AQS");
       }

       // allocate an object for this structure
       TTaggedStructure aqs_dynamic = new TTaggedStructure("AQS");
       // The byte buffer below is sized from this structure size, so the ACTIVITY data fits the
       // tagged layout exactly.
       System.out.println("size in bytes: " + aqs_dynamic.getSizeInBytes());
       // create an array of bytes in data storage
       byte[] aqs_data = new byte[aqs_dynamic.getSizeInBytes()];
       // attach a data type reference (TDataType) to the byte array
       TDataType aqs_sense = new TDataType(aqs_data, "AQS");
       // create the link and attach it to the data
       TLink aqs_link = new TLink("/TEST/SineServer/SineGen0", "ACTIVITY", aqs_sense, null, (short) 1);
       // perform the transaction
       aqs_link.execute();
       // aqs_sense wraps aqs_data, so after execute this prints the received structure.
       System.out.println(aqs_sense.toString());

        // get the aliases of server "/TTF2/BLM.1"
        String[] server_list = ENSTools.getServerAliasList("/TTF2/BLM.1");
        // Prints each alias with the name it stands for.
        for (String server : server_list)
            System.out.println(server + " -> /TTF2/BLM.1");
        
        // get the aliases of FEC "SOUND.1"
        String[] fec_list = ENSTools.getFecAliasList("SOUND.1");
        for (String fec : fec_list)
            System.out.println(fec + " -> SOUND.1");
        
        // get a list of servers in context DORIS
        TQuery.getServersEx("DORIS", "SER", "IMPORTANT");

 		// The third argument narrows the device list to those with property "Trace".
 		deviceList = TQuery.getDeviceNames("REGAE", "FaradayCup", "Trace");
        for (String devicename : deviceList)
        {
            System.out.println(devicename);
        }

        // get property information for hisory server in context PITZ
        TPropertyQuery[] propertyInformationList = TQuery.getPropertyInformation("PITZ", "HISTORY", "#0", "Modulator.Status.RF1.ENUM");
        // The simple way !
        for (TPropertyQuery propertyInformation : propertyInformationList)
        {
            // Row size is the total size divided by the row count. For example, prpSize 1000 with
            // numRows 10 prints 100.
            System.out.println(propertyInformation.prpDescription + " " + TArrayType.toString(propertyInformation.prpArrayType) + "; row size: " + propertyInformation.prpSize / propertyInformation.numRows);
        } //for

        // get information about all members of group "RFCavities"
        // for accelerator "PETRA".
        GrpMbr[] groupMemberInformation = ENSTools.getGroupMemberInformationFromGENS("PETRA", "RFCavities");
        // Iterate through all members of the group or just take the one you need.
        for (GrpMbr gmbr : groupMemberInformation)
            System.out.println(gmbr.getServer()+" : prefix "+gmbr.getDevPrefix()+"; postfix "+gmbr.getDevPostfix()+"; index "+gmbr.getIndex());

        TAlarmDefinition ad = new TAlarmDefinition();

        // get the alarm definitions of server WinSineServer in context TEST
        TAlarmDefinition[] talarms = TAlarmSystem.getAlarmDefinitionsFromServer("TEST", "WinSineServer");

        // Only the local copy is changed here; setAlarmDefinition on the next line writes the
        // changed definition back to the server.
        talarms[0].setAlarmTag("test this baby!");
        talarms[0].setAlarmSeverity(5);
        TAlarmSystem.setAlarmDefinition("TEST", "WinSineServer", talarms[0]);

        TAlarmSystem.addToWatchTable("TEST", "WinSineServer", "Noise", "#0", 10, 5, 12, 100.0f, 0.0f);

        THistory.addToLocalHistory("TEST", "WinSineServer", "Frequency", "#0", 10, 5, 1000, 1000, 600, 1, 1800, 0.0f, 0.0f);
        // get property information
        // Find the keywords for given device and property.
        propertyInformationList = TQuery.getPropertyInformation("REGAE", "ACCLXRGS03B.WATCH", "SVR.WATCHDOG", "SPATH");
        System.out.println(Arrays.toString(propertyInformationList)); 

        // Allocates a large receive buffer for SPATH. After execute, getFormat reports the format
        // the data actually arrived in, and this is printed with the integer status.
        TDataType containerData = new TDataType(1200000, (short) 254);
        TLink containerExists = new TLink("/REGAE/ACCLXRGS03B.WATCH/SVR.WATCHDOG", "SPATH", containerData, null, (short) 1);
        int containerStatus = containerExists.execute();
        System.out.println("status : " + containerStatus + " format : " + TFormat.toString(containerData.getFormat()));

        // Appends each registered decoration to the base name "ABC" and asks for the suggested
        // data size and format of the result. A suggested size of 0 means no fixed size is
        // suggested, so the registered property's size has to be used instead.
        TMetaProperties mp = TMetaProperties.getInstance();
        String[] decorations = mp.getMetaPropertyDecorations();
        for (int i = 0; i < decorations.length; i++) 
        {
            String lil = "ABC" + decorations[i];
            int sds = TMetaProperties.getSuggestedDataSize(lil);
            String str = TFormat.toString(TMetaProperties.getSuggestedFormat(lil));
            System.out.println(lil + " : " + sds +" " + str + " elements");
            if (sds == 0) 
                System.out.println("replace the suggested size with the registered property's size!");
        }
        // this will read out the bus errors of the magnet power supply
        int bus_errors[] = new int[2];
        // The TDataType wraps bus_errors directly, so execute fills the two ints in place. The
        // wall-clock time of the call is measured around it.
        TDataType errors = new TDataType(bus_errors);
        TLink err_link = new TLink("/PETRA/Cms.MagnetPs/QE131", "BUSERRS", errors, null, (short) 1);
        long t = System.currentTimeMillis();
        err_link.execute(1000);
        int msecs = (int) (System.currentTimeMillis() - t);
        System.out.println("errs: " + bus_errors[0] + ", " + bus_errors[1] + " in " + msecs + " msecs");
        
        // "*" is passed as a pattern. The result is checked for null before the loop.
        deviceList = TQuery.getDeviceNames("PETRA", "BunchScope", "BunchTrace", "*");
        if (deviceList != null)
            for (String device:deviceList)
                System.out.println(device);

        // Passes a null property and the pattern "WL*".
        deviceList = TQuery.getDeviceNames("PETRA.TEST", "VAC.ION_PUMP", null, "WL*");
        if (deviceList != null)
            for (String device:deviceList)
                System.out.println(device);

        // get property information
        propertyInformationList = TQuery.getPropertyInformation("TTF2", "TOROID", "12EXP", "*");
        for (int i = 0; i < propertyInformationList.length; i++) 
        {
            System.out.println(propertyInformationList[i].prpName + " " + propertyInformationList[i].prpDescription);
        }
         
        String ai;
        ai = TQuery.getModuleAddressInfo("ACCXPD2GRABBER", "DESY2");
        System.out.println(ai);

        TSrvEntry e_en = new TSrvEntry("VAC.ION_PUMP", "PETRA");
        System.out.println("fec: " + e_en.getFecName());
        // fecHost is used as an InetAddress: getHostAddress gives the numeric form, and
        // getHostName may need a reverse name lookup.
        System.out.println("ip: " + e_en.getFecAddr().fecHost.getHostAddress().toString());
        System.out.println("host: " + e_en.getFecAddr().fecHost.getHostName());

        FECInfo fi;
        fi = TQuery.getServerInformation(e_en.getFecName());
        System.out.println("location: " + fi.getLocation());

        // Repeats the same lookup and prints the location again.
        fi = TQuery.getServerInformation(e_en.getFecName());
        System.out.println("location: " + fi.getLocation());

        // Header line for the rows that toReport prints below.
        System.out.println("started, stopped, code, alarm text, system, device server, device, data, descriptor");

        long now = System.currentTimeMillis();
        // This local oneday (86400 - 2000 = 84400 seconds) shadows the static field of 86400. The
        // window therefore starts now - 84,400,000 ms.
        final double oneday = 24 * 3600 - 2000;

        TAlarmMessage[] rept = 
            TAlarmSystem.getAlarms("PETRA", "Vakuum", now - (long) (oneday * 1000), now, 1);

        // Maps each alarm code, as a string, to its ReptFilter, so records with the same code
        // share one state.
        HashMap<String, ReptFilter> filter = new HashMap<String, ReptFilter>();
        for (int i = 0; i < rept.length; i++) 
        {
            // Appending "" turns the int code into the key string, e.g. 42 becomes "42".
            String codekey = rept[i].getAlarmCode() + "";
            ReptFilter iter = filter.get(codekey);
            // The first record of a code creates its filter, which is marked passed at once.
            if (iter == null) 
            {
                iter = instance.makeFilter();
                // the alarm code is used as the key for inserting
                iter.almCode = rept[i].getAlarmCode();
                filter.put(codekey, iter);
                // we pass it now just in case we do not start with terminator!
                iter.passed = true;
            } 
            
            // passed is only ever set to true in this loop, so every record enters this branch.
            // For records of one code that arrive as new, ongoing, ongoing, terminated, the new
            // and terminated records print, and the ongoing ones are skipped because hasReported
            // is already true.
            if (iter.passed) 
            {
                // new, terminated and data change records are always reported
                if (rept[i].isNew() || rept[i].isTerminated() || rept[i].isDataChange())
                        System.out.println(toReport(rept[i]));
                else 
                {
                    // other records only if nothing has been reported for this code yet
                    if (!iter.hasReported)
                        System.out.println(toReport(rept[i]));
                }
                // hasReported is set after the first passed record, whether it was printed through
                // the first or the second test.
                iter.hasReported = true;
            }
        }

        // get property information
        // is server up and running?
        TPropertyQuery[] pis = TQuery.getPropertyInformation("PETRA", "TurboPumpen", "xxxxxxxxxxxx", "DEVICES");
        for (TPropertyQuery pi : pis)
            System.out.println(pi.toString());
      
        // Renames the current thread. If main runs on the JVM's "main" thread, the search for a
        // thread named "main" below then finds no match.
        Thread m = Thread.currentThread();
        m.setName("myThread");

        // now let's look at the main thread and see if we can get the class
        // of the core "program"
        Set<Thread> keys = Thread.getAllStackTraces().keySet();
        StackTraceElement[] stack;
        for (Iterator<Thread> skeleton = keys.iterator(); skeleton.hasNext(); )
        {
            Thread threadie = (Thread) skeleton.next();
            if ("main".equals(threadie.getName()))
            {
                stack = threadie.getStackTrace();
                // The last stack element is the outermost frame, i.e. the class whose method
                // started that thread.
                String mainskelstr = stack[stack.length - 1].getClassName();
                System.out.println(mainskelstr);
            }
        }

        // A new Throwable captures the current thread's stack; its last element is the entry frame
        // of this thread.
        Throwable t0 = new Throwable();
        stack = t0.getStackTrace();
        String mainstr = stack[stack.length - 1].getClassName();
        System.out.println("main in: " + mainstr);

        // enumerate copies at most 100 active threads of the current thread group and its
        // subgroups into the array. Unused slots stay null, so the loop stops at the first null.
        Thread[] threads = new Thread[100];
        Thread.enumerate(threads);
        for (Thread thr : threads) 
        {
            if (thr == null)
                break;
            System.out.println("thread: " + thr.getName());
        }

        // get property information
        // is server up and running?
        pis = TQuery.getPropertyInformation("LINAC2", "PiaScope", "IMR-PIA20", "Trace.Info");
        for (TPropertyQuery pi : pis)
            System.out.println(pi.toString());
        
        deviceList = TQuery.getDeviceNames("LINAC2", "RF.Attenuator.CDI");
        if (deviceList != null)
            for (String devicename : deviceList)
                System.out.println(devicename);

        // Sets the debug level used by links from here on.
        TLinkFactory.getInstance().setDebugLevel(1);

        for (String g: ENSTools.getGroupsFromGENS("LINAC2"))
            System.out.println(g);
        for (String g: ENSTools.getGroupMembersFromGENS("LINAC2","Mag.Group"))
            System.out.println(g);

        // prpFormat is cast to short to match TFormat.toString.
        for (TPropertyQuery prop:TQuery.getPropertyInformation("DESY2", "AMGEN-VXW", "AMGEN", "*"))
            System.out.println(prop.prpName + " " + prop.prpDescription + " " + prop.prpSize + " " + TFormat.toString((short) prop.prpFormat));
        

        String err = TFecEntry.getImportance("IEDMON.6").toString();
        System.out.println(err);
        
		for (TPropertyQuery info:TQuery.getPropertyInformation("DESY2", "ARCHIVER", "Magnet", "AlarmsCount"))
		    System.out.println(info.prpDescription);

        String[] srvs = TQuery.getServers("TEST");
        // Prints a fixed message instead of looping when the query returns null.
        if (srvs != null)
            for (int i = 0 ;i < srvs.length; i++)
                System.out.println("" + srvs[i]);
        else
            System.out.println("getServers TEST oops ! ");

            
 		String[] dev = TQuery.getDeviceNames("HERA", "HEABSCALC", "AbsTemperatureN");
        if (dev != null)
            for (int i = 0 ;i < dev.length; i++)
                System.out.println("" + dev[i]);
        else
            System.out.println("getDeviceNames oops ! ");


        // exec a request which uses the TQuery service of the TINE control system
        PropertyQueryEx props[] = TQuery.getDevicePropertyInformation("HERA", "BPM", "#0", "ORBIT.X");

        // just to look at it please!
        System.out.println("size " + props[0].prpSize + " fmt " + props[0].prpFormat);
        
        ai = TQuery.getModuleAddressInfo("CAS", "HERA");
        System.out.println(ai);
    
        ai = TQuery.getModuleAddressInfo("ENS", "SERVICE");
        System.out.println(ai);
        
        fi = TQuery.getServerInformation("HECASSRV");
        System.out.println(fi.toString());
        
        fi = TQuery.getServerInformation("XYZ");
        System.out.println(fi.toString());
        
        TClientStruct clients[] = TQuery.getServerClients("/HERA/BPM");
        if (clients != null)
            for(int i = 0; i < clients.length; i++)
                System.out.println(clients[i].toString());
        else
            System.out.println("oops!");
        
        TContractStruct contracts[] = TQuery.getServerContracts("/HERA/BPM");
        if (contracts != null)
            for(int i = 0; i < contracts.length; i++)
                System.out.println(contracts[i].toString());
        else
            System.out.println("oops!");
        
        // hera is wrapped by activity and filled in place. A status of 0 is treated as success,
        // and any other value is printed.
        TActivityStruct hera = new TActivityStruct();
        TDataType activity = new TDataType(hera);
        int activityStatus;
        TLink activityLink = new TLink("/HERA/HERASTAT", "ACTIVITY", activity, null, (short) 1);
        if ((activityStatus = activityLink.execute(200, true)) == 0)
            System.out.println(hera.toString());
        else
            System.out.println("Oops! : " + activityStatus);
        
        TStatsStruct stats = new TStatsStruct();
        // Only stats.payload is wrapped, so stats.toString reflects the data received into that
        // payload.
        TDataType bpmServerStats = new TDataType(stats.payload);
        int statsStatus;
        TLink statsLink = new TLink("/HERA/BPM", "SRVSTATS", bpmServerStats, null, (short) 1);
        if ((statsStatus = statsLink.execute(200, true)) == 0)
            System.out.println(stats.toString());
        else
            System.out.println("Oops! : " + statsStatus);
        
        // The initial empty value is replaced by the next lookup before it is printed.
        String dds = "";
    
        srvs = TQuery.getServers("DEFAULT");
        
        dds = TQuery.getModuleAddressInfo("MSTXPDUVAL03.11", "WORKSHOP");
        System.out.println("mod inf : " + dds);

        // try a couple of queries
        try
        {
            // This is the only query wrapped in try. Any exception is reported as the server not
            // running.
            TQuery.getStockPropertyInformationX ("WORKSHOP", "WKSineGen", "*", "ACTIVITY");
        } catch (Exception ex) {System.out.println("Oops!  I guess it wasn't up and running ....");
        }
        
        srvs = TQuery.getServers("WORKSHOP");
        
        dds = TQuery.getModuleAddressInfo("WKSineGen", "WORKSHOP");
        System.out.println("mod inf : " + dds);
        
        srvs = TQuery.getServers("SERVICE");
        
        dds = TQuery.getModuleAddressInfo("ENS", "SERVICE");
        System.out.println("mod inf : " + dds);
        // Receive buffer of 1600 chars for the log text. The TDataType built from "fec.log" below
        // is the input sent with the request.
        char[] data = new char[800 * 2];
        
        TDataType request = new TDataType(data);
        
        // ask ENS for the file fec.log
        TDataType input = new TDataType("fec.log");
        
        // The same link is executed twice, first with 200 and then with 500 as the first argument.
        TLink dataXch = new TLink("/SERVICE/ENS", "SRVLOGFILE", request, input, (short) 1);
        
        int dataXchStatus;
        if ((dataXchStatus = dataXch.execute(200, true)) == 0)
        {
            // new String(data) covers all 1600 chars, including any that were not filled.
            System.out.print(new String(data) + "\n");
        }
        else
        {
            System.out.println("Oops! : " + dataXchStatus);
        }
        
        // repeat the transaction with a longer timeout
        if ((dataXchStatus = dataXch.execute(500, true)) == 0)
        {
            System.out.print(new String(data) + "\n");
        }
        else
        {
            System.out.println("Oops! : " + dataXchStatus);
        }

        ServerQuery fserv[] = TQuery.getServersEx("HERA", "RF", "IMPORTANT");
        if (fserv != null)
            for(int i = 0; i < fserv.length; i++)
                System.out.println(fserv[i].toString());
        else
            System.out.println("oops !");
        
        // Same loop and null check as above, for device servers.
        fserv = TQuery.getDeviceServersEx("HERA", "ALL", "ESSENTIAL");
        if (fserv != null)
            for(int i = 0; i < fserv.length; i++)
                System.out.println(fserv[i].toString());
        else
            System.out.println("oops !");
        
        // wait a while!
        try 
        {
            // Waits one second before System.exit ends the process.
            Thread.sleep(1000);
        } 
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        // for safety reasons
        System.exit(0);
    }
    
    /**
     * Buffer of 32 entries read by callback. slfdt wraps it, so the data written through slfdt
     * lands in slf.
     */
    static NAME64[] slf = new NAME64[32];
    static TDataType slfdt = new TDataType(slf);
    /**
     * Enclosing instance that main uses to create ReptFilter objects.
     */
    public static GetAndDoSelfTest instance = new GetAndDoSelfTest();
    /**
     * Shadowed inside main by a local oneday of 84400.
     */
    static final double oneday = 86400.0;
    
    /**
     * Prints min(32, getLastDataSize()) entries. A last size of 5 prints five, and 40 prints 32,
     * which stays inside slf.
     */
    public void callback(TLink linkptr)
    {
        for(int i = 0; i < 32 && i < slfdt.getLastDataSize(); i++)
            System.out.println(slf[i].toString());
    }
}
