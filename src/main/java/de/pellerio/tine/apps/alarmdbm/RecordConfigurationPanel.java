/*
 * A Swing panel shows one alarm record and lets the user edit it in place. The engine drives it
 * through property-change events: the option lists (contexts, device servers, alarm systems,
 * subsystems), the selected record, the edit mode and the expert flag. A new record is cloned into
 * displayedAlarmRecord and its values are pushed into the widgets. Each widget listener then
 * writes user edits straight into that object, which callers read through
 * getCurrentlyDisplayedRecord. The alarm level appears twice, as a number in a text field and as a
 * band in a combo, and the two are kept in step both ways, with a flag that stops them feeding
 * back into each other.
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
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RecordConfigurationPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed size for the context, device server and alarm system combos; the subsystem combo uses
	 * FIELD_PREF_DIM instead, and the alarm level combo gets no fixed size.
	 */
	private final static Dimension COMBO_PREF_DIM = new Dimension(160, 20);
	/**
	 * Fixed size for the numeric fields, the extension field, the subsystem combo and both
	 * checkboxes.
	 */
	private final static Dimension FIELD_PREF_DIM = new Dimension(80, 20);

	/**
	 * Supplies the option lists and record events, maps alarm system codes to names and back, and
	 * is told when the user picks a context or a device server.
	 */
	private AlarmDatabaseManagerEngine engine;
	private JLabel contextLabel = new JLabel("Context", JLabel.RIGHT);
	private JLabel deviceServerLabel = new JLabel("Device Server",
			JLabel.RIGHT);
	private JLabel alarmSystemLabelTop = new JLabel("Alarm System",
			JLabel.RIGHT);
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

	// Contains the AlarmRecord currently set in this RecordConfigurationPanel, if any
	private AlarmRecord displayedAlarmRecord;

	// True while displayAlarmLevel selects the combo band, so the combo does not rewrite the field
	private boolean displayingAlarmLevel = false;

	public RecordConfigurationPanel(AlarmDatabaseManagerEngine engine) {
		this.engine = engine;
		initialize();
	}

	private void initialize() {
		setBorder(BorderFactory.createTitledBorder("CAS Device Server List"));

		JPanel top = new JPanel(new GridBagLayout());

		top.add(contextLabel, Utilities.gbc(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 5, 2));
		top.add(deviceServerLabel, Utilities.gbc(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 0, 5, 2));
		top.add(alarmSystemLabelTop, Utilities.gbc(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 0, 5, 2));
		top.add(subsystemLabel, Utilities.gbc(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 0, 0, 2));

		top.add(getContextCombo(), Utilities.gbc(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, 2,
				5, 0));
		top.add(getDeviceServerCombo(), Utilities.gbc(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 5, 2,
				5, 0));
		top.add(getAlarmSystemComboTop(), Utilities.gbc(1, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 5, 2,
				5, 0));
		top.add(getSubsystemCombo(), Utilities.gbc(1, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 5, 2,
				5, 0));

		// Level Panel
		JPanel levelPanel = new JPanel(new GridBagLayout());
		levelPanel.add(levelLabel, Utilities.gbc(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 2));
		levelPanel.add(getAlarmLevelCombo(), Utilities.gbc(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 0,
				0, 0));
		// The severity row is its own sub-panel spanning both columns of row 4, so its label can
		// be wider than the label column above it.
		top.add(levelPanel, Utilities.gbc(0, 4,2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 2,
				0, 0));

		// Kept in a field rather than a local because its visibility is switched later by the
		// showExpertConfiguration event.
		bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(retentionLabel, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, 2, 1,
				2));
		bottomPanel.add(getRetentionField(), Utilities.gbc(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2));
		bottomPanel
				.add(getOfflineBox(), Utilities.gbc(1, 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2,
						6, 2, 2));
		bottomPanel.add(getRunningBox(), Utilities.gbc(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 6, 2,
				2));

		bottomPanel.add(alarmLevelLabel, Utilities.gbc(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 10, 2,
				2, 2));
		bottomPanel.add(archiveLevelLabel, Utilities.gbc(1, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 10, 2,
				2, 2));
		bottomPanel.add(severityLabel, Utilities.gbc(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 10, 2,
				2, 2));
		bottomPanel.add(getAlarmLevelField(), Utilities.gbc(0, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2,
				2, 0, 2));
		bottomPanel.add(getArchiveLevelField(), Utilities.gbc(1, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2,
				2, 0, 2));
		bottomPanel.add(getSeverityField(), Utilities.gbc(2, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2, 2, 0,
				0));

		setLayout(new GridBagLayout());
		add(top, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, 5));
		add(bottomPanel, Utilities.gbc(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 5));

		// Runs only after every widget and bottomPanel exists, because the registered callbacks
		// use the getters and bottomPanel directly.
		initPropertyChangeListener();

		// Starts with everything disabled; only a recordEditMode event of ADD or EDIT enables the
		// widgets.
		setEnabled(false);
	}

	private void initPropertyChangeListener() {
		// New context lists go straight into the combo model without reselecting anything, unlike
		// device servers, alarm systems and subsystems, which have fill-up methods that restore
		// the record's value.
		engine.addPropertyChangeListener("recordContexts",
				PropertyChangeListenerAdapter
						.p(((AcopComboBoxModel<String>) getContextCombo()
								.getModel())::setElements));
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
		// Applies the engine's current expert flag now, so the panel starts in the state the
		// engine already holds; the listener above handles only later changes.
		bottomPanel.setVisible(engine.isShowExpertConfiguration());
	}

	private JComboBox<AlarmLevel> getAlarmLevelCombo() {
		if(this.alarmLevelCombo == null) {
			alarmLevelCombo = new JComboBox<>(AlarmLevel.values());
			// When the user picks a band, the field is set to that band's code, for example
			// choosing ERROR writes String.valueOf(AlarmLevel.ERROR.getCode()) into
			// alarmLevelField.
			alarmLevelCombo.addItemListener(ItemListenerAdapter.<AlarmLevel>sel(e -> {
						// Skipped while displayAlarmLevel is running, so showing a record keeps
						// its exact stored level instead of replacing it with the band's code.
						if (!displayingAlarmLevel) {
							// Deferred with invokeLater because this can run from inside
							// alarmLevelField's own document listener, and Swing does not allow a
							// document to be changed during its own change notification.
							SwingUtilities
									.invokeLater(() -> alarmLevelField.setText(String.valueOf(e.getCode())));
						}
			}));
		}
		return this.alarmLevelCombo;
	}

	private JComboBox<String> getContextCombo() {
		if (this.contextCombo == null) {
			this.contextCombo = new JComboBox<String>();
			Utilities.setFixedSize(this.contextCombo, COMBO_PREF_DIM);
			this.contextCombo.setModel(new AcopComboBoxModel<String>(
					String.class));
			this.contextCombo.addItemListener(ItemListenerAdapter.selected(e -> {
						// The context is written to the record only in ADD or EDIT mode, so
						// selecting a context while the panel is read-only leaves the record alone
						// and does not notify the engine.
						if (engine.getRecordEditMode() == AlarmDatabaseManagerEngine.RecordEditMode.ADD
								|| engine.getRecordEditMode() == AlarmDatabaseManagerEngine.RecordEditMode.EDIT) {
							String ctx = (String) contextCombo.getSelectedItem();
							displayedAlarmRecord.setContext(ctx);
							// Lets the engine react to the new context, for example by sending new
							// deviceServers or subsystems lists, which then arrive through the
							// fill-up methods.
							engine.recordContextChanged(ctx);
						}
			}));
		}
		return this.contextCombo;
	}

	private JComboBox<String> getDeviceServerCombo() {
		if (this.deviceServerCombo == null) {
			this.deviceServerCombo = new JComboBox<String>();
			Utilities.setFixedSize(this.deviceServerCombo, COMBO_PREF_DIM);
			this.deviceServerCombo.setModel(new AcopComboBoxModel<String>(
					String.class));
			this.deviceServerCombo.addItemListener(ItemListenerAdapter.selected(e -> {
						// Writes to the record and the engine only when a record is present; the
						// field starts out null before the first record or clearPanel call.
						if (displayedAlarmRecord != null) {
							String selected = (String) deviceServerCombo.getSelectedItem();
							displayedAlarmRecord.setDeviceServer(selected);
							engine.setSelectedServer(selected);
						}
			}));
		}
		return this.deviceServerCombo;
	}

	private JComboBox<String> getAlarmSystemComboTop() {
		if (this.alarmSystemComboTop == null) {
			this.alarmSystemComboTop = new JComboBox<String>();
			Utilities.setFixedSize(this.alarmSystemComboTop, COMBO_PREF_DIM);
			this.alarmSystemComboTop.setModel(new AcopComboBoxModel<String>(
					String.class));
			this.alarmSystemComboTop.addItemListener(ItemListenerAdapter.selected(e -> {
						if (displayedAlarmRecord != null) {
							// The combo holds alarm system names, but the record stores the code
							// that the engine maps from the selected name.
							displayedAlarmRecord.setAlarmSystem(engine
									.getAlarmSystemCode((String) alarmSystemComboTop
											.getSelectedItem()));
						}
			}));
		}
		return this.alarmSystemComboTop;
	}

	private JTextField getExtensionField() {
		if (this.extensionField == null) {
			this.extensionField = new JTextField();
			Utilities.setFixedSize(this.extensionField, FIELD_PREF_DIM);
			this.extensionField
					.setToolTipText("Repository extension and subdirectory");
			// All three document events write the current text, so typing, deleting and setText
			// calls (including those from displayExtension) all update the record.
			this.extensionField.getDocument().addDocumentListener(
					new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {
							onExtensionFieldUpdate();
						}

						@Override
						public void insertUpdate(DocumentEvent e) {
							onExtensionFieldUpdate();
						}

						@Override
						public void changedUpdate(DocumentEvent e) {
							onExtensionFieldUpdate();
						}
					});
		}
		return extensionField;
	}

	/**
	 * Copies the whole field text, including an empty string, into the record's extension.
	 */
	private void onExtensionFieldUpdate() {
		String s = extensionField.getText();
		displayedAlarmRecord.setExtension(s);
	}

	private JComboBox<String> getSubsystemCombo() {
		if (this.subsystemCombo == null) {
			this.subsystemCombo = new JComboBox<String>();
			Utilities.setFixedSize(this.subsystemCombo, FIELD_PREF_DIM);
			this.subsystemCombo
					.setToolTipText("Control System Subsystem (informational)");
			this.subsystemCombo.setModel(new AcopComboBoxModel<String>(
					String.class));
			this.subsystemCombo.addItemListener(ItemListenerAdapter.selected(e -> {
						if (displayedAlarmRecord != null) {
							displayedAlarmRecord.setSubsystem((String) subsystemCombo
									.getSelectedItem());
						}
			}));
		}
		return subsystemCombo;
	}

	private JTextField getAlarmLevelField() {
		if (this.alarmLevelField == null) {
			this.alarmLevelField = new JTextField();
			Utilities.setFixedSize(this.alarmLevelField, FIELD_PREF_DIM);
			// The field uses an IntegerDocument, and its text is read back with Integer.parseInt
			// in the listener below.
			this.alarmLevelField.setDocument(new IntegerDocument());
			this.alarmLevelField
					.setToolTipText("Severity level to assign when the monitored server is not responding");

			this.alarmLevelField.getDocument().addDocumentListener(
					new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {
							onAlarmLevelFieldUpdate();
						}

						@Override
						public void insertUpdate(DocumentEvent e) {
							onAlarmLevelFieldUpdate();
						}

						@Override
						public void changedUpdate(DocumentEvent e) {
							onAlarmLevelFieldUpdate();
						}

						// Parses the field and stores the level in the record; an empty field, for
						// example after clearPanel, counts as 0.
						private void onAlarmLevelFieldUpdate() {
							String s = alarmLevelField.getText();
							s = (s.isEmpty()) ? "0" : s;
							int level = Integer.parseInt(s);
							displayedAlarmRecord.setAlarmLevel(level);
							// A level of 0 never moves the combo, so clearing the field keeps the
							// band that was shown; any other value chooses the band through
							// updateAlarmLevelCombo.
							if(level != 0) {
								updateAlarmLevelCombo(level);
							}
						}
					});
		}
		return this.alarmLevelField;
	}

	private JTextField getArchiveLevelField() {
		if (this.archiveLevelField == null) {
			this.archiveLevelField = new JTextField();
			Utilities.setFixedSize(this.archiveLevelField, FIELD_PREF_DIM);
			this.archiveLevelField.setDocument(new IntegerDocument());
			this.archiveLevelField
					.setToolTipText("Minimum severity level for archived alarms");

			this.archiveLevelField.getDocument().addDocumentListener(
					new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {
							onArchiveLevelFieldUpdate();
						}

						@Override
						public void insertUpdate(DocumentEvent e) {
							onArchiveLevelFieldUpdate();
						}

						@Override
						public void changedUpdate(DocumentEvent e) {
							onArchiveLevelFieldUpdate();
						}
					});
		}
		return this.archiveLevelField;
	}

	/**
	 * An empty archive field is stored as 0; otherwise the parsed integer is written to the
	 * record.
	 */
	private void onArchiveLevelFieldUpdate() {
		String s = archiveLevelField.getText();
		s = (s.isEmpty()) ? "0" : s;
		displayedAlarmRecord.setArchiveLevel(Integer.parseInt(s));
	}

	private JTextField getSeverityField() {
		if (this.severityField == null) {
			this.severityField = new JTextField();
			Utilities.setFixedSize(this.severityField, FIELD_PREF_DIM);
			this.severityField.setDocument(new IntegerDocument());
			this.severityField
					.setToolTipText("Minimum severity level for monitored alarms");

			this.severityField.getDocument().addDocumentListener(
					new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {
							onSeverityFieldUpdate();
						}

						@Override
						public void insertUpdate(DocumentEvent e) {
							onSeverityFieldUpdate();
						}

						@Override
						public void changedUpdate(DocumentEvent e) {
							onSeverityFieldUpdate();
						}
					});
		}
		return this.severityField;
	}

	/**
	 * Same empty-to-0 rule as the other numeric fields, applied to the severity level.
	 */
	private void onSeverityFieldUpdate() {
		String s = severityField.getText();
		s = (s.isEmpty()) ? "0" : s;
		displayedAlarmRecord.setSeverityLevel(Integer.parseInt(s));
	}

	private JTextField getRetentionField() {
		if (this.retentionField == null) {
			this.retentionField = new JTextField();
			Utilities.setFixedSize(this.retentionField, FIELD_PREF_DIM);
			this.retentionField.setDocument(new IntegerDocument());
			this.retentionField
					.setToolTipText("Maximum amount of time (seconds) to hold alarms in short term memory");

			this.retentionField.getDocument().addDocumentListener(
					new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {
							onRetentionFieldUpdate();
						}

						@Override
						public void insertUpdate(DocumentEvent e) {
							onRetentionFieldUpdate();
						}

						@Override
						public void changedUpdate(DocumentEvent e) {
							onRetentionFieldUpdate();
						}
					});
		}
		return this.retentionField;
	}

	/**
	 * Same empty-to-0 rule, applied to retention, which the tooltip gives in seconds.
	 */
	private void onRetentionFieldUpdate() {
		String s = retentionField.getText();
		s = (s.isEmpty()) ? "0" : s;
		displayedAlarmRecord.setRetention(Integer.parseInt(s));
	}

	private JCheckBox getOfflineBox() {
		if (offlineBox == null) {
			offlineBox = new JCheckBox("Offline");
			Utilities.setFixedSize(offlineBox, FIELD_PREF_DIM);
			offlineBox.setToolTipText("If checked server is marked as 'offline'");
			// Fires on both select and deselect; the flag is true only for SELECTED, so unticking
			// stores false.
			offlineBox.addItemListener(e -> displayedAlarmRecord
					.setOffline(e.getStateChange() == ItemEvent.SELECTED));
		}
		return offlineBox;
	}

	private JCheckBox getRunningBox() {
		if (runningBox == null) {
			runningBox = new JCheckBox("Running");
			Utilities.setFixedSize(runningBox, FIELD_PREF_DIM);
			runningBox.setToolTipText(
					"Server's alarms are ignored when context is marked as not running");
			// Same pattern as the offline box, applied to the record's running flag.
			runningBox.addItemListener(e -> displayedAlarmRecord
					.setRunning(e.getStateChange() == ItemEvent.SELECTED));
		}
		return runningBox;
	}

	/**
	 * Replaces the device server list, then tries to keep the displayed record's server selected
	 * by matching with equals.
	 */
	private void fillUpDeviceServerCombo(String[] deviceServers) {
		((AcopComboBoxModel<String>) getDeviceServerCombo().getModel())
				.setElements(deviceServers);

		boolean found = false;
		if (this.displayedAlarmRecord != null) {
			String displayed = displayedAlarmRecord.getDeviceServer();
			for (int i = 0; i < getDeviceServerCombo().getItemCount(); i++) {
				if (getDeviceServerCombo().getItemAt(i).equals(displayed)) {
					found = true;
					getDeviceServerCombo().setSelectedIndex(i);
					break;
				}
			}
		}

		// If there is no record or its server is not in the new list, the first server is
		// selected. A changed selection can fire the combo's listener, which writes that server
		// into the record and sends it to engine.setSelectedServer.
		if (!found) {
			if (getDeviceServerCombo().getItemCount() > 0) {
				getDeviceServerCombo().setSelectedIndex(0);
			} else {
				// An empty list gives selection index -1, so the combo shows nothing.
				getDeviceServerCombo().setSelectedIndex(-1);
			}
		}
	}

	/**
	 * Works like fillUpDeviceServerCombo, but matches by name, because the record holds an alarm
	 * system code.
	 */
	private void fillUpAlarmSystemCombo(String[] alarmSystems) {
		((AcopComboBoxModel<String>) getAlarmSystemComboTop().getModel())
				.setElements(alarmSystems);

		boolean found = false;
		if (this.displayedAlarmRecord != null) {
			// Converts the record's code to the name shown in the combo so the two can be compared
			// with equals.
			String displayed = engine.getAlarmSystemName(displayedAlarmRecord
					.getAlarmSystem());

			for (int i = 0; i < getAlarmSystemComboTop().getItemCount(); i++) {
				if (getAlarmSystemComboTop().getItemAt(i).equals(displayed)) {
					found = true;
					getAlarmSystemComboTop().setSelectedIndex(i);
					break;
				}
			}
		}

		if (!found) {
			if (getAlarmSystemComboTop().getItemCount() > 0) {
				getAlarmSystemComboTop().setSelectedIndex(0);
			} else {
				getAlarmSystemComboTop().setSelectedIndex(-1);
			}
		}
	}

    /*
     * When we receive a new list of subsystems, we try to show "displayedAlarmRecord" subsystem's combo by default
     * If the subsystem is not listed in the new list and the new list is not empty, default to first value of the list
     */
	private void fillUpSubsystemCombo(String[] subsystems) {

	    ((AcopComboBoxModel<String>)getSubsystemCombo().getModel()).setElements(subsystems);

		// Unlike the device server and alarm system lists, the selection is left alone when no
		// record is shown.
		if (this.displayedAlarmRecord != null) {

			String displayed = this.displayedAlarmRecord.getSubsystem();
			boolean found = false;

			/* Is newly displayed record subsystem in new list ? */
			for (int i = 0; i < getSubsystemCombo().getItemCount(); i++) {
				if (getSubsystemCombo().getItemAt(i).equals(displayed)) {
					found = true;
					getSubsystemCombo().setSelectedIndex(i);
					break;
				}
			}

			/* If not found in list, default to the first element of the list */
			if (!found && (subsystems != null && subsystems.length > 0)) {
				getSubsystemCombo().setSelectedIndex(0);
			}
		}
	}

	///////////
	/// set displayed panel record
	///////////

	public void panelAlarmRecordUpdate(AlarmRecord record) {

		// A null record resets the panel through clearPanel, which installs a new empty
		// AlarmRecord instead of leaving the field null.
		if (record == null) {
			clearPanel();
		} else {
			// Keeps the result of record.clone() rather than the engine's instance, and the
			// display steps below and later user edits work on that object.
			displayedAlarmRecord = record.clone();
			// Each display step changes a widget whose listener may write the same value back into
			// displayedAlarmRecord, and in ADD or EDIT mode displayContext also notifies the
			// engine. These writes are why the record is marked not changed afterwards.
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

			// Filling the components does not count as a change of the record
			displayedAlarmRecord.setNotChanged();
		}
	}

	/**
	 * Selects the context by value; the context model's behaviour for a value not in its list is
	 * not handled here.
	 */
	private void displayContext(AlarmRecord record) {
		this.getContextCombo().setSelectedItem(record.getContext());
	}

	private void displayDeviceServer(AlarmRecord record) {
		getDeviceServerCombo().setSelectedItem(record.getDeviceServer());
	}

	private void displayAlarmSystem(AlarmRecord record) {
		String selectedSystem = engine.getAlarmSystemName(record
				.getAlarmSystem());
		getAlarmSystemComboTop().setSelectedItem(selectedSystem);
	}

	private void displayExtension(AlarmRecord record) {
		getExtensionField().setText(record.getExtension());
	}

	/**
	 * Selects the matching subsystem or falls back to the first entry; when the list is empty the
	 * selection stays as it is.
	 */
	private void displaySubsystem(AlarmRecord record) {
		String val = record.getSubsystem();
		for (int i = 0; i < getSubsystemCombo().getItemCount(); i++) {
			if (getSubsystemCombo().getItemAt(i).equals(val)) {
				getSubsystemCombo().setSelectedIndex(i);
				return;
			}
		}

		if (getSubsystemCombo().getItemCount() > 0) {
			getSubsystemCombo().setSelectedIndex(0);
		}
	}

	private void displayOffline(AlarmRecord record) {
		getOfflineBox().setSelected(record.getOffline());
	}

	private void displayRunning(AlarmRecord record) {
		getRunningBox().setSelected(record.getRunning());
	}

	/**
	 * The combo is updated first, with displayingAlarmLevel set, so the combo listener cannot
	 * overwrite the field. The finally block clears the flag even if the update throws.
	 */
	private void displayAlarmLevel(AlarmRecord record) {
		int level = record.getAlarmLevel();
		displayingAlarmLevel = true;
		try {
			updateAlarmLevelCombo(level);
		} finally {
			displayingAlarmLevel = false;
		}
		// Setting the text fires the field's listener, which stores the level in the record and
		// asks for the same band again, so the combo does not change a second time.
		getAlarmLevelField().setText(String.valueOf(level));
	}

	/**
	 * Maps a numeric level to a band by thresholds: below ERROR's code gives WARNING, from ERROR's
	 * code up to just below FATAL's code gives ERROR, and FATAL's code or higher gives FATAL. For
	 * example, a level equal to ERROR.getCode() shows ERROR.
	 */
	private void updateAlarmLevelCombo(final int level) {
		AlarmLevel al;
		if(level < AlarmLevel.ERROR.getCode()) {
			al = AlarmLevel.WARNING;
		} else if(level < AlarmLevel.FATAL.getCode()) {
			al = AlarmLevel.ERROR;
		} else {
			al = AlarmLevel.FATAL;
		}
		// Selects only when the band actually changes, so a level that stays in the same band
		// fires no item event and queues no write to the field.
		if(getAlarmLevelCombo().getSelectedItem() != al) {
			getAlarmLevelCombo().setSelectedItem(al);
		}
	}

	private void displayArchiveLevel(AlarmRecord record) {
		getArchiveLevelField().setText(
				Integer.valueOf(record.getArchiveLevel()).toString());
	}

	private void displaySeverityLevel(AlarmRecord record) {
		getSeverityField()
				.setText(Integer.valueOf(record.getSeverityLevel()).toString());
	}

	private void displayRetention(AlarmRecord record) {
		getRetentionField().setText(
				Integer.valueOf(record.getRetention()).toString());
	}

	// We settle panel components based on edit mode
	private void panelRecordEditModeUpdate(
			AlarmDatabaseManagerEngine.RecordEditMode mode) {
		// Only ADD and EDIT make the panel editable; every other mode disables all widgets.
		boolean enabled = (mode == AlarmDatabaseManagerEngine.RecordEditMode.ADD || mode == AlarmDatabaseManagerEngine.RecordEditMode.EDIT);

		setEnabled(enabled);

		// We reset changed status to false
		if (enabled && this.displayedAlarmRecord != null) {
			// Entering an editable mode resets the change flag, so only edits made from now on
			// count as changes.
			this.displayedAlarmRecord.setNotChanged();
		}
	}

	/**
	 * Overridden because JComponent.setEnabled does not reach child components. Each label, combo,
	 * field and checkbox is switched one by one, and the getters create any widget not yet built.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		this.contextLabel.setEnabled(enabled);
		this.getContextCombo().setEnabled(enabled);
		deviceServerLabel.setEnabled(enabled);
		this.getDeviceServerCombo().setEnabled(enabled);
		alarmSystemLabelTop.setEnabled(enabled);
		this.getAlarmSystemComboTop().setEnabled(enabled);
		subsystemLabel.setEnabled(enabled);
		this.getSubsystemCombo().setEnabled(enabled);
		this.getOfflineBox().setEnabled(enabled);
		this.getRunningBox().setEnabled(enabled);
		extensionLabel.setEnabled(enabled);
		this.getExtensionField().setEnabled(enabled);
		retentionLabel.setEnabled(enabled);
		this.getRetentionField().setEnabled(enabled);
		alarmLevelLabel.setEnabled(enabled);
		this.getAlarmLevelField().setEnabled(enabled);
		archiveLevelLabel.setEnabled(enabled);
		this.getArchiveLevelField().setEnabled(enabled);
		severityLabel.setEnabled(enabled);
		this.getSeverityField().setEnabled(enabled);
		levelLabel.setEnabled(enabled);
		this.getAlarmLevelCombo().setEnabled(enabled);
	}

	/**
	 * Installs the new record first, so the document events from the setText calls below write
	 * into it; the empty numeric fields are stored as 0. The combos keep their current selections.
	 */
	public void clearPanel() {
		this.displayedAlarmRecord = new AlarmRecord();
		this.getExtensionField().setText("");
		this.getOfflineBox().setSelected(false);
		this.getRunningBox().setSelected(false);
		this.getAlarmLevelField().setText("");
		this.getArchiveLevelField().setText("");
		this.getSeverityField().setText("");
		this.getRetentionField().setText("");
	}

	/**
	 * Returns the live object the panel edits, not a copy, so later user edits also show up in the
	 * reference the caller holds.
	 */
	public AlarmRecord getCurrentlyDisplayedRecord() {
		return this.displayedAlarmRecord;
	}
}
