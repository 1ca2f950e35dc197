/*
 * Reads the scope trace list from a CSV file into Configuration objects. On first use it loads the
 * properties file, which names the folder the ConfigurationReader reads from, falling back to a
 * default root. That reader then supplies the CSV, and both the properties and the reader are
 * cached after the first call. Read errors are passed to the engine, and the caller still gets the
 * rows parsed before the error. main prints the trace, property and viewer configurations from the
 * history utilities for one fixed context.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.application.ConfigurationLoader;

import de.pellerio.tine.apps.common.util.ConfigurationReader;
import de.pellerio.tine.histUtils.HstCfg;
import de.pellerio.tine.histUtils.THistory;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class ScopeTraceConfigurationHandler {

	/** Properties file name */
	private static final String PROPERTIES_FILE = "ScopeTraceViewer.properties";
	/** Property: data configuration root */
	private static final String CONFIG_ROOT_TAG = "configuration.root";
	/** Data configuration root */
	private static final String DEFAULT_CONFIG_ROOT = "etc/ScopeTraceViewer";
	/** Data configuration file */
	private static final String CONFIGURATION_FILE = "TraceListConfig.csv";

	/** configuration reader */
	private ConfigurationReader configReader;
	/** configuration table */
	private Properties configuration;
	private ScopeTraceEngine engine;

	public static void main(String[] args) {

		HstCfg[] c = THistory.getSelectableTracesConfiguration("DESY2");
		for (int i = 0; i < c.length; i++) {
			System.out.println(c[i]);
		}
		System.out.println("////////////////////////////////");
		c = THistory.getSelectableProptiesConfiguration("DESY2", "TRACE");
		for (int i = 0; i < c.length; i++) {
			System.out.println(c[i]);
		}
		System.out.println("////////////////////////////////");
		String[] s = THistory.getViewerTraceConfigurationNames("DESY2");
		System.out.println(Arrays.toString(s));
		// Takes the third viewer configuration name, so at least three names must exist.
		c = THistory.getViewerConfiguration("DESY2", s[2], "TRACE");
		for (int i = 0; i < c.length; i++) {
			System.out.println(c[i]);
		}
	}
	
	ScopeTraceConfigurationHandler(final ScopeTraceEngine engine) {
		super();
		
		this.engine = engine;
	}
	
	Configuration[] getConfigurations() {
		
		ArrayList<Configuration> list = new ArrayList<>();
		
		try {
			BufferedReader bf = new BufferedReader(getConfigurationReader().getFileReader(CONFIGURATION_FILE));
			try {
			// Skips the header row.
			bf.readLine();
			String name = null;
			String description = null;
			String context = null;
			String server = null;
			String property = null;
			String device = null;
			String flag = null;
			String historyServer = null;
			String historyProp = null;
			String historyDevice = null;

			// The column variables are declared outside the loop, so a row with fewer columns
			// keeps the earlier row's values for the columns it lacks.
			while(bf.ready()) {
				
				String[] line = bf.readLine().split(",");

				if(line.length > 0) {
					name = line[0];
				}
				if(line.length > 1) {
					description = line[1];
				}
				if(line.length > 2) {
					context = line[2];
				}
				if(line.length > 3) {
					server = line[3];
				}
				if(line.length > 4) {
					property = line[4];
				}
				if(line.length > 5) {
					device = line[5];
				}
				if(line.length > 6) {
					flag = line[6];
				}
				if(line.length > 7) {
					historyServer = line[7];
				}
				if(line.length > 8) {
					historyProp = line[8];
				}
				if(line.length > 9) {
					historyDevice = line[9];
				}
				// Only the first six columns reach the Configuration; the three numeric arguments
				// are always zero.
				list.add(new Configuration(name, description, context, server, property, device, 0, 0, 0));

		}
			} finally {
				bf.close();
			}
		} 
		catch (IOException e) {
			this.engine.reportException(e);
		}
		// After an IOException, the array holds only the rows read before it, possibly none.
		return list.toArray(new Configuration[list.size()]);
	}
	
	private ConfigurationReader getConfigurationReader() {
		
		if(configReader == null) {
			
			String root = getConfiguration().getProperty(CONFIG_ROOT_TAG, DEFAULT_CONFIG_ROOT);
			configReader = new ConfigurationReader(root);
		}
		return configReader;
	}
	
	private Properties getConfiguration() {
		
		if(configuration == null) {
			
			configuration = ConfigurationLoader.loadConfigurationFile(this.getClass(), PROPERTIES_FILE);
		}
		return configuration;
	}
}
