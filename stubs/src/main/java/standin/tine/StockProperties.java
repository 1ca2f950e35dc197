/*
 * Stand-in for the control-system servers (not for outside code): the stock properties every
 * server answers, the name server /SITE/ENS and the group server /SITE/GENS, computed from the
 * data file and from what clients did.
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the handlers. Texts are char data, rows end with a new line and columns are
 * separated by tabs; lists are names. A further service adds its own the same way:
 * {@code server.stock.put("NAME", r -> ...)} or {@code server.services.put("CTX/SERVER", map)}.
 */
final class StockProperties
{
	private StockProperties() {}

	static TDataType names(List<String> l)
	{
		return TDataType.toTDataType(l.toArray(new String[0]));
	}

	static TDataType number(long v)
	{
		return TDataType.toTDataType(new int[] { (int) v });
	}

	static TDataType rows(List<String> rows)
	{
		StringBuilder sb = new StringBuilder();
		for (String r : rows) sb.append(r).append('\n');
		return new TDataType(sb.toString());
	}

	static StandInServer.Failure unknown(String what)
	{
		return new StandInServer.Failure(TErrorList.illegal_property, "unknown " + what);
	}

	/** Texts separated by tabs. */
	static String row(Object... cols)
	{
		StringBuilder sb = new StringBuilder();
		for (Object c : cols) sb.append(sb.length() > 0 ? "\t" : "").append(c);
		return sb.toString();
	}

