/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

/**
 * A block of slow data: for n entries their time (seconds, microseconds) and event number, and
 * one value per entry for each channel of the header.
 */
public class ttf2_slow_data_block_2010 {
	/** The channels of a block. */
	public static class Header {
		public byte[][] names;

		public Header(byte[][] names) {
			this.names = names;
		}
	}

	public Header header;
	int[] time_s;
	int[] time_us;
	int[] evid;
	/** values by channel, then entry */
	float[][] data;

	ttf2_slow_data_block_2010(Header header, int[] time_s, int[] time_us, int[] evid, float[][] data) {
		this.header = header;
		this.time_s = time_s;
		this.time_us = time_us;
		this.evid = evid;
		this.data = data;
	}
}
