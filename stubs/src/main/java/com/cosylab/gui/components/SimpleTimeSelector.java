/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.SimpleTimeSelector), written from the callers of this tree.
 */
package com.cosylab.gui.components;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Selects a time of day: hour, minute and second. The selected Date keeps its day; only its time
 * of day changes. Every change of the time, by the user or by setTime, fires the property "time".
 */
public class SimpleTimeSelector extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;

	private final Calendar calendar = Calendar.getInstance();
	private final JSpinner hour = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
	private final JSpinner minute = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
	private final JSpinner second = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
	private boolean adjusting;

	/** Creates a selector showing the current time. */
	public SimpleTimeSelector() {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		calendar.set(Calendar.MILLISECOND, 0);
		add(hour);
		add(new JLabel(":"));
		add(minute);
		add(new JLabel(":"));
		add(second);
		for (JSpinner s : new JSpinner[] { hour, minute, second }) {
			s.setEditor(new JSpinner.NumberEditor(s, "00"));
			s.addChangeListener(e -> userSelected());
		}
		updateView();
	}

	/** Returns the selected time (on the day it was given). */
	public Date getTime() {
		return calendar.getTime();
	}

	/** Selects the date's time of day and fires "time" if it changed. */
	public void setTime(Date time) {
		Date old = getTime();
		calendar.setTime(time);
		updateView();
		firePropertyChange("time", old, getTime());
	}

	public int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public int getSeconds() {
		return calendar.get(Calendar.SECOND);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		hour.setEnabled(enabled);
		minute.setEnabled(enabled);
		second.setEnabled(enabled);
	}

	private void userSelected() {
		if (adjusting) {
			return;
		}
		Date old = getTime();
		calendar.set(Calendar.HOUR_OF_DAY, (Integer) hour.getValue());
		calendar.set(Calendar.MINUTE, (Integer) minute.getValue());
		calendar.set(Calendar.SECOND, (Integer) second.getValue());
		firePropertyChange("time", old, getTime());
	}

	private void updateView() {
		adjusting = true;
		try {
			hour.setValue(getHour());
			minute.setValue(getMinute());
			second.setValue(getSeconds());
		} finally {
			adjusting = false;
		}
	}
}
