package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Color;
import java.util.Iterator;

/**
 * Internal holder class containing those data which are shown in the table.
 *
 */
public class TableData {
	private String subsystem;
	private String dataName;
	private String context;
	private String deviceServerName;
	private String fecName;
	/**
	 * A row counts as active until the first status is set.
	 */
	private boolean active = true;
	private Color color = Color.BLACK;
	private FECInfo fecInfo;
	private ServerQuery query;
	private boolean initialized = false;
	private boolean daemonActive = true;
	private boolean icmpActive = true;
	private String daemonError;
	private String daemonDescription;
	private boolean daemonPinging = false;
	private boolean icmpPinging = false;
	private boolean serverPinging = false;

	/**
	 * @param dataName
	 * @param context
	 * @param fecName
	 * @param deviceServerName
	 * @param subsystem
	 * @param fecQuery
	 */
	public TableData(String dataName, String context, String fecName, String deviceServerName, String subsystem, ServerQuery fecQuery) {
		this.dataName = dataName;
		this.context = context;
		this.fecName = fecName;
		this.subsystem = subsystem;
		this.deviceServerName = deviceServerName;
		this.query = fecQuery;
		if (fecQuery != null && fecQuery.getOs() != null) {
			// The OS is upper-cased, so only upper-case COLORS keys can match exactly.
			color = FECEngine.COLORS.get(fecQuery.getOs().toUpperCase());

			// If there is no exact match, the first key that is a prefix of the OS or has the OS
			// as a prefix is used. For example, OS "ABC2" matches key "ABC". Which key wins
			// depends on the iteration order of COLORS. If no key matches, color stays null and
			// getColor() returns null.
			if (color == null) {
				// see if partial contains functionality should be used
				String os = fecQuery.getOs().toUpperCase();
				Iterator<String> it = FECEngine.COLORS.keySet().iterator();
				while (it.hasNext()) {
					String name = it.next();
					if (name.equals(os) || name.startsWith(os) || os.startsWith(name)) {
						color = FECEngine.COLORS.get(name);
						break;
					}
				}
			}
		} else {
			// With no query or no OS reported, the row is drawn in black.
			color = Color.BLACK;
		}
	}

	/**
	 * @return the subsystem name
	 */
	public String getSubsystem() {
		return subsystem;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return dataName;
	}

	/**
	 * @return the deviceServerName
	 */
	public String getDSName() {
		return deviceServerName;
	}

	/**
	 * @return the FEC Name
	 */
	public String getFECName() {
		return fecName;
	}

	/**
	 * @return the color
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		// Every call marks the row as initialized, even when the value does not change.
		initialized = true;
		if (this.active == active) {
			return;
		}
		this.active = active;
	}

	/**
	 * @param active the daemonActive to set
	 */
	public void setDaemonActive(boolean active) {
		daemonActive = active;
	}

	/**
	 * @param active the icmpActive to set
	 */
	public void setICMPActive(boolean active) {
		icmpActive = active;
	}

	/**
	 * @return fecInfo
	 */
	public FECInfo getFecInfo() {
		// The first call queries the server synchronously and blocks the caller. A null result is
		// not cached, so the next call queries again.
		if (fecInfo == null) {
			fecInfo = TQuery.getServerInformation(getFECName());
		}
		return fecInfo;
	}

	/**
	 * Returns fec info without causing information retrieval.
	 * 
	 * @return FEC Info or null if not queried before
	 */
	public FECInfo getFecInfoSilently() {
		// Makes no query. Returns null until getFecInfo() has fetched data.
		return fecInfo;
	}

	/**
	 * @return context
	 */
	public String getContext() {
		return context;
	}

	@Override
	public String toString() {
		return dataName;
	}

	/**
	 * Clears the flag so the next setActive() marks the row as initialized again.
	 */
	void setNotInitialized() {
		initialized = false;
	}

	/**
	 * 
	 * @return initialized
	 */
	boolean isInitialized() {
		return initialized;
	}

	/**
	 * 
	 * @return the server query
	 */
	public ServerQuery getQuery() {
		return query;
	}

	/**
	 * @return the daemonActive
	 */
	public boolean isDaemonActive() {
		return daemonActive;
	}

	/**
	 * @return the icmpActive
	 */
	public boolean isIcmpActive() {
		return icmpActive;
	}

	/**
	 * @param desc the daemonDescription to set
	 */
	public void setDaemonDescription(String desc) {
		this.daemonDescription = desc;
	}

	/**
	 * @param err the daemonError to set
	 */
	public void setDaemonError(String err) {
		this.daemonError = err;
	}

	/**
	 * @return the daemonDescription
	 */
	public String getDaemonDescription() {
		return daemonDescription;
	}

	/**
	 * @return the daemonError
	 */
	public String getDaemonError() {
		return daemonError;
	}

	/**
	 * @return the daemonPinging
	 */
	public boolean isDaemonPinging() {
		return daemonPinging;
	}

	/**
	 * @param daemonPinging the daemonPinging to set
	 */
	public void setDaemonPinging(boolean daemonPinging) {
		this.daemonPinging = daemonPinging;
	}

	/**
	 * @return the icmpPinging
	 */
	public boolean isICMPPinging() {
		return icmpPinging;
	}

	/**
	 * @param icmpPinging the icmpPinging to set
	 */
	public void setICMPPinging(boolean icmpPinging) {
		this.icmpPinging = icmpPinging;
	}

	/**
	 * @return the serverPinging
	 */
	public boolean isServerPinging() {
		return serverPinging;
	}

	/**
	 * @param serverPinging the serverPinging to set
	 */
	public void setServerPinging(boolean serverPinging) {
		this.serverPinging = serverPinging;
	}

}
