/*
 * Describes one server in a context: its name plus subsystem, OS and front-end fields, which read
 * "not set" until filled from a ServerQuery or a setter. getProperties and getDevices query on
 * first use and keep the last answer together with the filter it was fetched for. They query again
 * only when the filter differs. For servers named HISTORY or ARCHIVER, in any case, properties
 * come from the archive instead.
 */
package tine.rest.dao;

import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class TineServer implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final ArrayList<TineServer> nullList = new ArrayList<TineServer>();
	private String name = null;
	private String context = null;
	private String subsystem = "not set";
	private String os = "not set";
	private String fec = "not set";

	private String[] prps = null;
	private String prpsFilter = null;

	public String[] getProperties(String optionsFilter) {
		// Objects.equals treats two null filters as equal, so a null filter reuses the cached
		// list.
		if (prps == null || !Objects.equals(prpsFilter, optionsFilter)) {  // no protection
			if (this.name != null && (this.name.equalsIgnoreCase("HISTORY") || this.name.equalsIgnoreCase("ARCHIVER"))) {
				// The archive query ignores the filter, but the filter is still stored, so the
				// same filter again hits the cache.
				prps = THistory.getArchivedProperties(this.context, this.name);
			} else {
				prps = TQuery.getDeviceProperties(this.context, this.name, optionsFilter);
			}
			prpsFilter = optionsFilter;
		}
		return prps;
	}

	private String[] devs = null;
	private String devsFilter = null;

	public String[] getDevices(String optionsFilter) {
		if (devs == null || !Objects.equals(devsFilter, optionsFilter)) {  // no protection
			// Same caching rule as getProperties: a changed filter, including a change to or from
			// null, forces a new query.
			devs = TQuery.getDeviceNames(this.context, this.name, optionsFilter);
			devsFilter = optionsFilter;
		}
		return devs;
	}

	public TineServer() {
	}

	public TineServer(String context, String name) {
		this.context = context;
		this.name = name;
	}

	public TineServer(ServerQuery sq) {
		this.context = sq.getContext();
		this.name = sq.getServerName();
		this.subsystem = sq.getSubsystem();
		this.os = sq.getOs();
		this.fec = sq.getFecName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(String subsystem) {
		this.subsystem = subsystem;
	}

	public String getOS() {
		return this.os;
	}

	public void setOS(String os) {
		this.os = os;
	}

	public String getFEC() {
		return this.fec;
	}

	public void setFEC(String fec) {
		this.fec = fec;
	}
}
