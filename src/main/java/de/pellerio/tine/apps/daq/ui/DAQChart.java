/*
 * Scatter chart for DAQChannel data that, besides each channel's main trace, can draw a secondary
 * polyline from getSecondaryData while the channel displays amplitude and phase. Each channel gets
 * a DAQChannelListener that keeps the handle of its secondary plot, updates that plot on redraw
 * and clears it together with the main plot. Toggling amplitude and phase removes and redraws all
 * plots. The chart title shows the selected timestamp and system stamp, set on addChannel and on
 * each "selectedTimestamp" change.
 */
package de.pellerio.tine.apps.daq.ui;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.beans.ScatterChart;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.daq.DAQChannel;

import java.beans.PropertyChangeEvent;
import java.util.Date;

public class DAQChart extends ScatterChart<DAQChannel> {

	/**
	 * Serial version UID 
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Channel listener class.
	 */
	private class DAQChannelListener extends ChannelListener {
		
		/**
		 * Secondary handle index for plot ID
		 */
		private int secondaryHandle = -1;
				
		/**
		 * Listener constructor.
		 * @param channel channel to listen to.
		 */
		public DAQChannelListener(DAQChannel channel) {
			super(channel);
		}
		
		/* (non-Javadoc)
		 * @see de.pellerio.tine.apps.common.beans.ScatterChart.ChannelListener#processPropertyChangeEvent(java.beans.PropertyChangeEvent)
		 */
		@Override
		protected void processPropertyChangeEvent(PropertyChangeEvent evt) {
			super.processPropertyChangeEvent(evt);
			
			if ("displayAmplitudeAndPhase".equals(evt.getPropertyName())) {
				// All plots are rebuilt so the secondary trace appears or disappears with the new
				// setting.
				removeAllPlots();
				redrawAllPlots();
			}
			else if ("selectedTimestamp".equals(evt.getPropertyName())) {
				setTitle("Time: " + Utilities.format(new Date(channel.getSelectedTimestamp())) + "   Stamp: " + channel.getSelectedSystemStamp());
			}				
		}

		/* (non-Javadoc)
		 * @see de.pellerio.tine.apps.common.beans.ScatterChart.ChannelListener#drawData()
		 */
		@Override
		public boolean drawData() {
			// invisible channels are not drawn
			if (channel.isVisible() == false) {
				return true;
			}
			
			// A failed primary draw ends here, before any secondary data is read.
			boolean b = super.drawData();
			if (b == false) {
				return false;
			}
						
			// Pending, loading or destroyed channels get no secondary trace and count as
			// successfully drawn.
			if ((channel.getStatus().getStatus() != ChannelStatus.Status.Pending) && 
			    (channel.getStatus().getStatus() != ChannelStatus.Status.Loading) &&
			    (channel.getStatus().getStatus() != ChannelStatus.Status.Destroyed)) {				
				if (channel.isDisplayAmplitudeAndPhase() == false) {
					return true;
				}
				
				// Drawing is serialized on the chart's Acop instance, the same lock removePlot
				// takes.
				synchronized (getAcop()) {
					double[][] data = channel.getSecondaryData(); 
					if (data == null) {
						// Missing secondary data counts as a failed draw, while an empty first
						// array just means nothing to draw.
						return false;
					}
					
					if (data[0].length == 0) {
						return true;						
					}

					getAcop().setDrawWidth(1);

					getAcop().setDisplayMode(AcopDisplayMode.PolyLine.ordinal());
					// The first draw creates a plot in a brighter shade of the channel color and
					// stores its handle; later draws update that plot in place through
					// refreshScreen.
					if (secondaryHandle < 0) {
						getAcop().setForeground(Utilities.getBrighterColor(channel.getColor()));

						secondaryHandle = getAcop().draw(data[1], data[0], bindToSecondaryYAxis());
						if (takeCareOfHandle(secondaryHandle)) {
							return false;
						}
					}
					else {
						getAcop().refreshScreen(data[1], secondaryHandle, data[0]);
					}
					
					return true;
				}
			}

			return true;
		}
		
		/* (non-Javadoc)
		 * @see de.pellerio.tine.apps.common.beans.ScatterChart.ChannelListener#resetHandle()
		 */
		@Override
		public void resetHandle() {
			// Dropping the handle and resetting it to -1 makes the next drawData create a new
			// secondary plot.
			handles.remove(Integer.valueOf(secondaryHandle));
			secondaryHandle = -1;

			super.resetHandle();
		}
		
		/* (non-Javadoc)
		 * @see de.pellerio.tine.apps.common.beans.ScatterChart.ChannelListener#removePlot()
		 */
		@Override
		public void removePlot() {
			synchronized (getAcop()) {
				// The secondary plot is cleared before the base class removes the primary one,
				// both under the same lock.
				getAcop().clearScreen(secondaryHandle);
				super.removePlot();
			}
		}
	}
	
	/**
	 * Default constructor.
	 */
	public DAQChart() {
		setScaleDialogEnabled(true);
		
		setBestScale(false);
		setYAutoScale(true);
		setXAutoScale(true);

		setAxisTraceVisible(true);
		
		// The X axis is labeled in microseconds.
		getAcop().setXAxisLabel("\u00B5sec");
		getAcop().setXBestScale(true);		
		getAcop().setLimitXTickToBoundaries(true);
		
		getAcop().setFrameLeftOffset(50);
		getAcop().setFrameBottomOffset(10);		
	}

	/**
	 * Exports current parameters of the chart.
	 * @return exported parameters.
	 */
	public AcopGraphParameters[] exportParameters() {
		ScatterChannel[] channels = getChannels();
		
		AcopGraphParameters[] parameters = new AcopGraphParameters[channels.length];
		for (int i = 0; i < parameters.length; i++) {
			parameters[i] = Utilities.convertToParameters(channels[i], getLineDisplayMode());
			// Every channel must be a DAQChannel or the cast fails; its DAQ name is stored under
			// "ArchiveSource".
			parameters[i].addParameter("ArchiveSource", ((DAQChannel)channels[i]).getDescriptor().getDAQName());
		}
		
		return parameters;
	}
	
	/**
	 * Enables or disables best scale.
	 * @param bestScale flag for best scale.
	 */
	public void setBestScale(boolean bestScale) {
		// Only Y best scaling changes here; X best scaling is switched on in the constructor.
		getAcop().setYBestScale(bestScale);
	}
		
	/**
	 * Constructs listener for the given channel.
	 * @param channel channel to listen to
	 * @return channel listener. 
	 */
	@Override
	protected ChannelListener newChannelListener(DAQChannel channel) {
		return new DAQChannelListener(channel);
	}
	
	@Override
	public void addChannel(DAQChannel channel) {
		super.addChannel(channel);
		
		// The title follows the most recently added channel, replacing what an earlier channel
		// set.
		setTitle("Time: " + Utilities.format(new Date(channel.getSelectedTimestamp())) + "   Stamp: " + channel.getSelectedSystemStamp());		
	}
}
