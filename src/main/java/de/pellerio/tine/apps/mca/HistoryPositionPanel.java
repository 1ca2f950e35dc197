/*
 * Shows history channels in a table, with selection, context menus, remove/refresh buttons and
 * drag-and-drop of graph parameters. Buttons and menu items do nothing here themselves. They
 * forward their ActionEvents, with command REMOVE, REMOVE_ALL or REFRESH, to registered listeners,
 * which then call addChannel or removeChannel. Selection changes are published as a
 * selectedChannel property change. Dragging out exports the selected row as polyline parameters,
 * and drops are passed on to DnD listeners as DnDEvents.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.gui.components.util.CosyTransferHandler;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.AppTransferHandler;
import de.pellerio.tine.apps.common.util.DnDEvent;
import de.pellerio.tine.apps.common.util.DnDListener;
import de.pellerio.tine.apps.common.util.DnDReceiver;
import de.pellerio.tine.apps.common.util.TooltipDialog;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

public class HistoryPositionPanel extends JPanel implements DnDReceiver {

	private static final long serialVersionUID = 1L;

	private JTable table;

	private PositionPanelTableModel model;
	private JScrollPane scroll;
	private JPopupMenu popup;
	private JPopupMenu scrollPopup;

	/**
	 * Copy-on-write lists allow listeners to be added or removed while an event is being
	 * dispatched to them.
	 */
	private List<ActionListener> listeners = new CopyOnWriteArrayList<>();
	private List<DnDListener> dndListeners = new CopyOnWriteArrayList<>();
	private JButton removeButton;
	private JButton removeAllButton;
	private JButton refreshButton;
	private JPanel buttonPanel;

	/**
	 * Action commands carried by every event these buttons and menu items forward; listeners
	 * dispatch on them.
	 */
	public static final String REMOVE = "remove";
	public static final String REMOVE_ALL = "remove all";
	public static final String REFRESH = "refresh";

	public HistoryPositionPanel() {
		initialize();

		// activate channel add by drop
		new AppTransferHandler(this);
	}

	/**
	 * Also registers the same handler for the table, so dragging and dropping over the table reach
	 * this panel's handler.
	 */
	@Override
	public void setTransferHandler(TransferHandler newHandler) {
		super.setTransferHandler(newHandler);
		CosyTransferHandler.registerTransferHandler(this, newHandler, new JComponent[] { table });
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Remove needs both an enabled panel and a selected row; the other controls follow only
		// the enabled flag.
		removeButton.setEnabled(enabled && table.getSelectedRow() >= 0);

		Arrays.asList(table, removeAllButton, refreshButton).forEach(c -> c.setEnabled(enabled));
	}

	private void initialize() {
		setLayout(new BorderLayout());

		// define table model
		model = new PositionPanelTableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				if (rowIndex >= data.size())
					return null;
				if (columnIndex == 2) {
					MCAChannel ch = data.get(rowIndex);
					String dynamicUnits = ch.getDynamicUnits();
					String name = ch.getForcedName();
					if (name == null)
						name = ch.getHistoryParameters().getHistoryDevice();
					if (dynamicUnits == null)
						return name + " [" + ch.getYUnits() + "]";
					return name + " " + dynamicUnits + " [" + ch.getYUnits() + "]";
				}
				return super.getValueAt(rowIndex, columnIndex);
			}

		};

		// create table with model
		table = new JTable(model) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void createDefaultRenderers() {
				super.createDefaultRenderers();
				// String cells and the AnnotatedChannel color column use custom renderers instead
				// of the defaults.
				defaultRenderersByColumnClass.put(String.class, new PositionTableCellRenderer());
				defaultRenderersByColumnClass.put(AnnotatedChannel.class, new ColorColumnRenderer());
			}

			@Override
			public void tableChanged(TableModelEvent e) {
				int row = getSelectedRow();
				super.tableChanged(e);
				Utilities.setFixedSize(getColumnModel(), 0, 17, false);
				Utilities.setFixedSize(getColumnModel(), 1, 17, false);
				if (getRowCount() > row && row > -1) {
					if (e.getFirstRow() == -1 && e.getLastRow() == -1) {
						if (e.getType() == TableModelEvent.UPDATE) {
							getSelectionModel().setSelectionInterval(row, row);
						}
					}
				}
			}
		};

		// set column sizes
		if (table.getColumnCount() > 4) {
			// Columns 3 and 4 are sized only when the model reports more than four columns.
			table.getColumnModel().getColumn(3).setPreferredWidth(80);
			table.getColumnModel().getColumn(4).setPreferredWidth(80);
		}

		// table setup
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.getTableHeader().setReorderingAllowed(false);

		table.setForeground(getForeground());

		// add table in a scroll pane
		scroll = new JScrollPane(table);
		add(scroll, BorderLayout.CENTER);

		// register listener for selection changes
		table.getSelectionModel()
				.addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
					// Old value is null, so any non-null selection is reported. Remove follows the
					// panel's enabled state and needs a selected row.
					if (e.getFirstIndex() >= 0) {
						removeButton.setEnabled(isEnabled() && table.getSelectedRow() >= 0);
						firePropertyChange("selectedChannel", null, getSelectedChannel());
					}
				}));

		// add popup menu for table
		table.addMouseListener(MouseClickAdapter.popup(
				e -> {
					// A popup trigger needs some row already selected. With Control held, it opens
					// a detail tooltip for the row under the pointer; otherwise it shows the
					// remove menu. The clicked row is bounds-checked because rowAtPoint returns -1
					// below the last row.
					if (table.getSelectedRow() >= 0) {
						if (e.isControlDown()) {
							int row = table.rowAtPoint(e.getPoint());
							if (row >= 0 && row < model.data.size()) {
								MCAChannel c = model.data.get(row);
								TooltipDialog d = new TooltipDialog(c.getDetailedDescription());
								d.setLocationRelativeTo(null);
								d.setLocation(e.getLocationOnScreen());
								d.setVisible(true);
							}
						} else {
							getPopup().show(
									table, 
									e.getPoint().x, 
									e.getPoint().y
							);
						}
					}
				}
		));

		// add popup menu for the scroll pane and clear the selection on release
		scroll.addMouseListener(MouseClickAdapter.release(
				e -> {
					// A release on the scroll pane outside the table always clears the selection
					// and reports a null selectedChannel. The menu appears on a right click when
					// rows exist, or on any meta-down release even when the table is empty.
					if ((model.getRowCount() > 0 && SwingUtilities.isRightMouseButton(e)) || e.isMetaDown()) {
						getScrollPopup().show(scroll, e.getPoint().x, e.getPoint().y);
					}
					table.getSelectionModel().clearSelection();
					firePropertyChange("selectedChannel", null, null);
				}
		));

		Dimension dim = new Dimension(170, 21);

		removeButton = new JButton("Remove");
		removeButton.setActionCommand(REMOVE);
		removeButton.addActionListener(e -> {
			fireActionEvent(e);
		});

		Utilities.setFixedSize(removeButton, dim);

		removeAllButton = new JButton("Remove All");
		removeAllButton.setActionCommand(REMOVE_ALL);
		removeAllButton.addActionListener(e -> {
			fireActionEvent(e);
		});

		Utilities.setFixedSize(removeAllButton, dim);

		refreshButton = new JButton("Refresh");
		refreshButton.setActionCommand(REFRESH);
		refreshButton.addActionListener(e -> {
			fireActionEvent(e);
		});

		Utilities.setFixedSize(refreshButton, dim);
		
		// One row of three equal buttons with a 3-pixel horizontal gap.
		buttonPanel = new JPanel(new GridLayout(1, 3, 3, 0));
		Utilities.addToGridPanel(buttonPanel, removeButton, removeAllButton, refreshButton);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * @return the popup
	 */
	private JPopupMenu getPopup() {
		// Built on first use and reused after that.
		if (popup == null) {

			popup = new JPopupMenu();

			JMenuItem removeItem = new JMenuItem("Remove");
			removeItem.setActionCommand(REMOVE);
			removeItem.addActionListener(e -> {
				fireActionEvent(e);
			});

			JMenuItem removeAllItem = new JMenuItem("Remove All");
			removeAllItem.setActionCommand(REMOVE_ALL);
			removeAllItem.addActionListener(e -> {
				fireActionEvent(e);
			});

			popup.add(removeItem);
			popup.add(removeAllItem);

		}

		return popup;
	}

	/**
	 * @return the popup
	 */
	private JPopupMenu getScrollPopup() {
		// Built once; the menu holds a single Remove All item.
		if (scrollPopup == null) {

			scrollPopup = new JPopupMenu();

			JMenuItem scrollRemoveAllItem = new JMenuItem("Remove All");
			scrollRemoveAllItem.setActionCommand(REMOVE_ALL);
			scrollRemoveAllItem.addActionListener(e -> {
				fireActionEvent(e);
			});

			JMenuItem removeAllItem = new JMenuItem("Remove All");
			removeAllItem.setActionCommand(REMOVE_ALL);
			removeAllItem.addActionListener(e -> {
				fireActionEvent(e);
			});

			scrollPopup.add(removeAllItem);

		}

		return scrollPopup;
	}

	public void addChannel(MCAChannel channel) {
		model.addChannel(channel);
	}

	public void removeChannel(MCAChannel channel) {
		model.removeChannel(channel);
	}

	public MCAChannel getSelectedChannel() {
		// The view row is used directly as the data index; no row sorter is set on the table, so
		// view order and model order agree.
		int selectedIndex = table.getSelectedRow();
		if (selectedIndex >= 0 && selectedIndex < model.data.size()) {
			return model.data.get(selectedIndex);
		}
		return null;
	}

	public void setSelectedChannel(MCAChannel channel) {

		MCAChannel oldValue = getSelectedChannel();
		// Returns early when the channel is already selected, so no event fires. A null or unknown
		// channel clears the selection. This event carries the real old value, in addition to the
		// one the selection listener sends with a null old value.
		if (oldValue == channel)
			return;

		int index = model.data.indexOf(channel);
		if (index >= 0) {
			table.getSelectionModel().setSelectionInterval(index, index);
		} else {
			table.getSelectionModel().clearSelection();
		}

		firePropertyChange("selectedChannel", oldValue, getSelectedChannel());
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	private void fireActionEvent(ActionEvent e) {
		// Listeners run synchronously on the caller's thread, which for buttons and menu items is
		// the event thread.
		listeners.forEach(l -> l.actionPerformed(e));
	}

	public void addDnDListener(DnDListener listener) {
		dndListeners.add(listener);
	}

	public void removeDnDListener(DnDListener listener) {
		dndListeners.remove(listener);
	}

	@Override
	public AcopGraphParameters[] exportParameters() {
		// Drag source: only the selected row is exported, as one polyline parameter set; with no
		// selection, nothing is exported and null is returned.
		int i = table.getSelectedRow();
		if (i < 0) {
			return null;
		}

		return new AcopGraphParameters[] { Utilities.convertToParameters((Channel) model.getData().get(i),
				AcopDisplayMode.PolyLine) };

	}

	@Override
	public void importParameters(AcopGraphParameters parameters) {
		// Drop target: each DnD listener receives the dropped parameters wrapped in a DnDEvent
		// from this panel; the panel adds no channel itself.
		dndListeners.forEach(l -> l.drop(new DnDEvent(this, parameters)));
	}

	public void setLive(boolean live) {
		// After the live flag changes, the model's name for column 4 is copied into that column's
		// header, which keeps its own value.
		model.setLive(live);
		if (table.getColumnCount() > 4) {
			table.getColumnModel().getColumn(4).setHeaderValue(model.getColumnName(4));
		}
	}

	public void selectFirst() {
		// Goes through setSelectedChannel, so selecting row 0 fires selectedChannel; an empty
		// table is left unchanged.
		if (model.data.size() > 0) {
			setSelectedChannel(model.data.get(0));
		}
	}

}
