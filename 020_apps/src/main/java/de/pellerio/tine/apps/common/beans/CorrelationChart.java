/*
 * Plots one scatter channel's values against another's as dots, pairing the samples by time.
 * redraw merges both channels' timestamps into one sorted set, linearly interpolates each channel
 * at every merged timestamp, and may pass each axis through its equation editor. It then draws or
 * refreshes a single plot on the Swing thread. The channel setters move one shared visible-data
 * listener between channels so that data changes trigger redraw, and a change in point count
 * clears the chart and turns auto-scaling back on.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.PopupManager;
import com.cosylab.util.PrimitiveDoubleList;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.function.SimpleAction;
import de.pellerio.tine.apps.common.util.Utilities;

import java.beans.PropertyChangeListener;
import java.util.Arrays;

/**
 * Chart implementation for correlating two variables
 *
 */
public class CorrelationChart extends AbstractChart {

	private static final long serialVersionUID = 1L;
	private PropertyChangeListener visibleDataListener;
	private ScatterChannel xChannel;
	private ScatterChannel yChannel;
	/**
	 * Plot handle returned by getAcop().draw; -1 means nothing is drawn yet, which makes redraw
	 * create a new plot and makes canAutoScale return false.
	 */
	private int handle = -1;
	/**
	 * Merged point count of the last redraw; a different count is treated as new data and resets
	 * the chart.
	 */
	private int dataLength = -1;
	private EquationEditor xEditor;
	private EquationEditor yEditor;

	/**
	 * Constructor
	 */
	public CorrelationChart() {
		getAcop().setDisplayMode(AcopDisplayMode.Dots.ordinal());
		setTitle("Correlation Of Selected Channels");
	}

	/**
	 * 
	 * @return editor for X axis
	 */
	private EquationEditor getXEditor() {
		// Created lazily only once; its action listener calls redraw, so a changed transformation
		// is applied at once.
		if (xEditor == null) {
			xEditor = new EquationEditor("X Axis", this);
			xEditor.setLocationRelativeTo(this);
			xEditor.addActionListener(e -> redraw());
		}
		return xEditor;
	}

	/**
	 * 
	 * @return editor for Y axis
	 */
	private EquationEditor getYEditor() {
		if (yEditor == null) {
			yEditor = new EquationEditor("Y Axis", this);
			yEditor.setLocationRelativeTo(this);
			yEditor.addActionListener(e -> redraw());
		}
		return yEditor;
	}

	@Override
	protected void fillPopupManager(PopupManager manager) {
		super.fillPopupManager(manager);
		manager.addAction(null);
		manager.addAction(new SimpleAction("X Data Transformation", e -> getXEditor().setVisible(true)));
		manager.addAction(new SimpleAction("Y Data Transformation", e -> getYEditor().setVisible(true)));
	}

	@Override
	protected String extractTooltipText(AcopEvent evt) {
		if (xChannel != null && yChannel != null) {
			double x = evt.getMousePositionX();
			double y = evt.getMousePositionY();

			if (xChannel.isScaledData()) {
				// Scaled data puts the mouse position in percent of the channel range, mapped back
				// here: with min 10, max 30 and x 50, 50*20/100+10 gives 20. On a log axis the
				// position is a power of ten, so x 2 gives 100.
				x = (x * (xChannel.getMax() - xChannel.getMin()) / 100 + xChannel.getMin());
			} else if (xChannel.getStyle() == LinLogStyle.LOG) {
				x = (Math.pow(10, x));
			}

			if (yChannel.isScaledData()) {
				y = (y * (yChannel.getMax() - yChannel.getMin()) / 100 + yChannel.getMin());
			} else if (yChannel.getStyle() == LinLogStyle.LOG) {
				y = (Math.pow(10, y));
			}

			return "(" + format(x) + ", " + format(y) + ")";
		}

		return super.extractTooltipText(evt);
	}

