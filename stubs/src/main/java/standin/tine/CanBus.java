/*
 * Stand-in for a CANopen bus server (not for outside code): the central service TEST/TICOM that the
 * CAN bus tool (003 brabeNor) reads and commands. It keeps a bus of four nodes in memory: their NMT
 * states and state counters, heartbeats, PDO variables (the nodes' process values follow what is
 * written to their receive PDOs while they are operational), object dictionaries, emergency
 * messages and a flash programmer that checksums the file it is given.
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Each TEST/TICOM property handler is synchronized on the single bus. Most of them first call
 * tick(), which advances process values of operational nodes and flash programmers in a timed
 * phase by the wall-clock time since the last call, so the bus only moves on when it is read or
 * written. Nodes are looked up by device name, ignoring case. PDO variables, NMT state, heartbeat
 * settings and object dictionary entries all read and write the same Node and Var fields.
 * Structured replies are packed little-endian into fixed-size buffers with zero-padded text fields
 * and tagged with a structure name and count.
 */
final class CanBus
{
	static final int PREOPERATIONAL = 0x7f, OPERATIONAL = 5, STOPPED = 4, NO_HEARTBEAT = 0x8000;
	/** CAN data types of the object dictionary (as the tool's CanData names them). */
	private static final int INT16 = 3, INT32 = 4, UINT8 = 5, UINT16 = 6, UINT32 = 7, VIS_STR = 9;
	/** Flash programmer phases and how long each lasts (ms) in the automatic sequence. */
	private static final int IDLE = 0, SWITCHING = 1, SENDING = 2, PROGRAMMING = 3, CHECKING = 4, BOOTING = 5;
	private static final int[] PHASE_MS = { 0, 300, 1500, 300, 300, 300 };

	/** A PDO-mapped variable: an object dictionary entry that a PDO carries. */
	static final class Var
	{
		final String name;
		final int index, subindex, format, type;
		final boolean receive;
		/** the value a reset of the node restores */
		final long initial;
		long value, time;
		/** the process value before rounding, so that slow changes add up between frequent reads */
		double exact;

		Var(String name, int index, int subindex, int format, boolean receive, long value)
		{
			this.name = name;
			this.index = index;
			this.subindex = subindex;
			this.format = format;
			this.receive = receive;
			this.value = initial = value;
			exact = value;
			type = format == 515 ? INT32 : format == 513 ? INT16 : UINT8;
		}

		int bytes() { return format == 515 ? 4 : format == 513 ? 2 : 1; }
	}

	static final class Node
	{
		final String name, deviceName, hardware, software;
		final int id, deviceType, product, revision, serial;
		int state = PREOPERATIONAL, errorRegister;
		/** counters and entry times (s) of reset, pre-operational, operational, stopped */
		final int[] count = new int[4], entry = new int[4];
		int noHeartbeatTime, heartbeatPeriod = 1000;
		boolean heartbeat = true;
		final List<Var> vars = new ArrayList<Var>();
		/** emergency messages: {seconds, milliseconds, code, error register}, texts in emcyTexts */
		final List<int[]> emcy = new ArrayList<int[]>();
		final List<String[]> emcyTexts = new ArrayList<String[]>();
		int phase = IDLE, fileSum, ramSum, flashSum, progress;
		long phaseStart;
		boolean automatic;
		byte[] file;

		Node(String name, int id, int deviceType, int product, String deviceName)
		{
			this.name = name;
			this.id = id;
			this.deviceType = deviceType;
			this.product = product;
			this.deviceName = deviceName;
			hardware = "HW 1." + id;
			software = "FW 2.0" + id;
			revision = 0x00020000 + id;
			serial = 4711000 + id;
		}

		Var var(String n)
		{
			for (Var v : vars)
				if (v.name.equalsIgnoreCase(n)) return v;
			return null;
		}
	}

