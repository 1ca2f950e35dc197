/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.DateTimeSelector), written from the callers of this tree.
 */
package com.cosylab.gui.components;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;

/**
 * Selects a date and a time of day: a compact date selector beside a time selector. Every change,
 * by the user or by setDate, fires the property "date".
 */
public class DateTimeSelector extends JPanel {

	private static final long serialVersionUID = 1L;

	private SimpleDateSelector dateSelector;
	private final SimpleTimeSelector timeSelector = new SimpleTimeSelector();
	private Date date;
	private boolean adjusting;

	public DateTimeSelector() {
		super(new FlowLayout(FlowLayout.LEFT, 4, 0));
		date = timeSelector.getTime();
		timeSelector.addPropertyChangeListener("time", e -> userSelected());
		setYearRange(1970, 100);
	}

	/** Sets the years the date may lie in: count years from first on. */
	public void setYearRange(int first, int count) {
		if (dateSelector != null) {
			remove(dateSelector);
		}
		dateSelector = new SimpleDateSelector(first, count);
		dateSelector.setCompactView(true);
		dateSelector.setBorder(null);
		try {
			dateSelector.setDate(date);
		} catch (IllegalArgumentException e) {
			// the date lies outside the new years; the selector shows the nearest year
		}
		dateSelector.addPropertyChangeListener("date", e -> userSelected());
		add(dateSelector, 0);
		if (timeSelector.getParent() == null) {
			add(timeSelector);
		}
		date = combine();
		revalidate();
	}

	public Date getDate() {
		return new Date(date.getTime());
	}

	/** Shows the date and fires "date" if it changed. */
	public void setDate(Date newDate) {
		Date old = date;
		adjusting = true;
		try {
			dateSelector.setDate(newDate);
			timeSelector.setTime(newDate);
		} finally {
			adjusting = false;
		}
		date = new Date(newDate.getTime());
		firePropertyChange("date", old, getDate());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		dateSelector.setEnabled(enabled);
		timeSelector.setEnabled(enabled);
	}

	private void userSelected() {
		if (dateSelector == null || adjusting) {
			return;
		}
		Date old = date;
		date = combine();
		firePropertyChange("date", old, getDate());
	}

	private Date combine() {
		Calendar c = Calendar.getInstance();
		c.setTime(dateSelector.getDate());
		c.set(Calendar.HOUR_OF_DAY, timeSelector.getHour());
		c.set(Calendar.MINUTE, timeSelector.getMinute());
		c.set(Calendar.SECOND, timeSelector.getSeconds());
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
