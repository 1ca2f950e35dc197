/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

import java.util.Vector;

/**
 * The channel descriptions a DAQ request found.
 */
public class chan_descr_list {
	public Vector<chan_descr> chans = new Vector<chan_descr>();
}
