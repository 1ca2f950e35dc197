/*
 * Serializable holder of a device's context, server and name as given to the constructor; only the
 * name can be read back.
 */
package tine.rest.dao;

import java.io.Serializable;
import java.util.ArrayList;

public class TineDevice implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * One static list, shared by every caller that uses it.
	 */
	public static final ArrayList<TineDevice> nullList = new ArrayList<TineDevice>();
	private String context = null;
	private String server = null;
	private String name = null;

	public TineDevice(String context, String server, String name) {
		this.context = context;
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
