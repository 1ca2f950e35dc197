/*
 * Swing panel that shows FEC entries in a headerless four-column grid backed by FECTableModel and
 * keeps it in step with an FECEngine. Engine property changes replace the whole data set, ping
 * events repaint single cells, and FEC state events enable the table only in the NORMAL state.
 * Selecting a cell passes that entry to engine.setSelectedFEC. The renderer reads
 * engine.getSelectedFEC back to outline the selected entry, so the selection shown always follows
 * the engine.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.apps.common.ListSelectionAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class FECTable extends JPanel {

	private static final long serialVersionUID = -8785762491266203416L;
	private JTable table;
	private JScrollPane tableScroll;
	private FECTableModel tableModel;
	private FECEngine engine;

	/**
	 * Foreground comes from the entry's colour. Background is white when the entry is active,
	 * light red when inactive and grey when not yet initialized.
	 */
	protected class FECDataRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

		private static final long serialVersionUID = -2435836379862903764L;

		private final Color INACTIVE_COLOR = new Color(255, 224, 224);
		private final Color NOTINITIALIZED_COLOR = new Color(220, 220, 220);
		private final Border selectedBorder = BorderFactory.createLineBorder(Color.ORANGE, 3);

		public FECDataRenderer() {
			setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The table's own focus flag is replaced: a cell counts as focused only when it holds
			// the engine's selected FEC, so the default focus border follows the engine selection.
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
					value!=null && value == engine.getSelectedFEC(), row, column);
			if (value instanceof TableData) {
				TableData data = (TableData) value;
				label.setText(data.getName());
				label.setToolTipText(data.getName());
				label.setForeground(data.getColor());
				if (data.isInitialized()) {
					if (data.isActive()) {
						label.setBackground(Color.WHITE);
					} else {
						label.setBackground(INACTIVE_COLOR);
					}
				} else {
					label.setBackground(NOTINITIALIZED_COLOR);
				}
				// This thicker orange border overrides the focus border set by the superclass
				// call.
				if (value == engine.getSelectedFEC()) {
					label.setBorder(selectedBorder);
				}
			}else {
				label.setBackground(FECTable.this.getBackground());
				label.setToolTipText(null);
			}
			return label;
		}

	}

	public FECTable(FECEngine engine) {
		this.engine= engine;
		engine.getStateMachine().addStateMachineListener(new FECStateMachineListener(){
			@Override
			public void fecStateChanged(FECStateMachineEvent e) {
				// The enable change is posted to the event dispatch thread. The table is disabled
				// during any FEC search, ping-all or property read.
				SwingUtilities.invokeLater(()->{
					setEnabled(e.getFECState()==FECState.NORMAL); 
				});
			}});
		
		// A new data set replaces the model. An empty or null set clears the engine's selection.
		// Otherwise cell (0,0) is selected in both selection models, which triggers the listener
		// in getTable and selects the first entry in the engine.
		engine.addPropertyChangeListener("fecData", (e)->{
			TableData[] data = (TableData[])e.getNewValue();					
			getTableModel().setValues(data);
			if(data==null||data.length==0) {
				this.engine.setSelectedFEC(null);  
			} else {
				getTable().getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
				getTable().getSelectionModel().setSelectionInterval(0, 0);
			}
		});
		
		// Same as the "fecData" handler, except that an empty result leaves the engine's current
		// selection untouched.
		engine.addPropertyChangeListener("showActive", (e)->{					
			TableData[] data = (TableData[])e.getNewValue();
			getTableModel().setValues(data);			
			if(data!=null && data.length!=0) {
				getTable().getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
				getTable().getSelectionModel().setSelectionInterval(0, 0);
			}				
		});
		
		// Each ping stage repaints only the cell of the affected entry; refreshData finds the cell
		// by equality.
		engine.addPingListener(new PingAdapter(){
			@Override
			public void pingCompleted(PingEvent e) {
				SwingUtilities.invokeLater(()->{					
					getTableModel().refreshData(e.getTableData());
				});
			}
			@Override
			public void pingStarted(PingEvent e) {
				SwingUtilities.invokeLater(()->{
					getTableModel().refreshData(e.getTableData());
				});				
			}
			@Override
			public void serverCompleted(PingEvent e) {
				SwingUtilities.invokeLater(()->{					
					getTableModel().refreshData(e.getTableData());
				});
			}
		});
		
		engine.addPingAllListener(new PingAllListener(){			
			@Override
			public void pingAllCompleted(PingAllEvent e) {
				SwingUtilities.invokeLater(()->{
					getTableModel().fireTableDataChanged();
				});				
			}
			@Override
			public void pingAllStarted(PingAllEvent e) {
				getTable().repaint();
			}
			@Override
			public void pingAllAborted(PingAllEvent e) {
			}

			// When getShowActive is true, only the changed entry's cell is repainted. Otherwise
			// the whole data set is reloaded from engine.getFECData().
			@Override
			public void activeChanged(PingAllEvent e) {
				SwingUtilities.invokeLater(()->{					
					if(engine.getShowActive()) {
						getTableModel().refreshData(e.getChanged());
					}else {				
						getTableModel().setValues(engine.getFECData());
					}
				});				
			}						
		});		
		initialize();
	}

	private void initialize() {
		this.setLayout(new BorderLayout());
		this.add(getTableScroll(), BorderLayout.CENTER);
	}

	private JScrollPane getTableScroll() {
		if (tableScroll == null) {
			tableScroll = new JScrollPane(getTable());
		}
		return tableScroll;
	}

	/**
	 * Created lazily on first use. A white selection background keeps the renderer's status
	 * colours visible in selected cells, and single selection means at most one entry is chosen.
	 */
	private JTable getTable() {
		if (table == null) {
			table = new JTable(getTableModel());
			table.setTableHeader(null);
			table.setSelectionBackground(Color.WHITE);
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setDefaultRenderer(TableData.class, new FECDataRenderer());
			// The listener is registered on both the row and the column selection models, because
			// moving within a row or within a column changes only one of them. Selecting an empty
			// trailing cell passes null to setSelectedFEC.
			ListSelectionListener listener = ListSelectionAdapter.nonAdjusting((e) -> {
				int column = table.getSelectedColumn();
				int row = table.getSelectedRow();
				
				// Both indexes are -1 when nothing is selected, for example while the model is
				// being replaced.
				if(row>=0 && column>=0) {
					TableData fecData = (TableData) getTableModel().getValueAt(row, column);
					engine.setSelectedFEC(fecData);
				}								
			});
			table.getSelectionModel().addListSelectionListener(listener);
			table.getColumnModel().getSelectionModel().addListSelectionListener(listener);
		}
		return table;
	}

	private FECTableModel getTableModel() {
		if (tableModel == null) {
			tableModel = new FECTableModel();
		}
		return tableModel;
	}

	/**
	 * JComponent.setEnabled does not cascade to children, so the scroll pane and the table are
	 * disabled explicitly.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		getTableScroll().setEnabled(enabled);
		getTable().setEnabled(enabled);
	}


}
