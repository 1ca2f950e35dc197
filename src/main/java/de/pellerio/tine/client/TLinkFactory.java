package de.pellerio.tine.client;

import de.pellerio.tine.addrUtils.ENSTools;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.startup.TInitializer;
import de.pellerio.tine.startup.TInitializerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide client state: the link table, the connections to servers, the polling of attached
 * links, the name server lookup, the user name and the debug level.
 * <p>
 * The name server is the one ENSTools picks from TINE_HOME/cshosts.csv (127.0.0.1 without
 * one). A server listens on the
 * base port (system property or environment variable TINE_PORT, default 10000) plus the port
 * offset the name server gives for it; the name server itself listens on the base port.
 */
public final class TLinkFactory
{
	public static int debugLevel = 0;

	public enum AccessLockType { LOCK_PERSISTENT, LOCK_PREEMPTIVE, LOCK_UNLOCK }

	private static final TLinkFactory instance = new TLinkFactory();
	private static boolean panelClient;
	private static boolean inhibitEnsToggling;

	final AtomicInteger nextLinkId = new AtomicInteger();
	final AtomicInteger nextRequestId = new AtomicInteger(1);
	/** Links by id, in creation order. */
	final Map<Integer, TLink> linkTable = new ConcurrentHashMap<Integer, TLink>();
	/** Polls attached links; its threads keep the process alive like any link that listens. */
	final ScheduledExecutorService poller = Executors.newScheduledThreadPool(4, r -> new Thread(r, "TLink poller"));
	/** Callbacks run one after another on this thread. */
	final LinkedBlockingQueue<Runnable> callbacks = new LinkedBlockingQueue<Runnable>();
	private final Map<String, Connection> connections = new HashMap<String, Connection>();
	private final Map<String, String[]> addressCache = new ConcurrentHashMap<String, String[]>();
	private final Map<String, TLinkGroup> groups = new HashMap<String, TLinkGroup>();
	/** Renewals of persistent access locks, by "/CTX/SERVER". */
	private final Map<String, java.util.concurrent.ScheduledFuture<?>> locks = new ConcurrentHashMap<String, java.util.concurrent.ScheduledFuture<?>>();
	private String userName = System.getProperty("user.name");
	private String userType = "";
	private boolean useConnectedSockets = true;
	/** Why the last name server lookup failed. */
	String lastLookupError = "";

