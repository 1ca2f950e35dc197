package de.pellerio.tine.apps.adm.appconfig;

/**
 * Name of an archive viewer configuration with the configuration group it is stored in
 * ("CENTRAL" for the central configurations).
 */
public class AVConfigName extends ConfigName<AVConfiguration> {

	private final String group;

	public AVConfigName(String context, String fileName, String name, String group) {
		super(context, fileName, name, AVConfiguration.class);
		this.group = group;
	}

	public String getGroup() {
		return group;
	}
}
