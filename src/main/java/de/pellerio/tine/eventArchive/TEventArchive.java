package de.pellerio.tine.eventArchive;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.histUtils.ServiceRecords;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <P>
 * TEventArchive - access to the event archive service (EVENTA) of a context, server /ctx/EVENTA.
 * A trigger (an "archive server" such as "piarf") makes an event when it fires: the data of the
 * device servers it covers are stored under the event's number, which is its time in seconds
 * since 1970. Times are seconds; methods returning a status give a completion code (0: ok).
 * </P>
 * <P>
 * Requests: EVENTS (input trigger, device server, start, stop) answers rows "event, time,
 * trigger, comment"; EVDATA and EVHEADER (input trigger, archive context, device server,
 * property, device, index, event, start, stop) answer the stored data in its own format and the
 * header; TRIGGER (write) fires a trigger.
 * </P>
 */
public class TEventArchive {

	static final int TIMEOUT = 3000;

	protected TEventArchive() {
	}

	static String eventa(String ctx) {
		return "/" + ctx + "/EVENTA";
	}

	private static String row(Object... c) {
		return ServiceRecords.row(c);
	}

	private static String[] read(String ctx, String prp, Object... in) {
		return ServiceRecords.read(eventa(ctx), prp, row(in));
	}

	private static String[] events(String ctx, String trigger, String server, int start, int stop) {
		return read(ctx, "EVENTS", trigger == null ? "" : trigger, server == null ? "" : server, start, stop);
	}

	private static int[] numbers(String[] rows, int max) {
		int n = Math.min(rows.length, max);
		int[] e = new int[n];
		for (int i = 0; i < n; i++)
			e[i] = Integer.parseInt(rows[rows.length - n + i].split("\t")[0]);
		return e;
	}

	/**
	 * @return the numbers of the events in [start, stop] that hold data of a device server, oldest first; null if there are none
	 */
	public static int[] getArchivedDeviceEventList(String ctx, String server, int start, int stop) {
		String[] r = events(ctx, null, server, start, stop);
		return r == null || r.length == 0 ? null : numbers(r, r.length);
	}

	/**
	 * @return the last count events in [start, stop] of a device server (or trigger); null if there are none
	 */
	public static int[] getArchivedEventList(String ctx, String server, int start, int stop, int count) {
		String[] r = events(ctx, null, server, start, stop);
		return r == null || r.length == 0 ? null : numbers(r, count > 0 ? count : r.length);
	}

	public static int getNumberOfEvents(String ctx, String server, int start, int stop) {
		String[] r = events(ctx, null, server, start, stop);
		return r == null ? -ServiceRecords.lastStatus : r.length;
	}

	private static String[] asStrings(String[] r) {
		if (r == null)
			return null;
		String[] s = new String[r.length];
		for (int i = 0; i < r.length; i++) {
			String[] c = r[i].split("\t", -1);
			s[i] = c[0] + " : " + new Date(Long.parseLong(c[1]) * 1000) + " : " + c[2] + (c[3].isEmpty() ? "" : " : " + c[3]);
		}
		return s;
	}

	/**
	 * @return the events of a device server in [start, stop] as "number : date : trigger : comment" (empty if none)
	 */
	public static String[] getArchivedDeviceEventListAsString(String ctx, String server, int start, int stop) {
		return asStrings(events(ctx, null, server, start, stop));
	}

	public static String[] getArchivedDeviceEventListAsString(String ctx, String server, String device, int start, int stop) {
		return asStrings(events(ctx, null, server, start, stop));
	}

	/**
	 * @return the triggers (archive contexts) of the context's event archive
	 */
	public static String[] getArchiveContexts(String ctx) {
		return ServiceRecords.firstColumn(read(ctx, "TRIGGERS", ""));
	}

	/**
	 * @return the contexts that have an event archive (they list the server EVENTS)
	 */
	public static String[] getArchiveServerContexts() {
		String[] s = ServiceRecords.read("/SITE/ENS", "SRVTABLE", "");
		if (s == null)
			return null;
		List<String> l = new ArrayList<String>();
		for (String r : s) {
			String[] c = r.split("\t");
			if (c.length > 1 && c[1].equalsIgnoreCase("EVENTS"))
				l.add(c[0]);
		}
		return l.toArray(new String[0]);
	}

	/**
	 * @return the device servers whose data the context's triggers archive
	 */
	public static String[] getDeviceServersAsString(String ctx) {
		return ServiceRecords.firstColumn(read(ctx, "EVSERVERS", ""));
	}

	/**
	 * @return the device servers of a trigger as "/context/server"
	 */
	public static String[] getDeviceServersAsFullString(String ctx, String trigger, int start, int stop) {
		String[] r = read(ctx, "EVSERVERS", trigger == null ? "" : trigger);
		if (r == null)
			return null;
		String[] s = new String[r.length];
		for (int i = 0; i < r.length; i++) {
			String[] c = r[i].split("\t", -1);
			s[i] = "/" + ctx + "/" + c[0];
		}
		return s;
	}

