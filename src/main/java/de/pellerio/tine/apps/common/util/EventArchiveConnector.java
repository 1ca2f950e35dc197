/*
 * Wraps the static event-archive calls behind instance methods that browse the archive (contexts,
 * device servers, devices, properties, events), read event headers and data, and send comments and
 * triggers. Each method catches runtime failures and hands them to the engine instead of throwing.
 * A null result or non-zero status goes to the engine as an error message, and success sends an
 * empty non-error message. Reading data is a two-step sequence: getHeaderInformation builds an
 * EventHeader, and getArchiveData, getArchiveImageData and getArchiveDataFrameNumber take that
 * header for its DHS and event number.
 */
package de.pellerio.tine.apps.common.util;

import de.pellerio.tine.apps.common.ApplicationService;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.eventArchive.DHS;
import de.pellerio.tine.eventArchive.TEventArchive;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.types.IMAGE;

public class EventArchiveConnector {

	/**
	 * A time range holds more events than were asked for; the message tells how many.
	 */
	public static class TooManyEventsException extends IllegalArgumentException {

		private static final long serialVersionUID = 1L;

		public TooManyEventsException(String message) {
			super(message);
		}
	}

	/**
	 * When true, the listing methods pause 300 ms and return made-up names built from their
	 * arguments instead of querying the archive.
	 */
	private boolean sim = false;
	private static final boolean debug = false;
	/**
	 * Receives every exception and status message produced by the methods below.
	 */
	private ApplicationService engine = null;

	public EventArchiveConnector(ApplicationService engine) {
		this.engine = engine;
	}

	/**
	 * On a runtime failure the exception is reported and null is returned, so callers must handle
	 * null as well as an empty array. In the made-up branch, context "X" yields "X:DS0" through
	 * "X:DS14".
	 */
	public String[] getDeviceServersList(String context) {
		if (sim) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String[] newDeviceServers = new String[15];
			for (int i = 0; i < newDeviceServers.length; i++) {
				newDeviceServers[i] = context + ":" + "DS" + i;
			}
			return newDeviceServers;
		}

