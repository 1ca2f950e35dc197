/*
 * Stand-in for the console daemons /SERVICE/DMN_<HOST> (not for outside code): the server on a
 * console host that starts, lists and stops the applications the Console Application Manager
 * (de.pellerio.mst.common.util.cam) runs there, and that applications announce themselves to
 * (Handshake). It is no real daemon: every host of the setting standin.daemons (host names
 * separated by commas; default this machine's name) is this machine, and its applications are
 * processes here. Window geometries are kept and reported, not applied to the windows.
 */
package standin.tine;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The applications of a daemon travel as structure DaemonApp (name, path, workDir, parameters,
 * appId, pid, windowState, x, y, width, height), an announcement as structure Handshake (name,
 * path, uid, pid, lookForChildProcesses); both layouts are in the data file. Start runs path and
 * parameters as one command line (split at blanks) in workDir; Stop, StopAll and StopAllExcept end
 * an application's processes with their child processes. An application is the same as a given one
 * when app id and path agree, or when the given one names one of its processes (pid).
 */
final class ConsoleDaemon
{
	/** One application of the daemon: what it was started or announced with, and its processes. */
	private static final class App
	{
		String name, path, workDir = "", parameters;
		int appId;
		int state, x, y, width, height;
		/** started here (not announced): processes under its first one belong to it */
		boolean started;
		final List<Long> pids = new CopyOnWriteArrayList<Long>();

		boolean alive()
		{
			for (long p : pids)
				if (ProcessHandle.of(p).map(ProcessHandle::isAlive).orElse(false)) return true;
			return false;
		}

		boolean is(Map<String, String> a)
		{
			long pid = Long.parseLong(a.get("pid"));
			return appId == Integer.parseInt(a.get("appId")) && path.equals(a.get("path")) || pid != 0 && pids.contains(pid);
		}

		void geometry(Map<String, String> a)
		{
			state = Integer.parseInt(a.get("windowState"));
			x = Integer.parseInt(a.get("x"));
			y = Integer.parseInt(a.get("y"));
			width = Integer.parseInt(a.get("width"));
			height = Integer.parseInt(a.get("height"));
		}

		List<String> row()
		{
			List<String> r = new ArrayList<String>();
			for (Object o : new Object[] { name, path, workDir, parameters, appId, pids.get(0), state, x, y, width, height })
				r.add(String.valueOf(o));
			return r;
		}
	}

	private final StandInServer srv;
	private final String server;
	private final List<App> apps = new ArrayList<App>();
	/** The highest application id given out or seen; announced applications get the next ones. */
	private int lastId;

	private ConsoleDaemon(StandInServer srv, String server)
	{
		this.srv = srv;
		this.server = server;
	}

	static void register(StandInServer srv)
	{
		String hosts = System.getProperty("standin.daemons");
		try
		{
			if (hosts == null) hosts = InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
			hosts = ""; // a machine without a name has no daemon of its own
		}
		for (String host : hosts.split(","))
		{
			if (host.trim().isEmpty()) continue;
			String name = "DMN_" + host.trim().toUpperCase();
			ConsoleDaemon d = new ConsoleDaemon(srv, "SERVICE/" + name);
			// the name server lists the servers of the data (SERVERS): the daemon enters itself there
			StandInData.Server s = new StandInData.Server();
			s.context = "SERVICE";
			s.name = name;
			s.eqm = "DMNEQM";
			srv.data.servers.put(d.server, s);
			Map<String, StandInServer.Handler> m = new ConcurrentHashMap<String, StandInServer.Handler>();
			m.put("CONTROLLEDAPPLICATIONS", r -> d.controlled());
			m.put("NCONTROLLEDAPPLICATIONS", r -> new TDataType(new int[] { d.live().size() }));
			m.put("START", r -> d.start(d.records(r, "DaemonApp")));
			m.put("STOP", r -> d.stop(d.records(r, "DaemonApp"), false));
			m.put("STOPALLEXCEPT", r -> d.stop(d.records(r, "DaemonApp"), true));
			m.put("STOPALL", r -> d.stopAll(r.input == null ? 0 : Long.parseLong(StandInServer.text(r.input).split(";")[0].trim())));
			m.put("FRAMEGEOMETRY", r -> d.move(d.records(r, "DaemonApp")));
			m.put("HANDSHAKE", r -> d.handshake(d.records(r, "Handshake").get(0)));
			srv.services.put(d.server, m);
		}
	}

	/** The records of a structured input as field texts by name, in the layout of tag. */
	private List<Map<String, String>> records(StandInServer.Request r, String tag)
	{
		if (r.input == null || !r.wire.inTag.equalsIgnoreCase(tag))
			throw new StandInServer.Failure(TErrorList.illegal_format, r.wire.property + " takes structure " + tag);
		StandInData.Struct st = srv.struct(tag);
		ByteBuffer b = ByteBuffer.wrap(r.input.getDataBuffer()).order(ByteOrder.LITTLE_ENDIAN);
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		while (b.remaining() >= st.sizeInBytes() && st.sizeInBytes() > 0)
		{
			Map<String, String> a = new LinkedHashMap<String, String>();
			for (int i = 0; i < st.fields.size(); i++)
			{
				short f = st.fields.get(i)[0], n = st.fields.get(i)[1];
				if (f == 4)
				{
					byte[] c = new byte[n];
					b.get(c);
					String t = new String(c, StandardCharsets.ISO_8859_1);
					a.put(st.names.get(i), (t.indexOf(0) >= 0 ? t.substring(0, t.indexOf(0)) : t).trim());
				}
				else if (f == 1 || f == 3)
					a.put(st.names.get(i), Integer.toString(f == 1 ? b.getShort() : b.getInt()));
				else
					throw new StandInServer.Failure(TErrorList.server_error, "field format " + f + " in " + tag);
			}
			l.add(a);
		}
		if (l.isEmpty()) throw new StandInServer.Failure(TErrorList.illegal_data_size, r.wire.property + ": no " + tag + " given");
		return l;
	}

