/*
 * Stand-in for the control-system servers and the name server (not for outside code): one
 * process on loopback that answers the library's wire (de.pellerio.tine.client.TWire) as the name
 * server /SITE/ENS and as every server of the data file stubs/tine/standin.txt.
 */
package standin.tine;

import de.pellerio.tine.client.TWire;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves requests: resolves the server, device and property, applies a write, computes the value
 * and sends it in the format and size the client asked for. Values that no file line holds come
 * from the stock properties (every server) and the name server properties, both kept in maps by
 * property name so that further services can add theirs.
 * <p>
 * Start: {@code java standin.tine.StandInServer [data file] [port]} (defaults: stubs/tine/standin.txt,
 * the TINE_PORT setting or 10000).
 */
public final class StandInServer
{
	/** A property served by code: returns the value (its own format) or throws Failure. */
	public interface Handler
	{
		TDataType read(Request r);
	}

	/** A request as a handler sees it. */
	public static final class Request
	{
		public final TWire wire;
		/** null for the name server. */
		public final StandInData.Server server;
		/** the resolved device name ("" if the server has no devices). */
		public final String device;
		/** the input, decoded; null without input. */
		public final TDataType input;

		Request(TWire wire, StandInData.Server server, String device, TDataType input)
		{
			this.wire = wire;
			this.server = server;
			this.device = device;
			this.input = input;
		}

		public boolean isWrite() { return (wire.access & TAccess.CA_WRITE) != 0; }

		/** The input as text, or "" without input. */
		public String inputText()
		{
			return input == null ? "" : input.toString().trim();
		}
	}

	/** A refused request: the completion code and a text. */
	public static final class Failure extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final int code;