		try {
			String[] s = TEventArchive.getDeviceServersAsString(context);
			return s;
		} catch (RuntimeException e) {
			engine.reportException(e);
		}
		return null;
	}

	/**
	 * Asks for full server names with two zero arguments. The made-up names take their prefix from
	 * contextContext, not from context.
	 */
	public String[] getDeviceServersList(String contextContext, String context) {
		if (sim) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String[] newDeviceServers = new String[15];
			for (int i = 0; i < newDeviceServers.length; i++) {
				newDeviceServers[i] = contextContext + ":" + "DS" + i;
			}
			return newDeviceServers;
		}

		try {
			String[] s = TEventArchive.getDeviceServersAsFullString(contextContext, context, 0, 0);
			return s;
		} catch (RuntimeException e) {
			engine.reportException(e);
		}
		return null;
	}

	public String[] getDeviceList(String context, String deviceServer) {
		return getDeviceList(context, deviceServer, -1);
	}

	/**
	 * An event of -1 selects the archive call without an event filter; any other value, including
	 * other negatives, is passed on as an event number.
	 */
	public String[] getDeviceList(String context, String deviceServer, int event) {
		if (sim) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String[] newDeviceServers = new String[5];
			for (int i = 0; i < newDeviceServers.length; i++) {
				newDeviceServers[i] = deviceServer + ":" + "D" + i;
			}
			return newDeviceServers;
		}

		try {
			String[] s = null;
			if (event == -1)
				s = TEventArchive.getDevicesAsString(context, deviceServer);
			else
				s = TEventArchive.getDevicesAsString(context, deviceServer, event);

			return s;
		} catch (RuntimeException e) {
			engine.reportException(e);
		}
		return null;
	}

	public String[] getPropertiesList(String contextContext, String deviceServer, String device, String context) {
		return getPropertiesList(contextContext, deviceServer, device, context, -1);
	}

	/**
	 * Same -1 rule as getDeviceList; with an event, null is passed in place of context.
	 */
	public String[] getPropertiesList(String contextContext, String deviceServer, String device, String context, int event) {
		if (sim) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String[] newProperties = new String[5];
			for (int i = 0; i < newProperties.length; i++) {
				newProperties[i] = "P" + i;
			}
			return newProperties;
		}

		try {
			String[] s = null;
			if (event == -1)
				s = TEventArchive.getPropertiesAsString(contextContext, deviceServer, device, context);
			else
				s = TEventArchive.getPropertiesAsString(contextContext, deviceServer, device, null, event);
			return s;
		} catch (RuntimeException e) {
			engine.reportException(e);
			return null;
		}

	}

	public static void main(String[] args) {
		DHS hdr = TEventArchive.getArchiveHeader("mhf_mobil", "MHF", "MHF", "TRC_Mobil", "SAMPLE", "Ch1.Amplitude", 0, 1363759356, 0, 0);
		System.out.println(hdr);
		System.exit(0);
	}

	public String[] getPropertiesList(String contextContext, String context) {
		if (sim) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String[] newProperties = new String[5];
			for (int i = 0; i < newProperties.length; i++) {
				newProperties[i] = "P" + i;
			}
			return newProperties;
		}

		try {
			String[] s = TEventArchive.getPropertiesAsString(contextContext, context);
			return s;
		} catch (RuntimeException e) {
			engine.reportException(e);
		}
		return null;
	}

	/**
	 * Counts the events in the range first and fetches the list only if the count fits. start and
	 * stop are truncated to int, so 10.9 becomes 10.
	 */
	public int[] getEventList(String context, String device, double start, double stop, int count) {
		if (sim) {
			int[] newEvents = new int[5];
			for (int i = 0; i < newEvents.length; i++) {
				newEvents[i] = i;
			}
			return newEvents;
		}

		try {
			int events = TEventArchive.getNumberOfEvents(context, device, (int) start, (int) stop);
			// Example: 120 events in the range with count 100 throws "There are more events (120)
			// than there were requested (100)." The list is not fetched.
			if (events > count)
				throw new TooManyEventsException("There are more events (" + events + ") than there were requested (" + count + ").");

			int[] s = TEventArchive.getArchivedEventList(context, device, (int) start, (int) stop, count);
			if (s == null) {
				engine.reportMessage("getArchivedEventList(" + context + "," + device + "," + (int) start + "," + (int) stop + ") returned null result", true);
			} else {
				engine.reportMessage("", false);
			}
			return s;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (RuntimeException e) {
			engine.reportException(e);
		}
		return null;
	}

	public EventHeader getHeaderInformation(String context, String contextContext, String deviceServer, String deviceProperty, String device, int event, double start,
			double stop) {
		if (sim) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		// a server given as "/context/server" carries its own context
		String ctx = contextContext;
		String srv = deviceServer;
		// Example: "/ctx/srv" splits into ["", "ctx", "srv"], so ctx becomes "ctx" and srv "srv".
		// "/ctx" gives only two parts and leaves both values unchanged, and in "/a/b/c" the
		// trailing "c" is dropped.
		if (srv.length() > 0 && srv.charAt(0) == '/') {
			String[] parts = srv.split("/");
			if (parts.length > 2) {
				ctx = parts[1];
				srv = parts[2];
			}
		}
		try {
			// contextContext is still passed unchanged next to the derived ctx. The returned
			// EventHeader stores ctx and srv as derived here, plus the header's channel id.
			DHS hdr = TEventArchive.getArchiveHeader(context, contextContext, ctx, srv, deviceProperty, device, 0, event, (int) start, (int) stop);
			if (hdr == null) {
				engine.reportMessage("getArchiveHeader(" + context + "," + contextContext + "," + ctx + "," + srv + "," + deviceProperty + "," + device + ",0," + event
						+ "," + (int) start + "," + (int) stop + ") returned null result", true);
				return null;
			}
			engine.reportMessage("", false);
			return new EventHeader(hdr, event, ctx, srv, device, deviceProperty, hdr.channelID);
		} catch (RuntimeException re) {
			engine.reportException(re);
		}
		return null;
	}

	public String[] getContextsList(String context) {
		if (sim) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String[] newContexts = new String[5];
			for (int i = 0; i < newContexts.length; i++) {
				newContexts[i] = ":C" + i;
			}
			return newContexts;
		}

		try {
			String[] s = TEventArchive.getArchiveContexts(context);
			return s;
		} catch (RuntimeException re) {
			engine.reportException(re);
		}
		return null;
	}

	/**
	 * Returns the archive status unchanged, so 0 means success; a non-zero status is also reported
	 * with its error text. -1 is returned only when the call threw.
	 */
	public int sendHeaderComment(String context, String contextContext, int event, String comment) {
		try {
			int i = TEventArchive.sendComment(context, contextContext, event, comment);
			if (i != 0)
				engine.reportMessage("sendComment(" + context + "," + contextContext + "," + event + "," + comment + ") completed with error: " + TErrorList.getErrorString(i), true);
			else
				engine.reportMessage("", false);
			return i;
		} catch (RuntimeException re) {
			engine.reportException(re);
		}
		return -1;
	}

	public int sendTrigger(String context, String contextContext, String trigger) {
		try {
			int i = TEventArchive.sendTrigger(context, contextContext, trigger);
			if (i != 0)
				engine.reportMessage("sendTrigger(" + context + "," + contextContext + "," + trigger + ") completed with error: " + TErrorList.getErrorString(i), true);
			else
				engine.reportMessage("", false);
			return i;
		} catch (RuntimeException re) {
			engine.reportException(re);
		}
		return -1;
	}

	/**
	 * Same status handling as the three-argument form; the extra timing and level values go to the
	 * archive unchanged.
	 */
	public int sendTrigger(String context, String contextContext, String trigger, long timeStamp, int time, int start, int stop, int level) {
		try {
			int i = TEventArchive.sendTrigger(context, contextContext, trigger, timeStamp, time, start, stop, level);
			if (i != 0)
				engine.reportMessage("sendTrigger(" + context + "," + contextContext + "," + trigger + ") completed with error: " + TErrorList.getErrorString(i), true);
			else
				engine.reportMessage("", false);
			return i;
		} catch (RuntimeException re) {
			engine.reportException(re);
		}
		return -1;
	}

	public int stopTrigger(String device, String context) {
		try {
			int i = TEventArchive.stopTrigger(device, context);
			if (i != 0)
				engine.reportMessage("stopTrigger(" + device + "," + context + ") completed with error: " + TErrorList.getErrorString(i), true);
			else
				engine.reportMessage("", false);
			return i;
		} catch (RuntimeException re) {
			engine.reportException(re);
		}
		return -1;
	}

	/**
	 * Returns 0 when there is no header, no DHS, or a non-zero read status; none of these cases is
	 * reported. Returns -1 after an exception.
	 */
	public int getArchiveDataFrameNumber(String context, String contextContext, String deviceServer, String deviceProperty, String device, EventHeader dprep, double start,
			double stop) {

		try {
			if (dprep == null) {
				return 0;
			}

			DHS hdr = dprep.getDhs();
			if (hdr == null) {
				return 0;
			}

			int alen = 1;
			int data[] = new int[alen];
			TDataType d = new TDataType(data);
			// The frame count is read as a separate property whose name is the given property with
			// ".NSEQ" appended, into the single int of data.
			deviceProperty = deviceProperty + ".NSEQ";

			String ctx = contextContext;
			String srv = deviceServer;
			if (srv.length() > 0 && srv.charAt(0) == '/') {
				String[] parts = srv.split("/");
				if (parts.length > 2) {
					ctx = parts[1];
					srv = parts[2];
				}
			}

			int i = TEventArchive.getArchiveData(context, contextContext, ctx, srv, deviceProperty, device, 0, dprep.getEvent(), (int) start, (int) stop, d);
			if (i != 0) {
				return 0;
			}
			engine.reportMessage("", false);
			return (int) data[0];
		} catch (RuntimeException re) {
			engine.reportException(re);
		}
		return -1;
	}

	/**
	 * Sizes and types a receive buffer from the header, then has the archive fill it. Returns
	 * null, without a report, when there is no header, no DHS or no usable length.
	 */
	public TDataType getArchiveData(String context, String contextContext, String deviceServer, String deviceProperty, String device, EventHeader dprep, double start, double stop) {
		if (sim) {
		}

		try {
			if (dprep == null) {
				return null;
			}

			DHS hdr = dprep.getDhs();
			if (hdr == null) {
				return null;
			}

			// Only the low byte of the header's type code selects the buffer; for example, a type
			// code of 517 gives 5.
			short dt = (short) (hdr.datatype % 256);

			// datalength is preferred and arraysize is the fallback; if both are zero or negative
			// there is nothing to read.
			int alen = hdr.datalength;
			if (alen <= 0)
				alen = hdr.arraysize;
			if (alen <= 0) {
				return null;
			}

			// The type code picks the buffer kind: an IMAGE, a double array, a struct byte buffer
			// from a property query, an int array, or the generic (length, type) form. Any code
			// not listed uses the generic form.
			TDataType d = null;
			if (dt == 55) {
				IMAGE data = new IMAGE(alen);
				d = new TDataType(data);
			} else if (dt == 0 || dt == 5) {
				double data[] = new double[alen];
				d = new TDataType(data);
			} else if (dt == 7) {
				// The query server is the text after the last slash, so "/ctx/srv" gives "srv".
				// "/srv" keeps its slash because a slash at index 0 does not count.
				String server = deviceServer;
				if (deviceServer.lastIndexOf('/') > 0) {
					server = deviceServer.substring(deviceServer.lastIndexOf('/') + 1);
				}
				String qctx = contextContext;
				if (deviceServer.length() > 0 && deviceServer.charAt(0) == '/') {
					String[] parts = deviceServer.split("/");
					if (parts.length > 2)
						qctx = parts[1];
				}
				TPropertyQuery[] tpq = TQuery.getPropertyInformation(qctx, server, device, deviceProperty);
				if (tpq == null || tpq.length == 0)
					return null;

				// The struct layout is fetched and registered first, so that the size lookup below
				// can find it.
				if (!tpq[0].prpTag.isEmpty()) {
					TQuery.AcquireAndRegisterStructInfo(qctx, server, tpq[0].prpTag);
				}
				// A size other than -1 is multiplied by the property size; for example, 12 bytes
				// per struct times 4 gives a 48-byte buffer tagged with the struct name. With -1
				// the buffer is prpSize bytes and carries no tag.
				int ssiz = TStructRegistry.getSizeInBytes(tpq[0].prpTag);
				if (ssiz != -1) {
					ssiz *= tpq[0].prpSize;
					byte[] sdata = new byte[ssiz];
					d = new TDataType(sdata, tpq[0].prpTag);
				} else {
					ssiz = tpq[0].prpSize;
					byte[] sdata = new byte[ssiz];
					d = new TDataType(sdata);
				}
			} else if (dt == 57 || dt == 8 || dt == 9 || dt == 13 || dt == 36) {
				d = new TDataType(alen, dt);
			} else if (dt == 11 || dt == 2 || dt == 3 || dt == 1 || dt == 33 || dt == 6) {
				int data[] = new int[alen];
				d = new TDataType(data);
			} else
				d = new TDataType(alen, dt);

			String ctx = contextContext;
			String srv = deviceServer;
			if (srv.length() > 0 && srv.charAt(0) == '/') {
				String[] parts = srv.split("/");
				if (parts.length > 2) {
					ctx = parts[1];
					srv = parts[2];
				}
			}

			// The archive call receives the same context and server pair as the other reads, plus
			// the event from the header.
			int i = TEventArchive.getArchiveData(context, contextContext, ctx, srv, deviceProperty, device, 0, dprep.getEvent(), (int) start, (int) stop, d);
			if (i != 0) {
				engine.reportMessage("getArchiveData(" + context + "," + contextContext + "," + ctx + "," + srv + "," + deviceProperty + "," + device + ",0," + dprep.getEvent()
						+ "," + (int) start + "," + (int) stop + ",data) completed with error: " + TErrorList.getErrorString(i), true);
				return null;
			}
			engine.reportMessage("", false);
			return d;
		} catch (RuntimeException re) {
			engine.reportException(re);
		}
		return null;
	}

	/**
	 * Returns null unless the header's low-byte type code is 55. The length comes from datalength,
	 * falling back to arraysize.
	 */
	public IMAGE getArchiveImageData(String context, String contextContext, String deviceServer, String deviceProperty, String device, EventHeader dprep, double start,
			double stop) {

		try {
			if (dprep == null) {
				return null;
			}

			DHS hdr = dprep.getDhs();
			if (hdr == null) {
				return null;
			}

			short dt = (short) (hdr.datatype % 256);
			if (dt != 55) {
				return null;
			}

			int alen = hdr.datalength;
			if (alen <= 0)
				alen = hdr.arraysize;

			IMAGE data = new IMAGE(alen);
			TDataType d = new TDataType(data);

			String ctx = contextContext;
			String srv = deviceServer;
			if (srv.length() > 0 && srv.charAt(0) == '/') {
				String[] parts = srv.split("/");
				if (parts.length > 2) {
					ctx = parts[1];
					srv = parts[2];
				}
			}

			int i = TEventArchive.getArchiveData(context, contextContext, ctx, srv, deviceProperty, device, 0, dprep.getEvent(), (int) start, (int) stop, d);
			if (i != 0) {
				engine.reportMessage("getArchiveData(" + context + "," + contextContext + "," + ctx + "," + srv + "," + deviceProperty + "," + device + ",0," + dprep.getEvent()
						+ "," + (int) start + "," + (int) stop + "," + d + ") completed with error: " + TErrorList.getErrorString(i), true);
				return null;
			}
			engine.reportMessage("", false);
			// Returns the IMAGE object that was wrapped for the read, not the TDataType wrapper.
			return data;
		} catch (RuntimeException re) {
			engine.reportException(re);
		}
		return null;
	}

	/**
	 * A null comment from the archive is reported and returned as null; only an exception leads to
	 * the empty string.
	 */
	public String getArchiveComment(String context, String contextContext, int event) {
		try {
			String c = TEventArchive.getArchiveComment(context, contextContext, event);
			if (c == null)
				engine.reportMessage("getArchiveComment(" + context + "," + contextContext + "," + event + ") returned null result", true);
			else
				engine.reportMessage("", false);
			return c;
		} catch (RuntimeException re) {
			engine.reportException(re);
		}
		return "";
	}

	/**
	 * Catches every Exception, not just runtime ones, and returns -1 for all of them; otherwise
	 * the archive status is returned.
	 */
	public int removeEvent(String context, String contextContext, int event) {
		try {
			int cc = TEventArchive.removeArchiveData(context, contextContext, event);
			if (cc != 0)
				engine.reportMessage("removeArchivedData(" + context + "," + contextContext + "," + event + ") complete with error: " + TErrorList.getErrorString(cc), true);
			else
				engine.reportMessage("", false);
			return cc;
		} catch (Exception e) {
			engine.reportException(e);
		}
		return -1;
	}

}
