/*
 * Displays the diagnostic data of the FEC and server selected in an FECEngine as a set of tabs:
 * activity, contracts, clients, alarms, log files, stats, histories, commands, settings and an
 * embedded InstantClient. The constructor subscribes to named engine properties, and each update
 * is pushed into the table model, combo box, list or text area that a tab shows. User actions flow
 * the other way: every Refresh button and the Default button queue engine work on its executor
 * service, while the log-file combo and depth field call engine setters directly. A state-machine
 * listener enables or disables the panel, and cached client and contract arrays let the combos be
 * regrouped without a new fetch.
 */
package de.pellerio.tine.apps.fecrc;

import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.s;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static de.pellerio.tine.apps.common.util.Utilities.setFixedSize;
import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.EAST;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.NORTH;
import static java.awt.GridBagConstraints.NORTHWEST;
import static java.awt.GridBagConstraints.SOUTHEAST;
import static java.awt.GridBagConstraints.WEST;

import com.cosylab.gui.components.NumberField;
import com.cosylab.gui.components.util.CosyUIElements;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.apps.FECStatisticsViewer;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.instantclient.Engine;
import de.pellerio.tine.instantclient.InstantClient;
import de.pellerio.tine.server.connections.TClientStruct;
import de.pellerio.tine.server.connections.TContractStruct;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Components are built lazily by the get... methods, so the constructor can attach engine
 * listeners to models before initialize lays out the tabs. Fields such as alarmServerLabel,
 * fecContractButton, serverContractButton, clientsComboPanel, contractsComboPanel and the tab
 * title labels are assigned only when their panel getter runs during initialize; listeners and
 * methods that read those fields directly need that to have happened first.
 */
public class TabPanel extends JPanel {

	private static final long serialVersionUID = 2395618945122744635L;
	private JTabbedPane tabPane;

	private JPanel activityPanel;
	private JPanel contractsPanel;
	private JPanel clientsPanel;
	private JPanel alarmsPanel;
	private JPanel logFilePanel;
	private JPanel statsPanel;
	private JPanel historiesPanel;
	private JPanel commandsPanel;
	private JPanel settingsPanel;
	/**
	 * Wrappers around the clients and contracts combos; the selectedServer listener rewrites their
	 * titled borders to name the current FEC or server.
	 */
	private JPanel clientsComboPanel;
	private JPanel contractsComboPanel;

	/**
	 * Mode switch for the Contracts tab: setContractsData reads serverContractButton to decide
	 * whether to keep only the selected module's contracts, and the selectedServer listener reads
	 * fecContractButton to choose the border title.
	 */
	private JRadioButton fecContractButton;
	private JRadioButton serverContractButton;

	private JLabel logFileTitleLabel;
	private JLabel statsTitleLabel;
	private JLabel historiesTitleLabel;
	private JLabel commandsTitleLabel;
	private JLabel settingsTitleLabel;

	/**
	 * Built with an AcopComboBoxModel in getCommandsList; the constructor relies on that when it
	 * casts the model to register setElements for the commands property.
	 */
	private JList<Command> commandsList;
	private JButton commandsRefreshButton;

	private JButton settingsRefreshButton;
	private JList<String> settingsList;

	private JButton historiesRefreshButton;
	private JTable historiesTable;
	private HistoriesTableModel historiesTableModel;

	private JTable statsTable;
	private StatsTableModel statsTableModel;
	private JButton statsRefreshButton;

	private JButton fecStatsButton;
	/**
	 * All three models are fed by the same activityData property, each showing a different slice
	 * of the Activity value in the Activity tab.
	 */
	private ActivityTableModelFEC activityModelFec;
	private ActivityTableModelServer activityModelServer;
	private ActivityTableModelClient activityModelClient;

	private JTable clientsTable;
	private JComboBox<Client> clientsCombo;
	private JButton refreshClientsButton;
	private ClientsTableModel clientsModel;

	private JTable contractsTable;
	private JComboBox<Contract> contractsCombo;
	private JButton refreshContractsButton;
	private ContractsTableModel contractsModel;

	/**
	 * The count labels and the three alarm views share the Alarms tab; enableDisableAlarmStuff
	 * shows only the group that matches alarmCombo.
	 */
	private JLabel nrOfAlarmsLabel;
	private JLabel highestSeverityLabel;
	private JLabel mostRecentLabel;
	private JLabel alarmServerLabel;
	private JLabel nrOfAlarmDefinitionsLabel;
	private JLabel nrOfAlarmsInWatchTableLabel;
	private JTable alarmsTable;
	private AlarmsTableModel alarmsTableModel;
	private JTable alarmDefinitionsTable;
	private AlarmsTableModel alarmsDefinitionsTableModel;
	private JTextArea alarmWatchTableArea;
	private JComboBox<String> alarmCombo;
	private JScrollPane alarmScroll;
	private JScrollPane alarmDefinitionsScroll;
	private JScrollPane alarmWatchTableScroll;

	/**
	 * Log Files tab controls: the combo and depth field write back to the engine, and the text
	 * area receives the logFileData text.
	 */
	private JTextArea logFileArea;
	private JComboBox<String> logFilesCombo;
	private NumberField logDepthField;
	private JButton logRefreshButton;
	private JButton defaultLogButton;

	/**
	 * Fixed nine-row name/value table: column 0 always shows the label from ROW_NAMES, column 1
	 * the matching Activity field, or an empty string while no data has arrived.
	 */
	private class ActivityTableModelFEC extends AbstractTableModel implements DNDTableModel {
		private Activity data;
		private SimpleDateFormat sdf;
		/**
		 * Order must match the switch cases in getValueAt and the sequence in exportData;
		 * getRowCount returns 9, the length of this array.
		 */
		private final String[] ROW_NAMES = { "FEC", "Local Time", "Start Time", "Sys Poll Rate", "Nr Bkg Tasks",
				"Nr Total Contracts", "Nr Total Clients", "Nr UDP Packets Received", "Nr TCP Packets Received" };

		private static final long serialVersionUID = 0L;

		public ActivityTableModelFEC() {
			// The pattern has no year and no zone, and no zone is set on the formatter, so toUTC
			// renders in the JVM default time zone.
			sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss");
		}

		/**
		 * Replacing the data fires a data-changed event so the table repaints; passing null blanks
		 * column 1 but keeps the labels.
		 */
		public void setData(Activity data) {
			this.data = data;
			fireTableDataChanged();

		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return 9;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				return ROW_NAMES[rowIndex];
			}
			if (columnIndex == 1 && data != null) {
				switch (rowIndex) {
				case 0:
					return data.fec;
				case 1:
					// localTime and startTime arrive as strings of seconds; Long.parseLong throws
					// NumberFormatException if one is not a plain integer, and toUTC then scales
					// to milliseconds.
					return toUTC(Long.parseLong(data.localTime));
				case 2:
					return toUTC(Long.parseLong(data.startTime));
				case 3:
					return data.sysPollRate;
				case 4:
					return data.nrBkgTasks;
				case 5:
					return data.nrTotalContracts;
				case 6:
					return data.nrTotalClients;
				case 7:
					return data.nrUDPPacketsReceived;
				case 8:
					return data.nrTCPPacketsReceived;
				}
			}
			return "";
		}

		/**
		 * Converts seconds to a Date by multiplying by 1000 in long arithmetic, e.g. 90 seconds
		 * after the epoch becomes 90000 ms, then formats it with sdf.
		 */
		private String toUTC(long time) {
			return sdf.format(new Date(time * 1000));
		}

		/**
		 * Builds 'label: value' lines in row order for text export; unlike getValueAt it writes
		 * localTime and startTime as their raw second counts, and trim drops the final newline.
		 * With no data only the labels are written.
		 */
		public String exportData() {
			final StringBuilder sb = new StringBuilder(500);
			sb.append(ROW_NAMES[0]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.fec);
			}
			sb.append('\n');

