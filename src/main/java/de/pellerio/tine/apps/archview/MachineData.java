/*
 * Immutable key made of a machine name, an archive server and a data server. Ordering compares
 * machine first, then archive server, then data server. equals and hashCode use the same three
 * fields, so compareTo returns 0 exactly when equals is true. compareTo and equals need all three
 * values to be non-null. toString shows only the machine, so two entries for one machine with
 * different servers look alike in a list.
 */
package de.pellerio.tine.apps.archview;

import java.util.Objects;

public class MachineData implements Cloneable, Comparable<MachineData> {

	private final String archiveServer;
	private final String dataServer;
	private final String machine;

	public MachineData(String historyServer, String dataServer, String context) {
		archiveServer = historyServer;
		this.dataServer = dataServer;
		machine = context;
	}

	public String getArchiveServer() {
		return archiveServer;
	}

	public String getDataServer() {
		return dataServer;
	}
	
	public String getMachine() {
		return machine;
	}

	@Override
	public int compareTo(MachineData o) {
		int i = machine.compareTo(o.machine);
		if (i != 0) {
			return i;
		}
		i = archiveServer.compareTo(o.archiveServer);
		if (i != 0) {
			return i;
		}
		return dataServer.compareTo(o.dataServer);
	}

	@Override
	public int hashCode() {
		return Objects.hash(archiveServer,dataServer,machine);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || !(obj instanceof MachineData)) {
			return false;
		}
		MachineData m = (MachineData) obj;
		return archiveServer.equals(m.archiveServer) && dataServer.equals(m.dataServer) && machine.equals(m.machine);
	}

	/**
	 * clone builds a new instance from the three final strings instead of calling super.clone, and
	 * the copy equals the original.
	 */
	@Override
	protected MachineData clone() {
		return new MachineData(archiveServer, dataServer, machine);
	}

	@Override
	public String toString() {
		return machine;
	}
}
