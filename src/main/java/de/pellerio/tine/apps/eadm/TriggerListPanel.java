/*
 * Shows the engine's triggers in a two-column table, with a checkbox for the enabled flag and the
 * trigger itself drawn by Renderer, and keeps the table's selection in step with the engine's
 * selected trigger. The engine holds the shared state: fillUpTriggerList copies engine.getTriggers
 * into the model's data list, skipping disabled triggers unless the engine shows them, and runs
 * again on the "triggers" and "showDisabledTriggers" events. A row chosen by the user goes to
 * engine.setSelectedTrigger, and the engine's "selectedTrigger" event comes back through
 * triggerSelected, which moves the table only when the row differs. The buttons act on
 * engine.getSelectedTrigger rather than on the table row.
 */
package de.pellerio.tine.apps.eadm;

import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.eadm.EADMEngine.DisplayMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The triggers of the selected context. Selecting one makes it the engine's selected trigger;
 * the buttons add, edit, copy and delete triggers locally, until Write Db sends the table.
 */
public class TriggerListPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private static class Renderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;
		private static Color DISABLED_COLOR = new Color(255, 200, 200);

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The foreground and text are set on every call, so a label reused for many cells
			// never keeps an earlier row's colour or name.
			JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null) {
				Trigger trigger = (Trigger) value;
				// As in the action list: red marks unsaved changes, pink a disabled trigger. A
				// trigger marked for deletion is struck through.
				c.setForeground(trigger.isChanged() ? Color.RED : Color.BLACK);
				// Selected rows keep the selection background set by the superclass, so the pink
				// shows only on unselected rows.
				if (!isSelected)
					c.setBackground(trigger.isEnabled() ? table.getBackground() : DISABLED_COLOR);
				c.setText(trigger.isMarkedForDeletion() ? "<html><strike>" + trigger.getName() + "</strike></html>"
						: trigger.getName());
				c.setToolTipText(trigger.getDescription());
			}
			return c;
		}

	}

	private class TriggerTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Rows in display order, holding the same Trigger objects that engine.getTriggers
		 * returned; getSelectedValue and setValueAt index into it by row.
		 */
		private ArrayList<Trigger> data = new ArrayList<>();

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
			Trigger trigger = data.get(rowIndex);
			if (columnIndex == 0) {
				// Column 0 gives the enabled flag as a Boolean, and every other column gives the
				// Trigger itself so the Trigger.class renderer draws it.
				return trigger.isEnabled();
			}
			return trigger;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Reporting Boolean.class lets JTable use its default checkbox renderer and editor for
			// column 0.
			if (columnIndex == 0)
				return Boolean.class;
			return Trigger.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the checkbox can be edited in place; other changes go through the Edit dialog.
			return columnIndex == 0;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// This changes the engine's own Trigger object, since data holds the same references.
			data.get(rowIndex).setEnabled((Boolean) aValue);
			// A trigger disabled while disabled ones are hidden leaves the list.
			if (!engine.isShowDisabledTriggers())
				fillUpTriggerList();
			else
				getTriggerTable().repaint();
		}

	}

	private final Dimension buttonDimension = new Dimension(70, 20);

	private final EADMEngine engine;

	private TriggerTableModel triggerModel;
	private JTable triggerTable;
	private JButton addButton;
	private JButton editButton;
	private JButton copyButton;
	private JButton deleteButton;

	public TriggerListPanel(EADMEngine engine) {
		this.engine = engine;
		setBorder(BorderFactory.createTitledBorder("Triggers"));
		setLayout(new GridBagLayout());
		JScrollPane scroll = new JScrollPane(getTriggerTable());
		scroll.setMinimumSize(new Dimension(100, 100));
		// The table spans both columns and takes all extra space (weights 1.0, fill BOTH); the
		// buttons form a two-by-two grid below it, with Add and Edit in row 1 and Copy and Delete
		// in row 2.
		add(scroll, Utilities.gbc(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
		add(getAddButton(), Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));
		add(getEditButton(), Utilities.gbc(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));
		add(getCopyButton(), Utilities.gbc(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));
		add(getDeleteButton(), Utilities.gbc(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));

		engine.addPropertyChangeListener("triggers", e -> fillUpTriggerList());
		engine.addPropertyChangeListener("showDisabledTriggers", e -> fillUpTriggerList());
		engine.addPropertyChangeListener("selectedTrigger", PropertyChangeListenerAdapter.p(this::triggerSelected));
		// No other trigger can be chosen while an action is added or edited.
		engine.addPropertyChangeListener("displayMode",
				PropertyChangeListenerAdapter.p((DisplayMode m) -> getTriggerTable().setEnabled(isEnabled() && m == DisplayMode.DISABLED)));
		// The first fill shows the triggers already present, before any event arrives.
		fillUpTriggerList();
	}

	private TriggerTableModel getTriggerModel() {
		if (triggerModel == null) {
			triggerModel = new TriggerTableModel();
		}
		return triggerModel;
	}

	private JTable getTriggerTable() {
		if (triggerTable == null) {
			triggerTable = new JTable(getTriggerModel());
			triggerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			triggerTable.setTableHeader(null);
			Utilities.setFixedSize(triggerTable.getColumnModel(), 0, 17, true);
			triggerTable.setDefaultRenderer(Trigger.class, new Renderer());
			triggerTable.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
				Trigger t = getSelectedValue();
				// A cleared selection (the list is being refilled) keeps the engine's trigger.
				if (t != null)
					engine.setSelectedTrigger(t);
				// updateButtons reads the engine's trigger, not the row, so after a cleared
				// selection the buttons still follow the engine.
				updateButtons();
			}));
		}
		return triggerTable;
	}

	private Trigger getSelectedValue() {
		int idx = getTriggerTable().getSelectedRow();
		// Guards against -1 when no row is selected and against an index past the end of the data
		// after the list shrinks.
		if (idx > -1 && idx < getTriggerModel().getRowCount())
			return getTriggerModel().data.get(idx);
		return null;
	}

	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton("Add");
			Utilities.setFixedSize(addButton, buttonDimension);
			addButton.setToolTipText("Add a new trigger");
			addButton.addActionListener(e -> {
				// Without a selected context, the new trigger would have no context to belong to,
				// so Add does nothing.
				if (engine.getSelectedContext() == null)
					return;
				// A null result leaves the list and the selection unchanged.
				Trigger trigger = TriggerDialog.showDialog(engine.getApplication(), false, null);
				if (trigger != null) {
					trigger.setContext(engine.getSelectedContext());
					engine.addTrigger(trigger);
					// The engine's "selectedTrigger" event then moves the table selection onto the
					// new row, if that row is shown.
					engine.setSelectedTrigger(trigger);
				}
			});
		}
		return addButton;
	}

	private JButton getEditButton() {
		if (editButton == null) {
			editButton = new JButton("Edit");
			Utilities.setFixedSize(editButton, buttonDimension);
			editButton.setToolTipText("Edit the selected trigger");
			editButton.addActionListener(e -> {
				Trigger selected = engine.getSelectedTrigger();
				if (selected == null)
					return;
				// The dialog changes the trigger in place; putting it back refreshes the list and
				// the action list's description, queue size and depth.
				Trigger trigger = TriggerDialog.showDialog(engine.getApplication(), true, selected);
				if (trigger != null) {
					engine.replaceTrigger(selected, trigger);
					engine.refreshTrigger();
				}
			});
		}
		return editButton;
	}

	private JButton getCopyButton() {
		if (copyButton == null) {
			copyButton = new JButton("Copy");
			Utilities.setFixedSize(copyButton, buttonDimension);
			copyButton.setToolTipText("Copy the selected trigger with its actions");
			copyButton.addActionListener(e -> {
				Trigger selected = engine.getSelectedTrigger();
				if (selected == null)
					return;
				// As with Add, a null result changes nothing, and a returned copy is added and
				// then selected.
				Trigger trigger = TriggerDialog.showCopyDialog(engine.getApplication(), selected);
				if (trigger != null) {
					engine.addTrigger(trigger);
					engine.setSelectedTrigger(trigger);
				}
			});
		}
		return copyButton;
	}

	private JButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new JButton("Delete");
			Utilities.setFixedSize(deleteButton, buttonDimension);
			deleteButton.setToolTipText("Mark the selected trigger for deletion (done by Write Db)");
			deleteButton.addActionListener(e -> {
				Trigger selected = engine.getSelectedTrigger();
				// A trigger that is already marked is skipped, so the confirmation is not asked a
				// second time.
				if (selected == null || selected.isMarkedForDeletion())
					return;
				if (JOptionPane.showConfirmDialog(engine.getApplication(),
						"Mark trigger " + selected.getName() + " for deletion?", "Confirmation",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					selected.markForDeletion();
					// Marking changes only the flag, so the row stays in the list; the repaint
					// lets Renderer strike the name through.
					getTriggerTable().repaint();
				}
			});
		}
		return deleteButton;
	}

	private void fillUpTriggerList() {
		Utilities.executeOnSwingThread(() -> {
			// Clearing and refilling happen in one runnable, followed by fireTableDataChanged,
			// which drops the table selection. The listener then sees no row and leaves the
			// engine's trigger alone, and triggerSelected restores the row from it.
			getTriggerModel().data.clear();
			final boolean show = engine.isShowDisabledTriggers();
			for (Trigger t : engine.getTriggers()) {
				if (show || t.isEnabled())
					getTriggerModel().data.add(t);
			}
			getTriggerModel().fireTableDataChanged();
			triggerSelected(engine.getSelectedTrigger());
		});
	}

	private void triggerSelected(Trigger trigger) {
		Utilities.executeOnSwingThread(() -> {
			// indexOf matches with equals. A trigger that is filtered out because it is disabled
			// and hidden gives -1, which clears the row while the engine keeps that trigger.
			int idx = trigger == null ? -1 : getTriggerModel().data.indexOf(trigger);
			if (idx < 0)
				getTriggerTable().clearSelection();
			else if (getTriggerTable().getSelectedRow() != idx)
				getTriggerTable().getSelectionModel().setSelectionInterval(idx, idx);
			updateButtons();
		});
	}

	private void updateButtons() {
		boolean selected = engine.getSelectedTrigger() != null;
		// A disabled panel turns off all three buttons, whatever the selection.
		getEditButton().setEnabled(isEnabled() && selected);
		getCopyButton().setEnabled(isEnabled() && selected);
		getDeleteButton().setEnabled(isEnabled() && selected);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Add and the table follow the enabled state directly, while Edit, Copy and Delete also
		// need a selected trigger, so they go through updateButtons.
		Arrays.asList(new JComponent[] { getAddButton(), getTriggerTable() }).forEach(c -> c.setEnabled(enabled));
		updateButtons();
	}
}
