/*
 * Holds a context name and, on the first getServers call, fetches that context's device servers
 * through TQuery and caches the array; setServers replaces that cache. Instances are Serializable.
 */
package tine.rest.dao;

import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.io.Serializable;

public class TineContext implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name = null;
	private ServerQuery[] srvs = null;

	public TineContext() {

	}

	public TineContext(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ServerQuery[] getServers() {
		if (this.srvs == null) {
			srvs = TQuery.getDeviceServersEx(name, "ALL", "NONE");
		}
		return srvs;
	}

	public void setServers(ServerQuery[] servers) {
		srvs = servers;
	}

}
