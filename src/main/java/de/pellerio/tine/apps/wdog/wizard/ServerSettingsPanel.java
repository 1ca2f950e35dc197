/*
 * Wizard page that edits a ServerSettings: setSettings copies its values into the widgets, and
 * getUpdatedSettings writes the widgets back into that same object. Choosing a context, or loading
 * settings that have one, queries that context's subsystems through TQuery on the master panel's
 * executor. setSubsystems posts the answer to the event thread and reselects the stored subsystem.
 * defaultValues refills the widgets with the ServerSettings defaults without touching the settings
 * object.
 */
package de.pellerio.tine.apps.wdog.wizard;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.DecoratedCombo;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The panel displayed to the user to define the server settings.
 */
public class ServerSettingsPanel extends WizardStepPage
{
	private static final long serialVersionUID = -8121178438222321053L;

	/**
	 * The listener lambda reads masterPanel only when a context is chosen, by which time
	 * construction has finished; each choice starts one background subsystem query.
	 */
	private JComboBox<String> contextCombo = new DecoratedCombo(new AcopComboBoxModel(String.class),
		new DecoratedCombo.ComboListener<String>((s) -> masterPanel.getExecutor().execute(() -> setSubsystems(TQuery.getDeviceSubsystems(s))), null));

	private JTextField serverField;
	private JComboBox<String> subsystemCombo = new JComboBox<>(new AcopComboBoxModel(String.class));
	private JTextField fecNameField;
	private JTextField portOffsetField;
	private JTextField descriptionField;
	private JTextField locationField;
	private JTextField hardwareField;
	private JTextField responsibleField;

	/**
	 * Set by setSettings and read by getUpdatedSettings and setSubsystems, so setSettings must run
	 * before either is used.
	 */
	private ServerSettings settings;

