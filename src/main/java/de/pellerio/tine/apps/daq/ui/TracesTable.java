/*
 * Shows a list of data-acquisition channels in a Swing table, one row per channel, with columns
 * for visibility, colour, name, latest value, timestamp, log scale, amplitude/phase and, in
 * correlation mode, X/Y radio buttons. The inner model keeps the channel list, listens to each
 * channel's property changes and turns them into column-specific update events on the event
 * thread. Renderers chosen by column class, plus per-column radio editors, draw and edit the
 * cells. The outer panel tracks the user's selected channels and the correlation X/Y channels and
 * announces changes as bound properties. Remove buttons and a popup pass their action commands to
 * registered action listeners, and the scroll pane hands dropped graph parameters to drag-and-drop
 * listeners.
 */
package de.pellerio.tine.apps.daq.ui;

import com.cosylab.gui.components.util.CosyTransferHandler;
import com.cosylab.util.ListenerList;

import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.util.DnDEvent;
import de.pellerio.tine.apps.common.util.DnDListener;
import de.pellerio.tine.apps.common.util.DnDReceiver;
import de.pellerio.tine.apps.common.util.TooltipDialog;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.daq.DAQChannel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class TracesTable extends JPanel {

	private static final long serialVersionUID = 1L;
	private JLabel xLabel;
	/**
	 * Prefix of the label above the table; updateXValue appends the number to it.
	 */
	private static final String X_VALUE = "X Value: ";
	private JTable table;
	private TableModel model;
	private JPopupMenu popup;
	private JMenuItem removeItem;
	private JMenuItem removeAllItem;
	
	/**
	 * Also acts as the drag-and-drop receiver for the table.
	 */
	private TableScroll scroll;

	/**
	 * Column layout by model index: 0 visibility, 1 colour swatch, 2 name, 3 value, 4 timestamp, 5
	 * log, 6 amplitude/phase, 7 correlation X, 8 correlation Y.
	 */
	private class TableModel extends AbstractTableModel implements PropertyChangeListener {

		private static final long serialVersionUID = 1L;

		/**
		 * Rows are in insertion order, and a row index is used directly as an index into this
		 * list.
		 */
		private List<DAQChannel> data;
		/**
		 * When true the column count grows from 7 to 9, adding the two radio columns.
		 */
		private boolean correlation;
		
		public TableModel() {
			super();
			this.data = new ArrayList<DAQChannel>();
			this.correlation = false;
		}
		
		public void addChannel(DAQChannel channel) {
			// Subscribes so that later channel changes refresh the row; removeChannel unsubscribes
			// again.
			channel.addPropertyChangeListener(this);
			this.data.add(channel);
			// The new channel is last, so the inserted row is size-1; the third channel added
			// becomes row 2.
			this.fireTableRowsInserted(this.getRowCount()-1, this.getRowCount()-1);
		}
		
		public void removeChannel(DAQChannel channel) {
			channel.removePropertyChangeListener(this);
			this.data.remove(channel);
			// The whole table is refreshed because the removed row's index is not kept.
			this.fireTableDataChanged();
		}
		
		public void setCorrelation(boolean value) {
			this.correlation = value;
			// A structure change rebuilds the columns and drops the row selection, so the selected
			// row is read first and restored afterwards.
			int row = table.getSelectedRow();
			this.fireTableStructureChanged();
			table.getSelectionModel().setSelectionInterval(row, row);
		}
		
		/**
		 * Channel events may arrive on any thread, so handling is deferred to the event dispatch
		 * thread with invokeLater. Each known property refreshes only the column that shows it:
		 * visible to 0, lastTouchedValue to 3 (and 4 for slow channels), selectedIndex to 4, style
		 * to 5, displayAmplitudeAndPhase to 6.
		 */
		public void propertyChange(final PropertyChangeEvent evt) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					DAQChannel c = (DAQChannel) evt.getSource();
					String propertyName = evt.getPropertyName();
					if ("lastTouchedValue".equals(propertyName)) {
						// Finds the channel's row by object identity rather than equals.
						int index = -1;
						for (int i=0; i<data.size(); i++) {
							if (c == data.get(i)) {
								index = i;
								break;
							}
						}
						// The X label is updated from the source channel even when that channel
						// has no row in this table.
						updateXValue(c.getLastTouchedXValue());
						if (index >= 0) {
							fireTableChanged(new TableModelEvent(TableModel.this, index, index, 3, TableModelEvent.UPDATE));
							if (c.isSlowChannel()) {
								fireTableChanged(new TableModelEvent(TableModel.this, index, index, 4, TableModelEvent.UPDATE));
							}
						} else {
							// With no matching row, the Value column of every row is refreshed.
							fireTableChanged(new TableModelEvent(TableModel.this, 0, getRowCount(), 3, TableModelEvent.UPDATE));
						}
					} else 
					if ("visible".equals(propertyName)) {
						fireTableChanged(new TableModelEvent(TableModel.this, 0, getRowCount(), 0, TableModelEvent.UPDATE));
					} else
					if ("style".equals(propertyName)) {
						fireTableChanged(new TableModelEvent(TableModel.this, 0, getRowCount(), 5, TableModelEvent.UPDATE));
					} else
					if ("selectedIndex".equals(propertyName)) {
						fireTableChanged(new TableModelEvent(TableModel.this, 0, getRowCount(), 4, TableModelEvent.UPDATE));
					} else if ("displayAmplitudeAndPhase".equals(propertyName)) {
						fireTableChanged(new TableModelEvent(TableModel.this, 0, getRowCount(), 6, TableModelEvent.UPDATE));
					}
				}
			});
		}
		
		/**
		 * The class picks the renderer registered in the table: Boolean for the check boxes,
		 * String for ChannelRenderer, Date for DateRenderer and DAQChannel for the radio buttons.
		 * Column 1 is declared String although its value is the channel, so ChannelRenderer draws
		 * it.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 0) return Boolean.class;
			if (columnIndex <= 3) return String.class;
			if (columnIndex == 4) return Date.class;
			if (columnIndex == 5 || columnIndex == 6) return Boolean.class;
			return DAQChannel.class;
		}
		
		/**
		 * Columns 1 to 4 are read-only; 0, 5, 7 and 8 are always editable, and 6 only for channels
		 * that have amplitude and phase.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex == 6) return data.get(rowIndex).hasAmplitudeAndPhase();
			return (columnIndex == 0 || columnIndex > 4);
		}
		
		/**
		 * Visibility and colour columns have blank headers.
		 */
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "";
			case 1:
				return "";
			case 2:
				return "Channel";
			case 3:
				return "Value";
			case 4:
				return "Timestamp";
			case 5:
				return "Log";
			case 6:
				return "A/P";
			case 7:
				return "X";
			case 8:
				return "Y";
			default:
				return "";
			}
		}
		
		public int getColumnCount() {
			if (this.correlation) {
				return 9;
			} else {
				return 7;
			}
		}

		public int getRowCount() {
			return this.data.size();
		}
		
		/**
		 * Columns 1, 7 and 8 return the channel object itself, so the renderers and editors can
		 * compare it by identity with the correlation channels.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (rowIndex > this.data.size()) return null;
			DAQChannel ch = (DAQChannel) this.data.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return ch.isVisible();
			case 1:
				return ch;
			case 2:
				return ch.getName();
			case 3:
				if (ch.hasData()) {
					// Uses the panel's extraDigits flag and appends the Y unit, giving for example
					// a formatted number followed by a space and the unit.
					return AcopUtilities.formatValue(ch.getLastTouchedValue(), extraDigits, true) + " " + ch.getYUnits();
				}
				return "No Data";
			case 4:
				return new Date(ch.getTrueTimestamp());
			case 5:
				// Any style other than LIN shows as checked.
				return ch.getStyle() != LinLogStyle.LIN;
			case 6:
				return ch.isDisplayAmplitudeAndPhase();
			case 7:
				return ch;
			case 8:
				return ch;
			default:
				return "";
			}
		}
		
		/**
		 * Writes an edit back to the channel: a null value is ignored for visibility and counts as
		 * false for the log and amplitude/phase columns.
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				if (value != null) this.data.get(rowIndex).setVisible(((Boolean) value).booleanValue());
			} else
			if (columnIndex == 5) {
				// A checked box selects LOG style, an unchecked one LIN.
				boolean b = (value != null ? ((Boolean) value).booleanValue() : false);
				this.data.get(rowIndex).setStyle((b ? LinLogStyle.LOG : LinLogStyle.LIN));
			} else if (columnIndex == 6) {
				boolean b = (value != null ? ((Boolean) value).booleanValue() : false);
				this.data.get(rowIndex).setDisplayAmplitudeAndPhase(b);
			}
			// The base implementation of AbstractTableModel does nothing here.
			super.setValueAt(value, rowIndex, columnIndex);
		}
		
		/**
		 * Refreshes column 7 of all rows so both the old and the new X radio button redraw.
		 */
		private void fireCorrX() {
			this.fireTableChanged(new TableModelEvent(this, 0, this.getRowCount(), 7, TableModelEvent.UPDATE));
		}

		/**
		 * Same as fireCorrX but for the Y column 8.
		 */
		private void fireCorrY() {
			this.fireTableChanged(new TableModelEvent(this, 0, this.getRowCount(), 8, TableModelEvent.UPDATE));
		}
	}

	/**
	 * Paints a correlation radio button that is on only when the cell's channel is the same object
	 * as the current X (column 7) or Y channel. The column is a view index, which equals the model
	 * index because column reordering is turned off.
	 */
	private class RadioRenderer extends JRadioButton implements TableCellRenderer {

		private static final long serialVersionUID = 1L;
		
		public RadioRenderer() {
			super();
			this.setBackground(Color.WHITE);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (column == 7) {
				this.setSelected(corrXChannel != null && value == corrXChannel);
			} else {
				this.setSelected(corrYChannel != null && value == corrYChannel);
			}
			if (isSelected) {
				this.setBackground(table.getSelectionBackground());
			} else {
				this.setBackground(Color.WHITE);
			}
			return this;
		}
	}
	
	/**
	 * Draws the String-class columns: column 1 as a colour swatch with no text, the other columns
	 * tinted pink while the channel is in error.
	 */
	private class ChannelRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Pale red background for rows whose channel status is Error.
		 */
		private final Color ERROR_COLOR = new Color(255, 224, 224);

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// model.data is read directly, so the view row has to be converted to a model row
			// first.
			int r = table.convertRowIndexToModel(row);
			DAQChannel c = (DAQChannel) model.data.get(r);
			// DefaultTableCellRenderer remembers a background set on it, so the colour from the
			// previous cell (swatch or error tint) is reset here before rendering.
			this.setBackground(table.getBackground());
			JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			l.setForeground(Color.BLACK);
			if (column == 1) {
				// The swatch keeps the channel colour even in a selected row.
				l.setBackground(c.getColor());
			} else {
				if (c.getStatus().getStatus() == ChannelStatus.Status.Error) {
					l.setBackground(ERROR_COLOR);
				}
			}
			if (column == 0) {
				l.setToolTipText(null);
			} else if (column == 1) {
				l.setToolTipText(c.getStatus().getStatus() + ": " + c.getStatus().getMessage());
				// The base renderer set the channel's text from the value; it is cleared so only
				// the colour shows, and the tooltip carries status and message instead.
				this.setText(null);
			} else if (column < 5) {
				// The tooltip repeats the full cell text, which helps when the column is too
				// narrow.
				l.setToolTipText(String.valueOf(value));
			} else {
				l.setToolTipText(null);
			}
			return l;
		}
	}
	
	/**
	 * Shows the timestamp as a short time, with the full date and time in the tooltip.
	 */
	private class DateRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			Date date = (Date) value;
			label.setText(Utilities.formatTime(date));
			label.setToolTipText(Utilities.formatFull(date));
			return label;	
		}
	}
	
	/**
	 * One check box instance draws columns 0, 5 and 6 for every row.
	 */
	private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

		private static final long serialVersionUID = 1L;
		
		public CheckBoxRenderer() {
			super();
			this.setHorizontalAlignment(CENTER);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The row is converted to a model row because it is passed to isCellEditable below.
			row = table.convertRowIndexToModel(row);
			this.setSelected(value != null && ((Boolean) value).booleanValue());
			if (isSelected) {
				this.setBackground(table.getSelectionBackground());
			} else {
				this.setBackground(Color.WHITE);
			}
			column = table.convertColumnIndexToModel(column);
			// Non-editable cells look disabled, so an A/P box is greyed out for channels without
			// amplitude and phase.
			this.setEnabled(table.getModel().isCellEditable(row, column));
			if (column == 0) {
				setToolTipText("Show/Hide Channel");
			} else if (column == 5) {
				setToolTipText("Logarithmize all values");
			} else if (column == 6) {
				setToolTipText("Show Amplitude and Phase");
			}
			return this;
		}
		
		// the renderer only paints cells, so validation and repaint requests are ignored
		public void invalidate() {}
		public void validate() {}
		public void revalidate() {}
		public void repaint(long tm, int x, int y, int width, int height) {}
		public void repaint(Rectangle r) {}
		public void repaint() {}
	}
	
	/**
	 * Edits one correlation column; the table holds one editor for X and one for Y. A click sets
	 * the panel's correlation channel directly through the action listener, not through the
	 * model's setValueAt.
	 */
	private class RadioEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 1L;
		
		private DAQChannel data;
		private JRadioButton button;
		/**
		 * True for the X column (7), false for the Y column (8).
		 */
		private boolean x = true;
		
		public RadioEditor(boolean x) {
			super();
			this.x = x;
			this.button = new JRadioButton();
			this.button.setRequestFocusEnabled(false);
			this.button.setBackground(Color.WHITE);
			this.button.setHorizontalAlignment(JRadioButton.CENTER);
			this.button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The radio button has no button group, so clicking a selected one turns it
					// off and clears the correlation channel to null.
					if (RadioEditor.this.x) {
						if (RadioEditor.this.button.isSelected()) {
							setCorrXChannel(RadioEditor.this.data);
						} else {
							setCorrXChannel(null);
						}
					} else {
						if (RadioEditor.this.button.isSelected()) {
							setCorrYChannel(RadioEditor.this.data);
						} else {
							setCorrYChannel(null);
						}
					}
				}
			});
		}
		
		/**
		 * Returning false leaves the table's row selection unchanged when a radio button is
		 * clicked.
		 */
		public boolean shouldSelectCell(EventObject anEvent) {
			return false;
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The cell value is the row's channel, kept so the action listener knows which channel
			// was clicked.
			this.data = (DAQChannel) value;
			if (x) {
				this.button.setSelected(corrXChannel != null && corrXChannel == value);
			} else {
				this.button.setSelected(corrYChannel != null && corrYChannel == value);
			}
			if (isSelected) {
				this.button.setBackground(table.getSelectionBackground());
			} else {
				this.button.setBackground(Color.WHITE);
			}
			return this.button;
		}
		
		/**
		 * Returns the channel; the model's setValueAt has no branch for columns 7 and 8.
		 */
		public Object getCellEditorValue() {
			return data;
		}
	}
	
	/**
	 * Scroll pane that takes part in drag and drop for the table: it exports the selected channels
	 * as graph parameters and announces dropped parameters to DnD listeners.
	 */
	private class TableScroll extends JScrollPane implements DnDReceiver {

		private static final long serialVersionUID = 1L;
		
		public TableScroll(JTable t) {
			super(t);
			new DAQTransferHandler(this);
		}

		/**
		 * Listeners are copied while holding the lock and called after it is released, so a
		 * listener may add or remove listeners during delivery.
		 */
		private void fireDnDEvent(DnDEvent event) {
			DnDListener[] listeners = null;
			synchronized (dndListeners) {
				listeners = (DnDListener[]) dndListeners.toArray();
			}
			for (DnDListener l : listeners) {
				l.drop(event);
			}
		}
		
		public void addDnDListener(DnDListener listener) {
			synchronized (dndListeners) {
				dndListeners.add(listener);
			}
		}

		public void removeDnDListener(DnDListener listener) {
			synchronized (dndListeners) {
				dndListeners.remove(listener);
			}
		}
		
		/**
		 * One parameter object per selected channel, in selection order; an empty array when
		 * nothing is selected.
		 */
		public AcopGraphParameters[] exportParameters() {
			DAQChannel[] channels = getSelectedChannel();
			if (channels.length == 0) return new AcopGraphParameters[0];
			AcopGraphParameters[] agp = new AcopGraphParameters[channels.length];
			for (int i=0; i<channels.length; i++) {
				agp[i] = Utilities.convertToParameters(channels[i], null);
			}
			return agp;
		}
		
		/**
		 * Dropped parameters are only passed on as an event; adding a channel is left to the
		 * listeners.
		 */
		public void importParameters(AcopGraphParameters parameters) {
			fireDnDEvent(new DnDEvent(this, parameters));
		}
		
		/**
		 * The table is passed to the registration together with this pane, so drags over the table
		 * use the same handler.
		 */
		public void setTransferHandler(TransferHandler newHandler) {
			super.setTransferHandler(newHandler);
			CosyTransferHandler.registerTransferHandler(this, newHandler, new JComponent[] {table});
		}
	}
	
	/**
	 * Holds the action listeners that receive the remove commands.
	 */
	private EventListenerList listeners;
	/**
	 * Used only while synchronized on itself.
	 */
	private ListenerList dndListeners;
	private JButton removeButton;
	private JButton removeAllButton;

	/**
	 * Action commands shared by the buttons and popup items, so listeners can tell Remove from
	 * Remove All with getActionCommand.
	 */
	public static final String REMOVE = "remove";
	public static final String REMOVE_ALL = "remove all";
	/**
	 * Read by the model each time a value cell is formatted.
	 */
	private boolean extraDigits = false;
	
	/**
	 * Channels selected by the user, in selection order; kept apart from the JTable's own single
	 * row selection.
	 */
	private ArrayList<DAQChannel> selectedChannel = new ArrayList<DAQChannel>();
	/**
	 * Null means no X channel is chosen for correlation; corrYChannel works the same way for Y.
	 */
	private DAQChannel corrXChannel;
	private DAQChannel corrYChannel;

	/**
	 * The listener lists are created before initialize, which builds the components that use them.
	 */
	public TracesTable() {
		super();
		this.listeners = new EventListenerList();
		this.dndListeners = new ListenerList(DnDListener.class);
		this.initialize();
	}

	/**
	 * Also turns off the table so cells cannot be edited while the panel is disabled.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
	}
	
	/**
	 * Grid layout: row 0 holds the X label, row 1 the scroll pane taking all extra space, row 2
	 * the two remove buttons side by side.
	 */
	private void initialize() {
		this.setLayout(new GridBagLayout());
		
		this.xLabel = new JLabel(X_VALUE);
		this.add(this.xLabel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		
		this.model = new TableModel();
		// createDefaultRenderers is called from JTable's own constructor, so it must not use this
		// subclass's fields, which are not set yet at that point.
		this.table = new JTable(this.model) {
			
			private static final long serialVersionUID = 1L;
			private RadioEditor xEditor = new RadioEditor(true);
			private RadioEditor yEditor = new RadioEditor(false);

			public TableCellEditor getCellEditor(int row, int column) {
				// Columns 7 and 8 get the radio editors whatever their class.
				if (column == 7) return xEditor;
				if (column == 8) return yEditor;
				return super.getCellEditor(row, column);
			}
			protected void createDefaultRenderers() {
				super.createDefaultRenderers();
				this.defaultRenderersByColumnClass.put(DAQChannel.class, new RadioRenderer());
				this.defaultRenderersByColumnClass.put(String.class, new ChannelRenderer());
				this.defaultRenderersByColumnClass.put(Boolean.class, new CheckBoxRenderer());
				this.defaultRenderersByColumnClass.put(Date.class, new DateRenderer());
			}
		};
		this.table.setColumnSelectionAllowed(false);
		this.table.getTableHeader().setReorderingAllowed(false);
		this.table.setForeground(getForeground());
		// The table allows one row at a time; ctrl-click builds multiple selections in
		// selectedChannel instead.
		this.table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Changes made while setCorrelation rebuilds the columns are ignored.
				if (e.getValueIsAdjusting() || adjusting) return;
				// Clicks in the check box and radio columns do not change the selection.
				if (table.getSelectedColumn() == 0 || table.getSelectedColumn() > 4) return;
				// When the table has no selected row, the selected channel list is cleared as
				// well.
				if (table.getSelectedRow() < 0 || model.data.size() < table.getSelectedRow()) {
					setSelectedChannel();
				}
			}
		});
		this.table.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (getSelectedChannel() == null) return;
				// Right-click (or meta) opens the remove popup; with ctrl held it shows the
				// channel's detailed description instead.
				if (SwingUtilities.isRightMouseButton(e) || e.isMetaDown()) {
					if (e.isControlDown()) {
						int row = table.rowAtPoint(e.getPoint());
						if (row >= 0 && row < model.data.size()) {
							DAQChannel c = (DAQChannel) model.data.get(row);
							TooltipDialog d = new TooltipDialog(c.getDetailedDescription());
							// The dialog is first centred on the screen and then moved to the
							// pointer's screen position.
							d.setLocationRelativeTo(null);
							d.setLocation(e.getLocationOnScreen());
							d.setVisible(true);
						}
					} else {
						getPopup().show(table, e.getPoint().x, e.getPoint().y);
					}
				}
			}
			// Left clicks on columns 1 to 4 update selectedChannel. With ctrl the clicked channel
			// is toggled, depending on the channel's own isSelected flag. Without ctrl a click on
			// the channel already first in the selection clears it, and any other click replaces
			// the selection.
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					int column = table.columnAtPoint(e.getPoint());
					if (column == 0 || column > 4) return;
					int row = table.rowAtPoint(e.getPoint());
					DAQChannel c;
					if (row >= 0 && model.data.size() > row) {
						c = (DAQChannel) model.data.get(row);
						if (e.isControlDown()) {
							if (c.isSelected()) {
								removeFromSelected(c);
							} else {
								addToSelected(c);
							}
						} else {
							int[] rows = table.getSelectedRows();
							DAQChannel[] channels = new DAQChannel[rows.length];
							for (int i=0; i<rows.length; i++) {
								channels[i] = (DAQChannel) model.data.get(row);
							}
							DAQChannel[] oldValue = getSelectedChannel();
							if (rows.length == 1 && oldValue.length > 0 && channels[0].equals(oldValue[0])) {
								setSelectedChannel();
							} else {
								setSelectedChannel(channels);
							}
						}
					} else {
						// A click below the last row clears the selection.
						setSelectedChannel();
					}
				}
			}
		});
		this.scroll = new TableScroll(this.table);
		// Clicking the empty viewport area clears the table's row selection.
		scroll.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				table.getSelectionModel().clearSelection();
			}
		});
		this.add(this.scroll, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		
		this.removeButton = new JButton("Remove");
		this.removeButton.setToolTipText("Remove Selected Items");
		this.removeButton.setActionCommand(TracesTable.REMOVE);
		this.removeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				fireActionEvent(e);
			}
		
		});
		this.removeAllButton = new JButton("Remove All");
		this.removeAllButton.setToolTipText("Remove All");
		this.removeAllButton.setActionCommand(TracesTable.REMOVE_ALL);
		this.removeAllButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				fireActionEvent(e);
			}
		
		});
		this.add(this.removeButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		this.add(this.removeAllButton, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

		// Must run after the table exists, since it sizes the table's columns.
		this.setUpColumns();
	}
	
	/**
	 * Pins the narrow columns by giving them equal width, minimum and maximum. A structure change
	 * recreates the columns with default sizes, so setCorrelation calls this again afterwards.
	 */
	private void setUpColumns() {
		TableColumnModel columnModel = this.table.getColumnModel();
		// In correlation mode both radio columns end up with minimum and maximum set to 17 pixels.
		if (this.model.correlation) {
			int col = 8;
			columnModel.getColumn(col).setWidth(17);
			columnModel.getColumn(col).setMaxWidth(17);
			columnModel.getColumn(col).setMinWidth(17);
			
			columnModel.getColumn(col--).setWidth(17);
			columnModel.getColumn(col).setMaxWidth(17);
			columnModel.getColumn(col).setMinWidth(17);
		}
		columnModel.getColumn(6).setWidth(27);
		columnModel.getColumn(6).setMaxWidth(27);
		columnModel.getColumn(6).setMinWidth(27);
		columnModel.getColumn(5).setWidth(27);
		columnModel.getColumn(5).setMaxWidth(27);
		columnModel.getColumn(5).setMinWidth(27);
		columnModel.getColumn(0).setWidth(17);
		columnModel.getColumn(0).setMaxWidth(17);
		columnModel.getColumn(0).setMinWidth(17);
		columnModel.getColumn(1).setWidth(17);
		columnModel.getColumn(1).setMaxWidth(17);
		columnModel.getColumn(1).setMinWidth(17);
		// Name and value columns only get preferred widths and share the remaining space.
		columnModel.getColumn(2).setPreferredWidth(200);
		columnModel.getColumn(3).setPreferredWidth(50);
	}
	
	/**
	 * The number is appended with string concatenation, so 1.5 shows as "X Value: 1.5".
	 */
	public void updateXValue(double value) {
		this.xLabel.setText(X_VALUE + value);
	}
	
	/**
	 * Built on first use; the items reuse the button commands, so listeners treat the popup and
	 * the buttons alike.
	 */
	private JPopupMenu getPopup() {
		if (this.popup == null) {
			this.popup = new JPopupMenu();
			this.removeItem = new JMenuItem("Remove Selected");
			this.removeItem.setActionCommand(TracesTable.REMOVE);
			this.removeItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fireActionEvent(e);
				}
			});
			this.removeAllItem = new JMenuItem("Remove All");
			this.removeAllItem.setActionCommand(TracesTable.REMOVE_ALL);
			this.removeAllItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fireActionEvent(e);
				}
			});
			this.popup.add(this.removeItem);
			this.popup.add(this.removeAllItem);
		}
		return this.popup;
	}
	
	public void addChannel(DAQChannel channel) {
		this.model.addChannel(channel);
	}
	
	/**
	 * Correlation and selection references to the channel are cleared first, so no property still
	 * points to a removed row, and only then is the row removed.
	 */
	public void removeChannel(DAQChannel channel) {
		if (corrXChannel == channel) {
			setCorrXChannel(null);
		}
		if (corrYChannel == channel) {
			setCorrYChannel(null);
		}
		removeFromSelected(channel);
		this.model.removeChannel(channel);
	}
	
	/**
	 * True only while setCorrelation changes the table structure.
	 */
	private boolean adjusting = false;
	
	/**
	 * Does nothing when the mode is unchanged; otherwise switches between 7 and 9 columns, re-pins
	 * the widths and fires the property, whose old value is simply the opposite of the new one.
	 */
	public void setCorrelation(boolean correlation) {
		if (this.model.correlation == correlation) return;
		adjusting = true;
		this.model.setCorrelation(correlation);
		adjusting = false;
		this.setUpColumns();
		firePropertyChange("correlation", !correlation, correlation);
	}
	
	public boolean isCorrelation() {
		return this.model.correlation;
	}
	
	/**
	 * Only stores the flag and fires the property; value cells pick up the new format as they are
	 * repainted.
	 */
	public void setExtraDigits(boolean extraDigits) {
		if (this.extraDigits == extraDigits) return;
		this.extraDigits = extraDigits;
		firePropertyChange("extraDigits", !extraDigits, extraDigits);
	}
	
	public boolean isExtraDigits() {
		return extraDigits;
	}
	
	/**
	 * Returns a new array on every call, never null, empty when nothing is selected.
	 */
	public DAQChannel[] getSelectedChannel() {
		return this.selectedChannel.toArray(new DAQChannel[this.selectedChannel.size()]);
	}
	
	/**
	 * A channel already in the list is ignored and no event is fired.
	 */
	private void addToSelected(DAQChannel channel) {
		if (this.selectedChannel.contains(channel)) return;
		DAQChannel[] oldValue = this.getSelectedChannel();
		this.selectedChannel.add(channel);
		firePropertyChange("selectedChannel", oldValue, getSelectedChannel());
	}

	/**
	 * Fires an event only when the channel was actually in the list.
	 */
	private void removeFromSelected(DAQChannel channel) {
		DAQChannel[] oldValue = this.getSelectedChannel();
		if (this.selectedChannel.remove(channel)) {
			firePropertyChange("selectedChannel", oldValue, getSelectedChannel());
		}
	}
	
	/**
	 * Does nothing when the new set matches the old one in any order; calling with no arguments or
	 * a null array clears the selection.
	 */
	public void setSelectedChannel(DAQChannel... channel) {
		DAQChannel[] oldValue = getSelectedChannel();
		if (equals(oldValue, channel)) return;
		this.selectedChannel.clear();
		if (channel != null) {
			for (DAQChannel c : channel) {
				this.selectedChannel.add(c);
			}
		}
		firePropertyChange("selectedChannel", oldValue, getSelectedChannel());
		table.repaint();
	}

	/**
	 * Compares as sets of equal length regardless of order, so {A, B} matches {B, A}; two null
	 * arrays are equal and one null array is not.
	 */
	private static boolean equals(DAQChannel[] c1, DAQChannel[] c2) {
		if ((c1 == null && c2 == null)) return true;
		if (c1 == null && c2 != null) return false;
		if (c1 != null && c2 == null) return false;
		if (c1.length != c2.length) return false;
		for (int i=0; i<c1.length; i++) {
			boolean found = false;
			for (int j=0; j<c2.length; j++) {
				if (c1[i].equals(c2[j])) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		return true;
	}
	
	/**
	 * Compares by identity; null clears the X channel. The X column is redrawn before the property
	 * event fires.
	 */
	public void setCorrXChannel(DAQChannel channel) {
		if (corrXChannel == channel) return;
		DAQChannel oldValue = corrXChannel;
		corrXChannel = channel;
		model.fireCorrX();
		firePropertyChange("corrXChannel", oldValue, corrXChannel);
	}

	/**
	 * Same as setCorrXChannel but for the Y channel and column 8.
	 */
	public void setCorrYChannel(DAQChannel channel) {
		if (corrYChannel == channel) return;
		DAQChannel oldValue = corrYChannel;
		corrYChannel = channel;
		model.fireCorrY();
		firePropertyChange("corrYChannel", oldValue, corrYChannel);
	}
	
	public DAQChannel getCorrXChannel() {
		return this.corrXChannel;
	}
	
	public DAQChannel getCorrYChannel() {
		return this.corrYChannel;
	}
	
	public void addActionListener(ActionListener listener) {
		this.listeners.add(ActionListener.class, listener);
	}
	
	public void removeActionListener(ActionListener listener) {
		this.listeners.remove(ActionListener.class, listener);
	}
	
	/**
	 * Delegates to the scroll pane, which delivers the drop events.
	 */
	public void addDnDListener(DnDListener listener) {
		this.scroll.addDnDListener(listener);
	}
	
	public void removeDnDListener(DnDListener listener) {
		this.scroll.removeDnDListener(listener);
	}
	
	/**
	 * Listeners get the original event, so its source is the button or menu item and its command
	 * is REMOVE or REMOVE_ALL.
	 */
	protected void fireActionEvent(ActionEvent e) {
		Object[] listeners = this.listeners.getListenerList();
		// EventListenerList stores pairs of class and listener, hence the step of two and the
		// class check.
		for (int i=0; i<listeners.length; i+=2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i+1]).actionPerformed(e);
			}
		}
	}
}
