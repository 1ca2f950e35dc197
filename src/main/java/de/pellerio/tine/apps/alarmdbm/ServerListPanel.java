/*
 * A Swing panel that shows the alarm record selected in the engine, spread over combos, text
 * fields and check boxes, and writes each user edit back into a private clone of that record.
 * Engine property-change events drive it: a new selected record is cloned and pushed into every
 * widget, list events refill the combos and reselect the record's value, the edit mode enables or
 * disables the widgets, and the expert flag shows or hides the lower panel. Widgets are built
 * lazily by their getters, and each one's listener writes straight into displayedAlarmRecord, so
 * that field must be set before any widget is changed. The alarm level field and the level combo
 * keep each other in step, with displayingAlarmLevel breaking the loop while a record is loaded.
 */
package de.pellerio.tine.apps.alarmdbm;

import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The class <code>ServerListPanel</code> displays and edits the device server
 * settings of the alarm record currently selected in the engine.
 */
public class ServerListPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed size for the wide combos (context, device server, alarm system); FIELD_PREF_DIM is
	 * used for the numeric fields, the check boxes and the subsystem combo.
	 */
	private static final Dimension COMBO_PREF_DIM = new Dimension(160, 20);
	private static final Dimension FIELD_PREF_DIM = new Dimension(80, 20);

	/**
	 * Supplies the value lists, the mapping between alarm system codes and names, the current edit
	 * mode and the expert-view flag; it is also told about context and server selections.
	 */
	private AlarmDatabaseManagerEngine engine;

	private JLabel contextLabel = new JLabel("Context", SwingConstants.RIGHT);
	private JLabel deviceServerLabel = new JLabel("Device Server", SwingConstants.RIGHT);
	private JLabel alarmSystemLabelTop = new JLabel("Alarm System", SwingConstants.RIGHT);
	private JLabel extensionLabel = new JLabel("Extension");
	private JLabel subsystemLabel = new JLabel("Subsystem");
	private JLabel levelLabel = new JLabel("Server Not Responding Severity");
	private JLabel alarmLevelLabel = new JLabel("Alarm Level");
	private JLabel archiveLevelLabel = new JLabel("Archive Level");
	private JLabel severityLabel = new JLabel("Severity");
	private JLabel retentionLabel = new JLabel("Retention");

	private JComboBox<String> contextCombo;
	private JComboBox<String> deviceServerCombo;
	private JComboBox<String> alarmSystemComboTop;
	private JComboBox<AlarmLevel> alarmLevelCombo;

	private JTextField extensionField;
	private JComboBox<String> subsystemCombo;

	private JTextField alarmLevelField;
	private JTextField archiveLevelField;
	private JTextField severityField;
	private JTextField retentionField;
	private JCheckBox offlineBox;
	private JCheckBox runningBox;
	private JPanel bottomPanel;

	/**
	 * The clone being shown and edited, or an empty record after clearPanel; null until the first
	 * record event or clear. Widget edits change only this copy, never the engine's record.
	 */
	private AlarmRecord displayedAlarmRecord;

	// True while displayAlarmLevel selects the combo band, so the combo does not rewrite the field
	private boolean displayingAlarmLevel = false;

	/**
	 * Create a new instance of the ServerListPanel class for the specified
	 * <code>AlarmDatabaseManagerEngine</code> engine.
	 * 
	 * @param engine
	 *            a <code>AlarmDatabaseManagerEngine</code> engine
	 */
	public ServerListPanel(AlarmDatabaseManagerEngine engine) {
		this.engine = engine;
		// The getters called during layout create every widget before the listeners are
		// registered.
		initialize();
	}

	private void initialize() {
		setBorder(BorderFactory.createTitledBorder("CAS Device Server List"));

		JPanel top = new JPanel(new GridBagLayout());
		top.add(contextLabel, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 0, 0, 5, 2));
		top.add(deviceServerLabel, Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 5, 0, 5, 2));
		top.add(alarmSystemLabelTop, Utilities.gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 5, 0, 5, 2));
		top.add(subsystemLabel, Utilities.gbc(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 5, 0, 0, 2));
		top.add(getContextCombo(), Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, 2, 5, 0));
		top.add(getDeviceServerCombo(), Utilities.gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 5, 2, 5, 0));
		top.add(getAlarmSystemComboTop(), Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 5, 2, 5, 0));
		top.add(getSubsystemCombo(), Utilities.gbc(1, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 5, 2, 5, 0));

		JPanel levelPanel = new JPanel(new GridBagLayout());
		levelPanel.add(levelLabel, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 0, 0, 0, 2));
		levelPanel.add(getAlarmLevelCombo(), Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 0, 0, 0));
		// The level row spans both columns of the top grid, so its label can be wider than the
		// labels above it.
		top.add(levelPanel, Utilities.gbc(0, 4, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 2, 0, 0));

		bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(retentionLabel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, 2, 1, 2));
		bottomPanel.add(getRetentionField(), Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
		bottomPanel.add(getOfflineBox(), Utilities.gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 6, 2, 2));
		bottomPanel.add(getRunningBox(), Utilities.gbc(2, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 6, 2, 2));
		bottomPanel.add(alarmLevelLabel, Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 10, 2, 2, 2));
		bottomPanel.add(archiveLevelLabel, Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 10, 2, 2, 2));
		bottomPanel.add(severityLabel, Utilities.gbc(2, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 10, 2, 2, 2));
		bottomPanel.add(getAlarmLevelField(), Utilities.gbc(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2, 2, 0, 2));
		bottomPanel.add(getArchiveLevelField(), Utilities.gbc(1, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2, 2, 0, 2));
		bottomPanel.add(getSeverityField(), Utilities.gbc(2, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2, 2, 0, 0));

		setLayout(new GridBagLayout());
		add(top, Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 5));
		add(bottomPanel, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 5));
		// Must run after bottomPanel exists, because the expert-view listener and the initial
		// visibility both refer to it.
		initPropertyChangeListener();
		// The panel starts disabled and is enabled only when the edit mode becomes ADD or EDIT.
		setEnabled(false);
	}

	private void initPropertyChangeListener() {
		// The context list goes straight into the combo model; the other lists go through fillUp
		// methods, which also restore the displayed record's selection.
		engine.addPropertyChangeListener("recordContexts",
				PropertyChangeListenerAdapter.p(((AcopComboBoxModel) getContextCombo().getModel())::setElements));
		engine.addPropertyChangeListener("selectedAlarmRecord",
				PropertyChangeListenerAdapter.p(this::panelAlarmRecordUpdate));
		engine.addPropertyChangeListener("alarmSystems",
				PropertyChangeListenerAdapter.p(this::fillUpAlarmSystemCombo));
		engine.addPropertyChangeListener("deviceServers",
				PropertyChangeListenerAdapter.p(this::fillUpDeviceServerCombo));
		engine.addPropertyChangeListener("subsystems",
				PropertyChangeListenerAdapter.p(this::fillUpSubsystemCombo));
		engine.addPropertyChangeListener("recordEditMode",
				PropertyChangeListenerAdapter.p(this::panelRecordEditModeUpdate));
		engine.addPropertyChangeListener("showExpertConfiguration",
				PropertyChangeListenerAdapter.b(bottomPanel::setVisible));
		
		// Sets the starting visibility from the engine's current flag, since the listener reacts
		// only to later changes.
		bottomPanel.setVisible(engine.isShowExpertConfiguration());
		
	}
	
	private JComboBox<AlarmLevel> getAlarmLevelCombo() {
		if (alarmLevelCombo == null) {
			alarmLevelCombo = new JComboBox<>(AlarmLevel.values());
			// Choosing a band writes that band's code into the level field. The write is deferred
			// with invokeLater because the combo can also be changed from inside the field's own
			// document listener, and Swing does not allow a document to be changed during its own
			// notification. The field update then runs updateAlarmLevelCombo, which finds the same
			// band already selected and stops there.
			alarmLevelCombo.addItemListener(ItemListenerAdapter.<AlarmLevel>sel(e -> {
				if (!displayingAlarmLevel)
					SwingUtilities.invokeLater(() -> alarmLevelField.setText(String.valueOf(e.getCode())));
			}));
		}
		return alarmLevelCombo;
	}

	private JComboBox<String> getContextCombo() {
		if (contextCombo == null) {
			contextCombo = new JComboBox<>();
			Utilities.setFixedSize(contextCombo, COMBO_PREF_DIM);
			contextCombo.setModel(new AcopComboBoxModel(String.class));
			contextCombo.addItemListener(ItemListenerAdapter.selected(e -> {
				// Context changes reach the record and the engine only in ADD or EDIT mode, so
				// displayContext selecting a value while the user is only viewing writes nothing
				// back.
				if (engine.getRecordEditMode() == AlarmDatabaseManagerEngine.RecordEditMode.ADD
						|| engine.getRecordEditMode() == AlarmDatabaseManagerEngine.RecordEditMode.EDIT) {
					String ctx = (String)contextCombo.getSelectedItem();
					displayedAlarmRecord.setContext(ctx);
					engine.recordContextChanged(ctx);
				}
			}));
		}
		return contextCombo;
	}

	private JComboBox<String> getDeviceServerCombo() {
		if (deviceServerCombo == null) {
			deviceServerCombo = new JComboBox<>();
			Utilities.setFixedSize(deviceServerCombo, COMBO_PREF_DIM);
			deviceServerCombo.setModel(new AcopComboBoxModel(String.class));
			deviceServerCombo.addItemListener(ItemListenerAdapter.selected(e -> {
				// Guards against the device server list arriving before any record has been
				// displayed; a selection here also becomes the engine's selected server.
				if (displayedAlarmRecord != null) {
					String selected = (String)deviceServerCombo.getSelectedItem();
					displayedAlarmRecord.setDeviceServer(selected);
					engine.setSelectedServer(selected);
				}
			}));
		}
		return deviceServerCombo;
	}

	private JComboBox<String> getAlarmSystemComboTop() {
		if (alarmSystemComboTop == null) {
			alarmSystemComboTop = new JComboBox<>();
			Utilities.setFixedSize(alarmSystemComboTop, COMBO_PREF_DIM);
			alarmSystemComboTop.setModel(new AcopComboBoxModel(String.class));
			alarmSystemComboTop.addItemListener(ItemListenerAdapter.selected(e -> {
				if (displayedAlarmRecord != null)
					displayedAlarmRecord.setAlarmSystem(engine.getAlarmSystemCode((String)alarmSystemComboTop.getSelectedItem()));
			}));
		}
		return alarmSystemComboTop;
	}

	private JTextField getExtensionField() {
		if (extensionField == null) {
			extensionField = new JTextField();
			Utilities.setFixedSize(extensionField, FIELD_PREF_DIM);
			extensionField.setToolTipText("Repository extension and subdirectory");
			extensionField.getDocument().addDocumentListener(new DocumentListener() {

				@Override public void removeUpdate(DocumentEvent e) {
					onExtensionFieldUpdate();
				}
				
				@Override public void insertUpdate(DocumentEvent e) {
					onExtensionFieldUpdate();
				}
				
				@Override public void changedUpdate(DocumentEvent e) {
					onExtensionFieldUpdate();
				}
			});
		}
		return extensionField;
	}
	
	/**
	 * This has no null check; it relies on displayedAlarmRecord being set before any setText call.
	 * On a JTextField, setText of non-empty text fires a removal and then an insertion, so this
	 * runs twice, and the second call sees the final text.
	 */
	private void onExtensionFieldUpdate() {
		String s = extensionField.getText();
		displayedAlarmRecord.setExtension(s);
	}

	private JComboBox<String> getSubsystemCombo() {
		if (subsystemCombo == null) {
			subsystemCombo = new JComboBox<>();
			Utilities.setFixedSize(subsystemCombo, FIELD_PREF_DIM);
			subsystemCombo.setToolTipText("Control System Subsystem (informational)");
			subsystemCombo.setModel(new AcopComboBoxModel(String.class));
			// Unlike the device server and alarm system combos, there is no null check; a
			// selection before the first record is displayed or cleared would fail.
			subsystemCombo.addItemListener(ItemListenerAdapter.selected(e -> displayedAlarmRecord.setSubsystem((String)subsystemCombo.getSelectedItem())));
		}
		return subsystemCombo;
	}

	private JTextField getAlarmLevelField() {
		if (alarmLevelField == null) {
			alarmLevelField = new JTextField();
			Utilities.setFixedSize(alarmLevelField, FIELD_PREF_DIM);
			alarmLevelField.setDocument(new IntegerDocument());
			alarmLevelField.setToolTipText("Severity level to assign when the monitored server is not responding");
			alarmLevelField.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void removeUpdate(DocumentEvent e) { onAlarmLevelFieldUpdate(); }
				@Override public void insertUpdate(DocumentEvent e) { onAlarmLevelFieldUpdate(); }
				@Override public void changedUpdate(DocumentEvent e) { onAlarmLevelFieldUpdate(); }

				private void onAlarmLevelFieldUpdate() {
					String s = alarmLevelField.getText();
					// Empty text, as left by clearPanel or by deleting every digit, counts as
					// level 0; otherwise the IntegerDocument is relied on to keep the text
					// parseable.
					s = s.isEmpty() ? "0" : s;
					int level = Integer.parseInt(s);
					displayedAlarmRecord.setAlarmLevel(level);
					// A level of 0, including empty text, leaves the combo on its current band.
					if (level != 0)
						updateAlarmLevelCombo(level);
				}
			});
		}
		return alarmLevelField;
	}

	private JTextField getArchiveLevelField() {
		if (archiveLevelField == null) {
			archiveLevelField = new JTextField();
			Utilities.setFixedSize(archiveLevelField, FIELD_PREF_DIM);
			archiveLevelField.setDocument(new IntegerDocument());
			archiveLevelField.setToolTipText("Minimum severity level for archived alarms");
			archiveLevelField.getDocument().addDocumentListener(new DocumentListener() {

                // The archive, severity and retention fields all follow the same pattern: every
                // document change is parsed and written into the displayed record at once.
                public void removeUpdate(DocumentEvent e) {
					onArchiveLevelFieldUpdate();
				}

				public void insertUpdate(DocumentEvent e) {
					onArchiveLevelFieldUpdate();
				}

				public void changedUpdate(DocumentEvent e) {
					onArchiveLevelFieldUpdate();
				}
			});
		}
		return archiveLevelField;
	}

	private void onArchiveLevelFieldUpdate() {
		String s = archiveLevelField.getText();
		// Empty text becomes 0 here as well, so clearing the field stores an archive level of 0
		// rather than failing to parse.
		s = s.isEmpty() ? "0" : s;
		displayedAlarmRecord.setArchiveLevel(Integer.parseInt(s));
	}

	private JTextField getSeverityField() {
		if (severityField == null) {
			severityField = new JTextField();
			Utilities.setFixedSize(severityField, FIELD_PREF_DIM);
			severityField.setDocument(new IntegerDocument());
			severityField.setToolTipText("Minimum severity level for monitored alarms");
			severityField.getDocument().addDocumentListener(new DocumentListener() {

                public void removeUpdate(DocumentEvent e) {
					onSeverityFieldUpdate();
				}

				public void insertUpdate(DocumentEvent e) {
					onSeverityFieldUpdate();
				}

				public void changedUpdate(DocumentEvent e) {
					onSeverityFieldUpdate();
				}
			});
		}
		return severityField;
	}

	private void onSeverityFieldUpdate() {
		String s = severityField.getText();
		// Same empty-to-zero rule; the parsed value is written on every keystroke, not on commit.
		s = s.isEmpty() ? "0" : s;
		displayedAlarmRecord.setSeverityLevel(Integer.parseInt(s));
	}

	private JTextField getRetentionField() {
		if (retentionField == null) {
			retentionField = new JTextField();
			Utilities.setFixedSize(retentionField, FIELD_PREF_DIM);
			retentionField.setDocument(new IntegerDocument());
			retentionField.setToolTipText("Maximum amount of time (seconds) to hold alarms in short term memory");
			retentionField.getDocument().addDocumentListener(new DocumentListener() {

                public void removeUpdate(DocumentEvent e) {
					onRetentionFieldUpdate();
				}

				public void insertUpdate(DocumentEvent e) {
					onRetentionFieldUpdate();
				}

				public void changedUpdate(DocumentEvent e) {
					onRetentionFieldUpdate();
				}
			});
		}
		return retentionField;
	}

	private void onRetentionFieldUpdate() {
		String s = retentionField.getText();
		// Retention is held as whole seconds; empty text stores 0.
		s = s.isEmpty() ? "0" : s;
		displayedAlarmRecord.setRetention(Integer.parseInt(s));
	}

	private JCheckBox getOfflineBox() {
		if (offlineBox == null) {
			offlineBox = new JCheckBox("Offline");
			Utilities.setFixedSize(offlineBox, FIELD_PREF_DIM);
			offlineBox.setToolTipText("If checked server is marked as 'offline'");
			// Writes the checkbox state on every item event, including those fired by
			// displayOffline and clearPanel when the state actually changes.
			offlineBox.addItemListener(e -> displayedAlarmRecord.setOffline(e.getStateChange() == ItemEvent.SELECTED));
		}
		return offlineBox;
	}

	private JCheckBox getRunningBox() {
		if (runningBox == null) {
			runningBox = new JCheckBox("Running");
			Utilities.setFixedSize(runningBox, FIELD_PREF_DIM);
			runningBox.setToolTipText("Server's alarms are ignored when context is marked as not running");
			runningBox.addItemListener(e -> displayedAlarmRecord.setRunning(e.getStateChange() == ItemEvent.SELECTED));
		}
		return runningBox;
	}

	/**
	 * Replaces the server list, then reselects the displayed record's server by equality. If it is
	 * missing, the first entry is chosen, or none when the list is empty. A changed selection goes
	 * through the item listener, so the fallback can overwrite the record's server and the
	 * engine's selected server.
	 */
	private void fillUpDeviceServerCombo(String[] deviceServers) {
		((AcopComboBoxModel) getDeviceServerCombo().getModel()).setElements(deviceServers);
		boolean found = false;

		if (displayedAlarmRecord != null) {
			String displayed = displayedAlarmRecord.getDeviceServer();
			for (int i = 0; i < getDeviceServerCombo().getItemCount(); i++) {
				// Equality is called on the list item, so a null item would fail here; a null
				// record value simply never matches.
				if (getDeviceServerCombo().getItemAt(i).equals(displayed)) {
					found = true;
					getDeviceServerCombo().setSelectedIndex(i);
					break;
				}
			}
		}
		if (!found) {
			if (getDeviceServerCombo().getItemCount() > 0)
				getDeviceServerCombo().setSelectedIndex(0);
			else
				getDeviceServerCombo().setSelectedIndex(-1);
		}
	}

	private void fillUpAlarmSystemCombo(String[] alarmSystems) {
		((AcopComboBoxModel) getAlarmSystemComboTop().getModel()).setElements(alarmSystems);
		boolean found = false;

		if (displayedAlarmRecord != null) {
			// The record's code is turned into a name so it can be matched against the name list;
			// an unknown code finds no match and falls back to the first entry.
			String displayed = engine.getAlarmSystemName(displayedAlarmRecord.getAlarmSystem());
			for (int i = 0; i < getAlarmSystemComboTop().getItemCount(); i++) {
				if (getAlarmSystemComboTop().getItemAt(i).equals(displayed)) {
					found = true;
					getAlarmSystemComboTop().setSelectedIndex(i);
					break;
				}
			}
		}
		if (!found) {
			if (getAlarmSystemComboTop().getItemCount() > 0)
				getAlarmSystemComboTop().setSelectedIndex(0);
			else
				getAlarmSystemComboTop().setSelectedIndex(-1);
		}
	}

	private void fillUpSubsystemCombo(String[] subsystems) {
		((AcopComboBoxModel) getSubsystemCombo().getModel()).setElements(subsystems);

		// Selection is adjusted only when a record is shown, and there is no reset to index -1 on
		// an empty list, unlike the other two fillUp methods.
		if (displayedAlarmRecord != null) {
			String displayed = displayedAlarmRecord.getSubsystem();
			boolean found = false;
			for (int i = 0; i < getSubsystemCombo().getItemCount(); i++) {
				if (getSubsystemCombo().getItemAt(i).equals(displayed)) {
					found = true;
					getSubsystemCombo().setSelectedIndex(i);
					break;
				}
			}
			if (!found && getSubsystemCombo().getItemCount() > 0)
				getSubsystemCombo().setSelectedIndex(0);
		}
	}

	/**
	 * Displays a copy of the given record, or clears the panel if the record
	 * is <code>null</code>.
	 * 
	 * @param record
	 *            an <code>AlarmRecord</code> object
	 */
	public void panelAlarmRecordUpdate(AlarmRecord record) {
		if (record == null) {
			clearPanel();
		} else {
			// Cloning means edits in the panel leave the engine's record untouched; callers get
			// the edited copy through getCurrentlyDisplayedRecord.
			displayedAlarmRecord = record.clone();

			// Each display call changes widgets whose listeners write back into the clone, which
			// is why the clone is assigned before these calls.
			displayContext(displayedAlarmRecord);
			displayDeviceServer(displayedAlarmRecord);
			displayAlarmSystem(displayedAlarmRecord);
			displayExtension(displayedAlarmRecord);
			displaySubsystem(displayedAlarmRecord);
			displayOffline(displayedAlarmRecord);
			displayRunning(displayedAlarmRecord);
			displayAlarmLevel(displayedAlarmRecord);
			displayArchiveLevel(displayedAlarmRecord);
			displaySeverityLevel(displayedAlarmRecord);
			displayRetention(displayedAlarmRecord);

			// Resets the change state gathered from the write-backs above, so a freshly loaded
			// record does not count as edited.
			displayedAlarmRecord.setNotChanged();
		}
	}

	private void displayContext(AlarmRecord record) {
		getContextCombo().setSelectedItem(record.getContext());
	}
	
	private void displayDeviceServer(AlarmRecord record) {
		getDeviceServerCombo().setSelectedItem(record.getDeviceServer());
	}
	
	private void displayAlarmSystem(AlarmRecord record) {
		String selectedSystem = engine.getAlarmSystemName(record.getAlarmSystem());
		getAlarmSystemComboTop().setSelectedItem(selectedSystem);
	}
	
	private void displayExtension(AlarmRecord record) {
		getExtensionField().setText(record.getExtension());
	}
	
	/**
	 * If the subsystem is not in the list, the first entry is selected, and through the combo's
	 * listener it replaces the clone's subsystem.
	 */
	private void displaySubsystem(AlarmRecord record) {
		String val = record.getSubsystem();
		for (int i = 0; i < getSubsystemCombo().getItemCount(); i++) {
			if (getSubsystemCombo().getItemAt(i).equals(val)) {
				getSubsystemCombo().setSelectedIndex(i);
				return;
			}
		}
		if (getSubsystemCombo().getItemCount() > 0)
			getSubsystemCombo().setSelectedIndex(0);
	}
	
	private void displayOffline(AlarmRecord record) {
		getOfflineBox().setSelected(record.getOffline());
	}
	
	private void displayRunning(AlarmRecord record) {
		getRunningBox().setSelected(record.getRunning());
	}

	private void displayAlarmLevel(AlarmRecord record) {
		int level = record.getAlarmLevel();
		// The combo is updated before the field text is set, without rewriting the field with the
		// chosen band's code, so the record keeps its level.
		displayingAlarmLevel = true;
		updateAlarmLevelCombo(level);
		displayingAlarmLevel = false;
		// Once the flag is cleared, setting the text runs the field listener, which recomputes the
		// band; it matches the one just selected, so the combo stays as it is and the field keeps
		// the exact level.
		getAlarmLevelField().setText(String.valueOf(level));
	}
	
	private void updateAlarmLevelCombo(int level) {
		AlarmLevel al;
		// Maps a level to the band whose code range holds it: anything below ERROR's code,
		// negatives included, is WARNING; from ERROR's code up to one below FATAL's it is ERROR;
		// FATAL's code and above are FATAL. For example, ERROR's code minus one gives WARNING.
		if (level < AlarmLevel.ERROR.getCode())
			al = AlarmLevel.WARNING;
		else if (level < AlarmLevel.FATAL.getCode())
			al = AlarmLevel.ERROR;
		else
			al = AlarmLevel.FATAL;
		// Selecting only on a change avoids an item event, and with it a queued rewrite of the
		// field, when the band is already correct.
		if (getAlarmLevelCombo().getSelectedItem() != al)
			getAlarmLevelCombo().setSelectedItem(al);
	}
	
	private void displayArchiveLevel(AlarmRecord record) {
		// Setting the text fires the field's listener, which writes the same value back into the
		// record.
		getArchiveLevelField().setText(Integer.valueOf(record.getArchiveLevel()).toString());
	}
	
	private void displaySeverityLevel(AlarmRecord record) {
		getSeverityField().setText(Integer.valueOf(record.getSeverityLevel()).toString());
	}
	
	private void displayRetention(AlarmRecord record) {
		getRetentionField().setText(Integer.valueOf(record.getRetention()).toString());
	}

	private void panelRecordEditModeUpdate(AlarmDatabaseManagerEngine.RecordEditMode mode) {
		boolean enabled = mode == AlarmDatabaseManagerEngine.RecordEditMode.ADD
				|| mode == AlarmDatabaseManagerEngine.RecordEditMode.EDIT;
		setEnabled(enabled);
		// Entering an edit mode resets the change state, so write-backs that happened while the
		// record was only being viewed are not counted as edits.
		if (enabled && displayedAlarmRecord != null)
			displayedAlarmRecord.setNotChanged();
	}

	/**
	 * Enables or disables all components in the panel.
	 *
	 * @param enabled
	 *            the flag indicating whether components should be enabled or
	 *            disabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// JPanel.setEnabled does not pass down to child components, so each label and control is
		// switched on its own below.
		super.setEnabled(enabled);
		contextLabel.setEnabled(enabled);
		getContextCombo().setEnabled(enabled);
		
		deviceServerLabel.setEnabled(enabled);
		getDeviceServerCombo().setEnabled(enabled);
		alarmSystemLabelTop.setEnabled(enabled);
		getAlarmSystemComboTop().setEnabled(enabled);
		subsystemLabel.setEnabled(enabled);
		getSubsystemCombo().setEnabled(enabled);
		getOfflineBox().setEnabled(enabled);
		getRunningBox().setEnabled(enabled);
		extensionLabel.setEnabled(enabled);
		getExtensionField().setEnabled(enabled);

		retentionLabel.setEnabled(enabled);
		getRetentionField().setEnabled(enabled);

		alarmLevelLabel.setEnabled(enabled);
		getAlarmLevelField().setEnabled(enabled);

		archiveLevelLabel.setEnabled(enabled);
		getArchiveLevelField().setEnabled(enabled);

		severityLabel.setEnabled(enabled);
		getSeverityField().setEnabled(enabled);
		
		levelLabel.setEnabled(enabled);
		getAlarmLevelCombo().setEnabled(enabled);
	}

	/**
	 * Clear data inside the panel. The text fields and check boxes are reset
	 * and an empty record becomes the displayed one.
	 */
	public void clearPanel() {
		// A new empty record is set before the widgets are reset, because the resets fire
		// listeners that write into it; the combos keep their current selection.
		displayedAlarmRecord = new AlarmRecord();

		getExtensionField().setText("");
		
		getOfflineBox().setSelected(false);
		getRunningBox().setSelected(false);
		// Empty text is read by the field listeners as 0, so the new record ends up with zero
		// levels and zero retention.
		getAlarmLevelField().setText("");
		getArchiveLevelField().setText("");
		getSeverityField().setText("");
		getRetentionField().setText("");
	}

	/**
	 * Retrieve an <code>AlarmRecord</code> object currently displayed in the
	 * panel.
	 * 
	 * @return a <code>AlarmRecord</code> object currently displayed in the
	 *         panel or <code>null</code> if no record is displayed
	 */
	public AlarmRecord getCurrentlyDisplayedRecord() {
		// Returns the live clone with all edits made so far, not a copy; changing it also changes
		// what the panel holds.
		return displayedAlarmRecord;
	}
}
