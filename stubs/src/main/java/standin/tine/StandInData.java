/*
 * Stand-in for the control-system servers (not for outside code): the servers, devices and
 * properties that the stand-in serves, read from a plain data file (stubs/tine/standin.txt).
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TFormat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The served world. Lines of the data file (words separated by blanks, "quoted" values allowed,
 * '#' starts a comment):
 * <pre>
 * server CTX/NAME fec=FEC eqm=EQM offset=0 devices=D1,D2 version=1.0 like=CTX/OTHER
 * prop   CTX/NAME PROPERTY format size r|rw value="..." gen=... period=ms units=.. min=.. max=.. delay=ms tag=.. desc=".."
 *        xunits=.. xmin=.. xmax=.. (x axis of a trace)
 * struct TAG format:count:name ...
 * fec    NAME host=127.0.0.1 desc=".." location=.. hardware=.. responsible=.. os=.. version=.. importance=0..3 aliases=a,b
 * bitfield TAG name:mask ...
 * subsystem NAME desc=".."
 * group  CTX/GROUP members=server,server
 * </pre>
 * A server line also takes subsystem=.. and aliases=a,b.
 * "like" copies the properties of another server. gen names how a value changes over time:
 * sine (a curve from the device's Amplitude, Frequency, Phase and Noise; with counter=1 the
 * update count in element 0), counter (rises by one every period), walk (random walk around
 * the written value), clock (current time in seconds), struct (fields taken from the device's
 * properties of the same name and from "calls", the number of reads), calendar (rows of value
 * whose first field lies in the input time range). Without gen the value is what was last
 * written.
 */
public final class StandInData
{
	/** One server: its name server entry, devices and properties. */
	public static final class Server
	{
		public String context, name, fec = "STANDIN", eqm = "STDEQM", version = "1.0", subsystem = "";
		public final List<String> aliases = new ArrayList<String>();
		public int offset;
		public final List<String> devices = new ArrayList<String>();
		public final Map<String, Prop> props = new LinkedHashMap<String, Prop>();
		public final long startTime = System.currentTimeMillis();
		/** Writable values per "DEVICE/PROPERTY". */
		public final Map<String, TDataType> values = new ConcurrentHashMap<String, TDataType>();
		public final Map<String, Integer> calls = new ConcurrentHashMap<String, Integer>();
		public volatile String lockUser;
		public volatile long lockUntil;
		public volatile int nCalls, nErrors;
		public volatile long lastCall;
		/** Clients by "user@address:port": {user, address, port}. */
		public final Map<String, String[]> clients = new ConcurrentHashMap<String, String[]>();
		/** Distinct requests answered, by their description. */
		public final Map<String, Contract> contracts = new ConcurrentHashMap<String, Contract>();

		/** The last writes the server accepted: {user, address, property, device, time in seconds}. */
		public final java.util.Deque<String[]> commands = new java.util.concurrent.ConcurrentLinkedDeque<String[]>();

		void command(de.pellerio.tine.client.TWire q, String client)
		{
			commands.add(new String[] { q.user, client, q.property, q.device, Double.toString(System.currentTimeMillis() / 1000.0) });
			while (commands.size() > 50) commands.poll();
		}

		/** Counts a request for the statistics, clients and contracts of the server. */
		synchronized void count(de.pellerio.tine.client.TWire q, String client)
		{
			nCalls++;
			lastCall = System.currentTimeMillis();
			String ck = q.user + "@" + client;
			clients.put(ck, new String[] { q.user, client.substring(0, client.lastIndexOf(':')), client.substring(client.lastIndexOf(':') + 1) });
			String k = String.join("|", q.device, q.property, "" + q.access, "" + q.inFormat, "" + q.outFormat, "" + q.inSize, "" + q.outSize, q.inTag, q.outTag);
			Contract c = contracts.computeIfAbsent(k, x -> new Contract(q));
			c.consumers.add(ck);
			c.previous = c.last;
			c.last = lastCall;
		}

		public String fullName() { return "/" + context + "/" + name; }

		/** The device a request names: by name, by "#index", or the first for "", "*" and "#0". */
		public String device(String dev)
		{
			if (devices.isEmpty()) return dev;
			if (dev == null || dev.length() == 0 || dev.equals("*")) return devices.get(0);
			if (dev.startsWith("#"))
			{
				try
				{
					int i = Integer.parseInt(dev.substring(1));
					return i >= 0 && i < devices.size() ? devices.get(i) : null;
				}
				catch (NumberFormatException e)
				{
					return null;
				}
			}
			for (String d : devices)
				if (d.equalsIgnoreCase(dev)) return d;
			return null;
		}

		public Prop prop(String name) { return props.get(name.toUpperCase()); }
	}

