/*
 * Modal dialog asking for an annotation's text and an active flag, shown as a question icon, a
 * message line, a check box and a scrolling text area above OK and Cancel. Callers use only
 * showDialog, which fills in message, title, initial text and flag, sizes the dialog and blocks in
 * setVisible until it closes. OK stores the text in result before disposing; Cancel or closing the
 * window leaves result null, and showDialog then returns null instead of a DraftAnnotation.
 */
package de.pellerio.tine.apps.common;

import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AddAnnotationDialog extends JDialog {

	private static final long serialVersionUID = 3857796785951606259L;
	private JPanel contentPanel;
	private JTextArea textArea;
	private JCheckBox isActiveCheckBox;
	private JLabel titleLabel;
	private JButton okButton;
	private JButton cancelButton;
	private String result;

	/**
	 * Result of showDialog: the text as entered and the check box state at the moment the dialog
	 * closed.
	 */
	public static class DraftAnnotation {
		public final String data;
		public final boolean isActive;

		public DraftAnnotation(String data, boolean isActive) {
			this.data = data;
			this.isActive = isActive;
		}
	}

	private AddAnnotationDialog(final JComponent c) {
		super(JOptionPane.getFrameForComponent(c));
		initialize();
	}

	private void initialize() {
		setModal(true);
		// Closing the window disposes it without setting result, so it counts as Cancel.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setContentPane(getContentPanel());
		setIconImage(Utilities.getImage("icons/general/About16.gif"));
		// Overridden by the size that showDialog computes after packing.
		setSize(300, 300);
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());

			isActiveCheckBox = new JCheckBox("Is Active");
			textArea = new JTextArea();
			textArea.setWrapStyleWord(true);
			JScrollPane scroll = new JScrollPane(textArea);
			Icon icon = IconHelper.createIcon("resources/question.png");
			JLabel iconLabel = new JLabel(icon);
			titleLabel = new JLabel();

			// The icon spans three rows, to the left of the message, check box and text area.
			contentPanel.add(iconLabel, new GridBagConstraints(0, 0, 1, 3, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
					new Insets(10, 10, 5, 10), 0, 0));
			contentPanel.add(titleLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(10, 5, 5, 10), 0, 0));
			contentPanel.add(isActiveCheckBox, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(5, 5, 1, 10), 0, 0));
			contentPanel.add(scroll, new GridBagConstraints(1, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 10,
					10), 0, 0));

			okButton = new JButton("OK");

			okButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Only the text is stored; the check box is read by showDialog after
					// setVisible returns.
					result = textArea.getText();
					AddAnnotationDialog.this.dispose();
				}
			});

			cancelButton = new JButton("Cancel");

			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					result = null;
					AddAnnotationDialog.this.dispose();
				}
			});
			JPanel buttonPanel = new JPanel(new GridBagLayout());
			buttonPanel.add(okButton, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 10,
					0), 0, 0));
			buttonPanel.add(cancelButton, new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,
					10, 5), 0, 0));

			contentPanel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
					0, 0), 0, 0));

		}
		return contentPanel;
	}

	public static DraftAnnotation showDialog(final JComponent parent, final String message, final String title, final String initialText,
			boolean isActive) {
		AddAnnotationDialog dialog = new AddAnnotationDialog(parent);
		dialog.setLocationRelativeTo(parent);
		dialog.setTitle(title);
		dialog.titleLabel.setText(message);
		dialog.textArea.setText(initialText);
		dialog.isActiveCheckBox.setSelected(isActive);

		// Packing first gives the preferred size, which the following checks then enlarge to a
		// minimum.
		dialog.pack();

		int width = 450;
		int height = 300;

		// Each side keeps its packed size only above 300; otherwise width falls back to 450 and
		// height to 300. A packed 350x200 gives 350x300, a packed 280x200 gives 450x300.
		if (dialog.getWidth() > 300) {
			width = dialog.getWidth();
		}
		if (dialog.getHeight() > 300) {
			height = dialog.getHeight();
		}

		dialog.setSize(width, height);
		// The dialog is modal, so this call returns only after OK, Cancel or the window is closed.
		dialog.setVisible(true);
		if (dialog.result == null) {
			return null;
		}
		return new DraftAnnotation(dialog.result, dialog.isActiveCheckBox.isSelected());
	}

}
