/*
 * Modal dialog that asks for a user name and a comment before corrections are applied. The OK
 * button is enabled only while both fields hold non-blank text. The values are captured only when
 * OK is pressed.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

@AutoScalable
public class CommentUserDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JTextField userField;
	private JTextArea commentArea;
	private String user;
	private String comment;
	private JButton okButton;

	public CommentUserDialog(Frame parent, String user) {
		super(parent);
		setModal(true);
		setTitle("Apply Corrections");
		setContentPane(getContentPanel());
		setSize(500, 300);
		setLocationRelativeTo(parent);
		// The fields exist only after getContentPanel has run, so this must follow setContentPane.
		// The constructor argument fills the text field, not the user field.
		userField.setText(user);
		// This sets the initial button state, so a blank comment starts with OK disabled.
		checkContents();
	}

	private JPanel getContentPanel() {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		userField = new JTextField();
		// A caret listener re-checks the fields on every edit or caret move.
		userField.addCaretListener(e -> checkContents());
		commentArea = new JTextArea();
		commentArea.setEditable(true);
		commentArea.setWrapStyleWord(true);
		commentArea.setLineWrap(true);
		commentArea.addCaretListener(e -> checkContents());
		mainPanel.add(new JLabel("User:"), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 5));
		mainPanel.add(new JLabel("Comment:"), Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 5));
		mainPanel.add(userField,
				Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 5));
		mainPanel.add(new JScrollPane(commentArea),
				Utilities.gbc(1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 5));
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			// The stored values are untrimmed, although checkContents trims before testing them.
			user = userField.getText();
			comment = commentArea.getText();
			dispose();
		});
		JButton cancelButton = new JButton("Cancel");
		// Cancel leaves user and comment null, so callers can detect a cancel by a null getUser or
		// getComment.
		cancelButton.addActionListener(e -> dispose());
		buttonPanel.add(okButton, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, 0, 5));
		buttonPanel.add(cancelButton, Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, 0, 5, 0, 5, 5));
		mainPanel.add(buttonPanel, Utilities.gbc(0, 2, 2, 1, 1, 0, GridBagConstraints.EAST, 0, 5));
		return mainPanel;
	}

	private void checkContents() {
		String user = userField.getText().trim();
		String comment = commentArea.getText().trim();
		okButton.setEnabled(!user.isEmpty() && !comment.isEmpty());
	}

	public String getUser() { 
		return user;
	}

	public String getComment() {
		return comment;
	}

}
