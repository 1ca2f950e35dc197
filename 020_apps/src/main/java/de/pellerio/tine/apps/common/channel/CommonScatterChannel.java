/*
 * Keeps scatter data as two rows, x values in row 0 and y values in row 1, and derives the shown
 * data from them according to the lin/log style and the 0..100 scaling. setTineData swaps the raw
 * arrays under mutex, then rebuilds the visible data, recomputes the log-critical flag and fires
 * events; the readers that build visible data take the same lock. Auto-scale sets the limits from
 * the y range, and a touched x is turned into an interpolated y.
 */
package de.pellerio.tine.apps.common.channel;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.BaseEngine;

public abstract class CommonScatterChannel extends CommonChannel implements ScatterChannel {

	protected Object mutex = new Object();
	
	/**
	 * Replaced as a whole under mutex by setTineData.
	 */
	protected volatile double[][] tineData = new double[2][0];
	
	protected double[][] visibleData = new double[2][0];
	
	private double lastTouchedValue;
	
	private String xUnits;
	
	private int selectedIndex = -1;
	
	protected CommonScatterChannel() {
	
	}

	protected CommonScatterChannel(BaseEngine<? extends ScatterChannel> engine,
			ConnectionParameters connectionParameters, HistoryParameters history,
			String yUnits, String xUnits, double max, double min, String description) {
		super(engine, connectionParameters, history, yUnits, max, min, description);
		this.xUnits = xUnits;
	}

	public double[][] getTineData() {
		return tineData;
	}

	/**
	 * log10 of zero is -Infinity and of a negative value NaN, which is why updateVisibleData flags
	 * such values.
	 */
	private double[][] getLogVisibleData() {
		synchronized (mutex) {
			double[][] logData = new double[2][tineData[0].length];
			for (int i = 0; i < logData[0].length; i++) {
				logData[0][i] = tineData[0][i];
				logData[1][i] = Math.log10(tineData[1][i]);
			}
			return logData;
		}
	}

	public double[][] getScaledVisibleData() {
		synchronized (mutex) {
			double[][] data = new double[2][tineData[0].length];
			// Maps min..max onto 0..100. For example, min 0 and max 200 give scale 2, so y = 50
			// becomes 25. If max equals min, scale falls back to 1.
			double scale = (getMax() - getMin()) / 100;
			if (scale == 0)
				scale = 1;
			for (int i = 0; i < data[0].length; i++) {
				data[0][i] = tineData[0][i];
				data[1][i] = (tineData[1][i] - getMin()) / scale;
			}
			return data;
		}
	}

	/**
	 * Maps log10(min)..log10(max) onto 0..100: min 1 and max 100 give scale 0.02, so y = 10
	 * becomes 50.
	 */
	private double[][] getScaledLogVisibleData() {
		synchronized (mutex) {
			double[][] logData = new double[2][tineData[0].length];
			double min = Math.log10(getMin());
			double scale = (Math.log10(getMax()) - min) / 100;
			for (int i = 0; i < logData[0].length; i++) {
				logData[0][i] = tineData[0][i];
				logData[1][i] = ((Math.log10(tineData[1][i]) - min) / scale);
			}
			return logData;
		}
	}

	public double[][] getVisibleData() {
		return visibleData;
	}

	protected double[][] getData() {
		synchronized (mutex) {
			if (getStyle() == LinLogStyle.LIN) {
				if (isScaledData())
					return getScaledVisibleData();
				
				return getRegularData();
			}
			if (getStyle() == LinLogStyle.LOG) {
				if (isScaledData())
					return getScaledLogVisibleData();
				
				return getLogVisibleData();
			}
			return new double[0][0];
		}
	}
	
	/**
	 * Returns the raw array itself, so in unscaled linear mode visibleData and tineData are the
	 * same object.
	 */
	private double[][] getRegularData() {
		synchronized (mutex) {
			return getTineData();
		}
	}

