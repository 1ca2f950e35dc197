/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

/**
 * The data of one channel in a record.
 */
public class EqDataCacheEntry {
	public String name;
	public EqDataDtype data = new EqDataDtype();
}
