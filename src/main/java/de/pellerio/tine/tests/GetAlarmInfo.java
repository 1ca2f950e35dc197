/*
 * Queries an alarm system for link-error alarms over the last seven days, merges repeated messages
 * into one record per server and start time, and prints those records per alarm server in
 * start-time order. It then dumps the raw alarm lists, an alarm count, a two-hour window of recent
 * alarms and a set of alarm definitions. Finally it registers this class as a monitor handler, so
 * that alarmsHandler prints the active alarms on each callback while main sleeps and then exits.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.alarmUtils.AlarmMonitor;
import de.pellerio.tine.alarmUtils.AlarmMonitorHandler;
import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.dataUtils.TDataTime;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.server.alarms.TAlarm;
import de.pellerio.tine.server.alarms.TAlarmDefinition;
import de.pellerio.tine.server.alarms.TAlarmMessage;
import de.pellerio.tine.types.NAME64;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GetAlarmInfo implements AlarmMonitorHandler {
	static NAME64[] slf = new NAME64[32];
	static TDataType slfdt = new TDataType(slf);
	static GetAlarmInfo instance = new GetAlarmInfo();
	
	/**
	 * Seconds per day (86400); 1000*7*oneday gives a seven-day span of 604,800,000 ms.
	 */
	static final double oneday = 60*60*24;
	
	/**
	 * One merged link-error record, keyed in main by server plus start time; count and terminated
	 * accumulate across matching messages.
	 */
	class LinkErrorAlarm implements Comparable<LinkErrorAlarm> {
		String srv;
		String tag;
		long starttime;
		long stoptime;
		TDataType data;
		int count;
		boolean terminated;
		
		public LinkErrorAlarm(TAlarmMessage msg) {
			srv = msg.getServer();
			tag = msg.getAlarmTag();
			starttime = msg.getStartTime();
			data = msg.getAlarmData();
			// Space delimiters keep the array and field data on the single "data:" line of
			// toString.
			data.setArrayDelimiter(" ");
			data.setFieldDelimiter(" ");
			count = 1;
		}
		@Override
		public String toString() {
			String str="";
			// A record not yet terminated has stoptime 0, so the duration is measured up to now;
			// this assigns the field, so later prints reuse that moment.
			if (stoptime==0) {
				stoptime=System.currentTimeMillis();
			}
			// Milliseconds to whole seconds, e.g. a span of 90,500 ms prints as 90 secs.
			long diff = (stoptime-starttime)/1000; //seconds
			str=srv+" => "+tag+" @: "+TDataTime.toString(starttime)+" ("+diff+" secs)";
			str+="\n\tdata: "+data.toString();
			str+="\n\toccurred "+count+" times; terminated: "+terminated;
			str+="\n" ;
			return str;
		}
		@Override
		public int compareTo(LinkErrorAlarm o) {
			// Orders records by ascending start time for the sort in main.
			return (int) (starttime-o.starttime);
		}
	}
	/**
	 * Concatenates server and start time, e.g. "A" and 1000 give "A1000"; a null server yields
	 * just the time.
	 */
	public static String makeKey(String srv, long starttime) {
		StringBuilder sb = new StringBuilder();
		if (srv!=null) sb.append(srv);
		sb.append(starttime);
		return sb.toString();
	}
	public static void main(String[] args) {
		long t1 = Date.UTC(2021-1900, 9, 27, 9, 0, 0) - (long)(1000*7*oneday);
		int ii=0;
		long t2 = System.currentTimeMillis();
		long t0 = t2-(long)(1000*7*oneday);
		TAlarmMessage[] alarms=null;
		GetAlarmInfo gai = new GetAlarmInfo();
		String fcs="PETRA"; String catg="Kontrollen"; String srv="LxSineServer";
		String alarmServers[] = TAlarmSystem.getAlarmServerServers(fcs, catg);
		Map<String, LinkErrorAlarm>linkerrorAlarms = new HashMap<>();
		alarms = TAlarmSystem.getAlarms(fcs,null,catg,t0,t2,0,true);
	    if (alarms!=null) {
	    	for (int n=0;n<alarms.length;n++) {
	    		if (TAlarm.isLinkErrorAlarm(alarms[n].getAlarmCode())) {
	    			// Messages sharing server and start time describe the same alarm, so they map
	    			// to one record and only bump its count.
	    			String key = makeKey(alarms[n].getServer(), alarms[n].getStartTime());
	    			LinkErrorAlarm linkerrorAlarm=null;
	    			if (linkerrorAlarms.containsKey(key)) {
	    				linkerrorAlarm=linkerrorAlarms.get(key);
	    				linkerrorAlarm.count++;
	    			} else {
	    				linkerrorAlarm = gai.new LinkErrorAlarm(alarms[n]);
	    				linkerrorAlarms.put(key, linkerrorAlarm);
	    			}
	    			// Any terminated message marks the record finished and takes its timestamp as
	    			// the stop time.
	    			if (alarms[n].isTerminated()) {
	    				linkerrorAlarm.terminated=true;
	    				linkerrorAlarm.stoptime=alarms[n].getTimeStamp();
	    			}
	    		}
	    	}
	    	LinkErrorAlarm linkerrorAlarmsArray[] = linkerrorAlarms.values().toArray(new LinkErrorAlarm[0]);
			// Each server from the alarm-server list gets its own section, including an explicit
			// line when it has no link-error records.
			for (String svr : alarmServers) {
				List<LinkErrorAlarm> l = 
						Arrays.stream(linkerrorAlarmsArray).filter(r->svr.equals(r.srv)).collect(Collectors.toList());				
	    		LinkErrorAlarm filtered[] = l.toArray(new LinkErrorAlarm[0]);
	    		Arrays.parallelSort(filtered);
	    		for (LinkErrorAlarm lr : filtered) {
	    			System.out.print(lr.toString());
	    		}
	    		if (filtered.length==0) {
	    			System.out.println(svr+" => no link error alarms !!");
	    		}
			}
			// Prints every record again, this time in the map's iteration order rather than
			// sorted.
			for (LinkErrorAlarm lr : linkerrorAlarms.values()) {
				System.out.print(lr.toString());
			}
	    	
	    }
	    if (alarms!=null) for (int n=0;n<alarms.length;n++) {
	    	System.out.println(alarms[n].toString());
	    	// ii remains 0 until a later alarm with data is found; that index is then kept, so 0
	    	// is the fallback.
	    	if (ii==0 && alarms[n].hasData()) ii=n;
	    }
	    if (alarms!=null && alarms.length>0) {
	    	System.out.println(alarms[ii].getAlarmTag());
	    	System.out.println(alarms[ii].getAlarmDescriptorAsString());
	    	System.out.println(alarms[ii].getAlarmData().toString());
	    }
	    ii=0;
	    int nn = TAlarmSystem.getNumberOfAlarms("LINAC2", "ALL", t0,t2,0);
	    System.out.println("found "+nn+" alarms in interval");
	    // 120*60*1000L is 7,200,000 ms, the last two hours before t2.
	    alarms = TAlarmSystem.getAlarms("LINAC2","ALL",t2-120*60*1000L,t2,0); // last 120 minutes
	    if (alarms!=null) {
		    for (int n=0;n<alarms.length;n++) {
		    	System.out.println(alarms[n].toString());
		    	if (ii==0 && alarms[n].hasData()) ii=n;
		    }
		    if (alarms.length>0) {
		    	System.out.println(alarms[ii].getAlarmTag());
		    	System.out.println(alarms[ii].getAlarmDescriptorAsString());
		    	System.out.println(alarms[ii].getAlarmData().toString());
		    	System.out.println("timestamp "+new Date((long) (alarms[ii].getTimeStamp())).toString());
		    	System.out.println("start time"+new Date((long) (alarms[ii].getStartTime())).toString());
		    }
	    }
	    TAlarmDefinition alarm[] = TAlarmSystem.getAlarmDefinitions("DORIS", "DORISGLOBALS", 0);
	    if (alarm!=null) {
	    	for (int n=0;n<alarm.length;n++) {
			    System.out.println(alarm[n].toString());
	    	}
	    	if (alarm.length>0) {
	    		System.out.println(alarm[0].getAlarmTag());
	    		System.out.println("data format : "+TFormat.toString((short)alarm[0].getAlarmDataFormat()));
	    		System.out.println(TAlarmSystem.getAlarmSystem("LINAC2", 100));
	    	}
	    }
		// The monitor calls back into alarmsHandler on gai whenever new alarms arrive.
		TAlarmSystem.monitorAlarms("LINAC2", null, "Start-Up", 0, new AlarmMonitor(gai), true);
		try {
			// Keeps the process alive for about 1000 seconds so that monitor callbacks can run
			// before exit.
			for (int n=0;n<1000;n++) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	@Override
	public void alarmsHandler(AlarmMonitor m) {
		System.out.println("new alarm set at : "+new Date(m.getLastAcquiredAlarmTime()).toString());
		// Lists only the alarms that are still active, numbered from 1 in array order.
		TAlarmMessage [] alarms = m.getAlarms(0,false);
		int ct=0;
	    for (int i=0;i<alarms.length;i++) {
	    	if (alarms[i].isActive()) {
	    		System.out.println("Alarm #"+(++ct));
	    		System.out.println(alarms[i].toString());
	    	}
	    }
	}
}
