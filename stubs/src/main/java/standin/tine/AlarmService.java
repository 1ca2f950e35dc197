/*
 * Stand-in for the control system's central alarm server (not for outside code): alarms raised
 * from the values the stand-in serves against their limits and the servers' watch tables, kept
 * per context with the alarm server's configuration.
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.histUtils.ServiceRecords;
import de.pellerio.tine.server.alarms.TAlarmDefinition;
import de.pellerio.tine.server.alarms.TAlarmMessage;
import de.pellerio.tine.server.alarms.TAlarmStockAlarm;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each second the alarm server of a context checks the servers of its SERVERS table (CasDb
 * rows; offline bit 1: not watched): every entry of a server's watch table (property, device,
 * severity, high, low) and every numeric property with limits. A value above the high limit
 * raises value_too_high, below the low one value_too_low; the alarm is new when raised, changes
 * its data while it lasts and terminates when the value is back. Disabled alarms are not raised.
 */
final class AlarmService
{
	/** One alarm episode. */
	static final class Alarm
	{
		String context, server, device, property, tag, data = "";
		int code, severity, system, descriptor;
		long start, last;
		short format;
	}

	/** A watch-table entry of a server. */
	static final class Watch
	{
		String device, property;
		int severity;
		float high, low;
	}

	private final Services svc;
	private final StandInServer srv;
	/** alarms per context, latest state of each episode */
	private final Map<String, List<Alarm>> alarms = new ConcurrentHashMap<String, List<Alarm>>();
	/** watch tables by "CTX/SERVER" */
	private final Map<String, List<Watch>> watches = new ConcurrentHashMap<String, List<Watch>>();
	/** alarm definitions a client set, by "CTX/SERVER" */
	private final Map<String, List<TAlarmDefinition>> definitions = new ConcurrentHashMap<String, List<TAlarmDefinition>>();
	/** disabled alarms per context: {server, device, code, user, comment, tag, time, active, mode, severity, alarm system, property that raises it} */
	private final Map<String, List<String[]>> disabled = new ConcurrentHashMap<String, List<String[]>>();
	private static final int MAX_ALARMS = 5000;
	/** when the alarms of a context last changed (ms) */
	private final Map<String, Long> changed = new ConcurrentHashMap<String, Long>();
	/** when the disabled alarms of a context last changed (ms) */
	private final Map<String, Long> disabling = new ConcurrentHashMap<String, Long>();

	AlarmService(Services svc, List<String[]> lines)
	{
		this.svc = svc;
		this.srv = svc.srv;
		for (String[] l : lines)
			if (l[0].equals("watch"))
			{
				Watch w = new Watch();
				w.property = l[3];
				w.device = l[4];
				w.severity = Integer.parseInt(l[5]);
				w.high = Float.parseFloat(l[6]);
				w.low = Float.parseFloat(l[7]);
				watches.computeIfAbsent((l[1] + "/" + l[2]).toUpperCase(), k -> new CopyOnWriteArrayList<Watch>()).add(w);
			}
	}

	/** The server records of a context's alarm server: {server, subsystem, alarm system, offline, severity level}. */
	private List<String[]> servers(String ctx)
	{
		List<String[]> l = new ArrayList<String[]>();
		for (String r : svc.rows(ctx, "SERVERS", ""))
		{
			String[] c = r.split("\t", -1);
			if (c.length >= 10) l.add(new String[] { c[1], c[2], c[8], c[9], c[5] });
		}
		return l;
	}

	// ------------------------------------------------------------------ scanning

	void scan(long now)
	{
		for (String ctx : svc.contexts)
			for (String[] cas : servers(ctx))
			{
				StandInData.Server s = srv.data.server(ctx, cas[0]);
				if (s == null || (Integer.parseInt(cas[3]) & 1) != 0) continue;
				int system = Integer.parseInt(cas[2]);
				// the limits of the properties, replaced by the server's watch table where it has an entry
				Map<String, Watch> ws = new java.util.LinkedHashMap<String, Watch>();
				for (StandInData.Prop p : s.props.values())
				{
					if (!TFormat.isNumberFormat(p.format) || p.size != 1 || p.min >= p.max) continue;
					for (String d : s.devices)
					{
						Watch w = new Watch();
						w.device = d;
						w.property = p.name;
						w.severity = Integer.parseInt(cas[4]);
						w.high = p.max;
						w.low = p.min;
						ws.put((d + "/" + p.name).toUpperCase(), w);
					}
				}
				for (Watch w : watches.getOrDefault((ctx + "/" + s.name).toUpperCase(), Collections.<Watch>emptyList()))
					ws.put((s.device(w.device) + "/" + w.property).toUpperCase(), w);
				for (Watch w : ws.values()) check(ctx, s, system, w, now);
			}
		// a scan's changes are stamped now; the idle time moves past it once the scan is done, so a
		// monitor that read the alarms while the scan ran reads again
		long done = Math.max(System.currentTimeMillis(), now + 1);
		changed.replaceAll((ctx, t) -> t == now ? done : t);
	}

