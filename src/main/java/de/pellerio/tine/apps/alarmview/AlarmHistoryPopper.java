/*
 * Shows one alarm's history in a sortable table, that alarm's definition in a fixed 18-row
 * property table, and the alarm data text of the selected history entry. setParentAlarm moves the
 * dialog's listener registration to the new alarm and refreshes the tables. Because the dialog
 * implements Consumer<Void> and registers itself with the alarm, accept re-reads the history on
 * the Swing event thread. updateAlarmDefinitions feeds one definition into the property table, and
 * setAlarmDescriptors supplies the severity ranges that both history renderers turn into row
 * colours. Components are built lazily by their getters, starting from the constructor's call to
 * getContentPanel.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.addrUtils.TFecEntry;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * 
 * This class represents a dialog displaying the history of a main alarm
 * 
 */

@AutoScalable
public class AlarmHistoryPopper extends JDialog implements Consumer<Void> {

	private static final long serialVersionUID = 1L;

	/**
	 * Read live by TableModel and both history renderers; while null the history table has no rows
	 * and the renderers leave cells unchanged.
	 */
	private Alarm parentAlarm;
	/**
	 * Severity ranges used for row colours; while null every row is white with black text.
	 */
	private AlarmDescriptor[] descriptors;
	private JPanel contentPanel;
	private JButton setAlarmDefinitionButton;
	private SetAlarmDefinitionDialog alarmDefinitionDialog;
	private JButton closeButton;
	private JTable alarmDefinitionTable;
	private JTable alarmTable;
	private TableModel alarmTableModel;
	private AlarmDefinitionTableModel alarmDefinitionTableModel;
	private JTextArea alarmDataArea;
	private AlarmEngine engine;

