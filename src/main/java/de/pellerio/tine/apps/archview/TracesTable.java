/*
 * Shows a set of archiver channels as a Swing table, with labels above it for the value time, the
 * TINE-converted time, the live time and the system stamp. The inner table model owns the channel
 * list and subscribes to each channel. Its property events are moved onto the event thread, where
 * they refresh just the affected column. Column order and count depend on two flags: live mode
 * inserts a Live Value column at index 5, and correlation appends X and Y radio-button columns.
 * Mouse handlers keep a separate selection list, not the JTable selection, and the panel follows
 * the selected channels' receive timestamps to fill the live labels. Popup menu commands are
 * forwarded to registered ActionListeners, and drag-and-drop payloads go to DnD listeners through
 * the scroll pane.
 */
package de.pellerio.tine.apps.archview;

import com.cosylab.gui.components.util.CosyTransferHandler;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.util.ListenerList;

import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.util.AppTransferHandler;
import de.pellerio.tine.apps.common.util.DnDEvent;
import de.pellerio.tine.apps.common.util.DnDListener;
import de.pellerio.tine.apps.common.util.DnDReceiver;
import de.pellerio.tine.apps.common.util.TooltipDialog;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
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

public class TracesTable extends JPanel implements PropertyChangeListener {
	
	/**
	 * Bold 15-point font for the marker letter that the colour column draws when a channel has an
	 * active annotation.
	 */
	static Font ANNOTATION_FONT;
	/**
	 * Text put in the colour column when a channel has an active off-screen annotation.
	 */
	static final String ANNOTATION_STRING = "i";
	
	private static final long serialVersionUID = 1L;
	/**
	 * Shows the formatted time of the value on display; updateValueTimestamp sets it.
	 */
	private JLabel timeLabel;
	/**
	 * Shows the same value time after conversion by Utilities.toTineTime.
	 */
	private JLabel utcLabel;
	/**
	 * Shows the system stamp; the text is reset to the bare prefix when -1 is passed.
	 */
	private JLabel sysLabel;
	/**
	 * Shows the last receive time of the selected channel; updateLiveTimestamp sets it.
	 */
	private JLabel liveLabel;
	private static final String TIME = "Time: ";
	private static final String UTC = "UTC: ";
	private static final String SYSTEM = "System: ";
	private static final String LIVE = "Live: ";
	
	private JTable table;
	private TableModel model;
	private TableScroll scroll;
	
	private JPopupMenu popup;
	private JMenuItem removeItem;
	private JMenuItem removeAllItem;
	
	/**
	 * Column layout without live mode: 0 visible, 1 colour/annotation, 2 status, 3 name, 4 value,
	 * 5 description, 6 log, 7 X, 8 Y. Live mode puts Live Value at 5 and shifts description, log,
	 * X and Y one column to the right. X and Y exist only while correlation is on.
	 */
	private class TableModel extends AbstractTableModel implements PropertyChangeListener {

		private static final long serialVersionUID = 1L;
		
		/**
		 * The list is read by the renderers and the mouse handlers on the event thread, and it is
		 * changed through the panel's synchronized add and remove methods.
		 */
		private List<ArchiverChannel> data = Collections.synchronizedList(new ArrayList<ArchiverChannel>());
		/**
		 * Adds the X and Y columns to getColumnCount; the panel reads it directly.
		 */
		private boolean correlation=false;
		
		public void addChannel(ArchiverChannel channel) {
			// The model subscribes before it inserts the row, so changes made right after
			// insertion already reach propagateChange.
			channel.addPropertyChangeListener(this);
			data.add(channel);			
			// Reports the new row as the last index, which matches data.add appending at the end.
			fireTableRowsInserted(getRowCount()-1, getRowCount()-1);
		}

		public void removeChannel(ArchiverChannel channel) {
			channel.removePropertyChangeListener(this);
			data.remove(channel);			
			// A full data-changed event is sent because the position of the removed row is not
			// known here.
			fireTableDataChanged();
		}
		
		/**
		 * Changes the column count, so the whole structure is rebuilt.
		 */
		public void setCorrelation(boolean correlation) {
			this.correlation = correlation;
			// The selected row is saved first because a structure change clears the JTable
			// selection; it is restored just after.
			int row = table.getSelectedRow();
			fireTableStructureChanged();
			table.getSelectionModel().setSelectionInterval(row, row);
		}
		