	static void register(StandInServer srv)
	{
		StandInData data = srv.data;
		Map<String, StandInServer.Handler> st = srv.stock;

		st.put("SRVSTARTTIME", r -> number(r.server.startTime / 1000));
		st.put("SRVVERSION", r -> new TDataType(r.server.version));
		st.put("APPVERSION", r -> new TDataType(r.server.version));
		st.put("APPDATE", r -> new TDataType(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(r.server.startTime))));
		st.put("SRVCWD", r -> new TDataType(System.getProperty("user.dir")));
		st.put("SRVCMDLINE", r -> new TDataType(ProcessHandle.current().info().commandLine().orElse("standin.tine.StandInServer")));
		// input: a property; then only the devices that have it (all of them here)
		st.put("DEVICES", r -> {
			if (r.inputText().length() > 0 && r.server.prop(r.inputText()) == null) throw unknown("property " + r.inputText());
			return names(r.server.devices);
		});
		st.put("PROPERTIES", r -> {
			if (r.inputText().length() > 0 && r.server.device(r.inputText()) == null)
				throw new StandInServer.Failure(TErrorList.illegal_equipment_number, "unknown device " + r.inputText());
			List<String> l = new ArrayList<String>();
			for (StandInData.Prop p : r.server.props.values()) l.add(p.name);
			return names(l);
		});
		st.put("PROPERTYINFO", r -> propertyInfo(srv, r));
		st.put("STRUCTFORM", r -> {
			StandInData.Struct s = data.structs.get(r.inputText().toUpperCase());
			if (s == null) throw unknown("structure " + r.inputText());
			List<String> l = new ArrayList<String>();
			for (int i = 0; i < s.fields.size(); i++) l.add(s.names.get(i) + "," + s.fields.get(i)[0] + "," + s.fields.get(i)[1]);
			return TDataType.toTDataType(String.join(";", l), (short) 45);
		});
		st.put("BITFIELDFORM", r -> {
			Map<String, Long> b = data.bitfields.get(r.inputText().toUpperCase());
			if (b == null) throw unknown("bitfield " + r.inputText());
			List<String> l = new ArrayList<String>();
			for (Map.Entry<String, Long> e : b.entrySet()) l.add(e.getKey() + "," + e.getValue() + ",0");
			return TDataType.toTDataType(String.join(";", l), (short) 45);
		});
		// each property read once at the first device
		st.put("SRVSELFTEST", r -> {
			List<String> l = new ArrayList<String>();
			for (StandInData.Prop p : r.server.props.values())
			{
				TDataType v;
				int cc = 0;
				try
				{
					v = srv.generate(r.server, r.server.device(""), p, null);
				}
				catch (StandInServer.Failure f)
				{
					v = null;
					cc = f.code;
				}
				l.add(row(p.name, cc, v == null ? TErrorList.toString(cc) : "reads " + v.getArrayLength() + " values"));
			}
			return rows(l);
		});
		st.put("SRVCLIENTS", r -> {
			List<List<String>> rows = new ArrayList<List<String>>();
			for (String[] c : r.server.clients.values())
			{
				int n = 0;
				for (StandInData.Contract k : r.server.contracts.values())
					if (k.consumers.contains(c[0] + "@" + c[1] + ":" + c[2])) n++;
				rows.add(java.util.Arrays.asList(c[0], c[1], c[1].contains(":") ? "6" : "4", c[2], "6", Integer.toString(n)));
			}
			return StandInServer.structValue(srv.struct("TClientStruct"), rows);
		});
		st.put("SRVCONTRACTS", r -> {
			List<List<String>> rows = new ArrayList<List<String>>();
			for (StandInData.Contract k : r.server.contracts.values())
			{
				de.pellerio.tine.client.TWire q = k.request;
				rows.add(java.util.Arrays.asList(r.server.eqm, q.device, q.property, "" + q.access, "" + q.inFormat, "" + q.outFormat,
						"" + q.inSize, "" + q.outSize, q.inTag, q.outTag, "" + k.consumers.size(), "" + (k.previous == 0 ? 0 : k.last - k.previous)));
			}
			return StandInServer.structValue(srv.struct("TContractStruct"), rows);
		});
		st.put("SRVCOMMANDS", r -> {
			List<List<String>> rows = new ArrayList<List<String>>();
			for (String[] c : r.server.commands) rows.add(java.util.Arrays.asList(c));
			return StandInServer.structValue(srv.struct("SrvCommand"), rows);
		});
		// the AQS structure, see TServerStatistics
		st.put("ACTIVITY", r -> {
			StandInData.Server s = r.server;
			int contracts = 0, clients = 0, period = 1000, tasks = 0;
			for (StandInData.Server o : servers(data))
				if (o.fec.equalsIgnoreCase(s.fec))
				{
					contracts += o.contracts.size();
					clients += o.clients.size();
				}
			for (StandInData.Prop p : s.props.values())
				if (p.gen.length() > 0)
				{
					tasks++;
					period = Math.min(period, p.period);
				}
			List<List<String>> rows = new ArrayList<List<String>>();
			rows.add(java.util.Arrays.asList(s.fec, s.name, "" + System.currentTimeMillis() / 1000, "" + s.startTime / 1000, "" + period,
					"" + tasks, "" + contracts, "" + clients, "" + s.contracts.size(), "" + s.clients.size(), "" + srv.connections(),
					"" + srv.departures.get(), "" + srv.arrivals.get(), "0", "" + srv.frames.get()));
			return StandInServer.structValue(srv.struct("AQS"), rows);
		});
		st.put("SRVSTATS", r -> TDataType.toTDataType(statistics(r.server)));
		StandInServer.Handler logfile = r -> {
			String n = r.inputText();
			if (n.length() > 0 && !n.equalsIgnoreCase("fec.log")) throw unknown("log file " + n);
			String k = r.server == null ? "SITE/ENS" : (r.server.context + "/" + r.server.name).toUpperCase();
			return rows(new ArrayList<String>(srv.logs.getOrDefault(k, new java.util.ArrayDeque<String>())));
		};
		st.put("SRVLOGFILE", logfile);
		// input {lock type, seconds}: type 0/1 reserves writes for the caller, 2 releases
		st.put("ACCESSLOCK", r -> {
			StandInData.Server s = r.server;
			if (r.input == null) return new TDataType(s.lockUser != null && s.lockUntil > System.currentTimeMillis() ? s.lockUser : "");
			String[] in = StandInServer.text(r.input).split(";");
			int type = (int) Double.parseDouble(in[0]);
			int seconds = in.length > 1 ? (int) Double.parseDouble(in[1]) : 60;
			if (s.lockUser != null && s.lockUntil > System.currentTimeMillis() && !s.lockUser.equals(r.wire.user))
				throw new StandInServer.Failure(TErrorList.access_denied, s.fullName() + " is locked by " + s.lockUser);
			s.lockUser = type == 2 ? null : r.wire.user;
			s.lockUntil = System.currentTimeMillis() + seconds * 1000L;
			return new TDataType(s.lockUser == null ? "" : s.lockUser);
		});

