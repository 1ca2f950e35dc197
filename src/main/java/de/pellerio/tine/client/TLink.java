package de.pellerio.tine.client;

import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TMode;
import de.pellerio.tine.exceptions.UnresolvedAddressException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One request to one property of one device: "/CONTEXT/SERVER/DEVICE" and a property. The
 * server's address is resolved through the name server when the link is made. execute() calls
 * synchronously and returns the completion code; attach() polls from this side (mode 1 once,
 * 3 every interval, 2 on change) and calls back on each delivery. Received data is written into
 * the caller's arrays held by the output TDataType.
 */
public class TLink
{
	private static final int DEFAULT_TIMEOUT = 1000;

	public int linkId;
	public int linkStatus = TErrorList.link_not_open;
	public String devName;
	public TDataType dOutput;
	public TLinkFactory tf = TLinkFactory.getInstance();
	public TSrvEntry srvAddr;

	private String context, server, device, property;
	private TDataType dInput;
	private final short access;
	private String lastMessage = "";
	private long lastTimeStamp;
	private Object userObject;
	private TLinkCallback linkCallback;
	private TCallback indexCallback;
	private TLinkGroup group;
	private short mode;
	int rate;

	public TLink(String devName, String property, TDataType dout, TDataType din, short access)
	{
		this.property = property;
		this.dOutput = dout;
		this.dInput = din;
		this.access = access;
		setName(devName);
	}

	public TLink(String devName, String property, TDataType dout, TDataType din, int access)
	{
		this(devName, property, dout, din, (short) access);
	}

	/** The full name "/ctx/srv/dev/prp" holds the property as its last part. */
	public TLink(String fullName, TDataType dout, TDataType din, short access)
	{
		this(deviceOf(fullName), propertyOf(fullName), dout, din, access);
	}

	/** Reads a property; the output object is made to fit the answer. */
	public TLink(String devName, String property)
	{
		this(devName, property, new TDataType(), null, TAccess.CA_READ);
	}

	/** Reads "/ctx/srv/dev/prp", or a globals keyword (served by /SITE/GLOBALS) with receive(). */
	public TLink(String fullNameOrKeyword, TDataType dout)
	{
		this(fullNameOrKeyword.indexOf('/') < 0 ? "/SITE/GLOBALS/#0" : deviceOf(fullNameOrKeyword),
				fullNameOrKeyword.indexOf('/') < 0 ? fullNameOrKeyword : propertyOf(fullNameOrKeyword), dout, null, TAccess.CA_READ);
	}

	/** Reads "/ctx/srv/dev/prp" into an output object made to fit the answer (dOutput). */
	public TLink(String fullName)
	{
		this(fullName, new TDataType());
	}

	private static String deviceOf(String fullName)
	{
		int i = fullName.lastIndexOf('/');
		return i > 0 ? fullName.substring(0, i) : fullName;
	}

	private static String propertyOf(String fullName)
	{
		return fullName.substring(fullName.lastIndexOf('/') + 1);
	}

	private void setName(String name)
	{
		String n = name.startsWith("/") ? name.substring(1) : name;
		String[] p = n.split("/", 3);
		context = p[0];
		server = p.length > 1 ? p[1] : "";
		device = p.length > 2 ? p[2] : "";
		devName = "/" + context + "/" + server + (device.length() > 0 ? "/" + device : "");
		srvAddr = new TSrvEntry(server, context);
		if (srvAddr.fecAddr == null)
			throw new UnresolvedAddressException("cannot resolve /" + context + "/" + server + ": " + tf.lastLookupError);
		linkId = tf.nextLinkId.getAndIncrement();
		tf.linkTable.put(linkId, this);
	}

