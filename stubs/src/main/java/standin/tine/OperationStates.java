/*
 * Stand-in for a machine's declared operation states and alarm-system readiness (not for outside
 * code): what the operation history of a context records. The servers come from
 * stubs/tine/standin.txt (eqm OPSEQM: the state counters, eqm OPAEQM: the alarm systems), the
 * central archive (stubs/tine/services.txt) records their values.
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A state server's devices are procedures; its prop DeclaredState holds the current state, one of
 * the states the procedures list (value "procedure:state;..." of its prop Procedures). Every few
 * tens of seconds the machine moves to another state; STATECNT counts the seconds spent in each
 * procedure, STATECNTB those with beam (the first procedure), STATECNTERR those with a failure
 * (the last procedure). While the machine fails, one alarm system of the alarm server of the same
 * context is not ready (AlarmsISREADY 0) and its AlarmsCount grows. The context's STATE service
 * also answers DeclaredProcedure (the procedure now) and DeclaredState.HIST (the declared states
 * as the central archive records them).
 */
final class OperationStates
{
	private final StandInData.Server states, alarms;
	private final String[] procedure, state;
	private final int[] seconds, beam, error;
	private final Random random = new Random();
	private int current, failing = -1, left;

	private OperationStates(StandInData.Server states, StandInData.Server alarms)
	{
		this.states = states;
		this.alarms = alarms;
		String[] pairs = states.prop("Procedures").initial.split(";");
		procedure = new String[pairs.length];
		state = new String[pairs.length];
		for (int i = 0; i < pairs.length; i++)
		{
			procedure[i] = pairs[i].split(":")[0].trim();
			state[i] = pairs[i].split(":")[1].trim();
		}
		seconds = new int[pairs.length];
		beam = new int[pairs.length];
		error = new int[pairs.length];
	}

