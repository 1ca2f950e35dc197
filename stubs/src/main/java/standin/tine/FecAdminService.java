/*
 * Stand-in for front-end administration on the control-system side (not for outside code): the
 * watchdog servers (eqm WDOGEQM) that supervise processes on a host, the FEC statistics servers
 * (server name FECSTATS), the tables of CDI servers (eqm CDIEQM), and the stock properties the FEC
 * remote control reads from every server (local alarms, watch table, histories, log files, settings).
 * Servers, devices and properties come from stubs/tine/standin.txt; this file computes the values.
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.ServiceRecords;
import de.pellerio.tine.server.alarms.TAlarmDefinition;
import de.pellerio.tine.server.alarms.TAlarmStockAlarm;

import java.lang.management.ManagementFactory;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A watchdog's processes are the devices after its first one (the watchdog itself). Start, Stop,
 * Restart, StartTineMonitor and StopTineMonitor act on the process named by the device; a value
 * written to Reboot restarts all processes; a value written to Suspend suspends the watchdog for
 * that many seconds; its configuration file watchdog.cfg is read and replaced through SRVLOGFILE
 * and reloaded by Reload on the watchdog's own device. Once a second the served arrays (CPU,
 * Memory, Status, counters) are computed from the processes' states and this machine's load.
 */
final class FecAdminService
{
	/** Status bits of a process (bitfield WDStsBits of the data file). */
	private static final int RUNNING = 0x1, STOPPED = 0x2, PROP_TIMEOUT = 0x20, PROP_DISABLED = 0x40, SUSPENDED = 0x80;

	private static final class Proc
	{
		boolean running = true, monitored = true;
		int starts = 1, stops, retries, cpuViolations, memViolations;
		double notRunningSince, lastRetry;
		long memory = (long) (20 + 200 * Math.random()) << 20;
	}

	private final StandInServer srv;
	private final Map<String, List<Proc>> watchdogs = new ConcurrentHashMap<String, List<Proc>>();
	private final Map<String, Long> suspendedUntil = new ConcurrentHashMap<String, Long>();
	/** winDog servers (eqm WINDOGEQM): per server the processes, each {alias, dependency, exe, autoRestart, running, last start, last stop (epoch s)}. */
	private final Map<String, List<String[]>> windogs = new ConcurrentHashMap<String, List<String[]>>();
	/** The configuration file (watchdog.cfg) of each watchdog, by server. */
	private final Map<String, String> configs = new ConcurrentHashMap<String, String>();
	/** CDI tables by "CTX/SERVER/PROPERTY": text rows. */
	private final Map<String, String> cdi = new ConcurrentHashMap<String, String>();

	private FecAdminService(StandInServer srv)
	{
		this.srv = srv;
	}

