/*
 * Shows an ArrayChannel as a histogram, with an optional blue reference line, an optional green
 * dashed peak-hold line, and optional subtraction of the reference from the data. setChannel
 * registers one property-change listener on the channel, and channel events route to
 * drawArrayData, drawReferenceData or drawPeakData. Each draw method runs on the Swing event
 * thread, directly or through invokeLater, and holds the lock on the Acop display. A handle of -1
 * means that graph is not on screen yet: the first draw creates it and stores its handle, and
 * later draws refresh it in place. Resizing, zooming or changing the channel clears the screen and
 * resets all handles, so the graphs are recreated with a newly computed bin width.
 */
package de.pellerio.tine.apps.common.beans;

import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopDrawStyleEnum;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.SwingUtilities;

public class ArrayChart extends AbstractChart {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Created lazily and reused, so the instance removed from an old channel is the same one that
	 * was added to it.
	 */
	private ArrayChannelListener channelListener;
	private ArrayChannel channel;
	private boolean displayPeakHold;
	private boolean displayReference;
	private boolean substractReference;
	/**
	 * The draw methods read these handles to choose between creating a graph and refreshing one;
	 * resetBins, setChannel and the display setters put them back to -1.
	 */
	private int dataHandle=-1;
	private int referenceHandle=-1;
	private int peakHandle=-1;
	/**
	 * Histogram index of the last mouse press, passed on by exportParameters.
	 */
	private int lastClickedIndex=0;
	/**
	 * The visible x range; zoomXMax - zoomXMin is used as the number of bins when sizing bar
	 * widths.
	 */
	private double zoomXMax=0.0, zoomXMin=0.0;
	/**
	 * A pending request from setChannel(ArrayChannel, Color); drawArrayData applies it once the
	 * data graph exists and then clears it.
	 */
	private boolean tag=false;
	private Color tagColor=null;

	private class ArrayChannelListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			String property = evt.getPropertyName();

