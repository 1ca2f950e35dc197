/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

import java.util.Vector;

/**
 * The records of a DAQ reply, in time order.
 */
public class EqDataCache {
	public Vector<EqDataCacheRecord> cache = new Vector<EqDataCacheRecord>();

	public int GetNRecords() {
		return cache.size();
	}
}
