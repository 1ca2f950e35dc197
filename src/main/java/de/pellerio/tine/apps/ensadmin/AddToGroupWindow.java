/*
 * Dialog that adds a device server to a group with a chosen subsystem, group index and optional
 * device prefix and suffix. `fillFields` must run first: it stores the context, server and group,
 * clears the inputs and loads the context's subsystems into the combo box. `setVisible` then
 * proposes the next free index from the engine's group members. Add snapshots the inputs, runs
 * `engine.addDeviceServerToGroup` on the engine's executor and closes the dialog at once, so any
 * error shows up later in a separate message box.
 */
package de.pellerio.tine.apps.ensadmin;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.addrUtils.GrpMbr;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

@AutoScalable
public class AddToGroupWindow extends JDialog {

	private static final long serialVersionUID = 1L;

	private JLabel titleLabel;

	private JButton addButton;
	private JButton cancelButton;

	private JTextField groupIndexTextField;
	private JTextField devicePrefixTextField;
	private JTextField deviceSuffixTextField;

	private JComboBox<String> subSystemsComboBox;

	/**
	 * These three are set only by `fillFields`; while any is null, `sendToENS` does nothing.
	 */
	private String context;
	private String deviceServer;
	private Group group;

	private JPanel contentPanel;

	private ENSAdminEngine engine;

	public AddToGroupWindow(ENSAdminEngine engine) {
		super();
		this.engine = engine;
		initialize();
	}

	private void initialize() {
		setTitle("Add to group");
		setContentPane(getContentPanel());
		pack();
		setSize(300, 230);
		setResizable(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Utilities.getImage("ensadministration.png"));
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());

			contentPanel.add(getTitleLabel(), Utilities.gbc(0, 0, 2, 1, 1.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));

			contentPanel.add(new JLabel("Choose SubSystem: "),
					Utilities.gbc(0, 1, 1, 1, 1.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE,
							5));
			contentPanel.add(getSubSystemsComboBox(), Utilities.gbc(1, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 5));

			contentPanel.add(new JLabel("Enter Group Index: "),
					Utilities.gbc(0, 2, 1, 1, 1.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE,
							5));
			contentPanel.add(getGroupIndexTextField(), Utilities.gbc(1, 2, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					5));

			contentPanel.add(new JLabel("Enter Device Prefix: "),
					Utilities.gbc(0, 3, 1, 1, 1.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE,
							5));
			contentPanel.add(getDevicePrefixTextField(), Utilities.gbc(1, 3, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 5));

			contentPanel.add(new JLabel("Enter Device Postfix: "),
					Utilities.gbc(0, 4, 1, 1, 1.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE,
							5));
			contentPanel.add(getDeviceSuffixTextField(), Utilities.gbc(1, 4, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 5));