	public String getContext() { return context; }
	public String getDeviceServer() { return server; }
	public String getDeviceName() { return device; }
	public String getProperty() { return property; }
	public String getFullDeviceName() { return devName; }
	public String getFullDeviceNameAndProperty() { return devName + "[" + property + "]"; }
	public TDataType getOutputDataObject() { return dOutput; }
	public TDataType getInputDataObject() { return dInput; }
	public void setOutputDataObject(TDataType dout) { dOutput = dout; }
	public void setInputDataObject(TDataType din) { dInput = din; }
	public Object getUserObject() { return userObject; }
	public int getLinkStatus() { return linkStatus; }
	/** Time of the last delivery, epoch milliseconds. */
	public long getLastTimeStamp() { return lastTimeStamp; }
	/** Data time of the last delivery, epoch seconds. */
	public double getLastDataTimeStamp() { return (dOutput != null ? dOutput.getDataTimeStamp() : lastTimeStamp) / 1000.0; }
	public boolean isListening() { return group != null; }
	public TLinkGroup getGroup() { return group; }
	public boolean isGrouped() { TLinkGroup g = group; return g != null && g.members.size() > 1; }
	public boolean hasDependents() { TLinkGroup g = group; return isGrouped() && g.members.get(0) == this; }
	public boolean isBound() { TLinkGroup g = group; return isGrouped() && g.members.get(0) != this; }

	public void setArrayDelimiter(String delimiter)
	{
		if (dOutput != null) dOutput.setArrayDelimiter(delimiter);
	}

	public String getLastError()
	{
		return lastMessage.length() > 0 ? lastMessage : TErrorList.getErrorString(linkStatus);
	}

	public String getError(int code) { return TErrorList.getErrorString(code); }

	public int execute() { return execute(DEFAULT_TIMEOUT); }

	public int execute(int timeout) { return execute(timeout, false); }

	/** One synchronous call; with retry a failed connection is tried once more. */
	public int execute(int timeout, boolean retry)
	{
		TWire r = transact(timeout);
		if (retry && (r.status == TErrorList.link_error || r.status == TErrorList.connection_refused)) r = transact(timeout);
		apply(r);
		return linkStatus;
	}

	public int executeAndClose() { return executeAndClose(DEFAULT_TIMEOUT); }

	public int executeAndClose(int timeout)
	{
		int cc = execute(timeout);
		close();
		return cc;
	}

	/**
	 * A synchronous call after which a read link keeps listening (polled every second), so later
	 * calls return the last data without a new request. A write is done once and leaves the link table.
	 */
	public int executeAndListen()
	{
		if (isListening()) return linkStatus;
		tf.linkTable.put(linkId, this);
		int cc = execute();
		if (dInput == null || dInput.getDataObject() == null) start(TMode.CM_TIMER, null, 1000, null);
		else close();
		return cc;
	}

	/** Request and answer, without touching the link's state. */
	private TWire transact(int timeout)
	{
		TWire q = new TWire();
		q.context = context;
		q.server = server;
		q.device = device;
		q.property = property;
		q.access = access;
		TDataType out = dOutput;
		if (out != null)
		{
			q.outFormat = out.getDataObject() == null ? 254 : out.getFormat();
			q.outSize = out.getArrayLength();
			q.outTag = out.getTag();
		}
		TDataType in = dInput;
		if (in != null && in.getDataObject() != null)
		{
			q.inFormat = in.getFormat();
			q.inSize = in.getSendCount();
			q.inTag = in.getTag();
			q.payload = in.toByteArray();
		}
		String host = srvAddr.fecAddr.fecHost.getHostAddress();
		int port = TLinkFactory.basePort() + srvAddr.fecAddr.fecPortOffset;
		if (TLinkFactory.debugLevel > 1) System.out.println("TLink " + linkId + " -> " + host + ":" + port + " " + getFullDeviceNameAndProperty());
		return tf.call(host, port, q, timeout);
	}

	private void apply(TWire r)
	{
		int status = r.status;
		String msg = r.message;
		if (TErrorList.hasData(status) && dOutput != null && r.outFormat != 255)
		{
			int cc = dOutput.fromByteArray(r.payload, r.outSize, r.outFormat);
			if (cc != 0)
			{
				status = cc;
				msg = "";
			}
			dOutput.setDataStamps(r.timestamp, r.sysStamp, r.usrStamp);
		}
		lastTimeStamp = r.timestamp != 0 ? r.timestamp : System.currentTimeMillis();
		lastMessage = msg == null ? "" : msg;
		linkStatus = status;
		if (status != 0 && TLinkFactory.debugLevel > 0)
			System.out.println("TLink " + getFullDeviceNameAndProperty() + " : " + getLastError());
	}

	public int attach(short mode, TLinkCallback cb, int rate) { return attach((int) mode, cb, rate, null); }

