/*
 * Trend chart for TrendChannel series that turns on the absolute time scale at construction and
 * shows each title prefixed with "Time stamps of ".
 */
package de.pellerio.tine.apps.scopetraceview;

import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.channel.TrendChannel;

public class STVTrendChart extends TrendChart<TrendChannel> {

	private static final long serialVersionUID = 1L;

	private String title;

	public STVTrendChart() {
		super();
		setAbsoluteTimeScaleEnabled(true);
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		super.setTitle("Time stamps of " + this.title);
	}
}
