/*
 * A trend chart that keeps one vertical mark in step with the selected timestamp of each channel's
 * parent DAQChannel. A mouse click converts the chart x value from seconds to milliseconds and
 * sets it on every parent. The chart also listens to each parent for "selectedTimestamp" changes
 * and moves the mark back into seconds. addChannel and removeChannel pair the chart's listener
 * with the channel.
 */
package de.pellerio.tine.apps.daq.ui;

import de.pellerio.tine.apps.common.beans.ChartMouseEvent;
import de.pellerio.tine.apps.common.beans.ChartMouseListener;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.daq.DAQChannel;
import de.pellerio.tine.apps.daq.DAQTrendChannel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * TrendChart with mark support
 */
public class DAQTrendChart extends TrendChart<DAQTrendChannel> implements PropertyChangeListener {

	private static final long serialVersionUID = 1;


	/**
	 * Constructor, initializes TrendChart.
	 */
	public DAQTrendChart() {
		super();
        this.setTitle("Mean Value");
        this.setYAutoScale(true);
        this.setXAutoScale(true);
        this.setScaleDialogEnabled(true);
        this.setAxisTraceVisible(true);
     
        this.addChartMouseListener(new ChartMouseListener() {

        	@Override
        	public void chartZoomed(ChartMouseEvent e) {
        	}

        	@Override
        	public void chartMouseMoved(ChartMouseEvent e) {
        	}

        	@Override
        	public void chartMouseClicked(ChartMouseEvent e) {
        		// x is in seconds and timestamps are in milliseconds, so x = 12.3456 gives 12345,
        		// with the cast truncating the fraction.
        		final long timestamp = (long)(e.getXValue()*1000);
        		
        		TrendChannel[] channels = getChannels();
        		for (TrendChannel c : channels) {
        			((DAQTrendChannel)c).getParent().setSelectedTimestamp(timestamp);
        		}
        		
        		// The mark is also set directly from the click, so it moves even when no channel
        		// is shown.
        		DAQTrendChart.this.setGeneralMark(e.getXValue());
        	}
        });
	}

	/*
	 * (non-Javadoc)
	 * @see de.pellerio.tine.apps.common.beans.TrendChart#addChannel(de.pellerio.tine.apps.common.channel.TrendChannel)
	 */
	@Override
	public void addChannel(DAQTrendChannel channel) {
		super.addChannel(channel);
		channel.getParent().addPropertyChangeListener(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.pellerio.tine.apps.common.beans.TrendChart#removeChannel(de.pellerio.tine.apps.common.channel.TrendChannel)
	 */
	@Override
	public void removeChannel(DAQTrendChannel channel) {
		super.removeChannel(channel);
		channel.getParent().removePropertyChangeListener(this);
	}
	
	 /*
	  * (non-Javadoc)
 	  * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
 	  */
	 @Override
	 public void propertyChange(PropertyChangeEvent evt) {
		if ("selectedTimestamp".equals(evt.getPropertyName())) {
			final DAQChannel channel = (DAQChannel)evt.getSource();
			// Dividing by 1000.0 converts back to seconds in floating point, so 12345 ms puts the
			// mark at 12.345.
			setGeneralMark(channel.getSelectedTimestamp()/1000.);
		}
	}
	
	
}