	public int attach(int mode, TLinkCallback cb, int rate) { return attach(mode, cb, rate, null); }

	public int attach(int mode, TCallback cb, int rate)
	{
		indexCallback = cb;
		return start(mode, null, rate, null);
	}

	public int attach(int mode, TLinkCallback cb, int rate, Object userObject)
	{
		indexCallback = null;
		return start(mode, cb, rate, userObject);
	}

	/** Subscribes to a globals keyword: its value is delivered every second. */
	public int receive(TLinkCallback cb) { return attach(TMode.CM_TIMER, cb, 1000); }

	public int receive(TCallback cb) { return attach(TMode.CM_TIMER, cb, 1000); }

	/**
	 * Starts polling: returns the link id, or -code when the mode cannot be used. Links that read
	 * the same data with the same mode and rate share one poll (a group).
	 */
	private int start(int mode, TLinkCallback cb, int rate, Object userObject)
	{
		short base = TMode.getBaseMode(mode);
		if (base == 0) return -TErrorList.illegal_mode;
		stop();
		this.mode = base;
		this.rate = Math.max(rate, 10);
		this.linkCallback = cb;
		this.userObject = userObject;
		tf.linkTable.put(linkId, this);
		boolean input = dInput != null && dInput.getDataObject() != null;
		String key = input || base == TMode.CM_SINGLE ? "link " + linkId
				: (devName + "[" + property + "]/" + access + "/" + base + "/" + this.rate + "/"
						+ (dOutput == null ? "-" : dOutput.getFormat() + "x" + dOutput.getArrayLength())).toUpperCase();
		TLinkGroup g = tf.group(key);
		synchronized (g)
		{
			g.members.add(this);
			group = g;
			if (g.last != null)
			{
				apply(g.last);
				if (cb != null) tf.callbacks.add(() -> cb.callback(this));
				else if (indexCallback != null) tf.callbacks.add(() -> indexCallback.callback(linkId, linkStatus));
			}
			if (g.task == null)
			{
				long period = base == TMode.CM_DATACHANGE ? Math.max(this.rate / 4, 100) : this.rate;
				g.task = base == TMode.CM_SINGLE ? tf.poller.schedule(() -> poll(g), 0, TimeUnit.MILLISECONDS)
						: tf.poller.scheduleWithFixedDelay(() -> poll(g), 0, period, TimeUnit.MILLISECONDS);
			}
		}
		return linkId;
	}

	/** One poll of a group: the parent asks, every member takes the answer, callbacks follow. */
	private static void poll(TLinkGroup g)
	{
		TLink parent;
		synchronized (g)
		{
			if (g.members.isEmpty()) return;
			parent = g.members.get(0);
		}
		TWire r = parent.transact(Math.max(DEFAULT_TIMEOUT, parent.rate));
		boolean change = parent.mode == TMode.CM_DATACHANGE;
		List<Object> called = new ArrayList<Object>();
		List<Runnable> calls = new ArrayList<Runnable>();
		synchronized (g)
		{
			if (change && g.last != null && r.status == g.last.status && Arrays.equals(r.payload, g.last.payload)) return;
			g.last = r;
			for (TLink m : g.members)
			{
				m.apply(r);
				Object cb = m.linkCallback != null ? m.linkCallback : m.indexCallback;
				if (cb == null || called.contains(cb)) continue;
				called.add(cb);
				if (m.linkCallback != null) calls.add(() -> m.linkCallback.callback(m));
				else calls.add(() -> m.indexCallback.callback(m.linkId, m.linkStatus));
			}
		}
		if (parent.mode == TMode.CM_SINGLE)
			for (TLink m : g.members) m.stop();
		for (Runnable c : calls) parent.tf.callbacks.add(c);
	}

	/** Leaves the group; the group's poll ends with its last member. */
	private void stop()
	{
		TLinkGroup g = group;
		if (g == null) return;
		synchronized (g)
		{
			g.members.remove(this);
			group = null;
			if (g.members.isEmpty())
			{
				if (g.task != null) g.task.cancel(false);
				tf.dropGroup(g);
			}
		}
	}

	/** Stops polling and removes the link from the link table; attach() may start it again. */
	public int close()
	{
		stop();
		tf.linkTable.remove(linkId);
		return 0;
	}

	public int cancel() { return close(); }
}