	/** One distinct request a server answered: what was asked, by whom, how often. */
	public static final class Contract
	{
		public final de.pellerio.tine.client.TWire request;
		public final java.util.Set<String> consumers = java.util.concurrent.ConcurrentHashMap.newKeySet();
		public long last, previous;

		Contract(de.pellerio.tine.client.TWire request) { this.request = request; }
	}

	/** One property of a server. */
	public static final class Prop
	{
		public String name, gen = "", units = "", desc = "", tag = "", initial = "", xunits = "";
		public short format;
		public int size;
		public boolean writable;
		public int period = 1000, delay;
		public float min, max = 100, xmin, xmax;
		public boolean counter0;

		Prop copy()
		{
			Prop p = new Prop();
			p.name = name; p.gen = gen; p.units = units; p.desc = desc; p.tag = tag; p.initial = initial;
			p.format = format; p.size = size; p.writable = writable; p.period = period; p.delay = delay;
			p.min = min; p.max = max; p.counter0 = counter0; p.xunits = xunits; p.xmin = xmin; p.xmax = xmax;
			return p;
		}
	}

	/** A structure layout: (format, count, name) per field. */
	public static final class Struct
	{
		public String tag;
		public final List<short[]> fields = new ArrayList<short[]>();
		public final List<String> names = new ArrayList<String>();

		public int sizeInBytes()
		{
			int n = 0;
			for (short[] f : fields) n += TFormat.formatSizeOf(f[0]) * f[1];
			return n;
		}
	}

	/** One front end (FEC) of the name server. */
	public static final class Fec
	{
		public String name, host = "127.0.0.1", desc = "", location = "", hardware = "", responsible = "";
		public String os = System.getProperty("os.name"), version = "1.0";
		public int importance;
		public final List<String> aliases = new ArrayList<String>();
	}

	/** A group of servers of the group server: rows {server, subsystem, index, prefix, postfix}. */
	public static final class Group
	{
		public String context, name;
		public final List<String[]> members = new ArrayList<String[]>();
	}

	public final Map<String, Server> servers = java.util.Collections.synchronizedMap(new LinkedHashMap<String, Server>());
	public final Map<String, Struct> structs = new LinkedHashMap<String, Struct>();
	public final Map<String, Fec> fecs = java.util.Collections.synchronizedMap(new LinkedHashMap<String, Fec>());
	/** Bitfield tags: field name to mask. */
	public final Map<String, Map<String, Long>> bitfields = new LinkedHashMap<String, Map<String, Long>>();
	public final Map<String, String> subsystems = new LinkedHashMap<String, String>();
	public final Map<String, Group> groups = new LinkedHashMap<String, Group>();

	private static final Pattern WORD = Pattern.compile("(\\w[\\w.-]*=)?\"([^\"]*)\"|\\S+");

	public static StandInData read(String file) throws IOException
	{
		StandInData d = new StandInData();
		try (BufferedReader r = new BufferedReader(new FileReader(file)))
		{
			int n = 0;
			for (String line; (line = r.readLine()) != null;)
			{
				n++;
				String l = line.trim();
				if (l.length() == 0 || l.startsWith("#")) continue;
				List<String> w = new ArrayList<String>();
				Matcher m = WORD.matcher(l);
				while (m.find()) w.add(m.group(2) != null ? (m.group(1) != null ? m.group(1) : "") + m.group(2) : m.group());
				try
				{
					d.take(w);
				}
				catch (RuntimeException e)
				{
					throw new IOException(file + ":" + n + ": " + e.getMessage(), e);
				}
			}
		}
		return d;
	}

	private static Map<String, String> options(List<String> w, int from)
	{
		Map<String, String> o = new LinkedHashMap<String, String>();
		for (int i = from; i < w.size(); i++)
		{
			int k = w.get(i).indexOf('=');
			if (k > 0) o.put(w.get(i).substring(0, k).toLowerCase(), w.get(i).substring(k + 1));
			else o.put(w.get(i).toLowerCase(), "");
		}
		return o;
	}

