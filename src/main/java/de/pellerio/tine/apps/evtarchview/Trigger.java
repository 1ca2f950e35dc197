/*
 * Immutable holder for the values that TriggerDialog.show collects: a comment text, a time and
 * four integer settings, all final and set once by the package-private constructor.
 */
package de.pellerio.tine.apps.evtarchview;

/**
 * Class to represent a trigger header
 *
 */
public class Trigger {
	public final String comment;
	public final long time;
	public final int rangeStart;
	public final int rangeStop;
	public final int triggerLevel;
	public final int maxOverRange;
	
	Trigger(String comment,long time,int rangeStart,int rangeStop,int triggerLevel,int maxOverRange) {
		super();
		this.comment = comment;
		this.time = time;
		this.rangeStart = rangeStart;
		this.rangeStop = rangeStop;
		this.triggerLevel = triggerLevel;
		this.maxOverRange = maxOverRange;
	}
}
