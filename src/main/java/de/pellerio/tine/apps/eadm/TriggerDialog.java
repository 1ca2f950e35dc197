package de.pellerio.tine.apps.eadm;

import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.tine.apps.common.function.WindowCloseAdapter;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog used to add, edit or copy a trigger.
 */
public class TriggerDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JLabel nameLabel = null;
	private JLabel descriptionLabel = null;
	private JLabel depthLabel = null;
	private JLabel queueSizeLabel = null;
	private JTextField nameField = null;
	private JTextField descriptionField = null;
	private JTextField depthField = null;
	private JTextField queueSizeField = null;
	private JButton addButton = null;
	private JButton cancelButton = null;
	private Trigger openedTrigger = null;
	private boolean editingMode = false;

	/**
	 * Initializes the label field
	 * @return Label
	 */
	private JLabel getNameLabel() {
		if (nameLabel == null) {
			nameLabel = new JLabel();
			nameLabel.setText("Trigger name:");
		}
		return nameLabel;
	}

	/**
	 * Initializes the label field
	 * @return Label
	 */
	private JLabel getDescriptionLabel() {
		if (descriptionLabel == null) {
			descriptionLabel = new JLabel();
			descriptionLabel.setText("Trigger description:");
		}
		return descriptionLabel;
	}

	/**
	 * Initializes the label field
	 * @return Label
	 */
	private JLabel getDepthLabel() {
		if (depthLabel == null) {
			depthLabel = new JLabel();
			depthLabel.setText("Depth in months:");
		}
		return depthLabel;
	}

	/**
	 * Initializes the label field
	 * @return Label
	 */
	private JLabel getQueueSizeLabel() {
		if (queueSizeLabel == null) {
			queueSizeLabel = new JLabel();
			queueSizeLabel.setText("Queue size:");
		}
		return queueSizeLabel;
	}

	/**
	 * Initializes the trigger name field.
	 * @return Trigger name field
	 */
	private JTextField getNameField() {
		if (nameField == null) {
			nameField = new JTextField();
			nameField.setPreferredSize(new Dimension(180, 20));
			nameField.setToolTipText("Enter the new trigger name.");
			// Enter moves focus from name to description, then to depth, then to the Add button.
			// The queue size field has no branch in actionPerformed, so Enter there does nothing.
			nameField.addActionListener(this);
		}
		return nameField;
	}

	/**
	 * Initializes the trigger description field.
	 * @return Trigger description field
	 */
	private JTextField getDescriptionField() {
		if (descriptionField == null) {
			descriptionField = new JTextField();
			descriptionField.setPreferredSize(new Dimension(180, 20));
			descriptionField.setToolTipText("Enter the new trigger description.");
			descriptionField.addActionListener(this);
		}
		return descriptionField;
	}

	/**
	 * Initializes the trigger depth field.
	 * @return Trigger depth field
	 */
	private JTextField getDepthField() {
		if (depthField == null) {
			depthField = new JTextField();
			depthField.setPreferredSize(new Dimension(180, 20));
			depthField.setToolTipText("Enter the depth for the new trigger (in months).");
			depthField.setDocument(new IntegerDocument());
			// setText must follow setDocument, because installing a new document drops any text
			// set earlier.
			depthField.setText("3");
			depthField.addActionListener(this);
		}
		return depthField;
	}

	/**
	 * Initializes the trigger queue size field.
	 * @return Trigger queue size field
	 */
	private JTextField getQueueSizeField() {
		if (queueSizeField == null) {
			queueSizeField = new JTextField();
			queueSizeField.setPreferredSize(new Dimension(180, 20));
			queueSizeField.setToolTipText("Enter the queue size for the new trigger.");
			queueSizeField.setDocument(new IntegerDocument());
			// setText must follow setDocument, because installing a new document drops any text
			// set earlier.
			queueSizeField.setText("0");
			queueSizeField.addActionListener(this);
		}
		return queueSizeField;
	}

	/**
	 * This method initializes the add button.
	 * @return Add button
	 */
	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton();
			addButton.setText("Add");
			addButton.setPreferredSize(new Dimension(80, 20));
			addButton.setMinimumSize(new Dimension(60, 20));
			addButton.addActionListener(this);
		}
		return addButton;
	}

	/**
	 * This method initializes the cancel button.
	 * @return Cancel button
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setPreferredSize(new Dimension(80, 20));
			cancelButton.setMinimumSize(new Dimension(60, 20));
			cancelButton.addActionListener(this);
		}
		return cancelButton;
	}

	/**
	 * This method initializes the dialog's content pane.
	 */
	private void initPane() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(getAddButton());
		buttonPanel.add(getCancelButton());

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());

		contentPanel.add(getNameLabel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		contentPanel.add(getNameField(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		contentPanel.add(getDescriptionLabel(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		contentPanel.add(getDescriptionField(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		contentPanel.add(getDepthLabel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		contentPanel.add(getDepthField(), new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		contentPanel.add(getQueueSizeLabel(), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		contentPanel.add(getQueueSizeField(), new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		contentPanel.add(buttonPanel, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

		// Closing the window is a cancel, as the Cancel button: the show methods then return null.
		addWindowListener(WindowCloseAdapter.closing(e -> openedTrigger = null));

		// This runs after the fields were created with their defaults (3 and 0), so editing
		// replaces those defaults with the trigger's values.
		if (editingMode) {
			getNameLabel().setEnabled(false);
			getNameField().setEnabled(false);
			getNameField().setText(getOpenedTrigger().getName());
			getDescriptionField().setText(getOpenedTrigger().getDescription());
			getQueueSizeField().setText(String.valueOf(getOpenedTrigger().getMaxQueueSize()));
			getDepthField().setText(String.valueOf(getOpenedTrigger().getDepthInMonths()));
			getAddButton().setText("OK");
		}

		setContentPane(contentPanel);
	}

	/**
	 * Creates a dialog for adding a new trigger or editing an existing one.
	 */
	private TriggerDialog(final boolean edit, final Trigger selected) {
		// Editing mode check
		editingMode = edit;
		if (!editingMode) {
			openedTrigger = new Trigger();
			setTitle("Add New Trigger");
		} else {
			openedTrigger = selected;
			setTitle("Edit Selected Trigger");
		}
		// The pane is only built when there is a trigger to show. Editing with a null selection
		// leaves openedTrigger null, and showDialog returns that null.
		if (!editingMode || (openedTrigger != null)) {
			initPane();
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setSize(300, 200);
			setModal(true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
		}
	}

	/**
	 * Copy constructor.
	 * 
	 * @param theTitle Dialog title
	 * @param selected Trigger to clone
	 */
	private TriggerDialog(final String theTitle, final Trigger selected) {
		editingMode = false;
		setTitle(theTitle);
		if (selected != null) {
			// The copy dialog works on a clone, so the selected trigger is untouched. The name
			// field starts with the original name and stays editable, so Add gives the copy its
			// own name and extension.
			openedTrigger = selected.clone();
			initPane();
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setSize(300, 200);
			setModal(true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
		}
	}

	/**
	 * Shows a modal instance of the trigger dialog for copying a trigger.
	 * @param parent Parent component of the dialog
	 * @param selected Trigger to clone
	 * @return Copied trigger, or null if cancelled
	 */
	public static Trigger showCopyDialog(final Component parent, final Trigger selected) {
		final TriggerDialog td = new TriggerDialog("Copy Selected Trigger", selected);
		td.setLocationRelativeTo(parent);
		td.setVisible(true);
		final Trigger trigger = td.getOpenedTrigger();
		if (trigger != null) {
			// The copy and every one of its event steps are flagged as changed, so the whole copy
			// counts as changed.
			trigger.setChanged();
			for (EventStep step : trigger.getEventSteps()) {
				step.setChanged();
			}
		}
		return trigger;
	}

	/**
	 * Shows a modal instance of the trigger dialog for adding or editing a
	 * trigger.
	 * @param parent Parent component of the dialog
	 * @param edit Editing a trigger?
	 * @param selected Trigger to edit
	 * @return Added or edited trigger, or null if cancelled
	 */
	public static Trigger showDialog(final Component parent, final boolean edit, final Trigger selected) {
		final TriggerDialog td = new TriggerDialog(edit, selected);
		td.setLocationRelativeTo(parent);
		td.setVisible(true);
		// In editing mode this is the same object that was passed in, modified in place. In add
		// mode it is a new Trigger. On cancel it is null.
		return td.getOpenedTrigger();
	}

	/**
	 * Default constructor
	 */
	private TriggerDialog() {
		// Same as opening the dialog to add a new trigger.
		this(false, null);
	}

	/**
	 * Getter for the opened trigger.
	 * @return Opened trigger
	 */
	public Trigger getOpenedTrigger() {
		return openedTrigger;
	}

	/**
	 * Respond to action performed events.
	 * 
	 * @param event Action event
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// Get the event source
		final Object source = event.getSource();
		// Add button?
		if (source == getAddButton()) {
			// Name and extension are written only when adding or copying, both from the same name
			// text. In editing mode the name field is disabled, so the trigger keeps its name.
			if (!editingMode) {
				// Set name
				getOpenedTrigger().setName(getNameField().getText());
				// Extension
				getOpenedTrigger().setExtension(getNameField().getText());
			}
			String temp = getDepthField().getText();
			// An empty field is stored as 0 rather than parsed.
			if (temp.length() == 0) {
				getOpenedTrigger().setDepthInMonths(0);
			} else {
				int i = Integer.parseInt(temp);
				// Some warnings if we have a problem...
				if (i < 0) {
					JOptionPane.showMessageDialog(this, "Depth cannot be less than 0.", "Depth Problem", JOptionPane.WARNING_MESSAGE);
					// Returning keeps the dialog open so the value can be corrected. Queue size
					// and description have not been applied yet.
					return;
				}
				getOpenedTrigger().setDepthInMonths(i);
			}
			temp = getQueueSizeField().getText();
			// An empty field is stored as 0 rather than parsed.
			if (temp.length() == 0) {
				getOpenedTrigger().setMaxQueueSize(0);
			} else {
				int i = Integer.parseInt(temp);
				// Some warnings if we have a problem...
				if (i < 0) {
					JOptionPane.showMessageDialog(this, "Queue size cannot be less than 0.", "Queue Size Problem", JOptionPane.WARNING_MESSAGE);
					// Returning here keeps the dialog open, but a valid depth has already been
					// written to the trigger. In editing mode that trigger is the caller's object.
					return;
				}
				getOpenedTrigger().setMaxQueueSize(i);
			}
			// Description
			getOpenedTrigger().setDescription(getDescriptionField().getText());
			// Hide and dispose the dialog
			setVisible(false);
			dispose();
		} else if (source.equals(getCancelButton())) {
			// Clearing the trigger is how both show methods report a cancel: they return null.
			openedTrigger = null;
			setVisible(false);
			dispose();
		} else if (source.equals(getNameField())) {
			getDescriptionField().requestFocus();
		} else if (source.equals(getDescriptionField())) {
			getDepthField().requestFocus();
		} else if (source.equals(getDepthField())) {
			getAddButton().requestFocus();
		}
	}
}
