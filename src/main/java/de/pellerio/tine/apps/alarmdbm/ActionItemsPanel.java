/*
 * Shows and edits the action items of the alarm record that the engine currently has selected. The
 * engine pushes changes to five named properties through listeners registered at construction.
 * Those changes replace the working record, refill the combo choices, or enable the panel. A new
 * record is cloned, and items that differ only in e-mail are merged into one entry with a
 * comma-separated address list. The merged items are sorted and listed, and selecting an entry
 * copies its values into the editor fields. Add or Edit swaps the buttons for Ok/Cancel and
 * enables the editor. Ok builds an item from the chosen radio and writes it into the working copy.
 * getCurrentlyDisplayedAlarmRecord splits merged addresses back into one item per e-mail.
 */
package de.pellerio.tine.apps.alarmdbm;

import static de.pellerio.tine.apps.common.ListSelectionAdapter.nonAdjusting;
import static de.pellerio.tine.apps.common.function.ItemListenerAdapter.selected;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.util.Utilities.stream;
import static java.util.stream.Collectors.joining;

import de.pellerio.tine.apps.alarmdbm.AlarmDatabaseManagerEngine.RecordEditMode;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class ActionItemsPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Key for merging action items in panelAlarmRecordUpdate. Two wrappers are equal when signal,
	 * signal format, alarm definition, device, context, property, server and action filter all
	 * match. E-mail is not part of the key, so items that differ only there fall into one group.
	 */
	private static class ActionItemWrapper {
		
		/**
		 * The item kept for its group: panelAlarmRecordUpdate stores only the first wrapper of
		 * each group as a map key, so the first item seen survives and later look-alikes are
		 * dropped.
		 */
		final ActionItem item;
		
		public ActionItemWrapper(ActionItem item) {
			this.item = item;
		}
		
		@Override
		public int hashCode() {
			// Hashes exactly the eight fields compared in equals, which keeps the hash/equals
			// contract; a field added to one method must be added to the other.
			return Objects.hash(item.getActionSignal(), item.getActionSignalFormat(), item.getAlarmDefinition(), item.getDevice(), item.getContext(), item.getProperty(), item.getServer(), item.getActionFilter());
		}
		
		@Override
		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			}
			if(obj == null) {
				return false;
			}
			if(!(obj instanceof ActionItemWrapper)) {
				return false;
			}
			ActionItemWrapper other = (ActionItemWrapper)obj;
			// Objects.equals treats two null fields as equal, so items whose optional fields are
			// unset still group together.
			return Objects.equals(item.getActionSignal(), other.item.getActionSignal()) 
                    && Objects.equals(item.getActionSignalFormat(), other.item.getActionSignalFormat())
			        && Objects.equals(item.getAlarmDefinition(), other.item.getAlarmDefinition())
					&& Objects.equals(item.getDevice(), other.item.getDevice())
					&& Objects.equals(item.getContext(), other.item.getContext())
					&& Objects.equals(item.getProperty(), other.item.getProperty())
					&& Objects.equals(item.getServer(), other.item.getServer())
					&& Objects.equals(item.getActionFilter(), other.item.getActionFilter());
		}
		
	}
	
	/**
	 * Utility button size
	 */
	private static final Dimension BUTTON_PREF_DIM = new Dimension(80, 20);
	/**
	 * A reference to the main application engine
	 */
	private AlarmDatabaseManagerEngine engine;
	/**
	 * Components
	 */

	private JLabel targetAlarmCodeLabel;
	private JComboBox<AlarmDefinition> alarmCodeCombo;
	private JLabel targetAlarmFilterLabel;
	private JTextField alarmFilterText;
	
	private JRadioButton mailRadio;
	private JRadioButton triggerRadio;
	private JRadioButton annotateRadio;
	private JRadioButton logbookRadio;
	private JTextField mailField;
	private JComboBox<String> triggerCombo;
	private JComboBox<String> annotateCombo;
	private JComboBox<String> logbookCombo;

	private JPanel addDeletePanel;
	private JButton addButton;
	private JButton editButton;
	private JButton deleteButton;
	
	private JPanel okCancelPanel;
	private JButton okButton;
	private JButton cancelButton;
	
	private JLabel actionItemsLabel;
	private JList<ActionItem> actionItemsList;
	private DefaultListModel<ActionItem> actionItemsModel;
	private JScrollPane actionItemsScrollPane;
		
	/**
	 *  holds the currently displayed AlarmRecord
	 */
	private AlarmRecord displayedAlarmRecord;
	
	/**
	 * Read by addActionItem through the Ok button: true means the selected item is modified in
	 * place, false means a fresh ActionItem is created. Only Edit sets it to true; Add, Delete and
	 * Ok reset it.
	 */
	private boolean isEditing = false;
	
	/**
	 * Last value passed to panelActionItemUpdate; it is null when the list has no selection, in
	 * which case Edit behaves like Add.
	 */
	private ActionItem selectedItem;
	
	
	public ActionItemsPanel(AlarmDatabaseManagerEngine engine) {
		
		this.engine = engine;
		// The engine must already be set, because initialize registers the property listeners on
		// it.
		this.initialize();
		
	}
	
	
	private void initialize(){

		// The four action-kind radios are handed to AdvancedButtonGroup together; addActionItem
		// later decides the item type by checking them in order mail, trigger, annotate, logbook.
		AdvancedButtonGroup.of(new AbstractButton[]{getMailRadio(), getTriggerRadio(), getAnnotateRadio(), getLogbookRadio()});
		
		setBorder(new TitledBorder("Action Items"));
		
		JPanel top = new JPanel(new GridBagLayout());
		targetAlarmCodeLabel = new JLabel("Target Alarm Code:");
		// Row 0 of this grid holds the target code and filter, and row 1 holds the four
		// radio/field pairs; both rows share the same column indices.
		top.add(targetAlarmCodeLabel, Utilities.gbc(0, 0, 2, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, 2));
		top.add(getTargetAlarmCodeCombo(), Utilities.gbc(2, 0, 7, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
		targetAlarmFilterLabel = new JLabel("Target Filter:");
		top.add(targetAlarmFilterLabel, Utilities.gbc(9, 0, 2, 1, .5, 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		top.add(getAlarmTargetAlarmFilter(), Utilities.gbc(11, 0, 4, 1, 1, 0., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 2));
		top.add(getMailRadio(), Utilities.gbc(0, 1, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, 2));
		top.add(getMailField(), Utilities.gbc(1, 1, 3, 1, .5, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
		top.add(getTriggerRadio(), Utilities.gbc(4, 1, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		top.add(getTriggerCombo(), Utilities.gbc(6, 1, 3, 1, .5, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
		top.add(getAnnotateRadio(), Utilities.gbc(10, 1, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		top.add(getAnnotateCombo(), Utilities.gbc(11, 1, 2, 1, 1, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
		top.add(getLogbookRadio(), Utilities.gbc(13, 1, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		top.add(getLogbookCombo(), Utilities.gbc(14, 1, 1, 1, .5, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
		
		setLayout(new GridBagLayout());
		add(top, Utilities.gbc(0, 0, 2, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		add(getActionItemsLabel(), Utilities.gbc(0, 1, 1, 1, .5, 0., GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, 2));
		// The Add/Edit/Delete panel and the Ok/Cancel panel occupy the same cell (1,1). Only one
		// is visible at a time, because the Ok/Cancel panel starts hidden and each button handler
		// toggles both panels.
		add(getAddDeletePanel(), Utilities.gbc(1, 1, 1, 1, .5, 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		add(getOkCancelPanel(), Utilities.gbc(1, 1, 1, 1, .5, 0., GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
		add(getActionItemsScroll(), Utilities.gbc(0, 2, 2, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));

		// An empty record exists from the start, so Delete or Ok before any record is selected
		// still have a non-null target.
		this.displayedAlarmRecord = new AlarmRecord();

		initPropertyChangeListener();
		// The overridden setEnabled disables the list, the buttons and all editor fields. The
		// panel stays in that state until recordEditMode reports ADD or EDIT.
		setEnabled(false);

	}


	private void initPropertyChangeListener() {
		// Each engine property is routed through the p adapter to the handler below that consumes
		// its value.
		engine.addPropertyChangeListener("selectedAlarmRecord", p(this::panelAlarmRecordUpdate));
		engine.addPropertyChangeListener("archiveContexts", p(this::displayEventTriggers));
		engine.addPropertyChangeListener("alarmDefinitions", p(this::displayAlarmDefinitions));
		engine.addPropertyChangeListener("recordEditMode", p(this::panelRecordEditModeUpdate));
		engine.addPropertyChangeListener("annotateProperties", p(this::displayProperties));
	}
	
	private JComboBox<AlarmDefinition> getTargetAlarmCodeCombo() {
		if(alarmCodeCombo == null) {
			alarmCodeCombo = new JComboBox<AlarmDefinition>();
			alarmCodeCombo.setToolTipText("Select the targeted alarm to apply an action item.");
		}
		return alarmCodeCombo;
	}

	private JTextField getAlarmTargetAlarmFilter() {
		if(alarmFilterText == null) {
			alarmFilterText = new JTextField();
			alarmFilterText.setPreferredSize(new Dimension(200, 20));
			alarmFilterText.setText("");
			String cmpr = "<b>comparator</b>";
			String ttt = "<html>Initiate action item only if the given filter is valid.";
			ttt += "<br>" + "  Filter should be entered as /<em>context</em>/<em>server</em>/<em>device</em>[<em>property</em>]";
			ttt += cmpr + "<em>value</em>";
			ttt += "<br>" + "  where " + cmpr + " is one of =,!=,&gt,&lt,&gt=,&lt=";
			ttt += "<br>" + "  and <em>value</em> can be ADDed or ORed with && or || with other comparators and values</html>";
			alarmFilterText.setToolTipText(ttt);
		}
		return alarmFilterText;
	}

	private JRadioButton getMailRadio() {
		if(mailRadio == null) {
			mailRadio = new JRadioButton("Mail To:");
			// Choosing e-mail resets the other three combos to index 0. That index is the blank
			// entry whenever the combos were filled by displayEventTriggers, displayProperties or
			// getLogbookCombo, which all insert "" first. The item-count guards skip combos that
			// are still empty.
			mailRadio.addItemListener(selected(e->{
				if(getTriggerCombo().getItemCount() != 0) {
					getTriggerCombo().setSelectedIndex(0);
				}
				if(getAnnotateCombo().getItemCount() > 0) {
					getAnnotateCombo().setSelectedIndex(0);
				}
				if(getLogbookCombo().getItemCount() > 0) {
					getLogbookCombo().setSelectedIndex(0);
				}
			}));
			mailRadio.setToolTipText("Send email notification when this alarm appears.");
		}
		return mailRadio;
	}

	private JRadioButton getTriggerRadio() {
		if(triggerRadio == null) {
			triggerRadio = new JRadioButton("Event Trigger:");
			// Selecting any non-mail action empties the address field, so addActionItem never sees
			// a leftover e-mail for that item.
			triggerRadio.addItemListener(selected(e->getMailField().setText("")));
			triggerRadio.setToolTipText("Trigger the selected event when this alarm appears.");
		}
		return triggerRadio;
	}

	private JRadioButton getAnnotateRadio() {
		if(annotateRadio == null) {
			annotateRadio = new JRadioButton("Annotate:");
			annotateRadio.addItemListener(selected(e->getMailField().setText("")));
			annotateRadio.setToolTipText("Annotate the trend archive of the selected keyword with the alarm message.");
		}
		return annotateRadio;
	}

	private JRadioButton getLogbookRadio() {
		if(logbookRadio == null) {
			logbookRadio = new JRadioButton("Logbook:");
			logbookRadio.addItemListener(selected(e->getMailField().setText("")));
			logbookRadio.setToolTipText("Send annotated alarm message to the selected logbook.");
		}
		return logbookRadio;
	}

	private JTextField getMailField() {
		if(mailField == null) {
			mailField = new JTextField();
			mailField.setToolTipText("Separate multiple e-mails with comma");
			Utilities.setFixedSize(mailField, new Dimension(30, 21));
			// The field cannot take keyboard focus; addresses are changed only through the popup
			// opened on a mouse press.
			mailField.setFocusable(false);
			// addresses are edited one per line in a popup text area
			mailField.addMouseListener(new MouseAdapter() {
				
				// The popup, its text area and the text shown when editing began are created once
				// and reused on every later click.
				private JDialog dialog;
				private JTextArea area;
				private String beforeEditingContent;
				
				@Override
				public void mousePressed(MouseEvent e) {
					// The check keeps the popup closed while the editor is disabled.
					if(!mailField.isEnabled()) {
						return;
					}
					getDialog().setVisible(true);
				}
				
				private JDialog getDialog() {
					if(dialog == null) {
						dialog = new JDialog();
						dialog.setAlwaysOnTop(true);
						dialog.setUndecorated(true);
						dialog.setLocation(mailField.getLocationOnScreen());
						dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
						dialog.setSize(200, 150);
						area = new JTextArea();
						area.addKeyListener(new KeyAdapter() {
							@Override
							public void keyPressed(KeyEvent e) {
								// Tab, losing focus and the dialog being deactivated all lead to
								// finishEditing, so any way of leaving the popup commits the text.
								if(e.getKeyCode() == KeyEvent.VK_TAB) {
									finishEditing();
								}
							}
						});
						area.addFocusListener(new FocusAdapter() {
							@Override
							public void focusLost(FocusEvent e) {
								finishEditing();
							}
						});
						area.setLineWrap(false);
						JScrollPane pane = new JScrollPane(area);
						JPanel contentPane = new JPanel(new GridBagLayout());
						contentPane.add(pane, Utilities.gbc(0, 0, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0));
						dialog.setContentPane(contentPane);
						dialog.addWindowListener(new WindowAdapter() {
							@Override
							public void windowDeactivated(WindowEvent e) {
								finishEditing();
							}
						});
					}
					// Commas and semicolons become line breaks, so "a@x;b@y" opens as two lines.
					// The converted text is kept to tell later whether the user changed anything.
					beforeEditingContent = mailField.getText().replaceAll("[;,]", "\n");
					area.setText(beforeEditingContent);
					return dialog;
				}
				
				private void finishEditing() {
					dialog.dispose();
					String newText = area.getText();
					// Only a changed text is written back. Each line is trimmed and blank lines
					// are dropped before joining with commas, so " a@x \n\nb@y" becomes "a@x,b@y".
					if(!newText.equals(beforeEditingContent)) {
						String[] text = newText.split("\n");
						for(int i = 0; i<text.length; i++) {
							text[i] = text[i].trim();
						}
						newText = stream(text).filter(s -> !s.isEmpty()).collect(joining(","));
						mailField.setText(newText);
						onMailFieldUpdate();
					}
					// Focus moves to Ok, which is showing whenever the field is enabled, because
					// the editor is enabled only together with the Ok/Cancel panel.
					okButton.requestFocus();
				}
				
				private void onMailFieldUpdate() {
					// Editing addresses switches the action kind to e-mail and resets the other
					// combos to their first entry, matching what the mail radio listener does.
					getMailRadio().setSelected(true);
					if(getTriggerCombo().getItemCount() > 0) {
						getTriggerCombo().setSelectedIndex(0);
					}
					if(getAnnotateCombo().getItemCount() > 0) {
						getAnnotateCombo().setSelectedIndex(0);
					}
					if(getLogbookCombo().getItemCount() > 0) {
						getLogbookCombo().setSelectedIndex(0);
					}
				}
				
			});
		}
		return mailField;
	}

	private JComboBox<String> getTriggerCombo() {
		if(triggerCombo == null) {
			triggerCombo = new JComboBox<String>();
			triggerCombo.addItemListener(selected(e->{
				// The focus test separates user choices from programmatic ones. When
				// displayEventTrigger calls setSelectedItem, the combo usually lacks focus, so the
				// radio and e-mail stay untouched.
				if(triggerCombo.isFocusOwner()) {
					getTriggerRadio().setSelected(true);
					getMailField().setText("");
				}
			}));
			Utilities.setFixedSize(triggerCombo, new Dimension(30, 21));
			triggerCombo.setToolTipText("Select the target event trigger.");
		}
		return triggerCombo;
	}

	private JComboBox<String> getAnnotateCombo() {
		if(annotateCombo == null) {
			annotateCombo = new JComboBox<String>();
			annotateCombo.addItemListener(selected(e->{
				if(annotateCombo.isFocusOwner()) {
					getAnnotateRadio().setSelected(true);
					getMailField().setText("");
				}
			}));
			Utilities.setFixedSize(annotateCombo, new Dimension(25, 21));
			annotateCombo.setToolTipText("Select the target archive keyword.");
		}
		return annotateCombo;
	}

	private JComboBox<String> getLogbookCombo() {
		if(logbookCombo == null) {
			logbookCombo = new JComboBox<String>();
            // Logbook names are read once from TQuery when the combo is first built. A blank entry
            // at index 0 serves as the reset value used by the mail radio and displayLogbook.
            String[] logbooks = TQuery.getDeviceNames("SITE", "Logbook.Proxy");
            logbookCombo.addItem("");
            for(String s : logbooks) {
                logbookCombo.addItem(s);
            }
            // Like the trigger combo, only a user selection made while this combo has focus
            // switches to the logbook action.
            logbookCombo.addItemListener(selected(e->{
                if(logbookCombo.isFocusOwner()) {
                    getLogbookRadio().setSelected(true);
                    getMailField().setText("");
                }
            }));
			Utilities.setFixedSize(logbookCombo, new Dimension(20, 21));
			logbookCombo.setToolTipText("Select the target logbook.");
		}
		return logbookCombo;
	}


	private JButton getAddButton() {
		if(addButton == null) {
			addButton = new JButton("Add");
			Utilities.setFixedSize(addButton, BUTTON_PREF_DIM);
			addButton.addActionListener(e->{
				// The editor keeps the values of the currently selected item, so a new item starts
				// as a copy of those fields until the user changes them.
				isEditing = false;
				setActionItemEditingEnabled(true);
				getAddDeletePanel().setVisible(false);
				getOkCancelPanel().setVisible(true);
			});
		}
		return addButton;
	}

	private JButton getEditButton() {
		if(editButton == null) {
			editButton = new JButton("Edit");
			Utilities.setFixedSize(editButton, BUTTON_PREF_DIM);
			editButton.addActionListener(e->{
				// Ok will then overwrite selectedItem rather than create a new item.
				isEditing = true;
				setActionItemEditingEnabled(true);
				getAddDeletePanel().setVisible(false);
				getOkCancelPanel().setVisible(true);
				
			});
		}
		return editButton;
	}

	private JButton getDeleteButton() {
		if(deleteButton == null) {
			deleteButton = new JButton("Delete");
			Utilities.setFixedSize(deleteButton, BUTTON_PREF_DIM);
			deleteButton.addActionListener(e->{
				isEditing = false;
				// The item is removed from the working copy only; the engine's record is untouched
				// until getCurrentlyDisplayedAlarmRecord is read. Redisplaying re-sorts the list
				// and selects the first remaining entry.
				ActionItem value = getActionItemsList().getSelectedValue();
				displayedAlarmRecord.removeActionItem(value);
				displayActionItems(displayedAlarmRecord);
			});
		}
		return deleteButton;
	}

	private JButton getOkButton() {
		if(okButton == null) {
			okButton = new JButton("Ok");
			Utilities.setFixedSize(okButton, BUTTON_PREF_DIM);
			okButton.addActionListener(e->{
				// addActionItem must run before isEditing is reset, since it reads the flag. The
				// redisplay then selects index 0, which refills the editor from the first item.
				addActionItem(isEditing);
				isEditing = false;
				displayActionItems(displayedAlarmRecord);
				setActionItemEditingEnabled(false);
				getOkCancelPanel().setVisible(false);
				getAddDeletePanel().setVisible(true);
			});
		}
		return okButton;
	}

	private JButton getCancelButton() {
		if(cancelButton == null) {
			cancelButton = new JButton("Cancel");
			Utilities.setFixedSize(cancelButton, BUTTON_PREF_DIM);
			cancelButton.addActionListener(e->{
				// Discards unsaved field changes by reloading the fields from the current list
				// selection; nothing had been written to the record yet.
				ActionItem i = getActionItemsList().getSelectedValue();
				panelActionItemUpdate(i);
				setActionItemEditingEnabled(false);
				getOkCancelPanel().setVisible(false);
				getAddDeletePanel().setVisible(true);
			});
		}
		return cancelButton;
	}

	private JPanel getAddDeletePanel() {
		if(addDeletePanel == null) {
			addDeletePanel = new JPanel(new GridBagLayout());
			addDeletePanel.add(getEditButton(), Utilities.gbc(0, 0, 1, 1, .5, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
			addDeletePanel.add(getAddButton(), Utilities.gbc(1, 0, 1, 1, .5, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
			addDeletePanel.add(getDeleteButton(), Utilities.gbc(2, 0, 1, 1, .5, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
		}
		return addDeletePanel;
	}

	private JPanel getOkCancelPanel() {
		if(okCancelPanel == null) {
			okCancelPanel = new JPanel(new GridBagLayout());
			okCancelPanel.add(getOkButton(), Utilities.gbc(0, 0, 1, 1, .5, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
			okCancelPanel.add(getCancelButton(), Utilities.gbc(1, 0, 1, 1, .5, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
			// Hidden at creation; Add or Edit shows it and Ok, Cancel or setEnabled(false) hide it
			// again.
			okCancelPanel.setVisible(false);
		}
		return okCancelPanel;
	}
	
	private JLabel getActionItemsLabel() {
		if(actionItemsLabel == null) {
			actionItemsLabel = new JLabel("Current Action Items");
		}
		return actionItemsLabel;
	}

	private JList<ActionItem> getActionItemsList() {
		if(actionItemsList == null) {
			actionItemsList = new JList<ActionItem>(getActionItemsModel());
			// Single selection matches the editor, which holds exactly one selectedItem at a time.
			actionItemsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			actionItemsList.setLayoutOrientation(JList.VERTICAL);
			// modified action items are shown in red
			actionItemsList.setCellRenderer(new DefaultListCellRenderer() {
				
				private static final long serialVersionUID = -8068418873727136744L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, 
						                                      Object value, 
						                                      int index,
						                                      boolean isSelected, 
						                                      boolean cellHasFocus) {
					// The model only ever holds ActionItem values, so the cast holds. The item's
					// toString is what the default renderer draws.
					ActionItem i = (ActionItem)value;
					Component c = super.getListCellRendererComponent(list, i.toString(), index, isSelected, cellHasFocus);
					// Items that report isChanged are drawn in red; all others are drawn in black.
					if(i.isChanged()) {
						c.setForeground(Color.RED);
					} else {
						c.setForeground(Color.BLACK);
					}
					return c;
				}
				
			});
			// Each settled selection change feeds the newly selected item, or null, into
			// panelActionItemUpdate.
			actionItemsList.addListSelectionListener(nonAdjusting(
					e->panelActionItemUpdate(((JList<ActionItem>)e.getSource()).getSelectedValue())));
		}
		return actionItemsList;
	}
	
	private DefaultListModel<ActionItem> getActionItemsModel() {
		if(actionItemsModel == null) {
			actionItemsModel = new DefaultListModel<ActionItem>();
		}
		return actionItemsModel;
	}

	private JScrollPane getActionItemsScroll() {
		if(actionItemsScrollPane == null) {
			actionItemsScrollPane = new JScrollPane(getActionItemsList());
		}
		return actionItemsScrollPane;
	}
	
	/**
	 * A null record clears the list and the working copy. Otherwise the panel edits a clone, so
	 * nothing reaches the engine's instance directly.
	 */
	public void panelAlarmRecordUpdate(AlarmRecord record) {
		if(record == null) {
			clearPanel();
			return;			
		}
		// work on a defensive copy, this panel modifies the record
		displayedAlarmRecord = record.clone();
		ActionItem[] items = displayedAlarmRecord.getActionItems();
		
		// merge items that differ only in their e-mail into one item with a comma separated list
		Map<ActionItemWrapper, List<String>> map = new LinkedHashMap<>();		
		for(ActionItem ai : items) {
			
			ActionItemWrapper w = new ActionItemWrapper(ai);
			
			List<String> list = map.get(w);
			
			if(list == null) {
				list = new ArrayList<>();
				map.put(w, list);
			}
			
			String email = ai.getEmail();
			
			// An empty e-mail adds a single "" to the group, while a non-empty one is split on
			// commas and each part is trimmed.
			if(email.isEmpty()) {
				list.add(email);
			} else {
				String[] em = email.split("\\,");
				stream(em).map(e -> e.trim()).forEach(list::add);
			}
			
		}
		
		map.forEach((k, e)->{
			// The surviving first item of each group receives the joined list, for example
			// "a@x,b@y,c@z", through setEmailSilently.
			k.item.setEmailSilently(e.stream().map(c->c.trim()).collect(joining(",")));
		});
		
		// Only the map keys remain, so each group collapses to its first item in the order the
		// items were first seen.
		items = map.entrySet().stream().map(e->e.getKey().item).toArray(ActionItem[]::new);
		
		displayedAlarmRecord.setActionItems(items);
		
		displayActionItems(displayedAlarmRecord);
		
	}
	
	
	private void displayActionItems(AlarmRecord record) {
		getActionItemsModel().clear();
		ActionItem[] items = record.getActionItems();
		// Items are ordered by alarm code ascending and then by server name. For codes 5 and 3 the
		// difference is 2, so the code-3 item comes first; equal codes fall through to
		// String.compareTo on the servers.
		Arrays.sort(items, (o1, o2)->{
			int code = o1.getAlarmDefinition().getCode() - o2.getAlarmDefinition().getCode();
			if(code == 0) {
				return o1.getServer().compareTo(o2.getServer());
			}else {
				return code;
			}
		});
		for(ActionItem i : items) {
			getActionItemsModel().addElement(i);
		}
		// Selecting index 0 fires the list's selection listener, which fills the editor from the
		// first item; an empty list gets no selection.
		if(items.length > 0) {
			getActionItemsList().setSelectedIndex(0);
		} else {
			getActionItemsList().setSelectedIndex(-1);
		}
	}

	private void panelActionItemUpdate(ActionItem i) {
		// Stored for Edit, so Ok modifies this exact instance in place.
		selectedItem = i;
		// The order matters because each display method may select its radio and the last one
		// wins. For a logbook item, the action signal ANNOTATE makes displayAnnotate select the
		// annotate radio on the non-empty property. displayLogbook then selects the logbook radio
		// on the non-empty device.
		displayEmail(i);
		displayEventTrigger(i);
		displayAnnotate(i);
		displayAlarmCode(i);
		displayAlarmFilter(i);
		displayLogbook(i);
	}

	private void displayEmail(ActionItem i) {
		if(i == null) {
			getMailField().setText("");
		} else {
			// The mail radio is selected only for a non-empty address; an empty one leaves the
			// radio to the later display methods.
			getMailField().setText(i.getEmail());
			if(!i.getEmail().isEmpty()) {
				getMailRadio().setSelected(true);
			}
		}
	}

	private void displayEventTrigger(ActionItem i) {
		if(i == null) {
			if(getTriggerCombo().getItemCount() > 0) {
				getTriggerCombo().setSelectedIndex(0);
			}
		} else if(!"ANNOTATE".equalsIgnoreCase(i.getActionSignal())) {
			getTriggerCombo().setSelectedItem(i.getDevice());
			if(!i.getDevice().isEmpty()) {
				getTriggerRadio().setSelected(true);
			}
		}
	}
	
	private void displayAnnotate(ActionItem i) {
		if(i == null) {
			if(getAnnotateCombo().getItemCount() > 0) {
				getAnnotateCombo().setSelectedIndex(0);
			}
		} else if("ANNOTATE".equalsIgnoreCase(i.getActionSignal())) {
			getAnnotateCombo().setSelectedItem(i.getProperty());
			if(!i.getProperty().isEmpty()) {
				getAnnotateRadio().setSelected(true);
			}
		}
	}
	
	private void displayLogbook(ActionItem i) {
		if(i == null) {
			if(getLogbookCombo().getItemCount() > 0) {
				getLogbookCombo().setSelectedIndex(0);
			}
		} else if("ANNOTATE".equalsIgnoreCase(i.getActionSignal())) {
			// Annotate items built by addActionItem have an empty device, so they never select the
			// logbook radio here.
			getLogbookCombo().setSelectedItem(i.getDevice());
			if(!i.getDevice().isEmpty()) {
				getLogbookRadio().setSelected(true);
			}
		}
	}

	private void displayAlarmCode(ActionItem i) {
		if(i == null) {
			// With no item the last entry is chosen, which is the blank AlarmDefinition that
			// displayAlarmDefinitions appends. With an empty combo the index is -1, which clears
			// the selection.
			getTargetAlarmCodeCombo().setSelectedIndex(getTargetAlarmCodeCombo().getItemCount()-1);
		} else {
			// JComboBox finds the entry by equals, so the item's definition must equal one of the
			// loaded definitions for it to show.
			getTargetAlarmCodeCombo().setSelectedItem(i.getAlarmDefinition());
		}
	}

	private void displayAlarmFilter(ActionItem i) {
		if(i == null) {
			getAlarmTargetAlarmFilter().setText("");
		} else {
			getAlarmTargetAlarmFilter().setText(i.getActionFilter());
		}
	}

	private void displayEventTriggers(String[] arr) {
		// A null or empty array leaves the combo with no entries, which is why the reset code
		// guards on getItemCount; otherwise "" is inserted first as the reset entry.
		getTriggerCombo().removeAllItems();
		if(arr == null || arr.length == 0) {
			return;
		}
		getTriggerCombo().addItem("");
		for(String s : arr) {
			getTriggerCombo().addItem(s);
		}
	}
	
	private void displayProperties(String[] arr) {
		// Same scheme as the trigger combo: there are no entries for empty input, and otherwise a
		// blank first entry followed by the keywords.
		getAnnotateCombo().removeAllItems();
		if(arr == null || arr.length == 0) {
			return;
		}
		getAnnotateCombo().addItem("");
		for(String s : arr) {
			getAnnotateCombo().addItem(s);
		}
	}
	
	private void displayAlarmDefinitions(AlarmDefinition[] arr) {
		getTargetAlarmCodeCombo().removeAllItems();
		if(arr == null || arr.length == 0) {
			return;
		}
		// The trailing blank definition is the "no item" choice used by displayAlarmCode.
		// Reloading then re-selects the definition of the current list entry.
		for(AlarmDefinition d : arr) {
			getTargetAlarmCodeCombo().addItem(d);
		}
		getTargetAlarmCodeCombo().addItem(new AlarmDefinition());
		displayAlarmCode(getActionItemsList().getSelectedValue());
	}
	
	private void panelRecordEditModeUpdate(RecordEditMode mode) {
		// Only ADD and EDIT enable the panel; any other mode, including null, disables it.
		setEnabled(mode == RecordEditMode.ADD || mode == RecordEditMode.EDIT);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Enabling reaches only the list and its buttons; the editor fields stay disabled until
		// Add or Edit.
		Arrays.asList(
				getAddButton(), 
				getEditButton(), 
				getDeleteButton(), 
				actionItemsLabel, 
				getActionItemsList())
		    .forEach(c->c.setEnabled(enabled));
		// Disabling also leaves any pending add or edit by restoring the Add/Edit/Delete buttons
		// and locking the editor fields.
		if(!enabled) {
			getAddDeletePanel().setVisible(true);
			getOkCancelPanel().setVisible(false);
			setActionItemEditingEnabled(enabled);
		}
	}
	
	private void setActionItemEditingEnabled(boolean b){
		// The two labels are read as fields, so this must not run before initialize has created
		// them.
		Arrays.asList(
				targetAlarmCodeLabel,
				getTargetAlarmCodeCombo(),
				getMailRadio(),
				getMailField(),
				getTriggerRadio(),
				getTriggerCombo(),
				getAnnotateRadio(),
				getAnnotateCombo(),
				targetAlarmFilterLabel,
				getAlarmTargetAlarmFilter(),
				getLogbookCombo(),
				getLogbookRadio())
		    .forEach(c->c.setEnabled(b));
	}

	public void clearPanel() {
		// A fresh empty record replaces the working copy, so later edits start from no items.
		displayedAlarmRecord = new AlarmRecord();
		getActionItemsModel().clear();
	}
	
	public AlarmRecord getCurrentlyDisplayedAlarmRecord() {
		// return a defensive copy with one action item per e-mail address
		AlarmRecord record = displayedAlarmRecord.clone();
		ActionItem[] items = record.getActionItems();
		List<ActionItem> newItems = new ArrayList<ActionItem>(items.length);
		for(ActionItem ai : items) {
			String email = ai.getEmail();
			if(email.isEmpty() || email.indexOf(',') < 0) {
				newItems.add(ai);
			} else {
				String[] emails = email.split("\\,");
				for(String m : emails) {
					ActionItem newItem = ai.clone();
					newItem.setEmail(m);
					newItems.add(newItem);
				}
			}
		}
		record.setActionItems(newItems.toArray(new ActionItem[newItems.size()]));
		return record;
	}

	private void addActionItem(boolean isEditing) {
		// Edit with a selected item updates that instance; otherwise a new one is built. In both
		// cases the item is then passed to the record's addActionItem.
		ActionItem item = isEditing && selectedItem != null ? selectedItem : new ActionItem();
		if(getMailRadio().isSelected()) {
			// Spaces are removed everywhere in the address list, so " a@x, b@y " is stored as
			// "a@x,b@y".
			item.setEmail(getMailField().getText().trim().replace(" ", ""));
			item.setContext("DEFAULT");
			item.setActionSignal("");
			item.setActionSignalFormat(0xFF);
			item.setDevice("");
			item.setProperty("");
			item.setServer("");
		} else if(getTriggerRadio().isSelected()) {
			item.setEmail("");
			item.setContext(displayedAlarmRecord.getContext());
			item.setActionSignal("1");
			item.setActionSignalFormat(0x03);
			item.setDevice((String)getTriggerCombo().getSelectedItem());
			item.setProperty("TRIGGER");
			item.setServer("EVENTSTORE");
		} else if(getAnnotateRadio().isSelected()) {
			item.setEmail("");
			item.setContext(displayedAlarmRecord.getContext());
			item.setActionSignal("ANNOTATE");
			item.setActionSignalFormat(0x04);
			item.setDevice("");
			item.setProperty((String)getAnnotateCombo().getSelectedItem());
			item.setServer("HISTORY");
		} else if(getLogbookRadio().isSelected()) {
			item.setEmail("");
            // When the logbook combo has no selection, the record's context is used as the device
            // instead.
            String dev = getLogbookCombo().getSelectedItem() != null ? getLogbookCombo().getSelectedItem().toString() : displayedAlarmRecord.getContext(); 
			item.setContext("SITE");
			item.setActionSignal("ANNOTATE");
			item.setActionSignalFormat(0x04);
			item.setDevice(dev);
			item.setProperty("PRINT.REPORT");
			item.setServer("LOGBOOK.PROXY");
		}
		item.setActionFilter(getAlarmTargetAlarmFilter().getText());
		// The selected entry may be the trailing blank AlarmDefinition if the user left the combo
		// on it.
		item.setAlarmDefinition((AlarmDefinition)getTargetAlarmCodeCombo().getSelectedItem());
		displayedAlarmRecord.addActionItem(item);
	}

}
