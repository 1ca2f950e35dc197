/*
 * Describes one process entry as a tagged structure named PROCINFO, whose fields are registered in
 * a fixed order so the same objects can be filled as one binary record and then read back as
 * names, flags and times. Each scalar sits in a one-element array, so the buffer passed to
 * addField and the public field are the same object. zero clears an entry, dump prints it, and
 * getTimeStamp turns a seconds count into readable text.
 */
package de.pellerio.tine.apps.fecrc.impl;

import de.pellerio.tine.structUtils.TTaggedStructure;

import java.util.Calendar;
import java.util.Date;

class ProcessInfo extends TTaggedStructure {
	
    public FixedString  alias   = new FixedString(64);
    public FixedString  dependency = new FixedString(64);
    public FixedString  exe     = new FixedString(128);
	public byte[]	    autoRestart = new byte[1];
	public byte[]       checkHeartBeat = new byte[1];
    public byte[]       running = new byte[1];
	public byte[]       reserved = new byte[1];
    public int[]        started = new int[1];
    public int[]        stopped = new int[1];
    public int[]        attached = new int[1];

	/**
	 * Fields are registered in the record's layout order, and initDone is called only after all of
	 * them have been added.
	 */
	ProcessInfo() {
		super("PROCINFO");
		addField(alias.getBytes(), "alias");
		addField(dependency.getBytes(), "dependency");
		addField(exe.getBytes(), "exe");
		addField(autoRestart, "autoRestart");
		addField(checkHeartBeat, "checkHeartBeat");
		addField(running, "running");
		addField(reserved, "reserved");
		addField(started, "started");
		addField(stopped, "stopped");
		addField(attached, "attached");		
		
		initDone();
		
	}
	
	/**
	 * Clears the names, flags and times in place and keeps the registered arrays; dump later
	 * prints a time of zero as NEVER.
	 */
	void zero(){
		alias.zero();
		dependency.zero();
		exe.zero();
		autoRestart[0] = 0;
		checkHeartBeat[0] = 0;
		running[0] = 0;
		started[0] = 0;
		stopped[0] = 0;
		attached[0] = 0;
	}
	
	void dump(){
		System.out.println("exe name : " + exe);
		System.out.println("PROCINFO dump:");
		System.out.println("alias : " + alias);
		System.out.println("dependent on : " + dependency);
		System.out.println("running : " + ((running[0] != 0) ? "YES" : "NO"));
		System.out.println("auto-restart : " + ((autoRestart[0] != 0) ? "YES" : "NO"));
		System.out.println("heartbeat check : " + ((checkHeartBeat[0] != 0) ? "YES" : "NO"));
		System.out.println("started : " + ((started[0] == 0) ? "NEVER" : getTimeStamp(started[0])));
		System.out.println("stopped : " + ((stopped[0] == 0) ? "NEVER" : getTimeStamp(stopped[0])));
		System.out.println("attached : " + ((attached[0] == 0) ? "NEVER" : getTimeStamp(attached[0])));
		System.out.println("---");
	}
	
	/**
	 * Reads the value as seconds since the epoch and formats it in the default time zone as
	 * DD.MM.YYYY, HH:MM:SS, while zero gives an empty string. Calendar months start at 0, hence
	 * the +1, so 86400 gives 02.01.1970, 00:00:00 in UTC.
	 */
	public static String getTimeStamp(int seconds){
		if (seconds == 0) return "";
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(((long)seconds)*1000));
		
		return(String.format("%02d", c.get(Calendar.DATE)) + "." + 
				String.format("%02d", c.get(Calendar.MONTH)+1) + "." +
				String.format("%04d", c.get(Calendar.YEAR)) + ", " +
				String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" +
				String.format("%02d", c.get(Calendar.MINUTE)) + ":" +
				String.format("%02d", c.get(Calendar.SECOND)));
	}
}
