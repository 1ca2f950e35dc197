/*
 * A table that lays the SETTINGS names out in two column pairs, with names in columns 0 and 2 and
 * the attached ProcessInfo's values in columns 1 and 3. The first half of SETTINGS fills the left
 * pair and the second half fills the right pair. Setting a new ProcessInfo refreshes every cell.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import static de.pellerio.tine.apps.fecrc.wdog.ProcessInfo.SETTINGS;

import javax.swing.table.AbstractTableModel;

public class InfoTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private ProcessInfo info;

	@Override public int getColumnCount() {
		return 4;
	}

	@Override public int getRowCount() {
		return SETTINGS.length / 2;
	}

	@Override public Object getValueAt(int rowIndex, int columnIndex) {
		// Example: with 24 settings there are 12 rows, and column 3 of row 2 reads
		// SETTINGS[1*12+2], which is SETTINGS[14].
		String setting = SETTINGS[columnIndex / 2 * getRowCount() + rowIndex];

		if(columnIndex % 2 == 0)
			return setting;

		if(info == null)
			return null;
		return info.getValueOf(setting);
	}

	@Override public String getColumnName(int column) {
		return column % 2 == 0 ? "Setting" : "Value";
	}

	public void setProcessInfo(ProcessInfo info) {
		this.info = info;
		fireTableDataChanged();
	}

	@Override public Class<?> getColumnClass(int columnIndex) {
		if(columnIndex == 0 || columnIndex == 2)
			return String.class;

		return Object.class;
	}

	/**
	 * The whole right value column is editable, but in the left value column only row 11 is.
	 */
	@Override public boolean isCellEditable(int rowIndex, int columnIndex) {
		if(info == null)
			return false;

		if(columnIndex == 0 || columnIndex == 2)
			return false;

		if(columnIndex == 3)
			return true;

		return rowIndex == 11;
	}

	/**
	 * Edited strings are parsed to the type of their row, and unparsable numbers throw
	 * NumberFormatException. Row 3 of the right column is stored unchanged.
	 */
	@Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if(columnIndex == 1 && rowIndex == 11) {
			String value = (String) aValue;
			int val = Integer.parseInt(value);
			info.setValue(SETTINGS[11], val);
		} else if(columnIndex == 3) {
			Object val = null;
			// Offset of the second half of SETTINGS, which backs the right column pair.
			int start = (SETTINGS.length / 2) + 0;

			if(rowIndex == 3)
				val = aValue;
			else {
				String value = (String) aValue;

				switch(rowIndex) {
				case 0:
				case 1:
				case 2:
				case 4:
				case 5:
				case 7:
				case 9:
				case 10:
					val = Integer.parseInt(value);
					break;
				case 6:
					val = Double.parseDouble(value);
					break;
				case 8:
					val = value;
					break;
				case 11:
					val = Integer.parseInt(value);
					break;
				}
			}

			info.setValue(SETTINGS[start + rowIndex], val);
		}

		fireTableDataChanged();
	}
}
