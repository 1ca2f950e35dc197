/*
 * Describes one ping result: the event source, the Ping that produced it, an optional server name,
 * the affected TableData entry and a timestamp.
 */
package de.pellerio.tine.apps.fecrc;

import java.util.EventObject;

public class PingEvent extends EventObject {

	private static final long serialVersionUID = 851105348369406484L;

	/**
	 * Timestamp of the ping action
	 */
	private long timestamp;

	private TableData tableData;
	
	private String server;
	
	private Ping pingSource;
	
	/**
	 * Constructor
	 * @param source
	 * @param pingSource
	 * @param server
	 * @param tableData
	 * @param timestamp
	 */
	public PingEvent(Object source, Ping pingSource, String server, TableData tableData, long timestamp) {
		super(source);
		this.tableData = tableData;
		this.timestamp = timestamp;
		this.server = server;
		this.pingSource = pingSource;
	}

	public String getServer() {
		// Without an explicit server name the entry's DS name is used, so tableData must then be
		// non-null.
		return (server != null ? server : tableData.getDSName());
	}
	
	public Ping getPing() {
		return pingSource;
	}
	
	public TableData getTableData() {
		return this.tableData;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
}
