/*
 * Holds what every display channel shares: device and history addresses, value range with
 * defaults, units, colour, lin/log style and scaling, status, and the live data connection.
 * setLive opens or releases a data source from the adapter factory and registers this object as
 * its consumer. Subclasses supply updateVisibleData, which range, style, scaling and
 * characteristics changes call to rebuild the display. Changes are announced as bean property
 * changes until destroy; after that firePropertyChange drops them and several setters return
 * early.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.chart.LinLogStyle;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.AcopTransportDataSource;
import de.pellerio.acop.transport.adapters.AdapterFactoryService;

import java.awt.Color;
import java.beans.PropertyVetoException;
import java.util.Map;

public abstract class CommonChannel extends DoubleConsumerAdapter implements Channel {

	/**
	 * Non-null only while connected; startLive creates it and stopLive releases and clears it.
	 */
	private AcopTransportDataSource dataSource;
	private boolean live = false;
	private boolean scaled = false;
	private boolean logCritical = false;
	private Color color = Color.BLACK;
	private LinLogStyle style = LinLogStyle.LIN;
	private String[] devicesArray;
	protected String description;
	/**
	 * NaN means not yet known; setCharacteristics fills in only values that are still NaN.
	 */
	private double min = Double.NaN;
	private double max = Double.NaN;
	private double defaultMax = Double.NaN;
	private double defaultMin = Double.NaN;
	private String units = "";
	private boolean destroyed = false;
	/**
	 * The status always names this channel as owner; setStatus re-wraps statuses owned by anything
	 * else.
	 */
	private ChannelStatus status = new ChannelStatus(ChannelStatus.Status.Normal, null, this);
	protected BaseEngine engine;
	protected ConnectionParameters connectionParameters;
	protected HistoryParameters historyParameters;
	protected HistoryParameters archiveParameters;
	
	protected CommonChannel() {
		super();
	}
	
	/**
	 * A missing or empty device name becomes "#0"; missing history and archive devices become "#0"
	 * by changing the passed parameter objects themselves. Range values are set without refreshing
	 * the display, since subclass state is not ready during this constructor; NaN arguments leave
	 * range and defaults unknown for setCharacteristics to fill.
	 */
	protected CommonChannel(BaseEngine engine,
			ConnectionParameters connectionParameters,
			HistoryParameters historyParameters,
			HistoryParameters archiveParameters, 
			String units, double max, double min, String description) {
		super();
		this.engine = engine;		
		
		if (connectionParameters.getDeviceName() == null ||
				connectionParameters.getDeviceName().length() == 0) {
			this.connectionParameters = 
				connectionParameters.deriveWithDeviceName("#0");
		} else {
			this.connectionParameters = connectionParameters;
		}
		
		if (historyParameters.getHistoryDevice() == null) {
			historyParameters.setHistoryDevice("#0");
		}
		this.historyParameters = historyParameters;

		if (archiveParameters.getHistoryDevice() == null) {
			archiveParameters.setHistoryDevice("#0");
		}
		this.archiveParameters = archiveParameters;

		setMax(max, false);
		setDefaultMax(max);
		setMin(min, false);
		setDefaultMin(min);
		setUnits(units);
		this.description = description;
	}

	public String getContext() {
		return connectionParameters.getDeviceContext();
	}
	
	public String getHistoryProperty() {
		return historyParameters.getHistoryProperty();
	}

	public String getHistoryServer() {
		return historyParameters.getHistoryServer();
	}

	public String getArchiverProperty() {
		return archiveParameters.getHistoryProperty();
	}

	public String getArchiverServer() {
		return archiveParameters.getHistoryServer();
	}

	public String getDataProperty() {
		return connectionParameters.getDeviceProperty();
	}
	
	public String getDataServer() {
		return connectionParameters.getDeviceGroup();
	}

	public String getDataDevice() {
		return connectionParameters.getDeviceName();
	}

	public String getHistoryDevice() {
		return historyParameters.getHistoryDevice();
	}

	public String getArchiverDevice() {
		return archiveParameters.getHistoryDevice();
	}

	public String getDescription() {
		return description;
	}

	public double getDefaultMax() {
		return defaultMax;
	}

	protected void setDefaultMax(double defaultMax) {
		// NaN never equals itself, so setting NaN again still fires an event.
		if (this.defaultMax == defaultMax) return;
		double oldValue = this.defaultMax;
		this.defaultMax = defaultMax;
		firePropertyChange("defaultMax", oldValue, this.defaultMax);
	}

	public double getDefaultMin() {
		return defaultMin;
	}

	protected void setDefaultMin(double defaultMin) {
		if (this.defaultMin == defaultMin) return;
		double oldValue = this.defaultMin;
		this.defaultMin = defaultMin;
		firePropertyChange("defaultMin", oldValue, this.defaultMin);
	}

	/**
	 * Live is switched off before destroyed is set, because setLive returns at once on a destroyed
	 * channel.
	 */
	public void destroy() {
		setLive(false);
		destroyed = true;
		setStatus(new ChannelStatus(ChannelStatus.Status.Destroyed, null, this));
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * Once destroyed, no listener hears any further change, including the Destroyed status set by
	 * destroy.
	 */
	protected void firePropertyChange(String property, Object oldValue, Object newValue)
	{
		if (destroyed) return; // No transport == no more data. ;)
		super.firePropertyChange(property, oldValue, newValue);
	}
	
	public boolean isLogCritical() {
		return logCritical;
	}

	/**
	 * In LOG style the flag is always cleared, whatever the data.
	 */
	protected void setLogCritical(boolean inValidData) {
		if (getStyle() == LinLogStyle.LOG) {
			inValidData = false;
		}
		if (this.logCritical == inValidData) return;
		this.logCritical = inValidData;
		firePropertyChange("logCritical", !this.logCritical, this.logCritical);
	}

	public boolean isScaledData() {
		return this.scaled;
	}
	
	/**
	 * Built from the context and the history server, device and property, not from the live data
	 * address.
	 */
	public String getFullName() {
		return 
		getContext() + "/" + 
		getHistoryServer() + "/" + 
		getHistoryDevice() + "/" + 
		getHistoryProperty();
	}

	public ChannelStatus getStatus() {
		return status;
	}

	/**
	 * A status owned by another object is replaced by a copy with the same status and message
	 * owned by this channel; the previous status goes out as the event's old value.
	 */
	public void setStatus(ChannelStatus status) {
		ChannelStatus oldValue = this.status;
		this.status = status;
		if (this.status.getOwner() != this) {
			this.status = new ChannelStatus(status.getStatus(), status.getMessage(), this);
		}
		firePropertyChange("status", oldValue, this.status);
	}

	public void setColor(Color c) {
		if (this.color != null && this.color.equals(c)) return;
		Color oldValue = this.color;
		this.color = c;
		firePropertyChange("color", oldValue, this.color);
	}

	public Color getColor() {
		return this.color;
	}

	/**
	 * Does nothing if a data source already exists. A ConnectionFailed or PropertyVetoException
	 * goes to the engine; if it came from createDataSource, dataSource stays null and a later
	 * setLive(true) tries again.
	 */
	protected void startLive() {
		if (isDestroyed()) return;
		if (this.dataSource == null) {
			try {
				this.dataSource = AdapterFactoryService.getInstance().getAdapterFactory().createDataSource(this.connectionParameters);
				this.dataSource.addConsumer(this);
			} catch (ConnectionFailed e) {
				engine.reportException(e);
			} catch (PropertyVetoException e) {
				engine.reportException(e);
			}
		}
	}

	/**
	 * Detaches this consumer before releasing the source; a runtime failure on release is only
	 * logged, and the reference is cleared either way.
	 */
	protected void stopLive() {
		if (this.dataSource != null) {
			this.dataSource.removeConsumer(this);
			try {
				AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(this.dataSource);
			} catch (RuntimeException e) {
				System.err.println("Remove of link '" + this.connectionParameters.getRemoteName() + "' from TLinkFactory failed.");
				e.printStackTrace(System.out);
			}
			this.dataSource = null;
		}
	}

	public String[] getDevicesArray() {
		// Null until set, so the engine knows the device names are still to be loaded. A set
		// array is returned as the same instance.
		return devicesArray;
	}

	public void setDevicesArray(String[] devices) {
		String[] oldValue = this.devicesArray;
		this.devicesArray = devices;
		firePropertyChange("devicesArray", oldValue, this.devicesArray);
	}

	/**
	 * A repeated true still calls startLive, so a source whose creation failed is retried; a
	 * repeated false does nothing. The event fires after the connection is opened or closed.
	 */
	public void setLive(boolean live) {
		if (isDestroyed()) {
			return;
		}
		if (this.live == live) {
			if (live) {
				startLive();
			}
			return;
		}
		this.live = live;
		if (live) { 
			startLive();
		} else {
			stopLive();
		}
		firePropertyChange("live", !live, live);
	}

	public boolean isLive() {
		return this.live;
	}

	public double getMax() {
		return max;
	}

	/**
	 * Without notify the display is not rebuilt; while defaultMax is still NaN, the value set here
	 * also becomes the default.
	 */
	protected void setMax(double max, boolean notify) {
		if (this.max == max) return;
		double oldValue = this.max;
		this.max = max;
		firePropertyChange("max", oldValue, max);
		if (Double.isNaN(defaultMax)) {
			setDefaultMax(max);
		}
		if (notify) {
			updateVisibleData();
		}
	}

	public void setMax(double max) {
		setMax(max, true);
	}

	public double getMin() {
		return min;
	}

	protected void setMin(double min, boolean notify) {
		if (this.min == min) return;
		double oldValue = this.min;
		this.min = min;
		firePropertyChange("min", oldValue, min);
		if (Double.isNaN(defaultMin)) {
			setDefaultMin(min);
		}
		if (notify) {
			updateVisibleData();
		}
	}

	public void setMin(double min) {
		setMin(min, true);
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		if (this.units != null && this.units.equals(units)) return;
		String oldValue = this.units;
		this.units = units;
		firePropertyChange("units", oldValue, this.units);
	}

	/**
	 * The display is rebuilt before the scaled event fires, so listeners see matching visible
	 * data.
	 */
	public void setScaledData(boolean scaled) {
		if (isDestroyed() || this.scaled == scaled) return; 
		this.scaled = scaled;
		updateVisibleData();
		firePropertyChange("scaled", !scaled, scaled);
	}

	public void setStyle(LinLogStyle style) {
		if (isDestroyed() || this.style == style) return;
		LinLogStyle oldValue = this.style;
		this.style = style;
		updateVisibleData();
		firePropertyChange("style", oldValue, this.style);
	}

	public LinLogStyle getStyle() {
		return this.style;
	}

	/**
	 * Fills only what is still unknown: NaN range values and defaults take the map's maximum and
	 * minimum, or 100 and 0 when absent, and units are taken only while none are set. The map
	 * values must be a Float and a String, or the casts throw ClassCastException. The display is
	 * rebuilt once at the end.
	 */
	public void setCharacteristics(Map ch) {
		if (isDestroyed()) return;
		Float max = (Float)ch.get("maximum");
		Float min = (Float)ch.get("minimum");
		
		if (max == null) {
			max = new Float(100);
		}
		
		if (min == null) {
			min = new Float(0);
		}
		
		if (Double.isNaN(this.getMax())) {
			setMax(max.floatValue(), false);
		}
		if (Double.isNaN(this.getDefaultMax())) {
			setDefaultMax(max.floatValue());
		}
		if (Double.isNaN(this.getMin())) {
			setMin(min.floatValue(), false);
		}
		if (Double.isNaN(this.getDefaultMin())) {
			setDefaultMin(min.floatValue());
		}
		if (this.getUnits() == null || "".equals(this.getUnits())) {
			String units = (String)ch.get("units");
			if (units != null) {
				this.setUnits(units);
			}
		}
		
		updateVisibleData();
	}

	protected abstract void updateVisibleData();
	
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("Clone not supported");
	}

	public ConnectionParameters getConnectionParameters() {
		return this.connectionParameters;
	}

}
