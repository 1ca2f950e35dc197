package de.pellerio.tine.hostchecker;

import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.server.equipment.TEquipmentModuleFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Primary class for automatic host checking
 */
public class SystemChecker
{
	/** Array of listeners */
	private ArrayList<SystemCheckerListener> _listeners = new ArrayList<SystemCheckerListener>();
	
	/** The main checker thread. */
	private Thread _mainCheckerThread;
	
	/** Flag indicating if the analysis is running */
	private volatile boolean _running;
	
	/**
	 * Initializes a new instance of the SystemChecker class.
	 *
	 */
	public SystemChecker(final String domain)
    {
    	// The domain is only used to build the host name "tineens." + domain that checkNSLookup
    	// resolves.
    	_domain = domain;
    }
	
	/**
	 * Add a system checker listener.
	 * @param listener System checker listener to add. 
	 */
	public void addSystemCheckerListener(final SystemCheckerListener listener)
	{
		synchronized(_listeners)
		{
			_listeners.add(listener);
		}		
	}
	
	/**
	 * Remove a system checker listener.
	 * @param listener System checker listener to remove. 
	 */
	public void removeSystemCheckerListener(final SystemCheckerListener listener)
	{
		synchronized(_listeners)
		{
			_listeners.remove(listener);
		}		
	}
	
	/**
	 * Starts the system check.
	 *
	 */
	public void start()
	{
		// Each call starts a new thread, so every listener callback runs on that checker thread,
		// not on the caller's thread.
		_mainCheckerThread = new Thread(
				new Runnable()
				{
					public void run()
					{
						systemCheck();
					}
				}
		);
		// Set before the thread starts so the first abort check in systemCheck does not end the
		// run at once.
		_running = true;
		_mainCheckerThread.start();
	}
	
	/**
	 * Checks the system. 
	 */
	protected void systemCheck()
	{
		// Every exit path below reports false, so listeners always see a true/false pair for one
		// run.
		reportSetRunning(true);
		
		// Check is aborted ?
		if (!_running)
		{
			reportSetRunning(false);
			return;
		}
		
		// Steps run in a fixed order. abortCheck takes effect only at these checkpoints, or inside
		// the cshosts read loop, so a step already under way always runs to its end.
		checkSystemVariables();
		
		// Check is aborted ?
		if (!_running)
		{
			reportSetRunning(false);
			return;
		}
		
		checkCsvhosts();
		
		// Check is aborted ?
		if (!_running)
		{
			reportSetRunning(false);
			return;
		}
		
		checkNSLookup();
		
		// Check is aborted ?
		if (!_running)
		{
			reportSetRunning(false);
			return;
		}
		
		dumpFECManifest();
		
		// Check is aborted ?
		if (!_running)
		{
			reportSetRunning(false);
			return;
		}
		
		checkSystemNetworkAdapters();
		
		// Check is aborted ?
		if (!_running)
		{
			reportSetRunning(false);
			return;
		}
		
		// Analysis done.
		reportSetRunning(false);
	}
	
	/**
	 * Relevant environment variables
	 */
	private static final String[] ENV_VARIABLES = {
		"TINE_ENS",
		"TINE_STANDALONE",
		"TINE_NETWORKADDRESS_RESOLUTION",
		"TINE_MCAST_ADDR",
		"TINE_MCAST_MASK",
		"TINE_GCAST_ADDR",
		"TINE_GCAST_MASK",
		"TINE_TRANSPORT",
		"TINE_QUEUEDEPTH",
		"TINE_BURSTLIMIT",
		"TINE_REMOTE_PIPE",
		"TINE_USE_LOOPBACK",
		"TINE_USE_GLOBAL_SYNCHRONIZATION",
		"TINE_CACHE",
		"FEC_LOG",
		"FEC_LOGDEPTH",
		"FEC_POLLRATE",
		"FEC_WORKAREASIZE",
		"FEC_PACKETMTU",
		"FEC_REMOTE_MANAGMENT",
		"FEC_LOCATION",
		"FEC_ADDRESS",
		"FEC_GCAST_ADDR",
		"TINE_HISTORY_ALLOC_FILESET",
		"TINE_HISTORY_FREE_BLOCKS",
		"CDI_HOME",
		"CDI_LOG",
		"CDI_GENERATEALARMS",
		"CDI_SERVERNAME",
		"CDI_DEFAULT_POLLING_RATE",
		"CDI_STANDALONE",
		"CDI_FORCE_MCA_ACCESS",
		"CDI_EXCLUSIVE_READ",
		"CDI_DEVICESERVERNAME"
	};

