/*
 * Holds the title, file name and context of one configuration file and reads its configurations
 * lazily through the loader.
 */
package de.pellerio.tine.apps.operationhistory;

public class ConfigurationFile {

	private OperationHistoryConfigurationLoader configurationLoader;
	private String fileName;
	private String title;
	private Configuration[] configurations;
	private String context;

	public ConfigurationFile(OperationHistoryConfigurationLoader loader, String title, String fileName, String context) {
		this.configurationLoader = loader;
		this.fileName = fileName;
		this.context = context;
		this.title = title;
	}

	public Configuration[] getConfigurations() {
		// The read happens only on the first call; if the loader returns null, the next call reads
		// again.
		if (configurations == null) {
			configurations = configurationLoader.readConfigurationFile(this);
		}
		return configurations;
	}

	public String getFileName() {
		return fileName;
	}

	public String getTitle() {
		return title;
	}

	public String getContext() {
		return context;
	}

}
