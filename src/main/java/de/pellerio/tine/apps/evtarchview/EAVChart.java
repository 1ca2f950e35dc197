/*
 * Scatter chart of event channels that keeps each channel's scaling mode in step with one
 * chart-wide flag. It derives the title and axis labels from the channels after each add, remove
 * or scaling change.
 */
package de.pellerio.tine.apps.evtarchview;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.tine.apps.common.beans.ScatterChart;
import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.apps.common.util.Utilities;

import java.util.Date;

public class EAVChart extends ScatterChart<EAVChannel> {

	private static final long serialVersionUID = 1L;

	private boolean scaled = true;
	
	public EAVChart() {
		super();

		// The 0–150 Y range is set while best scaling is off, then best scaling is switched back
		// on.
		setBestScale(false);
		setYRangeMax(150d);
		setYRangeMin(0d);
		setBestScale(true);
		setShowGrid(true);
		setLineDisplayMode(AcopDisplayMode.PolyLine);
	}
	
	@Override
	public void addChannel(EAVChannel channel) {
		// A new channel takes the chart's current scaling before it is added.
		channel.setScaledData(scaled);
		super.addChannel(channel);
		updateCharacteristics();
	}

	@Override
	public void removeChannel(EAVChannel channel) {
		super.removeChannel(channel);
		updateCharacteristics();
	}
	
	private void updateCharacteristics() {
		
		EAVChannel[] channels = getChannels();
		
		// One channel sets the title from its channel ID and data timestamp. With several, a unit
		// label appears only if all channels share that unit. Unscaled mode gives an empty Y label
		// and "index" on X. With no channels the labels are left as they were.
		if (channels.length == 1) {
			
			EventHeader header = channels[0].getHeaderInfo();
			String event = Utilities.simpleFullFormat(new Date(channels[0].getTimestamp()));
			setTitle((header.getDhs().channelID.trim() + ": " + event));
			
			if (scaled) {
				setYAxisLabel(channels[0].getYUnits());
			} else {
				setYAxisLabel("");
			}
			if (scaled) {
				setXAxisLabel("time [" + channels[0].getXUnits() + "]");
			} else {
				setXAxisLabel("index");
			}
		} else if (channels.length > 1){
			String yUnits = channels[0].getYUnits();
			String xUnits = channels[0].getXUnits();
			boolean y = true;
			boolean x = true;
			for (EAVChannel c : channels) {
				if (c.getYUnits() == null || !c.getYUnits().equals(yUnits)) {
					y = false;
				}
				if (c.getXUnits() == null || !c.getXUnits().equals(xUnits)) {
					x = false;
				}
			}
			if (y && scaled) {
				setYAxisLabel(yUnits);
			} else {
				setYAxisLabel("");
			}
			if (x && scaled) {
				setXAxisLabel("time [" + xUnits + "]");
			} else {
				setXAxisLabel("index");
			}
		}
		

	}
	
	@Override
	public EAVChannel[] getChannels() {
		return channels.toArray(new EAVChannel[channels.size()]);
	}
	
	public void setScaledChannels(boolean scaled) {
		if (this.scaled == scaled) {
			return; // no change
		}
		this.scaled = scaled;
		EAVChannel[] channels = getChannels();
		for (int i = 0; i < channels.length; ++i) {
			channels[i].setScaledData(scaled);
		}
		updateCharacteristics();
		// The old value is the inverse of the new one, since the early return rules out an
		// unchanged flag.
		firePropertyChange("scaledChannels", !scaled, scaled);
	}
	
	public boolean isScaledChannels() {
		return scaled;
	}

}