	/** The applications with a running process; those that ended are forgotten. */
	private synchronized List<App> live()
	{
		apps.removeIf(a -> !a.alive());
		return new ArrayList<App>(apps);
	}

	private TDataType controlled()
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		for (App a : live()) rows.add(a.row());
		return StandInServer.structValue(srv.struct("DaemonApp"), rows);
	}

	private synchronized TDataType start(List<Map<String, String>> given)
	{
		List<String> failed = new ArrayList<String>();
		for (Map<String, String> g : given)
		{
			List<String> command = new ArrayList<String>();
			for (StringTokenizer t = new StringTokenizer(g.get("path") + " " + g.get("parameters")); t.hasMoreTokens();)
				command.add(t.nextToken());
			if (command.isEmpty())
			{
				failed.add(g.get("name") + ": no command");
				continue;
			}
			ProcessBuilder pb = new ProcessBuilder(command).inheritIO();
			if (!g.get("workDir").isEmpty()) pb.directory(new File(g.get("workDir")));
			try
			{
				App a = new App();
				a.pids.add(pb.start().pid());
				a.started = true;
				a.name = g.get("name");
				a.path = g.get("path");
				a.workDir = g.get("workDir");
				a.parameters = g.get("parameters");
				a.appId = Integer.parseInt(g.get("appId"));
				a.geometry(g);
				apps.add(a);
				lastId = Math.max(lastId, a.appId);
				srv.log(server, "started " + a.appId + " " + a.name + ": " + String.join(" ", command) + " (pid " + a.pids.get(0) + ")");
			}
			catch (IOException e)
			{
				failed.add(g.get("name") + ": " + e.getMessage());
			}
		}
		if (!failed.isEmpty()) throw new StandInServer.Failure(TErrorList.server_error, "cannot start " + String.join("; ", failed));
		return null;
	}

	/** Stops the given applications, or (except) all but the given ones. */
	private TDataType stop(List<Map<String, String>> given, boolean except)
	{
		List<String> unknown = new ArrayList<String>();
		List<App> stop = new ArrayList<App>();
		for (App a : live())
			if (given.stream().anyMatch(a::is) != except) stop.add(a);
		if (!except)
			for (Map<String, String> g : given)
				if (stop.stream().noneMatch(a -> a.is(g))) unknown.add(g.get("appId") + " " + g.get("path"));
		for (App a : stop) end(a);
		if (!unknown.isEmpty()) throw new StandInServer.Failure(TErrorList.non_existent_elem, "no application " + String.join("; ", unknown));
		return null;
	}

	/** Stops every application but the one with process pid (the calling manager's own). */
	private TDataType stopAll(long pid)
	{
		for (App a : live())
			if (!a.pids.contains(pid)) end(a);
		return null;
	}

	private void end(App a)
	{
		for (long p : a.pids)
			ProcessHandle.of(p).ifPresent(h -> {
				h.descendants().forEach(ProcessHandle::destroy);
				h.destroy();
			});
		srv.log(server, "stopped " + a.appId + " " + a.name + " (pid " + a.pids + ")");
	}

	/** Keeps the window geometry of the applications named by app id and name. */
	private TDataType move(List<Map<String, String>> given)
	{
		for (Map<String, String> g : given)
		{
			Optional<App> a = live().stream().filter(x -> x.appId == Integer.parseInt(g.get("appId")) && x.name.equals(g.get("name"))).findFirst();
			if (!a.isPresent()) throw new StandInServer.Failure(TErrorList.non_existent_elem, "no application " + g.get("appId") + " " + g.get("name"));
			a.get().geometry(g);
		}
		return null;
	}

	/**
	 * A process announces itself: with the id it was started under (uid), as a process of an
	 * application started here (it or a parent process is known), as a known process, or else as a
	 * new application.
	 */
	private synchronized TDataType handshake(Map<String, String> h)
	{
		int uid = Integer.parseInt(h.get("uid"));
		long pid = Long.parseLong(h.get("pid"));
		for (App a : live())
		{
			boolean own = uid >= 0 && a.appId == uid;
			for (Optional<ProcessHandle> p = ProcessHandle.of(pid); !own && p.isPresent(); p = a.started ? p.get().parent() : Optional.empty())
				own = a.pids.contains(p.get().pid());
			if (own)
			{
				if (!a.pids.contains(pid)) a.pids.add(pid);
				return null;
			}
		}
		if (uid >= 0) throw new StandInServer.Failure(TErrorList.non_existent_elem, "no application " + uid);
		App a = new App();
		a.pids.add(pid);
		a.name = h.get("name");
		a.path = h.get("path");
		a.parameters = ProcessHandle.of(pid).flatMap(p -> p.info().arguments()).map(x -> String.join(" ", x)).orElse(a.path);
		a.appId = ++lastId;
		apps.add(a);
		srv.log(server, "application " + a.appId + " announced: " + a.path + " (pid " + pid + ")");
		return null;
	}
}
