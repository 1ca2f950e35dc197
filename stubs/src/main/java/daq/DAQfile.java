/*
 * Stands in for the outside DAQ client library (package daq), written from the callers in de.pellerio.tine.apps.daq:
 * it reads the DAQ archive from plain files (stubs/daq, see DAQeqData) instead of asking the DAQ servers.
 */
package daq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dTS_GSPECTRUM;
import ttf.doocs.clnt.dTS_SPECTRUM;
import ttf.doocs.clnt.time_t;

/**
 * One file of the DAQ archive. Lines (words separated by blanks, '#' starts a comment line):
 * <pre>
 * timeshift US                                   time shift of the DAQ clock in microseconds
 * channel NAME DTYPE DEVTYPE | units | subsystem | responsible | property | description
 * event SEC USEC EVID                            starts the data of one event
 * value NAME V                                   one series of a DTYPE 1 or 5 channel in this event
 * spectrum NAME START INC STATUS V1 V2 ...       one series of a DTYPE 2 or 4 (I, then Q) channel
 * gspectrum NAME START INC GROUPS SIZE GROUPINC V1 V2 ...   one series of a DTYPE 3 channel
 * block                                          starts a block of slow data
 * slow SEC USEC EVID V1 V2 ...                   one entry: a value per DTYPE 0 channel, in the order of their channel lines
 * </pre>
 */
final class DAQfile {
	/** A channel line. */
	static final class Channel {
		chan_descr descr = new chan_descr();
		int dtype;
		int devtype;
	}

	/** The data of one event, by channel. */
	static final class Event {
		int sec, usec, evid;
		final Map<String, EqDataDtype> data = new LinkedHashMap<String, EqDataDtype>();
	}

	/** One entry of a slow block. */
	static final class Slow {
		int sec, usec, evid;
		float[] values;
	}

	final String path;
	final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	/** the slow channels, in the order of the values of a slow line */
	final List<String> slowNames = new ArrayList<String>();
	final List<Event> events = new ArrayList<Event>();
	final List<List<Slow>> blocks = new ArrayList<List<Slow>>();
	long timeShiftUs;
	/** first and last second of the data */
	int first = Integer.MAX_VALUE, last = Integer.MIN_VALUE;

	private DAQfile(String path) {
		this.path = path;
	}

	boolean overlaps(int start, int stop) {
		return first <= stop && last >= start;
	}

	/** Reads a file; a line that does not fit the format throws IllegalArgumentException naming it. */
	static DAQfile read(File file) throws IOException {
		DAQfile f = new DAQfile(file.getPath());
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			int n = 0;
			for (String line; (line = r.readLine()) != null;) {
				n++;
				String l = line.trim();
				if (l.isEmpty() || l.startsWith("#")) continue;
				try {
					f.parse(l);
				} catch (RuntimeException e) {
					throw new IllegalArgumentException(file.getPath() + ":" + n + ": " + e.getMessage(), e);
				}
			}
		}
		return f;
	}

	private void parse(String l) {
		String[] w = l.split("\\s+");
		Event e = events.isEmpty() ? null : events.get(events.size() - 1);
		switch (w[0]) {
		case "timeshift":
			timeShiftUs = Long.parseLong(w[1]);
			break;
		case "channel":
			String[] parts = l.split("\\|", -1);
			String[] head = parts[0].trim().split("\\s+");
			Channel c = new Channel();
			c.descr.daq_name = head[1];
			c.dtype = Integer.parseInt(head[2]);
			c.devtype = Integer.parseInt(head[3]);
			c.descr.units = field(parts, 1);
			c.descr.subsystem = field(parts, 2);
			c.descr.responsible = field(parts, 3);
			c.descr.prop_name = field(parts, 4);
			c.descr.prop_desc = field(parts, 5);
			channels.put(c.descr.daq_name, c);
			if (c.dtype == 0) slowNames.add(c.descr.daq_name);
			break;
		case "event":
			e = new Event();
			e.sec = Integer.parseInt(w[1]);
			e.usec = Integer.parseInt(w[2]);
			e.evid = Integer.parseInt(w[3]);
			events.add(e);
			span(e.sec);
			break;
		case "value": {
			EqData d = entry(e, w[1], 1, 5);
			d.set(e.evid, Float.parseFloat(w[2]), 0f, new time_t(e.sec), w[1], d.array_length());
			break;
		}
		case "spectrum": {
			EqData d = entry(e, w[1], 2, 4);
			dTS_SPECTRUM t = new dTS_SPECTRUM();
			t.sp.tm = new time_t(e.sec);
			t.sp.s_start = Float.parseFloat(w[2]);
			t.sp.s_inc = Float.parseFloat(w[3]);
			t.sp.status = Integer.parseInt(w[4]);
			t.sp.d_spect_array = values(w, 5);
			d.set(t, d.array_length());
			break;
		}
		case "gspectrum": {
			EqData d = entry(e, w[1], 3, 3);
			dTS_GSPECTRUM t = new dTS_GSPECTRUM();
			t.val.tm = new time_t(e.sec);
			t.val.s_start = Float.parseFloat(w[2]);
			t.val.s_inc = Float.parseFloat(w[3]);
			t.val.groups = Integer.parseInt(w[4]);
			t.val.group_size = Integer.parseInt(w[5]);
			t.val.group_inc = Float.parseFloat(w[6]);
			t.val.d_gspect_array = values(w, 7);
			d.set(t, d.array_length());
			break;
		}
		case "block":
			blocks.add(new ArrayList<Slow>());
			break;
		case "slow":
			if (w.length != 4 + slowNames.size())
				throw new IllegalArgumentException("a slow line needs " + slowNames.size() + " values");
			if (blocks.isEmpty()) blocks.add(new ArrayList<Slow>());
			Slow s = new Slow();
			s.sec = Integer.parseInt(w[1]);
			s.usec = Integer.parseInt(w[2]);
			s.evid = Integer.parseInt(w[3]);
			s.values = values(w, 4);
			blocks.get(blocks.size() - 1).add(s);
			span(s.sec);
			break;
		default:
			throw new IllegalArgumentException("unknown line " + w[0]);
		}
	}

	private void span(int sec) {
		first = Math.min(first, sec);
		last = Math.max(last, sec);
	}

	/** the EqData of a channel in an event, made on its first series */
	private EqData entry(Event e, String name, int dtype, int dtype2) {
		if (e == null) throw new IllegalArgumentException("data before the first event line");
		Channel c = channels.get(name);
		if (c == null || (c.dtype != dtype && c.dtype != dtype2))
			throw new IllegalArgumentException(name + " has no channel line of dtype " + dtype);
		EqDataDtype d = e.data.get(name);
		if (d == null) {
			d = new EqDataDtype();
			d.data = new EqData();
			d.data.set_time(e.sec);
			d.dtype = c.dtype;
			d.devtype = c.devtype;
			e.data.put(name, d);
		}
		return d.data;
	}

	private static String field(String[] parts, int i) {
		return i < parts.length ? parts[i].trim() : "";
	}

	private static float[] values(String[] w, int from) {
		float[] v = new float[w.length - from];
		for (int i = 0; i < v.length; i++)
			v[i] = Float.parseFloat(w[from + i]);
		return v;
	}
}
