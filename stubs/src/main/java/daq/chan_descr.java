/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

/**
 * The description of one DAQ channel, as the channel lines of the DAQ files give it.
 */
public class chan_descr {
	public String daq_name;
	public String units;
	public String responsible;
	public String subsystem;
	public String prop_name;
	public String prop_desc;
}
