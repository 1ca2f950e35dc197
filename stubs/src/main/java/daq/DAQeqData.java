/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A request to the DAQ archive for a time range (whole seconds, both ends included), an experiment
 * and a linac: without channels it lists the channels and files of the range, with channels it
 * reads their data. start_receiver() runs the request in the background; status() tells when it
 * is done.
 * <p>
 * The archive is a folder (the directory given to the constructor, else the system property
 * daq.data, else the environment variable DAQ_DATA, else stubs/daq) with a folder per linac
 * and in it a folder per experiment holding the DAQ files (*.daq, format in DAQfile). A file
 * belongs to the range when its data does; an event or slow entry when its second lies in it.
 */
public class DAQeqData {
	public static final int OK = 0;
	public static final int IDLE = 1;
	public static final int PROGRESS = 2;
	public static final int ERROR = 3;
	public static final int UNKNOWN = 4;
	public static final int CONNECT_ERROR = 5;
	public static final int BAD_REPLY = 6;

	private final String[] channels;
	private final int start;
	private final int stop;
	private final String experiment;
	private final String directory;
	private final String linac;
	private String servers = "";
	private volatile int status = IDLE;
	private volatile String reply = "";
	private final Vector<String> files = new Vector<String>();
	private final chan_descr_list descriptions = new chan_descr_list();
	private final EqDataCache cache = new EqDataCache();
	private long timeShiftUs;

	public DAQeqData(String[] channels, int start, int stop, String experiment, String directory,
			Vector<chan_descr> descriptions, String linac) {
		this.channels = channels;
		this.start = start;
		this.stop = stop;
		this.experiment = experiment;
		this.directory = directory;
		this.linac = linac;
		if (descriptions != null) this.descriptions.chans.addAll(descriptions);
	}

	/** the servers to ask, separated by ':' */
	public void set_daq_server(String servers) {
		this.servers = servers == null ? "" : servers;
	}

	public void start_receiver() {
		status = PROGRESS;
		Thread t = new Thread(this::receive, "DAQ receiver");
		t.setDaemon(true);
		t.start();
	}

	public int status() {
		return status;
	}

	/** what the archive answered: a summary, or why the request failed */
	public String get_reply() {
		return reply;
	}

	public Vector<String> get_file_list() {
		return files;
	}

	public chan_descr_list get_chan_descriptions() {
		return descriptions;
	}

	public EqDataCache get_cache() {
		return cache;
	}

	/** the record at the read position, the first of the reply (an empty one when there is none) */
	public DAQeqResult get_monitor(DAQgetOptions options) {
		DAQeqResult r = new DAQeqResult();
		if (!cache.cache.isEmpty()) r.rec = cache.cache.get(0);
		return r;
	}

	public long get_time_shift_us() {
		return timeShiftUs;
	}

	static File archive(String directory) {
		if (directory != null && !directory.isEmpty()) return new File(directory);
		String dir = System.getProperty("daq.data", System.getenv("DAQ_DATA"));
		return new File(dir != null ? dir : "stubs/daq");
	}

	private void finish(String text, int code) {
		reply = text;
		status = code;
	}

