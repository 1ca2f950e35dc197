/*
 * Stand-in for the control system's central services (not for outside code): registers the
 * archive, operation history, alarm, event archive and central log servers of every context in
 * the stand-in, with the configuration tables they keep (seeded from stubs/tine/services.txt,
 * changed by what clients write).
 */
package standin.tine;

import de.pellerio.tine.definitions.TErrorList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The services of one stand-in. Per context: CTX/HISTORY and CTX/ARCHIVER (central archive and
 * archiver configuration), CTX/STATE and CTX/ALARMSTATE (operation history), CTX/CAS (alarms),
 * CTX/EVENTA (event archive); and SITE/CLOG (central log). Every service keeps tables: rows
 * of columns (tab-separated text) under key columns. A table property answers the rows of a key
 * (input: the key columns, "*" matches any) and takes "key line, then rows" as a write (no rows:
 * the key is removed); TABLE + "NAMES" answers the distinct values of the column after the given
 * key columns.
 * <p>
 * Lines of the data file, fields separated by '|': {@code table|CTX|TABLE|key;columns|row|columns},
 * {@code history|CTX|SERVER|PROPERTY|archive ms|depth|heartbeat s|percent|absolute},
 * {@code archive|CTX|KEYWORD|SERVER|PROPERTY|subsystem|description},
 * {@code watch|CTX|SERVER|PROPERTY|DEVICE|severity|high|low},
 * {@code trigger|CTX|NAME|ARCHIVE CONTEXT|SERVER|PROPERTY,PROPERTY|period s|depth|description}.
 */
