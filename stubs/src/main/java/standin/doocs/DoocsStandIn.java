/*
 * Stands in for the DOOCS-side hosts (name service ENS with its LDAP directory, and the servers) over ONC-RPC, with data
 * from stubs/doocs/servers.txt.
 */
package standin.doocs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;
import org.zeromq.ZMsg;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.Schema;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.EqErrors;
import ttf.doocs.clnt.ZmqMessageHeader;
import ttf.doocs.clnt.ZmqSerializer;
import ttf.doocs.clnt.dUSTR;
import ttf.doocs.clnt.dXYZS;
import ttf.doocs.clnt.ens_name_param;
import ttf.doocs.clnt.ens_name_results;
import ttf.doocs.clnt.eq_rpc;
import ttf.doocs.clnt.time_t;

/**
 * Stand-in for the DOOCS-side hosts: one process on 127.0.0.1 that answers as the name service
 * (ENS) and as every server listed in the data file (default stubs/doocs/servers.txt), over
 * ONC-RPC (programs registered with the portmapper on port 111, started here when none runs).
 * Values come from the file; values given with "~amplitude" move around the given value over time;
 * writes stick until the stand-in stops. Every server also has the stock location
 * "&lt;DEVICE&gt;._SVR" with the SVR.* settings, and on every location the property SPN gives the
 * port of a ZeroMQ responder for the property named in the input. An MQTT broker (port 1883 or
 * -Dmqtt.port) publishes the value of any subscribed "F/D/L/P" topic every second. The name service's LDAP
 * directory (in-memory, port 389 or -Dldap.port) lists each server's location "&lt;DEVICE&gt;._SVR" with its index.
 * Start: java standin.doocs.DoocsStandIn [data file]; clients need ENSHOST=127.0.0.1 (and -DLDAPENSHOST=127.0.0.1).
 */
public class DoocsStandIn implements OncRpcDispatchable {

	static class Prop {
		String name;
		int type;
		EqData value = new EqData();
		float amp;
		boolean ro;
		String desc = "";
	}

	static class Server {
		String fac, dev;
		int offset, index;
		final Map<String, Map<String, Prop>> locs = new LinkedHashMap<String, Map<String, Prop>>();

		int prog() {
			return eq_rpc.RPC_BASE + offset;
		}
	}

	private final Map<Integer, Server> servers = new LinkedHashMap<Integer, Server>();
	private final Map<String, Integer> zmqPorts = new LinkedHashMap<String, Integer>();
	private final long t0 = System.currentTimeMillis();
	private Portmapper portmapper;
	private OncRpcTcpServerTransport transport;
	private ZContext zmq;
	private MqttBroker broker;
	private InMemoryDirectoryServer directory;

	public static void main(String[] args) throws Exception {
		DoocsStandIn s = start(args.length > 0 ? args[0] : "stubs/doocs/servers.txt", Integer.getInteger("mqtt.port", 1883),
				Integer.getInteger("ldap.port", 389));
		System.out.println("DOOCS stand-in: ENS and " + s.servers.size() + " servers on 127.0.0.1 port " + s.transport.getPort()
				+ ", MQTT on port " + s.broker.getPort() + ", LDAP directory on port " + s.getLdapPort()
				+ "; use ENSHOST=127.0.0.1 and -DLDAPENSHOST=127.0.0.1");
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}

	/**
	 * Reads the data file and starts the ENS, its directory, the servers and the MQTT broker (port 0 =
	 * any free port).
	 */
	public static DoocsStandIn start(String dataFile, int mqttPort, int ldapPort)
			throws IOException, OncRpcException, LDAPException {
		DoocsStandIn s = new DoocsStandIn();
		s.load(dataFile);
		List<OncRpcServerTransportRegistrationInfo> infos = new ArrayList<OncRpcServerTransportRegistrationInfo>();
		infos.add(new OncRpcServerTransportRegistrationInfo(eq_rpc.ENS_PROGRAM, eq_rpc.ENS_VERSION));
		for (Server sv : s.servers.values())
			infos.add(new OncRpcServerTransportRegistrationInfo(sv.prog(), eq_rpc.EQ_VERSION));
		s.transport = new OncRpcTcpServerTransport(s, InetAddress.getByName("127.0.0.1"), 0,
				infos.toArray(new OncRpcServerTransportRegistrationInfo[0]), 65536);
		s.portmapper = Portmapper.start();
		for (OncRpcServerTransportRegistrationInfo i : infos)
			Portmapper.register(s.portmapper, i.program, i.version, s.transport.getPort(), true);
		s.transport.listen();
		s.zmq = new ZContext();
		s.broker = new MqttBroker(mqttPort, s::valueOf);
		s.startDirectory(ldapPort);
		return s;
	}

