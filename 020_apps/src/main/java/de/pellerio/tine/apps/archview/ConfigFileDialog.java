/*
 * Shows a modal Swing dialog that asks for a file name and a description. OK hands both strings to
 * the engine's saveConfigurationFile and closes the dialog, while Cancel only closes it. The
 * content is one GridBag column of four rows: two caption labels, the two labelled text fields,
 * and the buttons.
 */
package de.pellerio.tine.apps.archview;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConfigFileDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JButton okButton;
	private JButton cancelButton;
	private JTextField nameField;
	private JTextField descriptionField;
	private JLabel nameLabel;
	private JLabel descriptionLabel;
	private JPanel contentPanel;
	/**
	 * Fixed 120 by 21 size for both text fields; an empty JTextField with no column count would
	 * otherwise prefer a very narrow width.
	 */
	private Dimension dim = new Dimension (120, 21);
	/**
	 * Shared fixed size for both buttons, so OK and Cancel are each 80 by 21 whatever their label
	 * length.
	 */
	private Dimension dimB = new Dimension (80, 21);
	private JLabel label1;
	private JLabel label2;
	private ArchiverEngine engine;
	
	public ConfigFileDialog (ArchiverEngine engine) {
		this.engine = engine;
		initialize ();
	}
	
	private void initialize () {
		this.setTitle("Save configuration file");
		this.setSize (250, 180);
		// Being modal, the dialog blocks the caller's setVisible call until the dialog is closed
		// or disposed.
		this.setModal(true);
		this.setContentPane(getContentPanel());
	}

	/**
	 * Builds the panel only on the first call; later calls return the same panel, so components
	 * and listeners are not added twice.
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());
			
			label1 = new JLabel ("Save the Current selection in a");
			label2 = new JLabel ("User-Configuration File");
			contentPanel.add (label1, new GridBagConstraints (0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (5, 5, 0, 5), 0, 0));
			contentPanel.add (label2, new GridBagConstraints (0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (1, 5, 5, 5), 0, 0));
			
			JPanel fieldPanel = new JPanel (new GridBagLayout());
			nameLabel = new JLabel ("File name:");
			fieldPanel.add(nameLabel, new GridBagConstraints (0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets (2, 2, 2, 2), 0, 0));
			nameField = new JTextField ();
			nameField.setMaximumSize(dim);
			nameField.setMinimumSize(dim);
			nameField.setPreferredSize(dim);
			fieldPanel.add(nameField, new GridBagConstraints (1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets (2, 2, 2, 2), 0, 0));
			
			descriptionLabel = new JLabel ("Description:");
			fieldPanel.add(descriptionLabel, new GridBagConstraints (0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets (2, 2, 2, 2), 0, 0));
			descriptionField = new JTextField ();
			descriptionField.setMaximumSize(dim);
			descriptionField.setMinimumSize(dim);
			descriptionField.setPreferredSize(dim);
			fieldPanel.add(descriptionField, new GridBagConstraints (1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets (2, 2, 2, 2), 0, 0));

			// This is the only row with a nonzero vertical weight, so any spare height of the 250
			// by 180 dialog goes to the field row, and the fields stay centred in it.
			contentPanel.add(fieldPanel, new GridBagConstraints (0, 2, 1, 1, 0, 0.1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (5, 5, 5, 5), 0, 0));
			
			okButton = new JButton ("OK");
			okButton.addActionListener(new ActionListener () {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The field texts are passed as typed, empty strings included; dispose runs
					// only after this call returns.
					engine.saveConfigurationFile(nameField.getText(), descriptionField.getText());
					ConfigFileDialog.this.dispose();
				}
			});
			okButton.setMaximumSize(dimB);
			okButton.setMinimumSize(dimB);
			okButton.setPreferredSize(dimB);
			
			cancelButton = new JButton ("Cancel");
			cancelButton.addActionListener(new ActionListener () {

				@Override
				public void actionPerformed(ActionEvent e) {
					ConfigFileDialog.this.dispose();
				}
			});
			cancelButton.setMaximumSize(dimB);
			cancelButton.setMinimumSize(dimB);
			cancelButton.setPreferredSize(dimB);

			JPanel buttonPanel = new JPanel(new GridBagLayout ());
			// The outer insets of 11 and the inner ones of 1 leave an 11-pixel margin at each side
			// and a 2-pixel gap between the buttons.
			buttonPanel.add(okButton, new GridBagConstraints (0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets (1, 11, 11, 1), 0, 0));
			buttonPanel.add(cancelButton, new GridBagConstraints (1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets (1, 1, 11, 11), 0, 0));
			contentPanel.add(buttonPanel, new GridBagConstraints (0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets (3, 3, 3, 3), 0, 0));
		}
		return contentPanel;
	}

}
