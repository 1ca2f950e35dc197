/*
 * Modal editor for one event comment. show parses the incoming string into a Comment and fills the
 * read-only event text, the editable user text and the status radio buttons. It then blocks until
 * the dialog is disposed, reads the fields back and serializes them. Cancel empties both text
 * areas before disposing, so the result is empty and show returns null; Send disposes with the
 * fields intact.
 */
package de.pellerio.tine.apps.evtarchview;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

@AutoScalable
public class CommentDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JTextArea headerCommentArea;
	private JTextArea staticHeaderComment;
	private JRadioButton keepButton;
	private JRadioButton removeButton;
	private JRadioButton temporaryButton;
	private JLabel headerDialogTitle;

	/**
	 * Only reachable through show, which sets the title label and contents before making the
	 * dialog visible.
	 */
	private CommentDialog() {
		initialize();
	}

	private void initialize() {
		setTitle("Update Comment");
		setSize(450, 420);
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(WindowCloseAdapter.closed(e -> {
			headerCommentArea.setText("");
		}));
		JPanel contentPane = new JPanel(new GridBagLayout());
		headerCommentArea = new JTextArea();
		headerCommentArea.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		headerCommentArea.setLineWrap(true);
		JPanel commentPanel = Utilities.makeBorder(headerCommentArea, "User Comment", true);

		staticHeaderComment = new JTextArea();
		staticHeaderComment.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		// The static text cannot be edited here, but it still flows back unchanged into the
		// Comment built by getComment.
		staticHeaderComment.setEditable(false);
		staticHeaderComment.setBackground(commentPanel.getBackground());
		staticHeaderComment.setLineWrap(true);
		JPanel staticPanel = Utilities.makeBorder(staticHeaderComment, "Event Comment", true);

		contentPane.add(getHeaderDialogTitleLabel(), Utilities.gbc(0, 0, 3, 1, 1.0d, 0.0d, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, 11, 11, 5, 11));
		contentPane.add(staticPanel, Utilities.gbc(0, 1, 3, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, 5, 11, 5, 11));
		contentPane.add(commentPanel, Utilities.gbc(0, 2, 3, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, 5, 11, 5, 11));

		keepButton = new JRadioButton("Keep");
		temporaryButton = new JRadioButton("Temporary");
		removeButton = new JRadioButton("Remove");

		AdvancedButtonGroup.of(new AbstractButton[] { keepButton, temporaryButton, removeButton });

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.setBorder(BorderFactory.createTitledBorder("Status"));
		// Grid columns place the buttons as Keep, Remove, Temporary, which differs from their
		// creation order.
		buttonPanel.add(keepButton,
				Utilities.gbc(0, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));
		buttonPanel.add(temporaryButton,
				Utilities.gbc(2, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));
		buttonPanel.add(removeButton,
				Utilities.gbc(1, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));
		contentPane.add(buttonPanel, Utilities.gbc(0, 3, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 5, 11, 11, 2));

		JButton closeButton = new JButton("Cancel");
		// Emptying both areas makes getComment yield an empty Comment, which show turns into a
		// null result.
		closeButton.addActionListener((evt) -> {
			headerCommentArea.setText("");
			staticHeaderComment.setText("");
			dispose();
		} );
		JButton sendButton = new JButton("Send");
		sendButton.addActionListener((evt) -> dispose());
		contentPane.add(sendButton, Utilities.gbc(1, 3, 1, 1, 1.0d, 0.0d, GridBagConstraints.SOUTHEAST,
				GridBagConstraints.NONE, 5, 2, 13, 5));
		contentPane.add(closeButton, Utilities.gbc(2, 3, 1, 1, 0.0d, 0.0d, GridBagConstraints.SOUTHEAST,
				GridBagConstraints.NONE, 5, 5, 13, 13));
		setContentPane(contentPane);
	}

	public JLabel getHeaderDialogTitleLabel() {
		if (headerDialogTitle == null) {
			headerDialogTitle = new JLabel("Selected Event: N/A");
		}
		return headerDialogTitle;
	}

	/**
	 * Status stays null if no button is selected; setComment always selects one, so after show it
	 * is set.
	 */
	Comment getComment() {
		String staticText = staticHeaderComment.getText();
		String comment = headerCommentArea.getText();
		
		Comment.Status status = null;
		if (keepButton.isSelected()) {
			status = Comment.Status.KEEP;
		} else if (temporaryButton.isSelected()) {
			status = Comment.Status.TEMP;
		} else if (removeButton.isSelected()) {
			status = Comment.Status.REMOVE;
		}
		
		return new Comment(staticText, comment, status);
	}

	/**
	 * Any status other than KEEP or REMOVE, that is TEMP, selects the Temporary button.
	 */
	void setComment(Comment comment) {
		staticHeaderComment.setText(comment.getStaticText());
		headerCommentArea.setText(comment.getComment());
		switch (comment.getStatus()) {
		case KEEP:
			keepButton.setSelected(true);
			break;
		case REMOVE:
			removeButton.setSelected(true);
			break;
		default:
			temporaryButton.setSelected(true);
		}
	}


	/**
	 * Returns null when both texts are empty, otherwise the Comment.toString format, e.g. KEEP
	 * with user text "ok" and no static text gives "[STATUS:SAVE][USER:ok]".
	 */
	public static String show(String target, String event, String comment, Component parent) {
		
		CommentDialog dialog = new CommentDialog();
		dialog.setLocationRelativeTo(parent);
		dialog.getHeaderDialogTitleLabel().setText("Update comment for event: " + target + " at " + event);
		dialog.setComment(new Comment(comment));
		// setVisible blocks here until Send, Cancel or closing disposes the dialog, so the fields
		// read next hold the final input.
		dialog.setVisible(true);
		Comment c = dialog.getComment();
		
		if (c==null || c.isEmpty()) {
			return null;
		}
		
		return c.toString();
	}

}
