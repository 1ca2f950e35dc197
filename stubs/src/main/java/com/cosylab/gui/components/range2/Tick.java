/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.range2.Tick), written from the callers of this tree.
 */
package com.cosylab.gui.components.range2;

/**
 * One tick of a scale: its value, its place along the scale (0 at the start, 1 at the end), whether
 * it is a major (labelled) tick and its label (null for none). The fields are public for painters
 * and for callers that change the labels.
 */
public class Tick {

	public double absolute;
	public double proportional;
	public boolean major;
	public String text;

	public Tick(double absolute, double proportional, boolean major, String text) {
		this.absolute = absolute;
		this.proportional = proportional;
		this.major = major;
		this.text = text;
	}

	@Override
	public String toString() {
		return (major ? "Tick[major " : "Tick[") + absolute + " @" + proportional + (text == null ? "" : " '" + text + "'") + "]";
	}
}
