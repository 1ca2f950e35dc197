/*
 * Plots one TrendChannel against another as dots, each point pairing both channels' values at the
 * same moment. Both channels notify a shared listener on "visibleData", and drawCorrelation then
 * merges their timestamps, interpolates each channel at every merged stamp and draws or refreshes
 * one curve by handle. A change in point count clears the chart so the curve is drawn anew instead
 * of refreshed. Setting either channel to null clears the chart.
 */
package de.pellerio.tine.apps.common.beans;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.Channel;
import de.pellerio.tine.apps.common.TrendChannel;
import de.pellerio.tine.apps.common.Utilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;

public class CorrelationChartBean extends AbstractChartBean
{
	private static final long					serialVersionUID	= 1L;
	private VisibleDataListener				visibleDataListener;
	private TrendChannel							xChannel;
	private TrendChannel							yChannel;
	/**
	 * Acop handle of the dot curve; -1 means none is drawn.
	 */
	private int												handle				= -1;
	/**
	 * Point count of the last draw; -1 initially, so the first draw always resets the chart.
	 */
	private int												dataLength			= -1;

	private class VisibleDataListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (evt.getPropertyName().equals("visibleData"))
				drawCorrelation();
		}
	}

	public CorrelationChartBean()
	{
		getAcop().setDisplayMode(AcopDisplayMode.Dots.ordinal());
	}

	private void drawCorrelation()
	{
		if ((this.xChannel == null) || (this.yChannel == null))
			return;

		// As interpolateData reads it, row 0 holds timestamps and row 1 the matching values.
		double[][] xData = this.xChannel.getScaledVisibleData();
		double[][] yData = this.yChannel.getScaledVisibleData();

		long[] timestamps = sortTimestamps(xData[0], yData[0]);
		int length = timestamps.length;
		double[] x = new double[length];
		double[] y = new double[length];

		for (int i = 0; i < x.length; i++)
		{
			x[i] = interpolateData(xData, timestamps[i]);
			y[i] = interpolateData(yData, timestamps[i]);
		}

		// A new point count resets the handle, so the draw branch runs instead of refreshScreen.
		if (this.dataLength != length)
			resetChart();

		this.dataLength = length;

		synchronized (getAcop())
		{
			if (this.handle < 0)
			{
				if (debug)
					System.out.println(">>> ChartDebug >>> draw(y,x)");
				this.handle = getAcop().draw(y, x);
			}
			else
				getAcop().refreshScreen(y, this.handle, x);

			if (isXAutoScale() || isYAutoScale())
				autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
		}
	}

	private void resetChart()
	{
		this.handle = -1;
		getAcop().clearScreen();
	}

	/**
	 * Merges both stamp rows, truncates each to a long, drops duplicates and sorts ascending.
	 * [3.0, 1.5] and [1.2, 5.0] give 1, 3, 5, because 1.5 and 1.2 both become 1. The contains
	 * check makes the cost quadratic in the number of stamps.
	 */
	private long[] sortTimestamps(double[] stamps1, double[] stamps2)
	{
		double[] stamps = new double[stamps1.length + stamps2.length];
		System.arraycopy(stamps1, 0, stamps, 0, stamps1.length);
		System.arraycopy(stamps2, 0, stamps, stamps1.length, stamps2.length);

		ArrayList<Long> timestamps = new ArrayList<Long>(0);
		for (int i = 0; i < stamps.length; i++)
		{
			long stamp = (long) stamps[i];
			if (!timestamps.contains(stamp))
				timestamps.add(stamp);
		}
		Collections.sort(timestamps);
		long[] sortedTimestamps = new long[timestamps.size()];
		for (int i = 0; i < sortedTimestamps.length; i++)
			sortedTimestamps[i] = timestamps.get(i);
		return sortedTimestamps;
	}

	/**
	 * Needs row 0 in ascending order. Returns the only value for one sample and NaN for none.
	 * Before the first or after the last stamp it extrapolates along the first or last two
	 * samples; inside, it interpolates between the enclosing pair. Stamps 10 and 20 with values 1
	 * and 3 give k = 0.2, so 15 yields 2 and 25 yields 4.
	 */
	private double interpolateData(double[][] data, double timestamp)
	{
		int n = data[0].length;
		double k;
		if (n == 1)
			return data[1][0];
		if (n == 0)
			return Double. NaN;
		if (timestamp == data[0][0])
			return data[1][0];
		if (timestamp < data[0][0])
		{
			k = (data[1][1] - data[1][0]) / (data[0][1] - data[0][0]);
			return k * (timestamp - data[0][0]) + data[1][0];
		}
		if (timestamp == data[0][n - 1])
			return data[1][n - 1];
		if (timestamp > data[0][n - 1])
		{
			k = (data[1][n - 1] - data[1][n - 2]) / (data[0][n - 1] - data[0][n - 2]);
			return k * (timestamp - data[0][n - 1]) + data[1][n - 1];
		}
		for (int i = 0; i < n - 1; i++)
		{
			if ((data[0][i] > timestamp) || (data[0][i + 1] < timestamp))
				continue;
			k = (data[1][i + 1] - data[1][i]) / (data[0][i + 1] - data[0][i]);
			return k * (timestamp - data[0][i]) + data[1][i];
		}
		return Double. NaN;
	}

	public TrendChannel getXChannel()
	{
		return this.xChannel;
	}

	public TrendChannel getYChannel()
	{
		return this.yChannel;
	}

	/**
	 * An equal channel is ignored. null detaches the old channel and clears the chart without
	 * firing a change event.
	 */
	public void setXChannel(TrendChannel channel)
	{
		if ((channel != null) && ((Object) channel).equals(this.xChannel))
			return;

		TrendChannel oldChannel = this.xChannel;
		if (this.xChannel != null)
			this.xChannel.removePropertyChangeListener(getVisibleDataListener());
		this.xChannel = channel;
		if (channel == null)
		{
			resetChart();
			return;
		}
		this.xChannel.addPropertyChangeListener(getVisibleDataListener());
		drawCorrelation();
		firePropertyChange("xChannel", oldChannel, this.xChannel);
	}

	/**
	 * Same as setXChannel, for the Y axis.
	 */
	public void setYChannel(TrendChannel channel)
	{
		if ((channel != null) && ((Object) channel).equals(this.yChannel))
			return;

		TrendChannel oldChannel = this.yChannel;
		if (this.yChannel != null)
			this.yChannel.removePropertyChangeListener(getVisibleDataListener());
		this.yChannel = channel;
		if (channel == null)
		{
			resetChart();
			return;
		}
		this.yChannel.addPropertyChangeListener(getVisibleDataListener());
		drawCorrelation();
		firePropertyChange("yChannel", oldChannel, this.yChannel);
	}

	private VisibleDataListener getVisibleDataListener()
	{
		if (this.visibleDataListener == null)
			this.visibleDataListener = new VisibleDataListener();
		return this.visibleDataListener;
	}

	/**
	 * Raw mouse coordinates, unrounded.
	 */
	@Override
	protected String extractTooltipText(AcopEvent evt)
	{
		return new StringBuilder("(").append(evt.getMousePositionX()).append(", ").append(evt.getMousePositionY())
				.append(")").toString();
	}

	@Override
	protected boolean canAutoScale()
	{
		if (this.handle < 0)
			return false;
		return true;
	}

	/**
	 * Exports both channels, drawn as dots.
	 */
	public AcopGraphParameters[] exportParameters()
	{
		return Utilities.convertToParameters(new Channel[] {getXChannel(), getYChannel()}, AcopDisplayMode.Dots);
	}
}
