/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.SimpleDateSelector), written from the callers of this tree.
 */
package com.cosylab.gui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Selects a day: year, month and day of month. The selected Date keeps its time of day; only its
 * day changes. The compact view shows day, month and year boxes in one row; the full view shows
 * month and year boxes above a month grid of days. Every change of the date, by the user or by
 * setDate, fires the property "date".
 */
public class SimpleDateSelector extends JPanel {

	private static final long serialVersionUID = 1L;

	private final int firstYear;
	private final int yearCount;
	private final Calendar calendar = Calendar.getInstance();
	private final JComboBox<Integer> dayBox = new JComboBox<>();
	private final JComboBox<String> monthBox = new JComboBox<>();
	private final JComboBox<Integer> yearBox = new JComboBox<>();
	private final JPanel dayGrid = new JPanel(new GridLayout(0, 7, 1, 1));
	private boolean compactView;
	private boolean adjusting;

	/** Creates a selector of the years 1970 to 2069, showing today. */
	public SimpleDateSelector() {
		this(1970, 100);
	}

	/**
	 * Creates a selector of yearCount years from firstYear on, showing today (or the nearest
	 * day of those years).
	 */
	public SimpleDateSelector(int firstYear, int yearCount) {
		super(new BorderLayout(2, 2));
		this.firstYear = firstYear;
		this.yearCount = Math.max(1, yearCount);
		for (int y = firstYear; y < firstYear + this.yearCount; y++) {
			yearBox.addItem(y);
		}
		String[] months = new DateFormatSymbols().getMonths();
		for (int m = 0; m < 12; m++) {
			monthBox.addItem(months[m]);
		}
		int year = calendar.get(Calendar.YEAR);
		if (year < firstYear || year >= firstYear + this.yearCount) {
			calendar.set(Calendar.YEAR, Math.max(firstYear, Math.min(firstYear + this.yearCount - 1, year)));
		}
		dayBox.addActionListener(e -> userSelected());
		monthBox.addActionListener(e -> userSelected());
		yearBox.addActionListener(e -> userSelected());
		setBorder(BorderFactory.createEtchedBorder());
		setCompactView(false);
	}

	/** Returns the selected date (with the time of day it was given). */
	public Date getDate() {
		return calendar.getTime();
	}

	/**
	 * Selects the date's day and fires "date" if it changed.
	 * @throws IllegalArgumentException if the date lies outside the selector's years
	 */
	public void setDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		if (year < firstYear || year >= firstYear + yearCount) {
			throw new IllegalArgumentException("Year " + year + " is outside " + firstYear + ".." + (firstYear + yearCount - 1));
		}
		Date old = getDate();
		calendar.setTime(date);
		updateView();
		firePropertyChange("date", old, getDate());
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	/** Returns the month, 0 for January as in Calendar. */
	public int getMonth() {
		return calendar.get(Calendar.MONTH);
	}

	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/** Switches between the one-row view and the view with the month grid. */
	public void setCompactView(boolean compact) {
		compactView = compact;
		removeAll();
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		if (compact) {
			top.add(dayBox);
		}
		top.add(monthBox);
		top.add(yearBox);
		add(top, BorderLayout.NORTH);
		if (!compact) {
			add(dayGrid, BorderLayout.CENTER);
		}
		updateView();
		revalidate();
		repaint();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		dayBox.setEnabled(enabled);
		monthBox.setEnabled(enabled);
		yearBox.setEnabled(enabled);
		for (java.awt.Component c : dayGrid.getComponents()) {
			c.setEnabled(enabled);
		}
	}

	private void userSelected() {
		if (adjusting || yearBox.getSelectedItem() == null || dayBox.getSelectedItem() == null) {
			return;
		}
		select((Integer) yearBox.getSelectedItem(), monthBox.getSelectedIndex(), (Integer) dayBox.getSelectedItem());
	}

	private void select(int year, int month, int day) {
		Date old = getDate();
		Calendar c = (Calendar) calendar.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		calendar.setTime(c.getTime());
		updateView();
		firePropertyChange("date", old, getDate());
	}

	private void updateView() {
		adjusting = true;
		try {
			yearBox.setSelectedItem(getYear());
			monthBox.setSelectedIndex(getMonth());
			int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (dayBox.getItemCount() != days) {
				dayBox.removeAllItems();
				for (int d = 1; d <= days; d++) {
					dayBox.addItem(d);
				}
			}
			dayBox.setSelectedItem(getDay());
			if (!compactView) {
				fillDayGrid(days);
			}
		} finally {
			adjusting = false;
		}
	}

	private void fillDayGrid(int days) {
		dayGrid.removeAll();
		String[] names = new DateFormatSymbols().getShortWeekdays();
		int firstDay = calendar.getFirstDayOfWeek();
		for (int i = 0; i < 7; i++) {
			JLabel l = new JLabel(names[(firstDay - 1 + i) % 7 + 1], SwingConstants.CENTER);
			l.setForeground(Color.GRAY);
			dayGrid.add(l);
		}
		Calendar c = (Calendar) calendar.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		int offset = (c.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
		for (int i = 0; i < offset; i++) {
			dayGrid.add(new JLabel());
		}
		for (int d = 1; d <= days; d++) {
			JToggleButton b = new JToggleButton(String.valueOf(d), d == getDay());
			b.setMargin(new Insets(0, 0, 0, 0));
			b.setEnabled(isEnabled());
			int day = d;
			b.addActionListener(e -> select(getYear(), getMonth(), day));
			dayGrid.add(b);
		}
		dayGrid.revalidate();
		dayGrid.repaint();
	}
}
