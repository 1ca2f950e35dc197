/*
 * Swing dialog for editing the alarm systems of the engine's selected navigation context as a
 * three-column grid. open shows the dialog and loads the system list on the engine's executor,
 * placing each system at its 1-based column and row. Cell edits go through the table model, which
 * asks for confirmation before deleting and prompts for a subsystem and a unique number when a
 * cell is first filled. Drag and drop swaps cells through a serializable snapshot. OK writes all
 * occupied cells back and reloads the database, closing the dialog only on success.
 */
package de.pellerio.tine.apps.alarmdbm;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.alarmUtils.CasAlarmSys;
import de.pellerio.tine.alarmUtils.TAlarmDataBase;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

@AutoScalable
public class AlarmSystemDialog extends JDialog {
	/** Class for managing the serialization */
	private static class TransferData implements Serializable {
		/** The serial version UID */
		private static final long serialVersionUID = 1L;
		/** The number */
		private int number;
		/** The row */
		private int row;
		/** The column */
		private int column;
		/** The tag */
		private String tag;
		/** The subsystem */
		private String subsystem;

		/**
		 * Snapshot of the dragged system, keeping its 1-based row and column so the drop can put
		 * the target's occupant back at the source cell.
		 */
		public TransferData(CasAlarmSys data) {
			number = data.getNumber();
			row = data.getRow();
			column = data.getColumn();
			tag = data.getTag();
			subsystem = data.getSubsystem();
		}

		/** to cas transformation */
		public CasAlarmSys toCas(final int row, final int col) {
			CasAlarmSys sys = new CasAlarmSys();
			sys.setColumn(col);
			sys.setRow(row);
			sys.setNumber(number);
			sys.setTag(tag);
			sys.setSubsystem(subsystem);
			return sys;
		}
	}

	/** Class for managing the transferable */
	private static class CASTransferable implements Transferable {
		private final TransferData data;

		public CASTransferable(CasAlarmSys data) {
			this.data = new TransferData(data);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			// Any flavor other than the dialog's own yields null instead of throwing
			// UnsupportedFlavorException.
			if (flavor.equals(FLAVOR)) {
				return data;
			}
			return null;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { FLAVOR };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(FLAVOR);
		}

	}

	/**
	 * Flavor tied to TransferData; canImport accepts only this flavor, so only transfers carrying
	 * TransferData can be dropped.
	 */
	private static final DataFlavor FLAVOR = new DataFlavor(TransferData.class, "Cas");

	private static final long     serialVersionUID = 1L;
	private TableModel		  model;
	private final AlarmDatabaseManagerEngine	engine;
	private String[]          subsystems;
	private JTable            table;

	private class TableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Indexed [column][row], the reverse of JTable's (row, column) order, so every accessor
		 * swaps the indices. Starts as an empty 3x7 grid until loadData replaces it.
		 */
		CasAlarmSys[][]	   data;