	@Override
	protected void redraw() {
		if (xChannel == null || yChannel == null) {
			return;
		}

		double[][] xData = xChannel.getTineData();
		double[][] yData = yChannel.getTineData();
		// Row 0 of each data array holds timestamps and row 1 holds values, as interpolateData
		// reads them.
		double[] timestamps = sortTimestamps(xData[0], yData[0]);
		int length = timestamps.length;
		double[] x = new double[length];
		double[] y = new double[length];
		for (int i = 0; i < length; i++) {
			x[i] = interpolateData(xData, timestamps[i]);
			y[i] = interpolateData(yData, timestamps[i]);
		}
		// Resetting sets handle to -1, so the draw below creates a fresh plot instead of
		// refreshing the old one.
		if (dataLength != length) { // new data
			resetChart();
		}
		dataLength = length;
		// Transformations run after the length check, so dataLength always counts the
		// untransformed merged points.
		if (getXEditor().getFunction() != null) {
			x = getXEditor().setInputX(x);
		}
		if (getYEditor().getFunction() != null) {
			y = getYEditor().setInputX(y);
		}
		refreshLabels();
		// Effectively final copies, since the lambda cannot capture x and y after they were
		// reassigned.
		double[] xx = x;
		double[] yy = y;
		Utilities.executeOnSwingThread(() -> {
			if (handle < 0) {
				handle = getAcop().draw(yy, xx);
			} else {
				getAcop().refreshScreen(yy, handle, xx);
			}
			if (isXAutoScale() || isYAutoScale()) {
				// Runs inside the Swing task so that it scales the plot just drawn.
				autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
			}
		});
	}

	/**
	 * Resets chart
	 */
	private void resetChart() {
		handle = -1;
		getAcop().clearScreen();
		setXAutoScale(true);
		setYAutoScale(true);
	}

	/**
	 * @param stamps1 X timestamps
	 * @param stamps2 Y timestamps
	 * @return merged ordered timestamps
	 */
	private double[] sortTimestamps(double[] stamps1, double[] stamps2) {
		// Values of stamps2 already in the list are dropped, but duplicates within stamps1 are
		// kept; e.g. {1,3} and {2,3} give {1,2,3}.
		PrimitiveDoubleList list = new PrimitiveDoubleList(stamps1.length + stamps2.length);
		for (double d : stamps1) {
			list.add(d);
		}
		for (double d : stamps2) {
			if (!list.contains(d)) {
				list.add(d);
			}
		}
		double[] sorted = list.toArray();
		Arrays.sort(sorted);
		return sorted;
	}

	/**
	 * @param data      raw time data
	 * @param timestamp timestamp to interpolate for
	 * @return interpolated data for the given timestamp
	 */
	private double interpolateData(double[][] data, double timestamp) {
		// A single sample's value is returned for every timestamp. This check comes before the
		// empty check, and an empty array yields NaN.
		int n = data[0].length;
		if (n == 1) {
			return data[1][0];
		}
		if (data[0].length == 0) {
			return Double.NaN;
		}
		if (timestamp == data[0][0]) {
			return data[1][0];
		}
		// Timestamps outside the sampled span are clamped to the first or last value rather than
		// extrapolated.
		if (timestamp < data[0][0]) {
			return data[1][0];
		}
		if (timestamp == data[0][n - 1]) {
			return data[1][n - 1];
		}
		if (timestamp > data[0][n - 1]) {
			return data[1][n - 1];
		}
		for (int i = 0; i < n - 1; i++) {
			if (data[0][i] <= timestamp && data[0][i + 1] >= timestamp) {
				// Linear interpolation between neighbours; samples (0,10) and (2,20) at timestamp
				// 1 give k = 5 and 5*1+10 = 15.
				double k = (data[1][i + 1] - data[1][i]) / (data[0][i + 1] - data[0][i]);
				return k * (timestamp - data[0][i]) + data[1][i];
			}
		}
		// Reached only if no neighbouring pair encloses the timestamp, for example with unordered
		// timestamps or a NaN timestamp.
		return Double.NaN;
	}

	/**
	 * @return channel selected to be plotted on X axis
	 */
	public ScatterChannel getXChannel() {
		return xChannel;
	}

	/**
	 * @return channel selected to be plotted on Y axis
	 */
	public ScatterChannel getYChannel() {
		return yChannel;
	}

