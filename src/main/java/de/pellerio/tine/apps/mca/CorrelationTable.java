/*
 * Shows a panel with a three-column table of channels: a label column plus X and Y radio-button
 * columns that each select at most one channel. The nested model holds the channel list. The
 * renderers and editors read the panel's corrXChannel and corrYChannel fields to draw each radio
 * button. Clicking a radio button calls setCorrXChannel or setCorrYChannel, which repaints that
 * column and fires a bound property change for outside listeners. Removing a selected channel
 * clears the selection first, and channels are compared by identity, not equals.
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class CorrelationTable extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Columns 1 and 2 both return the channel object itself, so a radio cell can tell whether it
	 * is selected by comparing that object with the chosen channel.
	 */
	private static class TableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private List<MCAChannel> data = new ArrayList<MCAChannel>();

		public void addChannel(MCAChannel channel) {
			data.add(channel);
			// After the append, the new row is the last one; adding a third channel, for example,
			// fires an insert for rows 2 to 2.
			fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
		}

		public void removeChannel(MCAChannel channel) {
			// List.remove uses equals and removes only the first match. The model does not track
			// the row index, so it fires a full data change instead.
			data.remove(channel);
			fireTableDataChanged();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Declaring MCAChannel as the class of columns 1 and 2 makes the table use the
			// RadioRenderer registered for that class.
			return columnIndex == 0 ? String.class : MCAChannel.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex > 0;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "Property [Device]";
			case 1:
				return "X";
			case 2:
				return "Y";
			}
			return "";
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Returns null for a row past the end, which can happen if the table asks during a
			// change.
			if (rowIndex >= data.size())
				return null;
			MCAChannel ch = data.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return ch.getConnectionParameters().getDeviceName() + " / "
						+ ch.getConnectionParameters().getDeviceProperty();
			case 1:
				return ch;
			case 2:
				return ch;
			}
			return "";
		}

		private void fireCorrX() {
			// The event covers every row of column 1 (the last row is given as the row count, one
			// past the end), so all X radio buttons repaint and only the new choice shows as
			// selected.
			fireTableChanged(new TableModelEvent(this, 0, getRowCount(), 1, TableModelEvent.UPDATE));
		}

		private void fireCorrY() {
			fireTableChanged(new TableModelEvent(this, 0, getRowCount(), 2, TableModelEvent.UPDATE));
		}
	}

	/**
	 * A single radio button is reused to paint every cell, so each call must set both its selected
	 * state and its background again.
	 */
	private class RadioRenderer extends JRadioButton implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		public RadioRenderer() {
			setBackground(Color.WHITE);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			if (column == 1) {
				setSelected(corrXChannel != null && value == corrXChannel);
			} else {
				setSelected(corrYChannel != null && value == corrYChannel);
			}
			if (isSelected) {
				setBackground(table.getSelectionBackground());
			} else {
				setBackground(Color.WHITE);
			}
			return this;
		}
	}

	private class ChannelRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The view row is converted to a model row, so the tooltip belongs to the right
			// channel even if the view order differs from the model.
			MCAChannel c = model.data.get(table.convertRowIndexToModel(row));
			JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			l.setToolTipText(c.getFullName());
			return l;
		}
	}

	/**
	 * The x flag decides whether this editor sets the X channel or the Y channel.
	 */
	private class RadioEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 1L;

		private MCAChannel data;

		private JRadioButton button;

		private boolean x = true;

		public RadioEditor(boolean x) {
			this.x = x;
			button = new JRadioButton();
			button.setRequestFocusEnabled(false);
			button.setBackground(Color.WHITE);
			button.setHorizontalAlignment(SwingConstants.CENTER);
			// Selecting the radio button makes this row's channel the current choice, and
			// deselecting it clears the choice. The setter then repaints the whole column, so
			// radio buttons on other rows turn off, which gives one-of-many behaviour.
			button.addActionListener((ae) -> {
				if (RadioEditor.this.x) {
					if (button.isSelected())
						CorrelationTable.this.setCorrXChannel(data);
					else
						CorrelationTable.this.setCorrXChannel(null);
				} else {
					if (button.isSelected())
						CorrelationTable.this.setCorrYChannel(data);
					else
						CorrelationTable.this.setCorrYChannel(null);
				}
			});
		}

		@Override
		public boolean shouldSelectCell(EventObject anEvent) {
			// Returning false lets a click toggle the radio button without changing the table's
			// row selection.
			return false;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			// Remembers the row's channel so the action listener knows which channel to select.
			data = (MCAChannel) value;
			if (x)
				button.setSelected(corrXChannel != null && corrXChannel == value);
			else
				button.setSelected(corrYChannel != null && corrYChannel == value);
			if (isSelected) {
				button.setBackground(table.getSelectionBackground());
			} else {
				button.setBackground(Color.WHITE);
			}
			return button;
		}

		@Override
		public Object getCellEditorValue() {
			return data;
		}
	}

	private boolean extraDigits = false;

	private TableModel model;
	private JTable table;
	private JScrollPane scroll;
	private MCAChannel corrXChannel;
	private MCAChannel corrYChannel;

	public CorrelationTable() {
		initialize();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
	}

	private void initialize() {
		setLayout(new GridBagLayout());
		model = new TableModel();
		table = new JTable(model) {

			private static final long serialVersionUID = 1L;

			// There is one editor per radio column, and each is reused for every row in that
			// column.
			private RadioEditor xEditor = new RadioEditor(true);
			private RadioEditor yEditor = new RadioEditor(false);

			@Override
			public TableCellEditor getCellEditor(int row, int column) {
				if (column == 1)
					return xEditor;
				else if (column == 2)
					return yEditor;
				return super.getCellEditor(row, column);
			}

			@Override
			protected void createDefaultRenderers() {
				super.createDefaultRenderers();
				// JTable calls createDefaultRenderers from its own constructor, so the renderers
				// for the two column classes are registered before any cell is painted.
				defaultRenderersByColumnClass.put(MCAChannel.class, new RadioRenderer());
				defaultRenderersByColumnClass.put(String.class, new ChannelRenderer());
			}

			@Override
			public void tableChanged(TableModelEvent e) {
				super.tableChanged(e);
				// The radio columns are fixed at 20 again after every model change, because a
				// structure change can rebuild the column model and lose their widths.
				Utilities.setFixedSize(getColumnModel(), 1, 20, false);
				Utilities.setFixedSize(getColumnModel(), 2, 20, false);
			}
		};
		table.setColumnSelectionAllowed(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.setForeground(getForeground());
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scroll = new JScrollPane(table);
		add(scroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 0, 0, 0), 0, 0));
	}

	public void addChannel(MCAChannel... channel) {
		// Channels are added one at a time, so each one fires its own row-insert event.
		Arrays.stream(channel).forEach(model::addChannel);
	}

	public void removeChannel(MCAChannel... channel) {
		// The selection is cleared before the row is removed, so listeners receive null before the
		// channel leaves the table.
		for (MCAChannel c : channel) {
			if (corrXChannel == c)
				setCorrXChannel(null);
			if (corrYChannel == c)
				setCorrYChannel(null);
			model.removeChannel(c);
		}
	}

	public void setExtraDigits(boolean extraDigits) {
		// Setting the same value again does nothing and fires no event.
		if (this.extraDigits == extraDigits)
			return;
		this.extraDigits = extraDigits;
		firePropertyChange("extraDigits", !extraDigits, extraDigits);
	}

	public boolean isExtraDigits() {
		return extraDigits;
	}

	public void setCorrXChannel(MCAChannel channel) {
		// The check compares by identity, and setting the same channel again does nothing. The
		// column is repainted before the property change fires, so listeners see a table that is
		// already up to date.
		if (corrXChannel == channel)
			return;
		MCAChannel oldValue = corrXChannel;
		corrXChannel = channel;
		model.fireCorrX();
		firePropertyChange("corrXChannel", oldValue, corrXChannel);
	}

	public void setCorrYChannel(MCAChannel channel) {
		if (corrYChannel == channel)
			return;
		MCAChannel oldValue = corrYChannel;
		corrYChannel = channel;
		model.fireCorrY();
		firePropertyChange("corrYChannel", oldValue, corrYChannel);
	}

	public MCAChannel getCorrXChannel() {
		return corrXChannel;
	}

	public MCAChannel getCorrYChannel() {
		return corrYChannel;
	}

}
