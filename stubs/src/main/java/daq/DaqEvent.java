/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

/**
 * Names of the DAQ archive.
 */
public class DaqEvent {
	/** the linacs whose DAQ archive can be asked; the data folder holds one folder per linac */
	public static final String[] DESY_LINACS = { "FLASH", "XFEL" };
}
