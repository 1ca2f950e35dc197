/*
 * Wraps one alarm message together with the subsystem it came from and builds its display label
 * once, in the constructor. Alarms sort by timestamp, then by alarm system number, then by server
 * name.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.server.alarms.TAlarmMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An alarm message.
 *
 */
public class Alarm implements Comparable<Alarm>{

	public final TAlarmMessage message;
	public final String subsystem;
	private final String name;
	
	Alarm( TAlarmMessage message,String subsystem){ 
		super();
		this.message=message;
		this.subsystem = subsystem;
		// The label reads timestamp, subsystem, alarm system, server/device and alarm tag, and
		// toString returns it as built.
		SimpleDateFormat format = new SimpleDateFormat("dd. MMM HH:mm:ss.S");
		StringBuilder sb=new StringBuilder(200);
		sb.append(format.format(new Date(message.getTimeStamp()))).append(" ").
			append(subsystem).append(": ").append(message.getAlarmSystem()).
			append(" ").append(message.getServer()).append("/").
			append(message.getDevice()).append(": ").
			append(message.getAlarmTag());
		name = sb.toString();
	}
	
	@Override
	public String toString(){
		return name;
	}

	@Override
	public int compareTo(Alarm o) {
		long t1=message.getTimeStamp();
		long t2=o.message.getTimeStamp();
		if(t1==t2){
			int s1 = message.getAlarmSystem();
			int s2 = o.message.getAlarmSystem();
			if(s1 == s2){
				return message.getServer().compareTo(o.message.getServer());
			}else{
				return s1-s2;
			}
		}else{
			// Timestamps are compared rather than subtracted, because narrowing a long difference
			// to int could lose its sign.
			return t1>t2?1:-1;
		}
	}
}
