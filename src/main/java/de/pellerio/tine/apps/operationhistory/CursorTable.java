/*
 * Shows one row per channel with a color swatch, a Display check box, the channel name and the
 * channel's value at the cursor. setChannels swaps which channels are listened to, and every
 * "lastTouchedValue" change from a channel repaints the whole table on the Swing thread.
 * setTimestamp only pushes a time to the channels, and the table refreshes when they report a new
 * value back. Ticking or clearing Display changes the channel's visibility and, if a listener was
 * given, reports that channel as added or removed.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table component to display cursor values
 *
 */
public class CursorTable extends JTable {

	private static final long serialVersionUID = 1L;
	
	private ChannelTableModel model;
	private ChannelListener<OperationHistoryChannel> displayListener;
	/**
	 * Starts as an empty array, so the model and the loops in setChannels work before the first
	 * setChannels call.
	 */
	private OperationHistoryChannel[] channels = new OperationHistoryChannel[0];
	
	/**
	 * Gives two fixed decimals without grouping, so 3.14159 shows as "3.14" and 1234.5 as
	 * "1234.50".
	 */
	private DecimalFormat format = new DecimalFormat("###0.00");
	private boolean showAllDigits = false;
	
	/**
	 * model is read when an event arrives, not when this field is initialized, so it is already
	 * assigned by the constructor. The single shared instance lets setChannels remove exactly what
	 * it added.
	 */
	private PropertyChangeListener channelListener = evt->Utilities.executeOnSwingThread(model::fireTableDataChanged);
	
	private class ChannelTableModel extends AbstractTableModel {
		
		private static final long serialVersionUID = 1L;

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public int getRowCount() {
			return channels.length;
		}

		@Override
		public synchronized Object getValueAt(int rowIndex, int columnIndex) {
			// Returns null for a row beyond the current channels; the color renderer paints null
			// as white.
			if (rowIndex >= channels.length) return null;
			if (columnIndex == 0) return channels[rowIndex].getColor();
			if (columnIndex == 1) return Boolean.valueOf(channels[rowIndex].isVisible());
			if (columnIndex == 2) return channels[rowIndex].getName();
			if (columnIndex == 3) {
				double v = channels[rowIndex].getLastTouchedValue();
				// NaN means no value at the cursor, and the cell is left blank.
				if (!Double.isNaN(v)) return showAllDigits ? Double.toString(v) :  format.format(v);
			}
			return "";
		}
		
		@Override
		public String getColumnName(int column) {
			if (column == 0) return "Color";
			if (column == 1) return "Display";
			if (column == 2) return "Channel";
			return "Cursor";
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 1;
		}

		@Override
		public synchronized void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == 1) {
				// The cast relies on column 1 being declared Boolean, so the editor delivers a
				// Boolean; the event carries only the toggled channel.
				boolean b = (Boolean)aValue;
				channels[rowIndex].setVisible(b); 
				if (displayListener != null) {
					ChannelEvent<OperationHistoryChannel> e = new ChannelEvent<>(CursorTable.this, new OperationHistoryChannel[] { channels[rowIndex] });
					if (b) displayListener.channelsAdded(e); else displayListener.channelsRemoved(e);
				}
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Declaring Color routes column 0 to ChannelCellRenderer, and declaring Boolean gives
			// column 1 the standard check box.
			if (columnIndex == 0) return Color.class;
			if (columnIndex == 1) return Boolean.class;
			return String.class;
		}
		
	}
	
	private class ChannelCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// Passes empty text and no selection or focus, so the cell shows only its background
			// color.
			Component c = super.getTableCellRendererComponent(table, "", false, false, row, column);
			c.setBackground(value == null ? Color.WHITE : (Color)value);
			return c;
		}
		
	}

	public CursorTable() {
		super();
		model = new ChannelTableModel();
		setModel(model);
		setDefaultRenderer(Color.class, new ChannelCellRenderer());
		setRowSelectionAllowed(false);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		getColumnModel().getColumn(0).setMaxWidth(50);
		getColumnModel().getColumn(1).setMaxWidth(50);
	}
	
	/** A table whose Display check boxes also report the channels shown or hidden to the listener. */
	public CursorTable(ChannelListener<OperationHistoryChannel> listener) {
		this();
		displayListener = listener;
	}

	/** Shows each channel's value at the time (epoch ms). */
	public void setTimestamp(long timestamp) {
		// Converts milliseconds to seconds, so 1500 ms is passed as 1.5.
		for (OperationHistoryChannel c : channels) {
			c.updateTouchedValue(timestamp / 1000.0);
		}
	}

	public void setChannels(OperationHistoryChannel[] channels) {
		// Arrays.equals compares element by element, so the same channels in the same order cause
		// no re-registration. Listeners are removed from the old channels before the swap, so
		// those channels no longer trigger refreshes.
		if (Arrays.equals(this.channels, channels)) return;
		for (OperationHistoryChannel c : this.channels) {
			c.removePropertyChangeListener("lastTouchedValue", channelListener);
		}
		this.channels = channels;
		model.fireTableDataChanged();
		for (OperationHistoryChannel c : channels) {
			c.addPropertyChangeListener("lastTouchedValue", channelListener);
		}
	}

	public void setShowAllDigits(boolean showAllDigits) {
		this.showAllDigits = showAllDigits;
		model.fireTableDataChanged();
	}
}