	private void receive() {
		try {
			String[] svr = servers.trim().isEmpty() ? new String[0] : servers.split(":");
			File root = archive(directory);
			if (svr.length == 0) {
				finish("no DAQ server given", CONNECT_ERROR);
				return;
			}
			if (!root.isDirectory()) {
				finish("cannot reach the DAQ archive of " + svr[0] + ": no folder " + root.getAbsolutePath(), CONNECT_ERROR);
				return;
			}
			File[] list = new File(new File(root, linac), experiment).listFiles((d, n) -> n.endsWith(".daq"));
			List<DAQfile> chosen = new ArrayList<DAQfile>();
			if (list != null) {
				Arrays.sort(list);
				for (File f : list) {
					DAQfile df = DAQfile.read(f);
					if (df.overlaps(start, stop)) chosen.add(df);
				}
			}
			chosen.sort(Comparator.comparingInt(f -> f.first));
			if (chosen.isEmpty()) {
				finish("no DAQ files of " + linac + "/" + experiment + " from " + new Date(start * 1000L) + " to "
						+ new Date(stop * 1000L), ERROR);
				return;
			}
			timeShiftUs = chosen.get(0).timeShiftUs;
			for (DAQfile f : chosen)
				files.add(f.path);
			if (channels == null) {
				Set<String> seen = new LinkedHashSet<String>();
				for (DAQfile f : chosen)
					for (DAQfile.Channel c : f.channels.values())
						if (seen.add(c.descr.daq_name)) descriptions.chans.add(c.descr);
				finish(descriptions.chans.size() + " channels in " + files.size() + " files", OK);
				return;
			}
			select(chosen);
			if (cache.cache.isEmpty()) finish("no data of " + Arrays.toString(channels) + " in " + files, ERROR);
			else finish(cache.GetNRecords() + " records from " + files.size() + " files", OK);
		} catch (IllegalArgumentException e) {
			finish("bad DAQ file " + e.getMessage(), BAD_REPLY);
		} catch (IOException e) {
			finish("cannot read the DAQ archive: " + e.getMessage(), CONNECT_ERROR);
		} catch (RuntimeException e) {
			finish(e.toString(), UNKNOWN);
		}
	}

	private boolean inRange(int sec) {
		return sec >= start && sec <= stop;
	}

	/** the records of the wanted channels in the range: one per event, one per slow block */
	private void select(List<DAQfile> chosen) {
		Set<String> wanted = new LinkedHashSet<String>(Arrays.asList(channels));
		List<String> slow = new ArrayList<String>();
		for (String name : wanted)
			for (DAQfile f : chosen)
				if (f.slowNames.contains(name)) {
					slow.add(name);
					break;
				}
		byte[][] names = new byte[slow.size()][];
		for (int c = 0; c < names.length; c++)
			names[c] = slow.get(c).getBytes();
		List<EqDataCacheRecord> records = new ArrayList<EqDataCacheRecord>();
		for (DAQfile f : chosen) {
			for (DAQfile.Event e : f.events) {
				if (!inRange(e.sec)) continue;
				EqDataCacheRecord r = record(e.sec, e.usec, e.evid);
				for (Map.Entry<String, EqDataDtype> d : e.data.entrySet())
					if (wanted.contains(d.getKey())) r.entry.add(entry(d.getKey(), d.getValue()));
				if (!r.entry.isEmpty()) records.add(r);
			}
			if (slow.isEmpty()) continue;
			int[] index = new int[slow.size()];
			for (int c = 0; c < index.length; c++)
				index[c] = f.slowNames.indexOf(slow.get(c));
			for (List<DAQfile.Slow> b : f.blocks) {
				List<DAQfile.Slow> in = new ArrayList<DAQfile.Slow>();
				for (DAQfile.Slow s : b)
					if (inRange(s.sec)) in.add(s);
				if (in.isEmpty()) continue;
				int n = in.size();
				int[] sec = new int[n], usec = new int[n], evid = new int[n];
				float[][] data = new float[index.length][n];
				for (int k = 0; k < n; k++) {
					DAQfile.Slow s = in.get(k);
					sec[k] = s.sec;
					usec[k] = s.usec;
					evid[k] = s.evid;
					for (int c = 0; c < index.length; c++)
						data[c][k] = index[c] < 0 ? Float.NaN : s.values[index[c]];
				}
				EqDataDtype d = new EqDataDtype();
				d.slblock = new ttf2_slow_data_block_2010(new ttf2_slow_data_block_2010.Header(names), sec, usec, evid, data);
				EqDataCacheRecord r = record(sec[0], usec[0], evid[0]);
				r.entry.add(entry(slow.get(0), d));
				records.add(r);
			}
		}
		records.sort(Comparator.comparingLong(r -> r.time.get_milli()));
		cache.cache.addAll(records);
	}

	private static EqDataCacheRecord record(int sec, int usec, int evid) {
		EqDataCacheRecord r = new EqDataCacheRecord();
		r.time.timeup = sec;
		r.time.timelow = usec;
		r.event_number = evid;
		return r;
	}

	private static EqDataCacheEntry entry(String name, EqDataDtype data) {
		EqDataCacheEntry e = new EqDataCacheEntry();
		e.name = name;
		e.data = data;
		return e;
	}
}