	private void take(List<String> w)
	{
		String kind = w.get(0);
		if (kind.equals("server"))
		{
			String[] cn = w.get(1).split("/");
			Server s = new Server();
			s.context = cn[0];
			s.name = cn[1];
			Map<String, String> o = options(w, 2);
			if (o.containsKey("fec")) s.fec = o.get("fec");
			if (o.containsKey("eqm")) s.eqm = o.get("eqm");
			if (o.containsKey("version")) s.version = o.get("version");
			if (o.containsKey("subsystem")) s.subsystem = o.get("subsystem");
			if (o.containsKey("aliases")) s.aliases.addAll(java.util.Arrays.asList(o.get("aliases").split(",")));
			if (o.containsKey("offset")) s.offset = Integer.parseInt(o.get("offset"));
			if (o.containsKey("devices"))
				for (String dv : o.get("devices").split(",")) s.devices.add(dv);
			if (o.containsKey("like"))
			{
				Server like = server(o.get("like"));
				if (like == null) throw new IllegalArgumentException("unknown server " + o.get("like"));
				for (Prop p : like.props.values()) s.props.put(p.name.toUpperCase(), p.copy());
			}
			servers.put((s.context + "/" + s.name).toUpperCase(), s);
			if (!fecs.containsKey(s.fec.toUpperCase()))
			{
				Fec f = new Fec();
				f.name = s.fec;
				fecs.put(f.name.toUpperCase(), f);
			}
		}
		else if (kind.equals("prop"))
		{
			Server s = server(w.get(1));
			if (s == null) throw new IllegalArgumentException("unknown server " + w.get(1));
			Prop p = new Prop();
			p.name = w.get(2);
			p.format = TFormat.getFormatCode(w.get(3));
			if (p.format == 255) throw new IllegalArgumentException("unknown format " + w.get(3));
			p.size = Integer.parseInt(w.get(4));
			p.writable = w.get(5).equals("rw");
			Map<String, String> o = options(w, 6);
			p.initial = o.getOrDefault("value", "");
			p.gen = o.getOrDefault("gen", "");
			p.units = o.getOrDefault("units", "");
			p.desc = o.getOrDefault("desc", "");
			p.tag = o.getOrDefault("tag", "");
			p.counter0 = o.containsKey("counter");
			if (o.containsKey("period")) p.period = Integer.parseInt(o.get("period"));
			if (o.containsKey("delay")) p.delay = Integer.parseInt(o.get("delay"));
			if (o.containsKey("min")) p.min = Float.parseFloat(o.get("min"));
			if (o.containsKey("max")) p.max = Float.parseFloat(o.get("max"));
			p.xunits = o.getOrDefault("xunits", "");
			if (o.containsKey("xmin")) p.xmin = Float.parseFloat(o.get("xmin"));
			if (o.containsKey("xmax")) p.xmax = Float.parseFloat(o.get("xmax"));
			s.props.put(p.name.toUpperCase(), p);
		}
		else if (kind.equals("struct"))
		{
			Struct st = new Struct();
			st.tag = w.get(1);
			for (int i = 2; i < w.size(); i++)
			{
				String[] f = w.get(i).split(":");
				st.fields.add(new short[] { TFormat.getFormatCode(f[0]), Short.parseShort(f[1]) });
				st.names.add(f[2]);
			}
			structs.put(st.tag.toUpperCase(), st);
		}
		else if (kind.equals("fec"))
		{
			Fec f = fecs.computeIfAbsent(w.get(1).toUpperCase(), k -> new Fec());
			f.name = w.get(1);
			Map<String, String> o = options(w, 2);
			f.host = o.getOrDefault("host", f.host);
			f.desc = o.getOrDefault("desc", f.desc);
			f.location = o.getOrDefault("location", f.location);
			f.hardware = o.getOrDefault("hardware", f.hardware);
			f.responsible = o.getOrDefault("responsible", f.responsible);
			f.os = o.getOrDefault("os", f.os);
			f.version = o.getOrDefault("version", f.version);
			f.importance = Integer.parseInt(o.getOrDefault("importance", "0"));
			if (o.containsKey("aliases")) f.aliases.addAll(java.util.Arrays.asList(o.get("aliases").split(",")));
		}
		else if (kind.equals("bitfield"))
		{
			Map<String, Long> b = new LinkedHashMap<String, Long>();
			for (int i = 2; i < w.size(); i++)
				b.put(w.get(i).split(":")[0], Long.decode(w.get(i).split(":")[1]));
			bitfields.put(w.get(1).toUpperCase(), b);
		}
		else if (kind.equals("subsystem"))
			subsystems.put(w.get(1), options(w, 2).getOrDefault("desc", ""));
		else if (kind.equals("group"))
		{
			String[] cn = w.get(1).split("/");
			Group g = group(cn[0], cn[1], true);
			int i = 0;
			for (String m : options(w, 2).getOrDefault("members", "").split(","))
				if (m.length() > 0) g.members.add(new String[] { m, "", Integer.toString(i++), "", "" });
		}
		else
			throw new IllegalArgumentException("unknown line kind " + kind);
	}

	public Server server(String contextSlashName)
	{
		String k = contextSlashName.startsWith("/") ? contextSlashName.substring(1) : contextSlashName;
		return servers.get(k.toUpperCase());
	}

	public Server server(String context, String name) { return server(context + "/" + name); }

	/** The group ctx/name; made if make is set, else null when unknown. */
	public synchronized Group group(String context, String name, boolean make)
	{
		String k = (context + "/" + name).toUpperCase();
		Group g = groups.get(k);
		if (g == null && make)
		{
			g = new Group();
			g.context = context;
			g.name = name;
			groups.put(k, g);
		}
		return g;
	}
}