	/**
	 * table cell renderer drawing some details in the alarm table
	 * 
	 */
	private class AlarmRenderer extends TooltipTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			JLabel c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Rows outside the model's current history count get the default label, so a stale
			// repaint cannot index past the history.
			if (row < 0 || row >= getAlarmTableModel().getRowCount())
				return c;
			if (parentAlarm == null)
				return c;
			// The view row is converted because the sorter reorders rows, while getHistoryAlarm
			// uses the same model order as TableModel.getValueAt.
			Alarm a = parentAlarm.getHistoryAlarm(table.convertRowIndexToModel(row));
			if (a != null) {
				Color back = extractColor(a.getSeverity());
				Color fore = extractFGColor(a.getSeverity());
				// Selected rows get a darker shade of their severity colour instead of the table's
				// selection colour, so severity stays visible while selected.
				if (isSelected)
					c.setBackground(back.darker());
				else
					c.setBackground(back);
				c.setForeground(fore);
			} else
				c.setBackground(Color.GRAY);
			return c;
		}
	}

	/**
	 * table cell renderer readable dates in the alarm table
	 * 
	 */
	private class DateRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;
		/**
		 * Prints hours, minutes, seconds and milliseconds, then the month abbreviation, day and
		 * time zone.
		 */
		private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS - MMM dd z");

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (row < 0 || row >= getAlarmTableModel().getRowCount())
				return c;
			if (parentAlarm == null)
				return c;
			Alarm a = parentAlarm.getHistoryAlarm(table.convertRowIndexToModel(row));
			// The same formatted text is used as label text and tooltip so a narrow column can
			// still be read in full.
			String val = formatter.format(value);
			c.setText(val);
			c.setToolTipText(val);
			Color back = extractColor(a.getSeverity());
			Color fore = extractFGColor(a.getSeverity());
			if (isSelected)
				c.setBackground(back.darker());
			else
				c.setBackground(back);
			c.setForeground(fore);

			return c;
		}
	}

	/**
	 * table model for alarm table
	 * 
	 */
	private class TableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		@Override
		public int getColumnCount() {
			// Columns are descriptor, time and duration, in the order of getValueAt,
			// getColumnClass and getColumnName.
			return 3;
		}

		@Override
		public int getRowCount() {
			if (parentAlarm != null)
				return parentAlarm.getHistoryCount();
			else
				return 0;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (parentAlarm == null)
				return null;
			// Indices at or beyond the current history count yield null rather than reaching
			// getHistoryAlarm.
			if (rowIndex >= parentAlarm.getHistoryCount())
				return null;
			Alarm a = parentAlarm.getHistoryAlarm(rowIndex);
			switch (columnIndex) {
			case 0:
				return a.getAlarmDescriptor();
			case 1:
				return a.getTime();
			case 2:
				// A new Duration is made on each call from the alarm's raw duration value.
				return new Duration(a.getDuration());
			default:
				return null;
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				// Column classes pick the renderers registered in getAlarmTable and tell
				// TableRowSorter how to compare, so column 1 sorts as Date values.
				return String.class;
			case 1:
				return Date.class;
			case 2:
				return Duration.class;
			default:
				return super.getClass();
			}
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "Alarm Descriptor";
			case 1:
				return "Alarm Time";
			case 2:
				return "Duration";
			default:
				return super.getColumnName(column);
			}
		}
	}

	/**
	 * table cell renderer showing a link icon for the URL row of the
	 * definition table
	 * 
	 */
	private static class DefinitionRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Row 13, column 1 is the URL row of AlarmDefinitionTableModel. It must stay in step
			// with getValueAt and with the double-click handler. Blank values and values starting
			// with "not " (case-insensitive) get no link icon.
			if (row == 13 && column == 1 && value != null && ((String) value).trim().length() > 0
					&& !((String) value).toLowerCase().startsWith("not ")) {
				l.setIcon(IconHelper.createIcon("resources/url.png"));
				return l;
			}
			// The renderer component is reused for every cell, so the icon must be cleared or the
			// link icon would appear on other rows.
			l.setIcon(null);
			return l;
		}
	}

	/**
	 * table model for alarm definition
	 * 
	 */
	private static class AlarmDefinitionTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		/**
		 * While null the table reports no rows; se and fecInfo are derived from it in setData.
		 */
		private AlarmDefinition data;
		private TSrvEntry se;
		private FECInfo fecInfo;

		public void setData(AlarmDefinition data) {
			this.data = data;
			if (data != null) {
				// The server entry gives the FEC name that getValueAt shows and the name whose
				// TQuery lookup backs the Location and Responsible rows.
				se = new TSrvEntry(data.getServer(), data.getContext());
				fecInfo = TQuery.getServerInformation(se.getFecName());
			} else
				se = null;
			// Needed because the row count switches between 0 and 18 with data.
			fireTableDataChanged();
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return "Property";
			case 1:
				return "Value";
			default:
				return super.getColumnName(columnIndex);
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			if (data == null)
				return 0;
			// One row per property; getContentPanel also sizes the top pane for 18 rows.
			return 18;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (data == null)
				return null;
			// Column 0 holds labels and column 1 values; a row index must mean the same property
			// in both switches, and row 13 must also match DefinitionRenderer and the double-click
			// handler.
			if (columnIndex == 0) {
				switch (rowIndex) {
				case 0:
					return "Alarm System";
				case 1:
					return "Device Server";
				case 2:
					return "Alarm Device";
				case 3:
					return "Device Text";
				case 4:
					return "FEC Name";
				case 5:
					return "Host Address";
				case 6:
					return "HostName";
				case 7:
					return "Location";
				case 8:
					return "Responsible";
				case 9:
					return "Alarm Text";
				case 10:
					return "Severity";
				case 11:
					return "Alarm Data Text";
				case 12:
					return "Alarm Tag";
				case 13:
					return "URL";
				case 14:
					return "Code";
				case 15:
					return "Format";
				case 16:
					return "Dimension";
				case 17:
					return "Alarm Region";
				default:
					break;
				}
			} else if (columnIndex == 1) {
				switch (rowIndex) {
				case 0:
					return data.getSystem();
				case 1:
					return data.getServer();
				case 2:
					return data.getDevice();
				case 3:
					return data.getDeviceText();
				case 4:
					return (se != null) ? se.getFecName() : null;
				case 5:
					// Each link of the server, FEC entry, host and address chain is checked, so
					// any missing part shows as an empty value instead of throwing.
					if (se == null)
						return null;
					TFecEntry tfe = se.getFecAddr();
					if (tfe == null)
						return null;
					if (tfe.fecHost == null)
						return null;
					if (tfe.fecHost.getHostAddress() == null)
						return null;
					return tfe.fecHost.getHostAddress().toString();
				case 6:
					if (se == null)
						return null;
					tfe = se.getFecAddr();
					if (tfe == null)
						return null;
					if (tfe.fecHost == null)
						return null;
					return tfe.fecHost.getHostName();
				case 7:
					return (fecInfo != null) ? fecInfo.getLocation() : null;
				case 8:
					return (fecInfo != null) ? fecInfo.getResponsible() : null;
				case 9:
					// Falls back to the tag when the definition has no alarm text.
					return (data.getAlarmText() != null) ? data.getAlarmText() : data.getTag();
				case 10:
					return data.getSeverity();
				case 11:
					return data.getDataText();
				case 12:
					return data.getTag();
				case 13:
					return data.getUrl();
				case 14:
					return data.getCode();
				case 15:
					return data.getFormat();
				case 16:
					return data.getDataSize();
				case 17:
					// The single region comes first, then the region array; for example region 3
					// with regions {1, 2} gives "3 [1, 2]".
					return String.valueOf(data.getRegion()) + " " + Arrays.toString(data.getRegions());
				default:
					break;
				}
			}
			return null;
		}
	}

	/**
	 * The engine is kept for the definition dialog and for reporting errors from opening URLs; the
	 * content is built here, so all tables exist before the first setter call.
	 */
	public AlarmHistoryPopper(AlarmEngine engine) {
		this.engine = engine;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Utilities.getImage("alarmviewer.png"));
		setSize(500, 600);
		setContentPane(getContentPanel());
	}

	/**
	 * The first descriptor whose half-open range contains the severity decides; a range with lower
	 * 0 and higher 100 matches 99 but not 100, and a later overlapping range is never reached.
	 * Severities other than Warning, Error and Fatal get the normal colour.
	 */
	private Color extractColor(int severity) {
		if (descriptors == null)
			return Color.WHITE;
		for (AlarmDescriptor d : descriptors) {
			if (d.getLower() <= severity && d.getHigher() > severity) {
				Severity sev = d.getSeverity();
				if (sev == Severity.Warning)
					return OfficialColorRecomendations.WARNING_BACKGROUND_COLOR;
				else if (sev == Severity.Error)
					return OfficialColorRecomendations.ERROR_BACKGROUND_COLOR;
				else if (sev == Severity.Fatal)
					return OfficialColorRecomendations.FATAL_ERROR_BACKGROUND_COLOR;
				else
					return OfficialColorRecomendations.NORMAL_BACKGROUND_COLOR;
			}
		}
		return Color.WHITE;
	}

	/**
	 * Uses the same matching as extractColor so text and background always come from the same
	 * descriptor; keep the two in step.
	 */
	private Color extractFGColor(int severity) {
		if (descriptors == null)
			return Color.BLACK;
		for (AlarmDescriptor d : descriptors) {
			if (d.getLower() <= severity && d.getHigher() > severity) {
				Severity sev = d.getSeverity();
				if (sev == Severity.Warning)
					return OfficialColorRecomendations.WARNING_FONT_COLOR;
				else if (sev == Severity.Error)
					return OfficialColorRecomendations.ERROR_FONT_COLOR;
				else if (sev == Severity.Fatal)
					return OfficialColorRecomendations.FATAL_ERROR_FONT_COLOR;
				else
					return OfficialColorRecomendations.NORMAL_FONT_COLOR;
			}
		}
		return Color.BLACK;
	}

	public void setAlarmDescriptors(AlarmDescriptor[] desc) {
		// Arrays with equal elements, or two nulls, cause no event and no repaint.
		if (descriptors != null && desc != null && Arrays.equals(descriptors, desc))
			return;
		if (descriptors == null && desc == null)
			return;
		AlarmDescriptor[] oldValue = descriptors;
		descriptors = desc;
		// The repaint makes the renderers recolour every row with the new ranges.
		firePropertyChange("alarmDescriptors", oldValue, descriptors);
		repaint();
	}

	public void setParentAlarm(Alarm alarm) {
		// Unregistering first stops the old alarm from triggering refreshes of the new alarm's
		// table.
		if (parentAlarm != null)
			parentAlarm.removeAlarmListener(this);
		this.parentAlarm = alarm;
		// The model is refreshed before selecting so the row count and sort reflect the new alarm.
		getAlarmTableModel().fireTableDataChanged();
		// Row 0 is a view index; with the sort on time descending it is the newest entry, and
		// selecting it makes the selection listener fill the data area.
		if (getAlarmTableModel().getRowCount() > 0)
			getAlarmTable().getSelectionModel().setSelectionInterval(0, 0);
		else
			getAlarmDataArea().setText(null);
		// Only a null alarm clears the definition table here; for any other alarm it changes only
		// through updateAlarmDefinitions.
		if (parentAlarm == null) {
			updateAlarmDefinitions(null);
			setTitle("Alarm Details: <No Alarm Selected>");
		} else {
			parentAlarm.addAlarmListener(this);
			setTitle(
					"Alarm Details: " + parentAlarm.getSystem() + ": " + parentAlarm.getServer() + "/"
							+ parentAlarm.getDevice());
			if (getAlarmTableModel().getRowCount() > 0)
				getAlarmTable().getSelectionModel().setSelectionInterval(0, 0);
		}
	}

	public void updateAlarmDefinitions(AlarmDefinition[] defs) {
		// Only the first definition is shown; null or an empty array clears the table and resets
		// the data area title.
		if (defs != null && defs.length > 0) {
			AlarmDefinition d = defs[0];
			getAlarmDefinitionTableModel().setData(d);
			getAlarmDataArea().setBorder(BorderFactory.createTitledBorder("Alarm Data: " + d.getDataText()));
		} else {
			getAlarmDefinitionTableModel().setData(null);
			getAlarmDataArea().setBorder(BorderFactory.createTitledBorder("Alarm Data: "));
		}
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());
			JScrollPane scroll1 = new JScrollPane(getAlarmDefinitionTable());
			scroll1.setMinimumSize(new Dimension(0, 0));
			// The maximum height fits all 18 definition rows plus 6 pixels and also fixes the
			// divider position below.
			scroll1.setMaximumSize(new Dimension(0, 18 * getAlarmDefinitionTable().getRowHeight() + 6));
			JScrollPane scroll2 = new JScrollPane(getAlarmTable());
			scroll2.setMinimumSize(new Dimension(0, 40));
			JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			pane.setTopComponent(scroll1);
			pane.setBottomComponent(scroll2);
			// A weight of 0 gives extra height from resizing to the history table.
			pane.setResizeWeight(0);
			// Posted to the event queue so it runs after construction finishes; the divider then
			// sits one pixel below the definition table's maximum height.
			SwingUtilities.invokeLater(() -> pane.setDividerLocation(scroll1.getMaximumSize().height + 1));
			contentPanel.add(pane,
					Utilities.gbc(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 5));
			contentPanel.add(new JScrollPane(getAlarmDataArea()),
					Utilities.gbc(0, 3, 2, 1, 1.0, 0.2, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 0, 5, 5,
							5));
			contentPanel.add(getCloseButton(),
					Utilities.gbc(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 5, 5));
			contentPanel.add(getSetAlarmDefinitionButton(),
					Utilities.gbc(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 5, 5));
		}
		return contentPanel;
	}

	private JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton("Close");
			closeButton.addActionListener((e) -> {
				dispose();
			});
		}
		return closeButton;
	}

	private JButton getSetAlarmDefinitionButton() {
		if (setAlarmDefinitionButton == null) {
			setAlarmDefinitionButton = new JButton("Set Alarm Definition");
			setAlarmDefinitionButton.addActionListener((e) -> {
				// Passes the definition currently shown, which is null when none has been set.
				getAlarmDefinitionDialog().setValues(getAlarmDefinitionTableModel().data);
				getAlarmDefinitionDialog().toFront();
				getAlarmDefinitionDialog().setVisible(true);
			});
		}
		return setAlarmDefinitionButton;
	}

	private SetAlarmDefinitionDialog getAlarmDefinitionDialog() {
		// Created once and positioned relative to this dialog only at creation.
		if (alarmDefinitionDialog == null) {
			alarmDefinitionDialog = new SetAlarmDefinitionDialog(engine);
			alarmDefinitionDialog.setLocationRelativeTo(this);
		}
		return alarmDefinitionDialog;
	}

	private JTextArea getAlarmDataArea() {
		if (alarmDataArea == null) {
			alarmDataArea = new JTextArea();
			alarmDataArea.setBorder(BorderFactory.createTitledBorder("Alarm Data: "));
			alarmDataArea.setEditable(false);
			alarmDataArea.setFocusable(false);
			alarmDataArea.setWrapStyleWord(true);
			alarmDataArea.setLineWrap(true);
		}
		return alarmDataArea;
	}

	private JTable getAlarmTable() {
		if (alarmTable == null) {
			alarmTable = new JTable(getAlarmTableModel());
			alarmTable.setColumnSelectionAllowed(false);
			alarmTable.setRowSelectionAllowed(true);
			alarmTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// On a new selection, the selected view row is converted to a model row and that
			// history entry's alarm data is shown trimmed; with no selection the text is kept.
			alarmTable.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting((e) -> {
				if (parentAlarm != null) {
					int row = alarmTable.getSelectedRow();
					if (row < 0)
						return;
					row = alarmTable.convertRowIndexToModel(alarmTable.getSelectedRow());
					String s = parentAlarm.getHistoryAlarm(row).getAlarmData();
					getAlarmDataArea().setText((s != null) ? s.trim() : null);
				}
			}));
			// JTable picks a renderer by column class and then its superclasses, so any column
			// class other than Date falls back to AlarmRenderer at worst.
			alarmTable.setDefaultRenderer(String.class, new AlarmRenderer());
			alarmTable.setDefaultRenderer(Integer.class, new AlarmRenderer());
			alarmTable.setDefaultRenderer(Object.class, new AlarmRenderer());
			alarmTable.setDefaultRenderer(Date.class, new DateRenderer());
			// create the table sorter
			TableRowSorter<TableModel> rowSorter = new TableRowSorter<>(getAlarmTableModel());
			alarmTable.setRowSorter(rowSorter);
			// Sort key column 1 is the time column in model terms; descending puts the newest
			// entry first.
			RowSorter.SortKey sortKey = new RowSorter.SortKey(1, SortOrder.DESCENDING);
			List<RowSorter.SortKey> keys = new ArrayList<>();
			keys.add(sortKey);
			rowSorter.setSortKeys(keys);
		}
		return alarmTable;
	}

	private JTable getAlarmDefinitionTable() {
		if (alarmDefinitionTable == null) {
			alarmDefinitionTable = new JTable(getAlarmDefinitionTableModel());
			alarmDefinitionTable.setFocusable(false);
			// double click on the URL value opens it in the browser
			alarmDefinitionTable.addMouseListener(MouseClickAdapter.doubleClick((e) -> {
				int col = alarmDefinitionTable.columnAtPoint(e.getPoint());
				int row = alarmDefinitionTable.rowAtPoint(e.getPoint());
				// The table has no sorter, so the clicked view row equals model row 13, the URL
				// row.
				if (col == 1 && row == 13) {
					String url = (String) getAlarmDefinitionTableModel().getValueAt(row, col);
					if (url != null && url.length() > 0 && (!url.toLowerCase().startsWith("not "))) {
						try {
							URI uri = new URI(url);
							Desktop.getDesktop().browse(uri);
						} catch (URISyntaxException e1) {
							// URI parse and browser failures are reported to the engine instead of
							// escaping the mouse handler.
							engine.reportException(e1);
						} catch (IOException e1) {
							engine.reportException(e1);
						}
					}
				}
			}));
			// getColumnClass returns String for every column, so this renderer serves all cells.
			alarmDefinitionTable.setDefaultRenderer(String.class, new DefinitionRenderer());
		}
		return alarmDefinitionTable;
	}

	private TableModel getAlarmTableModel() {
		if (alarmTableModel == null)
			alarmTableModel = new TableModel();
		return alarmTableModel;
	}

	private AlarmDefinitionTableModel getAlarmDefinitionTableModel() {
		if (alarmDefinitionTableModel == null)
			alarmDefinitionTableModel = new AlarmDefinitionTableModel();
		return alarmDefinitionTableModel;
	}

	@Override
	public void accept(Void t) {
		// Posts the refresh to the Swing event thread, so callers on any thread can notify; the
		// Void argument is ignored.
		SwingUtilities.invokeLater(() -> getAlarmTableModel().fireTableDataChanged());
	}
}