	/**
	 * @return the archived devices of a device server (at an event, 0: the last one)
	 */
	public static String[] getDevicesAsString(String ctx, String server, int event) {
		return ServiceRecords.firstColumn(read(ctx, "EVDEVICES", server, event));
	}

	public static String[] getDevicesAsString(String ctx, String server) {
		return getDevicesAsString(ctx, server, 0);
	}

	/**
	 * @return the archived properties of a trigger's device server (of a device, null: any; at an event, 0: the last one)
	 */
	public static String[] getPropertiesAsString(String ctx, String trigger, String server, String device, int event) {
		return ServiceRecords.firstColumn(read(ctx, "EVPROPERTIES", trigger, server == null ? "" : server, device == null ? "" : device, event));
	}

	public static String[] getPropertiesAsString(String ctx, String trigger, String server, String device) {
		return getPropertiesAsString(ctx, trigger, server, device, 0);
	}

	/**
	 * @return the properties the archive holds of a device server ("SRV" or "/CTX/SRV"), at its last event
	 */
	public static String[] getPropertiesAsString(String ctx, String server) {
		return getPropertiesAsString(ctx, "", server, null, 0);
	}

	private static String eventKey(String trigger, String archCtx, String server, String property, String device, int index, int event, int start,
			int stop) {
		return row(trigger, archCtx, server, property, device, index, event, start, stop);
	}

	/**
	 * Reads the data a trigger archived for an event into out (converted to out's format).
	 * @return the completion code
	 */
	public static int getArchiveData(String trigger, String ctx, String archCtx, String server, String property, String device, int index,
			int event, int start, int stop, TDataType out) {
		int cc;
		try {
			cc = new TLink(eventa(ctx), "EVDATA", out, new TDataType(eventKey(trigger, archCtx, server, property, device, index, event, start, stop)),
					(short) 1).executeAndClose(TIMEOUT);
		}
		catch (UnresolvedAddressException e) {
			cc = TErrorList.unresolved_address;
		}
		ServiceRecords.lastStatus = cc;
		return cc;
	}

	/**
	 * @return the header of the data a trigger archived for an event, or null
	 */
	public static DHS getArchiveHeader(String trigger, String ctx, String archCtx, String server, String property, String device, int index,
			int event, int start, int stop) {
		String[] r = ServiceRecords.read(eventa(ctx), "EVHEADER", eventKey(trigger, archCtx, server, property, device, index, event, start, stop));
		return r == null || r.length == 0 ? null : ServiceRecords.fromRow(DHS.class, r[0]);
	}

	public static DHS getArchiveHeader(String ctx, String server, String property, String device, int event, int start, int stop) {
		return getArchiveHeader("", ctx, "", server, property, device, 0, event, start, stop);
	}

	/**
	 * @return the comment of an event, or null
	 */
	public static String getArchiveComment(String ctx, String trigger, int event) {
		String[] r = read(ctx, "EVCOMMENT", trigger, event);
		return r == null ? null : String.join("\n", r);
	}

	public static int sendComment(String ctx, String trigger, int event, String comment) {
		return ServiceRecords.write(eventa(ctx), "EVCOMMENT", row(trigger, event, comment));
	}

	/**
	 * Removes the data of an event.
	 */
	public static int removeArchiveData(String ctx, String trigger, int event) {
		return ServiceRecords.write(eventa(ctx), "EVREMOVE", row(trigger, event));
	}

	/**
	 * Fires a trigger: its device servers' data are archived as a new event with the comment.
	 */
	public static int sendTrigger(String ctx, String trigger, String comment) {
		return ServiceRecords.write(eventa(ctx), "TRIGGER", row(trigger, comment, 0, 0));
	}

	/**
	 * Fires a trigger for an event stamped timeStamp (ms; 0: when it is sent) of a level.
	 */
	public static int sendTrigger(String ctx, String trigger, String comment, long timeStamp, int time, int start, int stop, int level) {
		return ServiceRecords.write(eventa(ctx), "TRIGGER", row(trigger, comment, timeStamp / 1000, level));
	}

	/**
	 * Stops the periodic firing of a trigger.
	 */
	public static int stopTrigger(String ctx, String trigger) {
		return ServiceRecords.write(eventa(ctx), "STOPTRIGGER", trigger);
	}

	public static String[] getTransientRecorderConfigurationNames(String ctx) {
		TrgView[] v = TEventArchiveDataBase.getTrcConfigs(ctx);
		if (v == null)
			return null;
		String[] n = new String[v.length];
		for (int i = 0; i < n.length; i++)
			n[i] = v[i].getFile();
		return n;
	}

	public static TrgCmp[] getTransientRecorderComponents(String ctx, String config) {
		return ServiceRecords.fromRows(TrgCmp.class, read(ctx, "TRCCOMPONENTS", config));
	}

	public static TrgChn[] getTransientRecorderChannels(String ctx, String component) {
		return TEventArchiveDataBase.getTrcChannels(ctx, component);
	}
}