	static void register(StandInServer srv)
	{
		List<OperationStates> machines = new ArrayList<OperationStates>();
		synchronized (srv.data.servers)
		{
			for (StandInData.Server s : srv.data.servers.values())
				if (s.eqm.equalsIgnoreCase("OPSEQM") && s.prop("Procedures") != null)
				{
					StandInData.Server a = null;
					for (StandInData.Server o : srv.data.servers.values())
						if (o.eqm.equalsIgnoreCase("OPAEQM") && o.context.equalsIgnoreCase(s.context)) a = o;
					machines.add(new OperationStates(s, a));
				}
		}
		for (OperationStates m : machines)
		{
			// the state server's view of its procedures: "PROC:" lines, each followed by the "STAT:" lines of its states
			Map<String, StandInServer.Handler> state = srv.service(m.states.context, "STATE");
			if (state == null || !state.containsKey("PROCSTATES")) continue;
			// the alarm-state server (sharing the state server's tables) lists the alarm systems as its
			// devices, ended by "all", and their groups
			Map<String, StandInServer.Handler> alarm = new java.util.concurrent.ConcurrentHashMap<String, StandInServer.Handler>(state);
			alarm.put("DEVICES", r -> {
				if (Services.in(r).startsWith("CorrectionCounts.")) return state.get("DEVICES").read(r);
				List<String> l = new ArrayList<String>();
				for (String x : lines(state.get("AVSYSTEMS").read(new StandInServer.Request(r.wire, null, r.device, null))))
					l.add(x.split("\t")[0]);
				l.add("all");
				return StockProperties.names(l);
			});
			alarm.put("GROUPS", r -> StockProperties.names(lines(state.get("AVGROUPSNAMES").read(new StandInServer.Request(r.wire, null, r.device, null)))));
			srv.services.put((m.states.context + "/ALARMSTATE").toUpperCase(), alarm);
			// the history of the declared states (start, stop, index, max): the central archive's record of them
			Map<String, StandInServer.Handler> archive = srv.service(m.states.context, "HISTORY");
			state.putIfAbsent("DECLAREDSTATE.HIST", r -> {
				String[] c = Services.in(r).split("\t", -1);
				return archive.get("ARCHDATA").read(new StandInServer.Request(r.wire, null, r.device,
						new TDataType(String.join("\t", "DeclaredState", "#0", c[0], c[1], c[2], "0", c[3]))));
			});
			// the procedure the machine is in now
			state.putIfAbsent("DECLAREDPROCEDURE", r -> StockProperties.names(java.util.Collections.singletonList(m.procedure[m.current])));
			state.putIfAbsent("STATESINPROCEDURE", r -> {
				List<String> l = new ArrayList<String>();
				for (String p : lines(state.get("PROCSTATESNAMES").read(new StandInServer.Request(r.wire, null, r.device, null))))
				{
					l.add("PROC:" + p);
					for (String st : lines(state.get("PROCSTATES").read(new StandInServer.Request(r.wire, null, r.device, new TDataType(p)))))
						l.add("STAT:" + st.split("\t")[0]);
				}
				return StockProperties.names(l);
			});
		}
		if (machines.isEmpty()) return;
		ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in operation states");
			t.setDaemon(true);
			return t;
		});
		for (OperationStates m : machines)
		{
			m.publish();
			timer.scheduleAtFixedRate(m::step, 1, 1, TimeUnit.SECONDS);
		}
	}

	/** One second of operation: the counters of the current state grow; now and then the state changes. */
	synchronized void step()
	{
		seconds[current]++;
		if (current == 0) beam[current]++;
		if (current == procedure.length - 1) error[current]++;
		if (--left <= 0)
		{
			// mostly beam, now and then another state; a failure is followed by beam again
			current = current != 0 ? 0 : random.nextDouble() < 0.5 ? 1 + random.nextInt(procedure.length - 1) : 0;
			left = current == 0 ? 40 + random.nextInt(60) : 10 + random.nextInt(30);
			failing = current == procedure.length - 1 && alarms != null ? 1 + random.nextInt(alarms.devices.size() - 1) : -1;
			if (failing > 0) count(alarms.devices.get(failing));
		}
		publish();
	}

	private void count(String system)
	{
		put(alarms, system, "AlarmsCount", new int[] { number(alarms, system, "AlarmsCount") + 1 });
		put(alarms, alarms.devices.get(0), "AlarmsCountALL", new int[] { number(alarms, alarms.devices.get(0), "AlarmsCountALL") + 1 });
	}

	private void publish()
	{
		// the counters are arrays over the procedures, at each procedure starting with its own
		for (int i = 0; i < procedure.length; i++)
		{
			put(states, procedure[i], "STATECNT", from(seconds, i));
			put(states, procedure[i], "STATECNTB", from(beam, i));
			put(states, procedure[i], "STATECNTERR", from(error, i));
			if (states.prop("DeclaredState") != null)
				states.values.put((procedure[i] + "/DeclaredState").toUpperCase(), TDataType.toTDataType(state[current], states.prop("DeclaredState").format));
		}
		if (alarms != null)
			for (int i = 0; i < alarms.devices.size(); i++)
				put(alarms, alarms.devices.get(i), "AlarmsISREADY", new int[] { i == failing ? 0 : 1 });
	}

	private static List<String> lines(TDataType text)
	{
		List<String> l = new ArrayList<String>();
		for (String x : text.toString().split("\n"))
			if (!x.trim().isEmpty()) l.add(x.trim());
		return l;
	}

	private static int number(StandInData.Server s, String device, String prop)
	{
		TDataType v = s.values.get((device + "/" + prop).toUpperCase());
		return v == null ? 0 : Integer.parseInt(StandInServer.text(v).split(";")[0].trim());
	}

	private static int[] from(int[] a, int k)
	{
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++) r[i] = a[(i + k) % a.length];
		return r;
	}

	private static void put(StandInData.Server s, String device, String prop, int[] value)
	{
		if (s.prop(prop) != null) s.values.put((device + "/" + s.prop(prop).name).toUpperCase(), TDataType.toTDataType(value));
	}
}
