/*
 * Shows and edits the action items of the alarm record that the engine reports as selected,
 * working on a cloned local record rather than the engine's. Engine property changes drive the
 * panel: a new selected record is cloned and its items merged so that items differing only in
 * e-mail become one item with a comma-joined list; new archive contexts and alarm definitions
 * refill the two combos; the edit mode enables or disables the panel. Add unlocks the entry fields
 * and swaps in Ok/Cancel, Ok turns the fields into a new item, and Delete removes the selected
 * one. getCurrentlyDisplayedAlarmRecord splits merged e-mail lists back into one item per address.
 */
package de.pellerio.tine.apps.alarmdbm;

import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ActionItemsPanel extends JPanel {

	/**
	 * Map key that compares action items on every field except the e-mail and the changed flag, so
	 * items that differ only in their recipient fall onto the same key (ActionItem's own equals
	 * would keep them apart).
	 */
	private static class ActionItemWrapper {
		final ActionItem item;

		public ActionItemWrapper(ActionItem item) {
			this.item = item;
		}
		
		@Override
		public int hashCode() {
			// Must hash exactly the fields equals compares, otherwise equal wrappers land in
			// different LinkedHashMap buckets and the merge in panelAlarmRecordUpdate would not
			// find them.
			return Objects.hash(item.getActionSignal(), item.getActionSignalFormat(), item.getAlarmDefinition(),
					item.getArchiveContext(), item.getContext(), item.getProperty(), item.getServer());
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ActionItemWrapper))
				return false;
			ActionItemWrapper other = (ActionItemWrapper) obj;
			return Objects.equals(item.getActionSignal(), other.item.getActionSignal())
					&& Objects.equals(item.getActionSignalFormat(), other.item.getActionSignalFormat())
					&& Objects.equals(item.getAlarmDefinition(), other.item.getAlarmDefinition())
					&& Objects.equals(item.getArchiveContext(), other.item.getArchiveContext())
					&& Objects.equals(item.getContext(), other.item.getContext())
					&& Objects.equals(item.getProperty(), other.item.getProperty())
					&& Objects.equals(item.getServer(), other.item.getServer());
		}

		
	}
	
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed size shared by the Add, Delete, Ok and Cancel buttons.
	 */
	private static final Dimension BUTTON_PREF_DIM = new Dimension(80, 20);

	private AlarmDatabaseManagerEngine engine;
	private JLabel targetAlarmCodeLabel;
	private JComboBox<AlarmDefinition> alarmCodeCombo;
	private JRadioButton mailRadio;
	private JRadioButton triggerRadio;
	private ButtonGroup radioGroup;
	private JTextField mailField;
	private JComboBox<String> triggerCombo;
	private JPanel addDeletePanel; // all the following for add/delete
	private JButton addButton;
	private JButton deleteButton;
	private JPanel okCancelPanel;
	private JButton okButton;
	private JButton cancelButton;
	private JLabel actionItemsLabel;
	private JList<ActionItem> actionItemsList;
	private DefaultListModel<ActionItem> actionItemsModel;
	private JScrollPane actionItemsScrollPane; // until here
	/**
	 * Replaced by a clone of each newly selected record; Add, Ok and Delete change only this
	 * object, and callers read it back through getCurrentlyDisplayedAlarmRecord.
	 */
	private AlarmRecord displayedAlarmRecord; // a local copy of the currently edited AlarmRecord

	public ActionItemsPanel(AlarmDatabaseManagerEngine engine) {
		this.engine = engine;
		initialize();
	}

	private void initialize() {
		// Creating the group first puts both radio buttons into one ButtonGroup, so selecting one
		// deselects the other.
		getRadioGroup(); // initialized radio button group

		setBorder(new TitledBorder("Action Items"));

		// Row 0 holds the label and the alarm code combo spanning three columns; row 1 gives the
		// mail field and the trigger combo half the spare width each.
		JPanel top = new JPanel(new GridBagLayout());
		targetAlarmCodeLabel = new JLabel("Target Alarm Code:");
		top.add(targetAlarmCodeLabel, Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 2));
		top.add(getTargetAlarmCodeCombo(), Utilities.gbc(1, 0, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 2));
		top.add(getMailRadio(), Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				2));
		top.add(getMailField(), Utilities.gbc(1, 1, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 2));
		top.add(getTriggerRadio(), Utilities.gbc(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				2));
		top.add(getTriggerCombo(), Utilities.gbc(3, 1, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 2));

		setLayout(new GridBagLayout());
		add(top, Utilities.gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		add(getActionItemsLabel(), Utilities.gbc(0, 1, 1, 1, 0.5, 0.0, GridBagConstraints.SOUTHWEST,
				GridBagConstraints.HORIZONTAL, 2));

		// only one of them gets visible, according to what is needed
		add(getAddDeletePanel(), Utilities.gbc(1, 1, 1, 1, 0.5, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, 2));
		// Shares cell (1,1) with the Add/Delete panel; it starts hidden, so exactly one button
		// pair shows at a time.
		add(getOkCancelPanel(), Utilities.gbc(1, 1, 1, 1, 0.5, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, 2));

		add(getActionItemsScroll(), Utilities.gbc(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, 2));

		// An empty record lets Ok or Delete work before any record has been selected.
		displayedAlarmRecord = new AlarmRecord();

		initPropertyChangeListener();
		// Goes through the overridden setEnabled, which also shows Add/Delete and locks the entry
		// fields; it reads the actionItemsLabel field directly, so it must run after
		// getActionItemsLabel has created it.
		setEnabled(false); // disable at startup
	}

	private void initPropertyChangeListener() {
		// Each engine property is routed to a handler that takes that property's value: the
		// selected record, archive contexts, alarm definitions or the edit mode.
		engine.addPropertyChangeListener("selectedAlarmRecord",
				PropertyChangeListenerAdapter.p(this::panelAlarmRecordUpdate));
		engine.addPropertyChangeListener("archiveContexts", PropertyChangeListenerAdapter.p(this::displayEventTriggers));
		engine.addPropertyChangeListener("alarmDefinitions",
				PropertyChangeListenerAdapter.p(this::displayAlarmDefinitions));
		engine.addPropertyChangeListener("recordEditMode",
				PropertyChangeListenerAdapter.p(this::panelRecordEditModeUpdate));
	}

	private JComboBox<AlarmDefinition> getTargetAlarmCodeCombo() {
		if (alarmCodeCombo == null) {
			alarmCodeCombo = new JComboBox<>();
		}
		return alarmCodeCombo;
	}

	private JRadioButton getMailRadio() {
		if (mailRadio == null) {
			mailRadio = new JRadioButton("Mail To:");
			// Choosing mail resets the trigger combo to index 0, which is the blank entry that
			// displayEventTriggers puts first whenever it lists any contexts.
			mailRadio.addItemListener(ItemListenerAdapter.selected((e) -> {
				if (getTriggerCombo().getItemCount() != 0) {
					getTriggerCombo().setSelectedIndex(0);
				}
			}));
		}
		return mailRadio;
	}

	private JRadioButton getTriggerRadio() {
		if (triggerRadio == null) {
			triggerRadio = new JRadioButton("Event Trigger:");
			// Clearing the field here does not select mail again, because onMailFieldUpdate
			// ignores changes while the field lacks focus.
			triggerRadio.addItemListener(ItemListenerAdapter.selected((e) -> {
				getMailField().setText("");
			}));
		}
		return triggerRadio;
	}

	private ButtonGroup getRadioGroup() {
		if (radioGroup == null) {
			radioGroup = new ButtonGroup();
			radioGroup.add(getMailRadio());
			radioGroup.add(getTriggerRadio());
		}
		return radioGroup;
	}

	private JTextField getMailField() {
		if (mailField == null) {
			mailField = new JTextField();
			mailField.setToolTipText("Separate multiple e-mails with comma");
			mailField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					onMailFieldUpdate();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					onMailFieldUpdate();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					onMailFieldUpdate();
				}
			});
		}
		return mailField;
	}

	private void onMailFieldUpdate() {
		// Only typing counts; without this check, the setText calls from displayEmail or from the
		// trigger radio would select mail again and reset the trigger combo.
		if (!mailField.isFocusOwner()) {
			return;
		}
		// the user is typing into the mail field, so switch to the mail option
		getMailRadio().setSelected(true);
		if (getTriggerCombo().getItemCount() > 0) {
			getTriggerCombo().setSelectedIndex(0);
		}
	}

	private JComboBox<String> getTriggerCombo() {
		if (triggerCombo == null) {
			triggerCombo = new JComboBox<String>();
			triggerCombo.addItemListener(ItemListenerAdapter.selected((e) -> {
				// The focus check keeps the setSelectedItem calls in displayEventTrigger and
				// displayEventTriggers from clearing the mail field.
				if (triggerCombo.isFocusOwner()) {
					getTriggerRadio().setSelected(true);
					getMailField().setText("");
				}
			}));
		}
		return triggerCombo;
	}

	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton("Add");
			Utilities.setFixedSize(addButton, BUTTON_PREF_DIM);
			// No item exists yet; Ok builds it from the fields, and Cancel drops the input.
			addButton.addActionListener((e) -> {
				setActionItemEditingEnabled(true); // enable the action item entry fields
				getAddDeletePanel().setVisible(false); // make add/delete invisible ...
				getOkCancelPanel().setVisible(true); // ... and ok/cancel visible
			});
		}
		return addButton;
	}

	private JButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new JButton("Delete");
			Utilities.setFixedSize(deleteButton, BUTTON_PREF_DIM);
			deleteButton.addActionListener((e) -> {
				// After removal the list is rebuilt, re-sorted, and the first remaining item is
				// selected.
				ActionItem value = getActionItemsList().getSelectedValue();
				displayedAlarmRecord.removeActionItem(value); // delete from the record
				displayActionItems(displayedAlarmRecord); // update the interface
			});
		}
		return deleteButton;
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton("Ok");
			Utilities.setFixedSize(okButton, BUTTON_PREF_DIM);
			okButton.addActionListener((e) -> {
				// The item goes into the record first; displayActionItems then selects index 0,
				// which refills the fields from the first sorted item.
				addActionItem(); // adds entries to the displayedAlarmRecord
				displayActionItems(displayedAlarmRecord); // update the interface
				setActionItemEditingEnabled(false); // disable editing fields
				getOkCancelPanel().setVisible(false); // change between add/delete and ok/cancel
				getAddDeletePanel().setVisible(true);
			});
		}
		return okButton;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			Utilities.setFixedSize(cancelButton, BUTTON_PREF_DIM);
			cancelButton.addActionListener((e) -> {
				// Refilling from the selected item (or clearing the fields when there is none)
				// throws away whatever was typed since Add.
				ActionItem i = getActionItemsList().getSelectedValue(); // reset the currently selected action item for
																		// cancel
				panelActionItemUpdate(i);
				setActionItemEditingEnabled(false);
				getOkCancelPanel().setVisible(false);
				getAddDeletePanel().setVisible(true);
			});
		}
		return cancelButton;
	}

	private JPanel getAddDeletePanel() {
		if (addDeletePanel == null) {
			addDeletePanel = new JPanel(new GridBagLayout());
			addDeletePanel.add(getAddButton(), Utilities.gbc(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, 2));
			addDeletePanel.add(getDeleteButton(), Utilities.gbc(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, 2));
		}
		return addDeletePanel;
	}

	private JPanel getOkCancelPanel() {
		if (okCancelPanel == null) {
			okCancelPanel = new JPanel(new GridBagLayout());
			okCancelPanel.add(getOkButton(), Utilities.gbc(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, 2));
			okCancelPanel.add(getCancelButton(), Utilities.gbc(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, 2));
			okCancelPanel.setVisible(false); // initial invisible
		}
		return okCancelPanel;
	}

	private JLabel getActionItemsLabel() {
		if (actionItemsLabel == null) {
			actionItemsLabel = new JLabel("Current Action Items");
		}
		return actionItemsLabel;
	}

	// builds up the actionItems List and register selection listener
	private JList<ActionItem> getActionItemsList() {
		if (actionItemsList == null) {
			actionItemsList = new JList<ActionItem>(getActionItemsModel());
			actionItemsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			actionItemsList.setLayoutOrientation(JList.VERTICAL);
			// Shows each item's toString text, in red when its changed flag is set; the setters
			// set that flag, so every item that Ok builds shows red.
			actionItemsList.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = -8068418873727136744L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					ActionItem i = (ActionItem) value;
					Component c = super.getListCellRendererComponent(list, i.toString(), index, isSelected, cellHasFocus);
					if (i.isChanged()) {
						c.setForeground(Color.RED);
					} else {
						c.setForeground(Color.BLACK);
					}
					return c;
				}
			});
			// Every selection change refills the entry fields from the selected item, or resets
			// them when the value is null.
			actionItemsList.addListSelectionListener(ListSelectionAdapter
					.nonAdjusting((e) -> panelActionItemUpdate(((JList<ActionItem>) e.getSource()).getSelectedValue())));
		}
		return actionItemsList;
	}

	private DefaultListModel<ActionItem> getActionItemsModel() {
		if (actionItemsModel == null) {
			actionItemsModel = new DefaultListModel<>();
		}
		return actionItemsModel;
	}

	private JScrollPane getActionItemsScroll() {
		if (actionItemsScrollPane == null) {
			actionItemsScrollPane = new JScrollPane(getActionItemsList());
		}
		return actionItemsScrollPane;
	}

	/**
	 * Merge example: items A and B with equal fields except e-mails "a@x" and "b@y, c@z", plus
	 * trigger item C with no e-mail, give the keys A to ["a@x","b@y","c@z"] and C to [""]. A's
	 * e-mail becomes "a@x,b@y,c@z", B is dropped, and the result keeps first-seen order, A then C.
	 */
	public void panelAlarmRecordUpdate(AlarmRecord record) { // fills the Panel (and the displayed AlarmRecord) with the
																// values from the selected alarm record
		if (record == null) {
			clearPanel();
			return;
		}
		
		displayedAlarmRecord = record.clone();

		ActionItem[] items = displayedAlarmRecord.getActionItems();
		Map<ActionItemWrapper, List<String>> map = new LinkedHashMap<>();
		
		// 1. find all ActionItems that are essentially the same
		for (ActionItem ai : items) {
			ActionItemWrapper w = new ActionItemWrapper(ai);
			// The key stays the first wrapper put for it, so the first equal item in the array is
			// the one kept.
			List<String> list = map.get(w);
			if (list == null) {
				list = new ArrayList<>();
				map.put(w, list);
			}
			String email = ai.getEmail();
			if (email.isEmpty()) {
				// An empty e-mail is kept as a single "" entry, so a lone event item joins back to
				// "".
				list.add(ai.getEmail());
			}
			else {
				// split the email list into the single entries, remove spaces and add them
				final String[] em = email.split("\\,");
				// The split pattern matches a plain comma; trimming turns "b@y, c@z" into "b@y"
				// and "c@z".
				Utilities.stream(em).map(e->e.trim()).forEach(list::add);
			}
		}
		
		// 2. assign distinct email addresses to the ActionItem
		map.forEach((k, e)-> k.item.setEmail(e.stream().map(c->c.trim()).collect(Collectors.joining(","))));
		
		// 3. create the new array consisting of the distinct elements
		items = map.entrySet().stream().map(e -> e.getKey().item).toArray(ActionItem[]::new);
		// The merged array replaces the clone's items, so the list and the Delete button work on
		// merged items.
		displayedAlarmRecord.setActionItems(items);
		displayActionItems(displayedAlarmRecord);
	}

	private void displayActionItems(AlarmRecord record) {
		getActionItemsModel().clear(); // delete previous entries from the action item list

		// fill the alarm list (ordered by the alarm code)
		ActionItem[] items = record.getActionItems();
		// Orders by alarm code, then by server; for example codes 3 and 5 give -2, so the code 3
		// item comes first. Every item needs a non-null alarm definition and server, or the
		// comparison throws.
		Arrays.sort(items, (o1, o2) -> {
			int code = o1.getAlarmDefinition().getCode() - o2.getAlarmDefinition().getCode();
			if (code == 0) {
				// if the alarm code is equal, sort according to server
				return o1.getServer().compareTo(o2.getServer());
			}
			return code;
		});

		for (ActionItem i : items) { // add all actionItems that are in that alarm record
			getActionItemsModel().addElement(i);
		}

		if (items.length > 0) {
			// Selecting index 0 fires the list's selection listener, which fills the entry fields
			// from that item.
			getActionItemsList().setSelectedIndex(0); // displays the first entry in the right side of the edit area
		} else {
			getActionItemsList().setSelectedIndex(-1);
		}
	}
	
	/**
	 * E-mail comes before the trigger: selecting the mail radio can reset the trigger combo
	 * through its listener, and displayEventTrigger then sets the item's own trigger.
	 */
	private void panelActionItemUpdate(ActionItem item) {
		displayEmail(item);
		displayEventTrigger(item);
		displayAlarmCode(item);
	}

	private void displayEmail(ActionItem item) {
		if (item == null) {
			getMailField().setText("");
		} else {
			getMailField().setText(item.getEmail());

			// An item with an e-mail selects the mail radio; one with neither an e-mail nor a
			// trigger leaves the radios as they were.
			if (!item.getEmail().isEmpty()) // if we got an email address, set email to be selected
			{
				getMailRadio().setSelected(true);
				getTriggerRadio().setSelected(false);
			}
		}
	}

	private void displayEventTrigger(ActionItem item) {
		if (item == null){
			if (getTriggerCombo().getItemCount() > 0)
			{
				getTriggerCombo().setSelectedIndex(0);
			}
		} else {
			// The combo is not editable, so a context that is not in its list leaves the selection
			// unchanged; an empty context matches the leading blank entry.
			getTriggerCombo().setSelectedItem(item.getArchiveContext());

			if (!item.getArchiveContext().isEmpty()) // if we got an event, then select the radio button
			{
				getMailRadio().setSelected(false);
				getTriggerRadio().setSelected(true);
			}
		}
	}

	private void displayAlarmCode(ActionItem item) {
		if (item == null) {
			// Selects the last entry, the blank definition added by displayAlarmDefinitions; with
			// an empty combo this gives index -1, meaning no selection.
			getTargetAlarmCodeCombo().setSelectedIndex(getTargetAlarmCodeCombo().getItemCount() - 1);
		} else {
			// Works only when the item's definition equals one of the combo's entries; otherwise
			// the selection does not change.
			getTargetAlarmCodeCombo().setSelectedItem(item.getAlarmDefinition());
		}
	}

	private void displayEventTriggers(String[] archiveContexts) { // fills the selectable event trigger contexts
		getTriggerCombo().removeAllItems();

		if (archiveContexts == null || archiveContexts.length == 0) {
			return;
		}

		// The blank first entry stands for "no trigger" and is what index 0 selects elsewhere.
		getTriggerCombo().addItem("");
		for (String s : archiveContexts) {
			getTriggerCombo().addItem(s);
		}
	}

	// displays all strings that make up the alarm code selector. Used after the
	// alarm code table has been completely read in
	private void displayAlarmDefinitions(AlarmDefinition[] definitions) {
		getTargetAlarmCodeCombo().removeAllItems();

		if (definitions == null || definitions.length == 0) {
			return;
		}

		for (AlarmDefinition d : definitions) {
			getTargetAlarmCodeCombo().addItem(d);
		}
		
		// A blank definition is appended last as the choice for "no alarm code", which
		// displayAlarmCode(null) selects.
		getTargetAlarmCodeCombo().addItem(new AlarmDefinition());
		
		// after filling the new combobox, we have to select the current actionitem code again
		displayAlarmCode(getActionItemsList().getSelectedValue());
	}

	private void panelRecordEditModeUpdate(AlarmDatabaseManagerEngine.RecordEditMode mode) {
		// Only ADD and EDIT enable the panel; any other mode, null included, disables it.
		setEnabled(mode == AlarmDatabaseManagerEngine.RecordEditMode.ADD
				|| mode == AlarmDatabaseManagerEngine.RecordEditMode.EDIT);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Enabling unlocks only Add, Delete and the list; the entry fields stay locked until Add
		// is pressed.
		getAddButton().setEnabled(enabled);
		getDeleteButton().setEnabled(enabled);
		actionItemsLabel.setEnabled(enabled);
		getActionItemsList().setEnabled(enabled);
		
		if (!enabled) {
			// we also have to reset add/delete or ok/cancel panel and the editor panel
			// for the new type of AlarmRecord entry
			getAddDeletePanel().setVisible(true);
			getOkCancelPanel().setVisible(false);
			setActionItemEditingEnabled(enabled);
		}
	}
	
	private void setActionItemEditingEnabled(boolean enabled) {
		targetAlarmCodeLabel.setEnabled(enabled);
		getTargetAlarmCodeCombo().setEnabled(enabled);
		getMailRadio().setEnabled(enabled);
		getMailField().setEnabled(enabled);
		getTriggerRadio().setEnabled(enabled);
		getTriggerCombo().setEnabled(enabled);
	}

	public void clearPanel() {
		// Clearing the model also clears the list selection; the old record copy is dropped for an
		// empty one.
		displayedAlarmRecord = new AlarmRecord();
		getActionItemsModel().clear();
	}

	/**
	 * Returns a clone of the local record in which each merged item is split again: "a@x,b@y"
	 * becomes two clones of the item holding "a@x" and "b@y". Items with no comma or with an empty
	 * e-mail are passed through as they are. The parts are not trimmed here; addActionItem removes
	 * spaces and the merge joins with "," alone.
	 */
	public AlarmRecord getCurrentlyDisplayedAlarmRecord() {
		AlarmRecord record = displayedAlarmRecord.clone();
		ActionItem[] items = record.getActionItems();
		List<ActionItem> newItems = new ArrayList<>(items.length);
		for (ActionItem ai : items) {
			String email = ai.getEmail();
			if (!email.isEmpty() && email.indexOf(',') >= 0) {
				final String[] emails = email.split("\\,");
				for (String m : emails) {
					ActionItem newItem = ai.clone();
					// setEmail marks each split clone as changed.
					newItem.setEmail(m);
					newItems.add(newItem);
				}
			}
			else {
				// no , in e-mail field, this is already a distinct entry
				newItems.add(ai);
			}
		}
		
		record.setActionItems(newItems.toArray(new ActionItem[newItems.size()]));
		
		return record;
	}
	
	private void addActionItem() {
		ActionItem item = new ActionItem();
		if (getMailRadio().isSelected()) {
			// Spaces are removed anywhere, so " a@x, b@y " is stored as "a@x,b@y", the same form
			// the merge step produces.
			item.setEmail(getMailField().getText().trim().replace(" ", ""));
			item.setContext("DEFAULT");
			item.setActionSignal("");
			item.setActionSignalFormat(0);
			item.setArchiveContext("");
			item.setProperty("");
			item.setServer("");
		}
		else {
			item.setEmail("");
			// An event item takes the record's own context and the fixed server and property
			// values; when no trigger is selected, its archive context becomes "".
			item.setContext(displayedAlarmRecord.getContext());
			item.setActionSignal("1"); // default action signal value
			item.setActionSignalFormat(3);
			item.setArchiveContext(Objects.toString(getTriggerCombo().getSelectedItem(), ""));
			item.setProperty("TRIGGER");
			item.setServer("EVENTSTORE");
		}
		// May be the blank definition appended last in the combo, or null when the combo is empty.
		item.setAlarmDefinition((AlarmDefinition)getTargetAlarmCodeCombo().getSelectedItem());
		displayedAlarmRecord.addActionItem(item);
	}
}
