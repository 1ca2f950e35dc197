/*
 * Stand-in for the control system's history services (not for outside code): the local
 * histories of the stand-in's servers, the central archive of each context and the operation
 * history (declared states, procedures, corrections), recorded from the values the stand-in
 * serves and from what clients write.
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.AvailCor;
import de.pellerio.tine.histUtils.ServiceRecords;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.server.TFilterStruct;
import de.pellerio.tine.server.histories.THistoryRecordStruct;
import de.pellerio.tine.types.HISTORY;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A history record samples one property of one device (every archive rate) and keeps a point
 * when the value moved by more than its tolerance (percent of the last value or absolute, the
 * larger; no tolerance: any change), when the heartbeat has passed since the last point, and
 * while the server's history filters hold. It keeps at most depth points. Local histories are
 * read at the server (property decorated ".HIST"), the central archive by keyword.
 */
final class HistoryService
{
	static final class Point
	{
		final double time;
		final int stamp;
		final String value;

		Point(double time, int stamp, String value)
		{
			this.time = time;
			this.stamp = stamp;
			this.value = value;
		}
	}

	static final class Record
	{
		final StandInData.Server server;
		final String device;
		final StandInData.Prop prop;
		String keyword, subsystem = "", description = "";
		int archiveRate = 1000, depth = 10000, heartbeat = 60;
		float percent, absolute;
		final ArrayDeque<Point> points = new ArrayDeque<Point>();
		long lastSample, lastStored;
		int stamp;

		Record(StandInData.Server server, String device, StandInData.Prop prop)
		{
			this.server = server;
			this.device = device;
			this.prop = prop;
		}

		synchronized List<Point> copy() { return new ArrayList<Point>(points); }
	}

	private final Services svc;
	private final StandInServer srv;
	private final List<Record> records = new CopyOnWriteArrayList<Record>();
	/** filters (16 slots) by "CTX/SERVER" */
	private final Map<String, String[]> filters = new ConcurrentHashMap<String, String[]>();
	/** annotations per context: {time, active, property, text} */
	private final Map<String, List<String[]>> annotations = new ConcurrentHashMap<String, List<String[]>>();

	HistoryService(Services svc, List<String[]> lines)
	{
		this.svc = svc;
		this.srv = svc.srv;
		for (String[] l : lines)
		{
			if (l[0].equals("history"))
			{
				StandInData.Server s = srv.data.server(l[1], l[2]);
				StandInData.Prop p = s == null ? null : s.prop(l[3]);
				if (p == null)
				{
					Services.skip(l, "no such server or property");
					continue;
				}
				for (String d : devices(s))
				{
					Record r = new Record(s, d, p);
					r.archiveRate = Integer.parseInt(l[4]);
					r.depth = Integer.parseInt(l[5]);
					r.heartbeat = Integer.parseInt(l[6]);
					r.percent = Float.parseFloat(l[7]);
					r.absolute = Float.parseFloat(l[8]);
					records.add(r);
				}
			}
			else if (l[0].equals("archive"))
			{
				StandInData.Server s = srv.data.server(l[1], l[3]);
				StandInData.Prop p = s == null ? null : s.prop(l[4]);
				if (p == null)
				{
					Services.skip(l, "no such server or property");
					continue;
				}
				for (String d : devices(s))
				{
					Record r = new Record(s, d, p);
					r.keyword = l[2];
					r.subsystem = l[5];
					r.description = l[6];
					records.add(r);
				}
			}
		}
	}

	private static List<String> devices(StandInData.Server s)
	{
		return s.devices.isEmpty() ? Collections.singletonList("") : s.devices;
	}

	// ------------------------------------------------------------------ recording

	void record(long now)
	{
		for (Record r : records)
		{
			if (now - r.lastSample < r.archiveRate) continue;
			r.lastSample = now;
			String v;
			try
			{
				v = StandInServer.text(srv.generate(r.server, r.device, r.prop, null));
			}
			catch (RuntimeException e)
			{
				continue;
			}
			synchronized (r)
			{
				Point last = r.points.peekLast();
				boolean store = last == null || now - r.lastStored >= r.heartbeat * 1000L || moved(last.value, v, r.percent, r.absolute);
				if (!store || !filtersHold(r.server)) continue;
				r.points.add(new Point(now / 1000.0, ++r.stamp, v));
				r.lastStored = now;
				while (r.points.size() > r.depth) r.points.poll();
			}
		}
	}

