package de.pellerio.tine.doocs.configurator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.cosylab.util.CommonException;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.MonitorItem;
import ttf.doocs.clnt.MonitorServer;
import ttf.doocs.clnt.dUSTR;

/**
 * One property of a server location: reads, writes and a monitor that keeps the last value and
 * tells the listeners when it changes.
 */
public class Property implements Comparable<Property>, EqCallback {

	private final String facility;
	private final String device;
	private final String location;
	private final String name;
	private final int type;
	private final String description;
	private final EqCall call;
	private final List<PropertyListener> listeners = new CopyOnWriteArrayList<PropertyListener>();
	private volatile String lastValue = "";
	private MonitorItem monitor;

	/**
	 * From an entry of a names listing: the string is "NAME description", the int the data type.
	 */
	public Property(dUSTR entry, String facility, String device, String location, EqCall call) {
		String s = new String(entry.str_data).trim();
		int blank = s.indexOf(' ');
		this.facility = facility;
		this.device = device;
		this.location = location;
		this.name = blank < 0 ? s : s.substring(0, blank);
		this.description = blank < 0 ? "" : s.substring(blank + 1).trim();
		this.type = entry.i1_data;
		this.call = call;
	}

	public Property(String facility, String device, String location, String name, int type, EqCall call) {
		this.facility = facility;
		this.device = device;
		this.location = location;
		this.name = name;
		this.type = type;
		this.description = "";
		this.call = call;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return facility + "/" + device + "/" + location + "/" + name;
	}

	public String getFacility() {
		return facility;
	}

	public String getDevice() {
		return device;
	}

	public String getLocation() {
		return location;
	}

	public int getType() {
		return type;
	}

	public String getStringType() {
		return Utilities.getDataTypeAsString(type);
	}

	public String getDescription() {
		return description;
	}

	public EqData read() {
		return call.get(new EqAdr(getFullName()), new EqData());
	}

	/**
	 * @param now read the server now; else the value the monitor (or the last read or write) got
	 * @return the value as text, "" while none was read; a failed read keeps the last value
	 */
	public String getLastValue(boolean now) {
		if (now) {
			EqData d = read();
			if (d.error() == 0) lastValue = d.get_string();
		}
		return lastValue;
	}

	public void write(String value) throws CommonException {
		EqData in;
		try {
			in = Utilities.toUSTRData(value, type);
		} catch (RuntimeException ex) {
			throw new CommonException(this, "Cannot convert '" + value + "' to " + getStringType() + ".", ex);
		}
		EqData out = call.set(new EqAdr(getFullName()), in);
		if (out.error() != 0) throw new CommonException(this, out.get_string());
		dataCallback(out, null);
	}

	public synchronized void startMonitor() throws CommonException {
		if (call == null) throw new CommonException(this, getFullName() + " has no connection to monitor.");
		if (monitor != null) return;
		monitor = new MonitorItem();
		monitor.adr = new EqAdr(getFullName());
		monitor.callBackFct = this;
		MonitorServer.find(facility + "/" + device).add(monitor);
	}

	public synchronized void stopMonitor() {
		if (monitor != null) monitor.cancel();
		monitor = null;
	}

	public void addPropertyListener(PropertyListener l) {
		listeners.add(l);
	}

	public void removePropertyListener(PropertyListener l) {
		listeners.remove(l);
	}

	/** a new value from the monitor or a write; errors keep the last value */
	@Override
	public void dataCallback(EqData result, Object userData) {
		if (result.error() != 0) return;
		String v = result.get_string();
		if (v.equals(lastValue)) return;
		lastValue = v;
		for (PropertyListener l : listeners)
			l.valueUpdated(this);
	}

	@Override
	public int compareTo(Property o) {
		int c = name.compareTo(o.name);
		return c != 0 ? c : getFullName().compareTo(o.getFullName());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Property && ((Property) o).getFullName().equals(getFullName());
	}

	@Override
	public int hashCode() {
		return getFullName().hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
