package de.pellerio.tine.apps.operationhistory;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * A table model for the alarm table.
 *
 */
public class AlarmModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private String[] names=null;
	private double[][] data;
	private AvailabilityChannel[] channels;

	@Override
	public String getColumnName(int column) {
		// Column 0 shows 1-based row numbers. Columns 2 and 3 read data rows 0 and 1, truncated to
		// int.
		if(column==0)
			return ""; // actually no  name - only line numbers are shown
		else
			if(column==1)
				return "Device";
			else if(column==2)
				return "AlarmCount";
			else if(column==3)
				return "AlarmCountALL";
		return "";
	}
	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public int getRowCount() {
		if(names!=null)
			return names.length;
		return 0;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if(columnIndex==0)
			return rowIndex + 1;
		else
			if(columnIndex==1){
				if(names!=null && names.length>rowIndex)
					return names[rowIndex];
			}else if(columnIndex==2 || columnIndex==3){
				if(data != null && data[0].length>rowIndex)
					return (int)data[columnIndex-2][rowIndex];
			}
		return null;
	}

	/**
	 * Assigns data values to visualize, in form of table containing group names and corresponding values of alarm counts.
	 * @param names string array containing group names, the values from <code>data</code> array may be assigned to.
	 * @param data alarm counts, first row for the alarm count column and second row for the all alarms count column
	 * @param channels channel, bound to the table, which should be visible
	 */
	void setData(String[] names,double[][] data, AvailabilityChannel[] channels){
		// Fields are only changed on the event thread. A fireDataChanged call made afterwards from
		// the same thread is queued behind this update, so the table redraws with the new data.
		SwingUtilities.invokeLater( ()->{
				this.names=names;
				this.data=data;
				this.channels=channels;
		});
	}

	/**
	 * Returns a channel that is bound to the table row, which index is specified.
	 * @param index the row index in the table
	 * @return a channel or <code>null</code> if no channel is bound to this row
	 */
	AvailabilityChannel getChannel( int index ) {
		if(index>=0 && channels!=null && index < channels.length){
			return channels[index];
		}
		return null;
	}

	/**
	 * Notifies the set listeners that data was changed and table should be redrawn.
	 */
	void fireDataChanged() {
		SwingUtilities.invokeLater(()->fireTableDataChanged());
	}
}