	private final List<Node> nodes = new ArrayList<Node>();
	private final int[] sync = { 1, 100 }, time = { 0, 1000 };
	private final String startTime = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new java.util.Date());
	private long last = System.currentTimeMillis();

	private CanBus()
	{
		Node motor = node("Motor1", 1, 0x00020192, 0x192, "stepper motor drive");
		motor.vars.add(new Var("Motor1.Position", 0x6064, 0, 515, false, 0));
		motor.vars.add(new Var("Motor1.Moving", 0x6041, 1, 514, false, 0));
		motor.vars.add(new Var("Motor1.TargetPosition", 0x607A, 0, 515, true, 20000));
		Node io = node("DigIO2", 2, 0x00030191, 0x191, "digital input/output module");
		io.vars.add(new Var("DigIO2.Inputs", 0x6000, 1, 514, false, 0));
		io.vars.add(new Var("DigIO2.Outputs", 0x6200, 1, 514, true, 0));
		Node temp = node("Temp3", 3, 0x00040194, 0x194, "temperature controller");
		temp.vars.add(new Var("Temp3.Temperature", 0x6401, 1, 513, false, 215));
		temp.vars.add(new Var("Temp3.Setpoint", 0x6411, 1, 513, true, 250));
		Node valve = node("Valve4", 4, 0x00050195, 0x195, "proportional valve");
		valve.vars.add(new Var("Valve4.Opening", 0x6402, 1, 514, false, 0));
		valve.vars.add(new Var("Valve4.Demand", 0x6412, 1, 514, true, 40));
		long now = System.currentTimeMillis();
		for (Node n : nodes)
		{
			nmt(n, 0x81, now);
			if (n != temp) nmt(n, 0x01, now);
		}
	}

	private Node node(String name, int id, int type, int product, String deviceName)
	{
		Node n = new Node(name, id, type, product, deviceName);
		nodes.add(n);
		return n;
	}

	/** Called by StandInServer: serves the bus as TEST/TICOM. */
	static void register(StandInServer srv)
	{
		CanBus bus = new CanBus();
		Map<String, StandInServer.Handler> m = new ConcurrentHashMap<String, StandInServer.Handler>();
		m.put("BUSINFO", r -> bus.busInfo());
		m.put("SYNCCONTROL", r -> bus.producer(r, bus.sync));
		m.put("TIMECONTROL", r -> bus.producer(r, bus.time));
		m.put("NMSTATE", r -> bus.nmState(r));
		m.put("STATESTAT", r -> bus.stateStat(r));
		m.put("HBEATCONTROL", r -> bus.heartbeat(r));
		m.put("IDINFO", r -> bus.idInfo(r));
		m.put("TPDOVARIABLES", r -> bus.mapped(r, false));
		m.put("RPDOVARIABLES", r -> bus.mapped(r, true));
		m.put("ODENTRY", r -> bus.odEntry(r));
		m.put("EMCY", r -> bus.emergency(r));
		for (String p : new String[] { "REPROGRAM", "REPROGRAM.STATUS", "REPROGRAM.SUMS", "REPROGRAM.SENDDATA", "REPROGRAM.ERASEANDPROG",
				"REPROGRAM.SWITCHTOMAIN", "REPROGRAM.SWITCHTOPROGRAM" })
			m.put(p, r -> bus.programmer(r, p));
		for (Node n : bus.nodes)
			for (Var v : n.vars)
				m.put(v.name.toUpperCase(), r -> bus.variable(r, v.name));
		srv.services.put("TEST/TICOM", m);
	}

	// ------------------------------------------------------------------ time

	/** Moves the bus on to now: process values, heartbeats, the flash programmers. */
	private synchronized void tick()
	{
		long now = System.currentTimeMillis();
		double dt = (now - last) / 1000.0;
		last = now;
		for (Node n : nodes)
		{
			if (n.state == OPERATIONAL) process(n, dt, now);
			if (n.phase != IDLE && n.phase != SWITCHING || n.automatic) programmer(n, now);
		}
	}

	/** The nodes' process: each transmit PDO follows the node's receive PDO (PDOs only run while operational). */
	private void process(Node n, double dt, long now)
	{
		switch (n.name)
		{
			case "Motor1":
			{
				Var p = n.var("Motor1.Position"), t = n.var("Motor1.TargetPosition");
				approach(p, (int) t.value, 500 * dt, now);
				set(n.var("Motor1.Moving"), p.value != (int) t.value ? 1 : 0, now);
				break;
			}
			case "DigIO2":
				set(n.var("DigIO2.Inputs"), (1 << (now / 1000 % 4)) | (n.var("DigIO2.Outputs").value & 0xf0), now);
				break;
			case "Temp3":
			{
				Var t = n.var("Temp3.Temperature");
				long before = t.value;
				approach(t, n.var("Temp3.Setpoint").value, 10 * dt, now);
				if (before <= 400 && t.value > 400) emergency(n, now, 0x4210, 0x09, "temperature device", "generic, temperature");
				if (before > 400 && t.value <= 400) emergency(n, now, 0x0000, 0, "error reset or no error", "");
				break;
			}
			case "Valve4":
				approach(n.var("Valve4.Opening"), n.var("Valve4.Demand").value, 10 * dt, now);
				break;
			default:
		}
		// with SYNC on, the transmit PDOs go out every SYNC period even when unchanged
		if (sync[0] != 0)
			for (Var v : n.vars)
				if (!v.receive && now - v.time >= sync[1]) v.time = now;
	}

	/** Moves a transmit variable towards target by at most step. */
	private static void approach(Var v, long target, double step, long now)
	{
		v.exact = v.exact < target ? Math.min(target, v.exact + step) : Math.max(target, v.exact - step);
		set(v, Math.round(v.exact), now);
	}

	private static void set(Var v, long value, long now)
	{
		if (v.value != value) v.time = now;
		v.value = value;
		if (Math.round(v.exact) != value) v.exact = value;
	}

	private void emergency(Node n, long now, int code, int register, String text, String registerText)
	{
		n.errorRegister = register;
		n.emcy.add(new int[] { (int) (now / 1000), (int) (now % 1000), code, register });
		n.emcyTexts.add(new String[] { text, registerText });
	}

	/** An NMT command to a node (0x81 reset, 0x80 pre-operational, 0x01 start, 0x02 stop). */
	private void nmt(Node n, int command, long now)
	{
		int s = (int) (now / 1000);
		switch (command)
		{
			case 0x81:
				// A reset here restores only the receive variables and the error register and
				// keeps the heartbeat settings, whereas a CANopen reset node also returns the
				// communication parameters, such as the heartbeat time in 0x1017, to their
				// power-on values.
				n.count[0]++;
				n.entry[0] = s;
				for (Var v : n.vars)
					if (v.receive) v.value = v.initial;
				n.errorRegister = 0;
				// boot-up ends in pre-operational
				n.count[1]++;
				n.entry[1] = s;
				n.state = PREOPERATIONAL;
				break;
			case 0x80: n.count[1]++; n.entry[1] = s; n.state = PREOPERATIONAL; break;
			case 0x01: n.count[2]++; n.entry[2] = s; n.state = OPERATIONAL; break;
			case 0x02: n.count[3]++; n.entry[3] = s; n.state = STOPPED; break;
			// The CANopen NMT command 0x82 (reset communication) is refused here as out of range,
			// whereas a real node accepts it.
			default: throw new StandInServer.Failure(TErrorList.out_of_range, "no NMT command 0x" + Integer.toHexString(command));
		}
	}

	// ------------------------------------------------------------------ properties

	private Node node(StandInServer.Request r)
	{
		for (Node n : nodes)
			if (n.name.equalsIgnoreCase(r.device)) return n;
		throw new StandInServer.Failure(TErrorList.illegal_equipment_number, "no CAN node " + r.device + " on the bus");
	}

	private int state(Node n) { return n.heartbeat ? n.state : n.state | NO_HEARTBEAT; }

	private synchronized TDataType busInfo()
	{
		tick();
		ByteBuffer b = buffer(4 + 127 * 33 + 33 + 127 * 4 + 12 + 128);
		b.putInt(nodes.size());
		for (int i = 0; i < 127; i++) text(b, i < nodes.size() ? nodes.get(i).name : "", 33);
		text(b, "CAN1", 33);
		for (int i = 0; i < 127; i++) b.putInt(i < nodes.size() ? state(nodes.get(i)) : 0);
		b.putInt(sync[0]).putInt(time[0]).putInt(125);
		text(b, "TICOM stand-in 1.0", 64);
		text(b, startTime, 64);
		return struct(b, "BUSINFO", 1);
	}

	/** SYNC or TIME producer: {on, period ms}; a write sets both. */
	private synchronized TDataType producer(StandInServer.Request r, int[] p)
	{
		if (r.isWrite())
		{
			long[] in = numbers(r, 2);
			if (in[1] <= 0) throw new StandInServer.Failure(TErrorList.out_of_range, "period must be positive");
			p[0] = in[0] != 0 ? 1 : 0;
			p[1] = (int) in[1];
		}
		return new TDataType(p.clone());
	}

	private synchronized TDataType nmState(StandInServer.Request r)
	{
		tick();
		Node n = node(r);
		if (r.isWrite()) nmt(n, (int) numbers(r, 1)[0], System.currentTimeMillis());
		return new TDataType(new int[] { state(n) });
	}

	private synchronized TDataType stateStat(StandInServer.Request r)
	{
		tick();
		Node n = node(r);
		int[] v = new int[10];
		System.arraycopy(n.count, 0, v, 0, 4);
		System.arraycopy(n.entry, 0, v, 4, 4);
		v[8] = n.noHeartbeatTime;
		v[9] = state(n);
		return new TDataType(v);
	}

	/** {enabled, period ms}; switching the heartbeat off makes the node look silent to the master. */
	private synchronized TDataType heartbeat(StandInServer.Request r)
	{
		Node n = node(r);
		if (r.isWrite())
		{
			long[] in = numbers(r, 2);
			boolean on = in[0] != 0;
			if (on && in[1] <= 0) throw new StandInServer.Failure(TErrorList.out_of_range, "heartbeat period must be positive");
			if (!on && n.heartbeat) n.noHeartbeatTime = (int) (System.currentTimeMillis() / 1000);
			n.heartbeat = on;
			if (on) n.heartbeatPeriod = (int) in[1];
		}
		return new TDataType(new int[] { n.heartbeat ? 1 : 0, n.heartbeatPeriod });
	}

	private synchronized TDataType idInfo(StandInServer.Request r)
	{
		Node n = node(r);
		ByteBuffer b = buffer(24 + 3 * 33);
		b.putInt(n.id).putInt(n.deviceType).putInt(0x00000ABC).putInt(n.product).putInt(n.revision).putInt(n.serial);
		text(b, n.deviceName, 33);
		text(b, n.hardware, 33);
		text(b, n.software, 33);
		return struct(b, "NODEIDINFO", 1);
	}

	/** The transmit or receive PDO variables of a node, 128 entries, unused ones zero. */
	private synchronized TDataType mapped(StandInServer.Request r, boolean receive)
	{
		tick();
		Node n = node(r);
		ByteBuffer b = buffer(128 * 122);
		int pdo = 0;
		for (Var v : n.vars)
		{
			if (v.receive != receive) continue;
			b.putShort((short) v.index).putShort((short) v.subindex).putLong(v.value & mask(v)).putLong(v.time);
			b.putShort((short) v.bytes()).putShort((short) v.format).putShort((short) 1);
			b.putShort((short) (++pdo));
			b.put(new byte[30]);
			text(b, v.name, 64);
		}
		return struct(b, "MAPPEDVAR", 128);
	}

	/** A PDO variable: {value bits, update time ms} as two 8-byte words; a write is a receive PDO to the node. */
	private synchronized TDataType variable(StandInServer.Request r, String name)
	{
		tick();
		Node n = node(r);
		Var v = n.var(name);
		if (v == null) throw new StandInServer.Failure(TErrorList.illegal_property, name + " is not a variable of " + n.name);
		if (r.isWrite())
		{
			if (!v.receive) throw new StandInServer.Failure(TErrorList.illegal_read_write, name + " is a transmit PDO variable");
			if (n.state != OPERATIONAL) throw new StandInServer.Failure(TErrorList.not_running, n.name + " is not operational: PDO not processed");
			v.value = numbers(r, 1)[0];
			v.time = System.currentTimeMillis();
		}
		return new TDataType(new double[] { Double.longBitsToDouble(v.value & mask(v)), Double.longBitsToDouble(v.time) });
	}

	private static long mask(Var v) { return (1L << (8 * v.bytes())) - 1; }

	/** Object dictionary: read with input {index, subindex}; write with an ODENTRYINFO whose data is the value as text. */
	private synchronized TDataType odEntry(StandInServer.Request r)
	{
		tick();
		Node n = node(r);
		int index, sub;
		String text = null;
		if (r.isWrite())
		{
			ByteBuffer in = ByteBuffer.wrap(r.input.getDataBuffer()).order(ByteOrder.LITTLE_ENDIAN);
			index = in.getInt();
			sub = in.getInt();
			in.getInt();
			int size = in.getInt();
			byte[] d = new byte[Math.max(0, Math.min(size, in.remaining()))];
			in.get(d);
			text = new String(d, StandardCharsets.ISO_8859_1).trim();
		}
		else
		{
			long[] in = numbers(r, 2);
			index = (int) in[0];
			sub = (int) in[1];
		}
		Object[] e = od(n, index, sub);
		if (text != null)
		{
			if (e.length < 3) throw new StandInServer.Failure(TErrorList.illegal_read_write, String.format("object 0x%04X/%d is read-only", index, sub));
			long x;
			try
			{
				x = text.toLowerCase().startsWith("0x") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
			}
			catch (NumberFormatException ex)
			{
				throw new StandInServer.Failure(TErrorList.illegal_format, "not a number: " + text);
			}
			int type = (Integer) e[0];
			long min = type == INT16 ? Short.MIN_VALUE : type == INT32 ? Integer.MIN_VALUE : 0;
			long max = type == UINT8 ? 0xff : type == INT16 ? Short.MAX_VALUE : type == UINT16 ? 0xffff : Integer.MAX_VALUE;
			if (x < min || x > max) throw new StandInServer.Failure(TErrorList.out_of_range, text + " is out of range for the object");
			if (index == 0x1017)
			{
				n.heartbeat = x != 0;
				if (x != 0) n.heartbeatPeriod = (int) x;
				else n.noHeartbeatTime = (int) (System.currentTimeMillis() / 1000);
			}
			else ((Var) e[2]).value = x;
			e = od(n, index, sub);
		}
		ByteBuffer b = buffer(16 + 512);
		b.putInt(index).putInt(sub).putInt((Integer) e[0]);
		byte[] d = e[1] instanceof String ? ((String) e[1]).getBytes(StandardCharsets.ISO_8859_1)
				: ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((Long) e[1]).array();
		int size = e[1] instanceof String ? d.length : (Integer) e[0] == UINT8 ? 1 : (Integer) e[0] == INT16 || (Integer) e[0] == UINT16 ? 2 : 4;
		b.putInt(size);
		b.put(d, 0, Math.min(size, 512));
		return struct(b, "ODENTRYINFO", 1);
	}

	/** {type, value (Long or String)[, what a write changes]} of an object dictionary entry. */
	private Object[] od(Node n, int index, int sub)
	{
		switch (index << 8 | sub)
		{
			case 0x100000: return new Object[] { UINT32, (long) n.deviceType };
			case 0x100100: return new Object[] { UINT8, (long) n.errorRegister };
			case 0x100800: return new Object[] { VIS_STR, n.deviceName };
			case 0x100900: return new Object[] { VIS_STR, n.hardware };
			case 0x100A00: return new Object[] { VIS_STR, n.software };
			case 0x101700: return new Object[] { UINT16, (long) (n.heartbeat ? n.heartbeatPeriod : 0), "heartbeat" };
			case 0x101800: return new Object[] { UINT8, 4L };
			case 0x101801: return new Object[] { UINT32, 0xABCL };
			case 0x101802: return new Object[] { UINT32, (long) n.product };
			case 0x101803: return new Object[] { UINT32, (long) n.revision };
			case 0x101804: return new Object[] { UINT32, (long) n.serial };
			default:
		}
		for (Var v : n.vars)
			if (v.index == index && v.subindex == sub)
				return v.receive ? new Object[] { v.type, v.value, v } : new Object[] { v.type, v.value };
		throw new StandInServer.Failure(TErrorList.non_existent_elem, String.format("object 0x%04X/%d does not exist in %s", index, sub, n.name));
	}

	/** The first emergency message at or after the input time {seconds, milliseconds}; isMessage 0 if none. */
	private synchronized TDataType emergency(StandInServer.Request r)
	{
		tick();
		Node n = node(r);
		long[] from = numbers(r, 2);
		ByteBuffer b = buffer(8 + 2 + 1 + 5 + 1 + 207 + 48);
		for (int i = 0; i < n.emcy.size(); i++)
		{
			int[] e = n.emcy.get(i);
			if (e[0] < from[0] || e[0] == from[0] && e[1] < from[1]) continue;
			b.putInt(e[0]).putInt(e[1]).putShort((short) e[2]).put((byte) e[3]).put(new byte[] { (byte) n.id, 0, 0, 0, 0 }).put((byte) 1);
			text(b, n.emcyTexts.get(i)[1], 207);
			text(b, String.format("0x%04X %s", e[2], n.emcyTexts.get(i)[0]), 48);
			break;
		}
		return struct(b, "EMCY", 1);
	}

	/** The flash programmer of a node (one property per command). */
	private synchronized TDataType programmer(StandInServer.Request r, String command)
	{
		tick();
		Node n = node(r);
		long now = System.currentTimeMillis();
		if (r.isWrite())
			switch (command)
			{
				case "REPROGRAM":
					load(n, r.inputText());
					n.automatic = true;
					phase(n, SWITCHING, now);
					break;
				case "REPROGRAM.SWITCHTOPROGRAM":
					n.automatic = false;
					phase(n, SWITCHING, now);
					break;
				case "REPROGRAM.SENDDATA":
					if (n.phase != SWITCHING) throw new StandInServer.Failure(TErrorList.not_running, n.name + " is not in programming mode");
					load(n, r.inputText());
					phase(n, SENDING, now);
					break;
				case "REPROGRAM.ERASEANDPROG":
					if (n.phase != SWITCHING || n.file == null) throw new StandInServer.Failure(TErrorList.not_running, "no data sent to " + n.name);
					phase(n, PROGRAMMING, now);
					break;
				case "REPROGRAM.SWITCHTOMAIN":
					phase(n, BOOTING, now);
					break;
				case "REPROGRAM.SUMS":
					break;
				default:
					throw new StandInServer.Failure(TErrorList.illegal_read_write, command + " is read-only");
			}
		switch (command)
		{
			case "REPROGRAM": return new TDataType(new int[] { n.progress });
			case "REPROGRAM.STATUS": return new TDataType(new int[] { n.phase, n.fileSum, n.ramSum, n.flashSum });
			case "REPROGRAM.SUMS": return new TDataType(new int[] { n.ramSum, n.flashSum });
			default: return null;
		}
	}

	private static void load(Node n, String file)
	{
		try
		{
			n.file = Files.readAllBytes(Paths.get(file));
		}
		catch (java.io.IOException | java.nio.file.InvalidPathException e)
		{
			throw new StandInServer.Failure(TErrorList.non_existent_elem, "cannot read the file '" + file + "'");
		}
		CRC32 c = new CRC32();
		c.update(n.file);
		n.fileSum = (int) c.getValue();
		n.progress = 0;
	}

	private static void phase(Node n, int phase, long now)
	{
		n.phase = phase;
		n.phaseStart = now;
	}

	/** Ends a phase when its time is up: data reaches RAM, RAM reaches flash, booting restarts the node. */
	private void programmer(Node n, long now)
	{
		long t = now - n.phaseStart;
		if (n.phase == SENDING) n.progress = (int) Math.min(100, t * 100 / PHASE_MS[SENDING]);
		if (n.phase == IDLE || t < PHASE_MS[n.phase]) return;
		switch (n.phase)
		{
			case SWITCHING: phase(n, SENDING, now); break;
			case SENDING: n.ramSum = n.fileSum; n.progress = 100; phase(n, n.automatic ? PROGRAMMING : SWITCHING, now); break;
			case PROGRAMMING: n.flashSum = n.ramSum; phase(n, n.automatic ? CHECKING : SWITCHING, now); break;
			case CHECKING: phase(n, BOOTING, now); break;
			default:
				n.automatic = false;
				phase(n, IDLE, now);
				nmt(n, 0x81, now);
		}
	}

	// ------------------------------------------------------------------ wire helpers

	private static ByteBuffer buffer(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

	private static void text(ByteBuffer b, String s, int size)
	{
		byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
		b.put(t, 0, Math.min(t.length, size - 1));
		b.put(new byte[size - Math.min(t.length, size - 1)]);
	}

	private static TDataType struct(ByteBuffer b, String tag, int count)
	{
		TDataType v = new TDataType(b.array(), tag);
		v.dCompletionLength = count;
		return v;
	}

	/** The first n numbers of the input (missing ones 0). */
	private static long[] numbers(StandInServer.Request r, int n)
	{
		long[] x = new long[n];
		Object a = r.input == null ? null : r.input.getDataObject();
		for (int i = 0; a != null && a.getClass().isArray() && i < Math.min(n, Array.getLength(a)); i++)
			if (Array.get(a, i) instanceof Number) x[i] = ((Number) Array.get(a, i)).longValue();
		return x;
	}
}
