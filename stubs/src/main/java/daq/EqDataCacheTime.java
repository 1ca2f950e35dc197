/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

/**
 * The time stamp of a DAQ record: seconds and microseconds.
 */
public class EqDataCacheTime {
	public int timeup;
	public int timelow;

	/** the time in milliseconds since the epoch */
	public long get_milli() {
		return timeup * 1000L + timelow / 1000;
	}
}
