/*
 * Shows a read-only table with one row per procedure of an OperationDataModel: a row index, the
 * name, and three numbers with optional units under Total, -Beam and -Error. The table loads the
 * model's procedures, data, units and profiles at construction and reloads them on each "data"
 * property change. One renderer draws every cell and sets as tooltip the comma-separated names of
 * the profiles that contain the row's procedure.
 */
package de.pellerio.tine.apps.operationhistory;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class StateTable extends JTable {

	private static final long serialVersionUID = 1L;
	private StateTableModel tableModel;
	private OperationDataModel dataModel;
	private String[] states = new String[0];
	/**
	 * Indexed [row][column - 2]; units is parallel and may hold null for no unit.
	 */
	private long[][] data = new long[0][3];
	private String[][] units = new String[0][3];
	private OperationProfile[] operationProfiles = new OperationProfile[0];

	private class StateTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getColumnCount() {
			return 5;
		}

		@Override
		public int getRowCount() {
			return states.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			if (states.length <= rowIndex) {
				return null;
			}

			if (columnIndex == 0) {
				return rowIndex;
			}

			if (columnIndex == 1) {
				return states[rowIndex];
			}

			// Columns 2 to 4 read slots 0 to 2; a value of 12 with unit "h" shows as "12 h", and
			// with a null unit as "12".
			String u = units[rowIndex][columnIndex - 2];
			return data[rowIndex][columnIndex - 2] + (u != null ? (" " + u) : "");

		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return "";
			} else if (column == 1) {
				return "Name";
			} else if (column == 2) {
				return "Total";
			} else if (column == 3) {
				return "-Beam";
			} else {
				return "-Error";
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

	}

	private class StateTableRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object cell, boolean isSelected, boolean hasFocus,
				int row, int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, cell, isSelected, hasFocus, row, column);
			label.setBackground(Color.WHITE);
			if (states.length <= row) {
				label.setToolTipText(null);
				return label;
			}

			String name = states[row];
			StringBuilder tooltip = new StringBuilder();
			// This local array shadows the field and holds each profile's procedures in turn.
			String[] states = null;
			for (OperationProfile p : operationProfiles) {
				states = p.getProcedures();
				for (String s : states) {
					if (name.equals(s)) {
						tooltip.append(p.getName());
						tooltip.append(", ");
					}
				}
			}
			String s = tooltip.toString();
			// Drops the trailing ", "; an empty text gives null, so no tooltip shows.
			s = s.length() < 2 ? null : (s).substring(0, s.length() - 2);
			label.setToolTipText(s);
			label.setBackground(Color.WHITE);

			return label;
		}

	}

	public StateTable(OperationDataModel model) {

		tableModel = new StateTableModel();
		setModel(tableModel);
		setRowSelectionAllowed(false);
		setColumnSelectionAllowed(false);
		getTableHeader().setReorderingAllowed(false);

		dataModel = model;
		dataModel.addPropertyChangeListener("data", e -> {
			initializeValues();
		});

		getColumnModel().getColumn(0).setMaxWidth(30);

		initializeValues();

	}

	private void initializeValues() {

		// Without operation info, the previous profiles stay in place.
		if (dataModel.getOperationInfo() != null) {
			operationProfiles = dataModel.getOperationInfo().getProfiles();
		}

		states = dataModel.getProcedures();

		data = dataModel.getData();

		units = dataModel.getUnits();

		// The rows are redrawn from the newly loaded arrays.
		tableModel.fireTableDataChanged();

	}

	@Override
	protected void createDefaultRenderers() {
		super.createDefaultRenderers();
		defaultRenderersByColumnClass.put(String.class, new StateTableRenderer());
	}

}