	/**
	 * Checks the system variables.
	 * 
	 */
	private void checkSystemVariables()
	{
		reportUpdateProgress("Checking system variables...");
		final ArrayList<Object[]> tableData = new ArrayList<Object[]>();
		
		reportAddSummaryLine(" - System variables:\n");
		for (final String varName : ENV_VARIABLES)
		{
			final String varValue = System.getenv(varName);
			if (varValue != null && !isInLegacyGroup(varName))
			{
				reportAddSummaryLine(varName + ": " + varValue);
				tableData.add(new Object[]{varName, varValue});
			}
		}
		
		// Now check for legacy variables.
		for (final String[] legacyVarGroup : LEGACY_VARIABLES)
		{
			// Within a group, the first name that is set wins. Index 0 is the current name and
			// higher indexes are legacy names. For example, with TINE_HOME unset and CONTROLDB
			// set, the summary shows "CONTROLDB (Legacy 1): value".
			int legacyIndex = -1;
			String varName = null;
			String varValue = null;
			for (int i = 0; i < legacyVarGroup.length; i++)
			{
				varName = legacyVarGroup[i];
				varValue = System.getenv(varName);
				if (varValue != null)
				{
					legacyIndex = i;
					break;
				}
			}
			
			// Was a variable found ?
			if (legacyIndex != -1)
			{
				reportAddSummaryLine(varName + (legacyIndex > 0 ? " (Legacy " + Integer.toString(legacyIndex) + ")" : "") + ": " + varValue);
				tableData.add(new Object[]{varName, varValue});
			}
		}
		
		// Check if no variables are found.
		if (tableData.size() == 0)
		{
			// Shown only when neither the plain list nor any legacy group gave a row.
			reportAddSummaryLine("*WARNING* No relevant environment variables have been found!");
		}
		
		// Update the table data
		reportUpdateSystemVar(tableData);
	}
	
	/**
	 * Tells whether a variable name is part of a legacy group.
	 */
	private static boolean isInLegacyGroup(final String name)
	{
		for (final String[] group : LEGACY_VARIABLES)
		{
			for (final String n : group)
			{
				if (n.equals(name))
				{
					return true;
				}
			}
		}
		return false;
	}
	

	/**
	 * Environment variables, each followed by its legacy names.
	 */
	private static final String [][] LEGACY_VARIABLES = {
		{"TINE_HISTORY_HOME", "HISTORY_HOME", "HISTORYDB"},
		{"TINE_HOME", "CONTROLDB"},
		{"FEC_HOME", "FECDB"},
		{"FEC_LOG", "FECLOG"},
		{"TINE_USE_LOOPBACK", "TINE_USELOOPBACK"}
		};
	
	/**
	 * Variable that contains the home location of the cshosts.csv file
	 */
	private static final String VAR_TINE_HOME = "TINE_HOME";
	
	/**
	 * Name of the cshosts.csv file
	 */
	private static final String CSHOSTS_FILE_NAME = "cshosts.csv";
	
	private final String _domain;
	
