package de.pellerio.tine.apps.evtarchview;

import com.cosylab.application.ConfigurationLoader;

import de.pellerio.tine.apps.common.util.ConfigurationReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class is responsible for reading configuration file.
 * 
 */
@Deprecated
public class EventArchiveConifgHandler {

	private static final int CONFIG_ARGUMENTS = 4;

	private static final String PROPERTIES_FILE = "EventArchiveViewer.properties";

	private static final String CONFIG_ROOT_TAG = "configuration.root";
	private static final String DEFAULT_CONFIG_ROOT = "etc/PostMortem";
	private static final String CONFIGURATION_FILE = "PmServers.csv";

	private ConfigurationReader configurationReader = null;
	private Properties configuration;

	private ArrayList<EAVConfiguration> configurationList = null;

	/**
	 * Loads the properties eagerly. The CSV file is read only on first request.
	 */
	public EventArchiveConifgHandler() {
		// load configProperties
		getConfiguration();
    }

	public ArrayList<EAVConfiguration> getConfigurationList() {
		// A null result (file not opened) is not kept, so the next call tries again.
		if (configurationList == null) {
			configurationList = readConfigurationFile();
		}
		return configurationList;
	}

	/**
	 * Reads configuration file and returns list of {@link EAVConfiguration}
	 * 
	 * @return ArrayList of {@link EAVConfiguration}
	 */
	public ArrayList<EAVConfiguration> readConfigurationFile() {
		ArrayList<EAVConfiguration> al = new ArrayList<EAVConfiguration>();
		try (BufferedReader bf = getFileReader()) {
			if (bf == null) {
				return null;
			}
			// read dummy line
			bf.readLine();
			// The first line is skipped as a header. Only lines with exactly four comma-separated
			// fields that do not start with "#" are kept. Field 0 is the context, field 2 the
			// event server, and the other fields are ignored.
			while (bf.ready()) {
				String[] data = bf.readLine().trim().split(",");
				if ((data.length == CONFIG_ARGUMENTS)
						&& !(data[0].startsWith("#"))) {
					al.add(new EAVConfiguration(data[0], data[2]));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return al;
	}

	/**
	 * Returns file reader
	 * 
	 * @return instance of BufferedReader for configuration file
	 */
	private BufferedReader getFileReader() {
		BufferedReader bf = null;
		try {
			bf = new BufferedReader(getConfigurationReader().getFileReader(
					CONFIGURATION_FILE));
		} catch (IOException ioe) {
			System.err.println("Post Mortem configuration file "
					+ CONFIGURATION_FILE + " can not be found!");
		}
		return bf;
	}

	/**
	 * Loads and hands on configuration properties.
	 * 
	 * @return the configuration properties
	 */
	public Properties getConfiguration() {
		if (configuration == null) {
			configuration = ConfigurationLoader.loadConfigurationFile(getClass(), PROPERTIES_FILE);
		}
		return configuration;
	}

	/**
	 * Returns configuration file reader.
	 * 
	 * @return ConfigurationReader
	 */
	private ConfigurationReader getConfigurationReader() {
		if (configurationReader == null) {
			// setup configuration handling
			String root = getConfiguration().getProperty(CONFIG_ROOT_TAG, DEFAULT_CONFIG_ROOT);
			configurationReader = new ConfigurationReader(root);
		}
		return configurationReader;
	}
	
}
