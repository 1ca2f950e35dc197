package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.ColorManager;
import com.cosylab.gui.components.util.RunnerHelper;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopCursorMarkerModeEnum;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.archview.ArchiverChannel;
import de.pellerio.tine.apps.common.util.DnDReceiver;
import de.pellerio.tine.apps.common.TrendChannel;
import de.pellerio.tine.apps.common.Utilities;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Archive/trend chart.
 */
public class TrendChartBean extends AbstractChartBean implements DnDReceiver {
	/**
	 * This field is used for serialization.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Line widths in acop draw units. The selected channel is drawn two units wider, and chubby
	 * mode adds two to both widths.
	 */
	private static final int NORMAL_WIDTH = 1;
	private static final int SELECTED_WIDTH = 3;
	private static final int CHUBBY_NORMAL_WIDTH = 3;
	private static final int CHUBBY_SELECTED_WIDTH = 5;
	
	/**
	 * Up to two decimals with no trailing zeros, e.g. 3.14159 -> "3.14" and 2.0 -> "2".
	 */
	private static final DecimalFormat format = new DecimalFormat("##0.##");

	private ColorManager colorManager;
	
	private final ArrayList<TrendChannel> channels;
	private final HashMap<TrendChannel, TrendChannelListener> channelListeners;
	private TrendChannel selectedChannel;
	
	private boolean chubbyLines;
	private DateSpan dateSpan;
	private long generalMark;
	private long referenceMark;
	
	private boolean printText;
	
	private boolean automaticColorChoosing;
	
	private boolean liveMode;
	private boolean useCursorLock;
	
	private class TrendChannelListener implements PropertyChangeListener {
		private TrendChannel channel;
		private int handle;
		private int dataLength;
		
		public TrendChannelListener(TrendChannel channel) {
			this.channel = channel;
			
			this.handle = -1;
			this.dataLength = -1;
		}
		
		public void propertyChange(PropertyChangeEvent evt) {
			String property = evt.getPropertyName();

			if (property.equals("visibleData")) {
				if (!drawData()) {
					//if data length is different, repaint everything
					redrawAllPlots();
				}
			}
		}

		/**
		 * Redraws or refreshes this channel's plot. It returns false only when the sample count
		 * changed since the last plot. In that case its old plot is cleared and the handle reset,
		 * and the caller must redraw every channel. It holds the acop lock so that the colour, the
		 * width and the draw for one channel are not mixed with another's.
		 */
		protected boolean drawData() {
			synchronized(getAcop()) {
				double[][] visibleData = channel.getVisibleData();
				
				if (dataLength<0) {
					dataLength = visibleData[0].length;
				}
				else {
					//our data is different than so far plotted we should remove ourselves from the graph.
					//the caller should register a callback in order to repaint the chart
					if (visibleData[0].length != dataLength) {
						getAcop().clearScreen(handle);
						handle = -1;
						dataLength = visibleData[0].length;
						return false;
					}
				}
				// Foreground and draw width are shared acop state, so the colour is set on every
				// draw. Callers set the width beforehand.
				getAcop().setForeground(channel.getColor());

				if (handle < 0) {
					if (debug && visibleData!=null && visibleData[0].length>0) {
						long x0 = Utilities.toUTC(visibleData[0][0]);
						long x1 = Utilities.toUTC(visibleData[0][visibleData[0].length-1]);
						System.out.println(">>> ChartDebug >>> draw(y,x); Channel="+channel.getFullName()+", from: "+new Date(x0)+" to: "+new Date(x1));
					}
					// The handle returned here is what later refreshScreen and clearScreen calls
					// refer to. Arguments go y first, then x.
					handle = getAcop().draw(visibleData[1], visibleData[0]);
				}
				else {
					if (debug && visibleData!=null && visibleData[0].length>0) {
						long x0 = Utilities.toUTC(visibleData[0][0]);
						long x1 = Utilities.toUTC(visibleData[0][visibleData[0].length-1]);
						System.out.println(">>> ChartDebug >>> refreshScreen(y,x); Channel="+channel.getFullName()+", from: "+new Date(x0)+" to: "+new Date(x1));
					}
					getAcop().refreshScreen(visibleData[1], handle, visibleData[0]);
				}
				if (isXAutoScale() || isYAutoScale()) {
					// Rescales after every draw or refresh, so that new points stay in view while
					// either axis is on autoscale.
					autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
				}
				return true;
			}
		}
		
