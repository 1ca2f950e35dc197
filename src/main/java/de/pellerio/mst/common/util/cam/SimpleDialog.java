/*
 * Prompts for one line of text. OK stores the trimmed text and disposes the dialog, and Cancel
 * stores "" and disposes it. Since input starts as "", closing the window also yields "". When
 * modal is true, the caller's setVisible(true) blocks until dispose, and getInput is read
 * afterwards.
 */
package de.pellerio.mst.common.util.cam;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for one line of text.
 */
public class SimpleDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField field = new JTextField(25);
	private String input = "";

	public SimpleDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(field, BorderLayout.CENTER);

		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			// Trimming means input of only spaces is returned as "", the same as a cancel.
			input = field.getText().trim();
			dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> {
			input = "";
			dispose();
		});
		// Enter in the field goes through ok.doClick, so it takes the same path as pressing OK.
		field.addActionListener(e -> ok.doClick());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		content.add(buttons, BorderLayout.SOUTH);

		setContentPane(content);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * @return the text entered, "" when the dialog was cancelled or closed.
	 */
	public String getInput() {
		return input;
	}
}
