package de.pellerio.tine.hostchecker;

import java.util.ArrayList;

/**
 * Listener interface for handling SystemChecker events.
 */
public interface SystemCheckerListener
{
	/**
	 * Add summary result action 
	 * @param text Text to add.
	 */
	abstract public void addSummaryLine(final String text);
	
	/**
	 * Set running state.
	 * @param isRunning <c>true</c> if running otherwise <c>false</c>.
	 */
	abstract public void setRunning(final boolean isRunning);
	
	/**
	 * Updates the network string
	 * @param text Text load.
	 */
	abstract public void updateNetwork(final String text); 
	
	/**
	 * Updates the manifest string
	 * @param text Text load.
	 */
	abstract public void updateManifest(final String text);
	
	/**
	 * Updates the cshosts
	 * @param csvTableData Data load.
	 */
	abstract public void updateCSVHosts(final ArrayList<Object[]> csvTableData);
	
	/**
	 * Updates the progress
	 * @param text Text to set
	 */
	abstract public void updateProgress(final String text);
	
	/**
	 * Updates the system variables
	 * @param data Data to set
	 */
	abstract public void updateSystemVar(final ArrayList<Object[]> data);
	
	/**
	 * Updates the manifest table
	 * @param data Data to set
	 */
	abstract public void updateManifestTable(final ArrayList<Object[]> data);
	
	/**
	 * Updates the nslookup
	 * @param data Data to set
	 */
	abstract public void updateNSLookupResults(final String data);
}