	/**
	 * Checks the cshosts.csv file.
	 */
	private void checkCsvhosts()
	{
		// Show progress
		reportUpdateProgress("Getting cshosts.csv and checking ENS IP responses...");
		
		BufferedReader br = null;
		try
		{
			// Get the TINE_HOME location
			final String env = System.getenv(VAR_TINE_HOME);
			
			// TINE_HOME exists ?
			if (env != null)
			{
				// Get the location of cshosts.csv
				final File cshostsDir = new File(env);
				// listFiles returns null when the path is not a readable directory, which is
				// reported as a missing file.
				final File[] files = cshostsDir.listFiles();
				if (files != null)
				{
					// This is the fallback path. The loop below replaces it with a
					// case-insensitive match, so a file named, for example, "CSHOSTS.CSV" is also
					// found on case-sensitive file systems.
					File cshostsFile = new File(cshostsDir, CSHOSTS_FILE_NAME);
					for (final File f : files)
					{
						if (f.getName().toLowerCase().equals(CSHOSTS_FILE_NAME))
						{
							cshostsFile = f;
							break;
						}
					}
					
					// Does the file exist ?
					if (cshostsFile.exists())
					{
						// Get the IP addresses of exported servers.
						br = new BufferedReader(new FileReader(cshostsFile));
						String line = null;
						final ArrayList<Object[]> csvTableData = new ArrayList<Object[]>();
						int lineCount = 0;
						boolean empty = true;
						// Each data line needs at least five comma-separated fields, because the
						// fifth one is taken as the address to ping.
						while ((line = br.readLine()) != null)
						{
							// Analysis aborted?
							if (!_running)
							{
								// After an abort the rest of the file is still read but every line
								// is skipped. The name server check and the table update below
								// still run with the rows gathered so far.
								continue;
							}
							
							// First line ignore
							if (lineCount++ == 0)
							{
								// Only the very first line of the file is treated as a header and
								// skipped.
								continue;
							}
							
							// Empty line or comment ?
							if (line.isEmpty() || line.charAt(0) == '#')
							{
								continue;
							}
							
							// Notify
							if (empty)
							{
								// The section heading is written once, before the first data line,
								// so a file with no data lines adds no heading.
								empty = false;
								reportAddSummaryLine("\n - ENS IP responses from cshosts.csv:\n");
							}
							
							// Increment the line count
							lineCount++;
							
							// Divide the csv string into array using ',' as delimiter
							final String[] csvColumns = line.split(",");
							if (csvColumns.length < 5)
							{
								continue;
							}
							
							// Get the address
							final String address = csvColumns[4];
							
							// Ping the address
							final boolean response = isIPResponding(address, 1000, 3);
							
							// Copy the csv columns
							final String[] tableEntry = new String[csvColumns.length + 1];
							// The entry is one slot longer than the CSV row, and the last slot
							// holds the ping result.
							for (int i = 0; i < csvColumns.length; i++)
							{
								tableEntry[i] = csvColumns[i];
							}
							
							// Add the response column
							tableEntry[csvColumns.length] = response ? "Responding" : "NOT RESPONDING";
							
							reportAddSummaryLine(address + " -> " + tableEntry[csvColumns.length]);
							
							// Add it to the table of exported servers per host
							csvTableData.add(tableEntry);
						}
						// Writes a blank separator line after the per-address results.
						reportAddSummaryLine("");
						
						// Find Name Server on Network
						int nameServer = TSrvEntry.findNameServerOnNetwork() ;
						// Zero means a name server answered. Any other value is an error code that
						// TErrorList turns into text.
						if (nameServer != 0)
						{
							reportAddSummaryLine("Find name server on network Error: " + TErrorList.getErrorString(nameServer));
						}
						else
						{
							reportAddSummaryLine("Name server found on network");
						}
					
						
						
						// Update the dialog
						reportUpdateCSVHosts(csvTableData);
					}
					else
					{
						reportAddSummaryLine("\n - *FAILURE* File cshosts.csv was not found!\n");	
					}
				}
				else
				{
					reportAddSummaryLine("\n - *FAILURE* File cshosts.csv was not found!\n");	
				}
			}
			// TINE_HOME doesn't exist
			else
			{
				reportAddSummaryLine("\n*FAILURE* Environment variable TINE_HOME does not exist!\n");	
			}
		}
		catch (final IOException e)
		{
			reportAddSummaryLine("\n - *FAILURE* File cshosts.csv was not found!\n");	
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (final IOException e)
				{
				}
			}
		}
	}
	
	/**
	 * Checks the nslookup of the tineens.DOMAIN.
	 */
	private void checkNSLookup()
	{
		// Show progress
		reportUpdateProgress("NSLookup of tineens." + _domain + "...");
		
		// Show the result
		try
		{
			// nsLookup turns an unknown host into a failure string rather than an exception. That
			// text is then shown as a normal result, and the catch below only sees other
			// exceptions.
			final String ns = nsLookup("tineens." + _domain);
			
			// Notify
			reportAddSummaryLine(" - NSLOOKUP tineens." + _domain);
			reportAddSummaryLine(ns);
		
			// Update the dialog
			reportUpdateNSLookupResults(ns);
		}
		catch (final Exception e)
		{
			reportAddSummaryLine("\n - *FAILURE* Could not lookup the tineens." + _domain + "\n");	
		}
	}
	
	/**
	 * Determines whether an IP is responding.
	 * @param ipAddress IP Address to ping.
	 * @param timeout Timeout of ping.
	 * @param noOfReplies Number of replies
	 * @return <c>True</c> if the IP address is responding otherwise <c>false</c>.
	 */
	private boolean isIPResponding(final String ipAddress, int timeout, int noOfReplies)
	{
		// This uses Windows ping syntax: -n is the echo count and -w is the per-reply timeout in
		// milliseconds. The call from checkCsvhosts gives 3 echoes with a 1000 ms timeout.
		final String windowsCommand = "ping -n " + noOfReplies + " -w " + timeout + " " + ipAddress;
		BufferedReader br = null;
		boolean result = false;
		try
		{
			
			// Open the process
			final Process p = Runtime.getRuntime().exec(windowsCommand);
			
			// Get the std output
			final InputStream is = p.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null)
			{
				// Only an output line starting with "Reply" counts as a response. If no such line
				// appears, the result stays false.
				if (line.startsWith("Reply"))
				{
				    // A reply is received, so the process is no longer needed.
					p.destroy();
					result = true;
					break;
				}
			}
		}
		catch (final IOException e)
		{
			// If the process cannot be started or read, it is reported here and the address counts
			// as not responding.
			reportAddSummaryLine(" - *FAILURE* Could not ping " + ipAddress + "!\n");	
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Return whether a reply was received
		return result;
	}
	
	/**
	 * NSLookup on a server name.
	 * @param serverName Server name to get the lookup of.
	 * @return The nslookup result string.
	 */
	private String nsLookup(final String serverName)
	{
	    try
	    {
	        final InetAddress add = InetAddress.getByName(serverName);
	        final StringBuilder sb = new StringBuilder();
            sb.append("Name: " + add.getHostName());
            sb.append("\nAddress: " + add.getHostAddress());
            return sb.toString();
	    }
	    catch(final UnknownHostException ue)
	    {
	        return "*FAILURE* Could not lookup the " + serverName + "!\n";
	    }
	}
	
	/**
	 * Dumps the FEC manifest.
	 */
	private void dumpFECManifest()
	{
		// Show progress
		reportUpdateProgress("Dumping FEC manifest..");
		
		BufferedReader br = null;
		try
		{
			// Load the manifest file
			final File manifestFolder = new File(TEquipmentModuleFactory.getManifestLocation());
			// The manifest is read from a file named fecmf.csv inside the manifest location. A
			// missing file raises FileNotFoundException, an IOException, and lands in the "not
			// found" branch.
			final File manifest = new File(manifestFolder, "fecmf.csv");
			br = new BufferedReader(new FileReader(manifest));
			String line = null;
			String content = "";
            
			// Dump the manifest content
			final ArrayList<Object[]> manifestTableData = new ArrayList<Object[]>();
			while ((line = br.readLine()) != null)
            {
				// The whole text goes to the manifest dump, and each line also becomes one table
				// row split on commas. An empty line gives a one-element row.
				content += line + "\n";
				manifestTableData.add(line.split(","));
            }
			
			// Update the manifest dump.
			reportUpdateManifest(content);
			
			// Update the table
			reportUpdateManifestTable(manifestTableData);
			
			reportAddSummaryLine("\n - FEC Manifest file successfully dumped.\n");
		} 
		catch (final IOException e)
		{
			reportAddSummaryLine("\n - *FAILURE* FEC Manifest file not found!\n");
			reportUpdateManifest("FEC Manifest file not found!");
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (final IOException e)
				{
					
				}
			}
		}
	}
	
	/**
	 * Gets the network adapters of the system.
	 */
	private void checkSystemNetworkAdapters()
	{
		// Show progress
		reportUpdateProgress("Getting system network adapters...");
		
		NetworkInterface currentAdapter = null;
        InetAddress currentIPAddress = null;
        Enumeration<NetworkInterface> networkInterfaces = null;
        
        try
        {
        	// Get the network adapters.
			networkInterfaces = NetworkInterface.getNetworkInterfaces();
		
			String adapterValue = "";
			int adapterCount = 0;
			while (networkInterfaces.hasMoreElements())
	        {
	            currentAdapter = networkInterfaces.nextElement();
	            
	            // Is the adapter up and not a loopback?
	            if (currentAdapter.isUp() && !currentAdapter.isLoopback())
	            {
            		adapterValue += "Adapter display name: " + currentAdapter.getDisplayName() + "\n" + 
            						"Adapter Name: " + currentAdapter.getName() + "\n";
            		Enumeration<InetAddress> adapterIPAddresses = currentAdapter.getInetAddresses();
            		while (adapterIPAddresses.hasMoreElements())
            		{
            			currentIPAddress = adapterIPAddresses.nextElement();
            			adapterValue += "IP Address: " + currentIPAddress.getHostAddress() + "\n";
            		}
	                adapterValue += "\n";
	                adapterCount++;
	            }
	        }
			
			// Update the network string data
			reportUpdateNetwork(adapterValue);
			
			reportAddSummaryLine(" - Number of currently running system network adapters: " + adapterCount);
		} 
        catch (final SocketException e)
		{
        	reportAddSummaryLine("\n - *FAILURE* Could not get network adapter properties!\n");
			reportUpdateNetwork("Could not get network adapter properties!");
		}
	}
	
	/**
	 * Report add summary line
	 */
	private void reportAddSummaryLine(final String text)
	{
		// Listeners are copied under the lock and called outside it. This way a callback may add
		// or remove listeners without changing the list being iterated, and the lock is not held
		// during callbacks.
		SystemCheckerListener[] list = null;
		synchronized(_listeners)
		{
			list = _listeners.toArray(new SystemCheckerListener[_listeners.size()]);
		}
		for (final SystemCheckerListener l : list)
		{
			l.addSummaryLine(text);
		}
	}
	
	/**
	 * Report is running
	 */
	private void reportSetRunning(final boolean running)
	{
		SystemCheckerListener[] list = null;
		synchronized(_listeners)
		{
			list = _listeners.toArray(new SystemCheckerListener[_listeners.size()]);
		}
		for (final SystemCheckerListener l : list)
		{
			l.setRunning(running);
		}
	}
	
	/**
	 * Report update progress text.
	 */
	private void reportUpdateProgress(final String text)
	{
		SystemCheckerListener[] list = null;
		synchronized(_listeners)
		{
			list = _listeners.toArray(new SystemCheckerListener[_listeners.size()]);
		}
		for (final SystemCheckerListener l : list)
		{
			l.updateProgress(text);
		}
	}
	
	/**
	 * Report update system variables.
	 */
	private void reportUpdateSystemVar(final ArrayList<Object[]> data)
	{
		SystemCheckerListener[] list = null;
		synchronized(_listeners)
		{
			list = _listeners.toArray(new SystemCheckerListener[_listeners.size()]);
		}
		for (final SystemCheckerListener l : list)
		{
			l.updateSystemVar(data);
		}
	}
	
	/**
	 * Report update manifest table.
	 */
	private void reportUpdateManifestTable(final ArrayList<Object[]> data)
	{
		SystemCheckerListener[] list = null;
		synchronized(_listeners)
		{
			list = _listeners.toArray(new SystemCheckerListener[_listeners.size()]);
		}
		for (final SystemCheckerListener l : list)
		{
			l.updateManifestTable(data);
		}
	}
	
	/**
	 * Report update cshosts table.
	 */
	private void reportUpdateCSVHosts(final ArrayList<Object[]> data)
	{
		SystemCheckerListener[] list = null;
		synchronized(_listeners)
		{
			list = _listeners.toArray(new SystemCheckerListener[_listeners.size()]);
		}
		for (final SystemCheckerListener l : list)
		{
			l.updateCSVHosts(data);
		}
	}
	
	/**
	 * Report update NSLookup results.
	 */
	private void reportUpdateNSLookupResults(final String data)
	{
		SystemCheckerListener[] list = null;
		synchronized(_listeners)
		{
			list = _listeners.toArray(new SystemCheckerListener[_listeners.size()]);
		}
		for (final SystemCheckerListener l : list)
		{
			l.updateNSLookupResults(data);
		}
	}
	
	/**
	 * Report update manifest.
	 */
	private void reportUpdateManifest(final String text)
	{
		SystemCheckerListener[] list = null;
		synchronized(_listeners)
		{
			list = _listeners.toArray(new SystemCheckerListener[_listeners.size()]);
		}
		for (final SystemCheckerListener l : list)
		{
			l.updateManifest(text);
		}
	}
	
	/**
	 * Report update network.
	 */
	private void reportUpdateNetwork(final String text)
	{
		SystemCheckerListener[] list = null;
		synchronized(_listeners)
		{
			list = _listeners.toArray(new SystemCheckerListener[_listeners.size()]);
		}
		for (final SystemCheckerListener l : list)
		{
			l.updateNetwork(text);
		}
	}
	
	/**
	 * Aborts the check
	 */
	public void abortCheck()
	{
		// This only marks the run as aborted. The checker thread sees it at its next checkpoint,
		// and the current step finishes first.
		_running = false;
	}
}
