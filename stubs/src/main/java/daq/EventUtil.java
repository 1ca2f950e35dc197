/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

import ttf.doocs.clnt.EqData;

/**
 * Reads slow data blocks and names the series of the data types (dtype) of the DAQ files:
 * 0 slow channel (values in slow blocks), 1 one value per series and event (A_USTR, shown
 * over the event time), 2 spectra (A_TS_SPECTRUM), 3 grouped spectra (A_TS_GSPECTRUM), 4 I/Q
 * pairs of spectra (A_TS_SPECTRUM, I then Q), 5 one value per series and event (A_USTR, shown
 * over the series number).
 */
public class EventUtil {
	private static final String[] SERIES_NAMES = { "SLOW", "VALUE", "SPECTRUM", "GSPECTRUM", "IQ", "VALUES" };

	public static int ttf2_slow_block_get_n_entries(ttf2_slow_data_block_2010 block) {
		return block.evid.length;
	}

	public static int ttf2_slow_block_get_n_channels(ttf2_slow_data_block_2010.Header header) {
		return header.names.length;
	}

	public static byte[] ttf2_slow_block_get_name(ttf2_slow_data_block_2010 block, int channel) {
		return block.header.names[channel];
	}

	public static int[] ttf2_slow_block_get_time_s(ttf2_slow_data_block_2010 block) {
		return block.time_s;
	}

	public static int[] ttf2_slow_block_get_time_us(ttf2_slow_data_block_2010 block) {
		return block.time_us;
	}

	public static int[] ttf2_slow_block_get_evid(ttf2_slow_data_block_2010 block) {
		return block.evid;
	}

	public static float[] ttf2_slow_block_get_data_pointer(ttf2_slow_data_block_2010 block, int channel) {
		return block.data[channel];
	}

	/** the number of series the data of an entry holds */
	public static int get_channel_number(int dtype, EqData data) {
		return dtype == 4 ? data.array_length() / 2 : data.array_length();
	}

	/** the name of series i of a data type: the type's name, with ".i" after it from the second on */
	public static String get_chan_name(int dtype, int i) {
		String name = dtype >= 0 && dtype < SERIES_NAMES.length ? SERIES_NAMES[dtype] : "DTYPE" + dtype;
		return i == 0 ? name : name + "." + i;
	}
}
