/*
 * Stand-in for the control system's event archive (not for outside code): triggers that store
 * the values the stand-in serves as events, when they fire by their period or on request.
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.eventUtils.DHS;
import de.pellerio.tine.histUtils.ServiceRecords;
import de.pellerio.tine.types.IMAGE;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A trigger covers the properties of one device server (all its devices). When it fires (at
 * start, then every period, or on a TRIGGER request) an event is made: its number is its time in
 * seconds (one more than the last number if that is taken) and it holds the current value of
 * each property at each device. A trigger keeps its last depth events.
 */
final class EventArchiveService
{
	static final class Trigger
	{
		String context, name, archiveContext, description;
		StandInData.Server server;
		final List<StandInData.Prop> props = new ArrayList<StandInData.Prop>();
		int period, depth;
		long next;
		boolean stopped;
	}

	static final class Event
	{
		int number;
		Trigger trigger;
		String comment;
		/** values by "DEVICE/PROPERTY" (upper case) */
		final Map<String, TDataType> data = new LinkedHashMap<String, TDataType>();
	}

	private final StandInServer srv;
	private final Services svc;
	private final List<Trigger> triggers = new CopyOnWriteArrayList<Trigger>();
	private final List<Event> events = new CopyOnWriteArrayList<Event>();

	EventArchiveService(Services svc, List<String[]> lines)
	{
		this.srv = svc.srv;
		this.svc = svc;
		for (String[] l : lines)
			if (l[0].equals("trigger"))
			{
				Trigger t = new Trigger();
				t.context = l[1];
				t.name = l[2];
				t.archiveContext = l[3];
				t.server = srv.data.server(l[1], l[4]);
				for (String p : l[5].split(","))
					if (t.server != null && t.server.prop(p) != null) t.props.add(t.server.prop(p));
				if (t.props.size() < l[5].split(",").length)
				{
					Services.skip(l, "no such server or property");
					continue;
				}
				t.period = Integer.parseInt(l[6]);
				t.depth = Integer.parseInt(l[7]);
				t.description = l[8];
				triggers.add(t);
				// further columns: times (s) of events recorded before the start
				for (int i = 9; i < l.length; i++)
					fire(t, Integer.parseInt(l[i].trim()), "recorded event");
			}
	}

	/** Fires the triggers whose time has come. */
	void fire(long now)
	{
		List<Trigger> due = new ArrayList<Trigger>();
		for (Trigger t : triggers)
			if (!t.stopped && now >= t.next) due.add(t);
		// the events of one second take the seconds up to it, so that no event number lies in the future
		int time = (int) (now / 1000) - due.size();
		for (Trigger t : due)
		{
			t.next = now + t.period * 1000L;
			fire(t, ++time, "periodic event");
		}
	}

	private synchronized Event fire(Trigger t, int time, String comment)
	{
		Event e = new Event();
		int last = 0;
		for (Event x : events) last = Math.max(last, x.number);
		e.number = Math.max(time, last + 1);
		e.trigger = t;
		e.comment = comment;
		for (String d : t.server.devices)
			for (StandInData.Prop p : t.props)
			{
				TDataType v = srv.generate(t.server, d, p, null);
				v.dTimestamp = e.number * 1000L; // the event's time: the viewers show it as the data's time stamp
				e.data.put((d + "/" + p.name).toUpperCase(), v);
			}
		events.add(e);
		svc.clog("EVENTSTORE", t.context, t.server.name, "event " + e.number + " of trigger " + t.name + " stored: " + comment);
		List<Event> own = new ArrayList<Event>();
		for (Event x : events) if (x.trigger == t) own.add(x);
		for (int i = 0; i < own.size() - t.depth; i++) events.remove(own.get(i));
		return e;
	}

	private Trigger trigger(String ctx, String name, boolean required)
	{
		for (Trigger t : triggers)
			if (t.context.equalsIgnoreCase(ctx) && t.name.equalsIgnoreCase(name)) return t;
		if (required) throw new StandInServer.Failure(TErrorList.illegal_property, "unknown trigger " + name + " in " + ctx);
		return null;
	}