	private void check(String ctx, StandInData.Server s, int system, Watch w, long now)
	{
		StandInData.Prop p = s.prop(w.property);
		String dev = s.device(w.device);
		if (p == null || dev == null) return;
		TDataType v;
		double x;
		try
		{
			v = srv.generate(s, dev, p, null);
			x = Double.parseDouble(StandInServer.text(v).split("[;,]")[0]);
		}
		catch (RuntimeException e)
		{
			return;
		}
		int code = x > w.high ? TAlarmStockAlarm.VALUE_TOO_HIGH : x < w.low ? TAlarmStockAlarm.VALUE_TOO_LOW : 0;
		List<Alarm> l = alarms.computeIfAbsent(ctx.toUpperCase(), k -> new CopyOnWriteArrayList<Alarm>());
		for (int c : new int[] { TAlarmStockAlarm.VALUE_TOO_HIGH, TAlarmStockAlarm.VALUE_TOO_LOW })
		{
			Alarm a = active(l, s.name, dev, p.name, c);
			if (a != null && c != code)
			{
				a.descriptor = TAlarmMessage.ALM_TERMINATED;
				a.last = now;
				changed.put(ctx.toUpperCase(), now);
			}
		}
		if (code == 0)
		{
			settle(ctx, s.name, dev, p.name);
			return;
		}
		String text = Float.toString((float) x);
		Alarm a = active(l, s.name, dev, p.name, code);
		if (a != null && isDisabled(ctx, a))
		{
			// disabling ends the episode, so the monitors drop it
			a.descriptor = TAlarmMessage.ALM_TERMINATED;
			a.last = now;
			changed.put(ctx.toUpperCase(), now);
			return;
		}
		if (a != null)
		{
			a.descriptor = text.equals(a.data) ? 0 : TAlarmMessage.ALM_DATA_CHANGE;
			if (!text.equals(a.data)) changed.put(ctx.toUpperCase(), now);
			a.data = text;
			a.last = now;
			return;
		}
		a = new Alarm();
		a.context = ctx;
		a.server = s.name;
		a.device = dev;
		a.property = p.name;
		a.code = code;
		a.tag = code == TAlarmStockAlarm.VALUE_TOO_HIGH ? "value_too_high" : "value_too_low";
		a.severity = w.severity;
		a.system = system;
		a.descriptor = TAlarmMessage.ALM_NEW;
		a.start = a.last = now;
		a.data = text;
		a.format = 5;
		if (isDisabled(ctx, a)) return;
		l.add(a);
		changed.put(ctx.toUpperCase(), now);
		while (l.size() > MAX_ALARMS) l.remove(0);
		srv.log(ctx + "/CAS", "alarm " + a.tag + " at /" + ctx + "/" + s.name + "/" + dev + "[" + p.name + "] = " + text);
	}

	private static Alarm active(List<Alarm> l, String server, String dev, String property, int code)
	{
		for (Alarm a : l)
			if ((a.descriptor & TAlarmMessage.ALM_TERMINATED) == 0 && a.code == code && a.server.equals(server) && a.device.equals(dev)
					&& a.property.equals(property)) return a;
		return null;
	}

	private boolean isDisabled(String ctx, Alarm a)
	{
		for (String[] d : disabled.getOrDefault(ctx.toUpperCase(), Collections.<String[]>emptyList()))
			if (d[0].equalsIgnoreCase(a.server) && (d[1].isEmpty() || d[1].equalsIgnoreCase(a.device)) && Integer.parseInt(d[2]) == a.code)
			{
				d[5] = a.tag;
				d[7] = "true";
				d[11] = a.property;
				return true;
			}
		return false;
	}

