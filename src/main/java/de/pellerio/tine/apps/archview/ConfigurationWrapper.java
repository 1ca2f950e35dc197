/*
 * Holds one configuration source, either a local file or a remote ConfigurationFile, leaving the
 * other field null; toString gives its display label.
 */
package de.pellerio.tine.apps.archview;

import java.io.File;

public class ConfigurationWrapper {
	public final File localConfiguration;
	public final ConfigurationFile remoteConfiguration;

	public ConfigurationWrapper(File localConfig) {
		this.localConfiguration = localConfig;
		this.remoteConfiguration = null;
	}

	public ConfigurationWrapper(ConfigurationFile configuration) {
		this.localConfiguration = null;
		this.remoteConfiguration = configuration;
	}
	
	@Override
	public String toString() {
		if(localConfiguration != null)
			return this.localConfiguration.getName() + " [local configuration]";
		else if(remoteConfiguration != null)
			return this.remoteConfiguration.toString();
		
		// Reached only when the constructor got a null argument.
		return "N/A";
	}
}
