/*
 * Describes a chart channel: its transport connection and history addresses, y limits with
 * defaults, units, lin/log style, 0..100 scaling, colour, live state and status, plus property
 * listeners that are told of changes. Cloneable is declared here, but CommonChannel refuses
 * cloning. In CommonChannel a destroyed channel can still be switched off but never back to live.
 */
package de.pellerio.tine.apps.common.channel;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.Color;
import java.beans.PropertyChangeListener;

public interface Channel extends Cloneable {
	public String getDescription();

	ConnectionParameters getConnectionParameters();

	HistoryParameters getHistoryParameters();

	String[] getDevicesArray();

	void setDevicesArray(String[] value);

	double getMax();

	void setMax(double newMax);

	double getMin();

	void setMin(double newMin);

	/**
	 * get units of Y channel ("" if not set)
	 */
	String getYUnits();

	void setUnits(String newUnits);

	void setAutoScale(boolean auto);

	boolean isAutoScale();

	/**
	 * if true the current chart should display scaled data (0-100% instead of real units)
	 */
	void setScaledData(boolean scaled);

	boolean isScaledData();

	void setStyle(LinLogStyle style);

	LinLogStyle getStyle();

	/**
	 * True when the raw data hold values a log axis cannot show; CommonChannel keeps it false
	 * while the log style is set.
	 */
	public boolean isLogCritical();

	void setColor(Color c);

	Color getColor();

	double getDefaultMax();

	double getDefaultMin();

	void addPropertyChangeListener(String property, PropertyChangeListener l);

	void removePropertyChangeListener(String property, PropertyChangeListener l);

	void addPropertyChangeListener(PropertyChangeListener l);

	void removePropertyChangeListener(PropertyChangeListener l);

	Object clone() throws CloneNotSupportedException;

	void destroy();

	boolean isDestroyed();

	String getFullName();

	void setStatus(ChannelStatus status);

	ChannelStatus getStatus();

	void setLive(boolean live);

	boolean isLive();

	/**
	 * CommonChannel returns null here.
	 */
	AcopDisplayMode getPreferredDisplayMode();
}
