/*
 * Stand-in for the trace sub-properties of an oscilloscope-like server (not for outside code):
 * every array property listed in TRACES gets PRP.INFO (header, structure TraceInfo), PRP.NSEQ,
 * PRP.XAXIS, PRP.SEQ (the last NSEQ traces), PRP.AVE (their average), PRP.REF (the reference,
 * the first trace until a client writes PRP.SAVEREF), PRP.SCH and PRP.SAVEREF. The values are
 * computed from the traces the server serves, once a second, into the server's stored values.
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;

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
		for (TraceService ts : l) ts.step();
		timer.scheduleAtFixedRate(() -> l.forEach(TraceService::step), 1000, 1000, TimeUnit.MILLISECONDS);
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
