/*
 * Immutable holder for four strings: a name, a description and two locations for properties and
 * configuration. Values are set once by the package-private constructor and only read back through
 * getters, so instances are created inside this package.
 */
package de.pellerio.tine.apps.archview;

public class HistoryData {
	private String name;
	private String description;
	private String propsLocation;
	private String configLocation;

	HistoryData(String name, String description, String propsLocation,
			String configLocation) {
		this.name = name;
		this.description = description;
		this.propsLocation = propsLocation;
		this.configLocation = configLocation;
	}

	/**
	 * @return the configLocation
	 */
	public String getConfigLocation() {
		return configLocation;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the propsLocation
	 */
	public String getPropsLocation() {
		return propsLocation;
	}
}