	/**
	 * Simple setter. Event listener is attached to the new channel and redraw is
	 * triggered.
	 * 
	 * @param c ScatterChannel for binding to X axis
	 */
	public void setXChannel(ScatterChannel c) {
		// Setting the same channel again does nothing; null always passes through and clears the
		// chart.
		if (c != null && c.equals(xChannel)) {
			return;
		}
		ScatterChannel oldChannel = xChannel;
		if (xChannel != null) {
			xChannel.removePropertyChangeListener("visibleData", getVisibleDataListener());
		}
		xChannel = c;
		// With null the method returns before the label, range, redraw and property change steps.
		if (c == null) {
			resetChart();
			return;
		}
		xChannel.addPropertyChangeListener("visibleData", getVisibleDataListener());
		getAcop().setXAxisLabel(constructLabel(xChannel, true));
		setXRange(xChannel.getMin(), xChannel.getMax());
		redraw();
		firePropertyChange("xChannel", oldChannel, xChannel);
	}

	/**
	 * Generates label for given channel
	 * 
	 * @param channel channel which helps to define the label and units
	 * @param x       use or not X editor
	 * @return generated label
	 */
	protected String constructLabel(Channel channel, boolean x) {
		ConnectionParameters p = channel.getConnectionParameters();
		String func = null;
		if (x) {
			func = getXEditor().getFunction();
		} else {
			func = getYEditor().getFunction();
		}
		// A function text F gives a label such as "F: device/property units"; without a function
		// only device, property and units remain.
		if (func == null) {
			func = "";
		} else {
			func += ": ";
		}
		return func + p.getDeviceName() + "/" + p.getDeviceProperty() + " " + channel.getYUnits();
	}

	/**
	 * Simple setter. Event listener is attached to the new channel and redraw is
	 * triggered.
	 * 
	 * @param c ScatterChannel for binding to Y axis
	 */
	public void setYChannel(ScatterChannel c) {
		// Same sequence as setXChannel, for the Y axis.
		if (c != null && c.equals(yChannel)) {
			return;
		}
		ScatterChannel oldChannel = yChannel;
		if (yChannel != null) {
			yChannel.removePropertyChangeListener("visibleData", getVisibleDataListener());
		}
		yChannel = c;
		if (c == null) {
			resetChart();
			return;
		}
		yChannel.addPropertyChangeListener("visibleData", getVisibleDataListener());
		getAcop().setYAxisLabel(constructLabel(yChannel, false));
		setYRange(yChannel.getMin(), yChannel.getMax());
		redraw();
		firePropertyChange("yChannel", oldChannel, yChannel);
	}

	/**
	 * Refreshes axis labels
	 */
	private void refreshLabels() {
		// Called from redraw only after both channels were checked to be non-null, and it picks up
		// a changed transformation in the label.
		getAcop().setYAxisLabel(constructLabel(yChannel, false));
		getAcop().setXAxisLabel(constructLabel(xChannel, true));
	}

	/**
	 * Simple getter
	 * 
	 * @return the listener used for channel data changes
	 */
	private PropertyChangeListener getVisibleDataListener() {
		if (visibleDataListener == null) {
			// One instance is shared by both channels, so removePropertyChangeListener gets the
			// same object that was added.
			visibleDataListener = e -> redraw();
		}
		return visibleDataListener;
	}

	@Override
	protected boolean canAutoScale() {
		if (handle < 0) {
			return false;
		}
		return true;
	}

	@Override
	public AcopGraphParameters[] exportParameters() {
		// Either entry may be null if that axis has no channel yet.
		return Utilities.convertToParameters(new Channel[] { getXChannel(), getYChannel() }, AcopDisplayMode.Dots);
	}

	/**
	 * Restores each axis range to its channel's min and max and leaves an axis without a channel
	 * unchanged.
	 */
	public void defaultScale() {
		if (xChannel != null) {
			setXRange(xChannel.getMin(), xChannel.getMax());
		}
		if (yChannel != null) {
			setYRange(yChannel.getMin(), yChannel.getMax());
		}
	}
}
