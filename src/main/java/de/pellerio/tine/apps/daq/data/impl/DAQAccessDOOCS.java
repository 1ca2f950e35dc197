/*
 * Fetches channel lists, file lists and recorded samples for a time window from a cluster of DAQ
 * servers, and turns the cached reply records into DataContainer objects grouped per channel
 * descriptor. Name and file lookups share loadNamesAndFiles, which keeps the last successful reply
 * and returns it again while start, stop, linac and experiment stay the same. getData sends its
 * own request for the chosen channels, blocks in waitUntilReady until a final status, then takes
 * either a slow-data path or a per-record path. Free heap is checked before and during extraction,
 * and a NotEnoughMemoryException aborts the whole request.
 */
package de.pellerio.tine.apps.daq.data.impl;

import daq.DAQeqData;
import daq.DAQeqResult;
import daq.DAQgetOptions;
import daq.DaqEvent;
import daq.EqDataCacheEntry;
import daq.EqDataCacheRecord;
import daq.EqDataDtype;
import daq.EventUtil;
import daq.chan_descr;
import daq.ttf2_slow_data_block_2010;

import de.pellerio.tine.apps.common.util.PrimitiveListDouble;
import de.pellerio.tine.apps.daq.DAQChannel;
import de.pellerio.tine.apps.daq.data.ChannelDescriptor;
import de.pellerio.tine.apps.daq.data.DAQAccess;
import de.pellerio.tine.apps.daq.data.DAQException;
import de.pellerio.tine.apps.daq.data.DataContainer;
import de.pellerio.tine.apps.daq.data.DataContainerConcentrator;
import de.pellerio.tine.apps.daq.data.NotEnoughMemoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dGSPECTRUM;
import ttf.doocs.clnt.dIMH;
import ttf.doocs.clnt.dTS_SPECTRUM;
import ttf.doocs.clnt.dUSTR;
import ttf.doocs.clnt.eq_rpc;

/**
 * Holds a one-entry cache of the last name and file reply, so an instance carries state between
 * calls.
 */
public class DAQAccessDOOCS implements DAQAccess<DOOCSChannelDescriptor> {

   /**
    * Experiment names offered by getExperiments, in this fixed order.
    */
   private static final String[] EXPERIMENTS = { 
         "linac", // 0 
         "linac_slow", // 1
         "GMD_DATA",
         "MTS_RF",
         "snapshot",
         "BAMDIAG",
         "EOS_THz",
         "HASVUV_PG2",
         "HASVUV_PIRAD",
         "STREAKING_BL1",
         "STREAKING_BL3",
         "HASVUV_PG0",
         "PG2_BEAM_LINE",
         "PG_SPLITTER",
         "COMPACT_SPECTROMETER",
         "PG2_SPECTROMETER",
         "IRDIAG",
         "SASE_PG2",
         "IMAGE_DATA",
         "BL1_BEAM_LINE",
         "test_linac"
      };

   /**
    * Shared zero-length array for the placeholder container built when an entry carries no
    * payload.
    */
   private static final float[] EMPTY_ARRAY = new float[0];

   /**
    * The server will be consulted only, if input parameters are different in the last try.
    */
   private DAQeqData lastData;
   /**
    * Key of the cached reply in lastData: all four fields must match the new request for it to be
    * reused.
    */
   private String lastExperiment;
   private String lastLinac;
   private long lastStartTime;
   private long lastStopTime;

   @Override
   public String[] getExperiments() {
      return EXPERIMENTS;
   }

   @Override
   public String[] getLinacs() {
      return DaqEvent.DESY_LINACS;
   }

   @Override
   public DOOCSChannelDescriptor[] toDescriptors(ChannelDescriptor[] descriptors) {
      DOOCSChannelDescriptor[] retVal = new DOOCSChannelDescriptor[descriptors.length];
      for (int i = 0; i < descriptors.length; i++) {
         retVal[i] = toDOOCSChannelDescriptor(descriptors[i]);
      }
      return retVal;
   }

