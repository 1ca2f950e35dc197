/*
 * Shows a table of TRVChannel rows (selection checkbox, color, status, device, event index, last
 * value, units) with Remove, Remove All and Autoscale controls below it. The inner TableModel owns
 * the channel list: adding or removing channels assigns or releases colors, subscribes the model
 * to each channel's property changes and notifies the registered TRVChannelListeners of selection
 * changes. Buttons and popup items do not change the list themselves; they only fire channelsAdded
 * or channelsRemoved requests, and the list changes only through setChannels, addChannels or
 * removeChannels. A single left click toggles one focused channel, published as the
 * "focusedChannels" property, and the scroll pane exports the focused channels for drag and
 * forwards drops to the DnD listeners.
 */
package de.pellerio.tine.apps.transrecview;

import com.cosylab.gui.components.util.ColorManager;
import com.cosylab.gui.components.util.CosyTransferHandler;

import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.ColorTableCellRenderer;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.AppTransferHandler;
import de.pellerio.tine.apps.common.util.DnDEvent;
import de.pellerio.tine.apps.common.util.DnDListener;
import de.pellerio.tine.apps.common.util.DnDReceiver;
import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class ChannelTable extends JPanel {

	/**
	 * Row index is the position in channels, and several outer methods index channels directly
	 * with view row numbers from the table.
	 */
	private class TableModel extends AbstractTableModel implements PropertyChangeListener {

		/**
		 * Used only in automatic color mode: pickColor on add, dropColor on remove, and reset once
		 * the table is empty.
		 */
		private com.cosylab.gui.components.util.ColorManager colorManager = new ColorManager();
		private static final long serialVersionUID = 1L;
		private ArrayList<TRVChannel> channels = new ArrayList<>();
		/**
		 * Passed to formatValueInPowerOf3 for the Value column and toggled by the "Extra Digits"
		 * popup item.
		 */
		private boolean extraDigits = false;

		public void setExtraDigits(boolean extraDigits) {
			this.extraDigits = extraDigits;
			// Every row's Value text depends on this flag, so the whole table is refreshed.
			fireTableDataChanged();
		}

		@Override
		public int getColumnCount() {
			// Must match the switches in getValueAt, getColumnName and getColumnClass and the
			// fixed widths set in initialize.
			return 7;
		}

		@Override
		public int getRowCount() {
			return channels.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// A row outside the list yields null instead of an exception.
			if ((rowIndex < 0) || (rowIndex >= getRowCount()))
				return null;
			TRVChannel channel = channels.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return channel.isSelected();
			case 1:
				return channel.getColor();
			case 2:
				return channel.getStatus();
			case 3:
				// With a header the device column uses the header's trimmed channel ID, e.g.
				// server "SRV" and ID " CH1 " give "SRV/CH1"; without one it uses the configured
				// device.
				if (channel.getHeader() != null) {
					return channel.getConfiguration().getDeviceServer() + "/"
							+ channel.getHeader().getDhs().channelID.trim();
				} else {
					return channel.getConfiguration().getDeviceServer() + "/" + channel.getConfiguration().getDevice();
				}
			case 4:
				// Returned as text so the String renderer with its tooltip handling draws it.
				return String.valueOf(channel.getEventIndex());
			case 5:
				return AcopUtilities.formatValueInPowerOf3(channel.getLastTouchedValue(), extraDigits);
			case 6:
				return channel.getYUnits();
			default:
				return null;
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
				return "St.";
			case 3:
				return "Device";
			case 4:
				return "Evt.";
			case 5:
				return "Value";
			case 6:
				return "Units";
			default:
				return null;
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Only column 0 is editable; toggling its checkbox stores the flag and fires a
			// selected or deselected event for that one channel.
			if (columnIndex == 0) {
				boolean selected = ((Boolean) aValue).booleanValue();
				channels.get(rowIndex).setSelected(selected);
				if (selected) {
					fireSelectedChannels(new TRVChannel[] { channels.get(rowIndex) });
				} else {
					fireDeselectedChannels(new TRVChannel[] { channels.get(rowIndex) });
				}
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// The class chosen here picks the renderer registered in initialize: checkbox,
			// ColorTableCellRenderer, StatusRenderer, or StringRenderer for the rest.
			switch (columnIndex) {
			case 0:
				return Boolean.class;
			case 1:
				return Color.class;
			case 2:
				return ChannelStatus.class;
			default:
				return String.class;
			}
		}

		public void setChannels(TRVChannel[] channels) {
			// Removes the current channels first, so listeners get one deselect event for the old
			// set, then one select event for the new set.
			removeChannels(getChannels());
			addChannels(channels);
		}

		public TRVChannel[] getChannels() {
			// Returns a copy, so setChannels can pass it to removeChannels while that method
			// removes entries from the live list.
			return (TRVChannel[]) channels.toArray(new TRVChannel[channels.size()]);
		}

		public void addChannels(TRVChannel[] channels) {
			for (TRVChannel c : channels) {
				// Manual mode: if an existing channel already has exactly this color, the new one
				// is made two steps darker, or two steps brighter if darkening leaves it
				// unchanged; only the first match is adjusted and the shifted color is not checked
				// again.
				if (automaticColorPicking == false) {
					// shift the color if another channel already uses it
					Color color = c.getColor();
					for (TRVChannel ch : this.channels) {
						if (ch.getColor().equals(color)) {
							Color newColor = color.darker().darker();
							if (newColor.equals(color))
								newColor = color.brighter().brighter();
							color = newColor;
							break;
						}
					}
					c.setColor(color);
				} else {
					// Automatic mode replaces the channel's own color with the next one from the
					// color manager.
					c.setColor(colorManager.pickColor());
				}
				this.channels.add(c);
				// New channels start selected, and listeners then receive a single select event
				// covering the whole array.
				c.setSelected(true);

				// Subscribing lets propertyChange refresh the value, status and event index cells
				// of this channel.
				c.addPropertyChangeListener(this);
			}
			fireTableDataChanged();
			fireSelectedChannels(channels);
		}

		public void removeChannels(TRVChannel[] channels) {
			for (TRVChannel c : channels) {
				// Each channel is deselected and has its color dropped and listener detached even
				// if it is not in the table.
				c.setSelected(false);
				colorManager.dropColor(c.getColor());
				this.channels.remove(c);
				c.removePropertyChangeListener(this);
			}

			// Resetting once empty lets the next automatic pick start from the beginning again.
			if (this.channels.size() == 0) {
				colorManager.reset();
			}

			fireTableDataChanged();
			// The deselect event covers the whole given array, including channels that were not in
			// the table.
			fireDeselectedChannels(channels);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				return true;
			}
			return false;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Events can arrive on any thread, so the row lookup and cell refresh run on the Swing
			// thread; rows are matched by identity, not equals.
			TRVChannel c = (TRVChannel) evt.getSource();
			Utilities.executeOnSwingThread(() -> {
				int index = -1;
				for (int i = 0; i < channels.size(); i++) {
					if (c == channels.get(i)) {
						index = i;
						break;
					}
				}

				// A value change from a channel no longer in the table refreshes the Value column
				// of every row; status and event index changes from unknown channels are ignored.
				if ("lastTouchedValue".equals(evt.getPropertyName())) {
					if (index >= 0)
						fireTableCellUpdated(index, 5);
					else
						fireTableChanged(new TableModelEvent(this, 0, getRowCount(), 5, 0));
				} else if ("status".equals(evt.getPropertyName())) {
					if (index >= 0)
						fireTableCellUpdated(index, 2);
				} else if ("eventIndex".equals(evt.getPropertyName())) {
					if (index >= 0)
						fireTableCellUpdated(index, 4);
				}
			});
		}
	}

	/**
	 * Adds the channel's full name as tooltip on the device column, converting view row and column
	 * to model indices first.
	 */
	private class StringRenderer extends TooltipTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			JLabel c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			column = table.convertColumnIndexToModel(column);
			if (column == 3) {
				c.setToolTipText(
						model.channels.get(table.convertRowIndexToModel(row)).getFullName());
			}
			return c;
		}

	}

	/**
	 * Uses the ChannelStatus message as the status cell's tooltip.
	 */
	private static class StatusRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			((JLabel) c).setToolTipText(((ChannelStatus) value).getMessage());
			return c;
		}
	};

	private class TableScroll extends JScrollPane implements DnDReceiver {

		private static final long serialVersionUID = 1L;
		/**
		 * Both listener lists are copy-on-write, so listeners may register or unregister while a
		 * drop is dispatched.
		 */
		private List<Consumer<AcopGraphParameters>> dndListeners = new CopyOnWriteArrayList<>();;
		private List<DnDListener> dropListeners = new CopyOnWriteArrayList<>();

		public TableScroll(JTable t) {
			super(t);
			new AppTransferHandler(this);

		}

		@Override
		public AcopGraphParameters[] exportParameters() {
			// Exports the focused channels, not the table's row selection; with nothing focused an
			// empty array is returned.
			final TRVChannel[] channels = getFocusedChannels();
			if ((channels == null) || (channels.length == 0))
				return new AcopGraphParameters[0];

			AcopGraphParameters[] agp = new AcopGraphParameters[channels.length];
			for (int i = 0; i < channels.length; i++) {
				ConnectionParameters cp = channels[i].getConnectionParameters();
				agp[i] = Utilities.convertToParameters(channels[i], cp, null);
			}
			return agp;
		}

		@Override
		public void importParameters(AcopGraphParameters parameters) {
			// Each drop goes to the parameter consumers first, then to the DnDListeners as a
			// DnDEvent, in registration order.
			dndListeners.forEach(c -> c.accept(parameters));
			dropListeners.forEach(l -> l.drop(new DnDEvent(this, parameters)));
		}

		@Override
		public void setTransferHandler(TransferHandler newHandler) {
			super.setTransferHandler(newHandler);
			// Relies on the outer table field, which initialize assigns before the scroll pane is
			// created.
			CosyTransferHandler.registerTransferHandler(this, newHandler, new JComponent[] { table });
		}

		public void addDnDListener(Consumer<AcopGraphParameters> listener) {
			dndListeners.add(listener);
		}

		public void removeDnDListener(Consumer<AcopGraphParameters> listener) {
			dndListeners.remove(listener);
		}

		public void addDnDListener(DnDListener listener) {
			dropListeners.add(listener);
		}

		public void removeDnDListener(DnDListener listener) {
			dropListeners.remove(listener);
		}
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Receives add and remove requests as well as select and deselect notifications; copy-on-write
	 * allows iteration while listeners change.
	 */
	private final List<TRVChannelListener> listeners = new CopyOnWriteArrayList<>();
	private TableModel model;
	private JTable table;

	private JPopupMenu popupMenu;
	private JButton removeButton;
	private JButton removeAllButton;
	private TableScroll scroll;
	private JCheckBox autoscaleBox;
	/**
	 * Either null or a one-element array; separate from the checkbox selection and used for drag
	 * export.
	 */
	private TRVChannel[] focusedChannels;
	private boolean autoscale = false;
	private boolean automaticColorPicking = false;
	/**
	 * Decides whether the popup gets the "Add To Bottom Chart" items; only read when the popup is
	 * first built.
	 */
	private boolean addToBottomPopup = false;

	public ChannelTable(boolean addToBottomPopup) {
		this.addToBottomPopup = addToBottomPopup;
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout());
		model = new TableModel();
		table = new JTable(model);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click on the color column opens the color chooser, on any other column
				// the event header; the column comes from the selection made by the first click.
				if (e.getClickCount() >= 2) {
					int column = table.getSelectedColumn();
					column = table.convertColumnIndexToModel(column);
					if (column == 1)
						setColor();
					else
						showEventHeader();
				} else if (SwingUtilities.isRightMouseButton(e)) {
					// Selects the row under the pointer first, because the popup actions act on
					// the selected row.
					int idx = table.rowAtPoint(e.getPoint());
					table.getSelectionModel().setSelectionInterval(idx, idx);
					getPopup().show(table, e.getX(), e.getY());
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// A single left press toggles focus: pressing the focused row clears focus and the
				// selection, pressing another row focuses its channel.
				if (e.getClickCount() < 2) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						if ((table.getSelectedRow() < 0) || (model.channels.size() < table.getSelectedRow())) {
							setFocusedChannels(null);
						} else {
							int rows = table.getSelectedRow();
							TRVChannel c = model.channels.get(rows);
							if ((getFocusedChannels() != null) && (getFocusedChannel() == c))
								setFocusedChannels(null);
							else
								setFocusedChannels(c);
						}
					}
				}
			}
		});
		// Single selection keeps the popup actions and focus tied to one row, although Remove
		// still handles several rows.
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Column 3 (Device) gets no fixed width, so it takes the remaining space.
		Utilities.setFixedSize(table.getColumnModel(), 0, 20, false);
		Utilities.setFixedSize(table.getColumnModel(), 1, 20, false);
		Utilities.setFixedSize(table.getColumnModel(), 2, 30, false);

		Utilities.setFixedSize(table.getColumnModel(), 4, 40, false);
		Utilities.setFixedSize(table.getColumnModel(), 5, 70, false);
		Utilities.setFixedSize(table.getColumnModel(), 6, 50, false);

		// Renderers are keyed by the classes returned from getColumnClass.
		table.setDefaultRenderer(String.class, new StringRenderer());
		table.setDefaultRenderer(Color.class, new ColorTableCellRenderer());
		table.setDefaultRenderer(ChannelStatus.class, new StatusRenderer());

		scroll = new TableScroll(table);
		this.add(scroll, BorderLayout.CENTER);
		this.add(createButtonPanel(), BorderLayout.SOUTH);
	}

	private void setColor() {
		int row = table.getSelectedRow();
		// Cancelling the chooser returns null and leaves the color unchanged; a new color
		// refreshes the whole table.
		if ((row >= 0) && (row < model.channels.size())) {
			TRVChannel channel = model.channels.get(row);
			Color color = JColorChooser.showDialog(ChannelTable.this, "Select Color for " + channel.getName(),
					channel.getColor());
			if (color != null) {
				channel.setColor(color);
				model.fireTableDataChanged();
			}
		}
	}

	private SelectedTraceDialog traceDialog;

	/**
	 * Created on first use and shared by the popup's scale item and setForcedDxFraction.
	 */
	private SelectedTraceDialog getTraceDialog() {
		if (traceDialog == null) {
			traceDialog = new SelectedTraceDialog();
			traceDialog.setLocationRelativeTo(ChannelTable.this);
		}
		return traceDialog;
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel(new GridBagLayout());

		removeButton = new JButton("Remove");
		removeButton.addActionListener(event -> {
			// Maps selected view rows to entries of a channel snapshot and fires a remove request;
			// the table itself is not changed here.
			int[] selected = table.getSelectedRows();
			if (selected != null && selected.length != 0) {
				TRVChannel[] channels = model.getChannels();
				TRVChannel[] chs = new TRVChannel[selected.length];
				for (int i = 0; i < selected.length; i++)
					chs[i] = channels[selected[i]];
				fireRemoveChannels(chs);
			}
		});
		removeAllButton = new JButton("Remove All");
		// Requests removal of every current channel through the listeners.
		removeAllButton.addActionListener(event -> fireRemoveChannels(model.getChannels()));

		autoscaleBox = new JCheckBox("Autoscale");
		// The checkbox drives setAutoscale, which also sets the box back; its equality check stops
		// the round trip.
		autoscaleBox.addItemListener(ItemListenerAdapter.stateChanged(this::setAutoscale));

		// Only Remove All has horizontal weight, so it absorbs extra width and pushes the
		// Autoscale box to the right edge.
		buttonPanel.add(removeButton,
				Utilities.gbc(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, 3));
		buttonPanel.add(removeAllButton,
				Utilities.gbc(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, 3));
		buttonPanel.add(autoscaleBox,
				Utilities.gbc(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, 3));

		return buttonPanel;
	}

	private JPopupMenu getPopup() {
		// Built once, on the first right click or setEnabled call.
		if (popupMenu == null) {

			popupMenu = new JPopupMenu();
			JMenuItem addToBottomChartMI = new JMenuItem("Add To Bottom Chart");
			addToBottomChartMI.setToolTipText("Add Selected Channel to the Bottom Chart");
			// Single-channel items index the channel snapshot with the selected row, which the
			// right click selected just before the popup opened.
			addToBottomChartMI.addActionListener(e -> fireAddChannels(model.getChannels()[table.getSelectedRow()]));

			JMenuItem addAllToBottomChartMI = new JMenuItem("Add All To Bottom Chart");
			addAllToBottomChartMI.setToolTipText("Add All Channels to the Bottom Chart");
			addAllToBottomChartMI.addActionListener(e -> fireAddChannels(model.getChannels()));

			JMenuItem removeFromTableMI = new JMenuItem("Remove From Table");
			removeFromTableMI.setToolTipText("Remove Selected Channel from the View");
			removeFromTableMI.addActionListener(e -> fireRemoveChannels(model.getChannels()[table.getSelectedRow()]));

			JMenuItem removeAllFromTableMI = new JMenuItem("Remove All From Table");
			removeAllFromTableMI.setToolTipText("Remove All Channels from the View");
			removeAllFromTableMI.addActionListener(e -> fireRemoveChannels(model.getChannels()));

			if (addToBottomPopup) {
				popupMenu.add(addToBottomChartMI);
				popupMenu.add(addAllToBottomChartMI);
				popupMenu.addSeparator();
			}
			popupMenu.add(removeFromTableMI);
			popupMenu.add(removeAllFromTableMI);

			JMenuItem channelScaleMI = new JMenuItem("Edit Channel Scale");
			channelScaleMI.setToolTipText("Change Channel Scale");
			channelScaleMI.addActionListener(e -> {
				// The same dialog instance is retargeted to the selected channel and brought to
				// the front.
				getTraceDialog().setChannel(model.getChannels()[table.getSelectedRow()]);
				getTraceDialog().setVisible(true);
				getTraceDialog().toFront();
			});
			popupMenu.addSeparator();
			popupMenu.add(channelScaleMI);

			JMenuItem colorMI = new JMenuItem("Channel Color");
			colorMI.setToolTipText("Select Color for the Channel");
			colorMI.addActionListener(e -> setColor());
			popupMenu.add(colorMI);

			JMenuItem headerMI = new JMenuItem("Header");
			headerMI.setToolTipText("Show Event Header for Selected Channel and Event");
			headerMI.addActionListener(e -> showEventHeader());
			popupMenu.addSeparator();
			popupMenu.add(headerMI);

			JMenuItem extraDigitsMI = new JCheckBoxMenuItem("Extra Digits");
			extraDigitsMI.setToolTipText("Show Extra Digits in the Table");
			// Each state change reformats the Value column through the model.
			extraDigitsMI.addItemListener(ItemListenerAdapter.stateChanged(model::setExtraDigits));
			popupMenu.add(extraDigitsMI);
		}
		return popupMenu;
	}

	private void showEventHeader() {
		int row = table.getSelectedRow();
		if ((row >= 0) && (row < model.channels.size())) {
			// The header exists only once an event has been loaded for the channel; otherwise a
			// warning is shown.
			EventHeader header = model.channels.get(row).getHeader();
			if (header != null) {
				EventHeaderDialog.showEventHeaderDialog(null, header);
			} else {
				JOptionPane.showMessageDialog(null, "Select an Event to load the header.", "Header Missing",
						JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	public void setAutoscale(boolean autoscale) {
		// Skipping unchanged values avoids redundant property events and the feedback loop with
		// the checkbox listener.
		if (this.autoscale == autoscale)
			return;
		this.autoscale = autoscale;
		autoscaleBox.setSelected(autoscale);
		firePropertyChange("autoscale", !autoscale, autoscale);
	}

	public boolean isAutoscale() {
		return autoscale;
	}

	/**
	 * Unlike removeChannels, this leaves the focused channels unchanged.
	 */
	public void setChannels(TRVChannel[] channels) {
		model.setChannels(channels);
	}

	public void addChannels(TRVChannel... channels) {
		model.addChannels(channels);
	}

	public void removeChannels(TRVChannel... channels) {
		model.removeChannels(channels);

		// Focus is cleared after removal, so a removed channel is no longer exported for drag.
		setFocusedChannels(null);
	}

	public TRVChannel[] getChannels() {
		return model.channels.toArray(new TRVChannel[model.channels.size()]);
	}

	public TRVChannel[] getSelectedChannels() {
		// Selected rows map directly to model indices; with single selection there is at most one.
		int[] rows = table.getSelectedRows();
		if (rows != null) {
			TRVChannel[] channels = new TRVChannel[rows.length];
			for (int i = 0; i < rows.length; i++) {
				channels[i] = model.channels.get(rows[i]);
			}
			return channels;
		}
		return new TRVChannel[] {};
	}

	private void fireAddChannels(TRVChannel... channels) {
		// The event carries the current channel count, while select and deselect events pass 1 and
		// 0 in the same position.
		ChannelEvent<TRVChannel> e = new ChannelEvent<>(this, channels, model.channels.size());
		listeners.forEach(l -> l.channelsAdded(e));
	}

	private void fireRemoveChannels(TRVChannel... channels) {
		ChannelEvent<TRVChannel> e = new ChannelEvent<>(this, channels, model.channels.size());
		listeners.forEach(l -> l.channelsRemoved(e));
	}

	private void fireSelectedChannels(TRVChannel[] channels) {
		ChannelEvent<TRVChannel> e = new ChannelEvent<TRVChannel>(this, channels, 1);
		listeners.forEach(l -> l.channelsSelected(e));
	}

	private void fireDeselectedChannels(TRVChannel[] channels) {
		ChannelEvent<TRVChannel> e = new ChannelEvent<TRVChannel>(this, channels, 0);
		listeners.forEach(l -> l.channelsDeselected(e));
	}

	public void addChannelListener(TRVChannelListener listener) {
		listeners.add(listener);
	}

	public void setAutomaticColorPicking(boolean automaticColorPicking) {
		// Only affects channels added later; colors already assigned stay as they are.
		if (this.automaticColorPicking == automaticColorPicking)
			return;
		this.automaticColorPicking = automaticColorPicking;
		firePropertyChange("automaticColorPicking", !automaticColorPicking, automaticColorPicking);
	}

	public boolean isAutomaticColorPicking() {
		return automaticColorPicking;
	}

	private void setFocusedChannels(TRVChannel channel) {
		// Re-focusing the already focused channel does nothing; otherwise the new value is
		// published and its row selected, or the selection is cleared when the channel is null or
		// not in the table.
		if ((focusedChannels != null) && (focusedChannels.length > 0) && (focusedChannels[0] == channel))
			return;
		TRVChannel[] oldValue = focusedChannels;
		if (channel != null)
			focusedChannels = new TRVChannel[] { channel };
		else
			focusedChannels = null;
		firePropertyChange("focusedChannels", oldValue, focusedChannels);

		if (channel != null) {
			for (int i = 0; i < model.channels.size(); i++) {
				if (model.channels.get(i) == channel) {
					table.getSelectionModel().setSelectionInterval(i, i);
					// Setting the lead index keeps keyboard focus and the selection on the same
					// row.
					table.getSelectionModel().setLeadSelectionIndex(i);
					return;
				}
			}
		}
		table.clearSelection();
		table.repaint();
	}

	private TRVChannel getFocusedChannel() {
		if ((focusedChannels != null) && (focusedChannels.length > 0)) {
			return focusedChannels[0];
		}
		return null;
	}

	public TRVChannel[] getFocusedChannels() {
		return focusedChannels;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Calling getPopup builds the popup if needed so its enabled state follows the panel.
		getPopup().setEnabled(enabled);
		if (table != null)
			table.setEnabled(enabled);
	}

	public void addDnDListener(Consumer<AcopGraphParameters> listener) {
		scroll.addDnDListener(listener);
	}

	/**
	 * Forwarded to the trace dialog, which is created here if it does not exist yet.
	 */
	public void setForcedDxFraction(double forcedDx) {
		getTraceDialog().setForcedDxFraction(forcedDx);
	}
}