	protected void updateVisibleData() {
		if (isDestroyed())
			return;
		double[][] oldValue = this.visibleData;
		this.visibleData = getData();

		// Flags any raw y <= 0, since such points cannot be shown on a log axis.
		boolean logCritical = false;
		for (double value : this.tineData[1]) {
			if (value <= 0.0D) {
				logCritical = true;
				break;
			}
		}
		setLogCritical(logCritical);

		firePropertyChange("visibleData", oldValue, this.visibleData);
	}

	/**
	 * Row 1 must be at least as long as row 0, because the derived views index both rows up to row
	 * 0's length.
	 */
	public void setTineData(double[][] tineData) {
		if (isDestroyed())
			return;
		double[][] oldValue = this.tineData;
		synchronized (mutex) {
			this.tineData = tineData;
		}

		updateVisibleData();

		firePropertyChange("tineData", oldValue, this.tineData);
	}

	/**
	 * Limits are recomputed on each call with true, even when auto-scale was already on. E.g. y
	 * values 3, 7, 5 give max 7 and min 3, and the scaled view then maps 3..7 onto 0..100; with no
	 * data the flag is set but the limits stay as they were.
	 */
	public void setAutoScale(boolean autoScale) {
		super.setAutoScale(autoScale);
		if (autoScale)
			synchronized (mutex) {
				if ((tineData == null) || (tineData[0].length == 0)) {
					return;
				}
				double max = tineData[1][0];
				double min = tineData[1][0];
				for (int i = 1; i < tineData[0].length; i++) {
					max = Math.max(max, tineData[1][i]);
					min = Math.min(min, tineData[1][i]);
				}
				setMax(max, false);
				setMin(min, false);

				// setScaledData rebuilds the visible data itself, so each branch rebuilds exactly
				// once.
				if (isScaledData())
					updateVisibleData();
				else
					setScaledData(true);
			}
	}

	/**
	 * x values are taken as ascending: an x left of the first or right of the last point gets that
	 * end value, otherwise the first bracketing pair is interpolated. E.g. points (0, 10) and (2,
	 * 20) with x = 1 give k = 5 and the value 15.
	 */
	public void updateTouchedValue(double x) {
		synchronized (mutex) {
			if ((tineData == null) || (tineData[0].length == 0)
					|| (isDestroyed()))
				return;

			int n = tineData[0].length;

			if (x <= tineData[0][0]) {
				setLastTouchedValue(tineData[1][0]);
				return;
			}
			if (x >= tineData[0][(n - 1)]) {
				setLastTouchedValue(tineData[1][(n - 1)]);
				return;
			}

			// linear interpolation between the two neighbouring points
			for (int i = 0; i < n - 1; i++)
				if ((tineData[0][i] <= x) && (tineData[0][(i + 1)] >= x)) {
					double k = (tineData[1][(i + 1)] - tineData[1][i])
							/ (tineData[0][(i + 1)] - tineData[0][i]);
					setLastTouchedValue(k * (x - tineData[0][i]) + tineData[1][i]);
					return;
				}
		}
	}

	private void setLastTouchedValue(double value) {
		if (isDestroyed())
			return;
		double oldValue = this.lastTouchedValue;
		this.lastTouchedValue = value;
		firePropertyChange("lastTouchedValue", oldValue, value);
	}

	public double getLastTouchedValue() {
		return this.lastTouchedValue;
	}
	
	public String getXUnits() {
		return this.xUnits;
	}

	/**
	 * Ignored while the channel is live or destroyed; the index starts at -1.
	 */
	public void setSelectedIndex(int index) {
		if (isDestroyed() || isLive() || (this.selectedIndex == index))
			return;
		int oldValue = this.selectedIndex;
		this.selectedIndex = index;
		firePropertyChange("selectedIndex", oldValue, index);
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	public boolean hasData() {
		if ((this.tineData != null) && (this.tineData[0].length > 0))
			return true;
		return false;
	}
}
