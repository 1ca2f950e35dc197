/*
 * Swing panel for editing where one event step is stored and how its output is piped, kept as bits
 * of an integer access mode. A Store As sub-panel holds the server and property text fields. A
 * checkbox sub-panel holds the pipe options, with two radio buttons choosing whether the data-size
 * pipe applies to the next action or to all actions. setValues loads a step into the widgets, and
 * the read methods turn the widgets back into two strings and a mode. Widgets are created lazily
 * by their getters, and the panel starts disabled.
 */
package de.pellerio.tine.apps.eadm;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class MiscPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final String ALL_DEVICES = "all";
	public static final String IGNORE_DEVICES = "ignore";

	/**
	 * Groups the pipe options. The outer class calls its getters directly to load and read the
	 * selection, so these getters are its whole interface.
	 */
	private class CheckBoxPanel extends JPanel {
		private static final long serialVersionUID = -8755738061412527712L;

		/**
		 * This method initializes asDeviceListBox (access bit 0x400)
		 * 
		 * @return javax.swing.JCheckBox
		 */
		private JCheckBox getAsDeviceListBox() {
			// Created on the first call; later calls return the same instance, which setValues and
			// readAccessMode rely on to see one shared widget.
			if (asDeviceListBox == null) {
				asDeviceListBox = new JCheckBox("Pipe output as device list for subsequent actions"); // $NON-NLS$ //$NON-NLS-1$
				asDeviceListBox.setToolTipText("Use the output of this action as the device list for the next action"); // $NON-NLS-1$
			}
			return asDeviceListBox;
		}

		/**
		 * This method initializes useAssignedDeviceBox (access bit 0x800)
		 * 
		 * @return javax.swing.JCheckBox
		 */
		private JCheckBox getUseAssignedDeviceBox() {
			if (useAssignedDeviceBox == null) {
				useAssignedDeviceBox = new JCheckBox("Use assigned device name (discontinue device list pipe)"); // $NON-NLS$ //$NON-NLS-1$
				useAssignedDeviceBox.setToolTipText("Use assigned device name (discontinue device list pipe)"); // $NON-NLS-1$
			}
			return useAssignedDeviceBox;
		}

		private JCheckBox asDataSizeBox;
		private JCheckBox asInputBox;
		private JCheckBox asDeviceListBox;
		private JCheckBox useAssignedDeviceBox;
		private JRadioButton nextRadio;
		private JRadioButton allRadio;

		/**
		 * This method initializes asDataSizeBox (access bits 0x10 and 0x200)
		 * 
		 * @return javax.swing.JCheckBox
		 */
		private JCheckBox getAsDataSizeBox() {
			if (asDataSizeBox == null) {
				asDataSizeBox = new JCheckBox("Pipe output as data size for:"); // $NON-NLS$ //$NON-NLS-1$
				asDataSizeBox.setToolTipText("Use the output of this action as the data size"); // $NON-NLS-1$
			}
			return asDataSizeBox;
		}

		/**
		 * This method initializes asInputBox (access bit 0x40)
		 * 
		 * @return javax.swing.JCheckBox
		 */
		private JCheckBox getAsInputBox() {
			if (asInputBox == null) {
				asInputBox = new JCheckBox("Pipe output as input for next action"); // $NON-NLS$ //$NON-NLS-1$
				asInputBox.setToolTipText("Use the data as the input for the next action"); // $NON-NLS-1$
			}
			return asInputBox;
		}

		/**
		 * This method initializes nextRadio (access bit 0x10)
		 * 
		 * @return javax.swing.JRadioButton
		 */
		private JRadioButton getNextRadio() {
			if (nextRadio == null) {
				nextRadio = new JRadioButton("Next action"); // $NON-NLS$ //$NON-NLS-1$
				// Next is preselected so the data-size pipe has a target before setValues runs.
				// Because both radios share a ButtonGroup, selecting one clears the other.
				nextRadio.setSelected(true);
				nextRadio.setToolTipText("Use the output of this action as the data size for next action"); // $NON-NLS-1$
			}
			return nextRadio;
		}

		/**
		 * This method initializes allRadio (access bit 0x200)
		 * 
		 * @return javax.swing.JRadioButton
		 */
		private JRadioButton getAllRadio() {
			if (allRadio == null) {
				allRadio = new JRadioButton("All actions"); // $NON-NLS$ //$NON-NLS-1$
				allRadio.setToolTipText("Use the output of this action as the data size for all actions"); // $NON-NLS-1$
			}
			return allRadio;
		}

		@Override
		public void setEnabled(boolean enabled) {
			// In Swing, disabling a container does not disable its children, so every widget is
			// switched explicitly.
			super.setEnabled(enabled);
			getAsDataSizeBox().setEnabled(enabled);
			getAsInputBox().setEnabled(enabled);
			getNextRadio().setEnabled(enabled);
			getAllRadio().setEnabled(enabled);
			getAsDeviceListBox().setEnabled(enabled);
			getUseAssignedDeviceBox().setEnabled(enabled);
		}

		public CheckBoxPanel() {
			super();
			// The ButtonGroup makes Next and All mutually exclusive. It is needed only while
			// wiring, so it stays a local variable.
			ButtonGroup radioGroup = new ButtonGroup();
			radioGroup.add(getNextRadio());
			radioGroup.add(getAllRadio());
			this.setLayout(new GridBagLayout());
			this.add(getAsDataSizeBox(), Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 2));
			this.add(getNextRadio(), Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 2));
			this.add(getAllRadio(), Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 2));
			this.add(getAsInputBox(), Utilities.gbc(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 2));
			this.add(getAsDeviceListBox(), Utilities.gbc(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 2));
			this.add(getUseAssignedDeviceBox(), Utilities.gbc(0, 3, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 2));
		}
	}

	private class StoreAsPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		/**
		 * This method initializes deviceServerLabel
		 * 
		 * @return javax.swing.JLabel
		 */
		private JLabel getDeviceServerLabel() {
			if (deviceServerLabel == null) {
				deviceServerLabel = new JLabel();
				deviceServerLabel.setText("Device Server");
			}
			return deviceServerLabel;
		}

		/**
		 * This method initializes devicePropertyLabel
		 * 
		 * @return javax.swing.JLabel
		 */
		private JLabel getDevicePropertyLabel() {
			if (devicePropertyLabel == null) {
				devicePropertyLabel = new JLabel();
				devicePropertyLabel.setText("Device Property");
			}
			return devicePropertyLabel;
		}

		/**
		 * This method initializes deviceServerField
		 * 
		 * @return javax.swing.JTextField
		 */
		private JTextField getDeviceServerField() {
			if (deviceServerField == null) {
				deviceServerField = new JTextField();
				deviceServerField.setToolTipText("Device server name used in the stored event");
			}
			return deviceServerField;
		}

		/**
		 * This method initializes devicePropertyField
		 * 
		 * @return javax.swing.JTextField
		 */
		private JTextField getDevicePropertyField() {
			if (devicePropertyField == null) {
				devicePropertyField = new JTextField();
				devicePropertyField.setToolTipText("Property Name used in the stored event");
			}
			return devicePropertyField;
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			// Same reason as the checkbox panel: each label and field must be switched on its own.
			Arrays.asList(new JComponent[] { getDeviceServerLabel(), getDeviceServerField(), getDevicePropertyField(),
					getDevicePropertyLabel() }).forEach(c -> c.setEnabled(enabled));
		}

		private JLabel deviceServerLabel;
		private JLabel devicePropertyLabel;
		private JTextField deviceServerField;
		private JTextField devicePropertyField;

		public StoreAsPanel() {
			super();
			this.setBorder(BorderFactory.createTitledBorder("Store As"));
			this.setLayout(new GridBagLayout());
			this.add(getDeviceServerLabel(), Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 2));
			this.add(getDevicePropertyLabel(), Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 2));
			this.add(getDeviceServerField(), Utilities.gbc(0, 1, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, 2));
			this.add(getDevicePropertyField(), Utilities.gbc(1, 1, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, 2));
		}
	}

	/**
	 * This method initializes storeAsPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private StoreAsPanel getStoreAsPanel() {
		// Created once and reused, so the text fields read later are the ones shown on screen.
		if (storeAsPanel == null) {
			storeAsPanel = new StoreAsPanel();
		}
		return storeAsPanel;
	}

	private StoreAsPanel storeAsPanel;
	/**
	 * This method initializes checkBoxPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private CheckBoxPanel getCheckBoxPanel() {
		if (checkBoxPanel == null) {
			checkBoxPanel = new CheckBoxPanel();
		}
		return checkBoxPanel;
	}

	private CheckBoxPanel checkBoxPanel;

	/**
	 * This is the default constructor
	 */
	public MiscPanel() {
		super();
		initializeGUI();
		// Starts read-only; the caller must call setEnabled(true) before the user can edit.
		this.setEnabled(false);
	}

	private void initializeGUI() {
		this.setLayout(new GridBagLayout());
		this.add(getStoreAsPanel(), Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST,
				GridBagConstraints.HORIZONTAL, 0, 0, 2, 0));
		this.add(getCheckBoxPanel(), Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE));
	}

	/**
	 * Package-private shortcut that sets only the server text, leaving the access-mode widgets
	 * untouched.
	 */
	void setServer(String string) {
		getStoreAsPanel().getDeviceServerField().setText(string);
	}

	/**
	 * Sets only the property text; the checkboxes keep their state.
	 */
	void setProperty(String string) {
		getStoreAsPanel().getDevicePropertyField().setText(string);
	}

	/**
	 * Overwrites both text fields and every option widget from the step. Bits of the mode that
	 * have no widget here are not shown.
	 */
	public void setValues(EventStep step) {
		getStoreAsPanel().getDeviceServerField().setText(step.getArchiveServer());
		getStoreAsPanel().getDevicePropertyField().setText(step.getArchiveProperty());
		int access = step.getAccessMode();
		// 0x10: data size for the next action, 0x200: data size for all actions
		final boolean pipeAsDataNextBit = (access & 0x10) != 0;
		final boolean pipeAsDataAllBit = (access & 0x200) != 0;
		// With neither data-size bit set, the box is cleared and Next is reselected, so an earlier
		// All choice does not linger.
		if (!pipeAsDataNextBit && !pipeAsDataAllBit) {
			getCheckBoxPanel().getAsDataSizeBox().setSelected(false);
			getCheckBoxPanel().getNextRadio().setSelected(true);
		} else {
			getCheckBoxPanel().getAsDataSizeBox().setSelected(true);
			// If both bits are set, All wins. For mode 0x210 the All radio is chosen, and
			// readAccessMode later returns 0x200 alone.
			if (pipeAsDataAllBit) {
				getCheckBoxPanel().getAllRadio().setSelected(true);
			} else {
				getCheckBoxPanel().getNextRadio().setSelected(true);
			}
		}
		// 0x40 is the input pipe, 0x800 the assigned device name and 0x400 the device-list pipe;
		// each maps to one checkbox.
		getCheckBoxPanel().getAsInputBox().setSelected((access & 0x40) != 0);
		getCheckBoxPanel().getUseAssignedDeviceBox().setSelected((access & 0x800) != 0);
		getCheckBoxPanel().getAsDeviceListBox().setSelected((access & 0x400) != 0);
	}

	@Override
	public void setEnabled(boolean edit) {
		// Propagates to both sub-panels, whose own overrides reach every widget.
		super.setEnabled(edit);
		getStoreAsPanel().setEnabled(edit);
		getCheckBoxPanel().setEnabled(edit);
	}

	public String readArchiveProperty() {
		return getStoreAsPanel().getDevicePropertyField().getText();
	}

	public String readArchiveServer() {
		return getStoreAsPanel().getDeviceServerField().getText();
	}

	public int readAccessMode() {
		// Builds the mode from zero, so only 0x10, 0x40, 0x200, 0x400 and 0x800 can appear; other
		// bits of the step's mode are not carried over. Example: data size with All plus input
		// gives 0x200 | 0x40 = 0x240.
		int accessMode = 0;
		// A radio counts only while the data-size box is ticked, so a selected radio alone adds no
		// bit.
		if (getCheckBoxPanel().getAsDataSizeBox().isSelected() && getCheckBoxPanel().getNextRadio().isSelected())
			accessMode |= 0x10;
		if (getCheckBoxPanel().getAsInputBox().isSelected())
			accessMode |= 0x40;
		if (getCheckBoxPanel().getAsDataSizeBox().isSelected() && getCheckBoxPanel().getAllRadio().isSelected())
			accessMode |= 0x200;
		if (getCheckBoxPanel().getAsDeviceListBox().isSelected())
			accessMode |= 0x400;
		if (getCheckBoxPanel().getUseAssignedDeviceBox().isSelected())
			accessMode |= 0x800;
		return accessMode;
	}
}
