/*
 * Shows the channels added to an overview as a table of rows and keeps the table selection and a
 * selectedChannel property in step. Selecting a row calls setSelectedChannel, which fires a
 * "selectedChannel" property change. Calling setSelectedChannel from code selects the matching
 * row, which re-enters the selection listener harmlessly. A right-click pop-up passes the selected
 * channel to the engine for removal. Ctrl plus the pop-up gesture instead pins a tooltip dialog
 * for the row under the mouse. Cell values come from PositionPanelTableModel, and exportParameters
 * turns the selected row into graph parameters.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.gui.components.util.CosyTransferHandler;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.function.SimpleAction;
import de.pellerio.tine.apps.common.util.AppTransferHandler;
import de.pellerio.tine.apps.common.util.DnDListener;
import de.pellerio.tine.apps.common.util.DnDReceiver;
import de.pellerio.tine.apps.common.util.TooltipDialog;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

public class OverViewPositionPanel extends JPanel implements DnDReceiver {

	private static final long serialVersionUID = 1L;

	private JTable table;

	private PositionPanelTableModel model;
	private JScrollPane scroll;
	private MCAChannel selectedChannel;
	private JPopupMenu popup;
	private MCAEngine engine;
	
	/**
	 * The AppTransferHandler is built only for its effect on this panel, and the instance is not
	 * kept. The setTransferHandler override below also registers any handler that is installed on
	 * the panel for the table.
	 */
	public OverViewPositionPanel(MCAEngine engine) {
		this.engine = engine;
		initialize();
		new AppTransferHandler(this, false);
	}
	
	@Override
	public void setTransferHandler(TransferHandler newHandler) {
		super.setTransferHandler(newHandler);
		// Registering the table too lets drops onto the rows reach the same handler as drops onto
		// the panel itself.
		CosyTransferHandler.registerTransferHandler(this, newHandler, new JComponent[]{table});
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
	}
	
	private void initialize() {
		this.setLayout(new BorderLayout());
		
		model = new PositionPanelTableModel();
		
		table = new JTable(model) {
			private static final long serialVersionUID = 1L;

			// String columns (2 to 4) get the state-coloured renderer and column 1 gets the colour
			// swatch renderer; column 0 keeps the default Boolean checkbox.
			protected void createDefaultRenderers() {
				super.createDefaultRenderers();
				defaultRenderersByColumnClass.put(String.class, new PositionTableCellRenderer());
				defaultRenderersByColumnClass.put(AnnotatedChannel.class, new ColorColumnRenderer());
			};

			public void tableChanged(TableModelEvent e) {
				// The row is read before super.tableChanged, because an event whose first and last
				// rows are -1 is a structure change, and Swing rebuilds the columns and drops the
				// selection.
				int row = getSelectedRow();
				super.tableChanged(e);
				if (getColumnCount() > 0) {
					// Columns are recreated on a structure change, so the 17-pixel widths of the
					// checkbox and colour columns must be set again after each event.
					Utilities.setFixedSize(getColumnModel(), 0, 17, false);
					Utilities.setFixedSize(getColumnModel(), 1, 17, false);
				}
				// restore the selection after an update of the whole table
				if (getRowCount()>row && row>-1 && e.getFirstRow()==-1 && e.getLastRow()==-1 &&
					e.getType()==TableModelEvent.UPDATE)
				{
					getSelectionModel().setSelectionInterval(row, row);
				}
			};
		};
		
		if (table.getColumnCount() > 4) {
			table.getColumnModel().getColumn(3).setPreferredWidth(80);
			table.getColumnModel().getColumn(4).setPreferredWidth(80);
		}
		
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setForeground(getForeground());
		
		table.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
			// The row index is checked against the model's list before reading, so a selection
			// that outlives a removal does not fetch a missing row.
			if (table.getSelectedRow() >= 0 && model.data.size() >= table.getSelectedRow()) {
				setSelectedChannel(model.getData().get(table.getSelectedRow()));
			} else {
				setSelectedChannel(null);
			}
		}));
		
		// The pop-up does nothing while no channel is selected, even in the Ctrl case, which uses
		// the row under the mouse rather than the selection.
		table.addMouseListener(MouseClickAdapter.popup(e -> {
			if (selectedChannel == null) {
				return;
			}
			if (e.isControlDown()) {
				int row = table.rowAtPoint(e.getPoint());
				if (row >= 0 && row < model.data.size()) {
					MCAChannel c = model.data.get(row);
					TooltipDialog d = new TooltipDialog(c.getDetailedDescription());
					d.setLocationRelativeTo(null);
					// The dialog opens at the screen point of the click, so the pinned tooltip
					// appears where the user clicked.
					d.setLocation(e.getLocationOnScreen());
					d.setVisible(true);
				}
			} else {
				getPopup().show(table, e.getPoint().x, e.getPoint().y);
			}
		}));
		
		scroll = new JScrollPane(table);
		// Mouse presses on the part of the scroll pane that the table rows do not cover clear the
		// selection.
		scroll.addMouseListener(MouseClickAdapter.press(e -> setSelectedChannel(null)));
		
		this.add(scroll, BorderLayout.CENTER);
	}
	
	private JPopupMenu getPopup() {
		// The menu is built lazily on first use and then reused; its single action reads the
		// selection when it runs, not when the menu was built.
		if (popup == null) {
			popup = new JPopupMenu();
			popup.add(new SimpleAction("Remove Selected", e -> {
				Optional.ofNullable(getSelectedChannel()).ifPresent(engine::removeOverViewChannel);
			}));
		}
		return popup;
	}

	public void addChannel(MCAChannel channel) {
		model.addChannel(channel);
	}

	public void removeChannel(MCAChannel channel) {
		model.removeChannel(channel);
	}
	
	public void addDnDListener(DnDListener listener) {
	
	}

	/**
	 * Returns null when no row is selected; otherwise it returns a one-element array for the
	 * selected row's channel, drawn as a polyline.
	 */
	public AcopGraphParameters[] exportParameters() {
		int i = table.getSelectedRow();
		if (i < 0)
			return null;
		return new AcopGraphParameters[] {de.pellerio.tine.apps.common.util.Utilities.convertToParameters(model.getData().get(i),
				AcopDisplayMode.PolyLine) };
	}
	
	public void importParameters(AcopGraphParameters parameters) {
		
	}

	public void removeDnDListener(DnDListener listener) {
		
	}

	public void setSelectedChannel(MCAChannel channel) {
	    // The identity check ends the loop that would otherwise occur, because selecting the row
	    // below fires the selection listener, which calls this method again with the same channel.
	    if (selectedChannel == channel) {
	        return;
	    }
		MCAChannel oldValue = selectedChannel;
		selectedChannel = channel;
	    if (selectedChannel == null) {
	        table.clearSelection();
	    } else {    
	        // A channel that is not in the model still becomes selectedChannel and fires the
	        // property change, but no row is highlighted.
	        int index = model.data.indexOf(channel);
	        if (index >= 0) {
	            table.getSelectionModel().setSelectionInterval(index, index);
	        }
	    }
	    firePropertyChange("selectedChannel", oldValue, selectedChannel);
	}
	
	public MCAChannel getSelectedChannel() {
		return selectedChannel;
	}
	
	public void setLive(boolean live) {
		// The model only stores the flag, so the header of column 4 is set here to "Now" or
		// "Marker" from the model's column name.
		model.setLive(live);
		if (table.getColumnCount() > 4) {
			table.getColumnModel().getColumn(4).setHeaderValue(model.getColumnName(4));
		}
	}
	
	public void selectFirst() {
		// On an empty table this does nothing, and the current selection stays as it was.
		if (model.data.size() > 0) {
			setSelectedChannel(model.data.get(0));
		}
	}
}
