/*
 * A modal dialog that lists the disabled alarms of an AlarmData source in a sortable table and
 * lets the user tick rows and enable them again. setAlarmData passes the source to the table
 * model. The model registers as a listener and, on each dispatch, rebuilds its row list on the
 * event thread, fires a data change and recomputes row heights so wrapped comments fit. The
 * renderers look up the Alarm behind each view row through the model, and the severity cell is
 * coloured from the descriptors given to setAlarmDescriptors. OK and Apply send the ticked alarms
 * to enableAlarms, and OK and Cancel then dispose the dialog.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

@AutoScalable
public class DisabledAlarmsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final String ACTIVE = "ACTIVE";
	private static final String NOT_ACTIVE = "NOT ACTIVE";

	/**
	 * Wraps the comment text in its own class so that getTable can bind CommentRenderer to the
	 * Comment column through setDefaultRenderer by class.
	 */
	private static final class Comment {
		final String comment;

		public Comment(String comment) {
			this.comment = comment;
		}
	}

	private class TableModel extends AbstractTableModel implements AlarmDataListener {

		private static final long serialVersionUID = 1L;

		private AlarmData data;

		/**
		 * Rows in model order, refilled only by filterData; the renderers and enableSelected read
		 * this list directly.
		 */
		private List<Alarm> showableData = new ArrayList<>();

		/**
		 * Off-screen renderer used only to measure how many wrapped lines a comment takes at the
		 * current column width; it is never shown in the table.
		 */
		private CommentRenderer lineMeasurer = new CommentRenderer();

		@Override
		public void alarmsDispatched(AlarmDataEvent e) {
			refreshData();
		}

		/**
		 * Detaches from the previous source before attaching the new one, so only one source
		 * drives the model; a null source leaves an empty table after the refresh.
		 */
		public void setData(AlarmData data) {
			if (this.data != null) {
				this.data.removeAlarmDataListener(this);
			}
			showableData.clear();

			this.data = data;
			if (this.data != null) {
				this.data.addAlarmDataListener(this);
			}
			// The refresh is queued, so the rows appear once the event thread runs it, not when
			// this method returns.
			refreshData();
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return "Enable";
			case 1:
				return "Server";
			case 2:
				return "Device Name";
			case 3:
				return "Message";
			case 4:
				return "Sev";
			case 5:
				return "Comment";
			case 6:
				return "Disabled By";
			case 7:
				return "Disabled At";
			case 8:
				return "Active";
			}

			return super.getColumnName(columnIndex);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {

			switch (columnIndex) {
			case 0:
				return Boolean.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
			case 3:
				return String.class;
			case 4:
				return Integer.class;
			case 5:
				return Comment.class;
			case 6:
				return String.class;
			case 7:
				return Date.class;
			case 8:
				return String.class;
			}

			return super.getColumnClass(columnIndex);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {

			return columnIndex == 0;
		}

		@Override
		public int getColumnCount() {
			return 9;
		}

		@Override
		public int getRowCount() {
			return showableData.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Alarm alarm = getAlarm(rowIndex);
			if (alarm == null) {
				return null;
			}

			switch (columnIndex) {
			case 0:
				return alarm.isSelected();
			case 1:
				return alarm.getServer();
			case 2:
				return alarm.getDevice();
			case 3:
				// Uses the alarm's text if it has one and falls back to its error string.
				return alarm.getText() != null ? alarm.getText() : alarm.getError();
			case 4:
				return alarm.getSeverity();
			case 5:
				// A fresh Comment per call makes the column value's class Comment, which selects
				// CommentRenderer.
				return new Comment(alarm.getComment());
			case 6:
				return alarm.getCaller();
			case 7:
				return alarm.getTime();
			case 8:
				// The flag is shown as one of two strings, so the column sorts and displays as
				// text.
				return alarm.isDisabledAlarmActive() ? ACTIVE : NOT_ACTIVE;
			}

			return null;
		}

		private Alarm getAlarm(int rowIndex) {
			// An index past the end yields null, so a renderer called with a row that is stale
			// after a refresh paints a blank or gray cell.
			if (showableData.size() <= rowIndex) {
				return null;
			}
			return showableData.get(rowIndex);
		}

		/**
		 * Copies every disabled alarm from the source unchanged; with no source the list stays
		 * empty.
		 */
		void filterData() {
			showableData.clear();

			if (data == null) {
				return;
			}
			Alarm[] alarms = data.getDisabledAlarms();
			for (Alarm alarm : alarms) {
				showableData.add(alarm);
			}
		}

		private void refreshData() {
			// The order matters: refill the list, then fire the change so the sorter rebuilds its
			// view mapping, then set the row heights, which need that new mapping to turn model
			// rows into view rows.
			SwingUtilities.invokeLater(() -> {
				filterData();
				fireTableDataChanged();
				setRowHeight();
			});
		}

		private void setRowHeight() {
			// Pixel height of one text line in the table's font.
			int height = table.getFontMetrics(table.getFont()).getHeight();

			// The measurer takes the Comment column's current width so its word wrapping matches
			// what the cell will show.
			Dimension dim = new Dimension(table.getColumnModel().getColumn(5).getWidth(), 500);
			lineMeasurer.setSize(dim);
			Utilities.setFixedSize(lineMeasurer, dim);

			for (int i = 0; i < showableData.size(); i++) {
				String s = showableData.get(i).getComment();
				lineMeasurer.setText(s);
				// An empty or unmeasurable comment still gets one line.
				int rows = Math.max(countLines(lineMeasurer), 1);
				// setRowHeight takes view indexes, and the sorter may order the rows differently
				// from the model.
				int idx = table.convertRowIndexToView(i);

				if (s != null) {
					// Takes the larger of the wrapped count and the count of explicit newlines;
					// for example, with a 16 px line and 2 lines the row becomes 2*16+4 = 36 px.
					rows = Math.max(rows, s.split("\n").length);
					table.setRowHeight(idx, (rows * height) + 4);
				} else {
					table.setRowHeight(idx, (rows * height) + 4);
				}

			}
		}

		// Number of wrapped lines, derived from the y position of the last character.
		private int countLines(JTextArea txtComp) {
			// Empty text counts as one line without asking the text view.
			if (txtComp.getText().length() == 0) {
				return 1;
			}
			try {
				FontMetrics fontMetrics = txtComp.getFontMetrics(txtComp.getFont());
				// Gets the y of the last character's rectangle; for example, y = 32 with a 16 px
				// line height gives 32/16+1 = 3 lines.
				int height = txtComp.modelToView(txtComp.getDocument().getEndPosition().getOffset() - 1).y;
				return (height / fontMetrics.getHeight()) + 1;
			} catch (Exception e) {
				return 1;
			}
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// Only the Enable checkbox column writes back.
			if (columnIndex != 0) {
				return;
			}

			Alarm alarm = getAlarm(rowIndex);
			if (alarm == null) {
				return;
			}

			// Ticking only marks the alarm locally; nothing is sent to the source until
			// enableSelected runs.
			alarm.setSelected((Boolean) value);
		}
	}

	/**
	 * A single instance paints every Comment cell as word-wrapped, read-only text, so its text is
	 * overwritten on each paint.
	 */
	private class CommentRenderer extends JTextArea implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		public CommentRenderer() {
			setEditable(false);
			setLineWrap(true);
			setWrapStyleWord(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// The cast holds because only values of class Comment are routed to this renderer.
			setText(((Comment) value).comment);
			return this;
		}

	}

	private class BooleanRenderer extends JCheckBox implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		private final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		public BooleanRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// Converts the view row to a model row because the sorter may reorder the rows.
			Alarm alarm = DisabledAlarmsDialog.this.getModel().getAlarm(table.convertRowIndexToModel(row));
			if (alarm != null) {
				if (isSelected) {
					setForeground(table.getSelectionForeground());
					super.setBackground(table.getSelectionBackground());
				} else {
					setForeground(table.getForeground());
					setBackground(table.getBackground());
				}
				setSelected((Boolean) value);

				if (hasFocus) {
					setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
				} else {
					setBorder(noFocusBorder);
				}

			} else {
				// Rows with no backing alarm are painted gray.
				setBackground(Color.GRAY);
			}

			return this;
		}

	}

	/**
	 * Default renderer for the String, Integer and Object columns; it adds severity colouring on
	 * top of the tooltip label.
	 */
	private class Renderer extends TooltipTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {

			JLabel c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if ((row >= 0) && (row < model.getRowCount())) {

				Alarm alarm = getModel().getAlarm(table.convertRowIndexToModel(row));
				// Only model column 4 (Sev) is coloured; converting the column index keeps this
				// check tied to the model column.
				if ((alarm != null) && (table.convertColumnIndexToModel(column) == 4)) {
					Color back = extractColor(alarm.getSeverity());
					Color fore = extractFGColor(alarm.getSeverity());
					if (isSelected) {
						// A darker shade while selected keeps the selection visible on the
						// severity colour.
						c.setBackground(back.darker());
					} else {
						c.setBackground(back);
					}

					c.setForeground(fore);
				} else if (isSelected) {
					setForeground(table.getSelectionForeground());
					super.setBackground(table.getSelectionBackground());
				} else {
					setForeground(table.getForeground());
					setBackground(table.getBackground());
				}
				return c;
			}
			return c;
		}
	};

	private class DateRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
		 * Produces the same shape as the sample string that getTable uses to size the Disabled At
		 * column.
		 */
		private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS - MMM dd");

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if ((row >= 0) && (row < model.getRowCount())) {

				// The value is the alarm's Date from column 7, and the same formatted text serves
				// as its tooltip.
				String val = formatter.format(value);
				c.setText(val);
				c.setToolTipText(val);
				return c;
			}
			return c;
		}
	}

	/**
	 * Returns the background for the first descriptor whose half-open range [lower, higher) holds
	 * the severity. For example, a range of 10 to 20 holds 19 but not 20. Warning, Error and Fatal
	 * map to their colours and any other severity to the normal colour; with no descriptors or no
	 * match the result is white.
	 */
	private Color extractColor(int severity) {
		if (descriptors == null) {
			return Color.WHITE;
		}
		for (AlarmDescriptor descriptor : descriptors) {
			if (descriptor.getLower() <= severity && descriptor.getHigher() > severity) {
				Severity sev = descriptor.getSeverity();
				if (sev == Severity.Warning) {
					return OfficialColorRecomendations.WARNING_BACKGROUND_COLOR;
				}
				if (sev == Severity.Error) {
					return OfficialColorRecomendations.ERROR_BACKGROUND_COLOR;
				}
				if (sev == Severity.Fatal) {
					return OfficialColorRecomendations.FATAL_ERROR_BACKGROUND_COLOR;
				}
				return OfficialColorRecomendations.NORMAL_BACKGROUND_COLOR;
			}
		}

		return Color.WHITE;
	}

	/**
	 * Same range lookup as extractColor, but for the font colour, with black when there are no
	 * descriptors or no match.
	 */
	private Color extractFGColor(int severity) {
		if (descriptors == null) {
			return Color.BLACK;
		}
		for (AlarmDescriptor descriptor : descriptors) {
			if (descriptor.getLower() <= severity && descriptor.getHigher() > severity) {
				Severity sev = descriptor.getSeverity();
				if (sev == Severity.Warning) {
					return OfficialColorRecomendations.WARNING_FONT_COLOR;
				}
				if (sev == Severity.Error) {
					return OfficialColorRecomendations.ERROR_FONT_COLOR;
				}
				if (sev == Severity.Fatal) {
					return OfficialColorRecomendations.FATAL_ERROR_FONT_COLOR;
				}
				return OfficialColorRecomendations.NORMAL_FONT_COLOR;
			}
		}
		return Color.BLACK;
	}

	/**
	 * Stays null until setAlarmDescriptors is called, and both colour lookups fall back to
	 * defaults in that case.
	 */
	private AlarmDescriptor[] descriptors;
	private TableModel model;
	private JTable table;
	private TableRowSorter<TableModel> rowSorter;
	private JPanel contentPanel;
	private JButton applyButton;
	private JButton cancelButton;
	private JButton okButton;

	public DisabledAlarmsDialog() {
		super();
		initialize();
	}

	/**
	 * This method initializes this dialog.
	 *
	 */
	private void initialize() {
		setSize(1000, 400);
		// Being modal, showing the dialog blocks the caller until it is disposed.
		setModal(true);
		setContentPane(getContentPanel());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Utilities.getImage("alarmviewer.png"));
	}

	/**
	 * This method initializes contentPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());

			JScrollPane scroll = new JScrollPane(getTable());

			// The table spans all three button columns and takes all extra space; the buttons sit
			// on the row below.
			contentPanel.add(scroll, Utilities.gbc(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, 5));
			okButton = new JButton("OK");
			okButton.addActionListener((ActionEvent e) -> {
				// Enables the ticked alarms before closing, so OK works like Apply followed by
				// Cancel.
				enableSelected();
				dispose();
			});
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener((ActionEvent e) -> {
				dispose();
			});
			applyButton = new JButton("Apply");
			applyButton.addActionListener(e -> {
				enableSelected();
			});

			// The OK cell takes all the horizontal weight and anchors east, which pushes the three
			// buttons to the right edge.
			contentPanel.add(okButton, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(cancelButton, Utilities.gbc(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(applyButton, Utilities.gbc(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 0, 5, 5, 5));
		}

		return contentPanel;
	}

	/**
	 * Collects the ticked alarms and clears their ticks, so a later Apply does not send them
	 * again. It then calls enableAlarms even when nothing is ticked, as long as a source is set.
	 */
	private void enableSelected() {
		AlarmData alarmData = getModel().data;
		List<Alarm> alarms = getModel().showableData;
		List<Alarm> enabled = new ArrayList<>();
		for (Alarm alarm : alarms) {
			if (alarm.isSelected()) {
				enabled.add(alarm);
				alarm.setSelected(false);
			}
		}

		if (alarmData != null) {
			alarmData.enableAlarms(enabled.toArray(new Alarm[enabled.size()]));
		}
	}

	private JTable getTable() {
		if (table == null) {
			// Reapplies the fixed widths of the Enable, Sev, Disabled At and Active columns after
			// each model event.
			table = new JTable(getModel()) {

				private static final long serialVersionUID = 1L;

				@Override
				public void tableChanged(TableModelEvent e) {
					super.tableChanged(e);

					Utilities.setFixedSize(getColumnModel(), 0, 50, false);
					Utilities.setFixedSize(getColumnModel(), 4, 35, false);

					int width = 150;
					if (getFont() != null) {
						// The Disabled At column is as wide as a sample string shaped like the
						// DateRenderer output, plus 5 px; it is 150 px while there is no font.
						width = (5 + getFontMetrics(getFont()).stringWidth("33:33:33.333 - MMM 33"));
					}
					Utilities.setFixedSize(getColumnModel(), 7, width, false);
					Utilities.setFixedSize(getColumnModel(), 8, 70, false);
				}
			};
			table.setColumnSelectionAllowed(false);
			table.setRowSelectionAllowed(true);
			table.getTableHeader().setReorderingAllowed(false);

			// Resizing the Comment column changes its wrapping, so every row height is recomputed.
			table.getColumnModel().getColumn(5).addPropertyChangeListener(e -> {
				if ("width".equals(e.getPropertyName())) {
					model.setRowHeight();
				}
			});

			// Only one row can be selected at a time.
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			table.setDefaultRenderer(String.class, new Renderer());
			table.setDefaultRenderer(Integer.class, new Renderer());
			table.setDefaultRenderer(Object.class, new Renderer());
			table.setDefaultRenderer(Date.class, new DateRenderer());
			table.setDefaultRenderer(Comment.class, new CommentRenderer());
			table.setDefaultRenderer(Boolean.class, new BooleanRenderer());

			rowSorter = new TableRowSorter<>(getModel());
			table.setRowSorter(rowSorter);

			// Initial sort is by Disabled At, newest first.
			RowSorter.SortKey sortKey = new RowSorter.SortKey(7, SortOrder.DESCENDING);
			List<RowSorter.SortKey> keys = new ArrayList<>();
			keys.add(sortKey);
			rowSorter.setSortKeys(keys);

		}

		return table;
	}

	/**
	 * The title names the source's system and context; a null source clears the title.
	 */
	public void setAlarmData(AlarmData data) {
		getModel().setData(data);
		if (data == null) {
			setTitle(null);
		} else {
			setTitle("Disabled alarm list for " + data.getSystem() + " in context " + data.getContext());
		}
	}

	/**
	 * Created lazily so that the table, the sorter and the renderers all share one model instance.
	 */
	private TableModel getModel() {
		if (model == null) {
			model = new TableModel();
		}
		return model;
	}

	public void setAlarmDescriptors(AlarmDescriptor[] desc) {
		// Skips arrays with equal contents, including both being null, so no property change or
		// repaint fires for them.
		if (Arrays.equals(descriptors, desc)) {
			return;
		}
		AlarmDescriptor[] oldValue = descriptors;
		descriptors = desc;
		firePropertyChange("alarmDescriptors", oldValue, descriptors);
		// Repaints so the severity cells pick up the new colours.
		repaint();
	}

	public AlarmDescriptor[] getAlarmDescriptors() {
		return descriptors;
	}

}