	public void stop() {
		try {
			for (Server sv : servers.values())
				Portmapper.register(portmapper, sv.prog(), eq_rpc.EQ_VERSION, 0, false);
			Portmapper.register(portmapper, eq_rpc.ENS_PROGRAM, eq_rpc.ENS_VERSION, 0, false);
		} catch (Exception e) {
			// the portmapper went away
		}
		transport.close();
		if (portmapper != null) portmapper.stop();
		broker.stop();
		zmq.close();
		directory.shutDown(true);
	}

	public int getMqttPort() {
		return broker.getPort();
	}

	public int getLdapPort() {
		return directory.getListenPort();
	}

	// ------------------------------------------------------------------ data file

	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private static int typeCode(String name) {
		try {
			Field f = eq_rpc.class.getField("DATA_" + name.toUpperCase());
			return f.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("unknown type " + name);
		}
	}

	private void load(String file) throws IOException {
		Server sv = null;
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				List<String> t = new ArrayList<String>();
				Matcher m = TOKEN.matcher(line);
				while (m.find())
					t.add(m.group(1) != null ? m.group(1) : m.group(2));
				if (t.get(0).equals("SERVER")) {
					sv = new Server();
					String[] fd = t.get(1).split("/");
					sv.fac = fd[0];
					sv.dev = fd[1];
					sv.offset = Integer.parseInt(t.get(2));
					sv.index = Integer.parseInt(t.get(3));
					servers.put(sv.prog(), sv);
					stock(sv);
					continue;
				}
				// <location> <property> <type> <value> [~amplitude] [ro] ["description"]
				Prop p = new Prop();
				p.name = t.get(1);
				p.type = typeCode(t.get(2));
				for (int i = 4; i < t.size(); i++) {
					String o = t.get(i);
					if (o.startsWith("~")) p.amp = Float.parseFloat(o.substring(1));
					else if (o.equals("ro")) p.ro = true;
					else p.desc = o;
				}
				p.value = parse(p.type, t.get(3), t.get(0));
				sv.locs.computeIfAbsent(t.get(0), k -> new LinkedHashMap<String, Prop>()).put(p.name, p);
			}
		}
	}

	/** the settings location every server has */
	private void stock(Server sv) {
		String loc = sv.dev + "._SVR";
		Object[][] svr = {
			{"SVR.RPC_NUMBER", "INT", "" + sv.prog(), true, "RPC program number"},
			{"SVR.HOST_NAME", "STRING", "127.0.0.1", true, "server host"},
			{"SVR.LIBINFO", "STRING", "stand-in", true, "library version"},
			{"SVR.TINEVERS", "STRING", "", true, "library-side version"},
			{"SVR.WDADDR", "STRING", "TTF2.UTIL/WATCHDOG/" + sv.dev + "/KILL", true, "watchdog address"},
			{"SVR.SAVE", "INT", "0", false, "save the configuration"},
			{"SVR.TINERUN", "INT", "0", false, "library-side server running"},
			{"SVR.TINE_LOG", "INT", "0", false, "library-side log"},
			{"SVR.TINE_PORT", "INT", "0", false, "library-side port offset"},
			{"SVR.TINE_FEC", "STRING", "", false, "FEC name"},
			{"SVR.TINEPREF", "STRING", "", false, "server name prefix"},
			{"SVR.TINESUFF", "STRING", "", false, "server name suffix"},
			{"SVR.TINE_SUBSYSTEM", "STRING", "", false, "subsystem"},
			{"SVR.TINE_GROUP", "INT", "0", false, "group index"},
			{"SVR.TINE_PSCHED", "XML", "", false, "scheduled properties"},
			{"SVR.TINE_MCA", "XML", "", false, "multi channel array properties"},
			{"SVR.TINE_MTU", "INT", "0", false, "packet MTU"},
			{"SVR.TINE_CTSZ", "INT", "0", false, "contract table size"},
			{"SVR.TINE_MCTTL", "INT", "0", false, "multicast TTL"},
			{"SVR.TINE_BLIM", "INT", "0", false, "burst limit"},
			{"SVR.TINE_CDLY", "INT", "0", false, "cycle delay"},
		};
		Map<String, Prop> props = new LinkedHashMap<String, Prop>();
		for (Object[] s : svr) {
			Prop p = new Prop();
			p.name = (String) s[0];
			p.type = typeCode((String) s[1]);
			p.value = parse(p.type, (String) s[2], loc);
			p.ro = (Boolean) s[3];
			p.desc = (String) s[4];
			props.put(p.name, p);
		}
		sv.locs.put(loc, props);
	}

	/** values: numbers as text, USTR "i,f1,f2,text", XYZS "x,y,z,status", arrays "v1,v2,..." */
	private static EqData parse(int type, String v, String loc) {
		EqData d = new EqData();
		String[] p = v.split(",", 4);
		switch (type) {
		case eq_rpc.DATA_USTR:
			d.set_type(type);
			d.set(Integer.parseInt(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), new time_t(0), p[3], 0);
			break;
		case eq_rpc.DATA_XYZS:
			d.set_type(type);
			dXYZS x = new dXYZS();
			x.x = Float.parseFloat(p[0]);
			x.y = Float.parseFloat(p[1]);
			x.z = Float.parseFloat(p[2]);
			x.status = Integer.parseInt(p[3]);
			x.loc = loc.getBytes();
			d.set(x, 0);
			break;
		case eq_rpc.DATA_A_FLOAT:
			String[] f = v.split(",");
			d.allocate_array(type, f.length, 0);
			for (int i = 0; i < f.length; i++)
				d.set(Float.parseFloat(f[i]), i);
			break;
		default:
			d.set_type(type);
			d.set(v);
			EqData c = convert(d, type);
			if (c == null) throw new IllegalArgumentException("bad value " + v);
			return c;
		}
		return d;
	}

	/**
	 * in as a value of type: numbers from numbers or number text, text from anything, USTR from
	 * USTR or text; other types only from the same type. null when it does not fit.
	 */
	static EqData convert(EqData in, int type) {
		EqData d = new EqData();
		int t = in.type();
		boolean text = t == eq_rpc.DATA_STRING || t == eq_rpc.DATA_TEXT || t == eq_rpc.DATA_XML;
		boolean ustr = t == eq_rpc.DATA_USTR || t == eq_rpc.DATA_A_USTR;
		if (t == eq_rpc.DATA_NULL) return null;
		switch (type) {
		case eq_rpc.DATA_INT: case eq_rpc.DATA_BOOL: case eq_rpc.DATA_SHORT: case eq_rpc.DATA_USHORT:
		case eq_rpc.DATA_UINT: case eq_rpc.DATA_LONG: case eq_rpc.DATA_ULONG:
		case eq_rpc.DATA_FLOAT: case eq_rpc.DATA_DOUBLE:
			if (text) {
				try {
					Double.parseDouble(in.get_string().trim());
				} catch (NumberFormatException e) {
					return null;
				}
			} else if (in.length() != 1 || t >= 100 && !ustr) {
				return null;
			}
			d.set_type(type);
			if (type == eq_rpc.DATA_FLOAT) d.set(in.get_float());
			else if (type == eq_rpc.DATA_DOUBLE) d.set(in.get_double());
			else if (type == eq_rpc.DATA_LONG || type == eq_rpc.DATA_ULONG) d.set(in.get_long());
			else if (type == eq_rpc.DATA_BOOL) d.set_bool(in.get_int());
			else d.set(in.get_int());
			return d;
		case eq_rpc.DATA_STRING: case eq_rpc.DATA_TEXT: case eq_rpc.DATA_XML:
			d.set_type(type);
			d.set(in.get_string());
			return d;
		case eq_rpc.DATA_USTR:
			d.set_type(type);
			if (ustr) d.set(in.get_ustr(0), 0);
			else if (text) d.set(0, 0f, 0f, new time_t(0), in.get_string(), 0);
			else return null;
			return d;
		}
		if (t != type) return null;
		d.copy_from(in);
		return d;
	}

	// ------------------------------------------------------------------ values

	/** the value now: a moving value swings by its amplitude around the stored one */
	private EqData current(Prop p, String loc) {
		EqData d = new EqData();
		synchronized (p) {
			d.copy_from(p.value);
		}
		d.set_time((int) (System.currentTimeMillis() / 1000));
		if (p.amp == 0) return d;
		// Values come from the data file, not from a device. A property with an amplitude swings
		// with a 10 s period, because w grows by 2π every 10000 ms. Each location and property
		// pair gets its own fixed phase, (loc + name).hashCode() % 7, which lies between -6 and 6.
		// For example, amp 0.5 on a float of 3.0 reads between 2.5 and 3.5.
		double w = 2 * Math.PI * (System.currentTimeMillis() - t0) / 10000.0 + (loc + p.name).hashCode() % 7;
		float s = (float) (p.amp * Math.sin(w));
		switch (p.type) {
		case eq_rpc.DATA_FLOAT:
			d.set(d.get_float() + s);
			break;
		case eq_rpc.DATA_DOUBLE:
			d.set(d.get_double() + s);
			break;
		case eq_rpc.DATA_INT:
			d.set(Math.round(d.get_int() + s));
			break;
		case eq_rpc.DATA_XYZS:
			dXYZS x = d.get_xyzs(0);
			x.x += s;
			x.y += (float) (p.amp * Math.cos(w));
			d.set(x, 0);
			break;
		case eq_rpc.DATA_A_FLOAT:
			for (int i = 0; i < d.length(); i++)
				d.set(d.get_float(i) + (float) (p.amp * Math.sin(w + i)), i);
			break;
		}
		return d;
	}

	private Server server(String fac, String dev) {
		for (Server s : servers.values())
			if (s.fac.equals(fac) && s.dev.equals(dev)) return s;
		return null;
	}

	private static EqData error(int code) {
		EqData d = new EqData();
		d.error(code);
		return d;
	}

	/** the value of "F/D/L/P" (for the MQTT broker), null when there is none */
	EqData valueOf(String topic) {
		String[] n = topic.split("/");
		if (n.length != 4) return null;
		Server s = server(n[0], n[1]);
		Map<String, Prop> l = s != null ? s.locs.get(n[2]) : null;
		Prop p = l != null ? l.get(n[3]) : null;
		return p != null ? current(p, n[2]) : null;
	}

	private EqData get(Server s, String loc, String prop, EqData in) {
		if (loc.equals("*")) {
			// one entry per location that has the property
			EqData d = new EqData();
			int n = 0;
			for (Map.Entry<String, Map<String, Prop>> l : s.locs.entrySet()) {
				Prop p = l.getValue().get(prop);
				if (p == null) continue;
				EqData v = current(p, l.getKey());
				if (v.type() == eq_rpc.DATA_XYZS) d.set(v.get_xyzs(0), n++);
				else {
					boolean text = v.type() == eq_rpc.DATA_STRING || v.type() == eq_rpc.DATA_TEXT;
					d.set(v.get_int(), v.get_float(), 0f, new time_t(v.get_time()), text ? v.get_string() : l.getKey(), n++);
				}
			}
			if (n == 0) return error(EqErrors.ILL_PROPERTY);
			d.set_time((int) (System.currentTimeMillis() / 1000));
			return d;
		}
		Map<String, Prop> l = s.locs.get(loc);
		if (l == null) return error(EqErrors.ILL_LOCATION);
		if (prop.equals("SPN")) return zmqPort(s, loc, in.get_string(0).trim());
		Prop p = l.get(prop);
		if (p == null) return error(EqErrors.ILL_PROPERTY);
		return current(p, loc);
	}

	private EqData set(Server s, String loc, String prop, EqData in) {
		Map<String, Prop> l = s.locs.get(loc);
		if (l == null) return error(EqErrors.ILL_LOCATION);
		Prop p = l.get(prop);
		if (p == null) return error(EqErrors.ILL_PROPERTY);
		if (p.ro) return error(EqErrors.READ_ONLY);
		EqData v = convert(in, p.type);
		if (v == null) return error(EqErrors.ILL_TYPE);
		synchronized (p) {
			p.value = v;
		}
		return current(p, loc);
	}

	/** locations for "*" or "", else the properties of the location ("NAME description", type) */
	private EqData names(Server s, String loc) {
		EqData d = new EqData();
		d.set_type(eq_rpc.DATA_A_USTR);
		int n = 0;
		if (loc.isEmpty() || loc.equals("*")) {
			for (String l : s.locs.keySet())
				d.set(0, 0f, 0f, new time_t(0), l, n++);
			return d;
		}
		Map<String, Prop> l = s.locs.get(loc);
		if (l == null) return error(EqErrors.ILL_LOCATION);
		for (Prop p : l.values())
			d.set(p.type, 0f, 0f, new time_t(0), p.name + " " + p.desc, n++);
		return d;
	}

	// ------------------------------------------------------------------ ENS

	private EqData ensFind(String fac, String dev) {
		Server s = server(fac, dev);
		if (s == null) return error(EqErrors.ENS_NOT_FOUND);
		EqData d = new EqData();
		d.set_type(eq_rpc.DATA_USTR);
		d.set(s.prog(), 2f, 0f, new time_t(0), "127.0.0.1", 0);
		return d;
	}

	/** "*&#47;*": the facilities, "F/*": the devices of F */
	private EqData ensNames(String fac) {
		List<String> names = new ArrayList<String>();
		for (Server s : servers.values()) {
			String n = fac.equals("*") ? s.fac : s.fac.equals(fac) ? s.dev : null;
			if (n != null && !names.contains(n)) names.add(n);
		}
		if (names.isEmpty()) return error(EqErrors.ENS_NOT_FOUND);
		EqData d = new EqData();
		d.set_type(eq_rpc.DATA_A_USTR);
		for (int i = 0; i < names.size(); i++)
			d.set(0, 0f, 0f, new time_t(0), names.get(i), i);
		return d;
	}

	/**
	 * The identity of a user ("*winauth/user/host/version2") as this machine knows it: uid and gid
	 * in the floats, "user:host" as the string (no further groups).
	 */
	private EqData ensAuth(String user, String host) {
		try {
			com.sun.security.auth.module.UnixSystem u = new com.sun.security.auth.module.UnixSystem();
			// Only the user this process runs as can be resolved. Any other name gives
			// ENS_NOT_FOUND, as does a platform where UnixSystem cannot be loaded, since the
			// Throwable catch turns that failure into the same error.
			if (!u.getUsername().equals(user)) return error(EqErrors.ENS_NOT_FOUND);
			EqData d = new EqData();
			d.set_type(eq_rpc.DATA_A_USTR);
			d.set(0, u.getUid(), u.getGid(), new time_t(0), user + ":" + host, 0);
			return d;
		} catch (Throwable e) {
			return error(EqErrors.ENS_NOT_FOUND);
		}
	}

	/**
	 * The directory under dc=doocs,dc=de: per server "location=&lt;DEVICE&gt;._SVR,device=..,facility=.."
	 * with its index and server-mask 4; index sorts as a number.
	 */
	private void startDirectory(int port) throws LDAPException, IOException {
		String base = "dc=doocs,dc=de";
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig(base);
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
		String[] names = {"facility", "device", "location", "index", "server-mask"};
		// schema of its own, under the example enterprise number 32473
		String[] types = new String[names.length];
		for (int i = 0; i < names.length; i++)
			types[i] = "( 1.3.6.1.4.1.32473.1." + (i + 1) + " NAME '" + names[i] + "' " + (i < 3
					? "EQUALITY caseIgnoreMatch SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )"
					: "EQUALITY integerMatch ORDERING integerOrderingMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 )");
		c.setSchema(Schema.mergeSchemas(c.getSchema(), new Schema(new Entry("cn=schema", new Attribute("attributeTypes", types),
				new Attribute("objectClasses", "( 1.3.6.1.4.1.32473.2.1 NAME 'doocsEntry' SUP top STRUCTURAL MAY ( "
						+ String.join(" $ ", names) + " ) )")))));
		directory = new InMemoryDirectoryServer(c);
		directory.add(new Entry(base, new Attribute("objectClass", "domain"), new Attribute("dc", "doocs")));
		for (Server s : servers.values()) {
			String fac = "facility=" + s.fac + "," + base, dev = "device=" + s.dev + "," + fac;
			if (directory.getEntry(fac) == null)
				directory.add(new Entry(fac, new Attribute("objectClass", "doocsEntry"), new Attribute("facility", s.fac)));
			directory.add(new Entry(dev, new Attribute("objectClass", "doocsEntry"), new Attribute("device", s.dev)));
			directory.add(new Entry("location=" + s.dev + "._SVR," + dev, new Attribute("objectClass", "doocsEntry"),
					new Attribute("location", s.dev + "._SVR"), new Attribute("index", "" + s.index),
					new Attribute("server-mask", "4")));
		}
		directory.startListening();
	}

	// ------------------------------------------------------------------ ZeroMQ

	/** the port of the ZeroMQ responder for F/D/L/prop, opened at the first request */
	private synchronized EqData zmqPort(Server s, String loc, String prop) {
		Prop p = s.locs.get(loc).get(prop);
		if (p == null) return error(EqErrors.ILL_PROPERTY);
		String key = s.fac + "/" + s.dev + "/" + loc + "/" + prop;
		Integer port = zmqPorts.get(key);
		if (port == null) {
			ZMQ.Socket sock = zmq.createSocket(SocketType.REP);
			port = sock.bindToRandomPort("tcp://127.0.0.1");
			zmqPorts.put(key, port);
			Thread th = new Thread(() -> {
				try {
					while (!Thread.currentThread().isInterrupted()) {
						ZMsg req = ZMsg.recvMsg(sock);
						if (req == null) return;
						ZmqMessageHeader h = new ZmqMessageHeader();
						h.type = (short) ZmqMessageHeader.ZmqTransactionType.REPLY.ordinal();
						h.address = key;
						ZMsg rep = new ZMsg();
						rep.add(new ZFrame(ZmqSerializer.writeHeader(h)));
						rep.add(new ZFrame(ZmqSerializer.writeData(current(p, loc))));
						rep.send(sock);
					}
				} catch (ZMQException e) {
					// context closed
				}
			}, "ZMQ " + key);
			th.setDaemon(true);
			th.start();
		}
		EqData d = new EqData();
		d.set(port.intValue());
		return d;
	}

	// ------------------------------------------------------------------ RPC

	private static String name(byte[] b) {
		return new String(b).trim();
	}

	public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure)
			throws OncRpcException, IOException {
		ens_name_param p = new ens_name_param();
		call.retrieveCall(p);
		String fac = name(p.eq_name.n_facility), dev = name(p.eq_name.n_object);
		String loc = name(p.eq_name.n_location), prop = name(p.eq_name.n_property);
		EqData in = new EqData(p.eq_data);
		EqData out;
		if (program == eq_rpc.ENS_PROGRAM) {
			switch (procedure) {
			case eq_rpc.ENS_FIND: out = ensFind(fac, dev); break;
			case eq_rpc.ENS_AUTH: out = ensAuth(dev, loc); break;
			case eq_rpc.ENS_NAMES: out = ensNames(fac); break;
			default: call.failProcedureUnavailable(); return;
			}
		} else {
			Server s = servers.get(program);
			if (s == null) {
				call.failProgramUnavailable();
				return;
			}
			if (!s.fac.equals(fac) || !s.dev.equals(dev)) out = error(EqErrors.ENS_NOT_FOUND);
			else switch (procedure) {
			case eq_rpc.EQ_GET: out = get(s, loc, prop, in); break;
			case eq_rpc.EQ_SET: out = set(s, loc, prop, in); break;
			case eq_rpc.EQ_NAMES: out = names(s, loc); break;
			default: call.failProcedureUnavailable(); return;
			}
		}
		ens_name_results r = new ens_name_results();
		r.eq_data = out.get_Block();
		call.reply(r);
	}
}