	public ServerSettingsPanel(WizardMasterPanel master)
	{
		super(master, Step.Server, "Define your server settings",
			Optional.of("if you are not sure about any setting, leave it as it is"));

		this.serverField = new JTextField();
		this.fecNameField = new JTextField(6);
		this.portOffsetField = new JTextField();
		// Accepts 0 to 0xFFFF (65535) inclusive; a value such as 70000, or non-numeric text, makes
		// RangeIntegerDocument.parseNumber return null.
		this.portOffsetField.setDocument(new RangeIntegerDocument(0, 0xFFFF));
		this.descriptionField = new JTextField();
		this.locationField = new JTextField();
		this.hardwareField = new JTextField();
		this.responsibleField = new JTextField();

		contextCombo.setToolTipText(Utilities.createTooltip(ServerSettings.CONTEXT_H));
		subsystemCombo.setToolTipText(Utilities.createTooltip(ServerSettings.SUBSYSTEM_H));
		serverField.setToolTipText(Utilities.createTooltip(ServerSettings.SERVER_H));
		fecNameField.setToolTipText(Utilities.createTooltip(ServerSettings.FEC_H));
		portOffsetField.setToolTipText(Utilities.createTooltip(ServerSettings.PORT_OFFSET_H));
		descriptionField.setToolTipText(Utilities.createTooltip(ServerSettings.DESCRIPTION_H));
		locationField.setToolTipText(Utilities.createTooltip(ServerSettings.LOCATION_H));
		hardwareField.setToolTipText(Utilities.createTooltip(ServerSettings.HARDWARE_H));
		responsibleField.setToolTipText(Utilities.createTooltip(ServerSettings.RESPONSIBLE_H));

		final JPanel settingsPanel = new JPanel(new GridBagLayout());
		// The pre-increment puts the first label and field in row 1, so the nine pairs fill rows 1
		// to 9.
		int y = 0;

		TooltipLabel label = new TooltipLabel("Context:", ServerSettings.CONTEXT_H);
		settingsPanel.add(label, constraints(++y, true));
		settingsPanel.add(contextCombo, constraints(y, false));

		label = new TooltipLabel("Server:", ServerSettings.SERVER_H);
		settingsPanel.add(label, constraints(++y, true));
		settingsPanel.add(serverField, constraints(y, false));

		label = new TooltipLabel("Subsystem:", ServerSettings.SUBSYSTEM_H);
		settingsPanel.add(label, constraints(++y, true));
		settingsPanel.add(subsystemCombo, constraints(y, false));

		label = new TooltipLabel("FEC Name:", ServerSettings.FEC_H);
		settingsPanel.add(label, constraints(++y, true));
		settingsPanel.add(fecNameField, constraints(y, false));

		label = new TooltipLabel("Port Offset:", ServerSettings.PORT_OFFSET_H);
		settingsPanel.add(label, constraints(++y, true));
		settingsPanel.add(portOffsetField, constraints(y, false));
		
		label = new TooltipLabel("Responsible:", ServerSettings.RESPONSIBLE_H);
		settingsPanel.add(label, constraints(++y, true));
		settingsPanel.add(responsibleField, constraints(y, false));

		label = new TooltipLabel("Hardware:", ServerSettings.HARDWARE_H);
		settingsPanel.add(label, constraints(++y, true));
		settingsPanel.add(hardwareField, constraints(y, false));

		label = new TooltipLabel("Location:", ServerSettings.LOCATION_H);
		settingsPanel.add(label, constraints(++y, true));
		settingsPanel.add(locationField, constraints(y, false));

		label = new TooltipLabel("Description:", ServerSettings.DESCRIPTION_H);
		settingsPanel.add(label, constraints(++y, true));
		settingsPanel.add(descriptionField, constraints(y, false));

		add(new JPanel(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 1, 1, 0.4, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		add(settingsPanel, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
		add(new JPanel(), de.pellerio.tine.apps.common.util.Utilities.gbc(2, 2, 1, 1, 0.4, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));
	}

	private static GridBagConstraints constraints(int y, boolean label)
	{
		// Labels go to column 0 without fill, and fields go to column 1 of the same row with BOTH
		// fill, so each field lines up with its label.
		return de.pellerio.tine.apps.common.util.Utilities.gbc(label ? 0 : 1, y, 1, 1, label ? 0 : 1, 0, GridBagConstraints.WEST, label ? GridBagConstraints.NONE : GridBagConstraints.BOTH, 0, 0, 5, 5);
	}

	/**
	 * Set the initial settings to display.
	 * 
	 * @param settings the settings to display
	 * @param contexts available device contexts
	 */
	public void setSettings(ServerSettings settings, String[] contexts)
	{
		// Passing the same object again keeps whatever the user has typed; another object, even an
		// equal one, reloads every widget.
		if (this.settings == settings) {
			return;
		}

		this.settings = settings;

		((AcopComboBoxModel) contextCombo.getModel()).setElements(contexts);
		// The stored subsystem may not be in the combo's list yet; setSubsystems selects it again
		// once the query answers.
		contextCombo.setSelectedItem(settings.getContext());
		subsystemCombo.setSelectedItem(settings.getSubsystem());
		serverField.setText(settings.getServer());
		fecNameField.setText(settings.getFec());
		descriptionField.setText(settings.getDescription());
		locationField.setText(settings.getLocation());
		hardwareField.setText(settings.getHardware());
		responsibleField.setText(settings.getResponsible());
		portOffsetField.setText(String.valueOf(settings.getPortOffset()));

		// A null context skips the subsystem query and leaves the subsystem list as it was.
		if (settings.getContext() != null) {
			masterPanel.getExecutor().execute(() -> {
				setSubsystems(TQuery.getDeviceSubsystems(settings.getContext()));
			});
		}
	}

	/**
	 * Return the updated settings the user has defined.
	 * 
	 * @return the settings
	 */
	public ServerSettings getUpdatedSettings()
	{
		// Writes into the object given to setSettings rather than into a copy, so the caller's
		// object changes too.
		settings.setContext((String) contextCombo.getSelectedItem());
		settings.setSubsystem((String) subsystemCombo.getSelectedItem());
		settings.setServer(serverField.getText());
		settings.setFec(fecNameField.getText());
		settings.setDescription(descriptionField.getText());
		settings.setLocation(locationField.getText());
		settings.setHardware(hardwareField.getText());
		settings.setResponsible(responsibleField.getText());
		// Integer.parseInt throws NumberFormatException when the field is empty, for example after
		// the user cleared it.
		settings.setPortOffset(Integer.parseInt(portOffsetField.getText()));

		return settings;
	}

	@Override
	protected void defaultValues()
	{
		// Only the widgets change here; the settings object takes these values when
		// getUpdatedSettings is called.
		contextCombo.setSelectedItem(ServerSettings.CONTEXT_D);
		subsystemCombo.setSelectedItem(ServerSettings.SUBSYSTEM_D);
		serverField.setText(ServerSettings.SERVER_D);
		fecNameField.setText(ServerSettings.FEC_D);
		descriptionField.setText(ServerSettings.DESCRIPTION_D);
		locationField.setText(ServerSettings.LOCATION_D);
		hardwareField.setText(ServerSettings.HARDWARE_D);
		responsibleField.setText(ServerSettings.RESPONSIBLE_D);
		portOffsetField.setText(String.valueOf(ServerSettings.PORT_OFFSET_D));
	}

	/**
	 * May be called from the executor thread, so the model change runs on the event thread. It
	 * reselects the subsystem stored in settings, not the one currently shown, so a choice not yet
	 * written back by getUpdatedSettings is replaced.
	 */
	private void setSubsystems(String[] subsystems)
	{
		SwingUtilities.invokeLater(() -> {
			((AcopComboBoxModel) subsystemCombo.getModel()).setElements(subsystems);
			subsystemCombo.setSelectedItem(settings.getSubsystem());
		});
	}
}
