/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.displayers.DisplayerParameters), written from the callers of this tree.
 */
package com.cosylab.gui.displayers;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of a displayer as named values, in the order they were added. A transfer handler
 * applies them to another displayer by calling the bean setter of each name.
 */
public class DisplayerParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> parameters = new LinkedHashMap<>();

	/** Sets the value of the named parameter (replacing an earlier value). */
	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/** Returns the value of the named parameter, or null. */
	public Object getParameter(String name) {
		return parameters.get(name);
	}

	/** Returns the names of the parameters. */
	public String[] getNames() {
		return parameters.keySet().toArray(new String[0]);
	}

	/** Returns the values of the parameters, in the order of getNames(). */
	public Object[] getValues() {
		return parameters.values().toArray();
	}
}