		public TableModel() {
			data = new CasAlarmSys[3][7];
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public int getRowCount() {
			// The row count is taken from the first column, since every column is allocated with
			// the same length.
			return data[0].length;
		}

		public CasAlarmSys getRealValue(int row, int col) {
			return data[col][row];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			CasAlarmSys d = data[columnIndex][rowIndex];
			if (d == null) {
				return null;
			}
			return d.getTag();
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// A null or empty edit means delete. The user is asked for confirmation first, and
			// declining leaves the cell unchanged.
			if (aValue == null || String.class.cast(aValue).isEmpty()) {
				CasAlarmSys sys = data[columnIndex][rowIndex];
				if (sys != null) {
					int i = JOptionPane.showConfirmDialog(AlarmSystemDialog.this,
															  "Are you sure you want to delete the system " + sys.getTag()
																	  + "?",
															  "Are You Sure?",
															  JOptionPane.YES_NO_OPTION);
					if (i == JOptionPane.YES_OPTION) {
						data[columnIndex][rowIndex] = null;
					}
				}
				return;
			}
			CasAlarmSys system = data[columnIndex][rowIndex];
			// A new cell stores its row and column 1-based. Cancelling the subsystem choice
			// returns before the cell is assigned, so the typed tag is dropped.
			if (system == null) {

				system = new CasAlarmSys();
				system.setRow(rowIndex + 1);
				system.setColumn(columnIndex + 1);
				system.setTag(String.class.cast(aValue));
				Object o = JOptionPane.showInputDialog(AlarmSystemDialog.this,
															   "Select Subsystem",
															   "Subsystem",
															   JOptionPane.QUESTION_MESSAGE,
															   null,
															   subsystems,
															   null);
				if (o == null) {
					return;
				}
				system.setSubsystem(String.valueOf(o));
				// ask again until a free, valid number is entered or the input is cancelled
				while (true) {
					try {
						do {
							// The suggested default is one above the highest number in use, e.g. 9
							// when 3 and 8 are taken.
							int defNum = getNextNumber();
							Object obj = JOptionPane.showInputDialog(AlarmSystemDialog.this,
																			 "Define the System code",
																			 "System Code",
																			 JOptionPane.QUESTION_MESSAGE,
																			 null,
																			 null,
																			 String.valueOf(defNum));
							if (obj == null) {
								return;
							}
							int num = Integer.parseInt(String.valueOf(obj));
							boolean ok = true;

							// Scans every cell and warns once per clash. The new system is not yet
							// in the grid, so it cannot clash with itself.
							for (CasAlarmSys[] s : data) {
								for (CasAlarmSys cas : s) {
									if (cas != null && cas.getNumber() == num) {
										JOptionPane.showMessageDialog(AlarmSystemDialog.this,
																			  "Number " + num + " is taken by " + cas.getTag()
																					  + ".",
																			  "Number Taken",
																			  JOptionPane.WARNING_MESSAGE);
										ok = false;
									}
								}
							}
							if (ok) {
								system.setNumber(num);
								break;
							}
						} while (true);
					} catch (NumberFormatException e) {
						continue;
					}
					break;
				}
			} else {
				// Editing an occupied cell renames only its tag; number, subsystem and position
				// stay as they were.
				system.setTag(String.class.cast(aValue));
			}
			data[columnIndex][rowIndex] = system;
		}

		/**
		 * Returns the highest number in the grid plus one, or 1 when the grid is empty.
		 */
		private int getNextNumber() {
			int max = 0;
			for (CasAlarmSys[] s : data) {
				for (CasAlarmSys cas : s) {
					if (cas != null) {
						max = Math.max(cas.getNumber(), max);
					}
				}
			}
			return max + 1;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}
	}

	/**
	 * Constructor
	 * @param engine
	 */
	public AlarmSystemDialog(AlarmDatabaseManagerEngine engine) {
		// The engine supplies the executor for background work, the selected navigation context
		// and exception reporting.
		this.engine = engine;
		initialize();
		setSize(600, 500);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Alarm Systems");
	}

