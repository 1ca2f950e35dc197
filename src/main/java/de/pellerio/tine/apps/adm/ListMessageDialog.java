/*
 * Shows a modal dialog with a message label above a scrollable, disabled list of strings and an OK
 * button below. The constructor builds the layout through lazily created component getters, then
 * fills the list and makes the dialog visible. Because the dialog is modal, the constructor
 * returns only after OK or the window close disposes it.
 */
package de.pellerio.tine.apps.adm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The ListMessageDialog class provides a modal message showing a list of items.
 */

@SuppressWarnings("serial")
public class ListMessageDialog extends JDialog {
	private JLabel textLabel;
	private JPanel labelPanel;
	private JButton okButton;
	private JPanel buttonPanel;
	private JList list;
	private JScrollPane listPane;
	private JPanel contentPanel;
	private String message;

	/**
	 * Constructor.
	 *
	 * @param comp component that will generate the dialog
	 * @param missingFiles list of CSV files to be reported as missing
	 * @param title dialog title
	 * @param message message string to accompany missing files in dialog
	 */
	public ListMessageDialog(Component comp, String[] missingFiles, String title, String message) {

		super(JOptionPane.getFrameForComponent(comp), title, true);
		// Must be set before initialize(), because getTextLabel() reads message only once, when it
		// first creates the label.
		this.message = message;
		initialize();
		showDialog(comp, missingFiles);
	}

	private void initialize() {

		this.setLayout(new GridBagLayout());
		// One cell with weight 1.0 both ways and BOTH fill lets the content panel grow with the
		// dialog, inset 11 pixels on every side.
		this.add(getContentPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(11, 11, 11, 11), 1, 1));
		setSize(500, 250);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	private JPanel getContentPanel() {

		// Each getter builds its component on the first call and returns the cached one
		// afterwards, so this tree is assembled once.
		if (contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout());
			contentPanel.add(getLabelPanel(), BorderLayout.NORTH);
			contentPanel.add(getListPane(), BorderLayout.CENTER);
			contentPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return contentPanel;
	}

	private JPanel getLabelPanel() {

		if (labelPanel == null) {
			labelPanel = new JPanel();
			labelPanel.add(getTextLabel());
		}
		return labelPanel;
	}

	private JLabel getTextLabel() {

		if (textLabel == null) {
			textLabel = new JLabel(message);
		}
		return textLabel;
	}

	private JScrollPane getListPane() {

		if (listPane == null) {
			listPane = new JScrollPane(getList());
		}
		return listPane;
	}

	private JList getList() {

		if (list == null) {
			list = new JList();
			// Disabled so the entries can be read but not selected.
			list.setEnabled(false);
		}
		return list;
	}

	private JPanel getButtonPanel() {

		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.add(getOkButton());
		}
		return buttonPanel;
	}

	private JButton getOkButton() {

		if (okButton == null) {
			okButton = new JButton("OK");
			okButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {

					dispose();
				}
			});
		}
		return okButton;
	}

	private void showDialog(Component c, String[] missingFiles) {

		// Replaces any earlier list contents with the given array.
		getList().setListData(missingFiles);
		setLocationRelativeTo(c);
		setVisible(true);
	}
}