		public Failure(int code, String text)
		{
			super(text);
			this.code = code;
		}
	}

	public final StandInData data;
	/** Properties every server has. */
	public final Map<String, Handler> stock = new ConcurrentHashMap<String, Handler>();
	/**
	 * Central services served by code, by "CONTEXT/SERVER" (the name server SITE/ENS, the group
	 * server SITE/GENS, ...), each a map of properties.
	 */
	public final Map<String, Map<String, Handler>> services = new ConcurrentHashMap<String, Map<String, Handler>>();
	private final Random random = new Random();
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in worker");
		t.setDaemon(true);
		return t;
	});
	private ServerSocket socket;
	/** The port the servers listen on (port offset 0). */
	int port;
	private final List<Socket> clients = new ArrayList<Socket>();
	/** Connections accepted and ended, frames received: the counters ACTIVITY reports. */
	final java.util.concurrent.atomic.AtomicInteger arrivals = new java.util.concurrent.atomic.AtomicInteger(),
			departures = new java.util.concurrent.atomic.AtomicInteger(), frames = new java.util.concurrent.atomic.AtomicInteger();

	public StandInServer(StandInData data)
	{
		this.data = data;
		StockProperties.register(this);
		// the central services, each in its own file; one that is not built is left out
		for (String extra : new String[] { "standin.tine.VideoSource", "standin.tine.EventStore$Cameras", "standin.tine.Services", "standin.tine.CanBus", "standin.tine.BunchMonitor", "standin.tine.FecAdminService", "standin.tine.ArchiveDatabaseLock", "standin.tine.OperationStates", "standin.tine.EventStore", "standin.tine.TraceService", "standin.tine.ConsoleDaemon" })
		{
			try
			{
				Class.forName(extra).getDeclaredMethod("register", StandInServer.class).invoke(null, this);
			}
			catch (ClassNotFoundException e)
			{
				System.err.println("stand-in without " + extra);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("cannot start " + extra, e.getCause() != null ? e.getCause() : e);
			}
		}
	}

	public static void main(String[] args) throws IOException
	{
		String file = args.length > 0 ? args[0] : "stubs/tine/standin.txt";
		String p = System.getProperty("TINE_PORT", System.getenv("TINE_PORT"));
		int port = args.length > 1 ? Integer.parseInt(args[1]) : p != null ? Integer.parseInt(p) : 10000;
		StandInServer s = new StandInServer(StandInData.read(file));
		port = s.start(port);
		System.out.println("stand-in control-system server: " + s.data.servers.size() + " servers from " + file + " on 127.0.0.1:" + port);
	}

	/** Listens on loopback (port 0: a free port); returns the port. */
	public int start(int listenPort) throws IOException
	{
		socket = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "stand-in accept");
		t.start();
		port = socket.getLocalPort();
		for (StandInData.Server s : data.servers.values()) log(s.context + "/" + s.name, "server started on port " + (port + s.offset));
		log("SITE/ENS", "name server started on port " + port + " with " + data.servers.size() + " servers");
		return port;
	}

	public void stop() throws IOException
	{
		socket.close();
		synchronized (clients)
		{
			for (Socket c : clients) c.close();
		}
		workers.shutdownNow();
	}

	private void accept()
	{
		while (!socket.isClosed())
		{
			try
			{
				Socket c = socket.accept();
				synchronized (clients)
				{
					clients.add(c);
				}
				arrivals.incrementAndGet();
				c.setTcpNoDelay(true);
				workers.execute(() -> serve(c));
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket c)
	{
		try
		{
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			for (TWire q; (q = TWire.read(in)) != null;)
			{
				frames.incrementAndGet();
				final TWire request = q;
				workers.execute(() -> {
					try
					{
						answer(request, c.getInetAddress().getHostAddress() + ":" + c.getPort()).write(out);
					}
					catch (IOException e)
					{
					}
				});
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			String client = c.getInetAddress().getHostAddress() + ":" + c.getPort();
			departures.incrementAndGet();
			synchronized (clients)
			{
				clients.remove(c);
			}
			synchronized (data.servers)
			{
				for (StandInData.Server s : data.servers.values())
					s.clients.keySet().removeIf(k -> k.endsWith("@" + client));
			}
			try
			{
				c.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/** The answer to one request from a client ("address:port"). */
	TWire answer(TWire q, String client)
	{
		TWire a = new TWire();
		a.kind = TWire.ANSWER;
		a.id = q.id;
		a.timestamp = System.currentTimeMillis();
		StandInData.Server s = data.server(q.context, q.server);
		if (s != null) s.count(q, client);
		try
		{
			TDataType v = value(q, a);
			if (v != null && v.dTimestamp != 0) a.timestamp = v.dTimestamp;
			send(v, q, a);
		}
		catch (Failure f)
		{
			a.status = f.code;
			a.message = f.getMessage();
		}
		catch (RuntimeException e)
		{
			a.status = TErrorList.server_error;
			a.message = String.valueOf(e);
		}
		if (s != null && a.status != 0) s.nErrors++;
		if (s != null && a.status == 0 && (q.access & TAccess.CA_WRITE) != 0) s.command(q, client);
		if (a.status != 0 || (q.access & TAccess.CA_WRITE) != 0)
			log(q.context + "/" + q.server, q.user + "@" + client + " " + ((q.access & TAccess.CA_WRITE) != 0 ? "write " : "read ") + q.device + "[" + q.property + "] : "
					+ (a.status == 0 ? "ok" : a.message));
		return a;
	}

	/** The last lines each server logged, by "CONTEXT/SERVER". */
	final Map<String, java.util.Deque<String>> logs = new ConcurrentHashMap<String, java.util.Deque<String>>();

	/** Open connections. */
	int connections()
	{
		synchronized (clients)
		{
			return clients.size();
		}
	}

	void log(String server, String line)
	{
		java.util.Deque<String> l = logs.computeIfAbsent(server.toUpperCase(), k -> new java.util.concurrent.ConcurrentLinkedDeque<String>());
		l.add(new java.text.SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new java.util.Date()) + " " + line);
		while (l.size() > 200) l.poll();
	}

	private TDataType value(TWire q, TWire a)
	{
		TDataType input = decodeInput(q);
		Map<String, Handler> service = service(q.context, q.server);
		if (service != null)
		{
			Handler h = service.get(q.property.toUpperCase());
			if (h == null && q.property.equalsIgnoreCase("SRVSTARTTIME")) h = service("SITE", "ENS").get("SRVSTARTTIME"); // one process: every service started with the name server
			if (h == null) throw new Failure(TErrorList.illegal_property, "/" + q.context + "/" + q.server + " has no property " + q.property);
			return h.read(new Request(q, null, q.device, input));
		}
		StandInData.Server s = data.server(q.context, q.server);
		if (s == null) throw new Failure(TErrorList.unresolved_address, "no server /" + q.context + "/" + q.server + " here");
		a.sysStamp = (int) ((System.currentTimeMillis() - s.startTime) / 1000);
		StandInData.Prop p = s.prop(q.property);
		Handler h = p == null ? stock.get(q.property.toUpperCase()) : null;
		if (p == null && h == null && q.property.lastIndexOf('.') > 0) h = stock.get(q.property.substring(q.property.lastIndexOf('.')).toUpperCase());
		if (p == null && h == null) throw new Failure(TErrorList.illegal_property, "no property " + q.property + " at " + s.fullName());
		String dev = s.device(q.device);
		// stock properties belong to the server: any device name will do
		if (h != null) return h.read(new Request(q, s, dev != null ? dev : q.device, input));
		if (dev == null) throw new Failure(TErrorList.illegal_equipment_number, "no device " + q.device + " at " + s.fullName());
		Request r = new Request(q, s, dev, input);
		if (p.delay > 0)
		{
			try
			{
				Thread.sleep(p.delay);
			}
			catch (InterruptedException e)
			{
				throw new Failure(TErrorList.server_error, "interrupted");
			}
		}
		String key = (dev + "/" + p.name).toUpperCase();
		s.calls.merge(key, 1, Integer::sum);
		if (r.isWrite() && input != null && !p.gen.equals("calendar"))
		{
			if (!p.writable) throw new Failure(TErrorList.illegal_read_write, p.name + " is read-only");
			if (s.lockUser != null && s.lockUntil > System.currentTimeMillis() && !s.lockUser.equals(q.user))
				throw new Failure(TErrorList.access_denied, s.fullName() + " is locked by " + s.lockUser);
			TDataType nv = q.inFormat == 7 ? input : nativeValue(p, text(input));
			if (nv == null) throw new Failure(TErrorList.format_mismatch, "cannot read the input as " + TFormat.toString(p.format));
			s.values.put(key, nv);
		}
		int n = Math.min(q.outSize, channels(q.device, s, p));
		if (n > 1)
		{
			// a multi-channel array: element i is the value of device i
			String[] e = new String[n];
			for (int i = 0; i < n; i++) e[i] = text(generate(s, s.devices.get(i), p, input)).split(";")[0];
			return TDataType.toTDataType(String.join(";", e), p.format);
		}
		return generate(s, dev, p, input);
	}

	/**
	 * The channels a request on device "#0" addresses: there a scalar number property is a
	 * multi-channel array with one element per device of the server. 0 for any other request.
	 */
	int channels(String device, StandInData.Server s, StandInData.Prop p)
	{
		return "#0".equals(device) && p.size == 1 && TFormat.isNumberFormat(p.format) ? s.devices.size() : 0;
	}

	/** The central service of that name (any SITE/ENS... is the name server), or null. */
	public Map<String, Handler> service(String context, String server)
	{
		String k = (context + "/" + server).toUpperCase();
		return services.get(k.startsWith("SITE/ENS") || k.startsWith("SERVICE/ENS") ? "SITE/ENS" : k);
	}

	private static TDataType decodeInput(TWire q)
	{
		if (q.inFormat == 255 || q.inSize == 0 && q.payload.length == 0) return null;
		TDataType in = q.inFormat == 7 ? new TDataType(new byte[q.payload.length], q.inTag) : new TDataType(q.inSize, q.inFormat);
		if (in.fromByteArray(q.payload, q.inSize, q.inFormat) != 0) throw new Failure(TErrorList.format_mismatch, "unreadable input");
		return in;
	}

	/** Values as text: elements separated by ';', record fields by ','. */
	static String text(TDataType d)
	{
		d.setArrayDelimiter(";");
		d.setFieldDelimiter(",");
		return d.toString();
	}

	/** A value of the property's own format and size from text; numbers are padded with zeros. */
	static TDataType nativeValue(StandInData.Prop p, String text)
	{
		TDataType v = TDataType.toTDataType(text, p.format);
		if (v != null && TFormat.isNumberFormat(p.format) && v.getArrayLength() < p.size)
		{
			Object a = TFormat.makeDataArrayObject(p.format, null, p.size);
			System.arraycopy(v.getDataObject(), 0, a, 0, v.getArrayLength());
			v = TDataType.toTDataType(a);
		}
		return v;
	}

	private double number(StandInData.Server s, String dev, String prop, double fallback)
	{
		StandInData.Prop p = s.prop(prop);
		if (p == null) return fallback;
		TDataType v = generate(s, dev, p, null);
		Object a = v.getDataObject();
		return a != null && a.getClass().isArray() && Array.getLength(a) > 0 && Array.get(a, 0) instanceof Number
				? ((Number) Array.get(a, 0)).doubleValue() : fallback;
	}

	/** The current value of a property at a device. */
	TDataType generate(StandInData.Server s, String dev, StandInData.Prop p, TDataType input)
	{
		String key = (dev + "/" + p.name).toUpperCase();
		long now = System.currentTimeMillis();
		long cycle = (now - s.startTime) / p.period;
		switch (p.gen)
		{
			case "sine":
			{
				double amp = number(s, dev, "Amplitude", 1), freq = number(s, dev, "Frequency", 1);
				double phase = number(s, dev, "Phase", 0), noise = number(s, dev, "Noise", 0);
				float[] v = new float[p.size];
				Random rnd = new Random(cycle * 31 + key.hashCode());
				for (int i = 0; i < v.length; i++)
					v[i] = (float) (amp * Math.sin(2 * Math.PI * freq * i / v.length + Math.toRadians(phase) + cycle * 0.1)
							+ noise * (rnd.nextDouble() - 0.5));
				if (p.counter0 && v.length > 0) v[0] = cycle;
				return TDataType.toTDataType(v);
			}
			case "counter":
				return nativeValue(p, Long.toString(cycle));
			case "clock":
				return nativeValue(p, Long.toString(now / 1000));
			case "walk":
			{
				// one random step per period since the last read
				synchronized (s.values)
				{
					TDataType old = s.values.get(key);
					double x = old != null ? Double.parseDouble(text(old).split(";")[0]) : Double.parseDouble(p.initial.length() > 0 ? p.initial : "0");
					long last = s.calls.getOrDefault(key + "#cycle", (int) cycle);
					for (long c = last; c < cycle; c++)
						x = Math.max(p.min, Math.min(p.max, x + (random.nextDouble() - 0.5) * (p.max - p.min) / 50));
					s.calls.put(key + "#cycle", (int) cycle);
					TDataType v = nativeValue(p, Double.toString(x));
					s.values.put(key, v);
					return v;
				}
			}
			case "struct":
			{
				StandInData.Struct st = struct(p);
				List<String> row = new ArrayList<String>();
				for (String f : st.names)
				{
					StandInData.Prop fp = s.prop(f);
					if (f.equalsIgnoreCase("calls")) row.add(Integer.toString(s.calls.getOrDefault(key, 0)));
					else if (fp != null && fp != p) row.add(text(generate(s, dev, fp, null)));
					else row.add(s.fullName() + "/" + dev + " " + f);
				}
				List<List<String>> rows = new ArrayList<List<String>>();
				rows.add(row);
				return structValue(st, rows);
			}
			case "calendar":
			{
				StandInData.Struct st = struct(p);
				long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
				if (input != null)
				{
					String[] r = text(input).split(";");
					from = (long) Double.parseDouble(r[0]);
					if (r.length > 1) to = (long) Double.parseDouble(r[1]);
				}
				List<List<String>> rows = new ArrayList<List<String>>();
				for (String line : p.initial.split(";"))
				{
					List<String> row = new ArrayList<String>();
					for (String f : line.split(",")) row.add(f.trim());
					long t = (long) Double.parseDouble(row.get(0));
					if (t >= from && t <= to) rows.add(row);
				}
				return structValue(st, rows);
			}
			default:
			{
				TDataType v = s.values.get(key);
				if (v == null)
				{
					v = nativeValue(p, p.initial);
					if (v == null) throw new Failure(TErrorList.server_error, "bad value for " + p.name + " in the data file");
					s.values.put(key, v);
				}
				return v;
			}
		}
	}

	private StandInData.Struct struct(StandInData.Prop p) { return struct(p.tag); }

	StandInData.Struct struct(String tag)
	{
		StandInData.Struct st = data.structs.get(tag.toUpperCase());
		if (st == null) throw new Failure(TErrorList.server_error, "no structure " + tag);
		return st;
	}

	/** Rows of field texts in a structure's layout, little-endian; elements of a field split on ';' or blanks. */
	static TDataType structValue(StandInData.Struct st, List<List<String>> rows)
	{
		ByteBuffer bb = ByteBuffer.allocate(st.sizeInBytes() * rows.size()).order(ByteOrder.LITTLE_ENDIAN);
		for (List<String> row : rows)
		{
			for (int i = 0; i < st.fields.size(); i++)
			{
				short f = st.fields.get(i)[0];
				int n = st.fields.get(i)[1];
				String t = i < row.size() ? row.get(i) : "";
				if (f == 4)
				{
					byte[] b = t.getBytes(StandardCharsets.ISO_8859_1);
					byte[] c = new byte[n];
					System.arraycopy(b, 0, c, 0, Math.min(n, b.length));
					bb.put(c);
					continue;
				}
				String[] e = t.trim().length() == 0 ? new String[0] : t.trim().split("[;\\s]+");
				for (int k = 0; k < n; k++)
				{
					double x = k < e.length ? Double.parseDouble(e[k]) : 0;
					switch (f)
					{
						case 0: bb.putDouble(x); break;
						case 1: bb.putShort((short) x); break;
						case 2: bb.put((byte) x); break;
						case 3: bb.putInt((int) x); break;
						case 5: bb.putFloat((float) x); break;
						case 6: bb.putLong((long) x); break;
						default: throw new Failure(TErrorList.server_error, "field format " + f + " in " + st.tag);
					}
				}
			}
		}
		TDataType v = new TDataType(bb.array(), st.tag);
		v.dCompletionLength = rows.size();
		return v;
	}

	/** Puts the value into the answer in the format and size the client asked for. */
	private void send(TDataType v, TWire q, TWire a)
	{
		if (q.outFormat == 255 || v == null) return;
		short nf = v.getFormat();
		if (nf == 55)
		{
			a.outFormat = 55;
			a.outSize = 1;
			a.payload = v.toByteArray();
			return;
		}
		int have = nf == 7 ? v.getCompletionLength() : v.getFormat() == 4 ? text(v).length() : v.getArrayLength();
		int n = q.outSize > 0 ? Math.min(q.outSize, have) : have;
		if (nf == 7)
		{
			if (q.outFormat != 7 && q.outFormat != 254) throw new Failure(TErrorList.format_mismatch, "structured data");
			int w = have > 0 ? ((byte[]) v.getDataObject()).length / have : 0;
			a.outFormat = 7;
			a.outSize = n;
			a.payload = java.util.Arrays.copyOf((byte[]) v.getDataObject(), n * w);
			return;
		}
		TDataType out = v;
		if (q.outFormat != 254 && q.outFormat != nf)
		{
			// a stored array is sent whole, also when it was stored as a buffer with no completion length
			Object all = v.getDataObject();
			out = TDataType.toTDataType(text(all != null && all.getClass().isArray() && all.getClass().getComponentType().isPrimitive() ? TDataType.toTDataType(all) : v), q.outFormat);
			if (out == null || q.outFormat == 7) throw new Failure(TErrorList.format_mismatch, TFormat.toString(nf) + " cannot be sent as " + TFormat.toString(q.outFormat));
		}
		Object d = out.getDataObject();
		if (d instanceof String)
		{
			String t = (String) d;
			out = new TDataType(t.substring(0, Math.min(n, t.length())));
			n = Math.min(n, t.length());
		}
		else
		{
			n = Math.min(n, Array.getLength(d));
			Object cut = Array.newInstance(d.getClass().getComponentType(), n);
			System.arraycopy(d, 0, cut, 0, n);
			short f = out.getFormat();
			out = TDataType.toTDataType(cut);
			out.dFormat = f;
		}
		a.outFormat = out.getFormat();
		a.outSize = n;
		a.payload = out.toByteArray();
	}
}