   @Override
   public DOOCSChannelDescriptor[] toDescriptors(DAQChannel[] channels) {
      DOOCSChannelDescriptor[] descriptors = new DOOCSChannelDescriptor[channels.length];
		for (int i = 0; i < descriptors.length; i++) {
			ChannelDescriptor desc = channels[i].getDescriptor();
			descriptors[i] = toDOOCSChannelDescriptor(desc);
		}
      return descriptors;
   }

   /**
    * A DOOCS descriptor is returned as-is; any other kind is copied field by field into a new
    * chan_descr and keeps its validity flag.
    */
   private DOOCSChannelDescriptor toDOOCSChannelDescriptor(ChannelDescriptor desc) {
      if (desc == null) return null;
      if (desc instanceof DOOCSChannelDescriptor) return (DOOCSChannelDescriptor)desc;
      // Try to build DOOCS descriptor from other types
      chan_descr d = new chan_descr();
      d.daq_name = desc.getDAQName();
      d.units = desc.getUnits();
      d.responsible = desc.getResponsible();
      d.subsystem = desc.getSubsystem();
      d.prop_name = desc.getProperty();
      d.prop_desc = desc.getDescription();
      return new DOOCSChannelDescriptor(d, desc.isValid());
   }
   
	/**
	 * free + max - total is the heap still obtainable: unused space in the current heap plus room
	 * the heap may still grow by. Example: max 1000 MB, total 600 MB, free 100 MB gives 500/1000 =
	 * 0.5, so true; with total 1000 MB and free 100 MB it gives 0.1, so false.
	 */
	private boolean isEnoughMemory() {
		double max = Runtime.getRuntime().maxMemory();
		double free = Runtime.getRuntime().freeMemory();
		double total = Runtime.getRuntime().totalMemory();
		return ((free + max - total) / max) > 0.15;
	}

   @Override
   public String[] getFiles(long startTimeInMillis, long stopTimeInMillis, String linac, String experiment) throws DAQException {
      DAQeqData data = loadNamesAndFiles(startTimeInMillis, stopTimeInMillis, linac, experiment);
      return (String[]) data.get_file_list().toArray(new String[0]);
   }

	@Override
	public DOOCSChannelDescriptor[] getChannelDescriptors(long startTimeInMillis, long stopTimeInMillis,
			String linac, String experiment) throws DAQException {
		// Every descriptor built from the server's channel list is marked valid.
		DAQeqData data = loadNamesAndFiles(startTimeInMillis, stopTimeInMillis, linac, experiment);
		Vector<chan_descr> descriptions = data.get_chan_descriptions().chans;
		DOOCSChannelDescriptor[] containers = new DOOCSChannelDescriptor[descriptions.size()];
		for (int i = 0; i < containers.length; i++) {
			containers[i] = new DOOCSChannelDescriptor(descriptions.get(i), true);
		}
		return containers;
	}

