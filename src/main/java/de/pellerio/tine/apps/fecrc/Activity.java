/*
 * Holds one immutable snapshot of activity figures for a front end and its server, every figure
 * kept as a string. The constructor fills all fifteen public final fields, and equals and hashCode
 * both use that same full set of fields, so two snapshots count as equal only when every field
 * matches.
 */
package de.pellerio.tine.apps.fecrc;

import java.util.Objects;

public class Activity {

	/**
	 * Counters are stored as text, so comparisons are textual: "5" and "05" count as different
	 * values.
	 */
	public final String fec, server, startTime, localTime, sysPollRate, nrBkgTasks, nrTotalContracts, nrTotalClients,
			nrUDPPacketsReceived, nrTCPPacketsReceived, serverContracts, serverClients, clientsNrConnections, clientsNrConnectionTimeouts,
			clientsNrConnectionArrivals;

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal snapshots always hash alike;
		// null fields are accepted by Objects.hash.
		return Objects.hash(clientsNrConnectionArrivals, clientsNrConnectionTimeouts, clientsNrConnections, fec,
				localTime, nrBkgTasks, nrTCPPacketsReceived, nrTotalClients, nrTotalContracts, nrUDPPacketsReceived,
				server, serverClients, serverContracts, startTime, sysPollRate);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requiring the exact class means a subclass instance never equals a plain Activity, even
		// with identical fields.
		if (getClass() != obj.getClass())
			return false;
		Activity other = (Activity) obj;
		// Objects.equals treats two null fields as equal and a null against a non-null field as
		// unequal.
		return Objects.equals(clientsNrConnectionArrivals, other.clientsNrConnectionArrivals)
				&& Objects.equals(clientsNrConnectionTimeouts, other.clientsNrConnectionTimeouts)
				&& Objects.equals(clientsNrConnections, other.clientsNrConnections) && Objects.equals(fec, other.fec)
				&& Objects.equals(localTime, other.localTime) && Objects.equals(nrBkgTasks, other.nrBkgTasks)
				&& Objects.equals(nrTCPPacketsReceived, other.nrTCPPacketsReceived)
				&& Objects.equals(nrTotalClients, other.nrTotalClients)
				&& Objects.equals(nrTotalContracts, other.nrTotalContracts)
				&& Objects.equals(nrUDPPacketsReceived, other.nrUDPPacketsReceived)
				&& Objects.equals(server, other.server) && Objects.equals(serverClients, other.serverClients)
				&& Objects.equals(serverContracts, other.serverContracts) && Objects.equals(startTime, other.startTime)
				&& Objects.equals(sysPollRate, other.sysPollRate);
	}

	/**
	 * Stores each argument as given, with no checks, so any field may be null.
	 */
	public Activity(String fec, String server, String startTime, String localTime, String sysPollRate,
			String nrBkgTasks, String nrTotalContracts, String nrTotalClients, String nrUDPPacketsReceived,
			String nrTCPPacketsReceived, String serverContracts, String serverClients, String clientsNrConnections,
			String clientsNrConnectionTimeouts, String clientsNrConnectionArrivals) {
		super();
		this.fec = fec;
		this.server = server;
		this.startTime = startTime;
		this.localTime = localTime;
		this.sysPollRate = sysPollRate;
		this.nrBkgTasks = nrBkgTasks;
		this.nrTotalContracts = nrTotalContracts;
		this.nrTotalClients = nrTotalClients;
		this.nrUDPPacketsReceived = nrUDPPacketsReceived;
		this.nrTCPPacketsReceived = nrTCPPacketsReceived;
		this.serverContracts = serverContracts;
		this.serverClients = serverClients;
		this.clientsNrConnections = clientsNrConnections;
		this.clientsNrConnectionTimeouts = clientsNrConnectionTimeouts;
		this.clientsNrConnectionArrivals = clientsNrConnectionArrivals;
	}
	
	
	
}