		protected int getHandle() {
			return handle;
		}
		
		protected void resetHandle() {
			this.handle = -1;
			this.dataLength = -1;
		}
		
		protected Color getColor() {
			return this.channel.getColor();
		}
	}
	
	private class TrendChartListener extends AcopAdapter {
		public void acopMouseClick(AcopEvent click) {
		    if (printText) {
		        String text = valuesOnChannels(click.getMousePositionX());
		        if (debug) {
		        	System.out.println(">>> ChartDebug >>> setForeground: "+Color.BLACK);
		        	System.out.println(">>> ChartDebug >>> printText: "+text);
		        }
		        // Text is printed in black. The next drawData sets the channel colour again.
		        getAcop().setForeground(Color.BLACK);
		        getAcop().printText(text, click.getMousePositionX(), click.getMousePositionY());
		    }
		}
		
		/**
		 * For each channel, picks the sample whose x is nearest the click. On ties the earlier
		 * sample wins, because the comparison is strict. The value is rounded to two decimals,
		 * e.g. 4.236 -> (int)(423.6+0.5)=424 -> 4.24.
		 */
		private String valuesOnChannels(double x) {
			StringBuilder text = new StringBuilder(0);
			synchronized(channels) {
				for (int ch=0; ch<channels.size(); ch++) {
					TrendChannel channel = channels.get(ch);
					double[][] data = channel.getVisibleData();
					if (data[0].length == 0) {
						continue;
					}
					int index = 0;
					double diff = Math.abs(data[0][index] - x);
					for (int i=0; i<data[0].length; i++) {
						if (diff > Math.abs(data[0][i] - x)) {
							diff = Math.abs(data[0][i] - x);
							index = i;
						}
					}
					text.append(channels.get(ch).getFullName()+": "+((int)(data[1][index]*100d+0.5))/100d+"\n");
				}
				return text.toString();
			}
		}
	}
	
