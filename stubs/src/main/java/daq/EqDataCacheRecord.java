/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

import java.util.Vector;

/**
 * One record of a DAQ reply: an event (or a block of slow data) with its time, event number and
 * an entry per channel.
 */
public class EqDataCacheRecord {
	public EqDataCacheTime time = new EqDataCacheTime();
	public int event_number;
	public Vector<EqDataCacheEntry> entry = new Vector<EqDataCacheEntry>();
}
