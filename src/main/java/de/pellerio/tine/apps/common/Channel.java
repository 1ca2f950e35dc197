/*
 * Declares what a channel must offer: server, device and property names for its live data, history
 * and archiver sources, a value range with defaults, units, autoscale and lin/log style, a display
 * color, a status and a live flag. Changes can be observed through property change listeners, and
 * the lifecycle runs through clone, destroy and isDestroyed.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.acop.displayers.chart.LinLogStyle;

import java.awt.Color;
import java.beans.PropertyChangeListener;

public interface Channel extends Cloneable {
	
	
	public String getDescription();
	
	public String getContext();
	
	public String getHistoryServer();
	
	public String getDataServer();
	
	public String getDataDevice();
	
	public String getHistoryDevice();
	
	public String getArchiverDevice();
	
	public String getDataProperty();

	public String getHistoryProperty();
	
	public String getArchiverProperty();
	
	public String getArchiverServer();
	
	public String[] getDevicesArray();
	
	/**
	 * Set the caching set of devices
	 * @param devicesArray the device names
	 */
	public void setDevicesArray(String[] devicesArray);
	
	public double getMax();

	public void setMax(double max);

	public double getMin();

	public void setMin(double min);

	public String getUnits();
	
	public void setUnits(String units);
	
	public void setAutoScale(boolean autoScale);

	public boolean isAutoScale();
	
	public void setScaledData(boolean scaledData);
	
	public boolean isScaledData();

	public void setStyle(LinLogStyle style);
	
	public LinLogStyle getStyle();
	
	public boolean isLogCritical();
	
	public void setColor(Color color);
	
	public Color getColor();
	
	public double getDefaultMax();
	
	public double getDefaultMin();

	/**
	 * Registers a listener for the named property only; the overload without a name takes
	 * listeners for every property.
	 */
	public void addPropertyChangeListener(String property, PropertyChangeListener listener);

	public void removePropertyChangeListener(String property, PropertyChangeListener listener);

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * Made public so callers can copy a channel, since Object's clone is protected; callers must
	 * still handle the checked exception.
	 */
	public Object clone() throws CloneNotSupportedException;
	
	public void destroy();
	
	public boolean isDestroyed();
	
	
	public String getFullName();
	
	public void setStatus(ChannelStatus status);
	public ChannelStatus getStatus();
	

	public void setLive(boolean live);
	
	public boolean isLive();
}
