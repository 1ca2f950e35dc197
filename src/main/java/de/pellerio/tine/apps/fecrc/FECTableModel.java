/*
 * Lays a flat TableData array into a four-column grid filled column by column. The row count is
 * the array length divided by four, rounded up, and trailing cells past the end of the array read
 * as null. refreshData maps an entry back to its cell to repaint just that cell.
 */
package de.pellerio.tine.apps.fecrc;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class FECTableModel extends AbstractTableModel implements TableModel {

	private static final long serialVersionUID = 3969992403404523176L;
	private TableData[] data;
	private int rowCount = 0;

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return TableData.class;
	}

	public void setValues(TableData[] fecData) {
		data = fecData;
		if (data != null) {
			// Rounds up. For example, 10 entries give 2 rows plus a remainder of 2, so 3 rows, and
			// the last two cells of column 3 are empty.
			rowCount = data.length / 4;
			if (data.length % 4 != 0) {
				rowCount++;
			}
		} else {
			rowCount = 0;
		}
		this.fireTableDataChanged();
	}

	public void refreshData(TableData fec) {
		if (data == null) {
			return;
		}
		for (int i = 0; i < data.length; i++) {
			if (fec.equals(data[i])) {
				// Inverse of getValueAt. With 3 rows, index 7 maps to row 7 % 3 = 1 and column 7 /
				// 3 = 2. Only the first equal entry is refreshed; an entry that is not found is
				// ignored.
				fireTableCellUpdated(i % getRowCount(), i / getRowCount());
				return;
			}
		}
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// values are laid out column by column
		if (getRowCount() * columnIndex + rowIndex < data.length) {
			return data[getRowCount() * columnIndex + rowIndex];
		} else {
			return null;
		}
	}

	public TableData[] getValues() {
		return data;
	}

}
