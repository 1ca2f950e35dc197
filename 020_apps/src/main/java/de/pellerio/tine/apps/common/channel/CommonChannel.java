/*
 * Holds the shared state of a chart channel: connection and history addresses, y limits with their
 * defaults, units, colour, lin/log style, scaling, auto-scale, the live flag and status. A setter
 * that changes one of these values reports it through firePropertyChange, which goes silent once
 * destroy has run. Switching live on either starts a Swing timer that feeds random values
 * (simulated engine) or obtains a transport data source and registers the channel as its consumer;
 * switching it off undoes this. Subclasses supply updateVisibleData, which the scale, style and
 * characteristics setters call to rebuild what is shown.
 */
package de.pellerio.tine.apps.common.channel;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.AcopTransportDataSource;
import de.pellerio.acop.transport.adapters.AdapterFactoryService;
import de.pellerio.tine.apps.common.BaseEngine;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.Map;

import javax.swing.Timer;

public abstract class CommonChannel extends DoubleConsumerAdapter implements Channel {

	/**
	 * Set by startLive on a non-simulated engine; stopLive removes the consumer, releases the
	 * source and sets this back to null.
	 */
	protected AcopTransportDataSource dataSource;

	private boolean autoScale = false;

	private boolean live = false;

	private boolean scaled = false;

	private boolean logCritical = false;

	private Color color = Color.BLACK;

	private LinLogStyle style = LinLogStyle.LIN;

	private String[] devicesArray;

	protected String description;

	/**
	 * NaN means not yet known; setCharacteristics fills in any limit still NaN, and setMax/setMin
	 * copy the first value into a default that is still NaN.
	 */
	private double min = Double.NaN;

	private double max = Double.NaN;

	/**
	 * The limits that setAutoScale(false) restores.
	 */
	private double defaultMax = Double.NaN;

	private double defaultMin = Double.NaN;

	private String units = "";

	private ChannelStatus status = new ChannelStatus(ChannelStatus.Status.Normal,
			null, this);

	protected ConnectionParameters connectionParameters;

	protected HistoryParameters historyParameters;

	protected BaseEngine<?> engine;

	protected boolean destroyed = false;

	/**
	 * Created on the first simulated start and kept, so later starts reuse the same timer.
	 */
	private Timer timer;

	protected CommonChannel() {

	}

	protected CommonChannel(BaseEngine<?> engine, ConnectionParameters connectionParameters,
			HistoryParameters historyParameters, String units, double max,
			double min, String description) {
		this.engine = engine;

		// A missing or empty device name is replaced through deriveWithDeviceName("#0"), while a
		// missing history device is written into the caller's own HistoryParameters object.
		if ((connectionParameters.getDeviceName() != null)
				&& (connectionParameters.getDeviceName().length() != 0)) {
			this.connectionParameters = connectionParameters;
		} else {
			this.connectionParameters = connectionParameters
					.deriveWithDeviceName("#0");
		}

		if (historyParameters.getHistoryDevice() == null)
			historyParameters.setHistoryDevice("#0");
		this.historyParameters = historyParameters;

		// update=false keeps the abstract updateVisibleData from running inside the constructor,
		// where subclass fields such as CommonScatterChannel's mutex and data arrays are not yet
		// initialised and would be null.
		setMax(max, false);
		setDefaultMax(max);
		setMin(min, false);
		setDefaultMin(min);
		setUnits(units);
		setDescription(description);
	}

	public String getDescription() {
		return this.description;
	}

	public double getDefaultMax() {
		return this.defaultMax;
	}

	protected void setDefaultMax(double newMax) {
		if (this.defaultMax == newMax)
			return;
		double oldValue = this.defaultMax;
		this.defaultMax = newMax;
		firePropertyChange("defaultMax", oldValue, this.defaultMax);
	}

	public double getDefaultMin() {
		return this.defaultMin;
	}

	protected void setDefaultMin(double newMin) {
		if (this.defaultMin == newMin)
			return;
		double oldValue = this.defaultMin;
		this.defaultMin = newMin;
		firePropertyChange("defaultMin", oldValue, this.defaultMin);
	}

