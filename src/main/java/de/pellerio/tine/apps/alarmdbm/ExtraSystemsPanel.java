/*
 * Shows and edits the extra alarm systems of the alarm record currently selected in the engine,
 * inside a titled Swing panel. The engine drives it through property listeners: "alarmSystems"
 * fills the combo with system names, "selectedAlarmRecord" loads a clone of the record, and
 * "recordEditMode" enables the controls only in ADD or EDIT mode. Add and Delete change only that
 * clone and then rebuild the list from it. Callers read the edited copy through
 * getCurrentlyDisplayedAlarmRecord. All child components are created lazily by their getters, so
 * they exist once any getter has run.
 */
package de.pellerio.tine.apps.alarmdbm;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ExtraSystemsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Dimension BUTTON_PREF_DIM = new Dimension(70, 20);
	private static final Dimension COMBO_PREF_DIM = new Dimension(100, 20);
	private static final Dimension LIST_PREF_DIM = new Dimension(100, 100);


	private AlarmDatabaseManagerEngine engine;
	private JComboBox<String> extraAlarmSystemsCombo;
	private JList<String> extraAlarmSystemsList;
	private DefaultListModel<String> extraAlarmSystemsModel;
	private JScrollPane extraAlarmSystemsScroll;
	private JButton addButton;
	private JButton deleteButton;
	/**
	 * The working copy that Add and Delete modify; it is never null, because it starts empty and
	 * is replaced by an empty record or a clone.
	 */
	private AlarmRecord displayedAlarmRecord;

	public ExtraSystemsPanel(AlarmDatabaseManagerEngine engine) {
		this.engine = engine;
		initialize();
	}
	
	private void initialize() {
		this.setLayout(new GridBagLayout());
		this.setBorder(BorderFactory.createTitledBorder("Extra Alarm Systems"));
		this.add(getExtraAlarmSystemsCombo(), Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 2, 5, 2, 2));
		this.add(getAddButton(), Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2,
						2, 2, 5));
		this.add(getExtraAlarmSystemsScroll(), Utilities.gbc(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, 2, 5, 2, 5));
		this.add(getDeleteButton(),
				Utilities.gbc(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 5, 2, 5));
		// Created before the listeners are registered, so the buttons and
		// getCurrentlyDisplayedAlarmRecord have a record even before the engine selects one.
		displayedAlarmRecord = new AlarmRecord();
		initPropertyChangeListener();
		// Starts disabled until the engine reports ADD or EDIT mode.
		setEnabled(false);
	}

	private void initPropertyChangeListener() {
		// The cast relies on getExtraAlarmSystemsCombo having installed an AcopComboBoxModel, so
		// combo entries are replaced whenever the engine's system list changes.
		engine.addPropertyChangeListener("alarmSystems", PropertyChangeListenerAdapter
				.p(((AcopComboBoxModel) getExtraAlarmSystemsCombo().getModel())::setElements));
		engine.addPropertyChangeListener("selectedAlarmRecord",
				PropertyChangeListenerAdapter.p(this::panelAlarmRecordUpdate));
		engine.addPropertyChangeListener("recordEditMode",
				PropertyChangeListenerAdapter.p(this::panelRecordEditModeUpdate));
	}

	private JComboBox<String> getExtraAlarmSystemsCombo() {
		if (extraAlarmSystemsCombo == null) {
			extraAlarmSystemsCombo = new JComboBox<>();
			Utilities.setFixedSize(extraAlarmSystemsCombo, COMBO_PREF_DIM);
			extraAlarmSystemsCombo.setModel(new AcopComboBoxModel(String.class));
			extraAlarmSystemsCombo.setToolTipText(
					"select additional alarm system(s) for which this server will also set alarms.");
		}
		return extraAlarmSystemsCombo;
	}

	private JList<String> getExtraAlarmSystemsList() {
		if (extraAlarmSystemsList == null) {
			extraAlarmSystemsList = new JList<>(getExtraAlarmSystemsModel());
		}
		return extraAlarmSystemsList;
	}

	private DefaultListModel<String> getExtraAlarmSystemsModel() {
		if (extraAlarmSystemsModel == null) {
			extraAlarmSystemsModel = new DefaultListModel<>();
		}
		return extraAlarmSystemsModel;
	}

	private JScrollPane getExtraAlarmSystemsScroll() {
		if (extraAlarmSystemsScroll == null) {
			extraAlarmSystemsScroll = new JScrollPane(getExtraAlarmSystemsList());
			Utilities.setFixedSize(extraAlarmSystemsScroll, LIST_PREF_DIM);
		}
		return extraAlarmSystemsScroll;
	}

	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton("Add");
			Utilities.setFixedSize(addButton, BUTTON_PREF_DIM);
			addButton.addActionListener(e -> {
				// The combo holds names, but the record stores codes, so the name is translated
				// through the engine before it is added; a null or empty selection is ignored.
				String sys = (String) getExtraAlarmSystemsCombo().getSelectedItem();
				if (sys != null && !sys.isEmpty()) {
					displayedAlarmRecord.addExtraAlarmSystem(engine.getAlarmSystemCode(sys));
					displayExtraAlarmSystems(displayedAlarmRecord);
				}
			});
			addButton.setToolTipText(
					"Add the selected extra alarm system to this server's additional alarm systems list.");
		}
		return addButton;
	}

	private JButton getDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new JButton("Delete");
			Utilities.setFixedSize(deleteButton, BUTTON_PREF_DIM);
			deleteButton.addActionListener(e -> {
				// The list is rebuilt in the record's own order, so the list index also indexes
				// the record's extra systems; with nothing selected, -1 is passed to the record.
				displayedAlarmRecord.removeSelectedExtraAlarmSystem(getExtraAlarmSystemsList().getSelectedIndex());
				displayExtraAlarmSystems(displayedAlarmRecord);
			});
			deleteButton.setToolTipText(
					"Remove the current list selection from this server's additional alarm systems list.");
		}
		return deleteButton;
	}

	public void panelAlarmRecordUpdate(AlarmRecord record) {
		if (record == null) {
			clearPanel();
		} else {
			// Works on a clone, so edits here do not touch the engine's selected record until a
			// caller reads them back.
			displayedAlarmRecord = record.clone();
			displayExtraAlarmSystems(displayedAlarmRecord);
		}
	}

	private void displayExtraAlarmSystems(AlarmRecord record) {
		// Rebuilds the whole model from the record's codes, each mapped to a name by the engine,
		// so the list always mirrors the record's order.
		getExtraAlarmSystemsModel().clear();
		IntStream.of(record.getExtraAlarmSystems()).mapToObj(engine::getAlarmSystemName)
				.forEach(getExtraAlarmSystemsModel()::addElement);
	}

	private void panelRecordEditModeUpdate(AlarmDatabaseManagerEngine.RecordEditMode mode) {
		// Any other mode, including null, disables the panel.
		setEnabled(mode == AlarmDatabaseManagerEngine.RecordEditMode.ADD
				|| mode == AlarmDatabaseManagerEngine.RecordEditMode.EDIT);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disables the children as well, since disabling a JPanel alone leaves its child
		// components usable.
		Arrays.asList(getExtraAlarmSystemsCombo(), getExtraAlarmSystemsList(), getAddButton(), getDeleteButton())
				.forEach(c -> c.setEnabled(enabled));
	}

	public void clearPanel() {
		// Resets to a fresh empty record rather than null, so later Add or Delete clicks still
		// have a target.
		displayedAlarmRecord = new AlarmRecord();
		getExtraAlarmSystemsModel().clear();
	}

	/**
	 * Returns the live working copy, not a clone, so callers see every Add and Delete made so far.
	 */
	public AlarmRecord getCurrentlyDisplayedAlarmRecord() {
		return displayedAlarmRecord;
	}
	
}
