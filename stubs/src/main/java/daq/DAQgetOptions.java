/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

/**
 * Options of DAQeqData.get_monitor.
 */
public class DAQgetOptions {
	/** how the record is read; kept with the request */
	public int access;
}