	/** Initializes the dialog */
	private void initialize() {
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> save());
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		buttonPanel.add(okButton,
					new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
							       new Insets(5, 5, 5, 5), 0, 0));
		buttonPanel.add(cancelButton,
					new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
							       new Insets(5, 0, 5, 5), 0, 0));
		setLayout(new BorderLayout());
		add(getTable(), BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	/** @return the table */
	private JTable getTable() {
		if (table == null) {
			model = new TableModel();
			table = new JTable(model);
			// The editor font is enlarged by the same 1.8 factor as the table font, and the row
			// height is set from that font's height plus 2 pixels.
			Component comp = DefaultCellEditor.class.cast(table.getDefaultEditor(String.class)).getComponent();
			comp.setFont(comp.getFont().deriveFont(comp.getFont().getSize() * 1.8F));
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// With row selection off, a selection is a single cell, which createTransferable uses
			// as the drag source.
			table.setRowSelectionAllowed(false);
			table.setFont(table.getFont().deriveFont(table.getFont().getSize() * 1.8F));
			FontMetrics fm = table.getFontMetrics(table.getFont());
			table.setRowHeight(fm.getHeight() + 2);
			table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
				private static final long       serialVersionUID = 1L;
				private final Border BORDER = BorderFactory.createLineBorder(Color.ORANGE, 3);

				@Override
				public Component getTableCellRendererComponent(JTable table,
										   Object value,
										   boolean isSelected,
										   boolean hasFocus,
										   int row,
										   int column) {
					JLabel comp = (JLabel) super.getTableCellRendererComponent(table,
																   value,
																   isSelected,
																   hasFocus,
																   row,
																   column);
					// Every cell, including empty ones, is painted green; a focused or selected
					// cell also gets the orange border.
					comp.setBackground(Color.GREEN);
					if (hasFocus || isSelected) {
						comp.setBorder(BORDER);
					}
					return comp;
				}
			});
			table.setDragEnabled(true);
			// USE_SELECTION makes the cell under the cursor the drop target during a drag.
			table.setDropMode(DropMode.USE_SELECTION);
			table.setTransferHandler(new TransferHandler() {
				private static final long serialVersionUID = 1L;

				@Override
				public int getSourceActions(JComponent c) {
					return MOVE | COPY;
				}

				@Override
				public Transferable createTransferable(JComponent comp) {
					// The dragged cell is the selected one. Returning null for an empty cell means
					// no drag starts.
					JTable table = (JTable) comp;
					int row = table.getSelectedRow();
					int col = table.getSelectedColumn();
					CasAlarmSys data = model.getRealValue(row, col);
					if (data == null) {
						return null;
					}
					CASTransferable ct = new CASTransferable(data);
					return ct;
				}

				@Override
				public boolean canImport(TransferSupport info) {
					if (!info.isDataFlavorSupported(FLAVOR)) {
						return false;
					}
					return true;
				}

				@Override
				public boolean importData(TransferSupport support) {
					// Only drag-and-drop imports are accepted; clipboard pastes are rejected.
					if (!support.isDrop()) {
						return false;
					}
					if (!canImport(support)) {
						return false;
					}
					JTable table = (JTable) support.getComponent();
					TableModel tableModel = (TableModel) table.getModel();
					JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
					int row = dl.getRow();
					int col = dl.getColumn();
					try {
						TransferData data = (TransferData) support.getTransferable().getTransferData(FLAVOR);
						// The target's occupant is read before it is overwritten, then moved to
						// the source cell; data.row and data.column are 1-based, hence the -1.
						// Dropping on an empty cell puts null at the source, which turns the swap
						// into a move.
						CasAlarmSys temp = tableModel.data[col][row];
						if (temp != null) {
							temp.setColumn(data.column);
							temp.setRow(data.row);
						}
						tableModel.data[data.column - 1][data.row - 1] = temp;
						tableModel.data[col][row] = data.toCas(row + 1, col + 1);
						tableModel.fireTableDataChanged();
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
			});
		}
		return table;
	}

	/** Saves the data */
	private void save() {
		// Collects occupied cells only; each system carries its position in its own row and column
		// fields.
		ArrayList<CasAlarmSys> data = new ArrayList<>();
		for (CasAlarmSys[] s : model.data) {
			for (CasAlarmSys c : s) {
				if (c != null) {
					data.add(c);
				}
			}
		}
		// The write runs on the executor, off the event thread. A nonzero completion code is
		// turned into a message through TErrorList. Errors are shown via invokeLater, and the
		// dialog stays open after an error so the edits are not lost.
		engine.getExecutorService().execute(() -> {
			try {
				int cc = TAlarmDataBase.setAlarmSystemList(engine.getSelectedNavigationContext(),
					data.toArray(new CasAlarmSys[data.size()]));
				if (cc != 0) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(AlarmSystemDialog.this,
						"Error saving the alarm systems. " + TErrorList.getErrorString(cc),
						"Save Error",
						JOptionPane.ERROR_MESSAGE));
					return;
				}
				// The database is reloaded only after a successful write.
				TAlarmDataBase.reloadDataBase(engine.getSelectedNavigationContext());
			} catch (Exception e) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(AlarmSystemDialog.this,
					"Error saving the alarm systems. " + e.getMessage(),
					"Save Error",
					JOptionPane.ERROR_MESSAGE));
				return;
			}
			SwingUtilities.invokeLater(() -> dispose());
		});
	}

	/** Loads the data */
	private void loadData() {
		engine.getExecutorService().execute(() -> {
			try {
				CasAlarmSys[] systems = TAlarmDataBase.getAlarmSystemList(engine.getSelectedNavigationContext());
				int maxRow = 0;
				for (CasAlarmSys cas : systems) {
					maxRow = Math.max(maxRow, cas.getRow());
				}
				// The grid gets four more rows than the highest 1-based row, e.g. highest row 5
				// gives 9 rows with indices 5 to 8 free for new systems. An empty list gives four
				// rows. Columns are assumed to be 1 to 3.
				CasAlarmSys[][] tableData = new CasAlarmSys[3][maxRow + 4];
				for (CasAlarmSys cas : systems) {
					tableData[cas.getColumn() - 1][cas.getRow() - 1] = cas;
				}
				String[] subs = TQuery.getDeviceSubsystems(engine.getSelectedNavigationContext());
				// Subsystems and grid are swapped in on the event thread together, followed by a
				// full table refresh.
				SwingUtilities.invokeLater(() -> {
					subsystems = subs;
					model.data = tableData;
					model.fireTableDataChanged();
				});
			} catch (IOException e) {
				engine.reportException(e);
			}
		});
	}

	/** Opens the dialog */
	public void open() {
		// The dialog first shows the initial empty 3x7 grid, which is replaced once the background
		// load finishes.
		setVisible(true);
		loadData();
	}
}
