/*
 * Shows every alarm of one alarm data set in an eleven-column Swing table, ordered by code,
 * device, server or severity as picked with radio buttons. setAlarmData passes the alarms to the
 * table model, which drops repeats that match including start time, sorts them with the four-key
 * comparator chain for the current order and fires a change. Alarms without a definition are
 * queued on the engine's alarm text service, and each loader attaches a definition and then
 * refreshes the table on the event thread. In columns 1 to 4 a cell equal to the row above shows a
 * ditto marker, and the renderer uses that marker in column 1 to shade the first row of each
 * group. Refresh reloads the last data set, and Save writes a copy of the current rows through the
 * engine's executor.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.application.AutoScalable;
import com.cosylab.util.NumericStringComparator;

import de.pellerio.acop.displayers.tools.CaseInsensitiveComparator;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.server.alarms.TAlarmDefinition;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

@AutoScalable
public class AlarmAnalysisDialog extends JDialog
{
	/**
	 * Ditto marker returned by columns 1 to 4 when the value matches the previous sorted row; the
	 * cell renderer tests column 1 against this exact string.
	 */
	private static String EQUAL_VALUE = "-||-";

	private static final NumericStringComparator NSC = CaseInsensitiveComparator.getDefault();
	/**
	 * Code and severity sort ascending by integer difference; device and server strings are
	 * compared through NSC.
	 */
	private static final Comparator<Alarm> CAS_C = (o1, o2) -> o1.getCasCode() - o2.getCasCode();
	private static final Comparator<Alarm> SEVERITY_C = (o1, o2) -> o1.getSeverity() - o2.getSeverity();
	private static final Comparator<Alarm> deviceC = (o1, o2) -> NSC.compare(o1.getDevice(), o2.getDevice());
	private static final Comparator<Alarm> serverC = (o1, o2) -> NSC.compare(o1.getServer(), o2.getServer());

	/** Chains four comparators; each later one only decides ties of the earlier ones. */
	private static Comparator<Alarm> makeComparator(Comparator<Alarm> first, Comparator<Alarm> second,
			Comparator<Alarm> third, Comparator<Alarm> fourth)
	{
		return (o1, o2) ->
		{
			int i = first.compare(o1, o2);
			if (i != 0)
			{
				return i;
			}
			i = second.compare(o1, o2);
			if (i != 0)
			{
				return i;
			}
			i = third.compare(o1, o2);
			if (i != 0)
			{
				return i;
			}
			return fourth.compare(o1, o2);

		};
	}

	/**
	 * Each chain lists its keys in the same order that columns 1 to 4 show for the matching
	 * Filter. Rows with the same leading keys therefore sit next to each other, so the ditto
	 * markers group them. For example, the Device order is device, then server, then code, then
	 * severity.
	 */
	private static final Comparator<Alarm> codeComparator = makeComparator(CAS_C, deviceC, serverC, SEVERITY_C);
	private static final Comparator<Alarm> deviceComparator = makeComparator(deviceC, serverC, CAS_C, SEVERITY_C);
	private static final Comparator<Alarm> severityComparator = makeComparator(SEVERITY_C, deviceC, serverC, CAS_C);
	private static final Comparator<Alarm> serverComparator = makeComparator(serverC, deviceC, CAS_C, SEVERITY_C);

	/**
	 * The chosen sort order; it also picks the headers and contents of columns 1 to 4.
	 */
	private static enum Filter
	{
		Device, Code, Server, Severity
	}

	private static class AlarmsTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Null until setAlarms runs, and getRowCount reports 0 while it is null; sort reorders
		 * this array in place.
		 */
		private Alarm[] alarms;
		/**
		 * Starts as Device, matching the radio button that getFilterPanel selects.
		 */
		private Filter filter = Filter.Device;
		private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS - MMM dd");

		/**
		 * Dedupes, sorts, then notifies the table.
		 */
		void setAlarms(Alarm[] alarms)
		{
			// For each incoming alarm, the first kept entry that equalsIncludeStartTime it is
			// removed, then the new one is appended, so the later duplicate wins. Example: A1, B,
			// A2 with A1 matching A2 gives [A1], then [A1,B], then [B,A2]. The position does not
			// matter because sort follows.
			ArrayList<Alarm> list = new ArrayList<>(alarms.length);
			for (int i = 0; i < alarms.length; i++)
			{
				for (int j = 0; j < list.size(); j++)
				{
					if (list.get(j).equalsIncludeStartTime(alarms[i]))
					{
						list.remove(j);
						break;
					}
				}
				list.add(alarms[i]);
			}
			this.alarms = list.toArray(new Alarm[list.size()]);
			// Sorting must happen before the event, so the table reads rows that are already
			// ordered.
			sort();
			fireTableDataChanged();
		}

		void setFilter(Filter filter)
		{
			this.filter = filter;
			sort();
			// A structure event is needed because the headers of columns 1 to 4 change with the
			// order. The JTable rebuilds its columns, and its tableChanged override then reapplies
			// the widths.
			fireTableStructureChanged();
		}

		private void sort()
		{
			// With no data yet, for example when an order is picked before any alarms are set,
			// nothing is sorted; setAlarms sorts later.
			if (alarms != null)
			{
				if (filter == Filter.Code)
				{
					Arrays.sort(alarms, codeComparator);
				}
				else if (filter == Filter.Device)
				{
					Arrays.sort(alarms, deviceComparator);
				}
				else if (filter == Filter.Severity)
				{
					Arrays.sort(alarms, severityComparator);
				}
				else if (filter == Filter.Server)
				{
					Arrays.sort(alarms, serverComparator);
				}
			}
		}

		@Override
		public int getColumnCount()
		{
			// Must stay in step with the cases 0 to 10 in getValueAt and getColumnName and with
			// column indexes 7 and 10 used in tableChanged.
			return 11;
		}

		@Override
		public int getRowCount()
		{
			return alarms != null ? alarms.length : 0;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Alarm a = alarms[rowIndex];
			// p is the row above in sorted order. It is null for row 0, so the first row always
			// shows its own values.
			Alarm p = null;
			if (rowIndex > 0)
			{
				p = alarms[rowIndex - 1];
			}

			switch (columnIndex)
			{
				case 0:
					return rowIndex;
				case 1:
					return getColumn1Data(a, p);
				case 2:
					return getColumn2Data(a, p);
				case 3:
					return getColumn3Data(a, p);
				case 4:
					return getColumn4Data(a, p);
				case 5:
					return a.getDefinition() == null ? "" : a.getDefinition().getTag();
				case 6:
				{
					// Example: "a=1\nb=2\n" becomes "a=1; b=2; ", is trimmed to "a=1; b=2;", and
					// the trailing semicolon is cut to give "a=1; b=2".
					String s = a.getAlarmData().replaceAll("\n", "; ").trim();
					if (s.isEmpty())
					{
						return s;
					}
					if (s.charAt(s.length() - 1) == ';')
					{
						s = s.substring(0, s.length() - 1);
					}
					return s;
				}
				case 7:
					return a.getDefinition() == null ? "" : a.getDefinition().getDataText();
				case 8:
					return a.getAlarmDescriptor();
				case 9:
					return formatter.format(a.getStartTime());
				case 10:
					// Shown as the text of a Duration built from the alarm's duration value.
					return String.valueOf(new Duration(a.getDuration()));
			}

			return null;
		}

		/**
		 * Column 1 holds the primary sort key. Each of columns 1 to 4 is checked against the row
		 * above on its own. Under Device order, rows (D1,S1,5,2) and (D1,S2,5,2) show D1,S1,5,2
		 * and then ditto,S2,ditto,ditto. Strings are matched with equals and numbers with ==.
		 */
		public Object getColumn1Data(Alarm a, Alarm p)
		{
			if (filter == Filter.Code)
			{
				if (p != null && p.getCasCode() == a.getCasCode())
				{
					return EQUAL_VALUE;
				}
				return a.getCasCode();
			}
			else if (filter == Filter.Device)
			{
				if (p != null && p.getDevice().equals(a.getDevice()))
				{
					return EQUAL_VALUE;
				}
				return a.getDevice();
			}
			else if (filter == Filter.Server)
			{
				if (p != null && p.getServer().equals(a.getServer()))
				{
					return EQUAL_VALUE;
				}
				return a.getServer();
			}
			else if (filter == Filter.Severity)
			{
				if (p != null && p.getSeverity() == a.getSeverity())
				{
					return EQUAL_VALUE;
				}
				// Under Severity order this column returns the severity as a String, while column
				// 4 returns it as a number.
				return String.valueOf(a.getSeverity());
			}
			return null;
		}

		/**
		 * Second sort key: the server under Device order, and the device for every other order.
		 */
		public Object getColumn2Data(Alarm a, Alarm p)
		{
			if (filter == Filter.Code)
			{
				if (p != null && p.getDevice().equals(a.getDevice()))
				{
					return EQUAL_VALUE;
				}
				return a.getDevice();
			}
			else if (filter == Filter.Device)
			{
				if (p != null && p.getServer().equals(a.getServer()))
				{
					return EQUAL_VALUE;
				}
				return a.getServer();
			}
			else if (filter == Filter.Server)
			{
				if (p != null && p.getDevice().equals(a.getDevice()))
				{
					return EQUAL_VALUE;
				}
				return a.getDevice();
			}
			else if (filter == Filter.Severity)
			{
				if (p != null && p.getDevice().equals(a.getDevice()))
				{
					return EQUAL_VALUE;
				}
				return a.getDevice();
			}
			return null;
		}

		/**
		 * Third sort key: the server under Code and Severity orders, and the code under Device and
		 * Server orders.
		 */
		public Object getColumn3Data(Alarm a, Alarm p)
		{
			if (filter == Filter.Code)
			{
				if (p != null && p.getServer().equals(a.getServer()))
				{
					return EQUAL_VALUE;
				}
				return a.getServer();
			}
			else if (filter == Filter.Device)
			{
				if (p != null && p.getCasCode() == a.getCasCode())
				{
					return EQUAL_VALUE;
				}
				return a.getCasCode();
			}
			else if (filter == Filter.Server)
			{
				if (p != null && p.getCasCode() == a.getCasCode())
				{
					return EQUAL_VALUE;
				}
				return a.getCasCode();
			}
			else if (filter == Filter.Severity)
			{
				if (p != null && p.getServer().equals(a.getServer()))
				{
					return EQUAL_VALUE;
				}
				return a.getServer();
			}
			return null;
		}

		/**
		 * Fourth sort key: the severity, except under Severity order, where it is the code.
		 */
		public Object getColumn4Data(Alarm a, Alarm p)
		{
			if (filter == Filter.Code)
			{
				if (p != null && p.getSeverity() == a.getSeverity())
				{
					return EQUAL_VALUE;
				}
				return a.getSeverity();
			}
			else if (filter == Filter.Device)
			{
				if (p != null && p.getSeverity() == a.getSeverity())
				{
					return EQUAL_VALUE;
				}
				return a.getSeverity();
			}
			else if (filter == Filter.Server)
			{
				if (p != null && p.getSeverity() == a.getSeverity())
				{
					return EQUAL_VALUE;
				}
				return a.getSeverity();
			}
			else if (filter == Filter.Severity)
			{
				if (p != null && p.getCasCode() == a.getCasCode())
				{
					return EQUAL_VALUE;
				}
				return a.getCasCode();
			}
			return null;
		}

		/**
		 * Headers for columns 1 to 4 follow the same mapping as getColumn1Data to getColumn4Data,
		 * so changes to one must be made to the other.
		 */
		@Override
		public String getColumnName(int column)
		{
			switch (column)
			{
				case 0:
					return "#";
				case 1:
					if (filter == Filter.Code)
					{
						return "Code";
					}
					else if (filter == Filter.Device)
					{
						return "Device";
					}
					else if (filter == Filter.Server)
					{
						return "Server";
					}
					else if (filter == Filter.Severity)
					{
						return "Severity";
					}
					return null;
				case 2:
					if (filter == Filter.Code)
					{
						return "Device";
					}
					else if (filter == Filter.Device)
					{
						return "Server";
					}
					else if (filter == Filter.Server)
					{
						return "Device";
					}
					else if (filter == Filter.Severity)
					{
						return "Device";
					}
					return null;
				case 3:
					if (filter == Filter.Code)
					{
						return "Server";
					}
					else if (filter == Filter.Device)
					{
						return "Code";
					}
					else if (filter == Filter.Server)
					{
						return "Code";
					}
					else if (filter == Filter.Severity)
					{
						return "Server";
					}
					return null;
				case 4:
					if (filter == Filter.Code)
					{
						return "Severity";
					}
					else if (filter == Filter.Device)
					{
						return "Severity";
					}
					else if (filter == Filter.Server)
					{
						return "Severity";
					}
					else if (filter == Filter.Severity)
					{
						return "Code";
					}
					return null;
				case 5:
					return "Tag";
				case 6:
					return "Al. Data";
				case 7:
					return "Al. Data Text";
				case 8:
					return "Descriptor";
				case 9:
					return "St. Time";
				case 10:
					return "Duration";
			}
			// Indexes outside 0 to 10 fall back to the default letter names.
			return super.getColumnName(column);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			// Only the row number is Integer, so the String renderer set in getAlarmsTable serves
			// columns 1 to 10.
			if (columnIndex == 0)
			{
				return Integer.class;
			}
			return String.class;
		}

	}

	/**
	 * Runs on the engine's alarm text service, away from the event thread. It is an inner class so
	 * it can reach engine and the table model.
	 */
	private class AlarmDefinitionLoader implements Runnable
	{
		private final Alarm alarm;

		public AlarmDefinitionLoader(Alarm alarm)
		{
			this.alarm = alarm;
		}

		@Override
		public void run()
		{
			TAlarmDefinition[] ads = engine.getAlarmSelector().getAlarmDefinition(alarm);
			// Only the first returned definition is used, combined with the alarm's own region,
			// context, system, server, device and data. When none is found the alarm keeps no
			// definition, and columns 5 and 7 stay empty.
			if (ads != null && ads.length > 0)
			{
				AlarmDefinition definition = new AlarmDefinition(
						ads[0].getAlarmTag(),
						ads[0].getAlarmCode(),
						alarm.getAlarmRegion(),
						engine.getAlarmSelector().getRegions(alarm.getAlarmRegion()),
						alarm.getContext(),
						alarm.getSystem(),
						alarm.getServer(),
						alarm.getDevice(),
						ads[0].getAlarmSeverity(),
						ads[0].getAlarmDataFormat(),
						ads[0].getAlarmDataArraySize(),
						ads[0].getAlarmText(),
						ads[0].getDeviceText(),
						ads[0].getDataText(),
						ads[0].getUrl(),
						alarm.getAlarmData().toString());
				alarm.setDefinition(definition);
			}
			// The refresh is posted to the event thread whether or not a definition was found.
			SwingUtilities.invokeLater(() -> getTableModel().fireTableDataChanged());
		}
	}

	private static final long serialVersionUID = 1L;

	private JPanel contentPanel;
	/**
	 * Supplies the alarm selector, the alarm text service, the executor and the file writer used
	 * here.
	 */
	private AlarmEngine engine;

	private JTable alarmsTable;
	private AlarmsTableModel tableModel;
	private JPanel buttonsPanel;
	private JButton closeButton;
	private JButton saveButton;
	private JButton refreshButton;
	private JPanel filterPanel;
	private JRadioButton deviceFilterButton;
	private JRadioButton codeFilterButton;
	private JRadioButton severityFilterButton;
	private JRadioButton serverFilterButton;
	private JFileChooser alarmFileChooser;
	/**
	 * The data set last passed to setAlarmData, which Refresh reuses.
	 */
	private AlarmData alarmData;

	public AlarmAnalysisDialog(AlarmEngine engine)
	{
		this.engine = engine;
		initialize();
	}

	private void initialize()
	{
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Utilities.getImage("alarmviewer.png"));
		setContentPane(getContentPanel());
		setSize(1000, 400);
		setTitle("Alarm Analysis");
	}

	private JPanel getFilterPanel()
	{
		if (filterPanel == null)
		{
			filterPanel = new JPanel(new GridBagLayout());

			codeFilterButton = new JRadioButton("Code");
			// Each radio button sets its own order on the shared table model.
			codeFilterButton.addItemListener(ItemListenerAdapter.selected(e ->
			{
				getTableModel().setFilter(Filter.Code);
			}));

			deviceFilterButton = new JRadioButton("Device");
			deviceFilterButton.addItemListener(ItemListenerAdapter.selected(e ->
			{
				getTableModel().setFilter(Filter.Device);
			}));

			severityFilterButton = new JRadioButton("Severity");
			severityFilterButton.addItemListener(ItemListenerAdapter.selected(e ->
			{
				getTableModel().setFilter(Filter.Severity);
			}));

			serverFilterButton = new JRadioButton("Server");
			serverFilterButton.addItemListener(ItemListenerAdapter.selected(e ->
			{
				getTableModel().setFilter(Filter.Server);
			}));

			new AdvancedButtonGroup(new AbstractButton[] { codeFilterButton, deviceFilterButton, severityFilterButton,
					serverFilterButton });

			// Device is selected after the listeners are added, matching the model's default
			// Device order.
			deviceFilterButton.setSelected(true);

			filterPanel.add(deviceFilterButton, Utilities.gbc(0, 0, 1, 1, 1, 0, 17, 0, 1, 1, 1, 4));
			filterPanel.add(serverFilterButton, Utilities.gbc(1, 0, 1, 1, 1, 0, 17, 0, 1, 1, 1, 4));
			filterPanel.add(codeFilterButton, Utilities.gbc(2, 0, 1, 1, 1, 0, 17, 0, 1, 1, 1, 4));
			filterPanel.add(severityFilterButton, Utilities.gbc(3, 0, 1, 1, 1, 0, 17, 0, 1));

			filterPanel.setBorder(BorderFactory.createTitledBorder("Order By:"));
		}
		return filterPanel;
	}

	private JPanel getButtonsPanel()
	{
		if (buttonsPanel == null)
		{
			buttonsPanel = new JPanel(new GridBagLayout());
			closeButton = new JButton("Close");
			closeButton.addActionListener(e ->
			{
				dispose();
			});

			saveButton = new JButton("Save");
			saveButton.setToolTipText("Save Data to File");
			saveButton.addActionListener(e ->
			{
				saveAlarms();
			});

			refreshButton = new JButton("Refresh");
			refreshButton.setToolTipText("Reload Alarms for Selected Subsystem");
			refreshButton.addActionListener(e ->
			{
				// Reads getAllAlarms again from the same data object and queues loaders again for
				// alarms still lacking a definition.
				setAlarmData(alarmData);
			});

			buttonsPanel.add(refreshButton, Utilities.gbc(0, 0, 1, 1, 1, 0, 13, 0, 0, 0, 0, 5));
			buttonsPanel.add(saveButton, Utilities.gbc(1, 0, 1, 1, 0, 0, 13, 0, 0, 0, 0, 5));
			buttonsPanel.add(closeButton, Utilities.gbc(2, 0, 1, 1, 0, 0, 13, 0));
		}
		return buttonsPanel;
	}

	private void saveAlarms()
	{
		// Nothing is saved when the chooser is cancelled.
		if (getAlarmFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			File f = getAlarmFileChooser().getSelectedFile();
			// A copy of the array is captured when the dialog is confirmed. Writing the file happens on the
			// engine's executor, off the event thread.
			Alarm[] alarms = getTableModel().alarms == null ? null : getTableModel().alarms.clone();
			engine.getExecutorService().execute(() ->
			{
				engine.saveAlarms(alarms, f);
			});
		}
	}

	private JFileChooser getAlarmFileChooser()
	{
		if (alarmFileChooser == null)
		{
			alarmFileChooser = new JFileChooser();
			// Directories are accepted so the user can browse, and files must end in ".txt" in any
			// letter case. The chosen name is not given an extension.
			FileFilter configFilter = new SimpleFileFilter("Text File (.txt)", f -> f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".txt"));
			alarmFileChooser.addChoosableFileFilter(configFilter);
			alarmFileChooser.setFileFilter(configFilter);
		}
		return alarmFileChooser;
	}

	private JPanel getContentPanel()
	{
		if (contentPanel == null)
		{
			contentPanel = new JPanel(new GridBagLayout());

			JScrollPane scroll = new JScrollPane(getAlarmsTable());
			contentPanel.add(getFilterPanel(), Utilities.gbc(0, 0, 1, 1, 0, 0, 17, 0, 5));
			contentPanel.add(scroll, Utilities.gbc(0, 1, 1, 1, 1, 1, 10, 1, 5));
			contentPanel.add(getButtonsPanel(), Utilities.gbc(0, 2, 1, 1, 1, 0, 17, 2, 0, 5, 5, 5));
		}
		return contentPanel;
	}

	private JTable getAlarmsTable()
	{
		if (alarmsTable == null)
		{
			alarmsTable = new JTable(getTableModel())
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void tableChanged(TableModelEvent e)
				{
					// Runs on every model event, including the structure events from an order
					// change that recreate the columns and lose their widths. The widths are
					// therefore applied again each time, with column 0 fixed at 44.
					super.tableChanged(e);
					Utilities.setFixedSize(getColumnModel(), 0, 44, true);
					Filter f = getTableModel().filter;
					// Finds where code and severity sit for the current order. Code order puts
					// code in 1 and severity in 4, Severity order puts severity in 1 and code in
					// 4, and Device or Server order puts code in 3 and severity in 4. Both columns
					// are then narrowed to a preferred width of 40 and a maximum of 50.
					int columnCode = 1;
					int columnSeverity = 1;

					if (f == Filter.Code)
					{
						columnCode = 1;
						columnSeverity = 4;
					}
					else if (f == Filter.Severity)
					{
						columnCode = 4;
						columnSeverity = 1;
					}
					else if (f == Filter.Device || f == Filter.Server)
					{
						columnCode = 3;
						columnSeverity = 4;
					}
					getColumnModel().getColumn(columnCode).setPreferredWidth(40);
					getColumnModel().getColumn(columnSeverity).setPreferredWidth(40);
					getColumnModel().getColumn(columnCode).setMaxWidth(50);
					getColumnModel().getColumn(columnSeverity).setMaxWidth(50);
					getColumnModel().getColumn(7).setPreferredWidth(200);
					getColumnModel().getColumn(10).setPreferredWidth(60);
				}
			};
			// Column reordering is turned off because the width code and the renderer address
			// columns by fixed model index.
			alarmsTable.getTableHeader().setReorderingAllowed(false);
			alarmsTable.setDefaultRenderer(String.class, new TooltipTableCellRenderer()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public JLabel getTableCellRendererComponent(JTable table, Object cell, boolean isSelected,
						boolean hasFocus, int row, int column)
				{
					JLabel label = super.getTableCellRendererComponent(table, cell, isSelected, hasFocus, row, column);
					label.setHorizontalAlignment(JLabel.CENTER);
					label.setOpaque(true);

					// The row is mapped to the model before the model is read. Rows whose column 1
					// differs from the row above, meaning each group's first row, are light gray,
					// and follow-on rows are white. Selected rows keep the selection colors.
					row = table.convertRowIndexToModel(row);
					if (!isSelected)
					{
						if (!table.getModel().getValueAt(row, 1).equals(EQUAL_VALUE))
						{
							label.setBackground(Color.LIGHT_GRAY);
						}
						else
						{
							label.setBackground(Color.WHITE);
						}
					}
					return label;
				}
			});
		}
		return alarmsTable;
	}

	/**
	 * Created lazily; the table, the filter listeners, the loaders and saveAlarms all share this
	 * one model.
	 */
	private AlarmsTableModel getTableModel()
	{
		if (tableModel == null)
		{
			tableModel = new AlarmsTableModel();
		}
		return tableModel;
	}

	/**
	 * Loaders are queued before the model receives the alarms, so a loader may finish before or
	 * after the rows appear. Each loader fires its own refresh either way.
	 */
	public void setAlarmData(AlarmData data)
	{
		alarmData = data;
		Alarm[] alarms = data.getAllAlarms();
		for (Alarm a : alarms)
		{
			if (a.getDefinition() == null)
			{
				engine.getAlarmTextService().execute(new AlarmDefinitionLoader(a));
			}
		}
		// The title carries the data set's system name.
		setTitle("Alarm Analysis [" + data.getSystem() + "]");
		getTableModel().setAlarms(alarms);
	}
}