	private TLinkFactory()
	{
		daemon(() -> {
			while (true)
			{
				try
				{
					callbacks.take().run();
				}
				catch (InterruptedException e)
				{
					return;
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
			}
		}, "TLink callbacks").start();
	}

	private static Thread daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	public static TLinkFactory getInstance() { return instance; }

	public void setDebugLevel(int level) { debugLevel = level; }

	public void setDebugLevel(int level, boolean toFile) { debugLevel = level; }

	public static void setOutputDebugLevel(int level) { debugLevel = level; }

	public String getUserName() { return userName; }

	public void setUserName(String name) { userName = name; }

	public void setUserType(String type) { userType = type; }

	public boolean isUseConnectedSockets() { return useConnectedSockets; }

	/** TCP (true) or datagrams (false); both travel over the same connected transport here. */
	public void setUseConnectedSockets(boolean value) { useConnectedSockets = value; }

	public void setUseConnectedSockets() { setUseConnectedSockets(true); }

	public TLink[] getActiveLinks() { return linkTable.values().stream().sorted((a, b) -> a.linkId - b.linkId).toArray(TLink[]::new); }

	public int getNumberTLinksInTable() { return linkTable.size(); }

	public static String[] getLinksInLinkTable()
	{
		List<String> l = new ArrayList<String>();
		for (TLink t : instance.getActiveLinks())
			l.add(t.linkId + " " + t.getFullDeviceNameAndProperty() + " <" + t.getLinkStatus() + ">");
		return l.toArray(new String[0]);
	}

	public static String[] getListenerItemStatusArray()
	{
		List<String> l = new ArrayList<String>();
		for (TLink t : instance.getActiveLinks())
			if (t.isListening()) l.add(t.getFullDeviceNameAndProperty() + " every " + t.rate + " ms : " + t.getLastError());
		return l.toArray(new String[0]);
	}

	/** Forgets the cached addresses, so the next links ask the name server again. */
	public void flushBlackList() { addressCache.clear(); }

	public void flushReLinkList() { addressCache.clear(); }

	public void flushRedirectionList() { addressCache.clear(); }

	public static void setInhibitEnsToggling(boolean value) { inhibitEnsToggling = value; }

	public static void setPanelClient(boolean value) { panelClient = value; }

	/**
	 * Asks the server to reserve write access for this user for the given time (property
	 * ACCESSLOCK, input: lock type and seconds). A persistent lock is renewed before it runs out
	 * until it is released with LOCK_UNLOCK. Returns the completion code.
	 */
	public static int setAccessLock(String context, String server, AccessLockType type, int seconds)
	{
		String name = "/" + context + "/" + server;
		java.util.concurrent.ScheduledFuture<?> renewal = instance.locks.remove(name.toUpperCase());
		if (renewal != null) renewal.cancel(false);
		TLink lnk = new TLink(name, "ACCESSLOCK", null,
				new de.pellerio.tine.dataUtils.TDataType(new int[] { type.ordinal(), seconds }), TAccess.CA_WRITE);
		int cc = lnk.executeAndClose(1000);
		if (debugLevel > 0) System.out.println("access lock " + type + " on " + name + " : " + de.pellerio.tine.definitions.TErrorList.toString(cc));
		if (cc == 0 && type == AccessLockType.LOCK_PERSISTENT)
		{
			long every = Math.max(seconds * 500L, 100);
			instance.locks.put(name.toUpperCase(), instance.poller.scheduleAtFixedRate(() -> lnk.execute(1000), every, every, TimeUnit.MILLISECONDS));
		}
		return cc;
	}

	static String setting(String name, String fallback)
	{
		String v = System.getProperty(name);
		if (v == null) v = System.getenv(name);
		return v != null && v.length() > 0 ? v : fallback;
	}

	static int basePort() { return Integer.parseInt(setting("TINE_PORT", "10000")); }

	/** The host of the name server in use (ENSTools, from TINE_HOME/cshosts.csv); 127.0.0.1 without one. */
	String getNameServerHost()
	{
		String a = ENSTools.getCurrentENSAddress();
		return a.length() > 0 ? a : "127.0.0.1";
	}

	public TInitializer getInitializer() { return TInitializerFactory.getInstance().getInitializer(); }

	/**
	 * The address of a server from the name server (property ADDRESSOF of /SITE/ENS):
	 * {host, port offset, FEC name, EQM name}; null if the name server does not know it or does
	 * not answer.
	 */
	public String[] lookupAddress(String context, String server)
	{
		String key = (context + "/" + server).toUpperCase();
		String[] a = addressCache.get(key);
		if (a != null) return a;
		if (server.toUpperCase().startsWith("ENS") && (context.equalsIgnoreCase("SITE") || context.equalsIgnoreCase("SERVICE")))
			return new String[] { getNameServerHost(), "0", "ENS", "ENSEQM" };
		TWire q = new TWire();
		q.context = "SITE";
		q.server = "ENS";
		q.device = "/" + context + "/" + server;
		q.property = "ADDRESSOF";
		q.access = TAccess.CA_READ;
		q.outFormat = 32;
		q.outSize = 4;
		TWire r = call(getNameServerHost(), basePort(), q, 2000);
		lastLookupError = r.message;
		if (r.status != 0) return null;
		String[] v = new String[4];
		de.pellerio.tine.dataUtils.TDataType d = new de.pellerio.tine.dataUtils.TDataType(v);
		d.fromByteArray(r.payload, r.outSize, r.outFormat);
		addressCache.put(key, v);
		return v;
	}

	/**
	 * One request and its answer. Failures come back as an answer with status 45 (timeout),
	 * 110 (no server listening) or 120 (broken connection).
	 */
	TWire call(String host, int port, TWire q, int timeoutMs)
	{
		q.id = nextRequestId.getAndIncrement();
		q.user = userName + (userType.length() > 0 ? "@" + userType : "");
		Connection c;
		try
		{
			c = connection(host, port);
		}
		catch (IOException e)
		{
			return failure(TErrorList.connection_refused, "no server at " + host + ":" + port);
		}
		LinkedBlockingQueue<TWire> box = new LinkedBlockingQueue<TWire>(1);
		c.pending.put(q.id, box);
		try
		{
			q.write(c.out);
			TWire r = box.poll(Math.max(timeoutMs, 1), TimeUnit.MILLISECONDS);
			if (r == null) return failure(TErrorList.link_timeout, "no answer within " + timeoutMs + " ms");
			if (r.kind != TWire.ANSWER) return failure(TErrorList.link_error, "connection to " + host + ":" + port + " lost");
			return r;
		}
		catch (IOException e)
		{
			c.close();
			return failure(TErrorList.link_error, "connection to " + host + ":" + port + " lost");
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return failure(TErrorList.link_error, "connection to " + host + ":" + port + " lost");
		}
		finally
		{
			c.pending.remove(q.id);
		}
	}

	private static TWire failure(int code, String text)
	{
		TWire r = new TWire();
		r.kind = TWire.ANSWER;
		r.status = code;
		r.message = text;
		return r;
	}

	private synchronized Connection connection(String host, int port) throws IOException
	{
		String key = host + ":" + port;
		Connection c = connections.get(key);
		if (c == null || c.closed)
		{
			c = new Connection(host, port);
			connections.put(key, c);
		}
		return c;
	}

	/** The group of attached links that read the same thing, created on first use. */
	synchronized TLinkGroup group(String key)
	{
		TLinkGroup g = groups.get(key);
		if (g == null)
		{
			g = new TLinkGroup(key);
			groups.put(key, g);
		}
		return g;
	}

	synchronized void dropGroup(TLinkGroup g)
	{
		if (groups.get(g.key) == g) groups.remove(g.key);
	}

	/** One TCP connection; a reader thread hands each answer to the request that waits for it. */
	private static final class Connection
	{
		final Socket socket;
		final OutputStream out;
		final Map<Integer, LinkedBlockingQueue<TWire>> pending = new ConcurrentHashMap<Integer, LinkedBlockingQueue<TWire>>();
		volatile boolean closed;

		Connection(String host, int port) throws IOException
		{
			socket = new Socket();
			socket.setReceiveBufferSize(instance.getInitializer().getClnRcvBufferSize());
			socket.connect(new InetSocketAddress(host, port), 2000);
			socket.setTcpNoDelay(true);
			out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			daemon(() -> {
				try
				{
					for (TWire r; (r = TWire.read(in)) != null;)
					{
						LinkedBlockingQueue<TWire> box = pending.get(r.id);
						if (box != null) box.offer(r);
					}
				}
				catch (IOException e)
				{
				}
				close();
			}, "TLink reader " + host + ":" + port).start();
		}

		void close()
		{
			closed = true;
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
			TWire lost = new TWire();
			lost.kind = 0;
			for (LinkedBlockingQueue<TWire> box : pending.values()) box.offer(lost);
		}
	}
}
