/*
 * Table model with five columns over a list of MCAChannel: visibility checkbox, the channel
 * itself, a description line, the cursor value and either the live or the marker value. Adding a
 * channel registers the model as its property listener, and removing it unregisters the model.
 * Each property change is posted to the Swing event thread, where it fires a table event for the
 * column the property feeds. The live flag switches column 4 between the last received value and
 * the marker value, both for the cell text and for the header name.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.util.PrintfFormat;

import de.pellerio.tine.apps.common.channel.AnnotatedChannel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

class PositionPanelTableModel extends AbstractTableModel  implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The list is exposed as is through getData and the protected field, and the panel and the
	 * renderer index into it directly by row.
	 */
	protected List<MCAChannel> data;

	private PrintfFormat regularFormatter;
	private PrintfFormat exponentialFormatter;
	
	private boolean live;

	public PositionPanelTableModel() {
		super();
		data = new ArrayList<MCAChannel>();
		regularFormatter = new PrintfFormat("%3.2f");
		exponentialFormatter = new PrintfFormat("%3.2E2");
		live = true;
	}
	
	public void addChannel(MCAChannel channel) {
		// The listener is attached before the row is added, and the insert event names the new
		// last row.
		channel.addPropertyChangeListener(this);
		data.add(channel);
		fireTableRowsInserted(getRowCount()-1, getRowCount()-1);
	}

	public void removeChannel(MCAChannel channel) {
		channel.removePropertyChangeListener(this);
		// List.remove drops only the first equal entry, and the full data-changed event lets the
		// table redraw every row.
		data.remove(channel);
		fireTableDataChanged();
	}


	public List<MCAChannel> getData() {
		return data;
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		// The work is deferred to the Swing event thread, so the lookup in data and the table
		// events happen on the same thread as the table's own reads.
		SwingUtilities.invokeLater(() -> {
			MCAChannel c = (MCAChannel) evt.getSource();
			String propertyName = evt.getPropertyName();
			if ("lastReceivedValue".equals(propertyName) || "lastStringReceivedValue".equals(propertyName)) {
				// The channel is found by identity rather than equals. When it is not in the list,
				// column 4 is refreshed for every row instead.
				int index = IntStream.range(0, data.size()).filter(i -> data.get(i) == c).findFirst().orElse(-1);
				if (index > -1) {
					fireTableChanged(new TableModelEvent(this, index, index, 4, TableModelEvent.UPDATE));
				} else {
					fireTableChanged(new TableModelEvent(this, 0, getRowCount(), 4, TableModelEvent.UPDATE));
				}
			} else if ("lastTouchedValue".equals(propertyName) || "lastTouchedStringValue".equals(propertyName)) {
				int index = IntStream.range(0, data.size()).filter(i -> data.get(i) == c).findFirst().orElse(-1);
				if (index > -1) {
					fireTableChanged(new TableModelEvent(this, index, index, 3, TableModelEvent.UPDATE));
				} else {
					fireTableChanged(new TableModelEvent(this, 0, getRowCount(), 3, TableModelEvent.UPDATE));
				}
			} else if ("dataState".equals(propertyName) || "units".equals(propertyName) || "dynamicUnits".equals(propertyName)) {
				int index = IntStream.range(0, data.size()).filter(i -> data.get(i) == c).findFirst().orElse(-1);
				if (index > -1) {
					fireTableRowsUpdated(index, index);
				}
			} else if ("live".equals(propertyName)) {
				// A -1/-1 update is treated by JTable as a structure change. This rebuilds the
				// columns, so the header of column 4 picks up the live or marker name, and the
				// panel then restores the selection.
				fireTableRowsUpdated(-1, -1);
			} else if ("markerValue".equals(propertyName) || "stringMarkerValue".equals(propertyName)) {
				// Marker changes also target column 4, because that column shows the marker value
				// whenever live is off.
				int index = IntStream.range(0, data.size()).filter(i -> data.get(i) == c).findFirst().orElse(-1);
				if (index > -1) {
					fireTableChanged(new TableModelEvent(this, index, index, 4, TableModelEvent.UPDATE));
				} else {
					fireTableChanged(new TableModelEvent(this, 0, getRowCount(), 4, TableModelEvent.UPDATE));
				}
			} 
		});
	}

    @Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0) {
			return Boolean.class;
		} else if (columnIndex == 1) {
			return AnnotatedChannel.class; 
		} else {
			return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the visibility checkbox can be edited; setValueAt writes it back to the channel.
		if (columnIndex == 0) {
			return true;
		} 
		return false;
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex > data.size()) {
            return null;
        }
		MCAChannel ch = data.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return ch.isVisible();
		case 1: 
			return ch;
		case 2:
			String dynamicUnits = ch.getDynamicUnits();
			if (dynamicUnits == null) {
				// For example, description "A", history device "D" and Y units "mm" give "A/D
				// [mm]". With dynamic units "u", the result is "A/D u [mm]".
				return ch.getDescription() + "/" + ch.getHistoryParameters().getHistoryDevice() + " [" + ch.getYUnits() + "]";
			} else {
				return ch.getDescription() + "/" + ch.getHistoryParameters().getHistoryDevice() + " " + dynamicUnits + " [" + ch.getYUnits() + "]";
			}
		case 3:
			// Text channels show the raw string, and numeric channels go through formatValue.
			return ch.isTextType()? ch.getLastTouchedStringValue(): formatValue(ch.getLastTouchedValue());
		case 4:
			if (live) {
				return ch.isTextType()? ch.getLastReceivedStringValue(): formatValue(ch.getLastReceivedValue());
			} else {
				return ch.isTextType()? ch.getStringMarkerValue(): formatValue(ch.getMarkerValue());
			}
		default:
			return "";
		}
	}
	
	@Override 
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if (rowIndex > data.size()) {
			return;
		}
		if (columnIndex == 0) {
			data.get(rowIndex).setVisible(((Boolean) value).booleanValue());
		}
	}
	
	protected String formatValue(double value) {
		// NaN is shown as "---". Values below 0.05, which includes every negative value, and
		// values above 10000 use the exponential format. For example, 1.234 gives "1.23" through
		// the regular format, while 0.01 and 20000 both go to the exponential one.
		if (Double.isNaN(value)) {
			return "---";
		} else {
			if (value < 0.05 || value > 10000) {
				return exponentialFormatter.sprintf(value);
			} else {
				return regularFormatter.sprintf(value);
			}
		}
	}
	
	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "";
		case 1:
			return "";
		case 2:
			return "Item";
		case 3:
			return "Cursor";
		case 4:
			if (live) {
				return "Now";
			} else {
				return "Marker";
			}
		default:
			return "";
		}
	}

	/**
	 * No table event is fired here; OverViewPositionPanel.setLive updates the header itself.
	 */
	public void setLive(boolean live) {
		this.live = live;
	}
}
