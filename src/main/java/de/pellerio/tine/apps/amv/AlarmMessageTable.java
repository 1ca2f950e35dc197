/*
 * Swing panel that shows alarm occurrences in a sortable JTable and reports its counts to
 * listeners through property changes. Incoming batches go through the inner model's add, which
 * merges updates into a list kept in arrival order; the table reads that list in reverse. Trimming
 * to messageBuffer happens in clear, which runs after each batch when autoClear is on. One timer
 * marks alarms as dirty when their server data is stale, and a second timer refreshes durations.
 */
package de.pellerio.tine.apps.amv;

import com.cosylab.gui.components.util.PaintHelper;

import de.pellerio.tine.apps.alarmview.Duration;
import de.pellerio.tine.apps.alarmview.OfficialColorRecomendations;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

public class AlarmMessageTable extends JPanel {

	private class TableModel extends AbstractTableModel {

		/**
		 * Switched through setSeverityVisible; when true, a seventh column shows the severity.
		 */
		private boolean includeSeverity = false;

		private static final long serialVersionUID = 1L;

		/**
		 * Kept in arrival order with the oldest at index 0.
		 */
		private List<AlarmMessage> visible = new LinkedList<AlarmMessage>();

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "Generated";
			case 1:
				return "Device";
			case 2:
				return "Message";
			case 3:
				return "Code";
			case 4:
				return "Cleared";
			case 5:
				return "Duration";
			case 6:
				return "Sev";
			}