	static void register(StandInServer srv)
	{
		FecAdminService f = new FecAdminService(srv);
		for (StandInData.Server s : servers(srv))
			if (s.eqm.equalsIgnoreCase("WDOGEQM"))
			{
				List<Proc> l = new ArrayList<Proc>();
				for (int i = 1; i < s.devices.size(); i++) l.add(new Proc());
				f.watchdogs.put(s.fullName(), l);
				// the configuration of the processes (Info) from the data file, a row per process
				StandInData.Prop info = s.prop("Info");
				if (info != null && info.format == 7)
				{
					List<List<String>> rows = new ArrayList<List<String>>();
					for (String r : info.initial.split(";")) rows.add(java.util.Arrays.asList(r.split(",", -1)));
					for (int i = 1; i < s.devices.size(); i++)
					{
						List<List<String>> own = new ArrayList<List<String>>(rows.subList(i - 1, rows.size()));
						own.addAll(rows.subList(0, i - 1));
						s.values.put((s.devices.get(i) + "/" + info.name).toUpperCase(), StandInServer.structValue(srv.struct(info.tag), own));
					}
				}
			}
		for (StandInData.Server s : servers(srv))
			if (s.eqm.equalsIgnoreCase("WINDOGEQM") && s.prop("PROCESSINF") != null)
			{
				List<String[]> l = new ArrayList<String[]>();
				for (String r : s.prop("PROCESSINF").initial.split(";"))
				{
					String[] c = r.split(",", -1);
					l.add(new String[] { c[0], c[1], c[2], c[3], "1", Long.toString(s.startTime / 1000), "0" });
				}
				f.windogs.put(s.fullName(), l);
			}
		f.stock(srv.stock);
		f.aliases(srv.services.get("SITE/ENS"));
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in fec admin");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleAtFixedRate(() -> {
			try
			{
				f.step();
			}
			catch (RuntimeException e)
			{
				srv.log("SITE/FECADMIN", "step failed: " + e);
			}
		}, 0, 1000, TimeUnit.MILLISECONDS);
	}

	private static List<StandInData.Server> servers(StandInServer srv)
	{
		synchronized (srv.data.servers)
		{
			return new ArrayList<StandInData.Server>(srv.data.servers.values());
		}
	}

	private void stock(Map<String, StandInServer.Handler> st)
	{
		st.put("START", r -> command(r, (p, s) -> start(p)));
		st.put("STOP", r -> command(r, (p, s) -> stop(p)));
		st.put("RESTART", r -> command(r, (p, s) -> {
			stop(p);
			start(p);
		}));
		st.put("STARTTINEMONITOR", r -> command(r, (p, s) -> p.monitored = true));
		st.put("STOPTINEMONITOR", r -> command(r, (p, s) -> p.monitored = false));
		// the watchdog itself reloads its configuration file, a process its own configuration
		st.put("RELOAD", r -> {
			if (!watchdogs.containsKey(r.server.fullName()) || r.server.devices.indexOf(r.device) != 0)
				return command(r, (p, s) -> srv.log(s.context + "/" + s.name, "configuration of " + r.device + " reloaded"));
			String cfg = configs.computeIfAbsent(r.server.fullName(), k -> configuration(r.server));
			java.util.Set<String> ids = new java.util.LinkedHashSet<String>();
			for (String line : cfg.split("\n"))
				if (line.trim().startsWith("[") && line.contains("]")) ids.add(line.trim().substring(1, line.trim().indexOf(']')));
			srv.log(r.server.context + "/" + r.server.name, r.wire.user + ": configuration reloaded from watchdog.cfg, processes " + ids);
			return null;
		});
		// a watchdog's configuration file (watchdog.cfg, also as config/watchdog.cfg): read, or replaced by a write to that device
		StandInServer.Handler log = st.get("SRVLOGFILE");
		st.put("SRVLOGFILE", r -> {
			String file = r.isWrite() ? r.device : r.inputText();
			if (r.server == null || !watchdogs.containsKey(r.server.fullName()) || !file.toLowerCase().endsWith("watchdog.cfg")) return log.read(r);
			if (!r.isWrite()) return new TDataType(configs.computeIfAbsent(r.server.fullName(), k -> configuration(r.server)));
			configs.put(r.server.fullName(), r.inputText());
			srv.log(r.server.context + "/" + r.server.name, r.wire.user + " uploaded " + file);
			return null;
		});
		// the legacy process control of a winDog server: by alias, all processes, auto restart by executable
		st.put("ALIASSTART", r -> windog(r, (p, in) -> p[0].equalsIgnoreCase(in), true));
		st.put("ALIASSTOP", r -> windog(r, (p, in) -> p[0].equalsIgnoreCase(in), false));
		st.put("STARTALL", r -> windog(r, (p, in) -> true, true));
		st.put("STOPALL", r -> windog(r, (p, in) -> true, false));
		// input "<exe>,true|false": sets the process's auto restart as asked
		st.put("AUTORST", r -> windog(r, (p, in) -> {
			int c = in.lastIndexOf(',');
			if (c < 0 || !p[2].equalsIgnoreCase(in.substring(0, c))) return false;
			p[3] = Boolean.parseBoolean(in.substring(c + 1).trim()) ? "1" : "0";
			return true;
		}, null));
		// the CDI server's tables: text rows, replaced as a whole by a write
		for (String t : new String[] { "CDIADDR", "CDIMANIFEST", "CDISCHDB", "CDISRVDB" })
			st.put(t, r -> {
				String k = cdiServer(r) + "/" + t;
				if (r.isWrite())
				{
					cdi.put(k, r.input == null ? "" : r.input.toString());
					srv.log(cdiServer(r), r.wire.user + " assigned " + t + " (" + rowCount(cdi.get(k)) + " rows)");
					return null;
				}
				return new TDataType(cdi.getOrDefault(k, ""));
			});
		st.put("CDISTOP", r -> {
			String k = cdiServer(r);
			srv.log(k, "stopped by " + r.wire.user + ", restarted with " + rowCount(cdi.getOrDefault(k + "/CDIADDR", "")) + " address entries");
			return null;
		});
		// local alarms: every property whose current value lies outside its limits
		// count, day of month of the most recent, code of the most severe, code of the most recent, highest severity
		st.put("NALARMS", r -> {
			List<List<String>> l = alarms(r);
			int[] n = { l.size(), java.time.LocalDate.now().getDayOfMonth(), 0, 0, 0 };
			for (List<String> a : l)
			{
				n[3] = Integer.parseInt(a.get(3));
				if (Integer.parseInt(a.get(4)) > n[4])
				{
					n[4] = Integer.parseInt(a.get(4));
					n[2] = n[3];
				}
			}
			return TDataType.toTDataType(n);
		});
		st.put("ALARMS", r -> StandInServer.structValue(srv.struct("LclAlarm"), alarms(r)));
		st.put("NALMDEFS", r -> TDataType.toTDataType(new int[] { definitions(r).size() }));
		st.put("ALMDEFS", r -> {
			List<List<String>> rows = new ArrayList<List<String>>();
			for (TAlarmDefinition d : definitions(r))
				rows.add(row(d.getAlarmTag(), d.getAlarmCode(), d.getAlarmText(), d.getAlarmSeverity(), d.getAlarmSystem(), d.getAlarmDataFormat(),
						d.getAlarmDataArraySize()));
			return StandInServer.structValue(srv.struct("LclAlmDef"), rows);
		});
		st.put("ALMWATCHTBL", r -> {
			List<List<String>> rows = new ArrayList<List<String>>();
			for (StandInData.Prop p : r.server.props.values())
				if (p.max > p.min && p.format != 4) rows.add(row(p.name + " (all devices): high " + p.max + ", low " + p.min));
			return StandInServer.structValue(srv.struct("LclWatch"), rows);
		});
		// the settings of the server's FEC process: one structure (SrvSetting) unless text is asked for
		st.put("SRVSETTINGS", r -> {
			List<String> row = new ArrayList<String>();
			for (String[] kv : settings(r.server)) row.add(kv[1]);
			if (r.wire.outFormat == 7 || r.wire.outFormat == 254) return StandInServer.structValue(srv.struct("SrvSetting"), Collections.singletonList(row));
			List<String> l = new ArrayList<String>();
			for (String[] kv : settings(r.server)) l.add(kv[0] + "=" + kv[1]);
			return StockProperties.rows(l);
		});
		st.put("SRVLOGFILES", r -> TDataType.toTDataType(watchdogs.containsKey(r.server.fullName()) ? "fec.log;watchdog.cfg" : "fec.log", (short) 36));
		st.put("LOGFILE", r -> srv.stock.get("SRVLOGFILE").read(new StandInServer.Request(r.wire, r.server, r.device, null)));
		// the local histories: their property names, or as structures one per device with its record
		StandInServer.Handler histories = r -> {
			TDataType v = srv.stock.get("HSTPROPS").read(new StandInServer.Request(r.wire, r.server, r.device, null));
			if (r.wire.outFormat != 7) return TDataType.toTDataType(v.toString().trim().replace('\n', ';'), (short) 36);
			List<List<String>> rows = new ArrayList<List<String>>();
			for (String p : v.toString().trim().split("\n"))
				for (String d : r.server.devices)
					try
					{
						String[] c = srv.stock.get("HSTRECORD").read(new StandInServer.Request(r.wire, r.server, d, new TDataType(p))).toString().trim().split("\t");
						rows.add(row(c[0], d, c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8], c[9]));
					}
					catch (StandInServer.Failure e)
					{
						// no local history of p at d
					}
			return StandInServer.structValue(srv.struct("HstRecord"), rows);
		};
		st.put("HISTORIES", histories);
		st.put("NHISTORIES", r -> {
			de.pellerio.tine.client.TWire q = new de.pellerio.tine.client.TWire();
			q.outFormat = 7;
			return TDataType.toTDataType(new int[] { histories.read(new StandInServer.Request(q, r.server, r.device, null)).getCompletionLength() });
		});
	}

	/**
	 * A server exported with the FEC and equipment module of a server that is already there is an
	 * alias of that server (the module exported under one more name); removing it drops the alias.
	 */
	private void aliases(Map<String, StandInServer.Handler> ens)
	{
		StandInServer.Handler export = ens.get("EXPORT"), remove = ens.get("REMOVE");
		ens.put("EXPORT", r -> {
			String[] c = (r.inputText() + "\t\t\t\t\t").split("\t", -1);
			boolean isNew = srv.data.server(c[0], c[1]) == null;
			TDataType v = export.read(r);
			StandInData.Server a = srv.data.server(c[0], c[1]);
			if (isNew && a != null)
				for (StandInData.Server s : servers(srv))
					if (s != a && s.fec.equalsIgnoreCase(a.fec) && s.eqm.equalsIgnoreCase(a.eqm) && !s.aliases.contains(a.name)) s.aliases.add(a.name);
			return v;
		});
		ens.put("REMOVE", r -> {
			TDataType v = remove.read(r);
			String n = r.inputText();
			if (n.contains("/"))
				for (StandInData.Server s : servers(srv))
					s.aliases.removeIf(x -> x.equalsIgnoreCase(n.substring(n.lastIndexOf('/') + 1)));
			return v;
		});
	}

	private interface Match
	{
		boolean test(String[] process, String input);
	}

	/** The watchdog.cfg of a watchdog of the data file: its server and, per process, the settings of its Info row. */
	private static String configuration(StandInData.Server s)
	{
		StringBuilder sb = new StringBuilder("CONTEXT: " + s.context + "\nSERVER: " + s.name + "\nFEC: " + s.fec + "\nSUBSYSTEM: " + s.subsystem + "\n");
		StandInData.Prop info = s.prop("Info");
		String[] rows = info == null ? new String[0] : info.initial.split(";");
		for (int i = 1; i < s.devices.size(); i++)
		{
			String[] c = (i - 1 < rows.length ? rows[i - 1] : "").split(",", -1);
			sb.append('[').append(s.devices.get(i)).append("]\n");
			String[] keys = { "ALIAS", "NAME", null, "PATH_TO_EXECUTABLE", "COMMAND_LINE_PARAMETERS", null, null, "WORKING_DIRECTORY", "PROCESS_CAPTION",
					"PRECEDING_PROCESSES" };
			for (int k = 0; k < keys.length && k < c.length; k++)
				if (keys[k] != null && !c[k].isEmpty()) sb.append(keys[k]).append(": ").append(c[k]).append('\n');
		}
		return sb.toString();
	}

	/** Starts (or stops, or with start null leaves as they are) the processes of a winDog server that match the input. */
	private TDataType windog(StandInServer.Request r, Match m, Boolean start)
	{
		List<String[]> l = windogs.get(r.server.fullName());
		if (l == null) throw new StandInServer.Failure(TErrorList.illegal_property, r.server.fullName() + " is no winDog server");
		String in = r.inputText().trim();
		int n = 0;
		synchronized (l)
		{
			for (String[] p : l)
				if (m.test(p, in))
				{
					n++;
					if (start != null && p[4].equals(start ? "0" : "1"))
					{
						p[4] = start ? "1" : "0";
						p[start ? 5 : 6] = Long.toString(System.currentTimeMillis() / 1000);
					}
				}
		}
		if (n == 0) throw new StandInServer.Failure(TErrorList.illegal_equipment_number, "no process " + in);
		srv.log(r.server.context + "/" + r.server.name, r.wire.user + ": " + r.wire.property + " " + in);
		step();
		return null;
	}

	private static int rowCount(String text)
	{
		return text.trim().isEmpty() ? 0 : text.trim().split("\n").length;
	}

	private static String cdiServer(StandInServer.Request r)
	{
		if (!r.server.eqm.equalsIgnoreCase("CDIEQM")) throw new StandInServer.Failure(TErrorList.illegal_property, r.server.fullName() + " is no CDI server");
		return r.server.context + "/" + r.server.name;
	}

	private interface Command
	{
		void run(Proc p, StandInData.Server s);
	}

	/** A command of a watchdog, for the process named by the device. */
	private TDataType command(StandInServer.Request r, Command c)
	{
		List<Proc> l = watchdogs.get(r.server.fullName());
		if (l == null) throw new StandInServer.Failure(TErrorList.illegal_property, r.server.fullName() + " is no watchdog");
		int i = r.server.devices.indexOf(r.device) - 1;
		if (i < 0) throw new StandInServer.Failure(TErrorList.illegal_equipment_number, r.device + " is no process of " + r.server.fullName());
		synchronized (l)
		{
			c.run(l.get(i), r.server);
		}
		srv.log(r.server.context + "/" + r.server.name, r.wire.user + ": " + r.wire.property + " " + r.device);
		step();
		return null;
	}

	private static void start(Proc p)
	{
		if (p.running) return;
		p.running = true;
		p.starts++;
		p.lastRetry = System.currentTimeMillis() / 1000.0;
		p.notRunningSince = 0;
	}

	private static void stop(Proc p)
	{
		if (!p.running) return;
		p.running = false;
		p.stops++;
		p.notRunningSince = System.currentTimeMillis() / 1000.0;
	}

	/** The local alarms of the server: every watched value outside its limits, with the server's definition of the alarm. */
	private List<List<String>> alarms(StandInServer.Request r)
	{
		StandInData.Server s = r.server;
		java.util.Map<Integer, TAlarmDefinition> defs = new java.util.HashMap<Integer, TAlarmDefinition>();
		for (TAlarmDefinition d : definitions(r)) defs.put(d.getAlarmCode(), d);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (StandInData.Prop p : s.props.values())
		{
			if (!(p.max > p.min) || p.format == 4 || p.format == 7) continue;
			for (String d : s.devices)
			{
				double v;
				try
				{
					v = Double.parseDouble(StandInServer.text(srv.generate(s, d, p, null)).split(";")[0]);
				}
				catch (RuntimeException e)
				{
					continue;
				}
				if (v > p.max || v < p.min)
				{
					int code = v > p.max ? TAlarmStockAlarm.VALUE_TOO_HIGH : TAlarmStockAlarm.VALUE_TOO_LOW;
					TAlarmDefinition def = defs.get(code);
					rows.add(row(s.name, d, p.name, code, def == null ? 4 : def.getAlarmSeverity(), def == null ? 0 : def.getAlarmSystem(),
							System.currentTimeMillis() / 1000.0, p.name + (v > p.max ? " above " + p.max : " below " + p.min)));
				}
			}
		}
		return rows;
	}

	/** The server's alarm definitions (those of the alarm service). */
	private List<TAlarmDefinition> definitions(StandInServer.Request r)
	{
		List<TAlarmDefinition> l = new ArrayList<TAlarmDefinition>();
		StandInServer.Handler h = srv.stock.get("ALARMDEFS");
		if (h == null) return l;
		for (String line : h.read(new StandInServer.Request(r.wire, r.server, r.device, null)).toString().split("\n"))
			if (!line.trim().isEmpty()) l.add(ServiceRecords.fromRow(TAlarmDefinition.class, line));
		return l;
	}

	private static List<String> row(Object... cols)
	{
		List<String> l = new ArrayList<String>();
		for (Object c : cols) l.add(String.valueOf(c));
		return l;
	}

	/**
	 * The FEC console of the stand-in (the FEC of its servers at port offset 0): text commands, one a
	 * line, on loopback port 10503 plus the distance of the stand-in's port from 10000.
	 */
	private java.net.ServerSocket console;
	private volatile int debugLevel;
	private boolean consoleTried;

	private void startConsole()
	{
		try
		{
			console = new java.net.ServerSocket(10503 + srv.port - 10000, 5, java.net.InetAddress.getLoopbackAddress());
		}
		catch (java.io.IOException e)
		{
			srv.log("SITE/FECADMIN", "no FEC console: " + e.getMessage());
			console = null;
			return;
		}
		Thread t = new Thread(() -> {
			while (!console.isClosed())
			{
				try (java.net.Socket c = console.accept();
						java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream()));
						java.io.PrintWriter out = new java.io.PrintWriter(c.getOutputStream(), true))
				{
					for (String line; (line = in.readLine()) != null;)
						out.println(consoleAnswer(line.trim()));
				}
				catch (java.io.IOException e)
				{
				}
			}
		}, "stand-in FEC console");
		t.setDaemon(true);
		t.start();
	}

	/** Name and value of each setting of the FEC process that serves s; the console sets the debug level. */
	private String[][] settings(StandInData.Server s)
	{
		return new String[][] { { "context", s.context }, { "server", s.name }, { "fec", s.fec }, { "eqm", s.eqm },
				{ "port", "" + (srv.port + s.offset) }, { "devices", "" + s.devices.size() }, { "properties", "" + s.props.size() },
				{ "startTime", "" + new java.util.Date(s.startTime) }, { "debugLevel", "" + debugLevel } };
	}

	String consoleAnswer(String command)
	{
		StringBuilder sb = new StringBuilder();
		List<StandInData.Server> l = servers(srv);
		switch (command.replaceAll("\\s+", " ").toLowerCase())
		{
			case "help":
				return "commands: help, get clients|contracts|connections|stats|modules|time|version|settings|debug, set debug = 0..4";
			case "get clients":
				for (StandInData.Server s : l)
					for (String k : s.clients.keySet()) sb.append(s.fullName()).append(": ").append(k).append('\n');
				return sb.length() == 0 ? "no clients" : sb.toString().trim();
			case "get contracts":
				for (StandInData.Server s : l)
					if (!s.contracts.isEmpty()) sb.append(s.fullName()).append(": ").append(s.contracts.size()).append(" contracts\n");
				return sb.length() == 0 ? "no contracts" : sb.toString().trim();
			case "get connections":
			{
				java.util.Set<String> c = new java.util.TreeSet<String>();
				for (StandInData.Server s : l)
					for (String k : s.clients.keySet()) c.add(k.substring(k.indexOf('@') + 1));
				return c.size() + " client connections " + c;
			}
			case "get stats":
			{
				int calls = 0, errors = 0;
				for (StandInData.Server s : l)
				{
					calls += s.nCalls;
					errors += s.nErrors;
				}
				return "calls " + calls + ", errors " + errors + ", servers " + l.size();
			}
			case "get modules":
				for (StandInData.Server s : l) sb.append(s.eqm).append(" exported as ").append(s.fullName()).append('\n');
				return sb.toString().trim();
			case "get time":
				return new java.util.Date().toString();
			case "get version":
				return "stand-in FEC, library " + de.pellerio.tine.startup.TInitializerFactory.getInstance().getInitializer().getVersion();
			case "get settings":
				return "port " + srv.port + ", servers " + l.size() + ", debug " + debugLevel;
			case "get debug":
				return "debug = " + debugLevel;
			default:
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("set debug\\s*=\\s*([0-4])").matcher(command.toLowerCase());
				if (m.matches())
				{
					debugLevel = Integer.parseInt(m.group(1));
					return "debug = " + debugLevel;
				}
				return "unknown command '" + command + "' (try help)";
		}
	}

	/** Once a second: the watchdogs' arrays and the FEC statistics. */
	synchronized void step()
	{
		if (!consoleTried && srv.port != 0)
		{
			consoleTried = true;
			startConsole();
		}
		long now = System.currentTimeMillis();
		double load = Math.max(0, ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
		int ncpu = Runtime.getRuntime().availableProcessors();
		for (StandInData.Server s : servers(srv))
		{
			List<Proc> l = watchdogs.get(s.fullName());
			if (l != null) stepWatchdog(s, l, now, load, ncpu);
			else if (windogs.containsKey(s.fullName())) stepWindog(s, windogs.get(s.fullName()));
			else if (s.name.equalsIgnoreCase("FECSTATS")) stepStatistics(s);
		}
	}

	private void stepWatchdog(StandInData.Server s, List<Proc> l, long now, double load, int ncpu)
	{
		String wd = s.devices.get(0);
		TDataType reboot = s.values.remove((wd + "/Reboot").toUpperCase());
		if (reboot != null && !StandInServer.text(reboot).startsWith("0"))
		{
			srv.log(s.context + "/" + s.name, "reboot: all processes restarted");
			for (Proc p : l)
			{
				stop(p);
				start(p);
			}
		}
		TDataType suspend = s.values.remove((wd + "/Suspend").toUpperCase());
		if (suspend != null) suspendedUntil.put(s.fullName(), now + 1000L * (long) Double.parseDouble(StandInServer.text(suspend).split(";")[0]));
		int remaining = (int) Math.max(0, (suspendedUntil.getOrDefault(s.fullName(), 0L) - now) / 1000);
		int n = l.size();
		int[] cpu = new int[n], nCpu = new int[n], nMem = new int[n], retry = new int[n], tine = new int[n], starts = new int[n], stops = new int[n];
		long[] mem = new long[n];
		double[] since = new double[n], last = new double[n], tineResponse = new double[n], tineRetry = new double[n];
		int[] status = new int[n];
		synchronized (l)
		{
			for (int i = 0; i < n; i++)
			{
				Proc p = l.get(i);
				if (p.running) p.memory = Math.max(1 << 20, p.memory + (long) ((Math.random() - 0.5) * (1 << 20)));
				cpu[i] = p.running ? (int) Math.min(100, load * 100 / ncpu / Math.max(1, n) + 5 * Math.random()) : 0;
				mem[i] = p.running ? p.memory : 0;
				nCpu[i] = p.cpuViolations;
				nMem[i] = p.memViolations;
				since[i] = p.notRunningSince;
				last[i] = p.lastRetry;
				retry[i] = p.retries;
				status[i] = (p.running ? RUNNING : STOPPED) | (remaining > 0 ? SUSPENDED : 0) | (p.monitored ? p.running ? 0 : PROP_TIMEOUT : PROP_DISABLED);
				tineResponse[i] = p.running && p.monitored ? now / 1000.0 : 0;
				tineRetry[i] = 0;
				tine[i] = !p.monitored ? -2 : p.running ? 0 : TErrorList.connection_timeout;
				starts[i] = p.starts;
				stops[i] = p.stops;
			}
		}
		// the arrays over all processes, at each process starting with its own value (the first
		// process holds them in order, as a read of the whole group expects)
		for (int i = 1; i < s.devices.size(); i++)
		{
			String d = s.devices.get(i);
			put(s, d, "CPU", TDataType.toTDataType(from(cpu, i - 1)));
			put(s, d, "Memory", TDataType.toTDataType(from(mem, i - 1)));
			put(s, d, "NCPUViolations", TDataType.toTDataType(from(nCpu, i - 1)));
			put(s, d, "NMemoryViolations", TDataType.toTDataType(from(nMem, i - 1)));
			put(s, d, "NotRunningSince", TDataType.toTDataType(from(since, i - 1)));
			put(s, d, "LastRetry", TDataType.toTDataType(from(last, i - 1)));
			put(s, d, "CurrentRetry", TDataType.toTDataType(from(retry, i - 1)));
			put(s, d, "Status", TDataType.toTDataType(from(status, i - 1)));
			put(s, d, "LastTineResponse", TDataType.toTDataType(from(tineResponse, i - 1)));
			put(s, d, "LastTineRetry", TDataType.toTDataType(from(tineRetry, i - 1)));
			put(s, d, "TineStatus", TDataType.toTDataType(from(tine, i - 1)));
			put(s, d, "NStartedByWD", TDataType.toTDataType(from(starts, i - 1)));
			put(s, d, "NStoppedByWD", TDataType.toTDataType(from(stops, i - 1)));
		}
		Runtime rt = Runtime.getRuntime();
		put(s, wd, "CPU", TDataType.toTDataType(new int[] { (int) Math.min(100, load * 100 / ncpu) }));
		put(s, wd, "Memory", TDataType.toTDataType(new long[] { rt.totalMemory() - rt.freeMemory() }));
		put(s, wd, "RemainingSuspendedTime", TDataType.toTDataType(new int[] { remaining }));
		for (String d : s.devices)
		{
			put(s, d, "CPUTotal", TDataType.toTDataType(new int[] { (int) Math.min(100, load * 100 / ncpu) }));
			put(s, d, "AvailableMemory", TDataType.toTDataType(new long[] { rt.maxMemory() - rt.totalMemory() + rt.freeMemory() }));
		}
		StandInData.Prop names = s.prop("NetworkInterfaceNames");
		if (names != null && !s.values.containsKey((wd + "/NetworkInterfaceNames").toUpperCase()))
		{
			String[] nics = new String[names.size];
			java.util.Arrays.fill(nics, "");
			try
			{
				int i = 0;
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
					if (i < nics.length) nics[i++] = ni.getName();
			}
			catch (java.net.SocketException e)
			{
			}
			for (String d : s.devices)
			{
				put(s, d, "NetworkInterfaceNames", TDataType.toTDataType(nics));
				put(s, d, "NetworkInterfaceFriendlyNames", TDataType.toTDataType(nics));
			}
		}
	}

	/** The process table (PROCESSINF) of a winDog server: alias, dependency, exe, flags and counters. */
	private void stepWindog(StandInData.Server s, List<String[]> l)
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		synchronized (l)
		{
			for (String[] p : l)
				rows.add(row(p[0], p[1], p[2], p[3], 1, p[4], 0, p[5], p[6], 0));
		}
		TDataType v = StandInServer.structValue(srv.struct(s.prop("PROCESSINF").tag), rows);
		for (String d : s.devices) s.values.put((d + "/PROCESSINF").toUpperCase(), v);
	}

	/**
	 * Per FEC (a device of the statistics server): the sums of its servers' statistics (SRVSTATS);
	 * device 0 also holds the arrays over all devices.
	 */
	private void stepStatistics(StandInData.Server st)
	{
		int n = st.devices.size();
		float[] busy = new float[n], sync = new float[n], timeouts = new float[n], reboots = new float[n], reconnects = new float[n], misses = new float[n];
		List<String> pairs = new ArrayList<String>();
		for (StandInData.Server s : servers(srv))
		{
			int i = indexOf(st.devices, s.fec);
			if (i < 0 || s == st) continue;
			int[] v = StockProperties.statistics(s);
			sync[i] += v[3];
			timeouts[i] += v[4];
			reconnects[i] += v[5];
			misses[i] += v[7];
			busy[i] += v[0];
			pairs.add(s.name);
			pairs.add(s.fec);
		}
		float[][] all = { busy, reconnects, misses, reboots, sync, timeouts };
		String[] props = { "BUSYTIME", "CLNRECONNECTS", "CONMISSES", "REBOOTCNT", "SYNCCALLS", "TIMEOUTCNT" };
		for (int k = 0; k < props.length; k++)
		{
			for (int i = 1; i < n; i++) put(st, st.devices.get(i), props[k], TDataType.toTDataType(new float[] { all[k][i] }));
			put(st, st.devices.get(0), props[k], TDataType.toTDataType(all[k]));
		}
		put(st, st.devices.get(0), "ServerFecPairs", TDataType.toTDataType(String.join(";", pairs), (short) 13));
	}

	/** The array rotated to start at element k. */
	private static Object from(Object array, int k)
	{
		int n = java.lang.reflect.Array.getLength(array);
		Object r = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), n);
		System.arraycopy(array, k, r, 0, n - k);
		System.arraycopy(array, 0, r, n - k, k);
		return r;
	}

	private static int indexOf(List<String> l, String name)
	{
		for (int i = 0; i < l.size(); i++)
			if (l.get(i).equalsIgnoreCase(name)) return i;
		return -1;
	}

	private static void put(StandInData.Server s, String device, String prop, TDataType v)
	{
		if (s.prop(prop) != null && v != null) s.values.put((device + "/" + s.prop(prop).name).toUpperCase(), v);
	}
}