	/** Whether a value moved beyond the tolerance (texts: whether they differ). */
	static boolean moved(String old, String now, float percent, float absolute)
	{
		try
		{
			double a = Double.parseDouble(old.split("[;,]")[0]), b = Double.parseDouble(now.split("[;,]")[0]);
			if (percent == 0 && absolute == 0) return !old.equals(now);
			return Math.abs(b - a) > Math.max(absolute, Math.abs(a) * percent / 100.0);
		}
		catch (NumberFormatException e)
		{
			return !old.equals(now);
		}
	}

	private static final Pattern FILTER = Pattern.compile("\\s*/([^/]+)/([^/]+)/([^\\[]*)\\[([^\\]]+)\\]\\s*(==|!=|<=|>=|<|>)\\s*(\\S+)\\s*");

	/** Whether all filters of the server hold ("/ctx/server/device[property] op value"). */
	private boolean filtersHold(StandInData.Server s)
	{
		String[] f = filters.get((s.context + "/" + s.name).toUpperCase());
		if (f == null) return true;
		for (String x : f) if (x != null && !x.isEmpty() && !holds(x)) return false;
		return true;
	}

	boolean holds(String filter)
	{
		Matcher m = FILTER.matcher(filter);
		if (!m.matches()) return true;
		StandInData.Server s = srv.data.server(m.group(1), m.group(2));
		StandInData.Prop p = s == null ? null : s.prop(m.group(4));
		String d = s == null ? null : s.device(m.group(3));
		if (p == null || d == null) return true;
		double v, w = Double.parseDouble(m.group(6));
		try
		{
			v = Double.parseDouble(StandInServer.text(srv.generate(s, d, p, null)).split("[;,]")[0]);
		}
		catch (RuntimeException e)
		{
			return true;
		}
		switch (m.group(5))
		{
			case "==": return v == w;
			case "!=": return v != w;
			case "<": return v < w;
			case ">": return v > w;
			case "<=": return v <= w;
			default: return v >= w;
		}
	}

	/** The points of a record in [start, stop]: every sample-th; max > 0 the first max, max < 0 the last -max. */
	static List<Point> select(Record r, double start, double stop, int sample, int max)
	{
		List<Point> l = new ArrayList<Point>();
		int i = 0;
		for (Point p : r.copy())
			if (p.time >= start && p.time <= stop && (sample <= 1 || i++ % sample == 0)) l.add(p);
		if (max > 0 && l.size() > max) return l.subList(0, max);
		if (max < 0 && l.size() > -max) return l.subList(l.size() + max, l.size());
		return l;
	}

	private static TDataType rows(List<Point> pts, int index)
	{
		List<String> l = new ArrayList<String>();
		for (Point p : pts)
		{
			String v = p.value;
			String[] e = v.split(";");
			if (index > 0 && index < e.length) v = e[index];
			l.add(p.time + "\t" + p.stamp + "\t" + v);
		}
		return StockProperties.rows(l);
	}

	private Record local(StandInData.Server s, String dev, String prop)
	{
		for (Record r : records)
			if (r.keyword == null && r.server == s && r.device.equalsIgnoreCase(dev) && r.prop.name.equalsIgnoreCase(prop)) return r;
		return null;
	}

	private List<Record> keyword(String ctx, String keyword)
	{
		List<Record> l = new ArrayList<Record>();
		for (Record r : records)
			if (r.keyword != null && r.server.context.equalsIgnoreCase(ctx) && (keyword == null || r.keyword.equalsIgnoreCase(keyword))) l.add(r);
		return l;
	}

	private static double[] numbers(TDataType in, int n)
	{
		double[] d = new double[n];
		if (in == null) return d;
		String[] c = in.getFormat() == 4 ? in.toString().trim().split("\t") : StandInServer.text(in).split("[;,]");
		for (int i = 0; i < n && i < c.length; i++) d[i] = Double.parseDouble(c[i].trim());
		return d;
	}