			return super.getColumnName(column);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return Date.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
			case 3:
				return String.class;
			case 4:
				return Date.class;
			case 5:
				return Duration.class;
			case 6:
				return Integer.class;
			}
			return super.getColumnClass(columnIndex);
		}

		@Override
		public int getColumnCount() {
			if (includeSeverity) {
				return 7;
			}
			return 6;
		}

		@Override
		public int getRowCount() {
			return visible.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			if (rowIndex >= visible.size()) {
				return null;
			}

			// Rows are read from the end of the list; for example, with 5 entries row 0 maps to
			// index 4 and row 4 maps to index 0.
			AlarmMessage m = visible.get(visible.size() - rowIndex - 1);

			switch (columnIndex) {
			case 0:
				return m.getStartDate();
			case 1:
				return m.getDevice();
			case 2:
				return m.getMessage();
			case 3:
				return String.valueOf(m.getCode());
			case 4:
				return m.getClearDate();
			case 5:
				return new Duration(m.getDuration());
			case 6:
				return m.getSeverity();
			}

			return null;
		}

		/**
		 * Scans the whole list. An exact duplicate returns true at once and changes nothing
		 * further. An entry for the same occurrence is swapped in place, keeping its position. Any
		 * other occurrence from the same source is terminated, using the new alarm's start date as
		 * its clear date. A true result stops the caller from appending the new alarm.
		 */
		private boolean replaceExisting(AlarmMessage m) {
			boolean replaced = false;
			for (int i = 0; i < visible.size(); i++) {
				AlarmMessage m1 = visible.get(i);
				if (m1.totalyEqual(m)) {
					return true;
				}

				if (m1.equalsStartServerDeviceCode(m)) {
					visible.remove(i);
					visible.add(i, m);
					replaced = true;
				} else {
					if (m1.equalsServerDeviceCode(m)) {
						m1.terminate(m.getStartDate());
					}
				}
			}

			return replaced;
		}

		public void add(AlarmMessage[] messages) {

			// process the ones received - check if they must create new entries or change the timestamps for the
			// latests with the same tag
			for (AlarmMessage m : messages) {

				if (replaceExisting(m)) {
					continue;
				}
				visible.add(m);

			}

			updateCounts();
			fireTableDataChanged();
		}

		public void clear() {
			// clear buffer - if necessary
			boolean recount = false;
			// Drops terminated entries from the oldest end while the list is larger than
			// messageBuffer, and stops at the first open alarm. For example, with a buffer of 1000
			// and 1003 entries where the third is still open, two are removed and 1001 remain.
			while (visible.size() > messageBuffer && visible.get(0).isTerminated()) {
				visible.remove(0);
				recount = true;
			}

			if (recount) {
				updateCounts();
			}
			fireTableDataChanged();

		}

		private void updateCounts() {
			{

				long activeCount = visible.stream().filter(m -> !m.isTerminated()).count();

				// The count includes terminated entries, while activeCount covers only open ones.
				AlarmMessageTable.this.setCount((visible.size()));
				AlarmMessageTable.this.setActiveCount((int) activeCount);

				// This reads the count field that setCount has just updated. The last date comes
				// from the most recently appended entry.
				if (count > 0) {
					AlarmMessageTable.this.setLastDate(visible.get(visible.size() - 1).getStartDate());
				} else {
					AlarmMessageTable.this.setLastDate(null);
				}
			}
		}

		public void empty() {
			visible.clear();
			AlarmMessageTable.this.setCount(0);
			AlarmMessageTable.this.setActiveCount(0);
			AlarmMessageTable.this.setLastDate(null);
			fireTableDataChanged();
		}

		public AlarmMessage getAlarm(int row) {
			if (visible.size() - row - 1 < 0) {
				return null;
			}
			return visible.get(visible.size() - row - 1);
		}

		/**
		 * Server time is estimated as the local clock plus the stored difference. Any entry whose
		 * last server timestamp is more than an hour behind that estimate is marked dirty; for
		 * example, with a difference of 0 and a last timestamp two hours ago, the entry turns
		 * dirty.
		 */
		public void markDirtyAlarms() {

			long time = System.currentTimeMillis();

			for (int i = 0; i < visible.size(); i++) {
				long diff = visible.get(i).getServerTimestampDifference();
				if (time + diff - visible.get(i).getLastTimestamp() > 60 * 60 * 1000l) {
					visible.get(i).setDirty();
				}
			}

			updateCounts();
			fireTableDataChanged();
			AlarmMessageTable.this.repaint();
		}
	}

	private class Renderer extends DefaultTableCellRenderer {

		/**
		 * Background for even rows; odd rows get the lighter shade.
		 */
		private final Color DARK_COLOR = new Color(239, 239, 239);

		private final Color LIGHT_COLOR = new Color(247, 247, 247);

		private static final long serialVersionUID = 1L;

		private SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss z");

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// The view row is converted to a model row, and getAlarm then reverses it into a list
			// index.
			AlarmMessage m = row < table.getRowCount() ? tableModel.getAlarm(table.convertRowIndexToModel(row)) : null;

			if (value instanceof Date) {
				((JLabel) c).setText(formatter.format(value));
				((JLabel) c).setToolTipText(String.valueOf(value));
			} else if (value instanceof String) {
				((JLabel) c).setToolTipText((String) value);
			} else {
				((JLabel) c).setToolTipText(String.valueOf(value));
			}

			// Every row first gets the striped colors; severity or dirty state may override them
			// below.
			c.setBackground(row % 2 == 0 ? DARK_COLOR : LIGHT_COLOR);
			c.setForeground(Color.BLACK);

			if (m != null) {

				if (!m.isTerminated()) {

					// Severity above 12 is fatal, 9 to 12 is an error, and anything lower is a
					// warning. Only open alarms get these colors.
					if (m.getSeverity() > 12) {
						c.setBackground(OfficialColorRecomendations.FATAL_ERROR_BACKGROUND_COLOR);
						c.setForeground(OfficialColorRecomendations.FATAL_ERROR_FONT_COLOR);
					} else if (m.getSeverity() > 8) {
						c.setBackground(OfficialColorRecomendations.ERROR_BACKGROUND_COLOR);
						c.setForeground(OfficialColorRecomendations.ERROR_FONT_COLOR);
					} else {
						c.setBackground(OfficialColorRecomendations.WARNING_BACKGROUND_COLOR);
						c.setForeground(OfficialColorRecomendations.WARNING_FONT_COLOR);
					}
				}

				// Dirty alarms count as terminated, so they skip the severity colors and show gray
				// with black text.
				if (m.isDirty()) {
					c.setBackground(Color.GRAY);
				}
			}

			return c;
		}
	}

	private static final long serialVersionUID = 1L;

	private JTable table;

	private TableModel tableModel;

	private boolean autoClear = true;

	private JScrollPane scroll;

	/**
	 * Upper limit used by clear; open alarms are never dropped to reach it.
	 */
	private int messageBuffer = 1000;

	private int count = 0;

	private int activeCount = 0;

	private Date lastDate;

	private Renderer renderer;

	private Timer watchDogTimer;

	private boolean timeout = false;

	/**
	 * Reset each time the timeout flag changes and passed on to the timeout painting.
	 */
	private Date timeoutTime = new Date();

	/**
	 * Create the panel.
	 */
	public AlarmMessageTable() {
		super();
		initialize();
	}

	private void initialize() {

		// The renderer must exist before initWidths runs, because initWidths measures with it.
		tableModel = new TableModel();

		table = new JTable(tableModel);
		// Column dragging is disabled, so the fixed column indices used in initWidths stay at the
		// same positions.
		table.getTableHeader().setReorderingAllowed(false);
		renderer = new Renderer();
		table.setDefaultRenderer(Date.class, renderer);
		table.setDefaultRenderer(String.class, renderer);
		table.setDefaultRenderer(Integer.class, renderer);
		table.setDefaultRenderer(Duration.class, renderer);

		initWidths();

		TableRowSorter<TableModel> rowSorter = new TableRowSorter<TableModel>(tableModel);
		table.setRowSorter(rowSorter);

		// The table starts sorted by generation date in descending order, newest first.
		RowSorter.SortKey sortKey = new RowSorter.SortKey(0, SortOrder.DESCENDING);
		List<RowSorter.SortKey> keys = new ArrayList<>();
		keys.add(sortKey);
		rowSorter.setSortKeys(keys);

		scroll = new JScrollPane(table);

		setLayout(new BorderLayout());
		add(scroll, BorderLayout.CENTER);

		// Every 10 seconds, checks for stale alarms and marks them dirty.
		watchDogTimer = new Timer(10000, e -> tableModel.markDirtyAlarms());

		watchDogTimer.start();

		// Every 5 seconds, recalculates durations so open alarms keep counting up.
		new Timer(5000, e -> {
			refreshAlarmDuration();
		}).start();

	}

	public void setSeverityVisible(boolean visible) {
		if (tableModel.includeSeverity == visible) {
			return;
		}
		tableModel.includeSeverity = visible;
		// A structure change rebuilds the columns, which discards their widths, so initWidths
		// applies them again.
		tableModel.fireTableStructureChanged();
		initWidths();
	}

	private void initWidths() {

		// Measures a rendered current date and adds 10 percent; for example, a preferred width of
		// 150 gives 165 for both date columns.
		Dimension dim = renderer.getTableCellRendererComponent(table, new Date(), false, false, 0, 0).getPreferredSize();

		int width = (int) (dim.width * 1.1);

		Utilities.setFixedSize(table.getColumnModel(), 0, width, true);
		Utilities.setFixedSize(table.getColumnModel(), 3, 45, true);
		Utilities.setFixedSize(table.getColumnModel(), 4, width, true);

		if (tableModel.includeSeverity) {
			Utilities.setFixedSize(table.getColumnModel(), 6, 45, true);
		}

	}

	public void clearMessages() {
		tableModel.clear();
	}

	public void setAutoClear(boolean auto) {
		if (autoClear == auto) {
			return;
		}
		this.autoClear = auto;
		// Turning auto-clear on trims the buffer immediately.
		if (autoClear) {
			clearMessages();
		}
		firePropertyChange("autoClear", !autoClear, autoClear);
	}

	public boolean isAutoClear() {
		return autoClear;
	}

	public int getMessageBuffer() {
		return messageBuffer;
	}

	public void setMessageBuffer(int messageBuffer) {
		if (this.messageBuffer == messageBuffer) {
			return;
		}
		int oldValue = this.messageBuffer;
		this.messageBuffer = messageBuffer;
		// A new buffer size is applied at once, whether or not auto-clear is on.
		clearMessages();
		firePropertyChange("messageBuffer", oldValue, this.messageBuffer);
	}

	public void addAlarmMessage(AlarmMessage[] messages) {

		tableModel.add(messages);

		if (autoClear) {
			clearMessages();
		}

	}

	public void emptyTable() {
		tableModel.empty();
	}

	/**
	 * Like the other private setters, it fires a property change only when the value actually
	 * changes.
	 */
	private void setCount(int count) {
		if (this.count == count) {
			return;
		}
		int oldValue = this.count;
		this.count = count;
		firePropertyChange("count", oldValue, count);
	}

	public int getCount() {
		return count;
	}

	private void setActiveCount(int count) {
		if (activeCount == count) {
			return;
		}
		int oldValue = activeCount;
		activeCount = count;
		firePropertyChange("activeCount", oldValue, activeCount);
	}

	public int getActiveAlarmCount() {
		return activeCount;
	}

	private void setLastDate(Date date) {
		// Treats two nulls as equal and otherwise compares with Date.equals, so an unchanged date
		// fires no event.
		if ((lastDate != null && lastDate.equals(date)) || (lastDate == null && date == null)) {
			return;
		}
		Date oldValue = lastDate;
		lastDate = date;
		firePropertyChange("lastDate", oldValue, lastDate);
	}

	public Date getLastDate() {
		return lastDate;
	}

	public void setTimeout(boolean timeout) {
		if (this.timeout == timeout) {
			return;
		}
		this.timeout = timeout;
		firePropertyChange("timeout", !timeout, timeout);
		timeoutTime = new Date();
		repaint();
	}

	public boolean isTimeout() {
		return timeout;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (timeout) {

			// Paints a square the size of the smaller dimension, centered horizontally and aligned
			// to the top.
			int size = Math.min(getWidth(), getHeight());
			int x = (getWidth() - size) / 2;
			int y = 0;

			PaintHelper.paintTimeout(g, x, y, size, timeoutTime);
		}
	}

	private void refreshAlarmDuration() {
		// Cleared alarms are refreshed too, but their durations stay the same.
		tableModel.visible.forEach(m -> m.refreshDuration());
		tableModel.fireTableDataChanged();
	}
}
