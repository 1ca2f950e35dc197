/*
 * Small dialog that asks for a group name and adds it to the engine as a new `Group`. Pressing
 * Enter in the text field and clicking OK both go through `confirm`, which adds the group only for
 * a non-empty name and then closes the dialog. The field is cleared on every `setVisible` call, on
 * cancel and after confirming, so a reopened dialog never shows an old name.
 */
package de.pellerio.tine.apps.ensadmin;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

@AutoScalable
public class AddNewGroupWindow extends JDialog {

	private static final long serialVersionUID = 1L;

	private JPanel contentPanel;
	private JButton addButton;
	private JButton cancelButton;
	private JTextField groupNameTextField;
	private ENSAdminEngine engine;

	public AddNewGroupWindow(ENSAdminEngine engine) {
		super();
		this.engine = engine;
		setTitle("Add New Group");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setContentPane(getContentPanel());
		setIconImage(Utilities.getImage("ensadministration.png"));
		// The fixed size is set after the content pane, overriding any packed size.
		setSize(210, 130);
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());

			contentPanel.add(new JLabel("Enter group name:"), Utilities.gbc(0,
					0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 5));

			contentPanel.add(getGroupNameTextField(), Utilities.gbc(0, 1, 4, 1,
					1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, 5));

			contentPanel.add(getAddButton(), Utilities.gbc(0, 2, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, 5));

			contentPanel.add(getCancelButton(), Utilities.gbc(3, 2, 1, 1, 1.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
		}

		return contentPanel;
	}

	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton("OK");
			addButton.addActionListener(e -> confirm());
		}
		return addButton;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(e -> {
				resetFields();
				dispose();
			});
		}
		return cancelButton;
	}

	private JTextField getGroupNameTextField() {
		if (groupNameTextField == null) {
			groupNameTextField = new JTextField();
			groupNameTextField.addActionListener(e -> confirm());
		}
		return groupNameTextField;
	}

	private void confirm() {
		String name = getGroupNameTextField().getText();
		// An empty name closes the dialog without adding anything; whitespace-only names are not
		// trimmed and are added as given.
		if (!name.isEmpty()) {
			engine.addGroup(new Group(name, true));
		}
		resetFields();
		dispose();
	}

	private void resetFields() {
		getGroupNameTextField().setText("");
	}

	/**
	 * Clears the field on every call, whether showing or hiding.
	 */
	@Override
	public void setVisible(boolean b) {
		resetFields();
		super.setVisible(b);
	}
}
