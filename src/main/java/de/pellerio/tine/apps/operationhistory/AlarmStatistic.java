/*
 * Holds the figures for one alarm system over a date span: count, duration, mean time and display
 * color. They sit in final fields that are read directly within the package.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;

import java.awt.Color;

/**
 * The calculations for one alarm system.
 *
 */
class AlarmStatistic {

	final DateSpan dateSpan;
	final String system;
	final int  counts;
	final int duration;
	final int meanTime;
	final Color color;
	
	public AlarmStatistic( DateSpan span, String system, int counts, int duration, int meanTime, Color color ) {
		super();
		this.system = system;
		this.counts = counts;
		this.duration = duration;
		this.meanTime = meanTime;
		this.color = color;
		this.dateSpan = span;
	}
}