   @Override
   public Map<DOOCSChannelDescriptor, DataContainerConcentrator> getData(long startTime, long stopTime, String linac,
         String experiment, DOOCSChannelDescriptor[] descriptors) throws DAQException {
      // The memory check comes first, so even an empty request fails when the heap is low.
      if (!isEnoughMemory()) {
         throw new NotEnoughMemoryException("There is not enough memory to complete the request.");
      }
      // No descriptors means no server request; the caller gets an empty map.
      if (descriptors == null || descriptors.length == 0) {
    	  return new HashMap<DOOCSChannelDescriptor, DataContainerConcentrator>();
      }
      Vector<chan_descr> descr = new Vector<chan_descr>();
      String[] channels = new String[descriptors.length];
      Map<String, DOOCSChannelDescriptor> dd = new HashMap<String, DOOCSChannelDescriptor>();
      // DAQ names are the join key between the reply and the descriptors; if a name appears twice,
      // the later descriptor wins and the channel gets one concentrator.
      for (int i = 0; i < descriptors.length; i++) {
          descr.add(descriptors[i].getSource());
          dd.put(descriptors[i].getDAQName(), descriptors[i]);
          channels[i] = descriptors[i].getDAQName();
      }
		if (descr != null && descr.size() == 0)
			descr = null;
		DAQeqData eqdata = new DAQeqData(channels, toDOOCSTime(startTime), toDOOCSTime(stopTime), experiment, "",
				descr, linac);
      
		eqdata.set_daq_server("TTF2.DAQ/DAQ.SERVER1/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER3/DAQ.DATA.SVR/"
				+ ":TTF2.DAQ/DAQ.SERVER5/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER7/DAQ.DATA.SVR/"
				+ ":TTF2.DAQ/DAQ.SERVER2/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER4/DAQ.DATA.SVR/"
				+ ":TTF2.DAQ/DAQ.SERVER6/DAQ.DATA.SVR/:TTF2.DAQ/DAQ.SERVER8/DAQ.DATA.SVR/");

		// The receiver must be started before polling, otherwise the status would never reach a
		// final value.
		eqdata.start_receiver();
      int status = waitUntilReady(eqdata);
      if (status != 0) {
         throw new DAQException("Could not load the data for channels " + Arrays.toString(channels) + " ("
               + statusToString(status) + ")", eqdata.get_reply(), experiment, status, startTime, stopTime);
      }
      // A concentrator is created for every requested channel before reading, so a channel with no
      // records still appears, and the map keeps request order.
      Map<DOOCSChannelDescriptor, DataContainerConcentrator> dataMap = new LinkedHashMap<DOOCSChannelDescriptor, DataContainerConcentrator>();
      for (String s : channels) {
         DOOCSChannelDescriptor desc = dd.get(s);
         if (desc == null) {
        	desc = new DOOCSChannelDescriptor(s, true);
         }
         dataMap.put(desc, new DataContainerConcentrator(desc));
      }

		// Slow or regular format is decided from the first entry of the first record only, and
		// that choice is applied to all records.
		Vector<EqDataCacheRecord> cache = eqdata.get_cache().cache;

		boolean isSlowData = false;
		if (cache.size() > 0 && cache.get(0).entry.size() > 0) {
			EqDataDtype edtpy = ((EqDataCacheEntry) cache.get(0).entry.get(0)).data;
			isSlowData = edtpy.data == null && edtpy.slblock != null;
		}

		if (isSlowData) {
			// Takes at most one slow block per record: the first entry that has one. total sums
			// their entry counts and sizes the merged arrays.
			ArrayList<ttf2_slow_data_block_2010> blocks = new ArrayList<ttf2_slow_data_block_2010>(
					eqdata.get_cache().GetNRecords());
			int total = 0;
			for (EqDataCacheRecord r : cache) {
				for (EqDataCacheEntry e : r.entry) {
					if (e.data.slblock != null) {
						blocks.add(e.data.slblock);
						total += EventUtil.ttf2_slow_block_get_n_entries(e.data.slblock);
						break;
					}
				}
			}

			DAQgetOptions opt = new DAQgetOptions();
			opt.access = 1032;
			DAQeqResult res = eqdata.get_monitor(opt);
			// timeup is in seconds and the time shift is in microseconds, so both become
			// milliseconds. Example: timeup 100 and shift 2000 µs give 100000 - 2 = 99998 ms. This
			// time, timelow and event number are shared by every slow container built below.
			long time = res.rec.time.timeup * 1000L - (long) (eqdata.get_time_shift_us() / 1000f);
			int tlow = res.rec.time.timelow;
			int stamp = res.rec.event_number;
			if (!blocks.isEmpty()) {
				// all blocks have the same list of channels
				int nchans = EventUtil.ttf2_slow_block_get_n_channels(blocks.get(0).header);
				// Channel names are read from the first block only and index the rows of data.
				String[] chans = new String[nchans];
				for (int j = 0; j < nchans; j++) {
					chans[j] = new String(
							EventUtil.ttf2_slow_block_get_name(blocks.get(0), j /* channel idx */));
				}

				int[] times = new int[total];
				int[] timeus = new int[total];
				int[] evid = new int[total];
				float[][] data = new float[nchans][total];

				int pos = 0;
				// Blocks are appended one after another, so pos advances by each block's entry
				// count and the arrays hold all samples in block order.
				for (ttf2_slow_data_block_2010 block : blocks) {
					int nn = EventUtil.ttf2_slow_block_get_n_entries(block);
					System.arraycopy(EventUtil.ttf2_slow_block_get_time_s(block), 0, times, pos, nn);
					System.arraycopy(EventUtil.ttf2_slow_block_get_time_us(block), 0, timeus, pos, nn);
					System.arraycopy(EventUtil.ttf2_slow_block_get_evid(block), 0, evid, pos, nn);

					for (int j = 0; j < nchans; j++) {
						// entries for the first block (channel) list
						System.arraycopy(
								EventUtil.ttf2_slow_block_get_data_pointer(block, j /* channel idx */),
								0, data[j], pos, nn);
					}
					pos += nn;
				}

				// Each channel's samples become one container with min, max, mean, std and rms
				// over the samples that were kept.
				for (int n = 0; n < nchans; n++) {
					double min = Double.MAX_VALUE;
					double max = -Double.MAX_VALUE;
					double rms = 0;
					double mean = 0;
					double std = 0;

					long prevTime = 0;
					PrimitiveListDouble x = new PrimitiveListDouble(total);
					PrimitiveListDouble y = new PrimitiveListDouble(total);

					int count = 0;
					for (int i = 0; i < total; i++) {
						// Seconds and microseconds combine to milliseconds: 10 s and 500000 µs
						// give 10500 ms, stored as x = 10.5 s. A sample is kept only if its time
						// is later than the last kept one, so repeated or earlier stamps are
						// dropped.
						long curTime = times[i] * 1000L + timeus[i] / 1000L;
						if (prevTime < curTime) {
							count++;
							prevTime = curTime;
							x.add(curTime / 1000.);
							y.add(data[n][i]);
							mean += data[n][i];
							rms += data[n][i] * data[n][i];
							min = Math.min(min, data[n][i]);
							max = Math.max(max, data[n][i]);
						}
					}

					// If no sample was kept, count is 0, so mean, rms and std become NaN and min
					// and max keep their starting extremes.
					mean /= count;
					rms = Math.sqrt(rms / count);

					// same entries as above: only strictly increasing time stamps
					prevTime = 0;
					// This second pass needs the finished mean, and it applies the same
					// strictly-increasing rule so that exactly the same samples are counted.
					for (int i = 0; i < total; i++) {
						long curTime = times[i] * 1000L + timeus[i] / 1000L;
						if (prevTime < curTime) {
							prevTime = curTime;
							std += (data[n][i] - mean) * (data[n][i] - mean);
						}
					}

					// Divides by count, not count - 1, giving the population standard deviation.
					std = Math.sqrt(std / count);

					// The container goes to the concentrator of the requested descriptor whose DAQ
					// name matches the block's channel name.
					DOOCSChannelDescriptor descriptor = dd.get(chans[n]);
					DataContainer container = new DataContainer(time, tlow, stamp, x.toArray(), y.toArray(), min, max,
							mean, std, rms);
					dataMap.get(descriptor).add(chans[n], container);
				}
			}
		} else {
			// Regular path: each entry is turned into one container per series and filed under the
			// entry's channel name.
			for (EqDataCacheRecord r : cache) {
				for (EqDataCacheEntry e : r.entry) {
					// Checked once per entry as well, because a single reply can hold many large
					// spectra.
					if (!isEnoughMemory()) {
						throw new NotEnoughMemoryException("There is not enough memory to complete the request.");
					}
					EqData data = e.data.data;
					if (data != null) {
						DataContainer container = null;
						int dtype = e.data.dtype;
						// An entry can hold several series; each one is extracted and named with
						// get_chan_name for that series index.
						int numberOfSeries = EventUtil.get_channel_number(dtype, data);
						DOOCSChannelDescriptor descriptor = dd.get(e.name);
						for (int i = 0; i < numberOfSeries; i++) {
							// For these device types extractDataAsIQ reads series 0 and 1 together
							// as one I/Q pair.
							if ((e.data.devtype == 11) || (e.data.devtype == 43))
								container = extractDataAsIQ(data, r.time.get_milli(), r.event_number,
										e.data.dtype, i);
							else
								container = extractDataAsRegular(data, r.time.get_milli(), r.event_number,
										e.data.dtype, i);
							// A null container (image payloads, unhandled types, later series of
							// an I/Q spectrum) adds nothing.
							if (container != null) {
								dataMap.get(descriptor).add(EventUtil.get_chan_name(dtype, i), container);
							}
						}
					} else {
						DOOCSChannelDescriptor descriptor = dd.get(e.name);
						// An entry without payload still adds an empty container with time 0 under
						// the series-0 name, so the record stays visible.
						DataContainer container = new DataContainer(0L, 0, EMPTY_ARRAY, EMPTY_ARRAY);
						dataMap.get(descriptor).add(EventUtil.get_chan_name(e.data.dtype, 0), container);
					}
				}
			}
		}
		return dataMap;
   }

