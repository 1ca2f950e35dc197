/*
 * Serializable holder of a property's context, server and name as given to the constructor; only
 * the name can be read back.
 */
package tine.rest.dao;

import java.io.Serializable;
import java.util.ArrayList;

public class TineProperty implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * One static list, shared by every caller that uses it.
	 */
	public static final ArrayList<TineProperty> nullList = new ArrayList<TineProperty>();
	private String context = null;
	private String server = null;
	private String name = null;

	public TineProperty(String context, String server, String name) {
		this.context = context;
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
