/*
 * Stand-in for the trace sub-properties of an oscilloscope-like server (not for outside code):
 * every array property listed in TRACES gets PRP.INFO (header, structure TraceInfo), PRP.NSEQ,
 * PRP.XAXIS, PRP.SEQ (the last NSEQ traces), PRP.AVE (their average), PRP.REF (the reference,
 * the first trace until a client writes PRP.SAVEREF), PRP.SCH and PRP.SAVEREF. The values are
 * computed from the traces the server serves, once a second, into the server's stored values.
 * It also answers the trigger look-ups the scope trace viewer makes at the event store
 * CTX/EVENTSTORE (TRIGGER.LIST, TRIGGER.TBL, TRIGGER.DB), from the triggers of the context's
 * event archive and their trigger database (table TRIGGERDB).
 */
package standin.tine;

import de.pellerio.tine.client.TWire;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class TraceService
{
	/** "CONTEXT/SERVER PROPERTY" of the traces served with sub-properties. */
	private static final String[] TRACES = { "TEST/SineScope Sine" };
	/** Sequences a trace keeps. */
	private static final int NSEQ = 4;

	private final StandInData.Server server;
	private final StandInData.Prop trace;
	private final StandInData.Struct info;
	private final Map<String, Deque<float[]>> sequences = new HashMap<String, Deque<float[]>>();
	private final StandInServer srv;

	private TraceService(StandInServer srv, StandInData.Server server, StandInData.Prop trace)
	{
		this.srv = srv;
		this.server = server;
		this.trace = trace;
		this.info = srv.data.structs.get("TRACEINFO");
		add(trace.name + ".INFO", (short) 7, 1, false, "TraceInfo");
		add(trace.name + ".NSEQ", (short) 3, 1, false, "");
		add(trace.name + ".XAXIS", (short) 0, trace.size, false, "");
		add(trace.name + ".SEQ", (short) 5, trace.size * NSEQ, false, "");
		add(trace.name + ".AVE", (short) 5, trace.size, false, "");
		add(trace.name + ".REF", (short) 5, trace.size, false, "");
		add(trace.name + ".SCH", (short) 5, trace.size, false, "");
		add(trace.name + ".SAVEREF", (short) 5, trace.size, true, "");
	}

	/** Called by StandInServer: serves the sub-properties of the traces the data file has. */
	static void register(StandInServer srv)
	{
		List<TraceService> l = new ArrayList<TraceService>();
		for (String t : TRACES)
		{
			String[] a = t.split(" ");
			StandInData.Server s = srv.data.server(a[0]);
			if (s != null && s.prop(a[1]) != null && srv.data.structs.containsKey("TRACEINFO")) l.add(new TraceService(srv, s, s.prop(a[1])));
		}
		if (l.isEmpty()) return;
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in traces");
			t.setDaemon(true);
			return t;
		});
		for (Map.Entry<String, Map<String, StandInServer.Handler>> e : srv.services.entrySet())
			if (e.getKey().endsWith("/EVENTSTORE")) triggers(srv, e.getValue());
		for (TraceService ts : l) ts.step();
		timer.scheduleAtFixedRate(() -> l.forEach(TraceService::step), 1000, 1000, TimeUnit.MILLISECONDS);
	}

	/** A table of the event archive service m, as rows of tab-separated columns (key: trigger, "": all). */
	private static List<String[]> table(Map<String, StandInServer.Handler> m, String table, String key)
	{
		List<String[]> l = new ArrayList<String[]>();
		for (String r : m.get(table).read(new StandInServer.Request(new TWire(), null, "", new TDataType(key))).toString().split("\n"))
			if (!r.trim().isEmpty()) l.add(r.split("\t", -1));
		return l;
	}

	/**
	 * TRIGGER.LIST: the triggers (NAME64[]) whose trigger database stores the server's property or
	 * one of its sub-properties (input: context, server, "property.*"); TRIGGER.TBL (device #0):
	 * the triggers and their descriptions; TRIGGER.DB (device: trigger): its rows (server, archive
	 * server, property, archive property, device).
	 */
	private static void triggers(StandInServer srv, Map<String, StandInServer.Handler> m)
	{
		m.put("TRIGGER.LIST", r -> {
			String[] in = StandInServer.text(r.input).split(";");
			String prp = in.length > 2 ? in[2].trim().replace(".*", "") : "";
			List<String> l = new ArrayList<String>();
			for (String[] t : table(m, "TRIGGERS", ""))
				for (String[] d : table(m, "TRIGGERDB", t[0]))
					if (in.length > 1 && d.length > 3 && d[1].equalsIgnoreCase(in[1].trim()) && (d[3].equalsIgnoreCase(prp) || d[3].toUpperCase().startsWith(prp.toUpperCase() + "."))
							&& !l.contains(t[0])) l.add(t[0]);
			return StockProperties.names(l);
		});
		m.put("TRIGGER.TBL", r -> {
			List<List<String>> rows = new ArrayList<List<String>>();
			for (String[] t : table(m, "TRIGGERS", "")) rows.add(Arrays.asList(t[0], t.length > 3 ? t[3] : ""));
			return StandInServer.structValue(srv.data.structs.get("TRIGGERTBL"), rows);
		});
		m.put("TRIGGER.DB", r -> {
			List<List<String>> rows = new ArrayList<List<String>>();
			for (String[] d : table(m, "TRIGGERDB", r.device))
				if (d.length > 5) rows.add(Arrays.asList(d[1], d[4], d[3], d[5], d[2]));
			return StandInServer.structValue(srv.data.structs.get("TRIGGERDB"), rows);
		});
		m.put("STRUCTFORM", srv.stock.get("STRUCTFORM"));
		m.put("PROPERTYINFO", r -> {
			String name = r.inputText().toUpperCase();
			if (!name.equals("TRIGGER.TBL") && !name.equals("TRIGGER.DB")) throw new StandInServer.Failure(TErrorList.illegal_property, "no property " + name);
			TDataType v = m.get(name).read(r);
			return StockProperties.rows(Arrays.asList("prpName=" + name, "prpSize=" + Math.max(1, v.getCompletionLength()), "prpFormat=7",
					"prpTag=" + v.getTag(), "prpFormatIn=255", "prpAccess=1"));
		});
	}

	private void add(String name, short format, int size, boolean writable, String tag)
	{
		StandInData.Prop p = trace.copy();
		p.name = name;
		p.format = format;
		p.size = size;
		p.writable = writable;
		p.tag = tag;
		p.gen = "";
		p.desc = trace.desc + " (" + name.substring(trace.name.length() + 1) + ")";
		server.props.put(name.toUpperCase(), p);
	}

	/** The current trace of each device joins its sequences; the sub-properties follow. */
	synchronized void step()
	{
		for (String dev : server.devices)
		{
			float[] y = new float[trace.size];
			srv.generate(server, dev, trace, null).getData(y);
			Deque<float[]> seq = sequences.computeIfAbsent(dev, d -> new ArrayDeque<float[]>());
			seq.addLast(y);
			while (seq.size() > NSEQ) seq.removeFirst();
			float[] all = new float[trace.size * NSEQ], ave = new float[trace.size];
			int k = 0;
			for (float[] s : seq)
			{
				System.arraycopy(s, 0, all, k++ * s.length, s.length);
				for (int i = 0; i < ave.length; i++) ave[i] += s[i] / seq.size();
			}
			double[] x = new double[trace.size];
			float step = trace.xmax != 0 ? (trace.xmax - trace.xmin) / Math.max(1, trace.size - 1) : 1;
			for (int i = 0; i < x.length; i++) x[i] = trace.xmin + i * step;
			put(dev, ".XAXIS", new TDataType(x));
			put(dev, ".NSEQ", new TDataType(new int[] { NSEQ }));
			put(dev, ".SEQ", new TDataType(all));
			put(dev, ".AVE", new TDataType(ave));
			put(dev, ".SCH", new TDataType(y));
			String ref = (dev + "/" + trace.name + ".REF").toUpperCase(), saved = (dev + "/" + trace.name + ".SAVEREF").toUpperCase();
			if (server.values.containsKey(saved)) server.values.put(ref, server.values.get(saved));
			else if (!server.values.containsKey(ref)) server.values.put(ref, new TDataType(y.clone()));
			List<String> row = Arrays.asList(trace.name, trace.desc, "5", Integer.toString(trace.size), "0",
					Float.toString(step), Float.toString(trace.xmin), trace.xunits.length() > 0 ? trace.xunits : "sec",
					Float.toString(trace.max), Float.toString(trace.min), trace.units);
			List<List<String>> rows = new ArrayList<List<String>>();
			rows.add(row);
			put(dev, ".INFO", StandInServer.structValue(info, rows));
		}
	}

	private void put(String dev, String sub, TDataType v)
	{
		server.values.put((dev + "/" + trace.name + sub).toUpperCase(), v);
	}
}
