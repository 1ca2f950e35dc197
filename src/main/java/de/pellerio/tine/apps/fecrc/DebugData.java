/*
 * Immutable holder of one front end's debug details, filled once by the constructor. The only
 * derived value is the host name cut at its first dot. Getters return the stored references
 * without copies. Getters that read from fecInfo return null when fecInfo is null.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.queryUtils.ServerQuery;

import java.util.Arrays;

public class DebugData {

	private final String frontEnd, hostComputer, address;

	private final EqpModule eqpModules[];

	private final FECInfo fecInfo;

	private final String importance, server, subsystem;

	private final ServerQuery sameHostFECs[];

	private final String portOffset, appVersion; 
	
	private final TableData owner;
	
 
	private final String bareHostName;
	
	
	public DebugData(TableData owner, ServerQuery sameHostFECs[], String server, String subsystem, String frontEnd,
			String hostComputer, String address, EqpModule eqpModules[], FECInfo fecInfo, String importance,
			String portOffset, String appVersion) {

		super();

		this.owner = owner;
		this.server = server;
		this.frontEnd = frontEnd;
		this.hostComputer = hostComputer;
		this.address = address;
		this.eqpModules = eqpModules;
		this.fecInfo = fecInfo;
		this.importance = importance;
		this.subsystem = subsystem;
		this.sameHostFECs = sameHostFECs;
		this.portOffset = portOffset;
		this.appVersion = appVersion;
		
		/* Deduce bareHostName */
		String host = this.hostComputer;
		// Keeps only the text before the first dot, e.g. "abc.def" gives "abc"; a name without a
		// dot is kept whole and null stays null.
		if (host != null) {
			int index = host.indexOf('.');
			if (index > -1) {
				host = host.substring(0, index);
			}
		}
		this.bareHostName = host;
	}

	public String getBareHostName() {
		return bareHostName;
	}
	
	public TableData getOwner() {
		return this.owner;	
	}
	
	
	public String getAppVersion() {
		return appVersion;
	}

	public String getPortOffset() {
		return portOffset;
	}

	/**
	 * Returns the array passed to the constructor, so changes made by callers show up here too.
	 */
	public ServerQuery[] getSameHostFECs() {
		return sameHostFECs;
	}

	public String getSubsystem() {
		return subsystem;
	}

	
	

	public String getServer() {
		return server;
	}

	

	public String getAddress() {
		return address;
	}

	/**
	 * Returns null rather than failing when no FECInfo was supplied; the other fecInfo-based
	 * getters below do the same.
	 */
	public String getDescription() {
		if (fecInfo == null) {
			return null;
		}
		return fecInfo.getDesc();
	}

	/**
	 * Same array instance as was supplied; it is not copied.
	 */
	public EqpModule[] getEqpModules() {
		return eqpModules;
	}

	public String getFrontEnd() {
		return frontEnd;
	}

	public String getHostComputer() {
		return hostComputer;
	}

	public String getLocation() {
		if (fecInfo == null) {
			return null;
		}
		return fecInfo.getLoc();
	}

	public String getOs() {
		if (fecInfo == null) {
			return null;
		}
		return fecInfo.getOs();
	}

	public String getResponsible() {
		if (fecInfo == null) {
			return null;
		}
		return fecInfo.getResp();
	}

	public String getHardware() {
		if (fecInfo == null) {
			return null;
		}
		return fecInfo.getHdw();
	}

	public String getVer() {
		if (fecInfo == null) {
			return null;
		}
		return fecInfo.getVer();
	}

	public String getImportance() {
		return importance;
	}

	@Override
	public String toString() {
		// Arrays.toString prints "null" when no module array was given.
		return frontEnd + " " + Arrays.toString(eqpModules);
	}

}