	/**
	 * Constructs an trend chart.
	 */
	public TrendChartBean() {
		super();
		
		colorManager = new ColorManager();
		
		generalMark = -1;
		referenceMark = -1;
		
		automaticColorChoosing = true;
		
		liveMode = false;
		useCursorLock = false;
		
		getAcop().addAcopListener(new TrendChartListener());
		getAcop().setGraphStyle(AcopGraphStyleEnum.TimeLin.ordinal());

		channels = new ArrayList<TrendChannel>(0);
		channelListeners = new HashMap<TrendChannel, TrendChannelListener>(0);
		
		// This must run after channels and channelListeners are created, because it calls
		// removeAllPlots and redrawAllPlots, which iterate them.
		setLineDisplayMode(AcopDisplayMode.PolyLine);
		
		// The starting span comes from the acop's initial x range, converted from TINE time to UTC
		// milliseconds.
		dateSpan = new DateSpan(new Date(Utilities.toUTC(getAcop().getXMin())), new Date(Utilities.toUTC(getAcop().getXMax())));
		
		getAcop().addAcopListener(new AcopAdapter() {
			public void acopMouseEnter(AcopEvent enter) {
				// Unlocks a marker that triggerEvent locked, once the mouse enters this chart.
				if(useCursorLock) {
					if (isAxisTraceVisible()) {
						if (debug) {
							System.out.println(">>> ChartDebug >>> setCursorMarkerMode: CrossHair");
						}
						getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.CrossHair.ordinal());
					}
					if (debug) {
						System.out.println(">>> ChartDebug >>> lockCursorMarker: false");
					}
					getAcop().lockCursorMarker(false);
				}
			}
		});
	}
	
	/**
	 * Width is acop state, so it is set again before each channel is drawn. The selected channel
	 * gets the wider line. This relies on every entry in channels having a listener in
	 * channelListeners; add and remove keep the two in step under the channels lock.
	 */
	private void redrawAllPlots() {
		synchronized(channels) {
			int width = NORMAL_WIDTH;
			for (TrendChannel channel : channels) {
				if (channel.equals(selectedChannel)) {
					if (isChubbyLines()) {
						width = CHUBBY_SELECTED_WIDTH;
					}
					else {
						width = SELECTED_WIDTH;
					}
				}
				else {
					if (isChubbyLines()) {
						width = CHUBBY_NORMAL_WIDTH;
					}
					else {
						width = NORMAL_WIDTH;
					}
				}
				getAcop().setDrawWidth(width);
				if (debug) {
					System.out.println(">>> ChartDebug >>> setDrawWidth: "+width);
				}
				channelListeners.get(channel).drawData();
			}
		}
	}

	/**
	 * Resetting the handles after clearing the whole screen forces the next drawData to call draw.
	 * A stale handle would otherwise be passed to refreshScreen. Callers always run this before
	 * redrawAllPlots.
	 */
	private void removeAllPlots() {
		if (debug) {
			System.out.println(">>> ChartDebug >>> clearScreen");
		}
		getAcop().clearScreen();
		synchronized(channels) {
			for(TrendChannel channel : channels) {
				channelListeners.get(channel).resetHandle();
			}
		}
	}
	
	/**
	 * Adds a channel to the chart.
	 * @param channel a trend channel.
	 */
	public void addChannel(TrendChannel channel) {
		// A duplicate add returns early, before a colour is taken from the ColorManager.
		synchronized(channels) {
			if (channels.contains(channel)) {
				return;
			}
			
			if (automaticColorChoosing) {
				channel.setColor(colorManager.pickColor());
			}
			
			TrendChannelListener listener = new TrendChannelListener(channel);
			channel.addPropertyChangeListener(listener);
			channels.add(channel);
			
			channelListeners.put(channel, listener);
			
			// The acop keeps the last width used, which may be the selected width. A new channel
			// cannot be selected yet, so it is drawn at the normal width.
			if (isChubbyLines()) {
				getAcop().setDrawWidth(CHUBBY_NORMAL_WIDTH);
			}
			else {
				getAcop().setDrawWidth(NORMAL_WIDTH);
			}
			
			listener.drawData();
		}
	}
	
	/**
	 * Returns the channels used in the chart.
	 * @return a <code>TrendChannel</code> array containing the chart's channels.
	 */
	public TrendChannel[] getChannels() {
		synchronized(channels) {
			return channels.toArray(new TrendChannel[0]);
		}
	}
	
	/**
	 * Returns the time span between start and finish points.
	 * @return the time span between start and finish points.
	 */
	public DateSpan getDateSpan() {
		return dateSpan;
	}
	
	/**
	 * Returns the general mark, which can be interpreted as putting a marker
	 * at a specific point in time.
	 * @return UTC milliseconds representing the mark position.
	 */
	public long getGeneralMark() {
		return generalMark;
	}
	
	/**
	 * Returns the reference mark, which can be interpreted as putting a marker
	 * at a specific point in time.
	 * @return UTC milliseconds representing the mark position.
	 */
	public long getReferenceMark() {
		return referenceMark;
	}
	
	/**
	 * Returns whether the chart is in chubby mode, where lines are drawn thicker.
	 * @return <code>true</code> if the chart is in chubby mode,
	 * <code>false</code> otherwise.
	 */
	public boolean isChubbyLines() {
		return chubbyLines;
	}
	
	/**
	 * Returns whether the given chart mouse events was triggered
	 * from this chart.
	 * @param e a chart mouse event object.
	 * @return <code>true</code> if this chart is the source of the
	 * mouse event, <code>false</code> otherwise.
	 */
	public boolean isTrigger(ChartMouseEvent e) {
		// True when the click came from this chart's own acop rather than from another chart.
		return e.getTrigger().getSource().equals(getAcop());
	}
	
	/**
	 * Remove a given channel from the chart.
	 * @param channel a trend channel contained in this chart.
	 */
	public void removeChannel(TrendChannel channel) {
		synchronized(channels) {
			if (channels.contains(channel)) {
				if (debug) {
					System.out.println(">>> ChartDebug >>> clearScreen; Channel="+channel.getFullName());
				}
				// Only this channel's plot is cleared; the others keep their handles.
				getAcop().clearScreen(channelListeners.get(channel).getHandle());

				if (automaticColorChoosing) {
					// The colour is handed back only when colours are chosen automatically,
					// matching the pickColor in addChannel.
					colorManager.dropColor(channelListeners.get(channel).getColor());
				}
				channel.removePropertyChangeListener(channelListeners.get(channel));
				channels.remove(channel);
				channelListeners.remove(channel);
			}
		}
	}
	
	/**
	 * Removes the general mark.
	 * @see #getGeneralMark()
	 */
	public void removeGeneralMark() {
		generalMark = -1;
	}
	
	/**
	 * Removes the reference mark.
	 * @see #getReferenceMark()
	 */
	public void removeReferenceMark() {
		referenceMark = -1;
	}
	
	/**
	 * Replaces the chart's channels with the given ones.
	 * @param channels the new channels.
	 * @see #removeChannel(TrendChannel)
	 * @see #addChannel(TrendChannel)
	 * @see #getChannels()
	 */
	public void setChannels(TrendChannel[] channels) {
		// Iterates over a copied array, so removing does not modify the list being iterated. In
		// this method, channels means the parameter, not the field.
		for(TrendChannel channel : getChannels()) {
			removeChannel(channel);
		}
		
		for(int i=0; i<channels.length; i++) {
			addChannel(channels[i]);
		}
	}
	
	/**
	 * Set the state of the chubby lines option.
	 * @param chubby <code>true</code> if the chart will be chubby,
	 * <code>false</code> otherwise.
	 */
	public void setChubbyLines(boolean chubby) {
		if (chubby == chubbyLines) {
			return;
		}
		
		boolean oldValue = chubbyLines;
		chubbyLines = chubby;
		
		removeAllPlots();
		redrawAllPlots();
		
		firePropertyChange("chubbyLines", oldValue, chubbyLines);
	}
	
	/**
	 * Set the time span for the X axis.
	 * @param span a time span.
	 */
	public synchronized void setDateSpan(DateSpan span) {
		DateSpan oldSpan = dateSpan;
		dateSpan = span;
		// Calls the superclass setters directly. The overrides below would rebuild dateSpan from
		// one end at a time and fire extra dateSpan events. Dates are UTC milliseconds and are
		// converted to TINE time for the axis.
		super.setXRangeMin(Utilities.toTineTime(dateSpan.getStartingDate().getTime()));
		super.setXRangeMax(Utilities.toTineTime(dateSpan.getFinishingDate().getTime()));
		
		if (debug) {
			System.out.println(">>> ChartDebug >>> axis range to date: "+span);
		}
		firePropertyChange("dateSpan", oldSpan, dateSpan);
	}
	
	/**
	 * Set the general mark, which can be interpreted as putting a marker
	 * at a specific point in time.
	 * @param time the time in UTC millisecond when the mark will be put.
	 */
	public void setGeneralMark(long time) {
		// A negative time means no mark. -1 is the "none" value returned by getGeneralMark.
		if (time < 0) {
			removeGeneralMark();
			return;
		}
		
		long oldTime = generalMark;
		generalMark = time;
		
		firePropertyChange("generalMark", oldTime, generalMark);
	}
	
	/**
	 * Set the line display mode.
	 * @param style an instance of <code>AcopDisplayMode</code>.
	 */
	public void setLineDisplayMode(AcopDisplayMode style) {
		// Acop display modes are ints that must equal AcopDisplayMode ordinals. getLineDisplayMode
		// indexes values() with the same int.
		if (style.ordinal() == getAcop().getDisplayMode()) {
			return;
		}
		
		AcopDisplayMode oldStyle = getLineDisplayMode();
		
		removeAllPlots();
		if (debug) {
			System.out.println(">>> ChartDebug >>> setDisplayMode: "+style);
		}
		getAcop().setDisplayMode(style.ordinal());
		redrawAllPlots();

		firePropertyChange("lineDisplayMode", oldStyle, style);
	}
	
	/**
	 * Set the reference mark, which can be interpreted as putting a marker
	 * at a specific point in time.
	 * @param time the time in UTC millisecond when the mark will be put.
	 */
	public void setReferenceMark(long time) {
		// A negative time means no mark, the same as for the general mark.
		if (time < 0) {
			removeReferenceMark();
			return;
		}
		
		long oldTime = referenceMark;
		referenceMark = time;
		
		firePropertyChange("referenceMark", oldTime, referenceMark);
	}
	
	/**
	 * Selects a channel.
	 * @param selectedChannel an existing channel.
	 */
	public void setSelectedChannel(TrendChannel selectedChannel) {
		synchronized(channels) {
			// Null deselects. A channel not in this chart is ignored.
			if (selectedChannel != null && !channels.contains(selectedChannel)) {
				return;
			}
			
			if (this.selectedChannel == selectedChannel) {
				return;
			}
		}
		
		TrendChannel oldValue = this.selectedChannel;
		this.selectedChannel = selectedChannel;
		
		// Selection changes line widths, so every plot is cleared and redrawn.
		removeAllPlots();
		redrawAllPlots();
		
		firePropertyChange("selectedChannel", oldValue, this.selectedChannel);
	}
	
	/**
	 * Return the selected channel.
	 * @return the selected channel.
	 * @see #setSelectedChannel(TrendChannel)
	 */
	public TrendChannel getSelectedChannel() {
		return selectedChannel;
	}

	/**
	 * Reacts to an event.
	 * @param e a mouse event trigger object.
	 */
	public void triggerEvent(ChartMouseEvent e) {
		if (isAxisTraceVisible()) {
			if (debug) {
				System.out.println(">>> ChartDebug >>> setCursorMarkerMode: Vertical");
				System.out.println(">>> ChartDebug >>> lockCursorMarker: x="+new Date(e.getTimestamp()));
			}
			if(useCursorLock) {
				getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
			}
			// Locks the marker at the event time converted to TINE time. Vertical mode is used
			// only with cursor locking; the mouse-enter listener restores CrossHair and unlocks.
			getAcop().lockCursorMarker(true, true, Utilities.toTineTime(e.getTimestamp()), false, 0);
		}
	}

	protected String extractTooltipText(AcopEvent evt) {
		// The mouse x is TINE time and is converted to a UTC date for display.
		return "("+Utilities.format(new Date(Utilities.toUTC(evt.getMousePositionX())))+", "+format.format(evt.getMousePositionY())+")";
	}
	
	/**
	 * Autoscaling makes sense only when at least one channel currently has a drawn plot.
	 */
	protected boolean canAutoScale() {
		synchronized(channels) {
			for(TrendChannel tc : channels) {
				if (channelListeners.get(tc).getHandle()>=0) {
					return true;
				}
			}
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see de.pellerio.tine.apps.common.beans.AbstractChartBean#setXRangeMax(double)
	 */
	public void setXRangeMax(double max) {
		super.setXRangeMax(max);
		DateSpan oldSpan = dateSpan;
		// Keeps the current start and replaces only the end. The value max is in TINE time.
		dateSpan = new DateSpan(dateSpan.getStartingDate(), new Date(Utilities.toUTC(max)));
		firePropertyChange("dateSpan", oldSpan, dateSpan);
	}
	
	/* (non-Javadoc)
	 * @see de.pellerio.tine.apps.common.beans.AbstractChartBean#setXRangeMin(double)
	 */
	public void setXRangeMin(double min) {
		super.setXRangeMin(min);
		DateSpan oldSpan = dateSpan;
		// Keeps the current end and replaces only the start.
		dateSpan = new DateSpan(new Date(Utilities.toUTC(min)), dateSpan.getFinishingDate());
		firePropertyChange("dateSpan", oldSpan, dateSpan);
	}
	
	/**
	 * Returns whether the chart displays text.
	 * @return <code>true</code> if the text is displayed,
	 * <code>false</code> otherwise.
	 * @see #setPrintText(boolean)
	 */
	public boolean isPrintText() {
		return printText;
	}
	
	/**
	 * Sets whether the chart will display text.
	 * @param print <code>true</code> if the text should be displayed,
	 * <code>false</code> otherwise.
	 * @see #isPrintText()
	 */
	public void setPrintText(boolean print) {
		if (print == printText) {
			return;
		}
		
		boolean oldValue = printText;
		printText = print;
		
		if (!printText) {
			if (debug) {
				System.out.println(">>> ChartDebug >>> clearText");
			}
			getAcop().clearText();
		}
		
		firePropertyChange("printText", oldValue, printText);
	}

	/**
	 * Returns the graph display style of the chart.
	 * @return the graph display style of the chart.
	 * @see #setLineDisplayMode(de.pellerio.acop.chart.AcopDisplayMode)
	 */
	public AcopDisplayMode getLineDisplayMode() {
		return AcopDisplayMode.values()[getAcop().getDisplayMode()];
	}

	/**
	 * Returns true if every graph is drawn with unique color.
	 * @return <code>true</code> if graphs are automatically colored,
	 * <code>false</code> otherwise.
	 */
	public boolean isAutomaticColorChoosing() {
		return automaticColorChoosing;
	}

	/**
	 * Set to be true if graphs are to be automatically colored.
	 * @param automaticColorChoosing <code>true</code> if graphs should be colored
	 * automatically, <code>false</code> otherwise.
	 */
	public void setAutomaticColorChoosing(boolean automaticColorChoosing) {
		this.automaticColorChoosing = automaticColorChoosing;
		
		if (!automaticColorChoosing) {
			// The manager is reset but its current index is restored, so the position of the
			// colour sequence survives the reset.
			int index = colorManager.getColorIndex();
			colorManager.reset();
			colorManager.setColorIndex(index);
		}
	}

	/**
	 * Sets whether the view is in live mode.
	 * In live mode, the time axis should point to the left side.
	 * @param liveMode <code>true</code> if live time time should be used,
	 * <code>false</code> otherwise.
	 */
	public void setLiveMode(boolean liveMode) {
		if (this.liveMode == liveMode) {
			return;
		}

		this.liveMode = liveMode;
		
		if (debug) {
			System.out.println(">>> ChartDebug >>> setLeftTimeLabel: "+liveMode);
		}
		// The left time label is on only outside live mode.
		getAcop().setLeftTimeLabel(!liveMode);
		
		// The early return guarantees a change, so !liveMode is the old value.
		firePropertyChange("liveMode", !liveMode, liveMode);
	}

	/**
	 * Returns whether the view is in live mode.
	 * In live mode, the time axis should point to the left side.
	 * @return  <code>true</code> if live time time should be used,
	 * <code>false</code> otherwise.
	 */
	public boolean isLiveMode() {
		return liveMode;
	}
	
	public void setUnlockCursorOnEnter(boolean unlock) {
		if (useCursorLock == unlock) {
			return;
		}
		
		useCursorLock = unlock;

		// The early return guarantees a change, so !unlock is the old value.
		firePropertyChange("unlockCursorOnEnter", !unlock, unlock);
	}
	
	public boolean isUnlockCurosrOnEnter() {
		return useCursorLock;
	}
	
	/**
	 * Returns export parameters from the drawn graphs.
	 * @return a <code>AcopGraphParameters</code> array with graph parameters.
	 */
	public AcopGraphParameters[] exportParameters() {
		return Utilities.convertToParameters(getChannels(), getLineDisplayMode());
	}
	
	public static void main(String[] args) {
		TrendChartBean tcb = new TrendChartBean();
		tcb.setTitle("Title");
		tcb.setXAutoScale(true);
		tcb.setYAutoScale(true);
		tcb.setAxisTraceVisible(true);
		RunnerHelper.runComponent(tcb, 600, 400);
		tcb.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String property = evt.getPropertyName();
				
				if (property.equals("dateSpan")) {
					DateSpan ds = (DateSpan)evt.getNewValue();
					System.out.println(ds+", spans: "+(ds.getFinishingDate().getTime()-ds.getStartingDate().getTime()));
				}
				else if (property.equals("yRangeMax")) {
					System.out.println("yRangeMax="+evt.getNewValue());
				}
				else if (property.equals("yRangeMin")) {
					System.out.println("yRangeMin="+evt.getNewValue());
				}
			}
		});
		tcb.addChartMouseListener(new ChartMouseListener() {
			public void chartMouseClicked(ChartMouseEvent e) {
			}
			
			public void chartMouseMoved(ChartMouseEvent e) {
			}
			
			public void chartZoomed(ChartMouseEvent e) {
				System.out.println(e.getDateSpan()+", spans: "+(e.getDateSpan().getFinishingDate().getTime()-e.getDateSpan().getStartingDate().getTime()));
			}
		});
		tcb.setGeneralMark(10);
		System.out.println(">>>>\r<<<<");
		try {
			// With DT at 0 the sleeps do not pause.
			int DT = 0;
			System.out.print("check starting date span: ");
			System.out.println(tcb.getDateSpan());
			Thread.sleep(DT);
			TrendChannel channel = new ArchiverChannel();
			tcb.addChannel(channel);
			// x values are whole seconds. Appending a point changes the sample count from 10 to
			// 11, which exercises the clear and redraw path in drawData.
			long T = System.currentTimeMillis()/1000;
			double[][] data = {
					{T-9,T-8,T-7,T-6,T-5,T-4,T-3,T-2,T-1,T},
					{0,1,2,3,4,5,6,7,8,9},
			};
			System.out.println("set data on channel");
			channel.setTineData(data);
			Thread.sleep(DT);
			System.out.println("append a point");
			data = new double[][]{
					{T-9,T-8,T-7,T-6,T-5,T-4,T-3,T-2,T-1,T,T+2},
					{0,1,2,3,4,5,6,7,8,9,4.23},
			};
			channel.setTineData(data);
			Thread.sleep(DT);
			System.out.println("disable X autoscale, set X range");
			tcb.setXAutoScale(false);
			tcb.setXRangeMin(T-10);
			tcb.setXRangeMax(T+10);
			Thread.sleep(DT);
			System.out.println("append another point");
			data = new double[][]{
					{T-9,T-8,T-7,T-6,T-5,T-4,T-3,T-2,T-1,T,T+2,T+4},
					{0,1,2,3,4,5,6,7,8,9,4.23,6.45},
			};
			channel.setTineData(data);
			Thread.sleep(DT);
			System.out.println("enable X autoscale");
			tcb.setXAutoScale(true);
			System.out.println("Done");
			System.out.println("check zooming datespan problems");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