	/** The events of a context, of a trigger ("": any) and a device server ("SRV" or "/CTX/SRV") or trigger ("": any), in [start, stop] (s), oldest first. */
	private List<Event> events(String ctx, String trigger, String server, double start, double stop)
	{
		if (stop < start) throw new StandInServer.Failure(TErrorList.out_of_range, "the stop time lies before the start time");
		List<Event> l = new ArrayList<Event>();
		for (Event e : events)
			if (e.trigger.context.equalsIgnoreCase(ctx) && (trigger.isEmpty() || e.trigger.name.equalsIgnoreCase(trigger))
					&& (server.isEmpty() || e.trigger.server.name.equalsIgnoreCase(server.substring(server.lastIndexOf('/') + 1)) || e.trigger.name.equalsIgnoreCase(server)) && e.number >= start && e.number <= stop) l.add(e);
		return l;
	}

	/** The event of a number (0: the last) of a trigger or device server. */
	private Event event(String ctx, String trigger, String server, int number)
	{
		List<Event> l = events(ctx, trigger, server, 0, Integer.MAX_VALUE);
		if (number == 0 && !l.isEmpty()) return l.get(l.size() - 1);
		for (Event e : l) if (e.number == number) return e;
		throw new StandInServer.Failure(TErrorList.non_existent_elem, "no event " + number + (trigger.isEmpty() ? "" : " of " + trigger) + " in " + ctx);
	}

	/** input: trigger, archive context, server, property, device, index, event, start, stop */
	private TDataType value(String ctx, String[] c, Event[] found)
	{
		Event e = event(ctx, c[0], c[2], (int) Double.parseDouble(c[6]));
		String d = e.trigger.server.device(c[4]);
		if (d == null) throw new StandInServer.Failure(TErrorList.illegal_equipment_number, "no device " + c[4] + " at " + e.trigger.server.name);
		TDataType v = e.data.get((d + "/" + c[3]).toUpperCase());
		if (v == null) throw new StandInServer.Failure(TErrorList.illegal_property, "event " + e.number + " holds no " + c[3]);
		found[0] = e;
		return v;
	}

