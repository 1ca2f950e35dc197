/*
 * Represents a non-live history channel that remembers the timestamp of its selected sample and
 * can switch to a timestamps-only view. Selecting by index or by time updates historyTimestamp (in
 * UTC) and historyTimestampReal (the raw x value), and fires a historyTimestamp property change.
 * With showOnlyTimestamps set, getData replaces every y value with 1.0, and the channel prefers a
 * histogram display on a fixed 0..1.5 range.
 */
package de.pellerio.tine.apps.scopetraceview;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.channel.CommonTrendChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;

/**
 * An extension of the common trace channel with custom time stamp info.
 */
public class HistoryChannel extends CommonTrendChannel {
    private long historyTimestamp;
    private double historyTimestampReal;
    private boolean showOnlyTimestamps = false;
    
	/**
	 * Constructs a new <code>HistoryChannel</code> instance.
	 * @param engine				Trend Engine to which this channel belongs
	 * @param cp                    <code>ConnectionParameters</code> to associate with this channel.
	 * @param parameters            Stores history source parameters info
	 */
	protected HistoryChannel(ScopeTraceEngine engine, ConnectionParameters cp, HistoryParameters parameters) {
        super(engine, cp, parameters, "", Double.NaN, Double.NaN, "", 0, 0);
        super.setLive(false);
    }
    
    @Override
	public void setSelectedIndex(int index) {
    	if (isDestroyed()) {
    		return;
    	}	
    	if (getSelectedIndex () == index) {
    		// no change
			return;
    	}
		// Timestamps update only when the index lies inside the x row; an out-of-range index still
		// reaches the superclass.
		if (getTineData()[0].length > index) {
			long oldValue  = historyTimestamp;
    		historyTimestampReal = getTineData()[0][index];
			historyTimestamp = Utilities.toUTC(historyTimestampReal);
			firePropertyChange("historyTimestamp", oldValue, historyTimestamp);
		}
    	super.setSelectedIndex(index);
    }
    
    @Override
	public void setColor(Color c) {
		super.setColor(c);
	}

	public void setSelectedTimestamp (long time) {
		if (isDestroyed()) {
    		return;
    	}	
    	double[] data = getTineData()[0];
    	if (data.length <= 1) {
			setSelectedIndex (0);
			return;
    	}
		// Picks the first sample at or after the target, clamped to the ends. For x values 10, 20,
		// 30 and a target of 25, the loop stops at index 2; a target of 5 gives 0 and 35 gives 2.
		double tineTime = Utilities.toTineTime (time);
		if (data[data.length - 1] <= tineTime) {
			setSelectedIndex(data.length - 1);
			return;
		}
		if (data[0] >= tineTime) {
				setSelectedIndex (0);
			return;
		}
    	for (int i = 1; i < data.length; i++) {
    		if (data[i - 1] < tineTime && data [i] >= tineTime) {
    			setSelectedIndex (i);
    			return;
    		}
    	}
    	// Reached only when no neighbouring pair brackets the target, as with unsorted or NaN
    	// data.
    	setSelectedIndex (0);
    }

	public long getHistoryTimestamp() {
		return historyTimestamp;
	}

	public double getHistoryTimestampReal() {
		return historyTimestampReal;
	}
	
	void setShowOnlyTimestamps (boolean showOnlyTimestamps) {
		this.showOnlyTimestamps = showOnlyTimestamps;
		if (showOnlyTimestamps) {
			// Bars are drawn at height 1.0, so a 0..1.5 range leaves headroom above them.
			setDefaultMax(1.5);
			setDefaultMin(0.0);
			setMax(1.5);
			setMin(0.0);
		}
	}
	
	@Override
	public AcopDisplayMode getPreferredDisplayMode() {
		if (showOnlyTimestamps) {
			return AcopDisplayMode.SimpleHistogram;
		} 
		else {
			return super.getPreferredDisplayMode();
		}
	}

	@Override
	protected double[][] getData(double[][] orgData) {
		if (showOnlyTimestamps) {
			double[][] data;
			synchronized (mutex) {
				data = new double[2][orgData[0].length];
				// The x row is the caller's array itself, not a copy; only the y row is new.
				data[0] = orgData[0];
				for (int i = 0; i < data[0].length; i++) {
					data[1][i] = 1.0;
				}
			}
			return data;
		} 
		else {
			return super.getData(orgData);
		}
	}

	@Override
	public String toString() {
		return (getHistoryParameters().toString());
	}
	
	@Override
	public HistoryChannel clone() throws CloneNotSupportedException {
		// The clone starts fresh: the selection, the timestamps and showOnlyTimestamps are not
		// carried over.
		return new HistoryChannel((ScopeTraceEngine) engine, getConnectionParameters(), getHistoryParameters());
	}
}