		Map<String, StandInServer.Handler> ens = new ConcurrentHashMap<String, StandInServer.Handler>();
		srv.services.put("SITE/ENS", ens);
		long ensStart = System.currentTimeMillis();
		ens.put("SRVSTARTTIME", r -> number(ensStart / 1000));
		// a name is given as device "/CTX/SRV" or as input text
		ens.put("ADDRESSOF", r -> {
			String n = r.device.length() > 0 ? r.device : r.inputText();
			String k = n.startsWith("/") ? n.substring(1) : n;
			if (srv.services.containsKey(k.toUpperCase())) return names(java.util.Arrays.asList("127.0.0.1", "0", serviceFec(k), serviceEqm(k)));
			StandInData.Server s = data.server(n);
			if (s == null) throw new StandInServer.Failure(TErrorList.unresolved_address, "name server does not know " + n);
			StandInData.Fec f = data.fecs.get(s.fec.toUpperCase());
			return names(java.util.Arrays.asList(f != null ? f.host : "127.0.0.1", Integer.toString(s.offset), s.fec, s.eqm));
		});
		ens.put("CONTEXTS", r -> {
			Set<String> l = new LinkedHashSet<String>();
			for (StandInData.Server s : servers(data)) l.add(s.context);
			return names(new ArrayList<String>(l));
		});
		// input a context, or "/ip=<address>" for the servers whose FEC runs on that host
		ens.put("SERVERS", r -> {
			String in = r.inputText(), ip = option(in, "ip");
			Set<String> l = new LinkedHashSet<String>();
			for (StandInData.Server s : servers(data))
			{
				StandInData.Fec f = data.fecs.get(s.fec.toUpperCase());
				if (ip != null ? f != null && sameHost(f.host, ip) : s.context.equalsIgnoreCase(in)) l.add(s.name);
			}
			return names(new ArrayList<String>(l));
		});
		// all FECs, or with lines "/s=<server>" and "/ip=<address>" those of that server on that host
		ens.put("FECS", r -> {
			String name = option(r.inputText(), "s"), ip = option(r.inputText(), "ip");
			List<String> l = new ArrayList<String>();
			for (StandInData.Fec f : fecs(data))
				if ((ip == null || sameHost(f.host, ip))
						&& (name == null || servers(data).stream().anyMatch(s -> s.name.equalsIgnoreCase(name) && s.fec.equalsIgnoreCase(f.name))))
					l.add(f.name);
			return names(l);
		});
		ens.put("NTAGS", r -> number(data.servers.size()));
		ens.put("SRVLOGFILE", logfile);
		ens.put("SRVTABLE", r -> {
			List<String> l = new ArrayList<String>();
			for (StandInData.Server s : servers(data))
				if (r.inputText().length() == 0 || s.context.equalsIgnoreCase(r.inputText()))
					l.add(row(s.context, s.name, s.subsystem, s.fec, s.eqm));
			for (String k : new java.util.TreeSet<String>(srv.services.keySet()))
				if (r.inputText().length() == 0 || k.startsWith(r.inputText().toUpperCase() + "/"))
					l.add(row(k.split("/")[0], k.split("/")[1], "", serviceFec(k), serviceEqm(k)));
			return rows(l);
		});
		ens.put("FECTABLE", r -> {
			List<String> l = new ArrayList<String>();
			for (StandInData.Fec f : fecs(data))
			{
				if (r.inputText().length() > 0 && !f.name.equalsIgnoreCase(r.inputText())) continue;
				int offset = 0;
				for (StandInData.Server s : servers(data))
					if (s.fec.equalsIgnoreCase(f.name)) offset = s.offset;
				l.add(row(f.name, f.host, offset, f.os, f.desc, f.location, f.hardware, f.responsible, f.version, f.importance));
			}
			if (l.isEmpty()) throw unknown("FEC " + r.inputText());
			return rows(l);
		});
		ens.put("SUBSYSTEMS", r -> {
			List<String> l = new ArrayList<String>();
			for (Map.Entry<String, String> e : data.subsystems.entrySet()) l.add(row(e.getKey(), e.getValue()));
			return rows(l);
		});
		ens.put("ALIASES", r -> {
			String n = r.inputText();
			StandInData.Server s = n.contains("/") ? data.server(n) : null;
			StandInData.Fec f = n.contains("/") ? null : data.fecs.get(n.toUpperCase());
			return names(s != null ? s.aliases : f != null ? f.aliases : new ArrayList<String>());
		});
		// context, server, subsystem, fec, eqm, host, port offset, os, description, location, hardware, responsible, version
		ens.put("EXPORT", r -> {
			String[] c = (r.inputText() + "\t\t\t\t\t\t\t\t\t\t\t\t").split("\t", -1);
			if (c[0].isEmpty() || c[1].isEmpty() || c[3].isEmpty()) throw unknown("export row " + r.inputText());
			StandInData.Server s = data.server(c[0], c[1]);
			if (s == null)
			{
				s = new StandInData.Server();
				s.context = c[0];
				s.name = c[1];
				data.servers.put((c[0] + "/" + c[1]).toUpperCase(), s);
			}
			s.subsystem = c[2];
			s.fec = c[3];
			if (!c[4].isEmpty()) s.eqm = c[4];
			if (!c[6].isEmpty()) s.offset = Integer.parseInt(c[6]);
			StandInData.Fec f = data.fecs.computeIfAbsent(c[3].toUpperCase(), k -> new StandInData.Fec());
			f.name = c[3];
			if (!c[5].isEmpty()) f.host = c[5];
			if (!c[7].isEmpty()) f.os = c[7];
			if (!c[8].isEmpty()) f.desc = c[8];
			if (!c[9].isEmpty()) f.location = c[9];
			if (!c[10].isEmpty()) f.hardware = c[10];
			if (!c[11].isEmpty()) f.responsible = c[11];
			if (!c[12].isEmpty()) f.version = c[12];
			return null;
		});
		// "/ctx/srv" removes a server, a FEC name the FEC and its servers
		ens.put("REMOVE", r -> {
			String n = r.inputText();
			if (n.contains("/"))
			{
				if (data.servers.remove((n.startsWith("/") ? n.substring(1) : n).toUpperCase()) == null) throw unknown("server " + n);
			}
			else
			{
				if (data.fecs.remove(n.toUpperCase()) == null) throw unknown("FEC " + n);
				synchronized (data.servers)
				{
					data.servers.values().removeIf(s -> s.fec.equalsIgnoreCase(n));
				}
			}
			return null;
		});
		ens.put("SETIMPORTANCE", r -> {
			String[] c = r.inputText().split("\t");
			StandInData.Fec f = data.fecs.get(c[0].toUpperCase());
			if (f == null || c.length < 2) throw unknown("FEC " + c[0]);
			f.importance = Integer.parseInt(c[1].trim());
			return null;
		});

