package de.pellerio.tine.histUtils;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.server.histories.THistoryRecordStruct;
import de.pellerio.tine.types.FLTFLT;
import de.pellerio.tine.types.HISTORY;
import de.pellerio.tine.types.NAME32DBLDBL;
import de.pellerio.tine.types.TCompoundDataObject;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Access to the histories: the central archive of a context (server HISTORY or ARCHIVER), the
 * local histories of the device servers (property decorated with ".HIST"), and the operation
 * history (server STATE: states, procedures, profiles, configurations, corrections), with the
 * archive viewer's configurations and annotations.
 * <p>
 * Arguments are (context, server, property, device, ...): the property comes before the device.
 * Times of archived data are seconds since 1970 (double); corrections take milliseconds. The
 * getArchivedData forms without a THistorySource return the number of points (negative: -error
 * code); those with one return a completion code and put the number in the source.
 * <p>
 * Requests: ARCHDATA (input: property, device, start, stop, index, sample, max points; a negative
 * maximum asks for the last points up to stop) answers rows "time, system stamp, value"; a
 * local history answers the same at "/ctx/server/device" property "PRP.HIST" (input start, stop,
 * index, max). The configuration tables answer rows of the beans' fields.
 */
public final class THistory
{
	static final int TIMEOUT = 3000;
	private static final int TEXT_SIZE = 1 << 20;

	private THistory() {}

	/** Whether server names a central archive (null, "ARCHIVER" or "...HISTORY"). */
	static boolean isCentral(String server)
	{
		return server == null || server.toUpperCase().endsWith("HISTORY") || server.equalsIgnoreCase("ARCHIVER");
	}

	static String archive(String context, String server)
	{
		return "/" + context + "/" + (server == null ? "HISTORY" : server);
	}

	static String opHistory(String context) { return "/" + context + "/STATE"; }

	private static String row(Object... cols) { return ServiceRecords.row(cols); }

	/**
	 * The rows "time, stamp, value" of the points of a property in [start, stop]; null on failure
	 * (code in ServiceRecords.lastStatus).
	 */
	static String[] points(String ctx, String srv, String prp, String dev, int index, int sample, double start, double stop, int max, int timeout)
	{
		if (ctx == null || prp == null) return null;
		String d = dev == null || dev.isEmpty() ? "#0" : dev;
		if (isCentral(srv))
			return ServiceRecords.read(archive(ctx, srv), "ARCHDATA", row(prp, d, start, stop, index, sample, max), TEXT_SIZE, timeout > 0 ? timeout : TIMEOUT);
		return ServiceRecords.read("/" + ctx + "/" + srv + "/" + d, prp + ".HIST", row(start, stop, index, max), TEXT_SIZE, timeout > 0 ? timeout : TIMEOUT);
	}

	/** Puts points into the caller's records; returns how many. */
	static int fill(String[] rows, TCompoundDataObject[] data)
	{
		int n = Math.min(rows.length, data.length);
		for (int i = 0; i < n; i++)
		{
			String[] c = rows[i].split("\t", 3);
			double time = Double.parseDouble(c[0]);
			int stamp = (int) Double.parseDouble(c[1]);
			String value = c.length > 2 ? c[2] : "";
			if (data[i] instanceof HISTORY)
			{
				TDataType h = ((HISTORY) data[i]).getDataObject();
				TDataType v = TDataType.toTDataType(value, h.getFormat());
				if (v != null && v.getArrayLength() > 0) h.dataCopy(v);
				h.setDataStamps(Math.round(time * 1000), stamp, 0);
			}
			else
				setFields(data[i], value, time, stamp);
		}
		return n;
	}

