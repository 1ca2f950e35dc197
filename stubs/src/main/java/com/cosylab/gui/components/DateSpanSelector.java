/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.DateSpanSelector), written from the callers of this tree.
 */
package com.cosylab.gui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import com.cosylab.util.DateSpan;

/**
 * A month calendar for selecting a span of days. A click selects a day, a drag over days selects
 * them all; a click with Shift held goes to the cell click listeners (the end of the clicked day),
 * or, when there are none, stretches the selection to that day. The arrows page the months. A
 * selection made with the mouse runs from the beginning of its first day to the end of its last;
 * setSelectedDateSpan keeps the span as given. Each new span fires the property "selectedDateSpan".
 */
public class DateSpanSelector extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Calendar month = Calendar.getInstance();
	private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
	private final DayGrid grid = new DayGrid();
	private final JButton previous = new JButton("<");
	private final JButton next = new JButton(">");
	private final List<Consumer<Date>> cellClickListeners = new ArrayList<>();
	private DateSpan selectedDateSpan;

	/** Creates a calendar showing this month, with today selected. */
	public DateSpanSelector() {
		super(new BorderLayout());
		Calendar start = Calendar.getInstance();
		normalizeToBeginningOfDay(start);
		Calendar end = (Calendar) start.clone();
		normalizeToEndOfDay(end);
		selectedDateSpan = new DateSpan(start.getTime(), end.getTime());
		month.setTime(start.getTime());
		month.set(Calendar.DAY_OF_MONTH, 1);

		previous.addActionListener(e -> page(-1));
		next.addActionListener(e -> page(1));
		for (JButton b : new JButton[] { previous, next }) {
			b.setMargin(new java.awt.Insets(0, 4, 0, 4));
			b.setFocusable(false);
		}
		JPanel header = new JPanel(new BorderLayout());
		header.add(previous, BorderLayout.WEST);
		header.add(monthLabel, BorderLayout.CENTER);
		header.add(next, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		add(grid, BorderLayout.CENTER);
		updateMonthLabel();
	}

	/** Sets the calendar to the first moment (00:00:00.000) of its day. */
	public static void normalizeToBeginningOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/** Sets the calendar to the last moment (23:59:59.999) of its day. */
	public static void normalizeToEndOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
	}

	public DateSpan getSelectedDateSpan() {
		return selectedDateSpan;
	}

	/**
	 * Selects the span and fires "selectedDateSpan" if it changed.
	 * @param show whether the calendar pages to the month where the span starts
	 */
	public void setSelectedDateSpan(DateSpan span, boolean show) {
		DateSpan old = selectedDateSpan;
		selectedDateSpan = span;
		if (show) {
			month.setTime(span.getStartingDate());
			month.set(Calendar.DAY_OF_MONTH, 1);
			updateMonthLabel();
		}
		grid.repaint();
		firePropertyChange("selectedDateSpan", old, span);
	}

	/**
	 * Returns the beginning of the selected day when exactly one whole day is selected, else null.
	 */
	public Date getSelectedDate() {
		Calendar c = Calendar.getInstance();
		c.setTime(selectedDateSpan.getStartingDate());
		normalizeToBeginningOfDay(c);
		Date begin = c.getTime();
		normalizeToEndOfDay(c);
		if (begin.equals(selectedDateSpan.getStartingDate()) && c.getTime().equals(selectedDateSpan.getFinishingDate())) {
			return begin;
		}
		return null;
	}

	/** Adds a listener of Shift-clicks on day cells; it gets the end of the clicked day. */
	public void addCellClickListener(Consumer<Date> listener) {
		cellClickListeners.add(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		previous.setEnabled(enabled);
		next.setEnabled(enabled);
		grid.setEnabled(enabled);
		grid.repaint();
	}

	private void page(int months) {
		month.add(Calendar.MONTH, months);
		updateMonthLabel();
		grid.repaint();
	}

	private void updateMonthLabel() {
		monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
	}

	private void selectDays(Date first, Date last) {
		Calendar a = Calendar.getInstance();
		a.setTime(first.before(last) ? first : last);
		normalizeToBeginningOfDay(a);
		Calendar b = Calendar.getInstance();
		b.setTime(first.before(last) ? last : first);
		normalizeToEndOfDay(b);
		setSelectedDateSpan(new DateSpan(a.getTime(), b.getTime()), false);
	}

	/**
	 * The grid of the days of the shown month, under a row of weekday names.
	 */
	private final class DayGrid extends JComponent {

		private static final long serialVersionUID = 1L;

		private Date pressed;
		private Date dragged;

		DayGrid() {
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (!isEnabled()) {
						return;
					}
					pressed = dayAt(e.getX(), e.getY());
					dragged = pressed;
					repaint();
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (pressed != null) {
						Date d = dayAt(e.getX(), e.getY());
						if (d != null) {
							dragged = d;
							repaint();
						}
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if (pressed == null) {
						return;
					}
					Date first = pressed;
					Date last = dragged;
					pressed = null;
					dragged = null;
					if (e.isShiftDown() && first.equals(last)) {
						shiftClick(first);
					} else {
						selectDays(first, last);
					}
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		private void shiftClick(Date day) {
			Calendar c = Calendar.getInstance();
			c.setTime(day);
			normalizeToEndOfDay(c);
			if (cellClickListeners.isEmpty()) {
				selectDays(selectedDateSpan.getStartingDate(), c.getTime());
			} else {
				for (Consumer<Date> l : new ArrayList<>(cellClickListeners)) {
					l.accept(c.getTime());
				}
			}
		}

		@Override
		public Dimension getPreferredSize() {
			return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(7 * 28, 7 * 18);
		}

		/** Returns the first cell's day (it may lie in the month before). */
		private Calendar firstCell() {
			Calendar c = (Calendar) month.clone();
			int offset = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
			c.add(Calendar.DAY_OF_MONTH, -offset);
			normalizeToBeginningOfDay(c);
			return c;
		}

		private Date dayAt(int x, int y) {
			int col = x * 7 / Math.max(1, getWidth());
			int row = y * 7 / Math.max(1, getHeight()) - 1;
			if (row < 0 || col < 0 || col > 6 || row > 5) {
				return null;
			}
			Calendar c = firstCell();
			c.add(Calendar.DAY_OF_MONTH, row * 7 + col);
			return c.getTime();
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			double cw = getWidth() / 7.0;
			double ch = getHeight() / 7.0;
			Font font = getFont() == null ? UIManager.getFont("Label.font") : getFont();
			g2.setFont(font.deriveFont((float) Math.max(7, Math.min(font.getSize2D(), ch * 0.75))));
			FontMetrics fm = g2.getFontMetrics();
			Color fg = UIManager.getColor("Label.foreground");
			Color selection = UIManager.getColor("List.selectionBackground");
			if (fg == null) {
				fg = Color.BLACK;
			}
			if (selection == null) {
				selection = new Color(184, 207, 229);
			}
			String[] names = new DateFormatSymbols().getShortWeekdays();
			Calendar c = firstCell();
			for (int col = 0; col < 7; col++) {
				String name = names[(c.getFirstDayOfWeek() - 1 + col) % 7 + 1];
				drawCentered(g2, fm, name, col * cw, 0, cw, ch, Color.GRAY);
			}
			long selStart = selectedDateSpan.getStartingDate().getTime();
			long selEnd = selectedDateSpan.getFinishingDate().getTime();
			if (selStart > selEnd) {
				long t = selStart;
				selStart = selEnd;
				selEnd = t;
			}
			Date dragA = pressed == null ? null : (pressed.before(dragged) ? pressed : dragged);
			Date dragB = pressed == null ? null : (pressed.before(dragged) ? dragged : pressed);
			Calendar today = Calendar.getInstance();
			normalizeToBeginningOfDay(today);
			for (int row = 0; row < 6; row++) {
				for (int col = 0; col < 7; col++) {
					long dayStart = c.getTimeInMillis();
					Calendar next = (Calendar) c.clone();
					next.add(Calendar.DAY_OF_MONTH, 1);
					long dayEnd = next.getTimeInMillis() - 1;
					int x = (int) Math.round(col * cw);
					int y = (int) Math.round((row + 1) * ch);
					int w = (int) Math.round((col + 1) * cw) - x;
					int h = (int) Math.round((row + 2) * ch) - y;
					boolean inDrag = dragA != null && dayStart >= dragA.getTime() && dayStart <= dragB.getTime();
					boolean inSelection = dragA == null && dayEnd >= selStart && dayStart <= selEnd;
					if (inDrag || inSelection) {
						g2.setColor(isEnabled() ? selection : selection.brighter());
						g2.fillRect(x, y, w, h);
					}
					if (dayStart == today.getTimeInMillis()) {
						g2.setColor(Color.RED);
						g2.drawRect(x, y, w - 1, h - 1);
					}
					boolean inMonth = c.get(Calendar.MONTH) == month.get(Calendar.MONTH);
					Color text = !isEnabled() || !inMonth ? Color.GRAY : fg;
					drawCentered(g2, fm, String.valueOf(c.get(Calendar.DAY_OF_MONTH)), x, y, w, h, text);
					c = next;
				}
			}
			g2.dispose();
		}

		private void drawCentered(Graphics2D g2, FontMetrics fm, String s, double x, double y, double w, double h, Color color) {
			g2.setColor(color);
			g2.drawString(s, (float) (x + (w - fm.stringWidth(s)) / 2), (float) (y + (h - fm.getHeight()) / 2 + fm.getAscent()));
		}
	}
}
