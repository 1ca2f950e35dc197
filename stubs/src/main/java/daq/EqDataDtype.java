/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

import ttf.doocs.clnt.EqData;

/**
 * The data of an entry: an EqData for the channels read per event, or a block for slow channels;
 * dtype says how the data is laid out (see EventUtil), devtype what kind of device wrote it
 * (11 and 43: I/Q pairs).
 */
public class EqDataDtype {
	public EqData data;
	public ttf2_slow_data_block_2010 slblock;
	public int dtype;
	public int devtype;
}