	void eventArchive(String ctx, Map<String, StandInServer.Handler> m)
	{
		m.put("EVENTS", r -> {
			String[] c = Services.in(r).split("\t", -1);
			List<String> l = new ArrayList<String>();
			for (Event e : events(ctx, c[0], c[1], Double.parseDouble(c[2]), Double.parseDouble(c[3])))
				l.add(ServiceRecords.row(e.number, e.number, e.trigger.name, e.comment));
			return StockProperties.rows(l);
		});
		m.put("TRIGGERS", r -> {
			List<String> l = new ArrayList<String>();
			for (Trigger t : triggers)
				if (t.context.equalsIgnoreCase(ctx)) l.add(ServiceRecords.row(t.name, t.archiveContext, t.server.name, t.description));
			return StockProperties.rows(l);
		});
		m.put("EVSERVERS", r -> {
			List<String> l = new ArrayList<String>();
			for (Trigger t : triggers)
				if (t.context.equalsIgnoreCase(ctx) && (Services.in(r).isEmpty() || t.name.equalsIgnoreCase(Services.in(r))))
					l.add(ServiceRecords.row(t.server.name, t.name, t.archiveContext));
			return StockProperties.rows(l);
		});
		m.put("EVDEVICES", r -> {
			String[] c = Services.in(r).split("\t", -1);
			Event e = event(ctx, "", c[0], c.length > 1 ? (int) Double.parseDouble(c[1]) : 0);
			Set<String> s = new LinkedHashSet<String>();
			for (String k : e.data.keySet()) s.add(e.trigger.server.device(k.substring(0, k.indexOf('/'))));
			return StockProperties.rows(new ArrayList<String>(s));
		});
		m.put("EVPROPERTIES", r -> {
			String[] c = Services.in(r).split("\t", -1);
			Event e = event(ctx, c[0], c[1], (int) Double.parseDouble(c[3]));
			Set<String> s = new LinkedHashSet<String>();
			for (StandInData.Prop p : e.trigger.props)
				if (c[2].isEmpty() || e.data.containsKey((c[2] + "/" + p.name).toUpperCase())) s.add(p.name);
			return StockProperties.rows(new ArrayList<String>(s));
		});
		m.put("EVDATA", r -> value(ctx, Services.in(r).split("\t", -1), new Event[1]));
		m.put("EVHEADER", r -> {
			String[] c = Services.in(r).split("\t", -1);
			Event[] e = new Event[1];
			TDataType v = value(ctx, c, e);
			StandInData.Prop p = e[0].trigger.server.prop(c[3]);
			DHS h = new DHS();
			h.channelID = e[0].trigger.server.device(c[4]);
			h.eventCode = e[0].number;
			h.datatype = v.getFormat();
			h.arraysize = v.getArrayLength();
			// the viewers size their buffer from it: elements of an array, bytes of an image's frame
			h.datalength = v.getDataObject() instanceof IMAGE ? ((IMAGE) v.getDataObject()).getImageFrameBuffer().length : v.getArrayLength();
			h.egu = p.units;
			h.comment = e[0].comment;
			h.SamplingRate = 1000f / p.period;
			h.LowEGU = p.min;
			h.HighEGU = p.max;
			return new TDataType(ServiceRecords.toRow(h) + "\n");
		});
		m.put("EVCOMMENT", r -> {
			String[] c = Services.in(r).split("\t", 3);
			Event e = event(ctx, c[0], "", (int) Double.parseDouble(c[1]));
			if (r.isWrite()) e.comment = c.length > 2 ? c[2] : "";
			return r.isWrite() ? null : new TDataType(e.comment);
		});
		m.put("EVREMOVE", r -> {
			String[] c = Services.in(r).split("\t", -1);
			events.remove(event(ctx, c[0], "", (int) Double.parseDouble(c[1])));
			return null;
		});
		// input: trigger, comment, time (s, 0: now), level
		m.put("TRIGGER", r -> {
			String[] c = Services.in(r).split("\t", -1);
			Trigger t = trigger(ctx, c[0], true);
			int time = c.length > 2 && Double.parseDouble(c[2]) > 0 ? (int) Double.parseDouble(c[2]) : (int) (System.currentTimeMillis() / 1000);
			Event e = fire(t, time, c.length > 1 ? c[1] : "");
			srv.log(ctx + "/EVENTA", r.wire.user + " fired " + t.name + ": event " + e.number);
			return null;
		});
		// the status read by the viewers (device: trigger): 1 while it fires by its period, 0 once stopped
		m.put("TRIGGER.STATUS", r -> StockProperties.number(trigger(ctx, r.device, true).stopped ? 0 : 1));
		m.put("STOPTRIGGER", r -> {
			trigger(ctx, Services.in(r), true).stopped = true;
			return null;
		});
		// a trigger written with a negative depth (the manager's deletion mark) is deleted, with its actions and events
		StandInServer.Handler table = m.get("TRIGGERTABLE");
		m.put("TRIGGERTABLE", r -> {
			if (!r.isWrite()) return table.read(r);
			String[] in = Services.in(r).split("\n");
			List<String> rows = new ArrayList<String>();
			for (int i = 1; i < in.length; i++)
			{
				String[] c = in[i].split("\t", -1);
				if (c.length > 3 && Integer.parseInt(c[3]) < 0)
				{
					svc.setRows(ctx, "TRIGGERDB", c[0], new ArrayList<String>());
					Trigger t = trigger(ctx, c[0], false);
					triggers.remove(t);
					events.removeIf(e -> e.trigger == t);
					srv.log(ctx + "/EVENTA", r.wire.user + " deleted trigger " + c[0]);
				}
				else if (!in[i].isEmpty()) rows.add(in[i]);
			}
			svc.setRows(ctx, "TRIGGERTABLE", "", rows);
			return null;
		});
	}
}