	private static TCompoundDataObject newElement(Object[] data)
	{
		try
		{
			return (TCompoundDataObject) data.getClass().getComponentType().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the record's public fields in order from the value's fields (the first element), then
	 * the time and the system stamp: a DBLDBL gets (value, time), a DBLDBLDBL (value, time, stamp),
	 * a NAME64TIME (text, time).
	 */
	static void setFields(Object rec, String value, double time, int stamp)
	{
		List<String> in = new ArrayList<String>(Arrays.asList(value.split(";", -1)[0].split(",")));
		in.add(Double.toString(time));
		in.add(Integer.toString(stamp));
		int k = 0;
		for (Field f : rec.getClass().getFields())
		{
			if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("hByteArray") || k >= in.size()) continue;
			String v = in.get(k++).trim();
			try
			{
				Class<?> t = f.getType();
				if (t == String.class) f.set(rec, v);
				else if (t == char[].class) f.set(rec, v.toCharArray());
				else if (t == double.class) f.setDouble(rec, Double.parseDouble(v));
				else if (t == float.class) f.setFloat(rec, Float.parseFloat(v));
				else if (t == int.class) f.setInt(rec, (int) Double.parseDouble(v));
				else if (t == long.class) f.setLong(rec, (long) Double.parseDouble(v));
				else if (t == short.class) f.setShort(rec, (short) Double.parseDouble(v));
			}
			catch (NumberFormatException | IllegalAccessException e)
			{
				continue;
			}
		}
	}

	private static int count(String ctx, String srv, String prp, String dev, int index, int sample, double start, double stop,
			TCompoundDataObject[] data, THistorySource src, int timeout, boolean extendedRange)
	{
		if (data == null) return -TErrorList.illegal_data_size;
		for (int i = 0; i < data.length; i++) if (data[i] == null) data[i] = newElement(data);
		String[] rows = points(ctx, srv, prp, dev, index, sample, start, stop, data.length, timeout);
		if (rows == null) return -ServiceRecords.lastStatus;
		int n = fill(rows, data);
		if (src != null)
		{
			src.setNumberOfPointsReturned(n);
			HstSrc used = isCentral(srv) ? src.getCentralArchive() : src.getLocalHistory();
			HstSrc other = isCentral(srv) ? src.getLocalHistory() : src.getCentralArchive();
			used.setNumberPoints(n);
			used.isDefault = true;
			other.setNumberPoints(0);
			other.isDefault = false;
			if (extendedRange)
			{
				double[] t = new double[100];
				boolean[] a = new boolean[100];
				int na = getAnnotationTimes(ctx, prp, start, stop, t, a, timeout);
				src.annotationTimes = Arrays.copyOf(t, Math.max(0, na));
				src.annotationActive = Arrays.copyOf(a, Math.max(0, na));
			}
		}
		return n;
	}

	private static int status(int n) { return n < 0 ? -n : 0; }

	// ------------------------------------------------------------------ archived data

	public static int getArchivedData(String ctx, String srv, String prp, String dev, double start, double stop, TCompoundDataObject[] data)
	{
		return count(ctx, srv, prp, dev, 0, 0, start, stop, data, null, TIMEOUT, false);
	}

	public static int getArchivedData(String ctx, String srv, String prp, String dev, double start, double stop, TCompoundDataObject[] data,
			THistorySource src, int timeout)
	{
		return status(count(ctx, srv, prp, dev, 0, 0, start, stop, data, src, timeout, false));
	}

	public static int getArchivedData(String ctx, String srv, String prp, String dev, double start, double stop, TCompoundDataObject[] data,
			THistorySource src, int timeout, boolean extendedRange)
	{
		return status(count(ctx, srv, prp, dev, 0, 0, start, stop, data, src, timeout, extendedRange));
	}

	public static int getArchivedData(String ctx, String srv, String prp, String dev, int index, double start, double stop,
			TCompoundDataObject[] data, int timeout)
	{
		return count(ctx, srv, prp, dev, index, 0, start, stop, data, null, timeout, false);
	}

	public static int getArchivedData(String ctx, String srv, String prp, String dev, int index, double start, double stop,
			TCompoundDataObject[] data)
	{
		return count(ctx, srv, prp, dev, index, 0, start, stop, data, null, TIMEOUT, false);
	}

	public static int getArchivedData(String ctx, String srv, String prp, String dev, int index, double start, double stop,
			TCompoundDataObject[] data, THistorySource src, int timeout, boolean extendedRange)
	{
		return status(count(ctx, srv, prp, dev, index, 0, start, stop, data, src, timeout, extendedRange));
	}

	/** sample: the archive's sampling option (1: every point, n: every n-th point). */
	public static int getArchivedData(String ctx, String srv, String prp, String dev, int index, int sample, double start, double stop,
			TCompoundDataObject[] data, int timeout)
	{
		return count(ctx, srv, prp, dev, index, sample, start, stop, data, null, timeout, false);
	}

	public static int getArchivedData(String ctx, String srv, String prp, String dev, int index, int sample, double start, double stop,
			TCompoundDataObject[] data, THistorySource src, int timeout, boolean extendedRange)
	{
		return status(count(ctx, srv, prp, dev, index, sample, start, stop, data, src, timeout, extendedRange));
	}

	/** The last depth seconds of a local history (or archive); returns the number of points. */
	public static int getTrendData(String ctx, String srv, String prp, String dev, int index, int sample, int depth, int timeout, TCompoundDataObject[] data)
	{
		double now = System.currentTimeMillis() / 1000.0;
		return count(ctx, srv, prp, dev, index, sample, now - depth, now, data, null, timeout, false);
	}

	/** The number of points in [start, stop] (seconds); 0 if there are none or on failure. */
	public static int getNumPointsInInterval(String ctx, String srv, String prp, String dev, double start, double stop)
	{
		String[] rows = points(ctx, srv, prp, dev, 0, 0, start, stop, Integer.MAX_VALUE, TIMEOUT);
		return rows == null ? 0 : rows.length;
	}

	/**
	 * The value at time[0] (the last point at or before it) into data (a primitive array or an
	 * array of records); time[0] becomes the point's time and time[1] (if there) its system stamp.
	 */
	public static int getArchivedSnapshot(String ctx, String srv, String prp, String dev, double[] time, Object data, int index, THistorySource src)
	{
		if (time == null || time.length == 0 || data == null) return TErrorList.illegal_data_size;
		String[] rows = points(ctx, srv, prp, dev, index, 0, 0, time[0], -1, TIMEOUT);
		if (rows == null) return ServiceRecords.lastStatus;
		if (rows.length == 0) return TErrorList.non_existent_elem;
		String[] c = rows[rows.length - 1].split("\t", 3);
		String value = c.length > 2 ? c[2] : "";
		TDataType v = TDataType.toTDataType(value, TDataType.getObjectFormat(data));
		if (v == null) return TErrorList.illegal_format;
		Object a = v.getDataObject();
		if (a instanceof String && data instanceof String[]) a = ((String) a).split(";");
		if (a == null || !a.getClass().isArray() || !data.getClass().isArray()) return TErrorList.illegal_format;
		System.arraycopy(a, 0, data, 0, Math.min(Array.getLength(a), Array.getLength(data)));
		time[0] = Double.parseDouble(c[0]);
		if (time.length > 1) time[1] = Double.parseDouble(c[1]);
		if (src != null) src.setNumberOfPointsReturned(Math.min(Array.getLength(a), Array.getLength(data))); // the elements of the snapshot
		return 0;
	}

	public static int getArchivedSnapshot(String ctx, String srv, String prp, String dev, double[] time, Object data, THistorySource src)
	{
		return getArchivedSnapshot(ctx, srv, prp, dev, time, data, 0, src);
	}

	public static int getArchivedSnapshot(String ctx, String srv, String prp, String dev, double[] time, Object data)
	{
		return getArchivedSnapshot(ctx, srv, prp, dev, time, data, 0, null);
	}

	/** Status records of a property in [start, stop]: name, value, time; returns how many. */
	public static int getArchivedStatus(String ctx, String srv, String prp, String dev, double start, double stop, NAME32DBLDBL[] data)
	{
		return count(ctx, srv == null ? "HISTORY" : srv, prp, dev, 0, 0, start, stop, data, null, TIMEOUT, false);
	}

	/** Writes the points of a property in [start, stop] to a CSV file (time, value). */
	public static void writeArchivedDataToFile(String file, String ctx, String srv, String prp, String dev, double start, double stop,
			boolean withStamp, Locale locale)
	{
		String[] rows = points(ctx, srv, prp, dev, 0, 0, start, stop, Integer.MAX_VALUE, TIMEOUT);
		if (rows == null) return;
		NumberFormat nf = NumberFormat.getInstance(locale == null ? Locale.getDefault() : locale);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(6);
		try (PrintWriter w = new PrintWriter(new FileWriter(file)))
		{
			w.println("# /" + ctx + "/" + srv + "/" + dev + "[" + prp + "]");
			for (String r : rows)
			{
				String[] c = r.split("\t", 3);
				String v = c.length > 2 ? c[2] : "";
				try
				{
					v = nf.format(Double.parseDouble(v.split("[;,]")[0]));
				}
				catch (NumberFormatException e)
				{
				}
				w.println(new Date(Math.round(Double.parseDouble(c[0]) * 1000)) + ";" + v + (withStamp ? ";" + c[1] : ""));
			}
		}
		catch (IOException e)
		{
			ServiceRecords.lastStatus = TErrorList.server_error;
		}
	}

	/** The seconds a depth text stands for: "1", "1000 mseconds", "5 min", "2 hours", "1 days" (plain numbers and unknown units: seconds). */
	public static long getDepthInSeconds(String depth)
	{
		if (depth == null) return 0;
		String[] w = depth.trim().split("\\s+");
		double v;
		try
		{
			v = Double.parseDouble(w[0]);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
		String u = w.length > 1 ? w[1].toLowerCase() : "";
		if (u.startsWith("ms") || u.startsWith("msec") || u.startsWith("milli")) v /= 1000;
		else if (u.startsWith("min")) v *= 60;
		else if (u.startsWith("h")) v *= 3600;
		else if (u.startsWith("d")) v *= 86400;
		else if (u.startsWith("w")) v *= 7 * 86400;
		else if (u.startsWith("mon")) v *= 30 * 86400;
		else if (u.startsWith("y")) v *= 365 * 86400;
		return (long) v;
	}

	// ------------------------------------------------------------------ what is archived

	private static String[] archiveNames(String ctx, String srv, String property, String input)
	{
		return ServiceRecords.firstColumn(ServiceRecords.read(archive(ctx, srv), property, input));
	}

	public static String[] getArchivedProperties(String ctx) { return getArchivedProperties(ctx, "HISTORY", null); }

	public static String[] getArchivedProperties(String ctx, String srv) { return getArchivedProperties(ctx, srv, null); }

	/** The archived properties (of a subsystem, null: all); for a device server its local histories. */
	public static String[] getArchivedProperties(String ctx, String srv, String subsystem)
	{
		if (!isCentral(srv)) return getLocalHistoryProperties(ctx, srv, null);
		return archiveNames(ctx, srv, "ARCHPROPS", subsystem == null ? "" : subsystem);
	}

	public static HstPrp[] getArchivedPropertyList(String ctx, String srv, String subsystem)
	{
		return ServiceRecords.fromRows(HstPrp.class, ServiceRecords.read(archive(ctx, srv), "ARCHPROPS", subsystem == null ? "" : subsystem));
	}

	public static String[] getArchivedDevices(String ctx, String srv, String prp) { return getArchivedDevices(ctx, srv, prp, 0); }

	/** The devices archived for a property (at time, seconds; 0: now). */
	public static String[] getArchivedDevices(String ctx, String srv, String prp, double time)
	{
		return archiveNames(ctx, srv, "ARCHDEVICES", row(prp, time));
	}

	public static String[] getArchivedSubsystems(String ctx) { return getArchivedSubsystems(ctx, "HISTORY"); }

	public static String[] getArchivedSubsystems(String ctx, String srv) { return archiveNames(ctx, srv, "ARCHSUBSYSTEMS", ""); }

	public static boolean isMonitoredByCentralArchiver(String ctx, String srv)
	{
		String[] s = archiveNames(ctx, "HISTORY", "ARCHSERVERS", "");
		if (s != null) for (String x : s) if (x.equalsIgnoreCase(srv)) return true;
		return false;
	}

	/** The contexts with a central archive (filtered by a context, null: all). */
	public static String[] getArchiveServerContexts(String filter)
	{
		String[] s = ServiceRecords.read("/SITE/ENS", "SRVTABLE", "");
		if (s == null) return null;
		List<String> l = new ArrayList<String>();
		for (String r : s)
		{
			String[] c = r.split("\t");
			if (c.length > 1 && c[1].equalsIgnoreCase("HISTORY") && (filter == null || filter.isEmpty() || filter.equalsIgnoreCase("ALL") || filter.equalsIgnoreCase("IMPORTANT") || c[0].equalsIgnoreCase(filter))) l.add(c[0]);
		}
		return l.toArray(new String[0]);
	}

	public static String[] getArchiveServerContexts() { return getArchiveServerContexts(null); }

	/** Where data of the address are kept: the local history and/or the central archive. */
	public static String[] getArchiveSource(String ctx, String srv, String prp, String dev, int timeout)
	{
		List<String> l = new ArrayList<String>();
		if (points(ctx, srv, prp, dev, 0, 0, 0, System.currentTimeMillis() / 1000.0, -1, timeout) != null)
			l.add((isCentral(srv) ? "central archive " : "local history ") + "/" + ctx + "/" + srv + "/" + dev + "[" + prp + "]");
		if (!isCentral(srv))
		{
			String[] k = archiveNames(ctx, "HISTORY", "ARCHSOURCES", row(srv, prp));
			if (k != null) for (String s : k) l.add("central archive /" + ctx + "/HISTORY/" + dev + "[" + s + "]");
		}
		return l.toArray(new String[0]);
	}

	/** The history server address for a dropped address "/ctx/srv/dev[prp]" (the archive keyword of it, if archived). */
	public static String getHistoryServerDropString(String ctx, String remoteName)
	{
		if (remoteName == null) return null;
		String[] p = remoteName.replace("[", "/").replace("]", "").split("/");
		if (p.length < 5) return remoteName;
		String[] k = archiveNames(ctx, "HISTORY", "ARCHSOURCES", row(p[2], p[4]));
		return k == null || k.length == 0 ? remoteName : "/" + ctx + "/HISTORY/" + p[3] + "[" + k[0] + "]";
	}

	// ------------------------------------------------------------------ local histories

	/** The properties a server keeps a local history of (of a device, null or "": any). */
	public static String[] getLocalHistoryProperties(String ctx, String srv, String dev)
	{
		return ServiceRecords.firstColumn(ServiceRecords.read("/" + ctx + "/" + srv, "HSTPROPS", dev == null ? "" : dev));
	}

	public static THistoryRecordStruct getLocalHistoryRecord(String ctx, String srv, String prp, String dev)
	{
		String[] r = ServiceRecords.read("/" + ctx + "/" + srv + "/" + (dev == null ? "#0" : dev), "HSTRECORD", prp);
		return r == null || r.length == 0 ? null : ServiceRecords.fromRow(THistoryRecordStruct.class, r[0]);
	}

	/**
	 * Adds a property to a server's local history: polling and archive rates (ms), short and long
	 * depth (points), heartbeat (s), then the percent and absolute tolerance.
	 */
	public static int addToLocalHistory(String ctx, String srv, String prp, String dev, int size, int format, int pollingRate, int archiveRate,
			int depthShort, int depthLong, int heartbeat, float percentTolerance, float absoluteTolerance)
	{
		THistoryRecordStruct r = new THistoryRecordStruct(prp, size, format, pollingRate, archiveRate, depthShort, depthLong, heartbeat,
				percentTolerance, absoluteTolerance);
		return ServiceRecords.write("/" + ctx + "/" + srv + "/" + (dev == null ? "#0" : dev), "HSTADD", ServiceRecords.toRow(r));
	}

	// ------------------------------------------------------------------ annotations

	/** Annotation times (s) of a property in [t0, t1] (either order); returns how many. */
	public static int getAnnotationTimes(String ctx, String srv, String prp, double t0, double t1, double[] times, int timeout)
	{
		return getAnnotationTimes(ctx, srv == null || srv.isEmpty() ? prp : srv + (prp == null || prp.isEmpty() ? "" : "." + prp),
				t0, t1, times, null, timeout);
	}

	public static int getAnnotationTimes(String ctx, String prp, double start, double stop, double[] times, boolean[] active, int timeout)
	{
		String[] r = ServiceRecords.read(archive(ctx, null), "ANNOTATIONS", row(prp, Math.min(start, stop), Math.max(start, stop)), 1 << 16, timeout);
		if (r == null) return -ServiceRecords.lastStatus;
		int n = Math.min(r.length, times.length);
		for (int i = 0; i < n; i++)
		{
			String[] c = r[i].split("\t", -1);
			times[i] = Double.parseDouble(c[0]);
			if (active != null && i < active.length) active[i] = Boolean.parseBoolean(c[1]);
		}
		return n;
	}

	/** The text of the annotation of a property nearest to target (s) into out[0]. */
	public static int getAnnotation(String ctx, String prp, double target, String[] out, int timeout)
	{
		String[] r = ServiceRecords.read(archive(ctx, null), "ANNOTATIONS", row(prp, 0, Double.MAX_VALUE), 1 << 16, timeout);
		if (r == null) return ServiceRecords.lastStatus;
		String best = null;
		double d = Double.MAX_VALUE;
		for (String x : r)
		{
			String[] c = x.split("\t", -1);
			double dt = Math.abs(Double.parseDouble(c[0]) - target);
			if (dt < d)
			{
				d = dt;
				best = c.length > 2 ? c[2] : "";
			}
		}
		if (best == null) return TErrorList.non_existent_elem;
		if (out != null && out.length > 0) out[0] = best;
		return 0;
	}

	/** The properties annotated in [start, stop]. */
	public static String[] getAnnotatedProperties(String ctx, double start, double stop, int timeout)
	{
		return ServiceRecords.firstColumn(ServiceRecords.read(archive(ctx, null), "ANNOTATED", row(start, stop), 1 << 16, timeout));
	}

	/** Annotates a property ("server.property" or keyword) at time (s); an empty text removes the annotation. */
	public static int setAnnotation(String ctx, String prp, double time, String text, boolean active, int timeout)
	{
		return ServiceRecords.write(archive(ctx, null), "ANNOTATE", row(prp, time, active, text == null ? "" : text));
	}

	public static int setAnnotation(String ctx, String prp, double time, String text, int timeout)
	{
		return setAnnotation(ctx, prp, time, text, true, timeout);
	}

	public static int setAnnotation(String ctx, String srv, String prp, double time, String text, boolean active, int timeout)
	{
		return setAnnotation(ctx, srv + "." + prp, time, text, active, timeout);
	}

	// ------------------------------------------------------------------ tolerances

	/** Values lowered by the tolerance: the larger of the absolute one and percent of the value. */
	public static double[] getToleratedLowerValues(double[] values, float absolute, float percent)
	{
		double[] r = new double[values.length];
		for (int i = 0; i < r.length; i++) r[i] = values[i] - Math.max(Math.abs(absolute), Math.abs(values[i] * percent / 100.0));
		return r;
	}

	public static double[] getToleratedUpperValues(double[] values, float absolute, float percent)
	{
		double[] r = new double[values.length];
		for (int i = 0; i < r.length; i++) r[i] = values[i] + Math.max(Math.abs(absolute), Math.abs(values[i] * percent / 100.0));
		return r;
	}

	/** The archive tolerance of a property in [start, stop]: f1val absolute, f2val percent; null if none. */
	public static FLTFLT getToleranceOverInterval(String ctx, String srv, String prp, double start, double stop, int timeout)
	{
		String[] r = ServiceRecords.read(archive(ctx, null), "TOLERANCE", row(srv, prp, start, stop), 4096, timeout);
		if (r == null || r.length == 0) return null;
		String[] c = r[0].split("\t");
		FLTFLT f = new FLTFLT();
		f.f1val = Float.parseFloat(c[0]);
		f.f2val = Float.parseFloat(c[1]);
		return f;
	}

	// ------------------------------------------------------------------ configuration tables

	/** Rows of a table of the context's archive or operation history server, by key columns. */
	static String[] table(String server, String table, Object... key)
	{
		return ServiceRecords.read(server, table, row(key));
	}

	static int setTable(String server, String table, Object[] rows, Object... key)
	{
		return ServiceRecords.write(server, table, row(key) + "\n" + ServiceRecords.toRows(rows));
	}

	/** Distinct values of the column after the given key columns ("*" matches any). */
	static String[] names(String server, String table, Object... key)
	{
		return ServiceRecords.firstColumn(ServiceRecords.read(server, table + "NAMES", row(key)));
	}

	static String[] strings(String[] rows) { return ServiceRecords.firstColumn(rows); }

	public static HstCfg[] getViewerConfiguration(String ctx, String name) { return getViewerConfiguration(ctx, name, null); }

	/** A trace configuration of the archive viewer (group null: any group). */
	public static HstCfg[] getViewerConfiguration(String ctx, String name, String group)
	{
		return ServiceRecords.fromRows(HstCfg.class, table(archive(ctx, null), "VIEWERCFG", group == null ? "*" : group, name));
	}

	/** Stores a configuration; null removes it. */
	public static int setViewerConfiguration(String ctx, String name, String group, HstCfg[] cfg)
	{
		return setTable(archive(ctx, null), "VIEWERCFG", cfg, group == null ? "" : group, name);
	}

	public static int setTraceViewerConfiguration(String ctx, String name, HstCfg[] cfg) { return setViewerConfiguration(ctx, name, "TRACE", cfg); }

	/** The groups of the viewer configurations; the central configurations (stored under group "") have none. */
	public static String[] getViewerConfigurationGroups(String ctx) { String[] g = names(archive(ctx, null), "VIEWERCFG"); return g == null ? null : Arrays.stream(g).filter(s -> !s.isEmpty()).toArray(String[]::new); }

	public static String[] getViewerConfigurationNames(String ctx) { return names(archive(ctx, null), "VIEWERCFG", "*"); }

	public static String[] getViewerConfigurationNames(String ctx, String group) { return names(archive(ctx, null), "VIEWERCFG", group); }

	public static String[] getViewerTraceConfigurationNames(String ctx) { return names(archive(ctx, null), "VIEWERCFG", "TRACE"); }

	public static HstView[] getViewerConfigurationList(String ctx, String kind)
	{
		return ServiceRecords.fromRows(HstView.class, table(archive(ctx, null), "VIEWERLIST", kind == null ? "" : kind));
	}

	public static int setViewerConfigurationList(String ctx, String kind, HstView[] list)
	{
		return setTable(archive(ctx, null), "VIEWERLIST", list, kind == null ? "" : kind);
	}

	public static String[] getViewerMcaConfigurationNames(String ctx) { return names(archive(ctx, null), "MCACFG"); }

	public static McaCfg[] getMcaViewerConfiguration(String ctx, String name)
	{
		return ServiceRecords.fromRows(McaCfg.class, table(archive(ctx, null), "MCACFG", name));
	}

	public static int setMcaViewerConfiguration(String ctx, String name, McaCfg[] cfg) { return setTable(archive(ctx, null), "MCACFG", cfg, name); }

	/** The selectable properties of a group (of the archive's selector). */
	public static HstCfg[] getSelectableProptiesConfiguration(String ctx, String group)
	{
		return ServiceRecords.fromRows(HstCfg.class, table(archive(ctx, null), "SELECTCFG", group));
	}

	public static HstCfg[] getSelectableTracesConfiguration(String ctx)
	{
		return ServiceRecords.fromRows(HstCfg.class, table(archive(ctx, null), "SELECTCFG", "TRACES"));
	}

	// ------------------------------------------------------------------ operation history

	public static String[] getOperationHistoryContexts() { return getOperationHistoryContexts(null); }

	/**
	 * The contexts with an operation history (state) server; importance "IMPORTANT": only those whose
	 * state server runs on a front end of some importance, "ALL" or null: all.
	 */
	public static String[] getOperationHistoryContexts(String importance)
	{
		String[] s = ServiceRecords.read("/SITE/ENS", "SRVTABLE", "");
		if (s == null) return null;
		String[] f = "IMPORTANT".equalsIgnoreCase(importance) ? ServiceRecords.read("/SITE/ENS", "FECTABLE", "") : null;
		List<String> l = new ArrayList<String>();
		for (String r : s)
		{
			String[] c = r.split("\t");
			if (c.length > 3 && c[1].equalsIgnoreCase("STATE") && (f == null || Arrays.stream(f).map(x -> x.split("\t")).anyMatch(x -> x[0].equalsIgnoreCase(c[3]) && x.length > 9 && !x[9].trim().equals("0")))) l.add(c[0]);
		}
		return l.toArray(new String[0]);
	}

	public static DclState[] getOperationHistoryStates(String ctx) { return ServiceRecords.fromRows(DclState.class, table(opHistory(ctx), "STATES")); }

	public static int setOperationHistoryStates(String ctx, DclState[] states) { return setTable(opHistory(ctx), "STATES", states); }

	public static DclProc[] getOperationHistoryProcedures(String ctx) { return ServiceRecords.fromRows(DclProc.class, table(opHistory(ctx), "PROCEDURES")); }

	public static int setOperationHistoryProcedures(String ctx, DclProc[] procs) { return setTable(opHistory(ctx), "PROCEDURES", procs); }

	public static String[] getOperationHistoryStatesInProcedure(String ctx, String proc) { return strings(table(opHistory(ctx), "PROCSTATES", proc)); }

	public static int setOperationHistoryStatesInProcedure(String ctx, String proc, String[] states)
	{
		return ServiceRecords.write(opHistory(ctx), "PROCSTATES", row(proc) + "\n" + (states == null ? "" : String.join("\n", states) + "\n"));
	}

	public static String[] getOperationHistoryConfigurationNames(String ctx) { return names(opHistory(ctx), "OHCONFIG"); }

	public static McaCfg[] getOperationHistoryConfiguration(String ctx, String name)
	{
		return ServiceRecords.fromRows(McaCfg.class, table(opHistory(ctx), "OHCONFIG", name));
	}

	public static int setOperationHistoryConfiguration(String ctx, String name, McaCfg[] cfg) { return setTable(opHistory(ctx), "OHCONFIG", cfg, name); }

	public static PrfCfg[] getOperationHistoryProfile(String ctx, String name)
	{
		return ServiceRecords.fromRows(PrfCfg.class, table(opHistory(ctx), "PROFILES", name));
	}

	public static PrfCfgEx[] getOperationHistoryProfiles(String ctx, String name)
	{
		return ServiceRecords.fromRows(PrfCfgEx.class, table(opHistory(ctx), "PROFILES", name));
	}

	public static int setOperationHistoryProfile(String ctx, String name, PrfCfg[] profiles) { return setTable(opHistory(ctx), "PROFILES", profiles, name); }

	// ------------------------------------------------------------------ corrections

	/** Sends a state correction; the server keeps it (replacing one of the same span and states). */
	public static int setStateCorrection(String ctx, StateCor cor) { return ServiceRecords.write(opHistory(ctx), "STATECOR", ServiceRecords.toRow(cor)); }

	/** State corrections overlapping [start, stop] (ms), ordered by start. */
	public static StateCor[] getStateCorrections(String ctx, long start, long stop)
	{
		return ServiceRecords.fromRows(StateCor.class, ServiceRecords.read(opHistory(ctx), "STATECOR", row(start / 1000.0, stop / 1000.0)));
	}

	public static int setAvailabilityCorrection(String ctx, AvailCor cor) { return ServiceRecords.write(opHistory(ctx), "AVAILCOR", ServiceRecords.toRow(cor)); }

	/** Assigns the blame of an unavailability (the system, state and comment of cor) to its span. */
	public static int setAssignedBlame(String ctx, AvailCor cor) { return ServiceRecords.write(opHistory(ctx), "BLAME", ServiceRecords.toRow(cor)); }

	public static AvailCor[] getAvailabilityCorrections(String ctx, long start, long stop)
	{
		return ServiceRecords.fromRows(AvailCor.class, ServiceRecords.read(opHistory(ctx), "AVAILCOR", row(start / 1000.0, stop / 1000.0)));
	}

	private static int[] counts(String ctx, String kind, long start, long stop)
	{
		String[] r = ServiceRecords.read(opHistory(ctx), "CORCOUNTS", row(kind, start / 1000.0, stop / 1000.0));
		if (r == null) return null;
		int[] n = new int[r.length];
		for (int i = 0; i < n.length; i++) n[i] = Integer.parseInt(r[i].split("\t")[1]);
		return n;
	}

	/** Corrections in [start, stop] (ms) per system, in the order of the devices of ALARMSTATE CorrectionCounts.Systems. */
	public static int[] getAvailabilityCorrectionCounts(String ctx, long start, long stop) { return counts(ctx, "Systems", start, stop); }

	public static int[] getAvailabilityGroupCorrectionCounts(String ctx, long start, long stop) { return counts(ctx, "Groups", start, stop); }

	/** Corrections per state, in the order of the devices of STATE CorrectionCounts.States. */
	public static int[] getStateCorrectionCounts(String ctx, long start, long stop) { return counts(ctx, "States", start, stop); }

	public static int[] getProcedureCorrectionCounts(String ctx, long start, long stop) { return counts(ctx, "Procedures", start, stop); }
}