	// ------------------------------------------------------------------ stock properties of every server

	void stock(Map<String, StandInServer.Handler> st)
	{
		StandInServer.Handler hist = r -> {
			String prp = r.wire.property, u = prp.toUpperCase();
			String base = prp.substring(0, prp.length() - (u.endsWith("._HIST") ? 6 : 5));
			Record rec = local(r.server, r.device, base);
			// "#0" of a scalar number property: the array over the server's devices (as a live read there)
			if (r.server.prop(base) != null && srv.channels(r.wire.device, r.server, r.server.prop(base)) > 1)
			{
				List<Record> l = new ArrayList<Record>();
				for (String d : r.server.devices)
				{
					Record x = local(r.server, d, base);
					if (x != null) l.add(x);
				}
				if (l.size() == r.server.devices.size()) rec = channels(l);
			}
			if (rec == null)
				throw new StandInServer.Failure(TErrorList.illegal_property, r.server.prop(base) == null ? "no property " + base + " at " + r.server.fullName()
						: "no local history of " + base + " at " + r.server.fullName() + "/" + r.device);
			boolean text = r.input != null && r.input.getFormat() == 4;
			double[] in = numbers(r.input, 4);
			double stop = r.input == null ? System.currentTimeMillis() / 1000.0 : in[1];
			int max = text ? (int) in[3] : r.wire.outSize;
			List<Point> pts = select(rec, in[0], stop, 0, max);
			if (r.wire.outFormat != 38) return rows(pts, text ? (int) in[2] : 0);
			HISTORY[] h = new HISTORY[pts.size()];
			for (int i = 0; i < h.length; i++)
			{
				TDataType v = StandInServer.nativeValue(rec.prop, pts.get(i).value);
				v.setDataStamps(Math.round(pts.get(i).time * 1000), pts.get(i).stamp, 0);
				h[i] = new HISTORY(v);
			}
			return new TDataType(h);
		};
		st.put(".HIST", hist);
		st.put("._HIST", hist);
		st.put("HSTPROPS", r -> {
			Set<String> l = new LinkedHashSet<String>();
			for (Record x : records)
				if (x.keyword == null && x.server == r.server && (Services.in(r).isEmpty() || x.device.equalsIgnoreCase(Services.in(r)))) l.add(x.prop.name);
			return StockProperties.rows(new ArrayList<String>(l));
		});
		st.put("HSTRECORD", r -> {
			Record x = local(r.server, r.device, Services.in(r));
			if (x == null) throw new StandInServer.Failure(TErrorList.illegal_property, "no local history of " + Services.in(r));
			return new TDataType(ServiceRecords.toRow(new THistoryRecordStruct(x.prop.name, x.prop.size, x.prop.format, x.archiveRate, x.archiveRate,
					x.depth, x.depth, x.heartbeat, x.percent, x.absolute)) + "\n");
		});
		// input: a THistoryRecordStruct row (property, size, format, polling, archive rate, depths, heartbeat, tolerances)
		st.put("HSTADD", r -> {
			String[] c = Services.in(r).split("\t", -1);
			StandInData.Prop p = r.server.prop(c[0]);
			if (p == null) throw new StandInServer.Failure(TErrorList.illegal_property, "no property " + c[0] + " at " + r.server.fullName());
			Record x = local(r.server, r.device, c[0]);
			if (x == null) records.add(x = new Record(r.server, r.device, p));
			x.archiveRate = Math.max(100, Integer.parseInt(c[4]));
			x.depth = Math.max(1, Integer.parseInt(c[5]));
			x.heartbeat = Integer.parseInt(c[7]);
			x.percent = Float.parseFloat(c[8]);
			x.absolute = Float.parseFloat(c[9]);
			srv.log(r.server.context + "/" + r.server.name, r.wire.user + " added " + r.device + "[" + p.name + "] to the local history");
			return null;
		});
		// history filters: a write sets the filter at its index (empty text clears it); answers the filters
		st.put("HSTFILTERS", r -> {
			String k = (r.server.context + "/" + r.server.name).toUpperCase();
			String[] f = filters.computeIfAbsent(k, x -> new String[16]);
			if (r.isWrite() && r.input != null)
			{
				byte[] b = (byte[]) r.input.getDataObject();
				TFilterStruct t = new TFilterStruct();
				int w = t.getSizeInBytes();
				for (int i = 0; i + w <= b.length; i += w)
				{
					t.toStruct(java.util.Arrays.copyOfRange(b, i, i + w));
					if (t.getIndex() < 0 || t.getIndex() >= f.length) throw new StandInServer.Failure(TErrorList.out_of_range, "filter index " + t.getIndex());
					if (!t.getFilter().isEmpty() && !FILTER.matcher(t.getFilter()).matches())
						throw new StandInServer.Failure(TErrorList.illegal_format, "filter " + t.getFilter());
					f[t.getIndex()] = t.getFilter();
				}
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			int n = 0;
			for (int i = 0; i < f.length; i++)
				if (f[i] != null && !f[i].isEmpty())
				{
					byte[] e = new TFilterStruct(i, f[i]).toByteArray();
					out.write(e, 0, e.length);
					n++;
				}
			TDataType d = new TDataType(out.toByteArray(), "HstFltr");
			d.dCompletionLength = n;
			return d;
		});
	}

	// ------------------------------------------------------------------ central archive

	void archive(String ctx, Map<String, StandInServer.Handler> m)
	{
		m.put("ARCHDATA", r -> {
			String[] c = Services.in(r).split("\t", -1);
			Record rec = archived(ctx, c[0], c[1]);
			return rows(select(rec, Double.parseDouble(c[2]), Double.parseDouble(c[3]), (int) Double.parseDouble(c[5]), (int) Double.parseDouble(c[6])),
					(int) Double.parseDouble(c[4]));
		});
		m.put("ARCHPROPS", r -> {
			List<String> l = new ArrayList<String>();
			Set<String> seen = new LinkedHashSet<String>();
			for (Record x : keyword(ctx, null))
				if ((Services.in(r).isEmpty() || x.subsystem.equalsIgnoreCase(Services.in(r))) && seen.add(x.keyword.toUpperCase()))
					l.add(ServiceRecords.row(x.keyword, keyword(ctx, x.keyword).size() > 1, false, false, !x.description.isEmpty()));
			return StockProperties.rows(l);
		});
		m.put("ARCHDEVICES", r -> {
			String[] c = Services.in(r).split("\t", -1);
			List<Record> l = keyword(ctx, c[0]);
			if (l.isEmpty()) throw new StandInServer.Failure(TErrorList.illegal_property, "unknown keyword " + c[0]);
			double t = c.length > 1 ? Double.parseDouble(c[1]) : 0;
			List<String> d = new ArrayList<String>();
			for (Record x : l) if (t == 0 || !select(x, 0, t, 0, -1).isEmpty()) d.add(x.device);
			return StockProperties.rows(d);
		});
		m.put("ARCHSUBSYSTEMS", r -> {
			Set<String> s = new LinkedHashSet<String>();
			for (Record x : keyword(ctx, null)) if (!x.subsystem.isEmpty()) s.add(x.subsystem);
			return StockProperties.rows(new ArrayList<String>(s));
		});
		m.put("ARCHSERVERS", r -> {
			Set<String> s = new LinkedHashSet<String>();
			for (Record x : keyword(ctx, null)) s.add(x.server.name);
			return StockProperties.rows(new ArrayList<String>(s));
		});
		m.put("ARCHSOURCES", r -> {
			String[] c = Services.in(r).split("\t", -1);
			Set<String> s = new LinkedHashSet<String>();
			for (Record x : keyword(ctx, null))
				if (x.server.name.equalsIgnoreCase(c[0]) && x.prop.name.equalsIgnoreCase(c.length > 1 ? c[1] : "")) s.add(x.keyword);
			return StockProperties.rows(new ArrayList<String>(s));
		});
		m.put("TOLERANCE", r -> {
			String[] c = Services.in(r).split("\t", -1);
			List<Record> l = keyword(ctx, c[1]);
			return StockProperties.rows(l.isEmpty() ? new ArrayList<String>() : Collections.singletonList(l.get(0).absolute + "\t" + l.get(0).percent));
		});
		List<String[]> notes = annotations.computeIfAbsent(ctx.toUpperCase(), k -> new CopyOnWriteArrayList<String[]>());
		m.put("ANNOTATIONS", r -> {
			String[] c = Services.in(r).split("\t", -1);
			double a = Double.parseDouble(c[1]), b = Double.parseDouble(c[2]);
			List<String[]> l = new ArrayList<String[]>();
			for (String[] n : notes)
			{
				double t = Double.parseDouble(n[0]);
				// a server's annotations include those of its properties ("SineServer" finds "SineServer.Sine")
				if (t >= a && t <= b && (c[0].isEmpty() || n[2].equalsIgnoreCase(c[0]) || n[2].toUpperCase().startsWith(c[0].toUpperCase() + "."))) l.add(n);
			}
			l.sort((x, y) -> Double.compare(Double.parseDouble(x[0]), Double.parseDouble(y[0])));
			List<String> out = new ArrayList<String>();
			for (String[] n : l) out.add(n[0] + "\t" + n[1] + "\t" + n[3]);
			return StockProperties.rows(out);
		});
		m.put("ANNOTATED", r -> {
			String[] c = Services.in(r).split("\t", -1);
			Set<String> s = new LinkedHashSet<String>();
			for (String[] n : notes)
			{
				double t = Double.parseDouble(n[0]);
				if (t >= Double.parseDouble(c[0]) && t <= Double.parseDouble(c[1])) s.add(n[2]);
			}
			return StockProperties.rows(new ArrayList<String>(s));
		});
		// input: property, time, active, text (empty: removes the annotation at that time)
		m.put("ANNOTATE", r -> {
			String[] c = Services.in(r).split("\t", 4);
			if (c.length < 4) throw new StandInServer.Failure(TErrorList.illegal_data_size, "property, time, active and text expected");
			notes.removeIf(n -> n[2].equalsIgnoreCase(c[0]) && Double.parseDouble(n[0]) == Double.parseDouble(c[1]));
			if (!c[3].isEmpty()) notes.add(new String[] { c[1], c[2], c[0], c[3] });
			return null;
		});
		// the archive as a server: its keywords are its properties, their devices its devices
		m.put("PROPERTIES", r -> {
			Set<String> s = new LinkedHashSet<String>();
			for (Record x : keyword(ctx, null)) s.add(x.keyword);
			return StockProperties.names(new ArrayList<String>(s));
		});
		m.put("DEVICES", r -> {
			Set<String> s = new LinkedHashSet<String>();
			for (Record x : keyword(ctx, Services.in(r).isEmpty() ? null : Services.in(r))) s.add(x.device);
			return StockProperties.names(new ArrayList<String>(s));
		});
		m.put("PROPERTYINFO", r -> {
			List<Record> l = keyword(ctx, Services.in(r));
			if (l.isEmpty()) throw new StandInServer.Failure(TErrorList.illegal_property, "unknown keyword " + Services.in(r));
			StandInData.Prop p = l.get(0).prop;
			return StockProperties.rows(java.util.Arrays.asList("prpName=" + l.get(0).keyword, "prpDescription=" + l.get(0).description,
					"prpSize=" + p.size, "prpFormat=" + p.format, "prpUnits=" + p.units, "prpMinValue=" + p.min, "prpMaxValue=" + p.max,
					"prpArrayType=" + (p.size > 1 ? 2 : 1), "rowSize=" + p.size, "numRows=1", "prpAccess=1", "prpHistoryDepthLong=" + l.get(0).depth));
		});
	}

	/** The record of a keyword's device ("#n": by index; "": the first; "#0" of a multi-channel keyword: all devices). */
	private Record archived(String ctx, String kw, String dev)
	{
		List<Record> l = keyword(ctx, kw);
		if (l.isEmpty()) throw new StandInServer.Failure(TErrorList.illegal_property, "unknown keyword " + kw + " in the archive of " + ctx);
		if (l.size() > 1 && srv.channels(dev, l.get(0).server, l.get(0).prop) > 1) return channels(l);
		// scalar keywords are read at device "keyword"
		if (dev.isEmpty() || dev.equalsIgnoreCase("keyword")) return l.get(0);
		if (dev.startsWith("#"))
		{
			int i = Integer.parseInt(dev.substring(1));
			if (i >= 0 && i < l.size()) return l.get(i);
		}
		for (Record x : l) if (x.device.equalsIgnoreCase(dev)) return x;
		throw new StandInServer.Failure(TErrorList.illegal_equipment_number, "keyword " + kw + " has no device " + dev);
	}

	/**
	 * The multi-channel history of the records of a scalar number property, one per device of its
	 * server (as a live read at "#0"): at each time one of them kept a point, element i is the
	 * last value of device i; times before every device has a point are left out.
	 */
	private static Record channels(List<Record> l)
	{
		Record all = new Record(l.get(0).server, "#0", l.get(0).prop);
		List<List<Point>> pts = new ArrayList<List<Point>>();
		TreeSet<Double> times = new TreeSet<Double>();
		for (Record r : l)
		{
			pts.add(r.copy());
			for (Point p : pts.get(pts.size() - 1)) times.add(p.time);
		}
		int[] at = new int[l.size()];
		for (double t : times)
		{
			String[] e = new String[l.size()];
			for (int i = 0; i < e.length; i++)
			{
				List<Point> p = pts.get(i);
				while (at[i] < p.size() && p.get(at[i]).time <= t) at[i]++;
				e[i] = at[i] == 0 ? null : p.get(at[i] - 1).value.split(";")[0];
			}
			if (!java.util.Arrays.asList(e).contains(null)) all.points.add(new Point(t, ++all.stamp, String.join(";", e)));
		}
		return all;
	}

	// ------------------------------------------------------------------ operation history

	private final Map<String, List<StateCor>> stateCors = new ConcurrentHashMap<String, List<StateCor>>();
	private final Map<String, List<AvailCor>> availCors = new ConcurrentHashMap<String, List<AvailCor>>();

	private List<String> names(String ctx, String table, String key)
	{
		List<String> l = new ArrayList<String>();
		for (String r : svc.rows(ctx, table, key)) l.add(r.split("\t", -1)[0]);
		return l;
	}

	private void known(String ctx, String table, String name, String what)
	{
		for (String n : names(ctx, table, "")) if (n.equalsIgnoreCase(name)) return;
		throw new StandInServer.Failure(TErrorList.non_existent_elem, "unknown " + what + " " + name + " in " + ctx);
	}

	private static void span(double start, double stop)
	{
		if (stop < start) throw new StandInServer.Failure(TErrorList.out_of_range, "the stop time lies before the start time");
	}

	void operationHistory(String ctx, Map<String, StandInServer.Handler> m)
	{
		List<StateCor> sc = stateCors.computeIfAbsent(ctx.toUpperCase(), k -> new CopyOnWriteArrayList<StateCor>());
		List<AvailCor> ac = availCors.computeIfAbsent(ctx.toUpperCase(), k -> new CopyOnWriteArrayList<AvailCor>());
		m.put("STATECOR", r -> {
			if (r.isWrite())
			{
				StateCor c = ServiceRecords.fromRow(StateCor.class, Services.in(r));
				span(c.getStartTime(), c.getStopTime());
				known(ctx, "STATES", c.getFromState(), "state");
				known(ctx, "STATES", c.getToState(), "state");
				sc.removeIf(o -> o.getStartTime() == c.getStartTime() && o.getStopTime() == c.getStopTime() && o.getFromState().equals(c.getFromState()));
				sc.add(c);
				return null;
			}
			double[] t = numbers(r.input, 2);
			List<String> l = new ArrayList<String>();
			for (StateCor c : overlapping(sc, t)) l.add(ServiceRecords.toRow(c));
			return StockProperties.rows(l);
		});
		m.put("AVAILCOR", r -> {
			AvailCor c = r.isWrite() ? ServiceRecords.fromRow(AvailCor.class, Services.in(r)) : null;
			if (c != null)
			{
				span(c.getStartTime(), c.getStopTime());
				known(ctx, "AVSYSTEMS", c.getSystem(), "system");
				ac.removeIf(o -> o.getStartTime() == c.getStartTime() && o.getStopTime() == c.getStopTime() && o.getSystem().equals(c.getSystem()));
				if (!Services.in(r).endsWith("\ttrue")) ac.add(c);
				return null;
			}
			double[] t = numbers(r.input, 2);
			List<String> l = new ArrayList<String>();
			for (AvailCor x : overlapping(ac, t)) l.add(ServiceRecords.toRow(x));
			return StockProperties.rows(l);
		});
		// the blame of an unavailability: state and comment of the system's corrections overlapping the span
		m.put("BLAME", r -> {
			AvailCor c = ServiceRecords.fromRow(AvailCor.class, Services.in(r));
			int n = 0;
			for (AvailCor o : ac)
				if (o.getSystem().equalsIgnoreCase(c.getSystem()) && o.getStartTime() < c.getStopTime() && o.getStopTime() > c.getStartTime())
				{
					o.setState(c.getState());
					o.setComment(c.getComment());
					n++;
				}
			if (n == 0) throw new StandInServer.Failure(TErrorList.non_existent_elem, "no correction of " + c.getSystem() + " in that span");
			return null;
		});
		// input: kind (Systems, Groups, States, Procedures), start, stop (s); rows: name, corrections
		m.put("CORCOUNTS", r -> {
			String[] c = Services.in(r).split("\t", -1);
			double[] t = { Double.parseDouble(c[1]), Double.parseDouble(c[2]) };
			List<String> out = new ArrayList<String>();
			for (String n : countNames(ctx, c[0]))
			{
				int k = 0;
				if (c[0].equalsIgnoreCase("Systems")) for (AvailCor x : overlapping(ac, t)) k += x.getSystem().equalsIgnoreCase(n) ? 1 : 0;
				else if (c[0].equalsIgnoreCase("Groups"))
				{
					List<String> members = names(ctx, "AVGROUPS", n);
					for (AvailCor x : overlapping(ac, t)) for (String s : members) k += x.getSystem().equalsIgnoreCase(s) ? 1 : 0;
				}
				else if (c[0].equalsIgnoreCase("States")) for (StateCor x : overlapping(sc, t)) k += x.getToState().equalsIgnoreCase(n) ? 1 : 0;
				else
				{
					List<String> states = names(ctx, "PROCSTATES", n);
					for (StateCor x : overlapping(sc, t)) for (String s : states) k += x.getToState().equalsIgnoreCase(s) ? 1 : 0;
				}
				out.add(n + "\t" + k);
			}
			return StockProperties.rows(out);
		});
		// the devices of CorrectionCounts.<kind>: the names the counts come in
		m.put("DEVICES", r -> {
			String p = Services.in(r);
			return StockProperties.names(countNames(ctx, p.startsWith("CorrectionCounts.") ? p.substring(17) : "States"));
		});
	}

	private List<String> countNames(String ctx, String kind)
	{
		if (kind.equalsIgnoreCase("Systems")) return names(ctx, "AVSYSTEMS", "");
		if (kind.equalsIgnoreCase("Groups"))
		{
			List<String> l = new ArrayList<String>();
			for (String[] k : svc.keys(ctx, "AVGROUPS", new String[] { "*" }, false)) l.add(k[0]);
			return l;
		}
		if (kind.equalsIgnoreCase("Procedures")) return names(ctx, "PROCEDURES", "");
		if (kind.equalsIgnoreCase("States")) return names(ctx, "STATES", "");
		throw new StandInServer.Failure(TErrorList.illegal_property, "no correction counts of " + kind);
	}

	/** Corrections overlapping [t[0], t[1]] (s), by start time. */
	private static <T> List<T> overlapping(List<T> l, double[] t)
	{
		List<T> out = new ArrayList<T>();
		for (T x : l)
		{
			double a = x instanceof StateCor ? ((StateCor) x).getStartTime() : ((AvailCor) x).getStartTime();
			double b = x instanceof StateCor ? ((StateCor) x).getStopTime() : ((AvailCor) x).getStopTime();
			if (a <= t[1] && b >= t[0]) out.add(x);
		}
		out.sort((x, y) -> Double.compare(x instanceof StateCor ? ((StateCor) x).getStartTime() : ((AvailCor) x).getStartTime(),
				y instanceof StateCor ? ((StateCor) y).getStartTime() : ((AvailCor) y).getStartTime()));
		return out;
	}
}
