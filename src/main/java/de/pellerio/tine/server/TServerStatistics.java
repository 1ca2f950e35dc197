package de.pellerio.tine.server;

import de.pellerio.tine.structUtils.TTaggedStructure;

/**
 * The activity of a server as its stock property ACTIVITY delivers it (structure tag "AQS"): its
 * FEC and name, local and start time (epoch seconds), poll rate (ms), background tasks, contracts
 * and clients of the whole FEC and of the server, and the connection and packet counters.
 * Making one registers the "AQS" layout.
 */
public class TServerStatistics extends TTaggedStructure
{
	public final char[] fecName = new char[16];
	public final char[] srvName = new char[32];
	public final int[] localTime = new int[1];
	public final int[] startTime = new int[1];
	public final int[] sysPollRate = new int[1];
	public final int[] nrBkgTasks = new int[1];
	public final int[] nrTotalContracts = new int[1];
	public final int[] nrTotalClients = new int[1];
	public final int[] serverContracts = new int[1];
	public final int[] serverClients = new int[1];
	public final int[] clientsNrConnections = new int[1];
	public final int[] clientsNrConnectionTimeouts = new int[1];
	public final int[] clientsNrConnectionArrivals = new int[1];
	public final int[] nrUDPPacketsReceived = new int[1];
	public final int[] nrTCPPacketsReceived = new int[1];

	/** @param server the server the statistics are for (may be null) */
	public TServerStatistics(String server)
	{
		super("AQS");
		addField(fecName, "fecName");
		addField(srvName, "srvName");
		addField(localTime, "localTime");
		addField(startTime, "startTime");
		addField(sysPollRate, "sysPollRate");
		addField(nrBkgTasks, "nrBkgTasks");
		addField(nrTotalContracts, "nrTotalContracts");
		addField(nrTotalClients, "nrTotalClients");
		addField(serverContracts, "serverContracts");
		addField(serverClients, "serverClients");
		addField(clientsNrConnections, "clientsNrConnections");
		addField(clientsNrConnectionTimeouts, "clientsNrConnectionTimeouts");
		addField(clientsNrConnectionArrivals, "clientsNrConnectionArrivals");
		addField(nrUDPPacketsReceived, "nrUDPPacketsReceived");
		addField(nrTCPPacketsReceived, "nrTCPPacketsReceived");
		initDone();
	}
}