	/**
	 * Builds x values for one series and uses the payload samples as y values. Returns null for a
	 * null payload, for the image type and for any type not handled here.
	 */
	private DataContainer extractDataAsRegular(EqData data, long timestamp, int systemStamp, int dtype, int series)
			throws NotEnoughMemoryException {
		if (data == null) {
			return null;
		}
		if (data.type() == 1013) {
			dTS_SPECTRUM sp = data.get_ts_spectrum(series);
			// The y array is taken over and detached from the payload object, so it is not copied.
			float temp[] = sp.sp.d_spect_array;
			sp.sp.d_spect_array = null;
			float xVal[] = new float[temp.length];
			// Free heap is re-checked every 500 samples. x = s_start + i * s_inc; with s_start 0
			// and s_inc 0.5, x[3] is 1.5.
			for (int i = 0; i < xVal.length; i++) {
				if (i % 500 == 0 && !isEnoughMemory()) {
					throw new NotEnoughMemoryException("There is not enough memory to complete the request.");
				}
				xVal[i] = sp.sp.s_start + i * sp.sp.s_inc;
			}
			return new DataContainer(timestamp, systemStamp, xVal, temp);
		} else if (data.type() == 1015) {
			dGSPECTRUM sp = data.get_ts_gspectrum(series).val;
			float temp[] = sp.d_gspect_array;
			sp.d_gspect_array = null;
			float xVal[] = new float[temp.length];
			if (sp.groups <= 1)
				for (int i = 0; i < xVal.length; i++) {
					if (i % 500 == 0 && !isEnoughMemory()) {
						throw new NotEnoughMemoryException("There is not enough memory to complete the request.");
					}
					xVal[i] = sp.s_start + i * sp.s_inc;
				}
			else
				for (int i = 0; i < xVal.length; i++) {
					if (i % 500 == 0 && !isEnoughMemory()) {
						throw new NotEnoughMemoryException("There is not enough memory to complete the request.");
					}
					// Groups are spaced group_size + group_inc - 1 steps apart. Example:
					// group_size 4, group_inc 2, s_start 0, s_inc 1 gives x 0..3 for the first
					// group, then i = 4 gives 5 and i = 5 gives 6.
					int which_group = i / sp.group_size;
					xVal[i] = sp.s_start
							+ ((sp.group_inc + sp.group_size - 1.0f) * which_group + (i - sp.group_size * which_group))
									* sp.s_inc;
				}
			return new DataContainer(timestamp, systemStamp, xVal, temp);
		} else if (data.type() == 103) {
			// Gives a single point. x is the series index, except for dtype 1, where it is the
			// payload time times 1000. The container time comes from the string's own time stamp,
			// not from the record.
			dUSTR ustr = data.get_ustr(series);
			float[] xVal;
			if (dtype != 1) {
				xVal = new float[] { series };
			} else {
				xVal = new float[] { data.get_time() * 1000L };
			}
			float[] yVal = new float[] { ustr.f1_data };
			return new DataContainer(ustr.tm.value * 1000L, systemStamp, xVal, yVal);
		} else if (data.type() == 22) {
			dIMH imhdr = data.get_image_header();
			// The pixel count is the byte length divided by bytes per pixel.
			int length = imhdr.length / imhdr.bpp;
			float[] xVal = new float[length];
			float[] yVal = new float[length];
			for (int i = 0; i < length; i++) {
				if (i % 500 == 0 && !isEnoughMemory()) {
					throw new NotEnoughMemoryException("There is not enough memory to complete the request.");
				}
				xVal[i] = i - ((float) i / imhdr.aoi_width * imhdr.aoi_width);
				yVal[i] = (float) i / imhdr.aoi_width;
			}
			// image data has no container yet, so nothing is returned
		}
		// A null result makes getData skip the series.
		return null;
	}

