package de.pellerio.tine.hostchecker;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the host checker's tables: fixed column names, rows replaced all at once. Rows
 * may be shorter or longer than the header; missing cells are empty.
 */
public class MyTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final String[] columnNames;
	private ArrayList<Object[]> rows = new ArrayList<Object[]>();

	public MyTableModel(String[] columnNames) {
		this.columnNames = columnNames;
	}

	/**
	 * Replaces all rows.
	 */
	public void setTableData(ArrayList<Object[]> data) {
		rows = data == null ? new ArrayList<Object[]>() : data;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object[] r = rows.get(row);
		// the last column holds the last cell of rows longer than the header (e.g. the ping result)
		if (column == columnNames.length - 1 && r.length > columnNames.length)
			return r[r.length - 1];
		return column < r.length && r[column] != null ? r[column] : "";
	}
}