	public void destroy() {
		// Live is switched off before the flag is set, so the live change event still reaches
		// listeners; after the flag is set firePropertyChange drops events, the status change
		// below included.
		setLive(false);
		destroyed = true;
		setStatus(new ChannelStatus(ChannelStatus.Status.Destroyed, null,
				this));
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	protected void firePropertyChange(String property, Object oldValue,
			Object newValue) {
		// Every event is dropped once the channel is destroyed.
		if (destroyed)
			return;
		super.firePropertyChange(property, oldValue, newValue);
	}

	public boolean isLogCritical() {
		return this.logCritical;
	}

	protected void setLogCritical(boolean logCritical) {
		// The flag is forced to false while the log style is set; the old value passed to the
		// event is the inverse of the new one, which holds because equal values return early.
		if (getStyle() == LinLogStyle.LOG)
			logCritical = false;
		if (this.logCritical == logCritical)
			return;
		this.logCritical = logCritical;
		firePropertyChange("logCritical", !logCritical, logCritical);
	}

	public boolean isScaledData() {
		return this.scaled;
	}

	public String getFullName() {
		// Joins the history context, server, device and property with slashes, e.g. context A,
		// server B, device #0 and property P give A/B/#0/P.
		return this.historyParameters.getHistoryContext() + "/"
				+ this.historyParameters.getHistoryServer() + "/"
				+ this.historyParameters.getHistoryDevice() + "/"
				+ this.historyParameters.getHistoryProperty();
	}

	public ChannelStatus getStatus() {
		return this.status;
	}

	public void setStatus(ChannelStatus status) {
		ChannelStatus oldValue = this.status;
		this.status = status;

		// A status made for another owner is copied with this channel as owner, so
		// getStatus().getOwner() is this channel after each call.
		if (this.status.getOwner() != this)
			this.status = new ChannelStatus(status.getStatus(),
					status.getMessage(), this);

		firePropertyChange("status", oldValue, this.status);
	}

	public void setColor(Color newColor) {
		// With a null current colour the check is skipped and the event fires even when the new
		// colour is also null.
		if ((this.color != null) && (this.color.equals(newColor)))
			return;
		Color oldValue = this.color;
		this.color = newColor;
		firePropertyChange("color", (Object) oldValue, this.color);
	}

	public Color getColor() {
		return this.color;
	}

	/**
	 * Synchronized with stopLive so that a start and a stop cannot interleave; nothing happens
	 * once the channel is destroyed.
	 */
	protected synchronized void startLive() {
		if (isDestroyed())
			return;
		if (engine.isSimulated()) {
			if (timer == null) {
				timer = new Timer(2000, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// One random value from 20 up to 30, or one value per device from 20 up to
						// 80 when a device array is set; exceptions from updateValue are printed
						// so the timer keeps firing.
						double[] data = new double[] { 20 + Math.random() * 10 };
						if ((devicesArray != null) && (devicesArray.length > 0)) {
							data = new double[devicesArray.length];
							for (int i = 0; i < data.length; i++)
								data[i] = 20 + Math.random() * 60;
						}
						try {
							updateValue(System.currentTimeMillis(), data);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}

			timer.start();
		} else if (dataSource == null) {
			try {
				engine.log(">>>> Start Live data aquisition: "
						+ getConnectionParameters(), 2);
				dataSource = AdapterFactoryService.getInstance().getAdapterFactory()
						.createDataSource(getConnectionParameters());
				dataSource.addConsumer(this);
			} catch (ConnectionFailed e) {
				// Failures go to the engine's reportException, while the live flag that setLive
				// already set stays true.
				engine.reportException(e);
			} catch (PropertyVetoException e) {
				engine.reportException(e);
			}
		}
	}

	protected synchronized void stopLive() {
		if (engine.isSimulated()) {
			if (timer != null)
				timer.stop();
		} else if (dataSource != null) {
			engine.log(">>>> Stop Live data aquisition: "
					+ getConnectionParameters(), 2);
			// The consumer is removed before the source is released; a RuntimeException from the
			// release is printed, and the field is cleared either way so the next start builds a
			// new source.
			dataSource.removeConsumer(this);

			try {
				AdapterFactoryService.getInstance().getAdapterFactory()
						.releaseDataSource(dataSource);
			} catch (RuntimeException e) {
				System.err.println("Remove of link '"
						+ this.connectionParameters.getRemoteName()
						+ "' from TLinkFactory failed.");
				e.printStackTrace(System.out);
			}
			dataSource = null;
		}
	}

	public String[] getDevicesArray() {
		return this.devicesArray;
	}

	public void setDevicesArray(String[] devices) {
		String[] oldValue = this.devicesArray;
		this.devicesArray = devices;
		firePropertyChange("devicesArray", oldValue, this.devicesArray);
	}

	public void setLive(boolean live) {
		// Once destroyed the channel can be switched off but not on, and an unchanged value does
		// nothing; the event fires only after start or stop has run.
		if ((isDestroyed() && live) || (this.live == live))
			return;
		this.live = live;
		if (live)
			startLive();
		else
			stopLive();
		firePropertyChange("live", !live, live);
	}

	public boolean isLive() {
		return this.live;
	}

	public double getMax() {
		return this.max;
	}

	/**
	 * update=false lets callers set several limits and rebuild once, as setAutoScale and
	 * setCharacteristics do; the first value set also becomes the default while the default is
	 * NaN.
	 */
	protected void setMax(double max, boolean update) {
		if (this.max == max)
			return;
		double oldValue = this.max;
		this.max = max;
		firePropertyChange("max", oldValue, max);
		if (Double.isNaN(this.defaultMax))
			setDefaultMax(max);
		if (update)
			updateVisibleData();
	}

	public void setMax(double max) {
		setMax(max, true);
	}

	public double getMin() {
		return this.min;
	}

	public String getName() {
		return getFullName();
	}

	protected void setMin(double min, boolean update) {
		if (this.min == min)
			return;
		double oldValue = this.min;
		this.min = min;
		firePropertyChange("min", oldValue, min);
		if (Double.isNaN(this.defaultMin))
			setDefaultMin(min);
		if (update)
			updateVisibleData();
	}

	public void setMin(double min) {
		setMin(min, true);
	}

	public String getYUnits() {
		return this.units;
	}

	public void setUnits(String newUnits) {
		if ((this.units != null) && (this.units.equals(newUnits)))
			return;
		String oldValue = this.units;
		this.units = newUnits;
		firePropertyChange("units", oldValue, this.units);
	}

	protected void setDescription(String description) {
		if ((this.description != null) && (this.description.equals(description)))
			return;
		String oldValue = this.description;
		this.description = description;
		firePropertyChange("description", oldValue, this.description);
	}

	public void setScaledData(boolean scaled) {
		if (isDestroyed() || (this.scaled == scaled))
			return;
		this.scaled = scaled;
		// Visible data are rebuilt before the event, so listeners already see the new data.
		updateVisibleData();
		firePropertyChange("scaled", !scaled, scaled);
	}

	public void setStyle(LinLogStyle style) {
		if (isDestroyed() || (this.style == style))
			return;
		LinLogStyle oldValue = this.style;
		this.style = style;
		updateVisibleData();
		firePropertyChange("style", oldValue, this.style);
	}

	public LinLogStyle getStyle() {
		return this.style;
	}

	/**
	 * Switching auto-scale off restores the default limits and rebuilds once; switching it on only
	 * sets the flag here, and CommonScatterChannel computes the limits from its data.
	 */
	public void setAutoScale(boolean autoScale) {
		if (isDestroyed() || (this.autoScale == autoScale))
			return;
		this.autoScale = autoScale;
		firePropertyChange("autoScale", !autoScale, autoScale);
		if (!autoScale) {
			setMax(getDefaultMax(), false);
			setMin(getDefaultMin(), false);
			updateVisibleData();
		}
	}

	public boolean isAutoScale() {
		return this.autoScale;
	}

	/**
	 * Fills only values still unknown: a limit or default that is NaN, and units or a description
	 * that are null or empty. Missing maximum and minimum entries fall back to 100 and 0, and the
	 * casts require Float limits and String texts. E.g. with max already 50 and no entries, max
	 * stays 50 while min and its default become 0.
	 */
	public void setCharacteristics(Map characteristics) {
		if (isDestroyed())
			return;
		Float max = (Float) characteristics.get("maximum");
		Float min = (Float) characteristics.get("minimum");

		if (max == null)
			max = new Float(100.0F);
		if (min == null) {
			min = new Float(0.0F);
		}

		if (Double.isNaN(getMax()))
			setMax(max.floatValue(), false);
		if (Double.isNaN(getDefaultMax()))
			setDefaultMax(max.floatValue());
		if (Double.isNaN(getMin()))
			setMin(min.floatValue(), false);
		if (Double.isNaN(getDefaultMin()))
			setDefaultMin(min.floatValue());
		if ((getYUnits() == null) || ("".equals(getYUnits()))) {
			String units = (String) characteristics.get("units");
			if (units != null)
				setUnits(units);
		}

		if ((getDescription() == null) || ("".equals(getDescription()))) {
			String desc = (String) characteristics.get("description");
			if (desc != null)
				setDescription(desc);
		}

		updateVisibleData();
	}

	protected abstract void updateVisibleData();

	public AcopDisplayMode getPreferredDisplayMode() {
		return null;
	}

	/**
	 * Refuses cloning unless a subclass overrides it.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public ConnectionParameters getConnectionParameters() {
		return connectionParameters;
	}

	public HistoryParameters getHistoryParameters() {
		return historyParameters;
	}

	/**
	 * Two channels are equal when their connection and history parameters are equal, whatever
	 * their colour, limits or state; hashCode combines the same two fields, so it agrees with
	 * equals.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Channel))
			return false;
		Channel c = (Channel) obj;
		if ((c.getConnectionParameters().equals(connectionParameters))
				&& (c.getHistoryParameters().equals(historyParameters)))
			return true;
		return false;
	}

	public int hashCode() {
		int h = (connectionParameters == null) ? 0 : connectionParameters.hashCode();
		return 31 * h + ((historyParameters == null) ? 0 : historyParameters.hashCode());
	}
}