		Map<String, StandInServer.Handler> gens = new ConcurrentHashMap<String, StandInServer.Handler>();
		srv.services.put("SITE/GENS", gens);
		gens.put("SRVSTARTTIME", r -> number(ensStart / 1000));
		gens.put("GROUPS", r -> {
			List<String> l = new ArrayList<String>();
			for (StandInData.Group g : new ArrayList<StandInData.Group>(data.groups.values()))
				if (g.context.equalsIgnoreCase(r.inputText())) l.add(g.name);
			return names(l);
		});
		gens.put("MEMBERINFO", r -> {
			String[] c = r.inputText().split("/");
			StandInData.Group g = c.length == 2 ? data.group(c[0], c[1], false) : null;
			if (g == null) throw unknown("group " + r.inputText());
			List<String> l = new ArrayList<String>();
			for (String[] m : g.members) l.add(row(m[0], m[3], m[4], m[2]));
			return rows(l);
		});
		// context, group, server, subsystem, index, prefix, postfix
		gens.put("ADDMEMBER", r -> {
			String[] c = (r.inputText() + "\t\t\t\t\t\t").split("\t", -1);
			if (c[0].isEmpty() || c[1].isEmpty() || c[2].isEmpty()) throw unknown("member row " + r.inputText());
			StandInData.Group g = data.group(c[0], c[1], true);
			g.members.removeIf(m -> m[0].equalsIgnoreCase(c[2]));
			g.members.add(new String[] { c[2], c[3], c[4].isEmpty() ? Integer.toString(g.members.size()) : c[4], c[5], c[6] });
			return null;
		});
		gens.put("REMOVEMEMBER", r -> {
			String[] c = r.inputText().split("\t");
			StandInData.Group g = c.length == 3 ? data.group(c[0], c[1], false) : null;
			if (g == null || !g.members.removeIf(m -> m[0].equalsIgnoreCase(c[2]))) throw unknown("member " + r.inputText());
			return null;
		});
	}

	/**
	 * The server's statistics (SRVSTATS, int[16]): average busy time (%, half a percent per call a
	 * second), cycles of the poll rate since start, the most cycles (the same: none is skipped),
	 * single link calls, client misses (failed calls), client reconnects (client connections),
	 * client retries, contract misses, contract delays, burst limits reached, data time stamp
	 * offset (ms) (none of these five happens here), then up time (s), contracts, devices,
	 * properties and calls per minute.
	 */
	static int[] statistics(StandInData.Server s)
	{
		long up = Math.max(1, (System.currentTimeMillis() - s.startTime) / 1000);
		int period = 1000;
		for (StandInData.Prop p : s.props.values())
			if (p.gen.length() > 0) period = Math.min(period, p.period);
		int cycles = (int) (up * 1000 / Math.max(1, period));
		return new int[] { (int) Math.min(100, s.nCalls / (2 * up)), cycles, cycles, s.nCalls, s.nErrors, s.clients.size(), 0, 0, 0, 0, 0,
				(int) up, s.contracts.size(), s.devices.size(), s.props.size(), (int) (s.nCalls * 60 / up) };
	}

	/** Central services run on the name server's FEC (ENS) or on the stand-in's own (STANDIN). */
	private static String serviceFec(String key)
	{
		return key.toUpperCase().endsWith("/ENS") || key.toUpperCase().endsWith("/GENS") ? "ENS" : "STANDIN";
	}

	private static String serviceEqm(String key)
	{
		String n = key.substring(key.indexOf('/') + 1).toUpperCase();
		return (n.length() > 4 ? n.substring(0, 4) : n) + "EQM";
	}

	/** Stock tables read as names that also come as structures (FECRemoteControl's Histories tab). */
	private static final Set<String> STRUCT_OVERLOADS = Set.of("HISTORIES");

	/** Rows a client should make room for in the tables that grow (structures). */
	private static final Map<String, Integer> TABLE_ROWS = Map.of("SRVCOMMANDS", 50, "SRVCLIENTS", 64, "SRVCONTRACTS", 256);

	private static List<StandInData.Server> servers(StandInData data)
	{
		synchronized (data.servers)
		{
			return new ArrayList<StandInData.Server>(data.servers.values());
		}
	}

	/** The value of the line "/key=value" of a name server's input, or null. */
	private static String option(String in, String key)
	{
		for (String line : in.split("\n"))
			if (line.trim().startsWith("/" + key + "=")) return line.trim().substring(key.length() + 2);
		return null;
	}

	/** Whether two host names or addresses name the same machine (any two addresses of this machine do). */
	private static boolean sameHost(String a, String b)
	{
		try
		{
			java.net.InetAddress x = java.net.InetAddress.getByName(a), y = java.net.InetAddress.getByName(b);
			return x.equals(y) || local(x) && local(y);
		}
		catch (java.io.IOException e)
		{
			return false;
		}
	}

	private static boolean local(java.net.InetAddress a) throws java.net.SocketException
	{
		return a.isLoopbackAddress() || a.isAnyLocalAddress() || java.net.NetworkInterface.getByInetAddress(a) != null;
	}

	private static List<StandInData.Fec> fecs(StandInData data)
	{
		synchronized (data.fecs)
		{
			return new ArrayList<StandInData.Fec>(data.fecs.values());
		}
	}

	/** key=value lines with the TPropertyQuery field names; stock properties are measured by reading them. */
	private static TDataType propertyInfo(StandInServer srv, StandInServer.Request r)
	{
		String name = r.inputText();
		StandInData.Prop p = r.server.prop(name);
		List<String> l = new ArrayList<String>();
		if (p != null)
		{
			l.add("prpName=" + p.name);
			l.add("prpDescription=" + p.desc);
			l.add("prpSize=" + Math.max(p.size, srv.channels(r.wire.device, r.server, p)));
			l.add("prpFormat=" + p.format);
			l.add("prpSizeIn=" + (p.writable ? p.size : 0));
			l.add("prpFormatIn=" + (p.writable ? p.format : 255));
			l.add("prpTag=" + p.tag);
			l.add("prpTagIn=" + (p.writable ? p.tag : ""));
			l.add("prpArrayType=" + (p.size > 1 && p.format != 4 ? 1 : 0));
			l.add("numRows=1");
			l.add("rowSize=" + p.size);
			l.add("prpAccess=" + (p.writable ? 3 : 1));
			l.add("prpUnits=" + p.units);
			l.add("prpMinValue=" + p.min);
			l.add("prpMaxValue=" + p.max);
			l.add("prpGraphType=" + (p.size > 1 ? 1 : 0));
			l.add("rngUnits=" + p.xunits);
			l.add("rngMinValue=" + p.xmin);
			l.add("rngMaxValue=" + (p.xmax != 0 || p.size < 2 ? p.xmax : p.size - 1));
			return rows(l);
		}
		StandInServer.Handler h = srv.stock.get(name.toUpperCase());
		if (h == null || name.equalsIgnoreCase("PROPERTYINFO")) throw unknown("property " + name);
		// its native form, and for the stock tables that also come as structures that form as an overload
		short[] forms = STRUCT_OVERLOADS.contains(name.toUpperCase()) ? new short[] { 254, 7 } : new short[] { 254 };
		for (short form : forms)
		{
			TDataType v;
			de.pellerio.tine.client.TWire nativeRead = new de.pellerio.tine.client.TWire();
			nativeRead.outFormat = form;
			nativeRead.user = r.wire.user;
			try
			{
				v = h.read(new StandInServer.Request(nativeRead, r.server, r.device, null));
			}
			catch (StandInServer.Failure f)
			{
				v = new TDataType(1024, (short) 4);
			}
			int size = v == null ? 0 : v.getFormat() == 4 ? Math.max(v.toString().length(), 1024)
					: v.getFormat() == 7 ? Math.max(v.getCompletionLength(), TABLE_ROWS.getOrDefault(name.toUpperCase(), 1)) : v.getArrayLength();
			if (form == 7) l.add("");
			l.add("prpName=" + name.toUpperCase());
			l.add("prpDescription=stock property");
			l.add("prpSize=" + size);
			l.add("prpFormat=" + (v == null ? 255 : v.getFormat()));
			l.add("prpTag=" + (v == null || v.getTag() == null ? "" : v.getTag()));
			l.add("prpFormatIn=255");
			l.add("prpAccess=1");
			if (form != 7) l.add("prpNumOverloads=" + (forms.length - 1));
		}
		return rows(l);
	}
}