	private DataContainer extractDataAsIQ(EqData data, long timestamp, int systemStamp, int dtype, int series)
			throws NotEnoughMemoryException {
		if (data == null) {
			return null;
		}
		if (series > 0 && (data.type() == eq_rpc.DATA_A_TS_SPECTRUM || data.type() == eq_rpc.DATA_A_TS_GSPECTRUM)) {
			return null;
		}
		if (data.type() == 1013) {
			dTS_SPECTRUM iv = data.get_ts_spectrum(0);
			dTS_SPECTRUM qv = data.get_ts_spectrum(1);
			float tempi[] = iv.sp.d_spect_array;
			float tempq[] = qv.sp.d_spect_array;
			iv.sp.d_spect_array = null;
			qv.sp.d_spect_array = null;
			float xVal[] = new float[tempi.length];
			for (int i = 0; i < xVal.length; i++) {
				if (i % 500 == 0 && !isEnoughMemory()) {
					throw new NotEnoughMemoryException("There is not enough memory to complete the request.");
				}
				xVal[i] = iv.sp.s_start + i * iv.sp.s_inc;
			}
			return new DataContainer(timestamp, systemStamp, xVal, tempi, tempq);
		} else if (data.type() == 1015) {
			dGSPECTRUM spi = data.get_ts_gspectrum(0).val;
			dGSPECTRUM spq = data.get_ts_gspectrum(1).val;
			float tempi[] = spi.d_gspect_array;
			float tempq[] = spq.d_gspect_array;
			spi.d_gspect_array = null;
			spq.d_gspect_array = null;
			float xVal[] = new float[tempi.length];
			if (spi.groups <= 1)
				for (int i = 0; i < xVal.length; i++) {
					if (i % 500 == 0 && !isEnoughMemory()) {
						throw new NotEnoughMemoryException("There is not enough memory to complete the request.");
					}
					xVal[i] = spi.s_start + i * spi.s_inc;
				}
			else
				for (int i = 0; i < xVal.length; i++) {
					if (i % 500 == 0 && !isEnoughMemory()) {
						throw new NotEnoughMemoryException("There is not enough memory to complete the request.");
					}
					int which_group = i / spi.group_size;
					xVal[i] = spi.s_start
							+ ((spi.group_inc + spi.group_size - 1.0f) * which_group
									+ (i - spi.group_size * which_group)) * spi.s_inc;
				}
			return new DataContainer(timestamp, systemStamp, xVal, tempi, tempq);
		}
		// Types that are not spectra are handled one series at a time, like any other device.
		return extractDataAsRegular(data, timestamp, systemStamp, dtype, series);
	}

