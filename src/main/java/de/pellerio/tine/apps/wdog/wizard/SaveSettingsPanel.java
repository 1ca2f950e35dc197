/*
 * Wizard page with two radio buttons in one ButtonGroup, choosing between uploading the
 * configuration to a watchdog server and saving it to a file; file is preselected. getSelection
 * maps the pressed button to a Selection value, and setInitialSelection restores one.
 */
package de.pellerio.tine.apps.wdog.wizard;

import de.pellerio.tine.apps.wdog.wizard.StartingConfigPanel.Selection;

import java.awt.GridBagConstraints;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel that allows the user to choose whether the configuration 
 * is uploaded to a server or saved to a file.
 */
public class SaveSettingsPanel extends WizardStepPage
{
	private static final long serialVersionUID = 1L;

	private JRadioButton saveToFile;

	private JRadioButton uploadToServer = new JRadioButton("Upload to an existing watchdog server");

	public SaveSettingsPanel(WizardMasterPanel masterPanel)
	{
		super(masterPanel, Step.Save, "Where do you want to save the configuration file?", Optional.empty());

		// Both buttons get the page's double-click adapter from WizardStepPage.
		uploadToServer.addMouseListener(getDoubleClickMouseAdapter());

		this.saveToFile = new JRadioButton("Save to file");
		saveToFile.addMouseListener(getDoubleClickMouseAdapter());

		final ButtonGroup bg = new ButtonGroup();
		bg.add(uploadToServer);
		bg.add(saveToFile);
		
		saveToFile.setSelected(true);
		
		add(new JPanel(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 1, 3, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
		add(uploadToServer, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 0, 5, 0));
		add(saveToFile, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 3, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 0, 5, 0));
	}

	/**
	 * Get the selection the user has made, or {@link Selection#EMPTY} if none chosen.
	 * 
	 * @return the selection
	 */
	public Selection getSelection()
	{
		if (uploadToServer.isSelected()) {
			return Selection.SERVER;
		}
		if (saveToFile.isSelected()) {
			return Selection.FILE;
		}

		// Reached only when neither button is selected, since the constructor preselects file.
		return Selection.EMPTY;
	}

	public void setInitialSelection(Selection selection)
	{
		// Any value but SERVER, including EMPTY or null, selects file.
		if (selection == Selection.SERVER) {
			uploadToServer.setSelected(true);
		} else {
			saveToFile.setSelected(true);
		}
	}

	/**
	 * Nothing to reset; the current radio choice is kept.
	 */
	@Override
	protected void defaultValues()
	{
		//nothing
	}
}