			if (property.equals("arrayData")) {
				drawArrayData();
			} else if (property.equals("arrayReferenceValues")) {
				drawReferenceData();
			} else if (property.equals("peakData")) {
				drawPeakData();
			} else if (property.equals("devicesArray")) {
				drawArrayData();
			} else if (property.equals("arrayDataTimestamp")) {
				// Only the title changes here; the data itself arrives as a separate "arrayData"
				// event.
				setTitle(getChannel().getConnectionParameters().getDeviceProperty() + " " + Utilities.formatTime(new Date(getChannel().getArrayDataTimestamp())));
			}
		}
	}

	public ArrayChart() {
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Bar width depends on the component's pixel width, so every graph is rebuilt
				// after a resize.
				resetBins();
			}
		});

		this.getAcop().addAcopListener(new AcopAdapter() {
			@Override
			public void acopMousePressed(AcopEvent pressed) {
				lastClickedIndex = pressed.getHistoIndex();
			}
			@Override
			public void acopMouseZoom(AcopEvent zoom) {
				zoomXMax = zoom.getZoomXMax();
				zoomXMin = zoom.getZoomXMin();
				// Zooming changes how many bins are visible, so the bars are rebuilt at a new
				// width.
				resetBins();
			}
		});

		this.getAcop().setTagging(true);
	}
	
	// at the moment only linear change supported
	@Override
	public void setAxisStyle(AcopGraphStyleEnum scale) {
		// Any style with a logarithmic y axis becomes LinLog, and every other style becomes
		// LinLin.
		if (scale == AcopGraphStyleEnum.LinLog || scale == AcopGraphStyleEnum.LogLog || scale == AcopGraphStyleEnum.TimeLog)
			super.setAxisStyle(AcopGraphStyleEnum.LinLog);
		else
			super.setAxisStyle(AcopGraphStyleEnum.LinLin);
	}

	private void resetBins() {
		synchronized (this.getAcop()) {
			// With no channel there is nothing to redraw, and the screen is left as it is.
			if (channel == null)
				return;

			this.getAcop().clearScreen();
			
			// After clearScreen the old handles are no longer valid, so the next draw must create
			// new graphs.
			dataHandle = -1;
			referenceHandle = -1;
			peakHandle = -1;
			
			drawArrayData();
			if (this.isDisplayReference())
				drawReferenceData();
			if (this.isDisplayPeakHold())
				drawPeakData();
		}
	}
	
	public void tag(int index, Color color) {
		// Nothing is tagged until the data graph has a handle.
		if ((dataHandle < 0) || (index < 0))
			return;
		
		if (debug) System.out.println(">>> ChartDebug >>> setTagColor: " + color);
		if (debug) System.out.println(">>> ChartDebug >>> tag: index:" + index);
		
		final int idx = index;
		final Color c = color;
		
		// The tag colour and tag state are changed later, on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getAcop().setTagColor(c);
				if (getAcop().isTagged(idx,-1,dataHandle)) {
				} else {
					getAcop().isTagged(idx,1,dataHandle);
				}
			}
		});
	}

	public void unTag(int index) {
		if ((dataHandle < 0) || (index < 0))
			return;
		
		if (debug) System.out.println(">>> ChartDebug >>> remove tag: index:" + index);
		
		if (getAcop().isTagged(index,-1,dataHandle)) {
			getAcop().isTagged(index,0,dataHandle);
		}
	}

	private ArrayChannelListener getChannelListener() {
		if (channelListener == null)
			channelListener = new ArrayChannelListener();
		return channelListener;
	}

	/**
	 * Draws the data histogram in light red, either raw or minus the reference, then applies any
	 * pending tag and rescales if auto-scaling is on.
	 */
	private void drawArrayData() {
		Runnable r = new Runnable() {
			public void run() {
				synchronized (getAcop()) {
					if (getChannel() == null)
						return;

					if (debug) System.out.println(">>> ChartDebug >>> setForeground: RED");
					if (debug) System.out.println(">>> ChartDebug >>> setDrawStyle: PS_SOLID");
					if (debug) System.out.println(">>> ChartDebug >>> setDisplayMode: SimpleHistogram");
											
					setTitle(getChannel().getConnectionParameters().getDeviceProperty() + ": " + Utilities.formatTime(new Date(getChannel().getArrayDataTimestamp())));
					getAcop().setForeground(new Color(255, 100, 100));
					getAcop().setDrawStyle(AcopDrawStyleEnum.PS_SOLID.ordinal());
					getAcop().setDisplayMode(AcopDisplayMode.SimpleHistogram.ordinal());
					
					double[] data = getChannel().getArrayData();
					if (data != null) {
						// Example: with the zoom set to 0..100, 100 bins share the available
						// width.
						int width = calculateBinWidth((int) (zoomXMax - zoomXMin));
						if (debug) System.out.println(">>> ChartDebug >>> setDrawWidth: " + width);
						getAcop().setDrawWidth(width);
					} else
						data = new double[0];

					if (dataHandle < 0) {
						String said[] = getChannel().getDevicesArray();
						if (said != null) {
							// Device names label the bins only when there is exactly one name per
							// value; otherwise no labels are passed.
							if (said.length != data.length)
								said = null;
						}
						
						// A missing reference, or one shorter than the data, counts as all zeros,
						// so the subtraction leaves the data unchanged.
						if (substractReference) {
							double[] reference = getChannel().getArrayReferenceValues();
							if ((reference == null) || (reference.length < data.length))
								reference = new double[data.length];
							double[] value = new double[data.length];
							for (int i = 0; i < data.length; i++) {
								value[i] = data[i] - reference[i];
							}
							if (debug) System.out.println(">>> ChartDebug >>> draw: value-reference");
							dataHandle = getAcop().draw(value, null, null, said, 0, 0);
						} else {
							if (debug) System.out.println(">>> ChartDebug >>> draw: value");
							dataHandle = getAcop().draw(data, null, null, said, 0, 0);
						}
					} else {
						// The graph already exists, so only its values are replaced. The
						// subtraction rule is the same as in the first-draw branch above.
						if (substractReference) {
							double[] reference = getChannel().getArrayReferenceValues();
							if ((reference == null) || (reference.length < data.length))
								reference = new double[data.length];
							double[] value = new double[data.length];
							for (int i = 0; i < data.length; i++) {
								value[i] = data[i] - reference[i];
							}
							if (debug) System.out.println(">>> ChartDebug >>> refreshScreen: value-reference");
							getAcop().refreshScreen(value, dataHandle);
						} else {
							if (debug) System.out.println(">>> ChartDebug >>> refreshScreen: value");
							getAcop().refreshScreen(data, dataHandle);
						}
					}
					
					if ((tag == true) && (dataHandle >= 0)) {
						// The tag goes on the bin given by the channel's history index.
						int index = getChannel().getHistoryParameters().getHistoryIndex();
						tag(index, tagColor);
						tag = false;
					}
					
					if ((isXAutoScale()) || (isYAutoScale()))
						autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
				}		
			}
		};
		
		// if event dispatcher thread execute directly
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		}
		else {
			SwingUtilities.invokeLater(r);
		}
	}

	private void drawReferenceData() {
		// Reference events still arrive while the overlay is hidden; they are ignored here.
		if (!displayReference)
			return;
		
		Runnable r = new Runnable() { // start a runnable to avoid to swing thread conflicts
			public void run() {
				synchronized (getAcop()) { // only access it once at the same time
					if (getChannel() == null)
						return;
					
					if (debug) System.out.println(">>> ChartDebug >>> setForeground: BLUE");
					if (debug) System.out.println(">>> ChartDebug >>> setDrawStyle: PS_SOLID");
					if (debug) System.out.println(">>> ChartDebug >>> setDisplayMode: BarLine");
					if (debug) System.out.println(">>> ChartDebug >>> setDrawWidth: 1");
					
					getAcop().setForeground(Color.BLUE);
					getAcop().setDrawStyle(AcopDrawStyleEnum.PS_SOLID.ordinal());
					getAcop().setDisplayMode(AcopDisplayMode.BarLine.ordinal());
					getAcop().setDrawWidth(1);

					double[] data = getChannel().getArrayReferenceValues();
					double[] xdata = null;
					if (data != null) {
						xdata = new double[data.length];
						for (int i = 0; i < xdata.length; i++) {
							// Each point sits half a unit left of its index; for example, element
							// 3 is drawn at x = 2.5.
							xdata[i] = i - 0.5;
						}
					}

					if (referenceHandle < 0) {
						if (debug) System.out.println(">>> ChartDebug >>> draw reference");
						referenceHandle = getAcop().draw(data, xdata, null, null, 0, 0);
					} else {
						if (debug) System.out.println(">>> ChartDebug >>> refresh reference");
						getAcop().refreshScreen(data, referenceHandle);
					}
					if ((isXAutoScale()) || (isYAutoScale()))
						autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
				}
			}
		};

		// if event dispatcher thread execute directly
		if (SwingUtilities.isEventDispatchThread()) {
	            r.run();
		}
	        // run in SWING content from outside of SWING thread
		else {
	            SwingUtilities.invokeLater(r);
		}
	}

	private void drawPeakData() {
		// Peak-hold events are ignored while the overlay is hidden.
		if (!displayPeakHold)
			return;
		
		Runnable r = new Runnable() { // start a runnable to avoid to swing thread conflicts
			public void run() {
				synchronized (getAcop()) { // only access it once at the same time
					if (getChannel() == null)
						return;

					if (debug) System.out.println(">>> ChartDebug >>> setForeground: GREEN");
					if (debug) System.out.println(">>> ChartDebug >>> setDrawStyle: PS_DASH");
					if (debug) System.out.println(">>> ChartDebug >>> setDisplayMode: BarLine");
					if (debug) System.out.println(">>> ChartDebug >>> setDrawWidth: 1");

					getAcop().setForeground(Color.GREEN);
					getAcop().setDrawStyle(AcopDrawStyleEnum.PS_DASH.ordinal());
					getAcop().setDisplayMode(AcopDisplayMode.BarLine.ordinal());
					getAcop().setDrawWidth(1);

					double[] data = getChannel().getPeakData();
					double[] xdata = null;
					if (data != null) {
						xdata = new double[data.length];
						for (int i = 0; i < xdata.length; i++) {
							xdata[i] = i - 0.5;
						}
					}

					if (peakHandle < 0) {
						if (debug) System.out.println(">>> ChartDebug >>> draw peak");
						peakHandle = getAcop().draw(data, xdata, null, null, 0, 0);
					} else {
						if (debug) System.out.println(">>> ChartDebug >>> refresh peak");
						getAcop().refreshScreen(data, peakHandle);
					}
					if ((isXAutoScale()) || (isYAutoScale()))
						autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
				}
			}
		};
		
		// if event dispatcher thread execute directly
		if (SwingUtilities.isEventDispatchThread()) {
	            r.run();
		}
	        // run in SWING content from outside of SWING thread
		else {
	            SwingUtilities.invokeLater(r);
		}
	}

	public ArrayChannel getChannel() {
		return channel;
	}

	public boolean isDisplayPeakHold() {
		return displayPeakHold;
	}

	public boolean isDisplayReference() {
		return displayReference;
	}

	public boolean isSubstractReference() {
		return substractReference;
	}
	
	/**
	 * A non-null channel also requests that the current history index be tagged in tagColor on the
	 * first data draw.
	 */
	public void setChannel(ArrayChannel newChannel, Color tagColor) {
		if (newChannel != null) {
			this.tag = true;
			this.tagColor = tagColor;
		} else
			this.tag = false;
		setChannel(newChannel);
	}	

	public void setChannel(ArrayChannel newChannel) {
		// Setting an equal channel does nothing; null always goes through and empties the chart.
		if (newChannel != null)
			if (newChannel.equals(channel))
				return;

		// releasing old data
		ArrayChannel oldChannel = channel;
		if (oldChannel != null) {
			// Removes the listener and clears the tag on each bin index of the old channel's
			// devices before the chart is switched.
			oldChannel.removePropertyChangeListener(getChannelListener());
			if (oldChannel.getDevicesArray() != null) {
				for (int i=0; i<oldChannel.getDevicesArray().length; i++) unTag(i);
			}
		}

		synchronized (getAcop()) {
			getAcop().clearScreen();

			dataHandle = -1;
			referenceHandle = -1;
			peakHandle = -1;
			
			channel = newChannel;
			
			if (channel != null) {
				channel.addPropertyChangeListener(getChannelListener());
				
				setXRangeMin(0.0);
				// The x range counts the device names if there are any, else the data values; for
				// example, 64 devices give 0..64.
				if (channel.getDevicesArray() != null) {
					setXRangeMax(channel.getDevicesArray().length);
				} else {
					setXRangeMax(channel.getArrayData().length);
				}

				// The zoom goes back to the full range, so the bin width is computed over every
				// bin.
				zoomXMax = getXRangeMax();
				zoomXMin = 0.0;

				// A fixed y range is taken from the channel only when y auto-scaling is off.
				if (!this.isYAutoScale()) {
					setYRangeMax(channel.getMax());
					setYRangeMin(channel.getMin());
				}
				
				setTitle(channel.getConnectionParameters().getDeviceProperty() + " " + Utilities.formatTime(new Date(channel.getArrayDataTimestamp())));

				drawArrayData();
				if (this.isDisplayReference())
					drawReferenceData();
				if (this.isDisplayPeakHold())
					drawPeakData();
			} else {
				setTitle("");
				this.tag = false;
			}
		} // synchronized
		// Listeners are told of the change after the lock on the display is released.
		firePropertyChange("channel", oldChannel, channel);
	}

	public void setDisplayPeakHold(boolean display) {
		if (display == displayPeakHold)
			return;

		this.displayPeakHold = display;
		if (display)
			drawPeakData();
		else {
			if (debug) System.out.println(">>> ChartDebug >>> clearScreen");
			// Only the peak graph is removed; the data and reference graphs stay on screen.
			getAcop().clearScreen(peakHandle);
			peakHandle = -1;
		}
		// The setting has just changed, so the old value is the negation of the new one.
		firePropertyChange("displayPeakHold", !displayPeakHold, displayPeakHold);
	}

	public void setDisplayReference(boolean display) {
		if (display == displayReference)
			return;

		this.displayReference = display;
		if (display)
			drawReferenceData();
		else {
			if (debug) System.out.println(">>> ChartDebug >>> clearScreen");
			getAcop().clearScreen(referenceHandle);
			referenceHandle = -1;
		}
		firePropertyChange("displayReference", !displayReference, displayReference);
	}

	public void setSubstractReference(boolean substract) {
		if (substract == substractReference)
			return;
		substractReference = substract;
		// Redraws the existing data graph with or without the reference subtracted.
		drawArrayData();
		firePropertyChange("substractReference", !substractReference, substractReference);
	}

	@Override
	protected Channel getChannelFromAcop() {
		return channel;
	}

	@Override
	protected String extractTooltipText(AcopEvent evt) {
		// Builds "(label, value)". The label is the bin's device name if there is one, else the
		// bin index; the value is the bin's data value if there is one, else the mouse y position.
		StringBuilder sb = new StringBuilder();
		sb.append('(');

		// append device name
		if (channel != null && channel.getDevicesArray() != null
				&& channel.getDevicesArray().length > evt.getHistoIndex()) {
			sb.append(channel.getDevicesArray()[evt.getHistoIndex()]);
		}
		else {
			sb.append(evt.getHistoIndex());
		}

		// append value of the bin, or the mouse y position otherwise
		if (channel != null && channel.getArrayData() != null
				&& channel.getArrayData().length > evt.getHistoIndex()) {
			sb.append(", ");
			sb.append(format(channel.getArrayData()[evt.getHistoIndex()]));
		} else {
			sb.append(", ");
			sb.append(format(evt.getMousePositionY()));
		}

		sb.append(')');

		return sb.toString();
	}

	@Override
	protected void autoScale(boolean xmx, boolean xmn, boolean ymx, boolean ymn) {
		// The x axis is never auto-scaled; only the requested y limits are passed on.
		super.autoScale(false, false, ymx, ymn);
	}
	
	@Override
	protected boolean canAutoScale() {
	    // Auto-scaling waits until the data graph has been drawn.
	    if (dataHandle >= 0) return true;
	    return false;
	}

	/**
	 * Takes 80% of the display width, removes both frame widths and the left and right offsets,
	 * and splits the rest evenly between the bins, leaving a one-pixel gap. Example: width 1000
	 * gives 800; a frame of 10 with offsets 40 and 20 leaves 720; 100 bins give 7, so 6 is
	 * returned. Zero bins, no space left, or a share of 1 or less give 1.
	 */
	private int calculateBinWidth(int numberOfBins) {
		int space = (int) (0.8 * getAcop().getWidth());
    	space -= ((2 * getAcop().getFrameWidth()) + getAcop().getFrameLeftOffset() + getAcop().getFrameRightOffset());

		if (numberOfBins != 0 && space > 0) {
    		int width = space / numberOfBins;
    		if (width > 1)
    			return width - 1;
    	}

    	return 1;
	}

	@Override
	public AcopGraphParameters[] exportParameters() {
		return new AcopGraphParameters[] { Utilities.convertToParameters(getChannel(), lastClickedIndex)};
	}

	public void defaultScale() {
		// With no channel, the y range is left unchanged.
		if (channel!=null) {
			double max = channel.getDefaultMax();
			double min = channel.getDefaultMin();
			setYRange(min,max);
		}
	}

}