	/**
	 * Passing null as the channel list asks for every channel and file in the interval. A failed
	 * reply throws before the cache fields are set, so only successful replies are reused.
	 */
	private DAQeqData loadNamesAndFiles(long startTime, long stopTime, String linac, String experiment)
			throws DAQException {
		if (startTime == lastStartTime && stopTime == lastStopTime && experiment.equals(lastExperiment) && linac.equals(lastLinac)) {
			return lastData;
		}
		DAQeqData eqdata = new DAQeqData(null, toDOOCSTime(startTime), toDOOCSTime(stopTime), experiment, "", null, linac);
      // ALGORITHM: Request ALL channel names and files over a time interval
       eqdata.set_daq_server(
    		"TTF2.DAQ/DAQ.SERVER1/DAQ.DATA.SVR/"+":"+
    		"TTF2.DAQ/DAQ.SERVER3/DAQ.DATA.SVR/"+":"+
    		"TTF2.DAQ/DAQ.SERVER5/DAQ.DATA.SVR/"+":"+
    		"TTF2.DAQ/DAQ.SERVER7/DAQ.DATA.SVR/"+":"+
    		"TTF2.DAQ/DAQ.SERVER2/DAQ.DATA.SVR/"+":"+
    		"TTF2.DAQ/DAQ.SERVER4/DAQ.DATA.SVR/"+":"+
    		"TTF2.DAQ/DAQ.SERVER6/DAQ.DATA.SVR/"+":"+
    		"TTF2.DAQ/DAQ.SERVER8/DAQ.DATA.SVR/"
        	);
      eqdata.start_receiver();
      int status = waitUntilReady(eqdata);
      if (status != 0) {
         throw new DAQException("Could not load the channel names for the selected time range (" + statusToString(status)
               + ").", eqdata.get_reply(), experiment, status, startTime, stopTime);
      }
      lastData = eqdata;
      lastStartTime = startTime;
      lastStopTime = stopTime;
      lastExperiment = experiment;
      lastLinac = linac;
      return eqdata;
   }
   
