/*
 * A modal Swing dialog asks the user to pick one system from a list and set two flags, and hands
 * the answer back as a Result, or null if the user backs out. showDialog builds the dialog, puts
 * the given system names in the list model and sizes the dialog before showing it. Because the
 * dialog is modal, setVisible blocks until a button handler or the window close disposes it. Only
 * then is the shared result field read.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@AutoScalable
public class AvailabilityCorrectionParametersDialog extends JDialog {

	private static final long serialVersionUID = 3857796785951606259L;

	private JPanel contentPanel;

	private JList<String> availableSystemList;

	private JCheckBox correctToUnavailableBox;

	private JCheckBox assignBlameBox;

	private JLabel titleLabel;

	private JButton okButton;

	private JButton cancelButton;

	/**
	 * Holds the user's answer; system is null when OK is pressed with nothing selected in the
	 * list.
	 */
	static class Result {
		final String system;
		final boolean toUnavailable;
		final boolean assignBlame;

		Result(String system, boolean toUnavailable, boolean assignBlame) {
			this.system = system;
			this.toUnavailable = toUnavailable;
			this.assignBlame = assignBlame;
		}
	}

	/**
	 * Written only by the OK and Cancel handlers and read by showDialog after the dialog closes;
	 * closing the window leaves it at its default null.
	 */
	private Result result;

	private AvailabilityCorrectionParametersDialog(Frame c) {
		super(c);
		initialize();
	}

	private void initialize() {
		// Modality is what makes setVisible in showDialog wait for the user, so result is read
		// only after an answer.
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setContentPane(getContentPanel());
		setIconImage(Utilities.getImage("icons/general/About16.gif"));
		// showDialog replaces this size once the content is packed.
		setSize(300, 300);
	}

	/**
	 * Creates every component field on first call; the constructor runs it, so showDialog can rely
	 * on titleLabel and the list model existing.
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());

			correctToUnavailableBox = new JCheckBox(
					"Correct to Unavailable");
			assignBlameBox = new JCheckBox("Assign Blame");

			// the blame box follows the state of the unavailable box
			correctToUnavailableBox.addItemListener(ItemListenerAdapter
					.stateChanged(assignBlameBox::setEnabled));

			availableSystemList = new JList<>(new AcopComboBoxModel(
					String.class));
			JScrollPane scroll = new JScrollPane(availableSystemList);
			Icon icon = IconHelper.createIcon("resources/question.png");
			JLabel iconLabel = new JLabel(icon);
			titleLabel = new JLabel();

			// The icon spans rows 0 to 2 of column 0, the other controls stack in column 1, and
			// only the list's scroll pane has vertical weight, so it takes the extra height.
			contentPanel.add(iconLabel, Utilities.gbc(0, 0, 1, 3, 0.0, 0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, 10, 10, 5, 10));
			contentPanel.add(titleLabel, Utilities.gbc(1, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 10, 5, 5,
					10));
			contentPanel.add(correctToUnavailableBox, Utilities
					.gbc(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, 5, 5, 1, 10));
			contentPanel.add(assignBlameBox, Utilities.gbc(1, 2, 1, 1, 1.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5,
					5, 1, 10));
			contentPanel.add(scroll, Utilities.gbc(1, 3, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, 5, 5, 10,
					10));

			okButton = new JButton("OK");
			okButton.addActionListener(e -> {
				result = new Result(availableSystemList.getSelectedValue(),
						correctToUnavailableBox.isSelected(),
						assignBlameBox.isSelected());
				this.dispose();
			});
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(e -> {
				result = null;
				this.dispose();
			});
			JPanel buttonPanel = new JPanel(new GridBagLayout());
			buttonPanel.add(okButton, Utilities.gbc(1, 2, 1, 1, 1.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 10,
					0));
			buttonPanel.add(cancelButton, Utilities.gbc(2, 2, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 5, 10,
					5));
			// The button row spans both columns under the list.
			contentPanel.add(buttonPanel, Utilities.gbc(0, 4, 2, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE));

		}
		return contentPanel;
	}

	public static Result showDialog(Frame parent, String questionMessage,
			String questionTitle, String[] systems) {
		AvailabilityCorrectionParametersDialog dialog = new AvailabilityCorrectionParametersDialog(
				parent);
		dialog.setLocationRelativeTo(parent);
		dialog.setTitle(questionTitle);
		dialog.titleLabel.setText(questionMessage);

		// The cast holds because the list was built with an AcopComboBoxModel.
		AcopComboBoxModel model = (AcopComboBoxModel) dialog.availableSystemList
				.getModel();
		model.setElements(systems);
		dialog.pack();
		// Keeps the packed size but at least 450 by 300; a packed 380 by 320 becomes 450 by 320.
		int w = 450, h = 300;
		if (dialog.getWidth() > w)
			w = dialog.getWidth();
		if (dialog.getHeight() > h)
			h = dialog.getHeight();

		dialog.setSize(w, h);

		dialog.setVisible(true);

		// Null after Cancel or a window close.
		return dialog.result;
	}
}