			contentPanel.add(getAddButton(), Utilities.gbc(0, 5, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
			contentPanel.add(getCancelButton(), Utilities.gbc(1, 5, 1, 1, 1.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
		}

		return contentPanel;
	}

	private void sendToENS() {
		if ((context == null) || (deviceServer == null) || (group == null)
				|| (getSubSystemsComboBox().getSelectedItem() == null)
				|| (getGroupIndexTextField().getText() == null)) {
			return;
		}

		// Inputs are copied on the event thread so the executor task does not read Swing
		// components.
		final String ctx = context;
		final String server = deviceServer;
		final Group grp = group;
		final String subSystem = (String) getSubSystemsComboBox().getSelectedItem();
		final String indexText = getGroupIndexTextField().getText();
		final String prefixText = getDevicePrefixTextField().getText();
		final String suffixText = getDeviceSuffixTextField().getText();
		engine.getExecutorService().execute(() -> {
			String devicePrefix = prefixText;
			// A blank or whitespace-only prefix, such as "  ", is passed to the engine as null,
			// and the suffix is handled the same way.
			if (devicePrefix.trim().isEmpty()) {
				devicePrefix = null;
			}

			String deviceSuffix = suffixText;
			if (deviceSuffix.trim().isEmpty()) {
				deviceSuffix = null;
			}

			try {
				// `IntegerDocument` limits what can be typed, but an empty field still reaches
				// here as "" and throws, which produces the "Invalid Index" message.
				int index = Integer.parseInt(indexText);
				int res = engine.addDeviceServerToGroup(ctx, grp,
						server, subSystem, index, devicePrefix,
						deviceSuffix);
				// Any non-zero result is an error code, shown with its `TErrorList` text.
				if (res != 0) {
					JOptionPane.showMessageDialog(null, "Error while adding "
							+ server + " to group " + grp + "\n"
							+ TErrorList.getErrorString(res), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(null, "Index is not valid.",
						"Invalid Index", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton("Add");
			// The dialog is disposed right after the task is queued, before the engine call
			// completes.
			addButton.addActionListener(e -> {
				sendToENS();
				dispose();
			});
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

	private JTextField getGroupIndexTextField() {
		if (groupIndexTextField == null) {
			groupIndexTextField = new JTextField();
			groupIndexTextField.setDocument(new IntegerDocument());
			Utilities.setFixedSize(groupIndexTextField, new Dimension(50, 21));
		}
		return groupIndexTextField;
	}

	private JTextField getDevicePrefixTextField() {
		if (devicePrefixTextField == null) {
			devicePrefixTextField = new JTextField("");
			Utilities.setFixedSize(devicePrefixTextField, new Dimension(50, 21));
		}
		return devicePrefixTextField;
	}

	private JTextField getDeviceSuffixTextField() {
		if (deviceSuffixTextField == null) {
			deviceSuffixTextField = new JTextField();
			Utilities.setFixedSize(deviceSuffixTextField, new Dimension(50, 21));
		}
		return deviceSuffixTextField;
	}

	private JComboBox<String> getSubSystemsComboBox() {
		if (subSystemsComboBox == null) {
			subSystemsComboBox = new JComboBox<String>(new AcopComboBoxModel(
					String.class));
			Utilities.setFixedSize(subSystemsComboBox, new Dimension(130, 21));
		}
		return subSystemsComboBox;
	}

	/**
	 * Only the index is cleared; the prefix and suffix keep their text.
	 */
	public void resetFields() {
		getGroupIndexTextField().setText("");
	}

	public void fillFields(String context, String deviceServer, Group group) {
		this.context = context;
		this.deviceServer = deviceServer;
		this.group = group;

		getGroupIndexTextField().setText("");
		getDevicePrefixTextField().setText("");
		getDeviceSuffixTextField().setText("");

		getTitleLabel().setText("Add " + deviceServer + " to group " + group);

		// If the query returns null, the combo box keeps its previous subsystems; a non-empty
		// result selects its first entry.
		String[] subsystems = TQuery.getDeviceSubsystems(context);
		if (subsystems != null) {
			((AcopComboBoxModel) getSubSystemsComboBox().getModel())
					.setElements(subsystems);
			if (subsystems.length > 0) {
				((AcopComboBoxModel) getSubSystemsComboBox().getModel())
						.setSelectedItem(subsystems[0]);
			}
		}
	}

	private JLabel getTitleLabel() {
		if (titleLabel == null) {
			titleLabel = new JLabel("Adding to group");
		}
		return titleLabel;
	}

	@Override
	public void setVisible(boolean b) {
		// propose the next free index after the highest existing member index
		GrpMbr[] members = engine.getGroupMembers();
		// For example, members with indices 0, 2 and 5 give max 5 and a proposal of "6"; no
		// members gives "0". This overwrites the index cleared by `fillFields`, and it also runs
		// when the dialog is hidden.
		if ((members == null) || (members.length == 0)) {
			getGroupIndexTextField().setText("0");
		} else {
			int max = -1;
			for (GrpMbr g : members) {
				max = Math.max(max, g.getIndex());
			}
			getGroupIndexTextField().setText(String.valueOf((max + 1)));
		}
		super.setVisible(b);
	}
}