	/** The value is back: alarms disabled only while they lasted ("current") are enabled again, the others are no longer active. */
	private void settle(String ctx, String server, String dev, String property)
	{
		List<String[]> l = disabled.get(ctx.toUpperCase());
		if (l == null) return;
		for (String[] d : l)
			if (d[0].equalsIgnoreCase(server) && (d[1].isEmpty() || d[1].equalsIgnoreCase(dev)) && d[7].equals("true") && d[11].equals(property))
			{
				if (d[8].equals("current"))
				{
					l.remove(d);
					changed.put(ctx.toUpperCase(), System.currentTimeMillis());
					disabling.put(ctx.toUpperCase(), System.currentTimeMillis());
				}
				else d[7] = "false";
			}
	}

	// ------------------------------------------------------------------ queries

	/** Whether an alarm passes a filter {server, subsystem or system, start, stop, severity, include terminated, show hidden}. */
	private boolean passes(String ctx, Alarm a, String[] f)
	{
		if (!f[0].isEmpty() && !f[0].equalsIgnoreCase(a.server)) return false;
		long start = (long) Double.parseDouble(f[2]), stop = (long) Double.parseDouble(f[3]);
		if (a.start > stop || a.last < start) return false;
		if (a.severity < Integer.parseInt(f[4])) return false;
		boolean terminated = (a.descriptor & TAlarmMessage.ALM_TERMINATED) != 0;
		if (terminated && !Boolean.parseBoolean(f[5])) return false;
		String[] sys = system(ctx, a.system);
		if (sys != null && sys[5].equals("1") && !Boolean.parseBoolean(f[6])) return false;
		return inSystem(ctx, a.server, a.system, f[1]);
	}

	/** Whether an alarm of a server, raised in an alarm system (number), belongs to an alarm system or subsystem ("" or ALL: all). */
	private boolean inSystem(String ctx, String server, int system, String sys)
	{
		if (sys.isEmpty() || sys.equalsIgnoreCase("ALL")) return true;
		String[] c = system(ctx, system);
		if (c != null && (c[0].equalsIgnoreCase(sys) || c[1].equalsIgnoreCase(sys))) return true;
		StandInData.Server s = srv.data.server(ctx, server);
		return s != null && s.subsystem.equalsIgnoreCase(sys);
	}

	/** The disabled alarms of a context in an alarm system or subsystem. */
	private List<String[]> disabled(String ctx, String sys)
	{
		List<String[]> l = new ArrayList<String[]>();
		for (String[] d : disabled.getOrDefault(ctx.toUpperCase(), Collections.<String[]>emptyList()))
			if (inSystem(ctx, d[0], Integer.parseInt(d[10]), sys)) l.add(d);
		return l;
	}

	/** The alarm system (number) a server's alarms are raised in, from the alarm server's SERVERS table; 0 if it is not watched. */
	private int systemOf(String ctx, String server)
	{
		for (String[] c : servers(ctx))
			if (c[0].equalsIgnoreCase(server)) return Integer.parseInt(c[2]);
		return 0;
	}

	/** The alarm system of a number: {tag, subsystem, number, row, column, hidden}, or null. */
	private String[] system(String ctx, int n)
	{
		for (String r : svc.rows(ctx, "SYSTEMS", ""))
		{
			String[] c = r.split("\t", -1);
			if (c.length >= 6 && Integer.parseInt(c[2]) == n) return c;
		}
		return null;
	}

	private List<Alarm> select(String ctx, String[] f)
	{
		if (Double.parseDouble(f[3]) < Double.parseDouble(f[2]))
			throw new StandInServer.Failure(TErrorList.out_of_range, "the stop time lies before the start time");
		if (!f[1].isEmpty() && !f[1].equalsIgnoreCase("ALL"))
		{
			boolean known = false;
			for (String r : svc.rows(ctx, "SYSTEMS", ""))
			{
				String[] c = r.split("\t", -1);
				known |= c[0].equalsIgnoreCase(f[1]) || c.length > 1 && c[1].equalsIgnoreCase(f[1]);
			}
			if (!known) throw new StandInServer.Failure(TErrorList.illegal_property, "no alarm system " + f[1] + " in " + ctx);
		}
		List<Alarm> l = new ArrayList<Alarm>();
		for (Alarm a : alarms.getOrDefault(ctx.toUpperCase(), Collections.<Alarm>emptyList())) if (passes(ctx, a, f)) l.add(a);
		l.sort((x, y) -> Long.compare(x.last, y.last));
		return l;
	}