public final class Services
{
	final StandInServer srv;
	/** rows by "CTX\0TABLE\0key columns" */
	private final Map<String, List<String>> tables = new ConcurrentHashMap<String, List<String>>();
	final Set<String> contexts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	final HistoryService history;
	final AlarmService alarms;
	final EventArchiveService events;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stand-in services");
		t.setDaemon(true);
		return t;
	});

	private Services(StandInServer srv, List<String[]> lines)
	{
		this.srv = srv;
		for (StandInData.Server s : srv.data.servers.values()) contexts.add(s.context);
		for (String[] l : lines) if (l.length > 1) contexts.add(l[1]);
		for (String[] l : lines)
			if (l[0].equals("table"))
			{
				String k = key(l[1], l[2], l[3].replace(';', '\t'));
				tables.computeIfAbsent(k, x -> Collections.synchronizedList(new ArrayList<String>()))
						.add(String.join("\t", java.util.Arrays.copyOfRange(l, 4, l.length)));
			}
		history = new HistoryService(this, lines);
		alarms = new AlarmService(this, lines);
		events = new EventArchiveService(this, lines);
	}

	/** A data-file line that names what the stand-in does not serve is left out (with a warning). */
	static void skip(String[] line, String why)
	{
		System.err.println("stand-in services: " + why + ", line left out: " + String.join("|", line));
	}

	/** Called by StandInServer: reads the data file (system property standin.services, default stubs/tine/services.txt) and starts. */
	public static void register(StandInServer srv)
	{
		String file = System.getProperty("standin.services", "stubs/tine/services.txt");
		List<String[]> lines = new ArrayList<String[]>();
		if (new File(file).exists())
		{
			try (BufferedReader r = new BufferedReader(new FileReader(file)))
			{
				for (String l; (l = r.readLine()) != null;)
					if (!l.trim().isEmpty() && !l.trim().startsWith("#")) lines.add(l.trim().split("\\|", -1));
			}
			catch (IOException e)
			{
				throw new IllegalStateException("cannot read " + file, e);
			}
		}
		Services s = new Services(srv, lines);
		for (String ctx : s.contexts)
		{
			Map<String, StandInServer.Handler> archive = s.tables(ctx, "VIEWERCFG", "VIEWERLIST", "MCACFG", "SELECTCFG", "DAQRECORDS", "DAQKEYS",
					"DAQFILTERS", "DAQINPUT", "PRIORS", "PRIORDEVICES");
			s.history.archive(ctx, archive);
			s.put(ctx, "HISTORY", archive);
			s.put(ctx, "ARCHIVER", archive);
			Map<String, StandInServer.Handler> state = s.tables(ctx, "STATES", "PROCEDURES", "PROCSTATES", "OHCONFIG", "PROFILES", "AVSYSTEMS", "AVGROUPS");
			s.history.operationHistory(ctx, state);
			s.put(ctx, "STATE", state);
			s.put(ctx, "ALARMSTATE", state);
			Map<String, StandInServer.Handler> cas = s.tables(ctx, "SYSTEMS", "SERVERS", "ACTIONS", "SYSTEMCODES");
			s.alarms.cas(ctx, cas);
			s.put(ctx, "CAS", cas);
			Map<String, StandInServer.Handler> eventa = s.tables(ctx, "TRIGGERTABLE", "TRIGGERDB", "TRIGGERINPUT", "TRCCONFIGS", "TRCCHANNELS",
					"TRCCOMPONENTS");
			s.events.eventArchive(ctx, eventa);
			s.put(ctx, "EVENTA", eventa);
		}
		srv.services.put("SITE/CLOG", s.centralLog());
		s.history.stock(srv.stock);
		s.alarms.stock(srv.stock);
		s.timer.scheduleAtFixedRate(s::tick, 0, 1, TimeUnit.SECONDS);
	}

	private boolean manifestWritten;

	/** Registers a service server, unless the data file has a device server of that name. */
	private void put(String ctx, String name, Map<String, StandInServer.Handler> m)
	{
		if (srv.data.server(ctx, name) == null) srv.services.put((ctx + "/" + name).toUpperCase(), m);
	}

	/** Once a second: the histories record, the alarm server checks, the triggers fire. */
	private void tick()
	{
		long now = System.currentTimeMillis();
		try
		{
			if (!manifestWritten)
			{
				writeManifest();
				manifestWritten = true;
			}
			history.record(now);
			alarms.scan(now);
			events.fire(now);
		}
		catch (RuntimeException e)
		{
			srv.log("SITE/SERVICES", "scan failed: " + e);
		}
	}

	// ------------------------------------------------------------------ tables

	private static String key(String ctx, String table, String key)
	{
		return ctx.toUpperCase() + "\0" + table.toUpperCase() + "\0" + key;
	}

	/** The rows of a key (a copy). */
	List<String> rows(String ctx, String table, String key)
	{
		List<String> l = tables.get(key(ctx, table, key));
		if (l == null) return new ArrayList<String>();
		synchronized (l)
		{
			return new ArrayList<String>(l);
		}
	}

	void setRows(String ctx, String table, String key, List<String> rows)
	{
		if (rows.isEmpty()) tables.remove(key(ctx, table, key));
		else tables.put(key(ctx, table, key), Collections.synchronizedList(new ArrayList<String>(rows)));
	}

	/** The keys of a table of a context whose columns match (columns "*" match any; fewer given columns: a prefix). */
	List<String[]> keys(String ctx, String table, String[] match, boolean prefix)
	{
		String p = ctx.toUpperCase() + "\0" + table.toUpperCase() + "\0";
		List<String[]> l = new ArrayList<String[]>();
		for (String k : new TreeSet<String>(tables.keySet()))
		{
			if (!k.startsWith(p)) continue;
			String[] c = k.substring(p.length()).split("\t", -1);
			if (prefix ? c.length <= match.length : c.length != match.length) continue;
			boolean ok = true;
			for (int i = 0; i < match.length && ok; i++)
				ok = match[i].equals("*") || match[i].equalsIgnoreCase(c[i]);
			if (ok) l.add(c);
		}
		return l;
	}

	private static String[] columns(String input) { return input.split("\t", -1); }

	/** The text input of a request with its empty leading columns (new lines and NULs at the end removed). */
	static String in(StandInServer.Request r)
	{
		Object o = r.input == null ? "" : r.input.getFormat() == 4 ? r.input.getDataObject() : StandInServer.text(r.input);
		String s = o instanceof char[] ? new String((char[]) o) : String.valueOf(o);
		int e = s.length();
		while (e > 0 && (s.charAt(e - 1) == '\n' || s.charAt(e - 1) == '\0' || s.charAt(e - 1) == '\r')) e--;
		return s.substring(0, e);
	}

	/** The service map of a context with the table properties (TABLE and TABLE + "NAMES"). */
	private Map<String, StandInServer.Handler> tables(String ctx, String... names)
	{
		Map<String, StandInServer.Handler> m = new ConcurrentHashMap<String, StandInServer.Handler>();
		for (String t : names)
		{
			m.put(t, r -> {
				if (r.isWrite())
				{
					String in = Services.in(r);
					int nl = in.indexOf('\n');
					String k = nl < 0 ? in : in.substring(0, nl);
					List<String> rows = new ArrayList<String>();
					if (nl >= 0) for (String x : in.substring(nl + 1).split("\n")) if (!x.isEmpty()) rows.add(x);
					setRows(ctx, t, k, rows);
					srv.log(ctx + "/" + t, r.wire.user + " wrote " + rows.size() + " rows of " + k.replace('\t', '/'));
					return null;
				}
				List<String> out = new ArrayList<String>();
				for (String[] k : keys(ctx, t, columns(Services.in(r)), false))
					out.addAll(rows(ctx, t, String.join("\t", k)));
				return StockProperties.rows(out);
			});
			m.put(t + "NAMES", r -> {
				String in = Services.in(r);
				String[] match = in.isEmpty() ? new String[0] : columns(in);
				Set<String> out = new LinkedHashSet<String>();
				for (String[] k : keysLonger(ctx, t, match))
					if (k.length > match.length) out.add(k[match.length]);
				return StockProperties.rows(new ArrayList<String>(out));
			});
		}
		m.put("RELOAD", r -> {
			srv.log(ctx + "/CONFIG", r.wire.user + " asked for a reload; " + tables.size() + " tables in use");
			return null;
		});
		return m;
	}

	/** Keys with more columns than match whose first columns match. */
	private List<String[]> keysLonger(String ctx, String table, String[] match)
	{
		String p = ctx.toUpperCase() + "\0" + table.toUpperCase() + "\0";
		List<String[]> l = new ArrayList<String[]>();
		for (String k : new TreeSet<String>(tables.keySet()))
		{
			if (!k.startsWith(p)) continue;
			String[] c = k.substring(p.length()).split("\t", -1);
			if (c.length <= match.length) continue;
			boolean ok = true;
			for (int i = 0; i < match.length && ok; i++)
				ok = match[i].equals("*") || match[i].equalsIgnoreCase(c[i]);
			if (ok) l.add(c);
		}
		return l;
	}

	// ------------------------------------------------------------------ central log

	private final List<String[]> clog = Collections.synchronizedList(new ArrayList<String[]>());

	/** Adds an entry of a service of the stand-in to the central log. */
	void clog(String logger, String ctx, String server, String text)
	{
		clog.add(new String[] { "" + System.currentTimeMillis(), logger, ctx, server, "standin", "CLOG_PRIORITY_ROUTINE", "CLOG_STATUS_INFO", text });
	}

	/** SITE/CLOG: LOG (write) a row "time, logger, context, server, user, priority, status, text"; ENTRIES (input: maximum, then filter rows). */
	private Map<String, StandInServer.Handler> centralLog()
	{
		Map<String, StandInServer.Handler> m = new ConcurrentHashMap<String, StandInServer.Handler>();
		long now = System.currentTimeMillis();
		for (StandInData.Fec f : srv.data.fecs.values())
			clog.add(new String[] { "" + now, "Watchdog", "SITE", f.name, "standin", "CLOG_PRIORITY_USEFUL", "CLOG_STATUS_INFO",
					"front end " + f.name + " started" });
		m.put("LOG", r -> {
			String[] c = Services.in(r).split("\t", -1);
			if (c.length < 8) throw new StandInServer.Failure(TErrorList.illegal_data_size, "a log entry has 8 columns");
			clog.add(c);
			return null;
		});
		m.put("ENTRIES", r -> {
			String[] in = r.input == null ? new String[] { "1000" } : Services.in(r).split("\n");
			int max = Integer.parseInt(in[0].trim());
			List<String> out = new ArrayList<String>();
			synchronized (clog)
			{
				for (String[] e : clog)
				{
					if (out.size() >= max) break;
					for (int i = 1; i < in.length; i++)
						if (matches(e, columns(in[i])))
						{
							out.add(String.join("\t", e));
							break;
						}
				}
			}
			return StockProperties.rows(out);
		});
		return m;
	}

	/** filter: context, server, user, logger, priority, status, start, stop */
	private static boolean matches(String[] e, String[] f)
	{
		long t = Long.parseLong(e[0]);
		if (t < Long.parseLong(f[6]) || t > Long.parseLong(f[7])) return false;
		int[] cols = { 2, 3, 4, 1 };
		for (int i = 0; i < 4; i++)
			if (!f[i].isEmpty() && !e[cols[i]].toLowerCase().contains(f[i].toLowerCase())) return false;
		return true;
	}

	// ------------------------------------------------------------------ manifest

	/** The front end's manifest fecmf.csv (servers exported), in FEC_HOME or the temporary folder's tine-fec. */
	private void writeManifest()
	{
		String home = System.getProperty("FEC_HOME", System.getenv("FEC_HOME"));
		File dir = new File(home != null ? home : new File(System.getProperty("java.io.tmpdir"), "tine-fec").getPath());
		if (!dir.isDirectory() && !dir.mkdirs()) return;
		try (PrintWriter w = new PrintWriter(new FileWriter(new File(dir, "fecmf.csv"))))
		{
			w.println("EXPORT,CONTEXT,EQM,FEC,PORT,VERSION,FEC_HOME,LAST_STARTED,COMMAND_LINE,WORKING_DIRECTORY");
			String started = new java.util.Date().toString();
			for (StandInData.Server s : srv.data.servers.values())
				w.println(String.join(",", s.name, s.context, s.eqm, s.fec, "" + (srv.port + s.offset), s.version, dir.getPath(), started,
						"standin.tine.StandInServer", System.getProperty("user.dir")));
		}
		catch (IOException e)
		{
			srv.log("SITE/SERVICES", "cannot write the manifest: " + e);
		}
	}
}
