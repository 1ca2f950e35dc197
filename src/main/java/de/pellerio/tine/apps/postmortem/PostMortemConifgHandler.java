package de.pellerio.tine.apps.postmortem;

import com.cosylab.application.ConfigurationLoader;

import de.pellerio.tine.apps.common.util.ConfigurationReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Loads postMortem.properties to find the configuration root, then reads PmServers.csv from there
 * into PMConfiguration objects.
 */
public class PostMortemConifgHandler
{

	/** Number of columns in a configuration line. */
	private static final int CONFIG_ARGUMENTS = 4;

	/** Name of the properties file. */
	private static final String PROPERTIES_FILE = "postMortem.properties";

	/** Configuration property key for the root configuration directory. */
	private static final String CONFIG_ROOT_TAG = "configuration.root";

	/** Default configuration root. */
	private static final String DEFAULT_CONFIG_ROOT = "etc/PostMortem";

	/** Name of the configuration file that has the server information. */
	private static final String CONFIGURATION_FILE = "PmServers.csv";

	/** Used to load configuration files. */
	private ConfigurationReader configurationReader = null;

	private Properties configuration;

	private ArrayList<PMConfiguration> configurationList = null;

	public PostMortemConifgHandler()
	{
		getConfiguration();
	}

	/**
	 * Get the list of configurations. The list is built by readConfigurationFile() on the first call.
	 *
	 * @return The list of PMConfiguration objects based on the information contained in the configuration file.
	 */
	public ArrayList<PMConfiguration> getConfigurationList()
	{
		// A null result (file not found) is not cached, so the next call tries to read the file
		// again.
		if ( configurationList == null ) {
			configurationList = readConfigurationFile();
		}

		return configurationList;
	}

	/**
	 * Read the configuration file. It looks for the file PmServers.csv. The first line is skipped. The first item is the
	 * name for the post mortem server. The next item is the tine server on which it runs. Next is
	 * the tine server that holds the device, which has the directory for the files. Finally, the
	 * last item is the tine server that stores the events.
	 * @return the list of configuration objects for post mortem servers, or null if the file can not be opened.
	 */
	public ArrayList<PMConfiguration> readConfigurationFile()
	{
		BufferedReader bf = null;
		ArrayList<PMConfiguration> al = new ArrayList<PMConfiguration>();
		try {
			bf = getFileReader();
			if ( bf == null ) return null;
			// The first line is always treated as a header and skipped, even if it holds data.
			bf.readLine();						// got rid of header line
			while ( bf.ready() ) {
				// split drops trailing empty fields, so "a,b,c," yields 3 items and the line is
				// skipped. Fields are not trimmed one by one, so spaces around commas stay in the
				// names.
				String[] data = bf.readLine().trim().split( "," );
				// Lines starting with "#" are comments. Lines with only one field are ignored.
				if ( data.length > 1 && !data[0].startsWith( "#" ) ) {
					String[] value = new String[CONFIG_ARGUMENTS];
					for ( int i = 0; i < data.length && i < CONFIG_ARGUMENTS && data.length == CONFIG_ARGUMENTS; i++ ) {
						value[i] = data[i];
					}
					// Only lines with exactly four fields are used. An empty inner field, as in
					// "a,,c,d", makes the PMConfiguration constructor throw
					// IllegalArgumentException, which is not caught here.
					if ( data.length == CONFIG_ARGUMENTS ) {
						al.add( new PMConfiguration( value[0], value[1], value[2], value[3] ) );
					}
				}
			}
			bf.close();
		}
		catch ( IOException e ) {
			// On a read error the entries parsed so far are still returned.
			e.printStackTrace();
		}
		finally {
			if ( bf != null ) {
				try {
					bf.close();
				}
				catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		return al;
	}

	public BufferedReader getFileReader()
	{
		BufferedReader bf = null;
		try {
			bf = new BufferedReader( getConfigurationReader().getFileReader( CONFIGURATION_FILE ) );
		}
		catch ( final IOException ioe ) {
			System.err.println( "Post Mortem configuration file " + CONFIGURATION_FILE + " can not be found!" );
		}
		return bf;
	}

	/**
	 * Get the properties configuration.
	 *
	 * @return Properties configuration.
	 */
	public Properties getConfiguration()
	{
		if ( configuration == null ) {
			configuration = ConfigurationLoader.loadConfigurationFile( getClass(), PROPERTIES_FILE );
		}

		return configuration;
	}

	/**
	 * Get the configuration reader.
	 *
	 * @return Configuration reader.
	 */
	private ConfigurationReader getConfigurationReader()
	{
		if ( configurationReader == null ) {
			// Falls back to etc/PostMortem when the properties do not set configuration.root.
			String root = getConfiguration().getProperty( CONFIG_ROOT_TAG, DEFAULT_CONFIG_ROOT );
			configurationReader = new ConfigurationReader( root );
		}

		return configurationReader;
	}

}