	void cas(String ctx, Map<String, StandInServer.Handler> m)
	{
		m.put("ALARMS", r -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			List<Alarm> l = select(ctx, Services.in(r).split("\t", -1));
			for (Alarm a : l)
			{
				byte[] b = new TAlarmMessage(a.context, a.server, a.device, a.tag, a.code, a.last, a.start, a.severity, a.system, a.descriptor,
						TDataType.toTDataType(a.data, a.format)).toByteArray();
				out.write(b, 0, b.length);
			}
			TDataType d = new TDataType(out.toByteArray(), "AlmMsg");
			d.dCompletionLength = l.size();
			// stamped with the time of the latest alarm returned: a monitor's next request starts there
			if (!l.isEmpty()) d.dTimestamp = l.get(l.size() - 1).last;
			return d;
		});
		m.put("NALARMS", r -> new TDataType(select(ctx, Services.in(r).split("\t", -1)).size() + "\n"));
		// device _CAS: {non-terminated or just terminated, alarms in the last two hours, disabled} for the monitors; input server, subsystem, severity, show hidden
		m.put("SUMMARY", r -> {
			String[] c = Services.in(r).split("\t", -1);
			long now = System.currentTimeMillis();
			List<Alarm> l = select(ctx, new String[] { c[0], c[1], "" + (now - 2 * 3600 * 1000L), "" + now, c[2], "true", c[3] });
			int active = 0;
			// terminations of the last seconds count as news to acquire, else the monitors never read them
			for (Alarm a : l) active += (a.descriptor & TAlarmMessage.ALM_TERMINATED) == 0 || now - a.last < 5000 ? 1 : 0;
			// so do changes of the disabled alarms: an enable raises or ends no alarm, the monitors read the new count only with news
			if (now - disabling.getOrDefault(ctx.toUpperCase(), 0L) < 5000) active++;
			TDataType d = TDataType.toTDataType(new int[] { active, l.size(), disabled(ctx, c[1]).size() });
			// the time stamp is the alarm server's idle time: when its alarms last changed
			d.dTimestamp = changed.computeIfAbsent(ctx.toUpperCase(), k -> System.currentTimeMillis());
			return d;
		});
		// input server, code (0: all): the server's own definitions; a code of a stock alarm, which every server can raise, also its stock definition
		m.put("ALARMDEFS", r -> {
			String[] c = Services.in(r).split("\t", -1);
			if (srv.data.server(ctx, c[0]) == null) throw new StandInServer.Failure(TErrorList.non_existent_elem, "no server " + c[0] + " in " + ctx);
			int code = c.length > 1 ? (int) Double.parseDouble(c[1]) : 0;
			List<String> l = new ArrayList<String>();
			for (TAlarmDefinition d : code == 0 ? definitions.getOrDefault((ctx + "/" + c[0]).toUpperCase(), Collections.<TAlarmDefinition>emptyList())
					: definitions(ctx, c[0]))
				if (code == 0 || d.getAlarmCode() == code) l.add(ServiceRecords.toRow(d));
			return StockProperties.rows(l);
		});
		disabled.computeIfAbsent(ctx.toUpperCase(), k -> new CopyOnWriteArrayList<String[]>());
		// input mode (server, device, current, enable, annotate), server, device, code, user, comment
		m.put("DISABLE", r -> {
			String[] c = Services.in(r).split("\t", -1);
			List<String[]> l = disabled.get(ctx.toUpperCase());
			changed.put(ctx.toUpperCase(), System.currentTimeMillis());
			disabling.put(ctx.toUpperCase(), System.currentTimeMillis());
			String[] e = { c[1], c[2], c[3], c[4], c[5], "", "" + System.currentTimeMillis(), "false", c[0], "0", "" + systemOf(ctx, c[1]), "" };
			switch (c[0])
			{
				case "enable":
					if (!l.removeIf(d -> d[0].equalsIgnoreCase(c[1]) && d[2].equals(c[3])))
						throw new StandInServer.Failure(TErrorList.non_existent_elem, "alarm " + c[3] + " of " + c[1] + " is not disabled");
					return null;
				case "annotate":
					for (String[] d : l)
						if (d[0].equalsIgnoreCase(c[1]) && (d[1].isEmpty() || d[1].equalsIgnoreCase(c[2])) && d[2].equals(c[3]))
						{
							d[3] = c[4];
							d[4] = c[5];
						}
					return null;
				default:
					if (srv.data.server(ctx, c[1]) == null) throw new StandInServer.Failure(TErrorList.non_existent_elem, "no server " + c[1] + " in " + ctx);
					// what the alarm server knows of the alarm: its definition, then its latest episode
					for (TAlarmDefinition d : definitions(ctx, c[1]))
						if (d.getAlarmCode() == Integer.parseInt(c[3]))
						{
							e[5] = d.getAlarmTag();
							e[9] = "" + d.getAlarmSeverity();
						}
					for (Alarm a : alarms.getOrDefault(ctx.toUpperCase(), Collections.<Alarm>emptyList()))
						if (a.server.equalsIgnoreCase(c[1]) && (c[2].isEmpty() || a.device.equalsIgnoreCase(c[2])) && a.code == Integer.parseInt(c[3]))
						{
							e[5] = a.tag;
							e[7] = "" + ((a.descriptor & TAlarmMessage.ALM_TERMINATED) == 0);
							e[11] = a.property;
							e[9] = "" + a.severity;
							e[10] = "" + a.system;
						}
					l.add(e);
					return null;
			}
		});
		// input alarm system or subsystem
		m.put("DISABLED", r -> {
			List<String> l = new ArrayList<String>();
			for (String[] d : disabled(ctx, Services.in(r))) l.add(String.join("\t", d));
			return StockProperties.rows(l);
		});
	}

	private List<TAlarmDefinition> definitions(String ctx, String server)
	{
		List<TAlarmDefinition> l = new ArrayList<TAlarmDefinition>();
		List<TAlarmDefinition> own = definitions.getOrDefault((ctx + "/" + server).toUpperCase(), Collections.<TAlarmDefinition>emptyList());
		for (TAlarmDefinition d : TAlarmStockAlarm.getAlarmDefinitions())
		{
			d.setAlarmSystem(systemOf(ctx, server));
			boolean replaced = false;
			for (TAlarmDefinition o : own) replaced |= o.getAlarmCode() == d.getAlarmCode();
			if (!replaced) l.add(d);
		}
		l.addAll(own);
		return l;
	}

	/** ALARMDEFS (read; write: a definition, replacing the one of its code) and ALARMWATCH (write: property, size, format, severity, high, low) of every server. */
	void stock(Map<String, StandInServer.Handler> st)
	{
		st.put("ALARMDEFS", r -> {
			String k = (r.server.context + "/" + r.server.name).toUpperCase();
			if (r.isWrite())
			{
				TAlarmDefinition d = ServiceRecords.fromRow(TAlarmDefinition.class, Services.in(r));
				List<TAlarmDefinition> l = definitions.computeIfAbsent(k, x -> new CopyOnWriteArrayList<TAlarmDefinition>());
				l.removeIf(o -> o.getAlarmCode() == d.getAlarmCode());
				l.add(d);
				return null;
			}
			List<String> l = new ArrayList<String>();
			for (TAlarmDefinition d : definitions(r.server.context, r.server.name)) l.add(ServiceRecords.toRow(d));
			return StockProperties.rows(l);
		});
		st.put("ALARMWATCH", r -> {
			String[] c = Services.in(r).split("\t", -1);
			if (r.server.prop(c[0]) == null) throw new StandInServer.Failure(TErrorList.illegal_property, "no property " + c[0] + " at " + r.server.fullName());
			Watch w = new Watch();
			w.property = c[0];
			w.device = r.device;
			w.severity = Integer.parseInt(c[3]);
			w.high = Float.parseFloat(c[4]);
			w.low = Float.parseFloat(c[5]);
			if (w.high < w.low) throw new StandInServer.Failure(TErrorList.out_of_range, "the high limit lies below the low one");
			watches.computeIfAbsent((r.server.context + "/" + r.server.name).toUpperCase(), k -> new CopyOnWriteArrayList<Watch>()).add(w);
			return null;
		});
	}
}