   /**
    * Polls every 10 ms, with no time limit, until the status is 0, 3, 4, 5 or 6. Idle, Progress
    * and any other code keep it waiting.
    */
   private static int waitUntilReady(DAQeqData eqdata) {
      int status = eqdata.status();
      // wait until OK, Error, Unknown, Bad Reply or Connect Error
      while (!(status == 0 || 
            status == 3 || 
            status == 4 ||
            status == 6 ||
				status == 5)) {
         try {
            Thread.sleep(10L);
            status = eqdata.status();
         } catch (InterruptedException e) {
				// Restores the interrupt flag and returns the current status, which is never 0
				// here, so the caller raises a DAQException.
				Thread.currentThread().interrupt();
				return status;
         }
      }
      return status;
   }

   /**
    * Maps status codes to the texts used in DAQException messages; codes without a name get
    * "Status Unknown".
    */
   private static String statusToString(int status) {
      switch (status) {
      case 6:
         return "Bad Reply";
      case 5:
          return "Connect Error";
      case 3:
         return "Error";
      case 1:
         return "Idle";
      case 0:
         return "OK";
      case 2:
         return "Progress";
      case 4:
         return "Unknown";
      default:
         return "Status Unknown";
      }
   }

   /**
    * Integer division drops the milliseconds, so 1999 ms becomes 1 s.
    */
   private static int toDOOCSTime(long timeInMillis) {
      return (int) (timeInMillis / 1000L);
   }
}
