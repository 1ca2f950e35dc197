package de.pellerio.tine.traceUtils;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TMode;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.io.IOException;

import javax.naming.NamingException;

/**
 * A trace property (a float array over an x range) of one device: its length, units and plot
 * range come from the property's description, its values from a link that monitorTrace
 * attaches.
 */
public class TTrace implements TLinkCallback {

	private final String context;
	private final String server;
	private final String device;
	private final String property;
	private final float[] trace;
	private final float[] xAxis;
	private final String xUnits;
	private final String yUnits;
	private final double plotMin;
	private final double plotMax;
	private TLink link;
	private TTraceHandler handler;
	private volatile int status = TErrorList.link_not_open;

	/**
	 * Reads the description of property (size, units, value range and x range); the x axis
	 * runs linearly over the x range.
	 */
	public TTrace(String context, String server, String device, String property) throws NamingException, IOException {
		this.context = context;
		this.server = server;
		this.device = device;
		this.property = property;
		TPropertyQuery[] q = TQuery.getPropertyInformation(context, server, device, property);
		TPropertyQuery p = q != null ? q[0] : new TPropertyQuery();
		if (q == null) {
			status = TQuery.getLastQueriedStatus();
			String what = "/" + context + "/" + server + "/" + device + "[" + property + "]: " + TErrorList.getErrorString(status);
			if (status == TErrorList.unresolved_address) throw new NamingException(what);
			throw new IOException(what);
		}
		int n = Math.max(p.prpSize, 1);
		trace = new float[n];
		xAxis = new float[n];
		for (int i = 0; i < n; i++) {
			xAxis[i] = n == 1 ? p.rngMinValue : p.rngMinValue + (p.rngMaxValue - p.rngMinValue) * i / (n - 1);
		}
		xUnits = p.rngUnits;
		yUnits = p.prpUnits;
		plotMin = p.prpMinValue;
		plotMax = p.prpMaxValue;
	}

	/**
	 * Attaches the trace's link: handler.update(this) is called with each reading, every rate
	 * ms, or only when the trace changed if onChange is set. Returns the link id, or the
	 * negative completion code.
	 */
	public int monitorTrace(TTraceHandler handler, boolean onChange, int rate) {
		stopMonitor();
		this.handler = handler;
		link = new TLink("/" + context + "/" + server + "/" + device, property, new TDataType(trace), null, TAccess.CA_READ);
		int id = link.attach(onChange ? TMode.CM_DATACHANGE : TMode.CM_TIMER, this, rate);
		if (id < 0) {
			status = -id;
		}
		return id;
	}

	/** Closes the trace's link. */
	public void stopMonitor() {
		if (link != null) {
			link.close();
			link = null;
		}
	}

	public void callback(TLink lnk) {
		status = lnk.getLinkStatus();
		TTraceHandler h = handler;
		if (h != null) {
			h.update(this);
		}
	}

	/** The last trace read; IOException while the last reading failed. */
	public float[] getTrace() throws IOException {
		if (status != 0) throw new IOException(TErrorList.getErrorString(status));
		return trace;
	}

	public float[] getXAxis() throws IOException {
		if (status != 0) throw new IOException(TErrorList.getErrorString(status));
		return xAxis;
	}

	/** The completion code of the last reading (0 = ok). */
	public int getTraceStatus() {
		return status;
	}

	public String getXAxisUnits() {
		return xUnits;
	}

	public String getYAxisUnits() {
		return yUnits;
	}

	public double getTracePlotMaximum() {
		return plotMax;
	}

	public double getTracePlotMinimum() {
		return plotMin;
	}
}