		/**
		 * Channel events can arrive on any thread, so the work runs later on the Swing event
		 * thread. Each property name maps to the column that shows it. Only value and data-state
		 * changes update a single row; the others update the whole column.
		 */
		public void propertyChange(final PropertyChangeEvent evt) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {

					// The source must be an ArchiverChannel; this model registers only on such
					// channels in addChannel.
					ArchiverChannel c = (ArchiverChannel) evt.getSource();

					String propertyName = evt.getPropertyName();
					if ("lastTouchedValue".equals(propertyName)	|| "lastTouchedStringValue".equals(propertyName)) {

						// search for visible index, then set firetablechanged only for specific
						// row
						int index = -1;
						// Searches by identity, so the row found is this exact channel object.
						for (int i = 0; i < data.size(); i++) {
							if (c == data.get(i)) {
								index = i;
								break;
							}
						}
						if (index >= 0) {
							// Column 4 is the Value column in both layouts.
							fireTableChanged(new TableModelEvent(
									TableModel.this, index, index, 4,
									TableModelEvent.UPDATE));
						} else {
							// If the channel is no longer in the list, the whole Value column is
							// refreshed.
							fireTableChanged(new TableModelEvent(
									TableModel.this, 0, TableModel.this
											.getRowCount(), 4,
									TableModelEvent.UPDATE));
						}
					} else if ("dataState".equals(propertyName)) {
						// A data-state change affects the background of every cell in the row, so
						// the whole row is updated.
						for (int i = 0; i < data.size(); i++) {
							if (c == data.get(i)) {
								fireTableRowsUpdated(i, i);
								break;
							}
						}
					} else if ("status".equals(propertyName)) {
						// Column 2 is the status column.
						fireTableChanged(new TableModelEvent(TableModel.this, 0, TableModel.this
										.getRowCount(), 2, TableModelEvent.UPDATE));
					} else if ("visibleData".equals(propertyName)) {
						// Column 1 is the colour and annotation column.
						fireTableChanged(new TableModelEvent(TableModel.this, 0, TableModel.this
										.getRowCount(), 1,TableModelEvent.UPDATE));
					} else if ("lastReceivedValue".equals(propertyName)) {
						// Column 5 is Live Value in live mode and Description otherwise.
						fireTableChanged(new TableModelEvent(TableModel.this, 0, TableModel.this
										.getRowCount(), 5,TableModelEvent.UPDATE));
					} else if ("visible".equals(propertyName)) {
						// Column 0 holds the visibility checkbox.
						fireTableChanged(new TableModelEvent(TableModel.this, 0, TableModel.this
										.getRowCount(), 0,TableModelEvent.UPDATE));
					} else if ("style".equals(propertyName)) {
						// The log checkbox is at 7 in live mode and at 6 otherwise.
						fireTableChanged(new TableModelEvent(TableModel.this, 0, TableModel.this
										.getRowCount(),
										liveMode ? 7 : 6,
										TableModelEvent.UPDATE));
					} else if ("referenceValue".equals(propertyName)
							|| "referenceChannel".equals(propertyName)
							|| "function".equals(propertyName)) {
						// These properties build the display name in column 3.
						fireTableChanged(new TableModelEvent(TableModel.this, 0, TableModel.this
										.getRowCount(), 3,TableModelEvent.UPDATE));
					}
				}
			});
		}
		
		/**
		 * The class chosen here picks the renderer installed in createDefaultRenderers. Column 1
		 * falls under the String range, so it uses ChannelRenderer. Columns past the log column
		 * report ArchiverChannel and get the radio renderer.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex==0) return Boolean.class;
			else if (columnIndex==2) return ChannelStatus.class;
			if (liveMode) {				
				if (columnIndex<=6) return String.class;
				else if (columnIndex==7) return Boolean.class;
			} else {
				if (columnIndex<=5) return String.class;
				else if (columnIndex==6) return Boolean.class;
			}
			return ArchiverChannel.class;
		}
		
		/**
		 * Only the visibility checkbox, the log checkbox and the X/Y radio columns are editable.
		 * Every column past 6 in live mode, or past 5 otherwise, counts as editable.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex==0) return true;
			
			if (liveMode) {		
				if (columnIndex>6) return true;
			} else {
			    if (columnIndex>5) return true;
			}
			return false;
		}
		
		/**
		 * Returns the header text. Columns 0 and 1 have empty headers.
		 */
		public String getColumnName(int column) {
			if (liveMode) {
				switch (column) {
				case 0: return "";
				case 1: return "";
				case 2: return "Status";
				case 3: return "Property [Device]";
				case 4: return "Value";
				case 5: return"Live Value";
				case 6: return "Description";
				case 7: return "Log";
				case 8: return "X";
				case 9: return "Y";
				default: return "";
				}					
			}
			switch (column) {
			case 0: return "";
			case 1: return "";
			case 2: return "Status";
			case 3: return "Property [Device]";	
			case 4: return "Value";
			case 5: return"Description";
			case 6: return "Log";
			case 7: return "X";
			case 8: return "Y";
			default: return "";
			}
		}

		/**
		 * 7 base columns, plus 1 in live mode, plus 2 for correlation. Examples: live with
		 * correlation gives 10, plain gives 7.
		 */
		public int getColumnCount() {
			if (liveMode) {
				if (correlation) {
					return 10;
				} else {
					return 8;
				}
			}
			if (correlation) {
				return 9;
			}
			return 7;
		}

		public int getRowCount() {
			return data.size();
		}

		/**
		 * Builds each cell value from the channel in that row.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			// The row is returned null when it is past the list size.
			if (rowIndex>data.size()) return null;
			ArchiverChannel ch = data.get(rowIndex);
			
			switch(columnIndex) {
			case 0: return ch.isVisible();
			// Returns the channel itself; ChannelRenderer clears the text and paints the channel
			// colour instead.
			case 1: return ch;
			case 2: return ch.getStatus();
			// The name is built as "[function @ ]name[ - reference]". For example, channel A with
			// reference channel B and function f gives "f @ A - B". With reference value 2.0 and
			// no function it gives "A - 2.0". A NaN reference value means there is no reference.
			case 3: {
				String name = "";
				if (ch.getReferenceChannel()!=null) {
					name = ch.getName() + " - " + ((ArchiverChannel) ch
							.getReferenceChannel()).getName();
				} else {
					if (Double.isNaN(ch.getReferenceValue()))
						name = ch.getName();
					else
						name = ch.getName() + " - " + ch.getReferenceValue();
				}				
				
				if (ch.getFunction()!=null && !ch.getFunction().isEmpty()) 
					name = ch.getFunction() + " @ " + name;
				return name;
			}
			case 4: {
				// A channel with no data shows "No Data" in place of any number.
				if (ch.hasData()) {
					if (ch.isTextType()) {
						return ch.getLastTouchedStringValue();
					} else if (ch.isUTCType()) {
						long utc = Utilities.toUTC(ch.getLastTouchedValue());
						return Utilities.formatUTCChannelValue(new Date(utc));
					} else {
						// When the channel bit equals ALL_BIT, bit channels are shown in hex and
						// others are formatted with extraDigits and the Y units. For any other
						// bit, the value is cast to int.
						if (ch.getChannelBit()==TArchiverSelector.Bit.ALL_BIT.bit) {
							if (ch.isBitChannel())
								return AcopUtilities.formatHex((long) ch.getLastTouchedValue());
							return AcopUtilities.formatValue(ch.getLastTouchedValue(), extraDigits, true) + " " + ch.getYUnits();
						}
						return (int)ch.getLastTouchedValue();
					}
				} else return "No Data";
			}
			case 5: {

				// Live mode formats the last received value here in the same way as column 4.
				// Otherwise column 5 is the description.
				if (liveMode) {
					if (ch.isTextType()) {
						return ch.getLastReceivedStringValue();
					} else if (ch.isUTCType()) {
						long utc = Utilities.toUTC(ch.getLastReceivedValue());
						return Utilities.formatUTCChannelValue(new Date(utc));
					} else {
						if (ch.getChannelBit()==TArchiverSelector.Bit.ALL_BIT.bit) {
							if (ch.isBitChannel())
								return AcopUtilities.formatHex((long) ch.getLastReceivedValue());
							return AcopUtilities.formatValue(ch.getLastReceivedValue(), extraDigits, true) + " " + ch.getYUnits();
						}
						return (int)ch.getLastReceivedValue();
					}
				} 
				return ch.getDescription();
			}
			// In non-live mode this is the log checkbox, true for any style other than LIN.
			case 6: {
				if (liveMode) {
					return ch.getDescription();
				}
				return ch.getStyle() != LinLogStyle.LIN;
			}
			// In non-live mode this is the X radio column, which takes the channel itself so the
			// renderer can compare identity.
			case 7: {
				if (liveMode) {
					return ch.getStyle() != LinLogStyle.LIN;
				}
				return ch;
			}
			// Correlation columns hold the channel so the radio renderer and editor can compare it
			// with corrXChannel or corrYChannel.
			case 8: {
				return ch;
			}
			case 9: {
				return ch;
			}
			default: return "";
			}
		}
		
		/**
		 * Writes edits back to the channel. Column 0 sets visibility. The log column maps true to
		 * LOG and false or null to LIN. The channel's own events then refresh the cells.
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex) {			
			if (columnIndex == 0 && value!=null) {
				data.get(rowIndex).setVisible((Boolean) value);
			} 
			
			if ( (liveMode && columnIndex==7) || (!liveMode && columnIndex==6) ) {
				boolean b = value!=null?(Boolean) value:false;
				data.get(rowIndex).setStyle(b?LinLogStyle.LOG:LinLogStyle.LIN);				
			}
			// For the X/Y columns the RadioEditor has already applied the choice through its
			// button listener, so the base call is all that runs here.
			super.setValueAt(value, rowIndex, columnIndex);
		}
		
		/**
		 * Refreshes the X radio column in every row after corrXChannel changes. The column index
		 * follows the live mode layout.
		 */
		private void fireCorrX() {
			fireTableChanged(new TableModelEvent(this, 0, getRowCount(), liveMode?8:7));
		}

		/**
		 * Refreshes the Y radio column in every row after corrYChannel changes.
		 */
		private void fireCorrY() {
			fireTableChanged(new TableModelEvent(this, 0, getRowCount(), liveMode?9:8));
		}
	}
	
	/**
	 * Draws the X/Y correlation buttons. A button is on when the cell's channel is the same object
	 * as the current X or Y channel.
	 */
	private class RadioRenderer extends JRadioButton implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		public RadioRenderer() {
			setBackground(Color.WHITE);
		}
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
					
			if (liveMode) {				
				// Only column 8 in live mode, or 7 otherwise, is compared with X. Any other column
				// this renderer gets is treated as Y.
				if (column==8) setSelected(corrXChannel!=null && value==corrXChannel);
				else setSelected(corrYChannel!=null && value==corrYChannel);				
			} else {									
				if (column==7) setSelected(corrXChannel!=null && value==corrXChannel);
				else setSelected(corrYChannel!=null && value==corrYChannel);
			}
									
			if (isSelected) {
				setBackground(table.getSelectionBackground());
			} else {
                setBackground(Color.WHITE);
			}
			
			return this;
		}
	}
	
	/**
	 * Draws the string columns, including the colour column. It colours by data state and the
	 * channel's own selected flag, and sets a tooltip for each column.
	 */
	private class ChannelRenderer extends DefaultTableCellRenderer implements TableCellRenderer, AnnotationCallback {

		private static final long serialVersionUID = 1L;

		/**
		 * Day, month and time, with no year, used in the annotation tooltips.
		 */
		private final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM HH:mm:ss");
		/**
		 * The last channel this renderer handled that has an annotation. Late annotation callbacks
		 * are matched against it.
		 */
		private AnnotatedChannel channel;
		
		/**
		 * Called when an annotation is loaded asynchronously. The tooltip is changed only when the
		 * result belongs to the channel rendered last, because one renderer instance serves every
		 * row.
		 */
		public void annotationLoaded(AnnotatedChannel c, double timestamp,
				String data, String error) {
			// only update the tooltip if the annotation belongs to the last rendered channel
			if (channel==c)
			setToolTipText(formatter.format(new Date(Utilities.toUTC(timestamp))) + ": " + data);
		}

		public void annotationStoreError(AnnotatedChannel c, double timestmap,
				String errorMessage) {
			
		}
		
		/**
		 * The row index is mapped to the model index because model.data is indexed in model order.
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// convert row index to model index
			int r = table.convertRowIndexToModel(row);
			
			ArchiverChannel c = model.data.get(r);
			
			// Passes c.isSelected() in place of the JTable flag, so the highlight follows the
			// panel's own selection list.
			JLabel l = (JLabel) super.getTableCellRendererComponent(table,
					value, c.isSelected(), hasFocus, row, column);	
			// The foreground is reset on each call because the colour column may have set it to
			// white for an earlier cell.
			l.setForeground(Color.BLACK);
					
			// The colour column shows the channel colour with no text, or the annotation marker in
			// white when an annotation is active.
			if (column==1) {
				l.setText("");
				l.setBackground(c.getColor());
				l.setToolTipText(null);
				
				//annotation
				double annotation = c.getOffscreenActiveAnnotation();
				if (!Double.isNaN(annotation)) {
					l.setForeground(Color.WHITE);
					l.setText(ANNOTATION_STRING);
					l.setFont(ANNOTATION_FONT);
					
					channel = c;
					// Passing this as the callback lets annotationLoaded fill in the tooltip
					// later. A wrapper whose timestamp is 0 adds no tooltip now.
					AnnotatedChannel.AnnotationWrapper w = c.getAnnotation(annotation, this);
					if (w!=null) {
						if (w.timestamp!=0) {
						l.setToolTipText(formatter.format(new Date(Utilities.toUTC(w.timestamp))) + ": " + w.data);
						}
					}
				}				
			} else if (c.isSelected()) {
				if (!c.getDataState().type.equals("Normal"))
					l.setBackground(extractBackground(c.getDataState()));				
			} else {
				l.setBackground(extractBackground(c.getDataState()));
			}

			// Columns 0 and 1 and the status column keep the tooltips set above or by their own
			// renderers.
			if (column!=0 && column!=1 && !(value instanceof ChannelStatus)) {
				if (column==3) {
					String s = c.getDetailedDescription();
					// An HTML description gets a pin hint inserted after its opening tag;
					// substring(6) drops the six-character "<html>". The hint refers to the CTRL
					// plus right-click handler in initialize.
					if (s.startsWith("<html>")){
						StringBuilder sb=new StringBuilder();
						sb.append("<html><i>(CTRL + right mouse click to pin)</i><br>");
						sb.append(s.substring(6));
						s=sb.toString();
					}
					l.setToolTipText(s);					
				} else if (column==4) {
					StringBuilder val;
					val = new StringBuilder();
					val.append("<html>");
					val.append(value);
					float abs = c.getAbsoluteTolerance();
					if (!Float.isNaN(abs)) {
						val.append("<br>Abs. Tol.: ");
						val.append(abs);
					}
					float rel = c.getRelativeTolerance();
					if (!Float.isNaN(rel)) {
						val.append("<br>Rel. Tol.: ");
						val.append(rel);
					}
					val.append("</html>");
					l.setToolTipText(val.toString());		
				} else if (column<6) l.setToolTipText(String.valueOf(value)); else l.setToolTipText(null);
			}
			return l;
		}
		
		/**
		 * Light red for the Error state and white for any other state.
		 */
		private Color extractBackground(DataState state) {
			if (state.type.equals("Error")) return ERROR_COLOR;
			else return Color.WHITE;
		}
	}
	
	/**
	 * Draws the status column with a tooltip and a translucent green bar whose width is the share
	 * of archive points that are visible.
	 */
	private class ChannelStatusRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

		private static final long serialVersionUID = 1L;
		/**
		 * Set while the cell is configured and read in paintComponent. This works because the
		 * table paints the renderer right after it is configured.
		 */
		private double progress;
		/**
		 * Rounds the percentage to a whole number with no decimals.
		 */
		private DecimalFormat format = new DecimalFormat("###");
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// convert row index to model index
			int r = table.convertRowIndexToModel(row);
			
			ArchiverChannel c = model.data.get(r);
			
			JLabel l = (JLabel) super.getTableCellRendererComponent(table,
					value, c.isSelected(), hasFocus, row, column);	
			l.setForeground(Color.BLACK);
					
			//forcing selection here 
			if (c.isSelected()) {
				if (!c.getDataState().type.equals("Normal"))
					l.setBackground(extractBackground(c.getDataState()));				
			} else {
				l.setBackground(extractBackground(c.getDataState()));
			}

			ChannelStatus status = (ChannelStatus) value;
 			String[] message = status.getMessage().split("\n");
						
			//here we must convert table row
			ArchiverChannel channel = (ArchiverChannel) model.data.get(table.convertRowIndexToModel(row));
			//there is a difference between total archive points and visible points
			double total = Math.max(channel.getTotalNumberOfPointsCentral(), channel.getTotalNumberOfPointsLocal());			
			double current = channel.getNumberOfVisiblePoints();			
			progress = current/total;
			// The ratio is capped at 1 so the bar never goes past the cell. This includes a zero
			// total with visible points, where the ratio is infinite.
			progress = Math.min(progress, 1);
			
			StringBuilder s = new StringBuilder();
			s.append("<html>");
			// A one-line message is shown as "owner: message". A longer message puts each line
			// after the owner on its own HTML line.
			if (message.length==1) {				
				s.append(status.getOwner().getFullName())
				 .append(": ")
				.append(status.getMessage());
			} else {
				s.append(status.getOwner().getFullName()).append(':');
				for (int i=0;i<message.length;i++) {
					s.append("<br>").append(message[i]);
				}
			}
			
			s.append("<br>");
			s.append(format.format(100*progress)).append(" % of all points displayed");
			s.append("</html>");
			
			l.setToolTipText(s.toString());	
			
			return l;
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Green at 20 % opacity, drawn over the normal label so the text stays readable.
			Color c = new Color(0f,1f,0f,0.2f);
			g.setColor(c);			
			
			g.fillRect(0, 0, (int)(progress*getWidth()), getHeight());
		}
		
		private Color extractBackground(DataState state) {
			if (state.type.equals("Error")) return ERROR_COLOR;
			else return Color.WHITE;
		}
	}
	
	/**
	 * Checkbox renderer for the visibility and log columns. Its background follows the channel's
	 * selected flag, not the JTable row selection.
	 */
	private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

		private static final long serialVersionUID = 1L;

		public CheckBoxRenderer() {
			setHorizontalAlignment(JLabel.CENTER);
			
		}
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			
			// convert row index to model index
			row = table.convertRowIndexToModel(row);			
			ArchiverChannel channel = TracesTable.this.model.data.get(row);
			
			// A null value is drawn as unchecked.
			setSelected(value!=null?(Boolean) value:false);
							
			if (channel.isSelected()) {
				setBackground(table.getSelectionBackground());
			} else {
                setBackground(Color.WHITE);
			}			
			
			return this;
		}
		/**
		 * The component is only used to paint cells and is never shown in a live hierarchy. Layout
		 * and repaint requests do nothing, in the same way as DefaultTableCellRenderer.
		 */
		@Override
		public void invalidate() {}
		
		@Override
		public void validate() { }

		@Override
		public void revalidate() { }
		
		@Override
		public void repaint(long tm, int x, int y, int width, int height) {} 

		@Override
		public void repaint(Rectangle r) { }

		@Override
		public void repaint() { }
	}
	
	/**
	 * Editor for one correlation column, with x true for X and false for Y. Clicking the button
	 * sets or clears the panel's correlation channel right away. The button has no group, so a
	 * second click turns it off and clears the channel.
	 */
	private class RadioEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 1L;
		
		private ArchiverChannel data;
		private JRadioButton button;
		/**
		 * Chooses which correlation channel this editor changes.
		 */
		private boolean x=true;
		
		public RadioEditor(boolean x) {
			this.x=x;
			button = new JRadioButton();
			button.setRequestFocusEnabled(false);
			button.setBackground(Color.WHITE);
			button.setHorizontalAlignment(JRadioButton.CENTER);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (RadioEditor.this.x) {
	                    if (button.isSelected()) {
	                    	//set corrXChannel
	                    	setCorrXChannel(data);
	                    } else {
	                    	//unset corrXChannel
	                    	setCorrXChannel(null);
	                    }
					} else {
	                    if (button.isSelected()) {
	                    	//set corrYChannel
	                    	setCorrYChannel(data);
	                    } else {
	                    	//unset corrYChannel
	                    	setCorrYChannel(null);
	                    }						
					}
				}
			});
		}
		
		/**
		 * Returning false keeps a click on an X/Y button from changing the row selection.
		 */
		public boolean shouldSelectCell(EventObject anEvent) { 
			return false;
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {

			// The cell value is the row's channel, as returned by getValueAt for the radio
			// columns.
			data = (ArchiverChannel) value;
			
			if (x) {
				button.setSelected(corrXChannel!=null && corrXChannel==value);
			} else {
				button.setSelected(corrYChannel!=null && corrYChannel==value);
			}
			
			if (isSelected) {
				button.setBackground(table.getSelectionBackground());
			} else {
                button.setBackground(Color.WHITE);
			}
			
			return button;
		}

		public Object getCellEditorValue() {
			return data;
		}
	}
	
	/**
	 * Scroll pane that wraps the table and takes part in drag and drop. It exports the selected
	 * channels and passes dropped parameters on to the panel's DnD listeners.
	 */
	private class TableScroll extends JScrollPane implements DnDReceiver {
		
		private static final long serialVersionUID = 1L;

		public TableScroll(JTable t) {
			super(t);		
			// The handler is built with this pane. setTransferHandler below also registers any
			// handler on the inner table.
			new AppTransferHandler(this);
		}

		/**
		 * Copies the listeners under the lock and calls them outside it, so a listener can add or
		 * remove listeners while the event is being delivered.
		 */
		private void fireDnDEvent(DnDEvent event) {
			DnDListener[] listeners = null;
			synchronized (dndListeners) {
				listeners = (DnDListener[]) dndListeners.toArray();
			}
			for (DnDListener l: listeners) {								
				l.drop(event);						
			}										
		}
		
		public void addDnDListener(DnDListener listener) {
			synchronized (TracesTable.this.dndListeners) {
				TracesTable.this.dndListeners.add(listener);
			}			
		}
		
		public void removeDnDListener(DnDListener listener) {
			synchronized (TracesTable.this.dndListeners) {
				TracesTable.this.dndListeners.remove(listener);
			}			
		}
		
		/**
		 * Builds one parameter set for each selected channel, with archive source, subdevice and
		 * device list added. An empty selection gives an empty array.
		 */
		public AcopGraphParameters[] exportParameters() {
			ArchiverChannel[] channels = TracesTable.this.getSelectedChannel();
			if (channels.length==0) {
				return new AcopGraphParameters[0];
			}
			AcopGraphParameters[] agp = new AcopGraphParameters[channels.length];
			for (int i=0;i<channels.length;i++) {				
				agp[i] = Utilities.convertToParameters(channels[i],null);
				agp[i].addParameter("ArchiveSource", channels[i].getExportedName());
				agp[i].addParameter("subDeviceName", channels[i].getSubdeviceName());			
				agp[i].addParameter("allDevices", channels[i].getAllDevices());
			}
			return agp;
		}
		
		/**
		 * A dropped parameter set goes unchanged to every DnD listener.
		 */
		public void importParameters(AcopGraphParameters parameters) {
			fireDnDEvent(new DnDEvent(this,parameters));
		}
		
		/**
		 * Registers the handler on the table as well, so drags that start or end over the table
		 * rows use the same handler.
		 */
		public void setTransferHandler(TransferHandler newHandler) {
            super.setTransferHandler(newHandler);
            CosyTransferHandler.registerTransferHandler(this,newHandler,new JComponent[] {TracesTable.this.table});
		}
	}

	/**
	 * DnD listeners, locked on this object by the add, remove and fire methods.
	 */
	private ListenerList dndListeners = new ListenerList(DnDListener.class);
	/**
	 * Holds the ActionListeners that receive the popup menu commands.
	 */
	private EventListenerList listeners = new EventListenerList();
	
	private static final Color ERROR_COLOR = new Color(255,224,224);
	
	/**
	 * Action command of the "Remove Selected" menu item.
	 */
	public static final String REMOVE = "remove";
	/**
	 * Action command of the "Remove All" menu item.
	 */
	public static final String REMOVE_ALL = "remove all";
	
	/**
	 * Passed to AcopUtilities.formatValue when the Value and Live Value cells are formatted.
	 */
	private boolean extraDigits = false;
	/**
	 * When true, Live Value is column 5 and every later column index goes up by one.
	 */
	private boolean liveMode = false;
	
	/**
	 * The panel's selection, kept apart from the JTable selection model. Each member has this
	 * panel listening for its lastReceivedTimestamp.
	 */
	private ArrayList<ArchiverChannel> selectedChannel = new ArrayList<ArchiverChannel>();
	
	/**
	 * Channel chosen for the correlation X axis, compared by identity in the radio renderer and
	 * editor.
	 */
	private TrendChannel corrXChannel;
	private TrendChannel corrYChannel;
	
	public TracesTable() {	
		initialize();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
	}
	
	/**
	 * Lays out the time labels, the live labels and the scrolling table in three GridBag rows,
	 * with only the table growing vertically. It then wires the selection and mouse handling.
	 */
	private void initialize() {
		setLayout(new GridBagLayout());
						
		JPanel timePanel = new JPanel(new GridLayout());
		timeLabel = new JLabel(TIME);
		timePanel.add(timeLabel);
		utcLabel = new JLabel(UTC);
		timePanel.add(utcLabel);
		
		JPanel livePanel = new JPanel(new GridLayout());
		liveLabel = new JLabel(LIVE);
		livePanel.add(liveLabel);
		sysLabel = new JLabel(SYSTEM);
		livePanel.add(sysLabel);
		
		add(timePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
		add(livePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
								
		model = new TableModel();
		// Anonymous JTable that adds the correlation editors and the custom renderers.
		table = new JTable(model) {

			private static final long serialVersionUID = 1L;
			private RadioEditor xEditor = new RadioEditor(true);
			private RadioEditor yEditor = new RadioEditor(false);
			
			// X/Y cells use the radio editors; the indexes follow the live mode layout.
			public TableCellEditor getCellEditor(int row, int column) {
				if (liveMode) {
					if (column==8) return xEditor; else if (column==9) return yEditor;
				} else {
					if (column==7) return xEditor; else if (column==8) return yEditor;
				}
				return super.getCellEditor(row, column);
			}
			
        	  // The JTable constructor calls this, so these renderers are installed by column
        	  // class before the table is first used.
        	  @Override
        	    protected void createDefaultRenderers() {
        	        super.createDefaultRenderers();
        	        defaultRenderersByColumnClass.put(ArchiverChannel.class, new RadioRenderer());
        	        defaultRenderersByColumnClass.put(String.class, new ChannelRenderer());
        	        defaultRenderersByColumnClass.put(Boolean.class, new CheckBoxRenderer());
        	        defaultRenderersByColumnClass.put(ChannelStatus.class, new ChannelStatusRenderer());
        	    }
		};
		table.setColumnSelectionAllowed(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.setForeground(getForeground());
		// Single selection limits the JTable to one highlighted row. Ctrl clicks still add to the
		// panel's own selection list.
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// The adjusting flag hides the selection events caused by a structure rebuild in
				// setCorrelation.
				if (e.getValueIsAdjusting() || adjusting) return;				
				// selections in the visibility and editable columns are ignored
				if (table.getSelectedColumn()==0) {
					return;
				}
				if (isLiveMode()) {
					if (table.getSelectedColumn()>6) return;
				} else if (table.getSelectedColumn()>5) return;
				
				// The panel selection is cleared only when the JTable has no selected row or the
				// row is past the list. Selecting a channel is done in mousePressed.
				if (table.getSelectedRow()<0 || model.data.size()<table.getSelectedRow()) {
					setSelectedChannel(null);
				}
			}
		});
		
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {

				// A right or meta click with CTRL opens a pinned tooltip window with the detailed
				// description of the row under the pointer. Without CTRL it opens the remove
				// popup.
				if (getSelectedChannel()!=null && (SwingUtilities.isRightMouseButton(e) || e.isMetaDown())) {
					if (e.isControlDown()) {
						int row = table.rowAtPoint(e.getPoint());
						if (row>=0 && row<model.data.size()) {
							ArchiverChannel c = model.data.get(row);
							TooltipDialog d = new TooltipDialog(c.getDetailedDescription());
							d.setLocationRelativeTo(null);
							d.setLocation(e.getLocationOnScreen());
							d.setVisible(true);
						}
					} else {
						getPopup().show(table, e.getPoint().x, e.getPoint().y);
					}
				}				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
				// Left presses on the checkbox and radio columns are ignored here, so editing
				// those cells leaves the selection as it is.
				if (SwingUtilities.isLeftMouseButton(e)) {
					int column = table.columnAtPoint(e.getPoint());
				
					if (column==0) return;				
					if (isLiveMode()) {
						if (column>6) return;
					} else if (column>5) return;
					
					int row = table.rowAtPoint(e.getPoint());
					
					if (row>=0 && model.data.size()>row) {											
						ArchiverChannel c = (ArchiverChannel) model.data.get(row);
						
						// CTRL toggles the clicked channel in the selection list.
						if (e.isControlDown()) {
							if (c.isSelected()) removeFromSelected(c);
							else addToSelected(c);
						} else { 
							// Without CTRL, the clicked channel replaces the selection. The array
							// is sized by the JTable's selected rows and filled with the channel
							// under the pointer.
							int[] rows = table.getSelectedRows();
							
							ArchiverChannel[] channels = new ArchiverChannel[rows.length];
							for (int i=0;i<rows.length;i++) {
								channels[i] = model.data.get(row);
							}							
											
							ArchiverChannel[] oldValue = getSelectedChannel();
							// A plain click on the channel that is already first in the selection
							// clears the selection, so a second click toggles it off.
							if (rows.length==1 && oldValue.length>0 && channels[0].equals(oldValue[0])) {
								setSelectedChannel(new ArchiverChannel[0]);
							} else {
								setSelectedChannel(channels);
							}
						}
					} else {
						// A press below the last row clears the selection.
						setSelectedChannel(new ArchiverChannel[0]);
					}
				}
			}	
		});
		scroll = new TableScroll(table);
		
		// clicking outside the rows clears the selection
		scroll.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				table.getSelectionModel().clearSelection();
			}
		});

		// Row 2 of the GridBag grid, taking all extra space both ways.
		add(scroll, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		setUpColumns();
	}
	
	/**
	 * Sets the fixed widths of the narrow columns. It must run again after each structure change,
	 * because that rebuilds the TableColumns and drops the widths.
	 */
	private void setUpColumns() {
		TableColumnModel columnModel = table.getColumnModel();
		if (model.correlation) {			
			int col;
			// The last column is Y: 9 in live mode, 8 otherwise.
			if (liveMode) col = 9; else col = 8;
			columnModel.getColumn(col).setWidth(17);
			columnModel.getColumn(col).setMaxWidth(17);
			columnModel.getColumn(col).setMinWidth(17);
			
			// Post-decrement: the width call applies to the Y column again, then col moves to the
			// X column, which gets the maximum and minimum widths.
			columnModel.getColumn(col--).setWidth(17);
			columnModel.getColumn(col).setMaxWidth(17);			
			columnModel.getColumn(col).setMinWidth(17);
		}
		
		int col;
		// The log checkbox column: 7 in live mode, 6 otherwise.
		if (liveMode) col = 7; else col = 6;
		columnModel.getColumn(col).setWidth(27);
		columnModel.getColumn(col).setMaxWidth(27);			
		columnModel.getColumn(col).setMinWidth(27);
		
		columnModel.getColumn(0).setWidth(17);
		columnModel.getColumn(0).setMaxWidth(17);			
		columnModel.getColumn(0).setMinWidth(17);
		
		columnModel.getColumn(1).setWidth(17);
		columnModel.getColumn(1).setMaxWidth(17);			
		columnModel.getColumn(1).setMinWidth(17);
		
		columnModel.getColumn(2).setWidth(50);
		columnModel.getColumn(2).setMaxWidth(50);			
		columnModel.getColumn(2).setMinWidth(50);
		
		columnModel.getColumn(3).setPreferredWidth(130);		
		
		columnModel.getColumn(4).setPreferredWidth(50);
		if (liveMode) columnModel.getColumn(5).setPreferredWidth(50);
	}
	
	/**
	 * timestamp is epoch milliseconds. It is shown formatted, and its value from
	 * Utilities.toTineTime is shown as a whole number.
	 */
	public void updateValueTimestamp(long timestamp) {
		timeLabel.setText(TIME + Utilities.formatFull(new Date(timestamp)));
		utcLabel.setText(UTC + (long)Utilities.toTineTime(timestamp));
	}
	
	/**
	 * The value -1 means there is no stamp and resets the label to its prefix.
	 */
	public void updateSystemStamp(long systemstamp) {
		if (systemstamp==-1)
			sysLabel.setText(SYSTEM);
		else sysLabel.setText(SYSTEM + systemstamp);
	}
	
	/**
	 * Both values set to -1 reset the live and system labels. Selection changes use this when the
	 * selection becomes empty.
	 */
	public void updateLiveTimestamp(long timestamp, long systemstamp) {
		if (timestamp==-1 && systemstamp==-1) {
			liveLabel.setText(LIVE);
			sysLabel.setText(SYSTEM);
		} else {
			liveLabel.setText(LIVE + Utilities.formatFull(new Date(timestamp)));
			sysLabel.setText(SYSTEM + systemstamp);
		}
	}
	
	/**
	 * The menu is built on first use. Each item sends its ActionEvent, with REMOVE or REMOVE_ALL
	 * as the command, to the panel's ActionListeners.
	 */
	private JPopupMenu getPopup() {
		if (popup==null) {
			popup = new JPopupMenu();
			removeItem = new JMenuItem("Remove Selected");
			removeItem.setActionCommand(REMOVE);
			removeItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fireActionEvent(e);
				}				
			});
			
			removeAllItem = new JMenuItem("Remove All");
			removeAllItem.setActionCommand(REMOVE_ALL);
			removeAllItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fireActionEvent(e);
				}				
			});
			
			popup.add(removeItem);
			popup.add(removeAllItem);
		}
		return popup;
	}

	/**
	 * Synchronized with removeChannel so that adding and removing do not interleave.
	 */
	public synchronized void addChannel(ArchiverChannel channel) {	
		model.addChannel(channel);
	}
	
	public synchronized void removeChannel(ArchiverChannel channel) {
		// The correlation reference is cleared first so no X/Y setting points at a channel that
		// has left the table. Both X and Y are checked.
		if (corrXChannel==channel) {
			setCorrXChannel(null);
		}
		if (corrYChannel==channel) {
			setCorrYChannel(null);
		}
		
		// The channel leaves the selection before it leaves the model. This detaches the timestamp
		// listener and reports the new selection while the row still exists.
		removeFromSelected(channel);
		model.removeChannel(channel);
	}
	
	static {
		try {
			ANNOTATION_FONT = new Font("Monotype Corsiva", Font.BOLD, 15);
		} catch (Exception e) {
			ANNOTATION_FONT = new Font("Courier", Font.BOLD, 15);
		}
	}
	
	/**
	 * True only while setCorrelation rebuilds the model, so the selection listener ignores the
	 * events that causes.
	 */
	private boolean adjusting = false;
	
	/**
	 * Order matters here. The rebuild runs with adjusting set, the widths are applied again to the
	 * new columns, and only then are listeners told.
	 */
	public void setCorrelation(boolean correlation) {
		if (model.correlation==correlation) return;
		
		adjusting=true;
		model.setCorrelation(correlation);
		adjusting=false;
		
		setUpColumns();
		firePropertyChange("correlation", !correlation, correlation);
	}
	
	public boolean isCorrelation() {
		return model.correlation;
	}
	
	/**
	 * Only the flag is stored and reported here. getValueAt reads it the next time cells are
	 * formatted.
	 */
	public void setExtraDigits(boolean extraDigits) {
		if (this.extraDigits==extraDigits) return;
		this.extraDigits=extraDigits;
		firePropertyChange("extraDigits", !extraDigits, extraDigits);
	}
	
	public boolean isExtraDigits() {
		return extraDigits;
	}
	
	/**
	 * Returns a new array each time, empty when nothing is selected, so callers can keep it.
	 */
	public ArchiverChannel[] getSelectedChannel() {
		return selectedChannel.toArray(new ArchiverChannel[selectedChannel.size()]);
	}
	
	/**
	 * Duplicates are ignored. A new member gets this panel as its lastReceivedTimestamp listener
	 * so the live labels follow it.
	 */
	private void addToSelected(ArchiverChannel channel) {
		if (selectedChannel.contains(channel)) return;
		ArchiverChannel[] oldValue = getSelectedChannel();
		
		selectedChannel.add(channel);
		
		channel.addPropertyChangeListener("lastReceivedTimestamp", this);
		
		firePropertyChange("selectedChannel", 
				oldValue,
				getSelectedChannel());
	}
	
	/**
	 * An event is sent only when the channel was actually a member. The live labels are reset
	 * whenever the selection ends up empty.
	 */
	private void removeFromSelected(ArchiverChannel channel) {
		ArchiverChannel[] oldValue = getSelectedChannel();
		
		if (selectedChannel.remove(channel)) {					
			channel.removePropertyChangeListener("lastReceivedTimestamp", this);
			firePropertyChange("selectedChannel", 
					oldValue,
					getSelectedChannel());						
		}
		
		if (selectedChannel.size()==0) updateLiveTimestamp(-1,-1);
	}
	
	/**
	 * Replaces the whole selection. Listeners move from the old members to the new ones, and one
	 * selectedChannel event is sent. null is treated as an empty selection. An equal set, in any
	 * order, does nothing.
	 */
	public void setSelectedChannel(ArchiverChannel[] channel) {
		ArchiverChannel[] oldValue = getSelectedChannel();
		
		if (equals(oldValue, channel)) {
			return;
		}	
		
		for (ArchiverChannel c: oldValue) {
			c.removePropertyChangeListener("lastReceivedTimestamp", this);
		}
		
		selectedChannel.clear();
		
		if (channel!=null) {
			for (ArchiverChannel c: channel) {
				selectedChannel.add(c);
			
				c.addPropertyChangeListener("lastReceivedTimestamp", this);
			}
		}
		
		firePropertyChange("selectedChannel", 
				oldValue,
				getSelectedChannel());
		
		table.repaint();
		if (selectedChannel.size()==0) updateLiveTimestamp(-1,-1);
	}
	
	/**
	 * Compares ignoring order: same length, and each element of c1 found in c2 by equals. For
	 * example, {a,b} and {b,a} are equal. A null array equals only another null.
	 */
	private static boolean equals(ArchiverChannel[] c1, ArchiverChannel[] c2) {
		if (c1==null && c2==null) return true;
		if (c1!=null && c2 !=null) {
			if (c1.length!=c2.length) return false;
			
			for (int i=0;i<c1.length;i++) {
				boolean found = false;
				for (int j=0;j<c2.length;j++) {
					if (c1[i].equals(c2[j])) {
						found=true;
						break;
					}
				}
				if (!found) return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The check is by identity, so setting the same channel again sends no event. The X column is
	 * refreshed before listeners are told.
	 */
	public void setCorrXChannel(TrendChannel channel) {
		if (corrXChannel==channel) return;
		
		TrendChannel oldValue = corrXChannel;
		
		corrXChannel=channel;
		
		model.fireCorrX();
		
		firePropertyChange("corrXChannel", oldValue, corrXChannel);
	}
	
	/**
	 * Same as setCorrXChannel for the Y axis.
	 */
	public void setCorrYChannel(TrendChannel channel) {
		if (corrYChannel==channel) return;
		
		TrendChannel oldValue = corrYChannel;
		
		corrYChannel=channel;
		
		model.fireCorrY();
		
		firePropertyChange("corrYChannel", oldValue, corrYChannel);
	}
	
	public TrendChannel getCorrXChannel() {
		return corrXChannel;
	}
	
	public TrendChannel getCorrYChannel() {
		return corrYChannel;
	}
		
	public void addDnDListener(DnDListener listener) {
		scroll.addDnDListener(listener);
	}
	
	public void removeDnDListener(DnDListener listener) {
		scroll.removeDnDListener(listener);
	}
	
	/**
	 * Listeners receive the REMOVE and REMOVE_ALL commands from the popup menu.
	 */
	public void addActionListener(ActionListener listener) 
	{
		listeners.add(ActionListener.class, listener);
	}
	/**
	 * This removes the specified listener from the notification list
	 * @param listener to be removed
	 */
	public void removeActionListener(ActionListener listener) 
	{
		listeners.remove(ActionListener.class, listener);
	}
	
	/**
	 * EventListenerList stores (class, listener) pairs next to each other, so the loop steps by
	 * two and calls the element after each matching class.
	 */
	protected void fireActionEvent(ActionEvent e) {
		Object[] listeners = this.listeners.getListenerList();
		
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1]).actionPerformed(e);
			}
		}
	}
	
	/**
	 * Reports the change, then rebuilds the columns so the Live Value column appears or goes away,
	 * then sets the widths again on the new columns.
	 */
	public void setLiveMode(boolean liveMode) {
		if (this.liveMode==liveMode) return;
		
		this.liveMode=liveMode;
		
		firePropertyChange("liveMode", !liveMode, liveMode);
		
		model.fireTableStructureChanged();
		setUpColumns();
	}
	
	public boolean isLiveMode() {
		return liveMode;
	}

	/**
	 * Receives lastReceivedTimestamp changes only from selected channels. It runs on the event
	 * thread and checks membership again, because the selection may have changed before the
	 * runnable runs.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		final ArchiverChannel ch = (ArchiverChannel) evt.getSource();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!selectedChannel.contains(ch)) return;
				updateLiveTimestamp(ch.getLastReceivedTimestamp(),
									ch.getLastReceivedSystemstamp());
			}
		});
	}
	
	public static void main(String[] args) {
		// Prints the result of AcopUtilities.formatValue for 0.01 with extra digits off.
		String s = AcopUtilities.formatValue(0.01f,false,true);
		System.out.println(s);
	}
}
