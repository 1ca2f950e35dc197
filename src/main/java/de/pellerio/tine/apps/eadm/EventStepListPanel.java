/*
 * Shows the event steps of the engine's selected trigger in a one-row-per-step table and turns
 * button clicks into engine calls and action events for registered listeners. The constructor
 * builds the layout, subscribes to the engine's displayMode, selectedTrigger, selectedEventStep
 * and showDisabledActions properties, and then syncs once with the current engine state. Each
 * engine change rebuilds the table through fillUpEventStepList or swaps the button rows through
 * setDisplayMode. The table's model keeps its own list of steps, which can hold fewer steps than
 * the trigger when disabled steps are hidden. So any edit must update both the model list and the
 * trigger. Widgets are created lazily by their getters, and the constructor's calls create all of
 * them.
 */
package de.pellerio.tine.apps.eadm;

import com.cosylab.gui.components.numberfield.IntegerDocument;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.eadm.EADMEngine.DisplayMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class EventStepListPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Draws the step column: red text for a step whose isChanged is true, black otherwise. A light
	 * red background marks a disabled step, except on a selected row, where the selection colour
	 * is kept.
	 */
	private static class Renderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;
		private static Color DISABLED_COLOR = new Color(255, 200, 200);

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null) {
				EventStep step = (EventStep) value;
				c.setForeground(step.isChanged() ? Color.RED : Color.BLACK);
				if (!isSelected)
					c.setBackground(step.isEnabled() ? table.getBackground() : DISABLED_COLOR);
				c.setText(step.toString());
			}
			return c;
		}

	}

	/**
	 * Column 0 is an editable Boolean holding the step's enabled flag, shown with the table's
	 * default check box. Column 1 returns the EventStep itself, so the Renderer registered for
	 * EventStep.class draws it.
	 */
	private class EventTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * The steps currently shown, in display order. Row indexes of the table index into this
		 * list, not into the trigger's step array.
		 */
		private ArrayList<EventStep> data = new ArrayList<>();

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			EventStep step = data.get(rowIndex);
			if (columnIndex == 0) {
				return step.isEnabled();
			}
			return step;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 0)
				return Boolean.class;
			return EventStep.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 0;
		}

		/**
		 * Only column 0 is editable, so the value is always the check box's Boolean. The change
		 * goes straight to the shared EventStep, and the repaint lets the Renderer recolour the
		 * step column at once.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			Boolean enabled = (Boolean) aValue;
			data.get(rowIndex).setEnabled(enabled);
			getEventStepTable().repaint();
		}

	}

	/**
	 * Width and height for the Write Db and Reload buttons. The action and OK/Cancel buttons use
	 * the wider specialButtonDimension, and the arrow buttons use the square one.
	 */
	private final Dimension buttonDimension = new Dimension(90, 20);
	private final Dimension specialButtonDimension = new Dimension(110, 20);
	private final Dimension arrowButtonDimension = new Dimension(30, 30);

	private final EADMEngine engine;

	private EventTableModel eventStepModel;
	private JButton addButton;
	private JButton editButton;
	private JButton deleteButton;
	private JLabel actualDescriptionLabel;
	private JTextField keepDepthField;
	private JTextField maxQueueSizeField;
	private JTable eventStepTable;
	private JScrollPane eventStepScrollPane;
	private JButton writeDbButton;
	private JButton reloadDbButton;
	private JButton upButton;
	private JButton downButton;
	private JButton okButton;
	private JButton cancelButton;

	private JPanel aedPanel;
	private JPanel ocPanel;

	/**
	 * A copy-on-write list lets a listener register while fireActionEvent is iterating, without a
	 * ConcurrentModificationException.
	 */
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Action commands that let listeners tell which button fired. The Delete, Up and Down buttons
	 * set none of these.
	 */
	public static final String OK_ACTION = "ok";
	public static final String CANCEL_ACTION = "cancel";
	public static final String ADD_ACTION = "add";
	public static final String EDIT_ACTION = "edit";
	/**
	 * The Add, Edit and Delete row. It shares grid cell (1, 2) with the OK/Cancel row, and setMode
	 * makes only one of the two visible.
	 */
	private JPanel getAddEditDeletePanel() {
        if (aedPanel == null) {

            aedPanel = new JPanel(new GridBagLayout());
            aedPanel.add(getAddButton(), Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
            aedPanel.add(getEditButton(), Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
            aedPanel.add(getDeleteButton(), Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));

        }
        return aedPanel;
    }

	private JPanel getOkCancelPanel() {
        if (ocPanel == null) {

            ocPanel = new JPanel(new GridBagLayout());
            ocPanel.add(getOkButton(), Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
            ocPanel.add(getCancelButton(), Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));

        }
        return ocPanel;
    }

	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton("Add action");
			Utilities.setFixedSize(addButton, specialButtonDimension);
			addButton.setToolTipText("Add a new action to the list");
			addButton.setActionCommand(ADD_ACTION);
			// Does nothing while no trigger is selected. Listeners are notified before the engine
			// switches to ADD, so they see the event before the displayMode change comes back to
			// this panel.
			addButton.addActionListener(e -> {
				if (engine.getSelectedTrigger() == null)
					return;
				fireActionEvent(e);
				engine.setDisplayMode(DisplayMode.ADD);
			});
		}
		return addButton;
	}

	private JButton getEditButton() {
		if (editButton == null) {
			editButton = new JButton("Edit action");
			Utilities.setFixedSize(editButton, specialButtonDimension);
			editButton.setToolTipText("Edit currently selected action");
			editButton.setActionCommand(EDIT_ACTION);
			editButton.addActionListener(e -> {
				fireActionEvent(e);
				engine.setDisplayMode(DisplayMode.EDIT);
			});
		}
		return editButton;
	}

	private JButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new JButton("Delete action");
			Utilities.setFixedSize(deleteButton, specialButtonDimension);
			deleteButton.setToolTipText("Remove currently selected action from the list");
			deleteButton.addActionListener(e -> {
				if (JOptionPane.showConfirmDialog(engine.getApplication(),
						"Are you sure you want to delete the selected action?", "Confirmation",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					// Runs only after a Yes answer. A No or a closed dialog leaves the list
					// untouched.
					removeSelectedEventStep();
				}
			});
		}
		return deleteButton;
	}

	/**
	 * Assumes a row is selected. The Delete button is enabled only while the engine has a selected
	 * step.
	 */
	private void removeSelectedEventStep() {
		int index = getEventStepTable().getSelectedRow();
		// The same step is removed from the shown list and from the trigger. The table is
		// refreshed only after both removals.
		EventStep step = getEventStepModel().data.remove(index);
		// The trigger index is found by identity-free lookup of the removed object, because hidden
		// disabled steps shift the indexes. With trigger steps [A (disabled), B, C] and disabled
		// steps hidden, the table shows [B, C]. Deleting row 0 (B) removes index 1 from the
		// trigger.
		engine.getSelectedTrigger().removeEventStepAt(
				Arrays.asList(engine.getSelectedTrigger().getEventSteps()).indexOf(step));
		getEventStepModel().fireTableDataChanged();
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton("OK");
			Utilities.setFixedSize(okButton, specialButtonDimension);
			okButton.setActionCommand(OK_ACTION);
			okButton.setToolTipText("Confirm changes to the action");
			okButton.addActionListener(e -> fireActionEvent(e));
		}
		return okButton;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			Utilities.setFixedSize(cancelButton, specialButtonDimension);
			cancelButton.setToolTipText("Discard changes to the action");
			cancelButton.setActionCommand(CANCEL_ACTION);
			cancelButton.addActionListener(e -> {
				if (JOptionPane.showConfirmDialog(engine.getApplication(),
						"Are you sure you want to cancel all changes made?", "Confirmation",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					// Listeners receive the cancel event only after the user confirms. Otherwise
					// the edit stays open.
					fireActionEvent(e);
				}
			});
		}
		return cancelButton;
	}

	private JButton getUpButton() {
		if (upButton == null) {
			upButton = new JButton(IconHelper.createIcon("icons/navigation/Up16.gif"));
			Utilities.setFixedSize(upButton, arrowButtonDimension);
			upButton.setToolTipText("Move Up");
			upButton.addActionListener(e -> {
				int i = getEventStepTable().getSelectedRow();
				// With selected row 2, the engine moves the step and the list is rebuilt.
				// fillUpEventStepList selects row 0 when it refills, so the next line re-selects
				// row 1, where the step now sits.
				if (i < 1)
					return; // no selection or top of list selected
				engine.moveSelectedEventStepUp();
				fillUpEventStepList(engine.getSelectedTrigger());
				getEventStepTable().getSelectionModel().setSelectionInterval(i - 1, i - 1);
				fireActionEvent(e);
			});
		}
		return upButton;
	}

	private JButton getDownButton() {
		if (downButton == null) {
			downButton = new JButton(IconHelper.createIcon("icons/navigation/Down16.gif"));
			Utilities.setFixedSize(downButton, arrowButtonDimension);
			downButton.setToolTipText("Move Down");
			downButton.addActionListener(e -> {
				int i = getEventStepTable().getSelectedRow();
				// The last movable row is rowCount - 2. With 4 rows, selecting row 3 returns here.
				if (i < 0 || i >= getEventStepModel().getRowCount() - 1)
					return; // no selection or bottom of list selected
				engine.moveSelectedEventStepDown();
				fillUpEventStepList(engine.getSelectedTrigger());
				getEventStepTable().getSelectionModel().setSelectionInterval(i + 1, i + 1);
				fireActionEvent(e);
			});
		}
		return downButton;
	}

	private JLabel getActualDescriptionLabel() {
		if (actualDescriptionLabel == null) {
			actualDescriptionLabel = new JLabel();
		}
		return actualDescriptionLabel;
	}

	private JTextField getKeepDepthField() {
		if (keepDepthField == null) {
			keepDepthField = new JTextField();
			keepDepthField.setPreferredSize(new Dimension(40, 20));
			keepDepthField.setMinimumSize(new Dimension(30, 20));
			keepDepthField.setDocument(new IntegerDocument());
			// The field is read-only here and only mirrors the trigger's getDepthInMonths value
			// written by fillUpEventStepList.
			keepDepthField
					.setToolTipText("Number of months to keep un-annotated events in long-term storage (0 or less is always)");
			keepDepthField.setEditable(false);
		}
		return keepDepthField;
	}

	private JTextField getMaxQueueSizeField() {
		if (maxQueueSizeField == null) {
			maxQueueSizeField = new JTextField();
			maxQueueSizeField.setPreferredSize(new Dimension(40, 20));
			maxQueueSizeField.setMinimumSize(new Dimension(30, 20));
			maxQueueSizeField.setDocument(new IntegerDocument());
			// Read-only. It shows the trigger's getMaxQueueSize, or 0 when no trigger is selected.
			maxQueueSizeField.setEditable(false);
		}
		return maxQueueSizeField;
	}

	private EventTableModel getEventStepModel() {
		if (eventStepModel == null) {
			eventStepModel = new EventTableModel();
		}
		return eventStepModel;
	}

	private JTable getEventStepTable() {
		if (eventStepTable == null) {
			eventStepTable = new JTable(getEventStepModel());
			eventStepTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			eventStepTable.setTableHeader(null);

			eventStepTable.setDragEnabled(true);
			// Fixes the check box column (column 0) at 17 pixels, so the step column takes the
			// remaining width.
			Utilities.setFixedSize(eventStepTable.getColumnModel(), 0, 17, true);
			// Dragging only copies the selected step out as an EventStepTransferable. No import is
			// defined, so the table does not accept drops. With no selection, createTransferable
			// returns null and no drag starts.
			eventStepTable.setTransferHandler(new TransferHandler() {
				private static final long serialVersionUID = 1L;

				@Override
				protected Transferable createTransferable(JComponent c) {
					EventStep step = getSelectedValue();
					if (step != null) {
						return new EventStepTransferable(step);
					}
					return null;
				}

				@Override
				public int getSourceActions(JComponent c) {
					return COPY;
				}

			});
			eventStepTable.setDefaultRenderer(EventStep.class, new Renderer());
			// Only the final selection of a gesture is acted on. While an add or edit is open, the
			// user is asked whether to drop it; on Yes the engine returns to DISABLED. In either
			// case the engine's selected step follows the new row, or null when nothing is
			// selected.
			eventStepTable.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
				if (engine.getDisplayMode() == DisplayMode.EDIT || engine.getDisplayMode() == DisplayMode.ADD) {
					if (JOptionPane.showConfirmDialog(engine.getApplication(),
							"Are you sure you want to cancel all changes made?", "Confirmation",
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						engine.setDisplayMode(DisplayMode.DISABLED);
					}
				}
				engine.setSelectedEventStep(getSelectedValue());
			}));
		}
		return eventStepTable;
	}

	/**
	 * The bounds check guards against a selection index left over after the model list was cleared
	 * or shortened.
	 */
	private EventStep getSelectedValue() {
		int idx = getEventStepTable().getSelectedRow();
		if (idx > -1 && idx < getEventStepModel().getRowCount())
			return getEventStepModel().data.get(idx);
		return null;
	}

	private JScrollPane getEventStepScrollPane() {
		if (eventStepScrollPane == null) {
			eventStepScrollPane = new JScrollPane(getEventStepTable());
			eventStepScrollPane.setPreferredSize(new Dimension(500, 400));
			eventStepScrollPane.setMinimumSize(new Dimension(250, 200));

		}
		return eventStepScrollPane;
	}

	private JButton getWriteDbButton() {
		if (writeDbButton == null) {
			writeDbButton = new JButton("Write Db");
			Utilities.setFixedSize(writeDbButton, buttonDimension);
			writeDbButton.setToolTipText("Send all changes to the event server");
			writeDbButton.addActionListener(e -> {
				if (JOptionPane.showConfirmDialog(engine.getApplication(),
						"Are you sure you want to write all changes to the server?", "Confirmation",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					engine.writeAllToDb();
				}
			});
		}
		return writeDbButton;
	}

	private JButton getReloadDbButton() {
		if (reloadDbButton == null) {
			reloadDbButton = new JButton("Reload");
			Utilities.setFixedSize(reloadDbButton, buttonDimension);
			reloadDbButton.setToolTipText("Reload data from event server");
			reloadDbButton.addActionListener(e -> {
				engine.reloadDb();
			});
		}
		return reloadDbButton;
	}

	/**
	 * true shows the Add/Edit/Delete row and enables the table. false shows OK/Cancel and disables
	 * the table, so the selection can't change while an action is being added or edited.
	 */
	private void setMode(boolean visible) {
		getAddEditDeletePanel().setVisible(visible);
		getOkCancelPanel().setVisible(!visible);
		getEventStepTable().setEnabled(visible);
	}

	public EventStepListPanel(EADMEngine engine) {
		// Runs before engine is assigned. This is possible because setMode only builds widgets,
		// and the button lambdas read engine only when clicked.
		setMode(true);

		this.engine = engine;
		setBorder(BorderFactory.createTitledBorder("Trigger Action List"));
		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.add(new JLabel("Trigger Description:"),
				Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2));
		topPanel.add(getActualDescriptionLabel(), Utilities.gbc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 2));
		topPanel.add(new JLabel("Max Queue Size:"),
				Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		topPanel.add(getMaxQueueSizeField(),
				Utilities.gbc(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 2, 2, 8));
		topPanel.add(new JLabel("Event Keep Depth"),
				Utilities.gbc(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		topPanel.add(getKeepDepthField(),
				Utilities.gbc(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
		topPanel.add(new JLabel("months"), Utilities.gbc(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 2, 2, 2, 2, 20, 0));
		topPanel.add(getWriteDbButton(),
				Utilities.gbc(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		topPanel.add(getReloadDbButton(),
				Utilities.gbc(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2));

		JPanel udPanel = new JPanel(new GridBagLayout());
		udPanel.add(getUpButton(),
				Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 2));
		udPanel.add(getDownButton(),
				Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 2));

		AcopSpider spider = new AcopSpider();
		Utilities.setFixedSize(spider, new Dimension(30, 30));
		setLayout(new GridBagLayout());
		add(topPanel,
				Utilities.gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
		// Row 2 holds the spider on the left and, in column 1, the two overlapping button panels
		// toggled by setMode. The scroll pane spans columns 0-1 of row 1.
		add(spider, Utilities.gbc(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
		add(getAddEditDeletePanel(),
				Utilities.gbc(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		add(getOkCancelPanel(),
				Utilities.gbc(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		add(getEventStepScrollPane(),
				Utilities.gbc(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
		add(udPanel, Utilities.gbc(3, 1, 1, 1, 0.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, 2));

		this.engine.addPropertyChangeListener("displayMode",
				PropertyChangeListenerAdapter.p(this::setDisplayMode));
		this.engine.addPropertyChangeListener("selectedTrigger",
				PropertyChangeListenerAdapter.p(this::fillUpEventStepList));
		this.engine.addPropertyChangeListener("selectedEventStep", e -> eventStepSelected());
		this.engine.addPropertyChangeListener("showDisabledActions",
				e -> fillUpEventStepList(this.engine.getSelectedTrigger()));
		// Initial sync with the engine, in the order the listeners would apply it: list contents,
		// then button mode, then Edit/Delete enablement.
		fillUpEventStepList(this.engine.getSelectedTrigger());
		setDisplayMode(engine.getDisplayMode());
		eventStepSelected();
	}

	/**
	 * Reads editButton and deleteButton fields directly, not through their getters. It relies on
	 * the constructor having created them through getAddEditDeletePanel before any
	 * selectedEventStep event arrives.
	 */
	private void eventStepSelected() {
		EventStep step = engine.getSelectedEventStep();
		editButton.setEnabled(step != null && this.isEnabled());
		deleteButton.setEnabled(step != null && this.isEnabled());
	}

	/**
	 * Rebuilds the shown list from the trigger on the Swing thread. Disabled steps are included
	 * only when the engine's show-disabled flag is set. A null trigger clears the list and the
	 * description and shows 0 in both numeric fields.
	 */
	private void fillUpEventStepList(Trigger trigger) {
		Utilities.executeOnSwingThread(() -> {
			getEventStepModel().data.clear();
			if (trigger == null) {
				getActualDescriptionLabel().setText("");
				getKeepDepthField().setText("0");
				getMaxQueueSizeField().setText("0");
				getEventStepModel().fireTableDataChanged();
			} else {
				EventStep[] s = trigger.getEventSteps();
				final boolean show = engine.isShowDisabledActions();
				for (EventStep es : s) {
					if (show || es.isEnabled())
						getEventStepModel().data.add(es);
				}
				getEventStepModel().fireTableDataChanged();
				// Selecting row 0 goes through the table's selection listener, so the engine's
				// selected step becomes the first shown step after every refill.
				if (getEventStepModel().getRowCount() > 0)
					getEventStepTable().getSelectionModel().setSelectionInterval(0, 0);
				String description = trigger.getDescription();
				getActualDescriptionLabel().setText(description);
				getKeepDepthField().setText(String.valueOf(trigger.getDepthInMonths()));
				getMaxQueueSizeField().setText(String.valueOf(trigger.getMaxQueueSize()));
			}
		});
	}

	/**
	 * Appends to both the trigger and the shown list, whatever the step's enabled flag or the
	 * show-disabled setting. It requires a selected trigger.
	 */
	public void addEventStepElement(EventStep step) {
		engine.getSelectedTrigger().addEventStep(step);
		getEventStepModel().data.add(step);
		getEventStepModel().fireTableDataChanged();
	}

	private void setDisplayMode(DisplayMode mode) {
		// Only ADD and EDIT switch to the OK/Cancel row. Every other mode, including DISABLED,
		// shows the Add/Edit/Delete row.
		if (mode == DisplayMode.ADD || mode == DisplayMode.EDIT) {
			setMode(false);
		} else {
			setMode(true);
		}
	}

	public void addActionListener(ActionListener listener) {
		this.listeners.add(listener);
	}

	private void fireActionEvent(ActionEvent e) {
		listeners.forEach(l -> l.actionPerformed(e));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Edit and Delete need both the panel to be enabled and a selected step. The remaining
		// controls simply follow the flag.
		getEditButton().setEnabled(enabled && engine.getSelectedEventStep() != null);
		getDeleteButton().setEnabled(enabled && engine.getSelectedEventStep() != null);
		
		Arrays.asList(new JComponent[]{
				getAddButton(), getCancelButton(), getOkButton(),
				getDownButton(), getUpButton(), getEventStepTable(),
				getKeepDepthField(), getMaxQueueSizeField(),
				getReloadDbButton(), getWriteDbButton()}).forEach(c -> c.setEnabled(enabled));

		
	}
}