			sb.append(ROW_NAMES[1]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.localTime);
			}
			sb.append('\n');

			sb.append(ROW_NAMES[2]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.startTime);
			}
			sb.append('\n');

			sb.append(ROW_NAMES[3]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.sysPollRate);
			}
			sb.append('\n');

			sb.append(ROW_NAMES[4]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.nrBkgTasks);
			}
			sb.append('\n');

			sb.append(ROW_NAMES[5]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.nrTotalContracts);
			}
			sb.append('\n');

			sb.append(ROW_NAMES[6]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.nrTotalClients);
			}
			sb.append('\n');

			sb.append(ROW_NAMES[7]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.nrUDPPacketsReceived);
			}
			sb.append('\n');

			sb.append(ROW_NAMES[8]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.nrTCPPacketsReceived);
			}
			sb.append('\n');
			return sb.toString().trim();
		}
	}

	/**
	 * Three-row table of server-side values; the labels of rows 1 and 2 are rebuilt from the
	 * engine's selected context and server on every getValueAt call, so they follow selection
	 * changes on the next repaint.
	 */
	private class ActivityTableModelServer extends AbstractTableModel implements DNDTableModel {
		private Activity data;

		private static final long serialVersionUID = 0L;

		public void setData(Activity data) {
			this.data = data;
			fireTableDataChanged();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return 3;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				if (rowIndex == 0) {
					return "Server";
				} else if (rowIndex == 1) {
					// Produces text like 'ctx/srv contracts'; if nothing is selected, string
					// concatenation renders the missing part as null.
					return engine.getSelectedContext() + "/" + engine.getSelectedServer() + " contracts";
				} else if (rowIndex == 2) {
					return engine.getSelectedContext() + "/" + engine.getSelectedServer() + " clients";
				}
			} else if (columnIndex == 1) {
				if (data != null) {
					if (rowIndex == 0) {
						return data.server;
					} else if (rowIndex == 1) {
						return data.serverContracts;
					} else if (rowIndex == 2) {
						return data.serverClients;
					}
				}
			}
			return "";
		}

		/**
		 * Same lines as the table, but with no space after the colon, unlike the exports of the
		 * other models.
		 */
		public String exportData() {
			final StringBuilder sb = new StringBuilder(1000);
			sb.append("Server:");
			if (data != null) {
				sb.append(data.server);
			}
			sb.append('\n');

			sb.append(engine.getSelectedContext() + "/" + engine.getSelectedServer() + " contracts:");
			if (data != null) {
				sb.append(data.serverContracts);
			}
			sb.append('\n');

			sb.append(engine.getSelectedContext() + "/" + engine.getSelectedServer() + " clients:");
			if (data != null) {
				sb.append(data.serverClients);
			}
			sb.append('\n');
			return sb.toString().trim();
		}
	}

	/**
	 * Three-row table of the Activity clientsNr... counts, shown under the 'FEC As Client'
	 * heading; column 1 stays empty until data arrives.
	 */
	private class ActivityTableModelClient extends AbstractTableModel implements DNDTableModel {
		private Activity data;

		private final String[] ROW_NAMES = { "Nr Connections", "Nr Connection Timeouts", "Nr Connection Arrivals" };
		private static final long serialVersionUID = 0L;

		public void setData(Activity data) {
			this.data = data;
			fireTableDataChanged();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return 3;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				return ROW_NAMES[rowIndex];
			} else if (columnIndex == 1 && data != null) {
				if (rowIndex == 0) {
					return data.clientsNrConnections;
				} else if (rowIndex == 1) {
					return data.clientsNrConnectionTimeouts;
				} else if (rowIndex == 2) {
					return data.clientsNrConnectionArrivals;
				}
			}
			return "";
		}

		public String exportData() {
			final StringBuilder sb = new StringBuilder();
			sb.append(ROW_NAMES[0]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.clientsNrConnections);
			}
			sb.append('\n');
			sb.append(ROW_NAMES[1]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.clientsNrConnectionTimeouts);
			}
			sb.append('\n');
			sb.append(ROW_NAMES[2]);
			sb.append(": ");
			if (data != null) {
				sb.append(data.clientsNrConnectionArrivals);
			}
			sb.append('\n');
			return sb.toString().trim();
		}
	}

	/**
	 * Eleven-row table of integer statistics; value i of the array belongs to ROW_NAMES[i], so the
	 * engine's array must use exactly this order.
	 */
	private static class StatsTableModel extends AbstractTableModel implements DNDTableModel {
		private int[] data;
		private static final long serialVersionUID = 0L;

		private final String[] ROW_NAMES = { "Ave Busy Time (%)", "Cycle Counts", "Max Cycle Counts", "Sgl Link Counts",
				"Client Misses", "Client Reconnects", "Client Retries", "Contract Misses", "Contract Delays",
				"Burst Limit Reached Count", "Data Timestamp Offset (ms)" };

		public void setData(int[] data) {
			// Null is accepted and blanks the values; any other length throws
			// IllegalArgumentException before the field is touched, so the previous values stay
			// shown. A 10-element array gives 'Data should have 11 fields, but has 10 instead.'
			if (data != null && data.length != getRowCount()) {
				throw new IllegalArgumentException("Invalid data. Data should have " + getRowCount()
						+ " fields, but has " + data.length + " instead.");
			}
			this.data = data;
			fireTableDataChanged();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return 11;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				return ROW_NAMES[rowIndex];
			} else if (columnIndex == 1 && data != null) {
				return data[rowIndex];
			}
			return "";
		}

		public String exportData() {
			final StringBuilder sb = new StringBuilder();
			// Iterates ROW_NAMES rather than data, so export works with null data, and the length
			// check in setData keeps data[i] in range.
			for (int i = 0; i < ROW_NAMES.length; i++) {
				sb.append(ROW_NAMES[i]);
				sb.append(": ");
				if (data != null) {
					sb.append(data[i]);
				}
				sb.append('\n');
			}
			return sb.toString().trim();
		}
	}

	/**
	 * Transposed layout: rows are the eleven History fields, column 0 holds their labels and
	 * column i shows data[i - 1], so each history is one column.
	 */
	private static class HistoriesTableModel extends AbstractTableModel implements DNDTableModel {
		private History[] data = new History[0];
		private static final long serialVersionUID = 0L;

		private final String[] ROW_NAMES = { "Property", "Device", "Data Size", "Data Format", "Polling Rate",
				"Archive Rate", "Depth Short", "Depth Long", "Heartbeat", "Relative Tolerance", "Absolute Tolerance" };

		public void setData(History[] data) {
			this.data = data;
			// The structure changes, not just the data, because the column count follows the
			// number of histories; the JTable rebuilds its columns and the override in
			// getHistoriesTable reapplies the widths.
			fireTableStructureChanged();
		}

		@Override
		public int getColumnCount() {
			// Null or empty data gives zero columns and zero rows, hiding the labels as well;
			// three histories give 4 columns.
			if (data == null || data.length == 0) {
				return 0;
			}
			return data.length + 1;
		}

		@Override
		public int getRowCount() {
			if (data == null || data.length == 0) {
				return 0;
			}
			return ROW_NAMES.length;
		}

		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return "";
			}
			// Headers are '#1', '#2' and so on, matching the history's position in the array; the
			// label column has an empty header.
			return "#" + column;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (data == null || data.length == 0) {
				return null;
			}

			if (columnIndex == 0) {
				return ROW_NAMES[rowIndex];
			} else if (columnIndex > 0 && data != null) {
				History h = data[columnIndex - 1];
				switch (rowIndex) {
				case 0:
					return h.property;
				case 1:
					return h.device;
				case 2:
					return h.dataSize;
				case 3:
					return h.dataFormat;
				case 4:
					return h.pollingRate;
				case 5:
					return h.archiveRate;
				case 6:
					return h.depthShort;
				case 7:
					return h.depthLong;
				case 8:
					return h.heartbeat;
				case 9:
					return h.pTolerance;
				case 10:
					return h.aTolerance;
				}
			}
			return "";
		}

		/**
		 * The first line is Arrays.toString of the labels, e.g. '[Property, Device, ...]',
		 * followed by one line per history from History.export.
		 */
		public String exportData() {
			final StringBuilder sb = new StringBuilder();
			sb.append(Arrays.toString(ROW_NAMES));
			sb.append("\n");
			if (data != null) {
				for (int j = 0; j < data.length; j++) {
					sb.append(data[j].export());
					sb.append('\n');
				}
			}
			return sb.toString().trim();
		}
	}

	/**
	 * Transposed string table used for both alarms and alarm definitions: header[r] names row r,
	 * column 0 shows the names and column k shows record data[k - 1].
	 */
	private static class AlarmsTableModel extends AbstractTableModel {
		private String[][] data = new String[0][0];
		private String[] header;

		private static final long serialVersionUID = 0L;

		/**
		 * Both arrays are replaced together and the structure event makes the JTable rebuild its
		 * columns; setData(null, null) empties the table.
		 */
		public void setData(String[][] data, String[] header) {
			this.data = data;
			this.header = header;
			fireTableStructureChanged();
		}

		@Override
		public int getColumnCount() {
			if (data == null || data.length == 0) {
				return 0;
			}
			// Columns come from the record count and rows from the header length, e.g. 2 records
			// with 5 fields give 3 columns and 5 rows.
			return data.length + 1;
		}

		@Override
		public int getRowCount() {
			if (header == null || header.length == 0) {
				return 0;
			}
			return header.length;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return "";
			}
			return "#" + column;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (data == null || data.length == 0) {
				return null;
			}

			if (columnIndex == 0) {
				return header[rowIndex];
			} else if (columnIndex > 0 && data != null) {
				// Each record array must be at least header.length long; setAlarmData and
				// setAlarmDefinitionsData size them exactly so.
				return data[columnIndex - 1][rowIndex];
			}
			return "";
		}

	}

	/**
	 * Two-column table summarising one Client group: each of the six rows holds one TClientStruct
	 * field for every struct in the group, joined with ', '.
	 */
	private static class ClientsTableModel extends AbstractTableModel implements DNDTableModel {
		private String[] data;
		private static final long serialVersionUID = 0L;

		private final String[] ROW_NAMES = { "User", "IPfamily", "IPport", "IPaddress", "ncontracts",
				"transport protocol" };

		/**
		 * Rows start empty; each struct but the last appends its value plus ', ', and the last
		 * appends only its value, e.g. ports 1 and 2 give '1, 2'. Row 0 is written only from the
		 * last struct because setClientsData groups structs by user name, so they all share it.
		 */
		public void setData(Client clients) {
			if (clients != null) {
				this.data = new String[getRowCount()];
				// Without this fill, the first += on a null element would produce a string
				// starting with 'null'.
				Arrays.fill(this.data, "");
				for (int i = 0; i < clients.clients.length; i++) {
					TClientStruct s = clients.clients[i];
					if (i < clients.clients.length - 1) {
						this.data[1] += Utilities.toString(s.getIPfamily()) + ", ";
						this.data[2] += Utilities.toString(s.getIPport()) + ", ";
						this.data[3] += Utilities.toString(s.getIPaddress()) + ", ";
						this.data[4] += Utilities.toString(s.getNcontracts()) + ", ";
						this.data[5] += Utilities.toString(s.getProtocol()) + ", ";
					} else {
						this.data[0] += Utilities.toString(s.getUserName());
						this.data[1] += Utilities.toString(s.getIPfamily());
						this.data[2] += Utilities.toString(s.getIPport());
						this.data[3] += Utilities.toString(s.getIPaddress());
						this.data[4] += Utilities.toString(s.getNcontracts());
						this.data[5] += Utilities.toString(s.getProtocol());
					}
				}
			} else {
				// Null blanks column 1 while the labels remain.
				this.data = null;
			}
			fireTableDataChanged();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return 6;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			if (columnIndex == 0) {
				return ROW_NAMES[rowIndex];
			} else if (columnIndex == 1 && data != null) {
				return data[rowIndex];
			}
			return "";
		}

		public String exportData() {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ROW_NAMES.length; i++) {
				sb.append(ROW_NAMES[i]);
				sb.append(": ");
				if (data != null) {
					sb.append(data[i]);
				}
				sb.append('\n');
			}
			return sb.toString().trim();
		}
	}

	/**
	 * Two-column table summarising one Contract group; each of the twelve rows combines one
	 * TContractStruct field across all structs in the group.
	 */
	private static class ContractsTableModel extends AbstractTableModel implements DNDTableModel {
		private String[] data;

		private static final long serialVersionUID = 0L;

		private final String[] ROW_NAMES = { "Property", "Device", "Local Name", "Size In", "Size Out", "Format In",
				"Format Out", "Tag In", "Tag Out", "Access", "Polling Interval", "Nr Consumers" };

		@SuppressWarnings("deprecation")
		public void setData(Contract contracts) {
			if (contracts != null) {
				this.data = new String[getRowCount()];
				Arrays.fill(this.data, "");
				for (int i = 0; i < contracts.contracts.length; i++) {
					TContractStruct s = contracts.contracts[i];
					if (i < contracts.contracts.length - 1) {
						this.data[1] += Utilities.toString(s.getEqpDeviceName()) + ", ";
						this.data[3] += Utilities.toString(s.getEqpSizeIn());
						this.data[3] += this.data[3].isEmpty() ? "" : ", ";
						this.data[4] += Utilities.toString(s.getEqpSizeOut());
						this.data[4] += this.data[4].isEmpty() ? "" : ", ";
						this.data[5] += TFormat.toString((short) s.getEqpFormatIn()[0]) + ", ";
						this.data[6] += TFormat.toString((short) s.getEqpFormatOut()[0]) + ", ";
						this.data[7] += Utilities.toString(s.getStrTagIn());
						this.data[7] += this.data[7].isEmpty() ? "" : ", ";
						this.data[8] += Utilities.toString(s.getStrTagOut());
						this.data[8] += this.data[8].isEmpty() ? "" : ", ";
						this.data[9] += TAccess.toString((short) s.getEqpAccess()[0]) + ", ";
						this.data[10] += Utilities.toString(s.getPollrate());
						this.data[10] += this.data[10].isEmpty() ? "" : ", ";
						this.data[11] += Utilities.toString(s.getNconsumers());
						this.data[11] += this.data[11].isEmpty() ? "" : ", ";
					} else {
						this.data[0] += Utilities.toString(s.getEqpProperty());
						this.data[1] += Utilities.toString(s.getEqpDeviceName());
						this.data[2] += Utilities.toString(s.getEqpName());
						this.data[3] += Utilities.toString(s.getEqpSizeIn());
						this.data[4] += Utilities.toString(s.getEqpSizeOut());
						this.data[5] += TFormat.toString((short) s.getEqpFormatIn()[0]);
						this.data[6] += TFormat.toString((short) s.getEqpFormatOut()[0]);
						this.data[7] += Utilities.toString(s.getStrTagIn());
						this.data[8] += Utilities.toString(s.getStrTagOut());
						this.data[9] += TAccess.toString((short) s.getEqpAccess()[0]);
						this.data[10] += Utilities.toString(s.getPollrate());
						this.data[11] += Utilities.toString(s.getNconsumers());
					}
				}
			} else {
				this.data = null;
			}
			fireTableDataChanged();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return 12;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			if (columnIndex == 0) {
				return ROW_NAMES[rowIndex];
			} else if (columnIndex == 1 && data != null) {
				return data[rowIndex];
			}
			return "";
		}

		public String exportData() {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ROW_NAMES.length; i++) {
				sb.append(ROW_NAMES[i]);
				sb.append(": ");
				if (data != null) {
					sb.append(data[i]);
				}
				sb.append('\n');
			}
			return sb.toString().trim();
		}
	}

	/**
	 * One combo entry: a user name and every TClientStruct of that user. equals and hashCode use
	 * only the name, so a freshly built Client with the same name matches the previous selection
	 * when setClientsData restores it.
	 */
	private static class Client {
		final TClientStruct[] clients;
		final String name;
		final String toString;

		public Client(String name, TClientStruct[] clients) {
			super();
			this.clients = clients;
			this.name = name;
			// The label shows the group size only for more than one struct, e.g. name 'op' with 3
			// structs gives 'op (3)'.
			this.toString = clients != null && clients.length > 1 ? name + " (" + clients.length + ")" : name;
		}

		@Override
		public String toString() {
			return toString;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Client other = (Client) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}
	}

	/**
	 * One combo entry keyed by '/eqpName/property' with all matching contracts. Equality uses only
	 * the key; hashCode dereferences name, which setContractsData builds by concatenation and so
	 * never passes as null.
	 */
	private static class Contract {
		final TContractStruct[] contracts;
		final String name;
		final String toString;

		public Contract(String name, TContractStruct[] contracts) {
			super();
			this.contracts = contracts;
			this.name = name;
			this.toString = contracts != null && contracts.length > 1 ? name + " (" + contracts.length + ")" : name;
		}

		@Override
		public String toString() {
			return toString;
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Contract other = (Contract) obj;
			return Objects.equals(this.name, other.name);
		}
	}

	/**
	 * Source of the data shown in every tab except IC, through property events, and target of the
	 * refresh, log-file and depth requests.
	 */
	private FECEngine engine;
	/**
	 * True while the logFiles listener refills the combo, so the combo's item listener does not
	 * forward the intermediate selections, including any the model makes as items are added, to
	 * engine.setSelectedLogFile.
	 */
	private boolean fillingFromEngine = false;

	/**
	 * Last arrays from the serverClients and serverContracts events; contractsData is regrouped
	 * without a new fetch when the contract mode buttons toggle or the selected server changes in
	 * server mode.
	 */
	private TClientStruct[] clientsData;
	private TContractStruct[] contractsData;
	private MyInstantClient instantClient;

	private static final String NR_OF_ALARM_DEFINITIONS = "Nr of alarm def: ";
	private static final String NR_OF_ALARMS_IN_WATCH_TABLE = "Nr of alarms in WT: ";
	private static final String NR_OF_ALARMS = "Nr of alarms: ";
	private static final String HIGHEST_SEVERITY = "Highest severity: ";
	private static final String MOST_RECENT = "Most recent: ";
	private static final String SERVER = "Server: ";
	private static final String FEC = "FEC: ";

	/**
	 * InstantClient shown in the IC tab; getEngine is redeclared public and delegates to the
	 * superclass so the selectedServer listener can call reloadNames on it.
	 */
	private class MyInstantClient extends InstantClient {

		private static final long serialVersionUID = 1L;

		public MyInstantClient(String[] params) {
			super(params);
		}

		@Override
		public Engine getEngine() {
			return super.getEngine();
		}
	}

	/**
	 * Formats weekday, month and day only, for the Most recent label.
	 */
	private final SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd");

	/**
	 * Registers every engine listener before initialize builds the components; the models and
	 * widgets these listeners use come from lazy getters, so they exist at registration. Listeners
	 * that read fields set during initialize (labels, border panels, radio buttons) depend on no
	 * such event arriving before the constructor finishes.
	 */
	public TabPanel(FECEngine engine) {
		this.engine = engine;

		engine.getStateMachine().addStateMachineListener(new FECStateMachineListener() {
			@Override
			public void fecStateChanged(FECStateMachineEvent e) {
				// Queued on the event dispatch thread so the enable changes run there, whatever
				// thread fires the state event.
				SwingUtilities.invokeLater(() -> {
					// Relies on FECState declaration order: every state up to DEBUGDATA disables
					// the panel, PING enables it but turns the buttons and combos off, and every
					// other state enables everything.
					if (e.getFECState().ordinal() <= FECState.DEBUGDATA.ordinal()) {
						setEnabled(false);
					} else if (e.getFECState() == FECState.PING) {
						setEnabled(true);
						setButtonsEnabled(false);
					} else {
						setEnabled(true);
					}
				});
			}
		});

		// All three activity models listen to the same activityData property and each picks its
		// own fields from the Activity value.
		engine.addPropertyChangeListener("activityData", p(getActivityTableModelFec()::setData));

		engine.addPropertyChangeListener("activityData", p(getActivityTableModelServer()::setData));
		engine.addPropertyChangeListener("activityData", p(getActivityTableModelClient()::setData));

		engine.addPropertyChangeListener("nAlarmData", p(this::setNAlarmData));
		engine.addPropertyChangeListener("alarmData", p(this::setAlarmData));
		engine.addPropertyChangeListener("alarmDefinitionsData", p(this::setAlarmDefinitionsData));
		engine.addPropertyChangeListener("alarmWatchTableData", p(this::setAlarmWatchTableData));

		// Refills the log-file combo from the new array, skipping null and blank names, with
		// fillingFromEngine set so the refill is not echoed to the engine. The engine's current
		// choice is selected afterwards, and a change of selection made then is forwarded as
		// usual.
		engine.addPropertyChangeListener("logFiles", e -> {
			fillingFromEngine = true;
			getLogFilesCombo().removeAllItems();
			for (String f : (String[]) e.getNewValue()) {
				if (f != null && f.trim().length() > 0) {
					getLogFilesCombo().addItem(f);
				}
			}
			fillingFromEngine = false;
			String selectedLogFile = engine.getSelectedLogFile();
			getLogFilesCombo().setSelectedItem(selectedLogFile);
			// If nothing is selected, for example because the engine's choice is null, a default
			// is tried: 'fec.log.0' first when the FEC's OS string starts with 'java' in any case,
			// then 'fec.log'. A name not in the list leaves the selection unchanged, which lets
			// the second check take over.
			if (getLogFilesCombo().getSelectedIndex() < 0) {
				DebugData data = engine.getDebugData();
				if (data != null) {
					boolean isJava = data.getOs().toLowerCase().startsWith("java");
					if (isJava) {
						getLogFilesCombo().setSelectedItem("fec.log.0");
					}
					if (getLogFilesCombo().getSelectedIndex() < 0) {
						getLogFilesCombo().setSelectedItem("fec.log");
					}
				}
			}
		});
		// Engine-side selection changes move the combo; fillingFromEngine is false here, so the
		// combo's item listener passes a changed selection back to engine.setSelectedLogFile.
		engine.addPropertyChangeListener("selectedLogFile", p(getLogFilesCombo()::setSelectedItem));
		engine.addPropertyChangeListener("logFileData", s(getLogFileArea()::setText));
		engine.addPropertyChangeListener("statsData", p(getStatsTableModel()::setData));
		engine.addPropertyChangeListener("serverClients", p(this::setClientsData));
		engine.addPropertyChangeListener("serverContracts", p(this::setContractsData));
		// Updates every server- and FEC-dependent caption when the server changes. The alarm label
		// is set first; the rest is skipped while the engine reports no selected server.
		engine.addPropertyChangeListener("selectedServer", s(server -> {
			alarmServerLabel.setText(SERVER + server);
			if (engine.getSelectedServer() == null) {
				return;
			}
			// The map keys 'context' and 'server' are handed to the IC tab's engine through
			// reloadNames so the embedded client follows the selection.
			HashMap<String, String> names = new HashMap<>();
			names.put("context", engine.getSelectedContext());
			names.put("server", server);
			getInstantClient().getEngine().reloadNames(names, false);
			// The FEC name stays empty when the engine has no selected FEC, leaving titles such as
			// 'Active Clients for FEC '.
			TableData data = engine.getSelectedFEC();
			String fec = "";
			if (data != null) {
				fec = engine.getSelectedFEC().getFECName();
			}
			clientsComboPanel.setBorder(BorderFactory.createTitledBorder("Active Clients for FEC " + fec));
			// FEC mode lists every contract regardless of server, so only server mode must regroup
			// the cached contracts for the new server.
			if (fecContractButton.isSelected()) {
				contractsComboPanel.setBorder(BorderFactory.createTitledBorder("Active Contracts for FEC " + fec));
			} else {
				contractsComboPanel.setBorder(BorderFactory.createTitledBorder("Active Contracts for Server " + server));
				setContractsData(contractsData);
			}

			String text = SERVER + server;
			// The log, commands and histories tabs are titled by server, the settings and stats
			// tabs by FEC.
			Arrays.asList(logFileTitleLabel, commandsTitleLabel, historiesTitleLabel).forEach(c -> {
				c.setText(text);
			});

			settingsTitleLabel.setText(FEC + fec);
			statsTitleLabel.setText(FEC + fec);
		}));
		engine.addPropertyChangeListener("histories", PropertyChangeListenerAdapter
				.p(getHistoriesTableModel()::setData));
		// Each event replaces the whole list; these casts hold because getCommandsList and
		// getSettingsList create AcopComboBoxModel instances.
		engine.addPropertyChangeListener("commands",
				p(((AcopComboBoxModel<Command>) getCommandsList().getModel())::setElements));
		engine.addPropertyChangeListener("settings",
				p(((AcopComboBoxModel<String>) getSettingsList().getModel())::setElements));
		// Builds the tabs last; the tables created now wrap the same model instances the listeners
		// above were bound to.
		initialize();

	}

	private void initialize() {
		this.setLayout(new BorderLayout());
		this.add(getTabPanel(), BorderLayout.CENTER);
	}

	/**
	 * Tab order is fixed here; the Activity tab alone is wrapped in a scroll pane, the others
	 * bring their own scrolling, and the IC tab hosts the InstantClient's content pane.
	 */
	private JTabbedPane getTabPanel() {
		if (tabPane == null) {
			tabPane = new JTabbedPane();
			JScrollPane scroll = new JScrollPane(getActivityPanel());
			tabPane.add(scroll, "Activity");
			tabPane.add(getContractsPanel(), "Contracts");
			tabPane.add(getClientsPanel(), "Clients");
			tabPane.add(getAlarmsPanel(), "Alarms");
			tabPane.add(getLogFilePanel(), "Log Files");
			tabPane.add(getStatsPanel(), "Stats");
			tabPane.add(getHistoriesPanel(), "Histories");
			tabPane.add(getCommandsPanel(), "Commands");
			tabPane.add(getSettingsPanel(), "Settings");
			tabPane.add(getInstantClient().getContentPane(), "IC");
		}
		return tabPane;
	}

	private MyInstantClient getInstantClient() {
		if (instantClient == null) {
			// Created once with compactMode=true and kept for the panel's lifetime; the IC tab and
			// the selectedServer listener use this same instance.
			instantClient = new MyInstantClient(new String[] { "compactMode=true" });
		}
		return instantClient;
	}

	/**
	 * Stacks a bold heading and a fixed-height table for each of the FEC, server and client
	 * activity models.
	 */
	private JPanel getActivityPanel() {
		if (activityPanel == null) {
			activityPanel = new JPanel(new GridBagLayout());
			JLabel label = new JLabel("FEC Activity");
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			activityPanel.add(label, gbc(0, 0, 1, 1, 1, 0, // size and growth
					NORTH, HORIZONTAL));

			activityPanel.add(getTableScroll(getActivityTableModelFec()), gbc(0, 1, 1, 1, 1, 0, // size and growth
					NORTH, HORIZONTAL));

			label = new JLabel("Server Activity");
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			activityPanel.add(label, gbc(0, 2, 1, 1, 1, 0, // size and growth
					NORTH, HORIZONTAL));
			activityPanel.add(getTableScroll(getActivityTableModelServer()), gbc(0, 3, 1, 1, 1, 0, // size and growth
					NORTH, HORIZONTAL));

			label = new JLabel("FEC As Client");
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			activityPanel.add(label, gbc(0, 4, 1, 1, 1, 0, // size and growth
					NORTH, HORIZONTAL));
			activityPanel.add(getTableScroll(getActivityTableModelClient()), gbc(0, 5, 1, 1, 1, 1, // size and growth
					NORTH, HORIZONTAL));
		}
		return activityPanel;
	}

	/**
	 * Wraps a model in a headerless, non-selectable table inside a bordered panel whose height is
	 * fixed to rowHeight times rowCount plus 1, e.g. 16 px rows and 9 rows give 145 px, so all
	 * rows fit without scrolling.
	 */
	private JPanel getTableScroll(TableModel model) {
		JTable activityTable = new JTable(model) {
			private static final long serialVersionUID = 1L;

			@Override
			public void tableChanged(TableModelEvent e) {
				super.tableChanged(e);
				// Every activity table sizes its label column from the server model's row-1 label
				// plus 10 px, whatever model it shows, so the three stacked tables keep equal
				// label widths; it is recomputed on each change because that label contains the
				// selected context and server. Without a font it falls back to 150 px.
				String value = String.valueOf(getActivityTableModelServer().getValueAt(1, 0));
				int width = getFont() == null ? 150 : getFontMetrics(getFont()).stringWidth(value) + 10;
				setFixedSize(getColumnModel(), 0, width, true);
			}
		};
		activityTable.setTableHeader(null);
		activityTable.setRowSelectionAllowed(false);
		activityTable.setColumnSelectionAllowed(false);
		activityTable.setFocusable(false);
		new TableTransferHandler(activityTable);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(CosyUIElements.getFlushBorder());
		panel.add(activityTable, BorderLayout.CENTER);
		int c = activityTable.getRowHeight() * model.getRowCount() + 1;
		setFixedSize(panel, new Dimension(0, c));

		return panel;
	}

	/**
	 * Both radio buttons regroup the cached contractsData when selected, so switching mode needs
	 * no fetch; FEC mode is the initial selection.
	 */
	private JPanel getContractsPanel() {
		if (contractsPanel == null) {
			contractsPanel = new JPanel(new GridBagLayout());
			contractsComboPanel = new JPanel(new BorderLayout());
			contractsComboPanel.add(getContractsCombo(), BorderLayout.CENTER);
			contractsComboPanel.setBorder(BorderFactory.createTitledBorder("Active Contracts"));
			fecContractButton = new JRadioButton("FEC Contracts");
			fecContractButton.setToolTipText("Show All Contracts for the Selected FEC");
			serverContractButton = new JRadioButton("Server Contracts");
			serverContractButton.setToolTipText("Show Only Contract for the Sselected Server");
			fecContractButton.addItemListener(ItemListenerAdapter.selected(e -> setContractsData(contractsData)));
			serverContractButton.addItemListener(ItemListenerAdapter.selected(e -> setContractsData(contractsData)));
			AdvancedButtonGroup.of(fecContractButton, serverContractButton);
			fecContractButton.setSelected(true);
			JPanel p = new JPanel(new GridBagLayout());
			p.add(fecContractButton, gbc(0, 0, 1, 1, 1, 0, WEST, 0, 0, 0, 2, 0));
			p.add(serverContractButton, gbc(0, 1, 1, 1, 1, 0, WEST, 0, 1, 0, 0, 0));
			contractsPanel.add(contractsComboPanel, gbc(0, 0, 1, 1, 1, 0, 16, 1, 1, 1, 1, 10));
			contractsPanel.add(p, gbc(1, 0, 1, 1, 0, 0, 16, 1, 1, 1, 1, 10));
			contractsPanel.add(getContractsRefreshButton(), gbc(2, 0, 1, 1, 0, 0, SOUTHEAST, 0, 1, 1, 6, 3));
			JScrollPane tableScroll = new JScrollPane(getContractsTable());
			contractsPanel.add(tableScroll, gbc(0, 1, 3, 1, 1, 1, CENTER, 1, 1));
		}
		return contractsPanel;
	}

	private JPanel getClientsPanel() {
		if (clientsPanel == null) {
			clientsPanel = new JPanel(new GridBagLayout());
			clientsPanel = new JPanel(new GridBagLayout());
			clientsComboPanel = Utilities.makeBorder(getClientsCombo(), "Active Clients", false);
			clientsPanel.add(clientsComboPanel, gbc(0, 0, 1, 1, 1, 0, 16, 1, 1, 1, 1, 10));
			clientsPanel.add(getClientsRefreshButton(), gbc(1, 0, 1, 1, 0, 0, SOUTHEAST, 0, 1, 1, 6, 3));
			clientsPanel.add(new JScrollPane(getClientsTable()), gbc(0, 1, 2, 1, 1, 1, CENTER, 1, 1));
		}
		return clientsPanel;
	}

	private JPanel getSettingsPanel() {
		if (settingsPanel == null) {
			settingsPanel = new JPanel(new GridBagLayout());
			settingsTitleLabel = new JLabel(FEC);
			settingsPanel.add(settingsTitleLabel, gbc(0, 0, 1, 1, 1, 0, NORTHWEST, 0, 2, 3, 1, 3));
			settingsPanel.add(getSettingsRefreshButton(), gbc(1, 0, 1, 1, 0, 0, EAST, 0, 1, 1, 1, 3));
			settingsPanel.add(new JScrollPane(getSettingsList()), gbc(0, 1, 2, 1, 1, 1, CENTER, 1, 1));
		}
		return settingsPanel;
	}

	private JButton getSettingsRefreshButton() {
		if (settingsRefreshButton == null) {
			settingsRefreshButton = new JButton("Refresh");
			setFixedSize(settingsRefreshButton, new Dimension(90, 21));
			// The fetch runs on the engine's executor so the event thread is not blocked; the list
			// itself changes only through the settings listener registered in the constructor.
			settingsRefreshButton.addActionListener(e -> engine.getExecutorService().execute(engine::refreshSettings));
		}
		return settingsRefreshButton;
	}

	private JButton getCommandsRefreshButton() {
		if (commandsRefreshButton == null) {
			commandsRefreshButton = new JButton("Refresh");
			setFixedSize(commandsRefreshButton, new Dimension(90, 21));
			commandsRefreshButton.addActionListener(e -> engine.getExecutorService().execute(engine::refreshCommands));
		}
		return commandsRefreshButton;
	}

	private JList<String> getSettingsList() {
		if (settingsList == null) {
			// An AcopComboBoxModel serves as the list model; the constructor's cast to register
			// setElements depends on this type.
			AcopComboBoxModel<String> model = new AcopComboBoxModel<>(String.class);
			settingsList = new JList<>(model);
		}
		return settingsList;
	}

	private JPanel getCommandsPanel() {
		if (commandsPanel == null) {
			commandsPanel = new JPanel(new GridBagLayout());
			commandsTitleLabel = new JLabel(SERVER);
			commandsPanel.add(commandsTitleLabel, gbc(0, 0, 1, 1, 1, 0, NORTHWEST, 0, 2, 3, 1, 3));
			commandsPanel.add(getCommandsRefreshButton(), gbc(1, 0, 1, 1, 0, 0, EAST, 0, 1, 1, 1, 3));
			commandsPanel.add(new JScrollPane(getCommandsList()), gbc(0, 1, 2, 1, 1, 1, CENTER, 1, 1));
		}
		return commandsPanel;
	}

	private JList<Command> getCommandsList() {
		if (commandsList == null) {
			commandsList = new JList<>(new AcopComboBoxModel<Command>(Command.class));
		}
		return commandsList;
	}

	/**
	 * The three count labels are added with identical constraints and are told apart only by
	 * visibility: enableDisableAlarmStuff, run at the end, shows one of them together with its
	 * matching view.
	 */
	private JPanel getAlarmsPanel() {
		if (alarmsPanel == null) {
			alarmsPanel = new JPanel(new GridBagLayout());
			alarmServerLabel = new JLabel(SERVER);
			alarmsPanel.add(alarmServerLabel, gbc(0, 0, 1, 1, 1, 0, WEST, 2, 2, 3, 1, 1));
			alarmsPanel.add(getNrOfAlarmsLabel(), gbc(0, 1, 1, 1, 1, 0, WEST, 2, 1, 3, 1, 1));
			alarmsPanel.add(getNrOfAlarmsInWatchTable(), gbc(0, 1, 1, 1, 1, 0, WEST, 2, 1, 3, 1, 1));
			alarmsPanel.add(getNrOfAlarmDefinitions(), gbc(0, 1, 1, 1, 1, 0, WEST, 2, 1, 3, 1, 1));
			alarmsPanel.add(getHighestSeverityLabel(), gbc(0, 2, 1, 1, 1, 0, WEST, 2, 1, 3, 1, 1));
			alarmsPanel.add(getMostRecentLabel(), gbc(0, 3, 1, 1, 1, 0, WEST, 2, 1, 3, 1, 1));
			alarmsPanel.add(getAlarmCombo(), gbc(1, 0, 1, 4, 1, 0, NORTHWEST, 2, 5, 1, 1, 5));
			alarmsPanel.add(getAlarmScroll(), gbc(0, 4, 2, 1, 1, 1, WEST, 1, 1));
			alarmsPanel.add(getAlarmDefinitionsScroll(), gbc(0, 5, 2, 1, 1, 1, WEST, 1, 1));
			alarmsPanel.add(getAlarmWatchTableScroll(), gbc(0, 6, 2, 1, 1, 1, WEST, 1, 1));

			enableDisableAlarmStuff();
		}
		return alarmsPanel;
	}

	private JComboBox<String> getAlarmCombo() {
		if (alarmCombo == null) {
			alarmCombo = new JComboBox<>(new String[] { "Alarms", "Alarm Definitions", "Alarm Watch Table" });
			// Switching the view toggles visibility and validates the panel so the layout drops
			// the hidden components.
			alarmCombo.addItemListener(ItemListenerAdapter.selected(e -> {
				enableDisableAlarmStuff();
				getAlarmsPanel().validate();
			}));
			alarmCombo.setBorder(BorderFactory.createTitledBorder("Alarm Data"));
		}
		return alarmCombo;
	}

	/**
	 * Matches the combo's own strings; for 'Alarms' the severity and most-recent labels stay
	 * visible, while the other two views show just their count label and content. A selection
	 * matching none of the three leaves visibility as it was.
	 */
	private void enableDisableAlarmStuff() {
		String selected = (String) getAlarmCombo().getSelectedItem();
		if ("Alarms".equals(selected)) {
			Arrays.asList(getAlarmDefinitionsScroll(), getAlarmWatchTableScroll(), getNrOfAlarmsInWatchTable(),
					getNrOfAlarmDefinitions()).forEach(c -> {
						c.setVisible(false);
					});
			Arrays.asList(getAlarmScroll(), getNrOfAlarmsLabel(), getHighestSeverityLabel(), getMostRecentLabel())
					.forEach(c -> {
						c.setVisible(true);
					});
		} else if ("Alarm Definitions".equals(selected)) {
			Arrays.asList(getAlarmScroll(), getAlarmWatchTableScroll(), getNrOfAlarmsLabel(),
					getNrOfAlarmsInWatchTable(), getHighestSeverityLabel(), getMostRecentLabel()).forEach(c -> {
						c.setVisible(false);
					});
			getAlarmDefinitionsScroll().setVisible(true);
			getNrOfAlarmDefinitions().setVisible(true);
		} else if ("Alarm Watch Table".equals(selected)) {
			Arrays.asList(getAlarmScroll(), getAlarmDefinitionsScroll(), getNrOfAlarmsLabel(), getNrOfAlarmDefinitions(),
					getHighestSeverityLabel(), getMostRecentLabel()).forEach(c -> {
						c.setVisible(false);
					});
			getAlarmWatchTableScroll().setVisible(true);
			getNrOfAlarmsInWatchTable().setVisible(true);
		}

	}

	private JScrollPane getAlarmDefinitionsScroll() {
		if (alarmDefinitionsScroll == null) {
			alarmDefinitionsScroll = new JScrollPane(getAlarmDefinitionsTable());
		}
		return alarmDefinitionsScroll;
	}

	private JScrollPane getAlarmWatchTableScroll() {
		if (alarmWatchTableScroll == null) {
			alarmWatchTableScroll = new JScrollPane(getAlarmWatchTableArea());
		}
		return alarmWatchTableScroll;
	}

	private JScrollPane getAlarmScroll() {
		if (alarmScroll == null) {
			alarmScroll = new JScrollPane(getAlarmsTable());
		}
		return alarmScroll;
	}

	private AlarmsTableModel getAlarmsTableModel() {
		if (alarmsTableModel == null) {
			alarmsTableModel = new AlarmsTableModel();
		}
		return alarmsTableModel;
	}

	/**
	 * Alarm records become columns, so auto-resize is off and the table scrolls horizontally;
	 * after each change the label column is fixed at 100 px and every record column gets a 100 px
	 * minimum. A model with no columns is skipped.
	 */
	private JTable getAlarmsTable() {
		if (alarmsTable == null) {
			alarmsTable = new JTable(getAlarmsTableModel()) {

				private static final long serialVersionUID = 1L;

				@Override
				public void tableChanged(TableModelEvent e) {
					super.tableChanged(e);
					if (getModel().getColumnCount() == 0) {
						return;
					}
					int width = 100;
					setFixedSize(getColumnModel(), 0, width, true);
					for (int i = 1; i < getColumnCount(); i++) {
						getColumnModel().getColumn(i).setMinWidth(width);
					}
				}
			};
			alarmsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			// Every column reports String.class, so this tooltip renderer draws every cell.
			alarmsTable.setDefaultRenderer(String.class, new TooltipTableCellRenderer());
		}
		return alarmsTable;
	}

	private AlarmsTableModel getAlarmDefinitionsTableModel() {
		if (alarmsDefinitionsTableModel == null) {
			alarmsDefinitionsTableModel = new AlarmsTableModel();
		}
		return alarmsDefinitionsTableModel;
	}

	/**
	 * Built the same way as the alarms table, over its own model.
	 */
	private JTable getAlarmDefinitionsTable() {
		if (alarmDefinitionsTable == null) {
			alarmDefinitionsTable = new JTable(getAlarmDefinitionsTableModel()) {

				private static final long serialVersionUID = 1L;

				@Override
				public void tableChanged(TableModelEvent e) {
					super.tableChanged(e);
					if (getModel().getColumnCount() == 0) {
						return;
					}
					int width = 100;
					setFixedSize(getColumnModel(), 0, width, true);
					for (int i = 1; i < getColumnCount(); i++) {
						getColumnModel().getColumn(i).setMinWidth(width);
					}
				}
			};
			alarmDefinitionsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			alarmDefinitionsTable.setDefaultRenderer(String.class, new TooltipTableCellRenderer());
		}
		return alarmDefinitionsTable;
	}

	private JTextArea getAlarmWatchTableArea() {
		if (alarmWatchTableArea == null) {
			alarmWatchTableArea = new JTextArea();
			alarmWatchTableArea.setText("");
			alarmWatchTableArea.setWrapStyleWord(true);
			alarmWatchTableArea.setEditable(false);
			alarmWatchTableArea.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		}
		return alarmWatchTableArea;
	}

	/**
	 * Reads a five-element summary: [0] the count, [4] the highest severity shown 'at' [2], and
	 * [3] shown 'at' a date whose day of month is [1]. Null resets the labels to zeros and today's
	 * date.
	 */
	private void setNAlarmData(int[] alarmData) {
		if (alarmData == null) {
			getNrOfAlarmsLabel().setText(NR_OF_ALARMS + "0");
			getHighestSeverityLabel().setText(HIGHEST_SEVERITY + "0 at 0");
			getMostRecentLabel().setText(MOST_RECENT + "0 at " + df.format(new Date()));
		} else {
			getNrOfAlarmsLabel().setText(NR_OF_ALARMS + alarmData[0]);
			getHighestSeverityLabel().setText(HIGHEST_SEVERITY + alarmData[4] + " at " + alarmData[2]);
			// Only the day of month is replaced, so the shown month is the current one; the
			// lenient calendar rolls a day past the month's end into the next month, e.g. 31 in a
			// 30-day month.
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.set(Calendar.DAY_OF_MONTH, alarmData[1]);
			getMostRecentLabel().setText(MOST_RECENT + alarmData[3] + " at " + df.format(calendar.getTime()));
		}
	}

	/**
	 * Time with milliseconds plus month, day and zone, used for the timestamp and starttime
	 * fields.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss.SSS - MMM dd z");

	/**
	 * Parses alarm lines of the form '[name] -> value' into records. A line starting with
	 * '[server]', in any case, opens a new record, and count is that record's index. Field names
	 * come from the first record's lines and any before it: the text between the first '[' and
	 * ']', or a 1-based position if none. Blank lines are skipped.
	 */
	private void setAlarmData(String[] data) {
		if (data != null) {
			int count = -1;
			List<String> header = new ArrayList<>();
			List<List<String>> d = new ArrayList<>();
			for (int i = 0; i < data.length; i++) {
				if (data[i].toLowerCase().startsWith("[server]")) {
					d.add(new ArrayList<>());
					count++;
				}
				if (data[i].trim().length() != 0) {
					if (count <= 0) {
						int last = data[i].indexOf(']');
						int first = data[i].indexOf('[');
						if (last > first + 1) {
							header.add(data[i].substring(first + 1, last));
						} else {
							header.add(String.valueOf(header.size() + 1));
						}
					}
					int index = data[i].indexOf("->");
					String dd = data[i].substring(index + 2).trim();
					String head = header.get(i % header.size());
					if (head.equals("timestamp") || head.equals("starttime")) {
						// Seconds as a double become milliseconds, e.g. 1.5 becomes 1500 ms,
						// before formatting.
						dd = dateFormatter.format(new Date((long) (Double.parseDouble(dd) * 1000)));
					} else if (head.equals("almData")) {
						// almData holds comma-separated character codes that are turned back into
						// text, so three codes give a three-character string before trimming.
						String[] schars = dd.split("\\,");
						char[] chars = new char[schars.length];
						for (int j = 0; j < schars.length; j++) {
							chars[j] = (char) Integer.parseInt(schars[j]);
						}
						dd = new String(chars).trim();
					} else if (head.equals("almDataFormat")) {
						// A short format code is shown as its TFormat name, and almSystem is
						// looked up together with the selected context.
						dd = TFormat.valueOf(Short.parseShort(dd)).toString();
					} else if (head.equals("almSystem")) {
						dd = TAlarmSystem.getAlarmSystem(engine.getSelectedContext(), Integer.parseInt(dd));
					}
					// Values seen before any '[server]' line go into a first record created on
					// demand.
					if (count == -1) {
						if (d.isEmpty()) {
							d.add(new ArrayList<>());
						}
						d.get(0).add(dd);
					} else {
						d.get(count).add(dd);
					}
				}
			}

			// Copies the first header.length values of each record into a rectangular array; a
			// record with fewer values makes list.get throw IndexOutOfBoundsException.
			String[] hh = header.toArray(new String[header.size()]);
			String[][] dd = new String[d.size()][hh.length];
			for (int i = 0; i < dd.length; i++) {
				List<String> list = d.get(i);
				for (int j = 0; j < hh.length; j++) {
					dd[i][j] = list.get(j);
				}
			}
			getAlarmsTableModel().setData(dd, hh);
		} else {
			getAlarmsTableModel().setData(null, null);
		}
	}

	/**
	 * Same parsing as setAlarmData, with '[almtag]' as the record marker and no value conversion;
	 * it also sets the definitions count to the number of records. Null clears the table but
	 * leaves the count label as it was.
	 */
	private void setAlarmDefinitionsData(String[] data) {
		if (data != null) {
			int count = -1;
			List<String> header = new ArrayList<>();
			List<List<String>> d = new ArrayList<>();
			for (int i = 0; i < data.length; i++) {
				if (data[i].toLowerCase().startsWith("[almtag]")) {
					d.add(new ArrayList<>());
					count++;
				}
				if (data[i].trim().length() != 0) {
					if (count <= 0) {
						int last = data[i].indexOf(']');
						int first = data[i].indexOf('[');
						if (last > first + 1) {
							header.add(data[i].substring(first + 1, last));
						} else {
							header.add(String.valueOf(header.size() + 1));
						}
					}
					int index = data[i].indexOf("->");
					String dd = data[i].substring(index + 2).trim();
					if (count == -1) {
						if (d.isEmpty()) {
							d.add(new ArrayList<>());
						}
						d.get(0).add(dd);
					} else {
						d.get(count).add(dd);
					}
				}
			}

			String[] hh = header.toArray(new String[header.size()]);
			String[][] dd = new String[d.size()][hh.length];
			for (int i = 0; i < dd.length; i++) {
				List<String> list = d.get(i);
				for (int j = 0; j < hh.length; j++) {
					dd[i][j] = list.get(j);
				}
			}
			getAlarmDefinitionsTableModel().setData(dd, hh);
			getNrOfAlarmDefinitions().setText(NR_OF_ALARM_DEFINITIONS + dd.length);
		} else {
			getAlarmDefinitionsTableModel().setData(null, null);
		}
	}

	/**
	 * Lists non-blank lines numbered from 1; blank lines are neither shown nor counted, e.g. ['a',
	 * '', 'b'] gives '1. a' and '2. b' with a count of 2. Null leaves the area empty and the count
	 * label unchanged.
	 */
	private void setAlarmWatchTableData(String[] data) {
		getAlarmWatchTableArea().setText("");
		if (data != null) {
			int count = 0;
			for (int i = 0; i < data.length; i++) {
				if (data[i].trim().length() != 0) {
					count++;
					getAlarmWatchTableArea().append(count + ". " + data[i] + "\n");
				}
			}
			getNrOfAlarmsInWatchTable().setText(NR_OF_ALARMS_IN_WATCH_TABLE + count);
		}
	}

	private JLabel getNrOfAlarmsLabel() {
		if (nrOfAlarmsLabel == null) {
			nrOfAlarmsLabel = new JLabel(NR_OF_ALARMS + "0");
		}
		return nrOfAlarmsLabel;
	}

	private JLabel getNrOfAlarmDefinitions() {
		if (nrOfAlarmDefinitionsLabel == null) {
			nrOfAlarmDefinitionsLabel = new JLabel(NR_OF_ALARM_DEFINITIONS + "0");
		}
		return nrOfAlarmDefinitionsLabel;
	}

	private JLabel getNrOfAlarmsInWatchTable() {
		if (nrOfAlarmsInWatchTableLabel == null) {
			nrOfAlarmsInWatchTableLabel = new JLabel(NR_OF_ALARMS_IN_WATCH_TABLE + "0");
		}
		return nrOfAlarmsInWatchTableLabel;
	}

	private JLabel getHighestSeverityLabel() {
		if (highestSeverityLabel == null) {
			highestSeverityLabel = new JLabel(HIGHEST_SEVERITY + "0 at 0");
		}
		return highestSeverityLabel;
	}

	private JLabel getMostRecentLabel() {
		if (mostRecentLabel == null) {
			mostRecentLabel = new JLabel(MOST_RECENT + "0 at " + df.format(new Date()));
		}
		return mostRecentLabel;
	}

	private JPanel getHistoriesPanel() {
		if (historiesPanel == null) {
			historiesPanel = new JPanel(new GridBagLayout());
			historiesTitleLabel = new JLabel(SERVER);
			historiesPanel.add(historiesTitleLabel, gbc(0, 0, 1, 1, 1, 0, NORTHWEST, 0, 2, 3, 1, 3));
			historiesPanel.add(getHistoriesRefreshButton(), gbc(1, 0, 1, 1, 0, 0, EAST, 0, 1, 1, 1, 3));
			historiesPanel.add(new JScrollPane(getHistoriesTable()), gbc(0, 1, 2, 1, 1, 1, CENTER, 1, 1));
		}
		return historiesPanel;
	}

	private HistoriesTableModel getHistoriesTableModel() {
		if (historiesTableModel == null) {
			historiesTableModel = new HistoriesTableModel();
		}
		return historiesTableModel;
	}

	/**
	 * The label column is sized to 'Absolute Tolerance' plus 5 px, measured before the JTable
	 * rebuilds; each history column then gets a minimum width from its row-2 value, the Data Size
	 * row, plus 5 px. The cast requires that value to be a String.
	 */
	private JTable getHistoriesTable() {
		if (historiesTable == null) {
			historiesTable = new JTable(getHistoriesTableModel()) {
				private static final long serialVersionUID = 1L;

				@Override
				public void tableChanged(TableModelEvent e) {
					int width = 100;
					if (getFont() != null) {
						width = getFontMetrics(getFont()).stringWidth("Absolute Tolerance") + 5;
					}
					super.tableChanged(e);
					if (getModel().getColumnCount() == 0) {
						return;
					}
					setFixedSize(getColumnModel(), 0, width, true);
					for (int i = 1; i < getColumnCount(); i++) {
						String value = (String) getHistoriesTableModel().getValueAt(2, i);
						width = getFontMetrics(getFont()).stringWidth(value) + 5;
						getColumnModel().getColumn(i).setMinWidth(width);
					}
				}
			};
			historiesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		}
		return historiesTable;
	}

	private JButton getHistoriesRefreshButton() {
		if (historiesRefreshButton == null) {
			historiesRefreshButton = new JButton("Refresh");
			setFixedSize(historiesRefreshButton, new Dimension(90, 21));
			historiesRefreshButton.addActionListener(e -> engine.getExecutorService().execute(engine::refreshHistories));
		}
		return historiesRefreshButton;
	}

	private JPanel getLogFilePanel() {
		if (logFilePanel == null) {
			logFilePanel = new JPanel(new GridBagLayout());
			JPanel logFileComboPanel = new JPanel(new BorderLayout());
			logFileComboPanel.add(getLogFilesCombo(), BorderLayout.CENTER);
			logFileComboPanel.setBorder(BorderFactory.createTitledBorder("Available Log Files"));
			JLabel linesLabel = new JLabel("Lines");
			JPanel depthPanel = new JPanel(new GridBagLayout());
			depthPanel.add(getLogDepthField(), gbc(0, 0, 1, 1, 1, 1, WEST, 1, 0, 0, 0, 1));
			depthPanel.add(linesLabel, gbc(1, 0, 1, 1, 0, 0, EAST, 0, 0, 1, 0, 0));
			depthPanel.setBorder(BorderFactory.createTitledBorder("Log File Depth"));
			logFileTitleLabel = new JLabel(SERVER);
			logFilePanel.add(logFileTitleLabel, gbc(0, 0, 3, 1, 0, 0, NORTHWEST, 0, 2, 3, 1, 1));
			logFilePanel.add(logFileComboPanel, gbc(0, 1, 1, 2, 1, 0, WEST, 2, 1));
			logFilePanel.add(depthPanel, gbc(1, 1, 1, 2, 1, 0, WEST, 2, 1));
			logFilePanel.add(getLogRefreshButton(), gbc(2, 1, 1, 1, 0, 0, EAST, 0, 3, 1, 1, 1));
			logFilePanel.add(getDefaultLogButton(), gbc(2, 2, 1, 1, 0, 0, EAST, 0, 1, 1, 3, 1));
			logFilePanel.add(new JScrollPane(getLogFileArea()), gbc(0, 3, 3, 1, 1, 1, CENTER, 1, 3, 1, 1, 1));
		}
		return logFilePanel;
	}

	private JTextArea getLogFileArea() {
		if (logFileArea == null) {
			logFileArea = new JTextArea();
			logFileArea.setLineWrap(false);
			logFileArea.setEditable(false);
		}
		return logFileArea;
	}

	private JButton getDefaultLogButton() {
		if (defaultLogButton == null) {
			defaultLogButton = new JButton("Default");
			defaultLogButton.setToolTipText("Read the Default Log File");
			// Runs engine.setDefaultLogFile on the executor rather than on the event thread.
			defaultLogButton.addActionListener(e -> engine.getExecutorService().execute(engine::setDefaultLogFile));
			setFixedSize(defaultLogButton, new Dimension(90, 21));
		}
		return defaultLogButton;
	}

	private JButton getLogRefreshButton() {
		if (logRefreshButton == null) {
			logRefreshButton = new JButton("Refresh");
			// One task refreshes the file list before reading the selected file, so the two steps
			// run in that order, off the event thread.
			logRefreshButton.addActionListener(e -> engine.getExecutorService().execute(() -> {
				engine.refreshLogFiles(false);
				engine.readLogFileData();
			}));
			setFixedSize(logRefreshButton, new Dimension(90, 21));
		}
		return logRefreshButton;
	}

	/**
	 * Integer field starting at 100 lines. Each value change that is zero or more goes to
	 * engine.setLogFileDepth; a negative value shows a warning, selects the text for correction
	 * and leaves the engine's depth unchanged.
	 */
	private NumberField getLogDepthField() {
		if (logDepthField == null) {
			logDepthField = new NumberField();
			logDepthField.setNumberType(Integer.class);
			logDepthField.setValue(100);
			logDepthField.addPropertyChangeListener("value", e -> {
				if (logDepthField.getValue().intValue() < 0) {
					JOptionPane.showMessageDialog(this, "Depth of log file cannot be negative.", "Invalid depth",
							JOptionPane.WARNING_MESSAGE);
					logDepthField.selectAll();
				} else {
					engine.setLogFileDepth(logDepthField.getValue().intValue());
				}
			});
			setFixedSize(logDepthField, new Dimension(40, 21));
		}
		return logDepthField;
	}

	private JComboBox<String> getLogFilesCombo() {
		if (logFilesCombo == null) {
			logFilesCombo = new JComboBox<>();
			// Forwards user selections to the engine, but not while the logFiles listener is
			// refilling the combo.
			logFilesCombo.addItemListener(ItemListenerAdapter.selected(e -> {
				if (fillingFromEngine) {
					return;
				}
				engine.setSelectedLogFile((String) logFilesCombo.getSelectedItem());
			}));
		}
		return logFilesCombo;
	}

	/**
	 * Caches the array and rebuilds the combo with one Client per user name in first-seen order,
	 * e.g. users a, b, a give 'a (2)' and 'b'. The old selection is restored by name, or else the
	 * first entry is chosen, and the table follows through the combo's item listener. An empty or
	 * null array blanks the table directly.
	 */
	private void setClientsData(TClientStruct[] data) {
		clientsData = data;
		Client oldValue = (Client) getClientsCombo().getSelectedItem();
		getClientsCombo().removeAllItems();
		if (clientsData != null) {
			Map<String, List<TClientStruct>> map = new LinkedHashMap<>();
			for (TClientStruct tcs : clientsData) {
				String username = Utilities.toString(tcs.getUserName());
				List<TClientStruct> list = map.get(username);
				if (list == null) {
					list = new ArrayList<>();
				}
				list.add(tcs);
				map.put(username, list);
			}
			Iterator<Entry<String, List<TClientStruct>>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, List<TClientStruct>> entry = it.next();
				getClientsCombo().addItem(new Client(entry.getKey(), entry.getValue().toArray(new TClientStruct[0])));
			}
			if (clientsData.length > 0) {
				getClientsCombo().setSelectedItem(oldValue);
				if (getClientsCombo().getSelectedItem() == null) {
					getClientsCombo().setSelectedIndex(0);
				}
			} else {
				getClientsTableModel().setData(null);
			}
		} else {
			getClientsTableModel().setData(null);
		}
	}

	private JButton getClientsRefreshButton() {
		if (refreshClientsButton == null) {
			refreshClientsButton = new JButton("Refresh");
			refreshClientsButton.addActionListener(e -> engine.getExecutorService().execute(engine::refreshClients));
			setFixedSize(refreshClientsButton, new Dimension(90, 21));
		}
		return refreshClientsButton;
	}

	private JComboBox<Client> getClientsCombo() {
		if (clientsCombo == null) {
			clientsCombo = new JComboBox<>();
			// Each selection shows that Client's combined fields in the table.
			clientsCombo.addItemListener(ItemListenerAdapter.selected(e -> {
				getClientsTableModel().setData((Client) clientsCombo.getSelectedItem());
			}));
		}
		return clientsCombo;
	}

	private ClientsTableModel getClientsTableModel() {
		if (clientsModel == null) {
			clientsModel = new ClientsTableModel();
		}
		return clientsModel;
	}

	private JTable getClientsTable() {
		if (clientsTable == null) {
			clientsTable = new JTable(getClientsTableModel()) {
				private static final long serialVersionUID = 1L;

				@Override
				public void tableChanged(TableModelEvent e) {
					super.tableChanged(e);
					// The label column is as wide as row 5's label plus 10 px, or 100 px while the
					// table has no font.
					String value = String.valueOf(getClientsTableModel().getValueAt(5, 0));
					int width = getFont() == null ? 100 : getFontMetrics(getFont()).stringWidth(value) + 10;
					setFixedSize(getColumnModel(), 0, width, true);
				}
			};
			clientsTable.setDefaultRenderer(String.class, new TooltipTableCellRenderer());
			clientsTable.setTableHeader(null);
			clientsTable.setRowSelectionAllowed(false);
			clientsTable.setColumnSelectionAllowed(false);
			clientsTable.setFocusable(false);
			new TableTransferHandler(clientsTable);
		}
		return clientsTable;
	}

	/**
	 * Caches the array and rebuilds the contract combo. Server-only filtering applies only when
	 * the server button is selected, a module is selected, that module's server equals the
	 * selected server and a server is selected; matching then compares each contract's eqp name
	 * with the module's local name.
	 */
	private void setContractsData(TContractStruct[] data) {
		contractsData = data;
		Contract oldValue = (Contract) getContractsCombo().getSelectedItem();
		getContractsCombo().removeAllItems();
		if (contractsData != null) {
			HashMap<String, ArrayList<TContractStruct>> map = new LinkedHashMap<>();
			String server = engine.getSelectedServer();
			boolean serverOnly = serverContractButton.isSelected();
			EqpModule module = engine.getSelectedModule();
			if (module == null) {
				serverOnly = false;
			} else if (!module.server.equals(server)) {
				serverOnly = false;
			}
			if (server == null) {
				serverOnly = false;
			}
			// With a module, the comparison name is its local name rather than the server name;
			// without one, the selected server name is used for the count.
			if (module != null) {
				server = module.localName;
			}
			// counter is the number of contracts whose eqp name equals the comparison name;
			// filtering keeps exactly those, so the count is the same in both modes.
			int counter = 0;
			for (TContractStruct tcs : contractsData) {
				if (!serverOnly || server.equals(Utilities.toString(tcs.getEqpName()))) {
					if (server != null && server.equals(Utilities.toString(tcs.getEqpName()))) {
						counter++;
					}
					// Contracts are grouped by '/eqpName/property' in first-seen order, e.g. two
					// contracts with the same name and property become one entry labelled with
					// '(2)'.
					String key = "/" + Utilities.toString(tcs.getEqpName()) + "/"
							+ Utilities.toString(tcs.getEqpProperty());
					ArrayList<TContractStruct> list = map.get(key);
					if (list == null) {
						list = new ArrayList<>();
					}
					list.add(tcs);
					map.put(key, list);
				}
			}
			Iterator<Entry<String, ArrayList<TContractStruct>>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, ArrayList<TContractStruct>> entry = it.next();
				getContractsCombo()
						.addItem(new Contract(entry.getKey(), entry.getValue().toArray(new TContractStruct[0])));
			}
			// The radio labels show the full count and the matching count, e.g. 'FEC Contracts
			// (12)' and 'Server Contracts (3)'.
			fecContractButton.setText("FEC Contracts (" + contractsData.length + ")");
			serverContractButton.setText("Server Contracts (" + counter + ")");
			if (contractsData.length > 0) {
				getContractsCombo().setSelectedItem(oldValue);
				// Server-only filtering can leave the combo empty even when contracts exist, so
				// index 0 is chosen only if there is an entry.
				if (getContractsCombo().getSelectedItem() == null && getContractsCombo().getModel().getSize() > 0) {
					getContractsCombo().setSelectedIndex(0);
				}
			} else {
				getContractsTableModel().setData(null);
			}
		} else {
			getContractsTableModel().setData(null);
		}
	}

	private JButton getContractsRefreshButton() {
		if (refreshContractsButton == null) {
			refreshContractsButton = new JButton("Refresh");
			refreshContractsButton.addActionListener(e -> engine.getExecutorService().execute(engine::refreshContracts));
			setFixedSize(refreshContractsButton, new Dimension(90, 21));
		}
		return refreshContractsButton;
	}

	private JComboBox<Contract> getContractsCombo() {
		if (contractsCombo == null) {
			contractsCombo = new JComboBox<>();
			contractsCombo.addItemListener(ItemListenerAdapter.selected(e -> {
				getContractsTableModel().setData((Contract) contractsCombo.getSelectedItem());
			}));
		}
		return contractsCombo;
	}

	private ContractsTableModel getContractsTableModel() {
		if (contractsModel == null) {
			contractsModel = new ContractsTableModel();
		}
		return contractsModel;
	}

	private JTable getContractsTable() {
		if (contractsTable == null) {
			contractsTable = new JTable(getContractsTableModel()) {
				private static final long serialVersionUID = 1L;

				@Override
				public void tableChanged(TableModelEvent e) {
					super.tableChanged(e);
					// The width of row 10's label plus 10 px sets the label column, or 100 px
					// while the table has no font.
					String value = String.valueOf(getContractsTableModel().getValueAt(10, 0));
					int width = getFont() == null ? 100 : getFontMetrics(getFont()).stringWidth(value) + 10;
					setFixedSize(getColumnModel(), 0, width, true);
				}
			};
			contractsTable.setDefaultRenderer(String.class, new TooltipTableCellRenderer());
			contractsTable.setTableHeader(null);
			contractsTable.setRowSelectionAllowed(false);
			contractsTable.setColumnSelectionAllowed(false);
			contractsTable.setFocusable(false);
			new TableTransferHandler(contractsTable);
		}
		return contractsTable;
	}

	private JPanel getStatsPanel() {
		if (statsPanel == null) {
			statsPanel = new JPanel(new GridBagLayout());
			statsTitleLabel = new JLabel(FEC);
			statsPanel.add(statsTitleLabel, gbc(0, 0, 1, 1, 1, 0, NORTHWEST, 0, 2, 3, 1, 3));
			statsPanel.add(getFECStatsButton(), gbc(1, 0, 1, 1, 0, 0, EAST, 0, 1, 1, 1, 3));
			statsPanel.add(getStatsRefreshButton(), gbc(2, 0, 1, 1, 0, 0, EAST, 0, 1, 1, 1, 3));
			statsPanel.add(new JScrollPane(getStatsTable()), gbc(0, 1, 3, 1, 1, 1, CENTER, 1, 1));
		}
		return statsPanel;
	}

	private JButton getFECStatsButton() {
		if (fecStatsButton == null) {
			fecStatsButton = new JButton("FEC Statistics");
			setFixedSize(fecStatsButton, new Dimension(110, 21));
			// Opens a separate FECStatisticsViewer for the current context and server, directly on
			// the event thread rather than through the executor.
			fecStatsButton.addActionListener(e -> {
				String context = engine.getSelectedContext();
				String server = engine.getSelectedServer();
				String[] params = { "exitOnClose=false", "fecstats.context=" + context, "fecstats.server=" + server };
				CommonLauncher.launch(FECStatisticsViewer.class, params);
			});
		}
		return fecStatsButton;
	}

	private JButton getStatsRefreshButton() {
		if (statsRefreshButton == null) {
			statsRefreshButton = new JButton("Refresh");
			setFixedSize(statsRefreshButton, new Dimension(90, 21));
			statsRefreshButton.addActionListener(e -> engine.getExecutorService().execute(engine::refreshStats));
		}
		return statsRefreshButton;
	}

	private StatsTableModel getStatsTableModel() {
		if (statsTableModel == null) {
			statsTableModel = new StatsTableModel();
		}
		return statsTableModel;
	}

	private JTable getStatsTable() {
		if (statsTable == null) {
			statsTable = new JTable(getStatsTableModel()) {
				private static final long serialVersionUID = 1L;

				@Override
				public void tableChanged(TableModelEvent e) {
					super.tableChanged(e);
					// The width of row 10's label plus 10 px sets the label column, or 100 px
					// while the table has no font.
					String value = String.valueOf(getStatsTableModel().getValueAt(10, 0));
					int width = getFont() == null ? 100 : getFontMetrics(getFont()).stringWidth(value) + 10;
					setFixedSize(getColumnModel(), 0, width, true);
				}
			};
			statsTable.setTableHeader(null);
			statsTable.setRowSelectionAllowed(false);
			statsTable.setColumnSelectionAllowed(false);
			statsTable.setFocusable(false);
			new TableTransferHandler(statsTable);
		}
		return statsTable;
	}

	/**
	 * Created lazily so the constructor can register listeners on it before the Activity tab
	 * exists.
	 */
	private ActivityTableModelFEC getActivityTableModelFec() {
		if (activityModelFec == null) {
			activityModelFec = new ActivityTableModelFEC();
		}
		return activityModelFec;
	}

	private ActivityTableModelServer getActivityTableModelServer() {
		if (activityModelServer == null) {
			activityModelServer = new ActivityTableModelServer();
		}
		return activityModelServer;
	}

	private ActivityTableModelClient getActivityTableModelClient() {
		if (activityModelClient == null) {
			activityModelClient = new ActivityTableModelClient();
		}
		return activityModelClient;
	}

	/**
	 * JPanel.setEnabled does not reach child components, so the action controls are toggled
	 * explicitly as well.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setButtonsEnabled(enabled);
	}

	/**
	 * Toggles the combos and action buttons only; tables, lists, text areas, the radio buttons and
	 * the depth field are left as they are. The state listener calls this with false in PING to
	 * keep the panel enabled while blocking actions.
	 */
	public void setButtonsEnabled(boolean enabled) {
		Arrays.asList(getLogFilesCombo(), getLogRefreshButton(), getDefaultLogButton(), getClientsCombo(),
				getClientsRefreshButton(), getContractsCombo(), getContractsRefreshButton(), getStatsRefreshButton(),
				getFECStatsButton(), getSettingsRefreshButton(), getHistoriesRefreshButton(),
				getCommandsRefreshButton()).forEach(c -> {
					c.setEnabled(enabled);
				});
		Arrays.asList(getLogFilesCombo(), getClientsCombo(), getContractsCombo()).forEach(Component::repaint);
	}

}
