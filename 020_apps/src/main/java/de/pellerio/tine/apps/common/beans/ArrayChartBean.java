/*
 * Shows the array of one ArrayChannel as a histogram on the inherited Acop chart, with optional
 * reference and peak-hold curves overlaid as bar lines. setChannel subscribes a private listener
 * to the channel, and its property changes route to drawArrayData, drawReferenceData or
 * drawPeakData. Each curve keeps an Acop handle: -1 means the next redraw creates it with draw,
 * and any other value means refreshScreen updates it. Each draw method locks the Acop object so
 * its style settings and the draw that follows run as one step. Passing a channel to setChannel
 * clears the screen and resets all handles before a full redraw.
 */
package de.pellerio.tine.apps.common.beans;

import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopDrawStyleEnum;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.ArrayChannel;
import de.pellerio.tine.apps.common.Channel;
import de.pellerio.tine.apps.common.Utilities;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ArrayChartBean extends AbstractChartBean
{
	private static final long						serialVersionUID	= 1L;

	/**
	 * Created once by getChannelListener, so the instance added to a channel is the same one
	 * removed from it later.
	 */
	private ArrayChannelListener				channelListener;
	private ArrayChannel								channel;
	/**
	 * drawReferenceData and drawPeakData return at once while their flag is off;
	 * substractReference makes drawArrayData plot value minus reference.
	 */
	private boolean											displayPeakHold;
	private boolean											displayReference;
	private boolean											substractReference;

	/**
	 * Curve handles returned by Acop draw; -1 means the curve is not on the chart and must be
	 * drawn anew.
	 */
	private int													dataHandle			= -1;
	private int													referenceHandle	= -1;
	private int													peakHandle					= -1;

	/**
	 * Histogram index of the last mouse press, passed on by exportParameters.
	 */
	private int													lastClickedIndex	= 0;


	/**
	 * A devicesArray change triggers the same redraw as new data; other property names are
	 * ignored.
	 */
	private class ArrayChannelListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			String property = evt.getPropertyName();
			if (property.equals("arrayData"))
				drawArrayData();
			else if (property.equals("referenceValues"))
				drawReferenceData();
			else if (property.equals("peakData"))
				drawPeakData();
			else if (property.equals("devicesArray"))
				drawArrayData();
		}
	}

	public ArrayChartBean()
	{
		// Re-attach the channel on resize so the bin width is recalculated
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				// The null step is needed because setChannel returns early for the channel it
				// already holds; it clears the chart and handles so the full redraw, including
				// calculateBinWidth at the new size, runs again.
				ArrayChannel previous = getChannel();
				setChannel(null);
				setChannel(previous);
			}

		});
		getAcop().addAcopListener(new AcopAdapter()
		{
			@Override
			public void acopMousePressed(AcopEvent pressed)
			{
				// Kept for exportParameters.
				lastClickedIndex = pressed.getHistoIndex();
			}
		});
		getAcop().setTagging(true);
	}

	/**
	 * Tags one bin of the data curve in tagColor, and does nothing for a negative index or before
	 * the data curve exists. The colour is set first; isTagged is then called with -1, and only if
	 * that returns false again with 1, so a bin already tagged is left as is.
	 */
	public void tag(int index, Color tagColor)
	{
		if ((dataHandle < 0) || index < 0)
			return;
		if (debug)
		{
			System.out.println(new StringBuilder(">>> ChartDebug >>> setTagColor: ").append(tagColor));
			System.out.println(new StringBuilder(">>> ChartDebug >>> tag: index:").append(index));
		}
		getAcop().setTagColor(tagColor);
		if (getAcop().isTagged(index, -1, dataHandle))
			return;
		getAcop().isTagged(index, 1, dataHandle);
	}

	public void unTag(int index)
	{
		if ((dataHandle < 0) || index < 0)
			return;
		if (debug)
			System.out.println(new StringBuilder(">>> ChartDebug >>> remove tag: index:").append(index));
		// isTagged is called with 0 only when the call with -1 returns true.
		if (getAcop().isTagged(index, -1, dataHandle))
			getAcop().isTagged(index, 0, dataHandle);
	}

	private ArrayChannelListener getChannelListener()
	{
		if (this.channelListener == null)
			this.channelListener = new ArrayChannelListener();
		return this.channelListener;
	}

	/**
	 * Draws the histogram on the first call after a reset and refreshes it afterwards. The bin
	 * width is recomputed from the current component size on every call.
	 */
	private void drawArrayData()
	{
		if (getChannel() == null)
			return;
		synchronized (getAcop())
		{
			if (debug)
			{
				System.out.println(">>> ChartDebug >>> setForeground: RED");
				System.out.println(">>> ChartDebug >>> setDrawStyle: PS_SOLID");
				System.out.println(">>> ChartDebug >>> setDisplayMode: SimpleHistogram");
			}
			getAcop().setForeground(new Color(255, 100, 100));
			getAcop().setDrawStyle(AcopDrawStyleEnum.PS_SOLID.ordinal());
			getAcop().setDisplayMode(AcopDisplayMode.SimpleHistogram.ordinal());
			double[] data = getChannel().getArrayData();
			if (data != null) // => Set bin width
			{
				int width = calculateBinWidth(data.length);
				if (debug)
					System.out.println(new StringBuilder(">>> ChartDebug >>> setDrawWidth: ").append(width));
				getAcop().setDrawWidth(width);
			}
			if (dataHandle < 0)
			{
				String[] names = getChannel().getDevicesArray();
				// Device names label the bins only when they match the data one to one; for
				// example 10 names for 12 values are dropped and the bins stay unlabelled.
				if (names != null && data != null && names.length != data.length)
					names = (String[]) null;
				// The reference array must be non-null and at least as long as the data. The
				// subtraction writes into the array returned by getArrayData.
				if (substractReference && data != null)
				{
					double[] reference = getChannel().getArrayReferenceValues();
					for (int i = 0; i < data.length; i++)
						data[i] -= reference[i];

					if (debug)
						System.out.println(">>> ChartDebug >>> draw: value-reference");
					dataHandle = getAcop().draw(data, null, null, names, 0, 0);
				}
				else
				{
					if (debug)
						System.out.println(">>> ChartDebug >>> draw: value");
					dataHandle = getAcop().draw(data, null, null, names, 0, 0);
				}
			}
			else if (substractReference && data != null)
			{
				double[] reference = getChannel().getArrayReferenceValues();
				for (int i = 0; i < data.length; i++)
					data[i] -= reference[i];

				if (debug)
					System.out.println(">>> ChartDebug >>> refreshScreen: value-reference");
				getAcop().refreshScreen(data, dataHandle);
			}
			else
			{
				if (debug)
					System.out.println(">>> ChartDebug >>> refreshScreen: value");
				getAcop().refreshScreen(data, dataHandle);
			}

			// The autoScale override drops the X flags, so only Y is rescaled.
			if (isXAutoScale() || isYAutoScale())
				autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
		}
	}

	/**
	 * Overlays the reference values as a blue solid bar line, only while displayReference is set.
	 */
	private void drawReferenceData()
	{
		if (!displayReference || getChannel() == null)
			return;

		synchronized (getAcop())
		{
			if (debug)
			{
				System.out.println(">>> ChartDebug >>> setForeground: BLUE");
				System.out.println(">>> ChartDebug >>> setDrawStyle: PS_SOLID");
				System.out.println(">>> ChartDebug >>> setDisplayMode: BarLine");
				System.out.println(">>> ChartDebug >>> setDrawWidth: 1");
			}
			getAcop().setForeground(Color.BLUE);
			getAcop().setDrawStyle(AcopDrawStyleEnum.PS_SOLID.ordinal());
			getAcop().setDisplayMode(AcopDisplayMode.BarLine.ordinal());
			getAcop().setDrawWidth(1);
			double[] a = getChannel().getArrayReferenceValues();
			double[] xdata = (double[]) null;
			// Point i is placed at i - 0.5; for three values the x positions are -0.5, 0.5 and
			// 1.5. With no reference values xdata stays null.
			if (a != null) // => calculate shifted xData
			{
				xdata = new double[a.length];
				for (int i = 0; i < xdata.length; i++)
					xdata[i] = i - 0.5;
			}
			if (referenceHandle < 0)
			{
				if (debug)
					System.out.println(">>> ChartDebug >>> draw reference");
				referenceHandle = getAcop().draw(a, xdata, null, null, 0, 0);
			}
			else
			{
				if (debug)
					System.out.println(">>> ChartDebug >>> refresh reference");
				getAcop().refreshScreen(a, referenceHandle);
			}

			if (isXAutoScale() || isYAutoScale())
				autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
		}
	}

	/**
	 * Same scheme as drawReferenceData, but for getPeakData in green dashes and gated by
	 * displayPeakHold.
	 */
	private void drawPeakData()
	{
		if (!displayPeakHold || getChannel() == null)
			return;

		synchronized (getAcop())
		{
			if (debug)
			{
				System.out.println(">>> ChartDebug >>> setForeground: GREEN");
				System.out.println(">>> ChartDebug >>> setDrawStyle: PS_DASH");
				System.out.println(">>> ChartDebug >>> setDisplayMode: BarLine");
				System.out.println(">>> ChartDebug >>> setDrawWidth: 1");
			}
			getAcop().setForeground(Color.GREEN);
			getAcop().setDrawStyle(AcopDrawStyleEnum.PS_DASH.ordinal());
			getAcop().setDisplayMode(AcopDisplayMode.BarLine.ordinal());
			getAcop().setDrawWidth(1);
			double[] a = getChannel().getPeakData();

			double[] xdata = (double[]) null;
			if (a != null) // => calculate shifted xData
			{
				xdata = new double[a.length];
				for (int i = 0; i < xdata.length; i++)
					xdata[i] = i - 0.5;
			}
			if (peakHandle < 0)
			{
				if (debug)
					System.out.println(">>> ChartDebug >>> draw peak");
				peakHandle = getAcop().draw(a, xdata, null, null, 0, 0);
			}
			else
			{
				if (debug)
					System.out.println(">>> ChartDebug >>> refresh peak");
				getAcop().refreshScreen(a, peakHandle);
			}

			if (isXAutoScale() || isYAutoScale())
				autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
		}
	}

	public ArrayChannel getChannel()
	{
		return this.channel;
	}

	public boolean isDisplayPeakHold()
	{
		return displayPeakHold;
	}

	public boolean isDisplayReference()
	{
		return displayReference;
	}

	public boolean isSubstractReference()
	{
		return substractReference;
	}

	/**
	 * Returns early only for a non-null channel equal to the current one, so passing null always
	 * clears the chart. The old listener is removed and all handles reset before the new channel
	 * is stored.
	 */
	public void setChannel(ArrayChannel newChannel)
	{
		if ((newChannel != null) && newChannel.equals(this.channel))
			return;

		ArrayChannel oldChannel = this.channel;
		if (oldChannel != null)
			oldChannel.removePropertyChangeListener(getChannelListener());

		getAcop().clearScreen();
		dataHandle = -1;
		referenceHandle = -1;
		this.peakHandle = -1;

		this.channel = newChannel;

		if (this.channel != null)
		{
			this.channel.addPropertyChangeListener(getChannelListener());

			// The X range runs from 0 to the number of device names, or to the data length when
			// there are none. The Y range is taken from the channel limits only while Y autoscale
			// is off.
			setXRangeMin(0.0D);
			if (this.channel.getDevicesArray() != null)
				setXRangeMax(this.channel.getDevicesArray().length);
			else if (this.channel.getArrayData() != null)
				setXRangeMax(this.channel.getArrayData().length);
			if (!isYAutoScale())
			{
				setYRangeMax(this.channel.getMax());
				setYRangeMin(this.channel.getMin());
			}
			setTitle(this.channel.getFullName());
			drawArrayData();
			if (isDisplayReference())
				drawReferenceData();
			if (isDisplayPeakHold())
				drawPeakData();
		}
		else
			setTitle("");
		firePropertyChange("channel", oldChannel, this.channel);
	}

	/**
	 * Turning peak hold on draws at once; turning it off removes only the peak curve and resets
	 * its handle, so turning it on again draws a new curve. The early return guarantees a real
	 * change, so the old value is the negation of the new.
	 */
	public void setDisplayPeakHold(boolean display)
	{
		if (display == this.displayPeakHold)
			return;
		this.displayPeakHold = display;
		if (display)
			drawPeakData();
		else
		{
			if (debug)
				System.out.println(">>> ChartDebug >>> clearScreen");
			getAcop().clearScreen(this.peakHandle);
			peakHandle = -1;
		}
		firePropertyChange("displayPeakHold", !this.displayPeakHold, this.displayPeakHold);
	}

	/**
	 * Same as setDisplayPeakHold, for the reference curve.
	 */
	public void setDisplayReference(boolean display)
	{
		if (display == this.displayReference)
			return;
		this.displayReference = display;
		if (display)
			drawReferenceData();
		else
		{
			if (debug)
				System.out.println(">>> ChartDebug >>> clearScreen");
			getAcop().clearScreen(this.referenceHandle);
			referenceHandle = -1;
		}
		firePropertyChange("displayReference", !this.displayReference, this.displayReference);
	}

	/**
	 * Only the data curve is redrawn, with or without the reference subtracted.
	 */
	public void setSubstractReference(boolean substract)
	{
		if (substract == this.substractReference)
			return;
		this.substractReference = substract;
		drawArrayData();
		firePropertyChange("substractReference", !this.substractReference, this.substractReference);
	}

	@Override
	protected Channel getChannelFromAcop()
	{
		return this.channel;
	}

	/**
	 * Builds "(label, y)", where label is the device name at the hovered index when the names
	 * cover it, otherwise the index. Y is rounded to three decimals: 1.23456 gives (int)(1234.56 +
	 * 0.5) = 1235, shown as 1.235.
	 */
	@Override
	protected String extractTooltipText(AcopEvent evt)
	{
		String text = "(";
		if ((this.channel != null) && (this.channel.getDevicesArray() != null)
				&& (this.channel.getDevicesArray().length > evt.getHistoIndex()))
			text = new StringBuilder(String.valueOf(text))
					.append(this.channel.getDevicesArray()[evt.getHistoIndex()]).toString();
		else
			text = new StringBuilder(String.valueOf(text)).append(evt.getHistoIndex()).toString();

		return new StringBuilder(String.valueOf(text)).append(", ")
				.append((int) (evt.getMousePositionY() * 1000.0D + 0.5D) / 1000.0D).append(")").toString();
	}

	/**
	 * X is never autoscaled, so the 0-to-bin-count range from setChannel stays fixed.
	 */
	@Override
	protected void autoScale(boolean xmx, boolean xmn, boolean ymx, boolean ymn)
	{
		super.autoScale(false, false, ymx, ymn);
	}

	/**
	 * Autoscaling waits until the histogram curve exists.
	 */
	@Override
	protected boolean canAutoScale()
	{
		if (this.dataHandle >= 0)
			return true;
		return false;
	}

	/**
	 * Uses 90% of the Acop width minus the frame borders and offsets, split evenly across bins,
	 * with one pixel left as a gap. Width 500, frame width 5, left offset 40, right offset 10: 450
	 * - 60 = 390; 390 / 20 bins = 19, giving 18. The result is never below 1, including for zero
	 * bins or no space.
	 */
	private int calculateBinWidth(int numberOfBins)
	{
		int space = (int) (0.9D * getAcop().getWidth());

		space -= 2 * getAcop().getFrameWidth() + getAcop().getFrameLeftOffset() + getAcop().getFrameRightOffset();

		if ((numberOfBins == 0) || (space <= 0))
			return 1;
		int width = space / numberOfBins;
		if (width > 1)
			return width - 1;
		return 1;
	}

	/**
	 * One parameter set, built from the channel and the last clicked bin.
	 */
	public AcopGraphParameters[] exportParameters()
	{
		return new AcopGraphParameters[] { Utilities.convertToParameters(getChannel(), lastClickedIndex) };
	}
}
