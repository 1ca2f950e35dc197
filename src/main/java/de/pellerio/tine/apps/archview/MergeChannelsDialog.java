/*
 * Shows a modal dialog where the user types a formula combining the given channels, each of which
 * is labelled with one letter from A to Z. The static getExpression call builds the dialog and
 * shows it, and it returns only after OK with a valid formula or a cancel has disposed the dialog.
 * OK compiles the text with exp4j against the 26 letter variables and keeps the text only if
 * compiling succeeds. Cancel, Escape or closing the window leaves the result null. The VARIABLES
 * array is also used by the code that evaluates the formula, so both agree on which names are
 * allowed.
 */
package de.pellerio.tine.apps.archview;

import com.cosylab.application.AutoScalable;

import de.congrace.exp4j.ExpressionBuilder;
import de.pellerio.tine.apps.common.function.KeyListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

@AutoScalable
public class MergeChannelsDialog extends JDialog
{
	private static final long serialVersionUID = 2043131153184368848L;

	private final ArchiverChannel[] channels;
	private JTextField equationEditor;
	/**
	 * Stays null unless OK accepted a formula; getExpression turns null into an empty Optional.
	 */
	private String expression;

	/**
	 * Holds "A" through "Z" in order, so VARIABLES[i] is the letter shown for channels[i] in the
	 * list.
	 */
	public static final String[] VARIABLES = new String[26];

	static {
		for (int i = 0; i < VARIABLES.length; i++) {
			// Adding i to 65 steps through the letters, so for example i = 2 yields "C".
			VARIABLES[i] = String.valueOf((char) (65 + i));
		}
	}

	public MergeChannelsDialog(ArchiverChannel[] channels, JFrame parent)
	{
		super(parent);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setSize(500, 200);
		this.setTitle("Merge Channels");
		// Because the dialog is modal, setVisible in getExpression does not return until the
		// dialog is disposed.
		this.setModal(true);
		this.setLocationRelativeTo(parent);
		this.channels = channels;
		setContentPane(getContentPanel());

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
				// Puts the cursor in the formula field once the window is shown, so the user can
				// start typing at once.
				equationEditor.requestFocus();
			}
		});
	}

	public static Optional<String> getExpression(ArchiverChannel[] channels, JFrame parent)
	{
		MergeChannelsDialog dialog = new MergeChannelsDialog(channels, parent);
		dialog.setVisible(true);
		return Optional.ofNullable(dialog.expression);
	}

	private JPanel getContentPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());

		StringBuilder sb = new StringBuilder(10000);
		// ASCII 65 - A
		char start = (char) 65;
		// Only the first 26 channels get a letter; any channel after that is not listed.
		for (int i = 0; i < channels.length && i < 26; i++) {
			sb.append(' ').append((char) (start + i)).append(": ").append(channels[i].getName()).append("\n");
		}
		JTextArea area = new JTextArea();
		area.setText(sb.toString());
		area.setEditable(false);

		// Gives the read-only list the dialog's background so that it does not look like an input
		// field.
		area.setBackground(getBackground());
		JScrollPane areaScroll = new JScrollPane(area);
		JPanel areaPanel = new JPanel(new BorderLayout());
		areaPanel.add(areaScroll, BorderLayout.CENTER);
		areaPanel.setBorder(BorderFactory.createTitledBorder("Available Channels"));

		equationEditor = new JTextField();
		// Pressing Enter in the field acts like OK, and releasing Escape acts like Cancel.
		equationEditor.addActionListener(e -> okPressed());
		equationEditor.addKeyListener(KeyListenerAdapter.onReleased(KeyEvent.VK_ESCAPE, e -> cancelPressed()));

		panel.add(areaPanel, Utilities.gbc(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
		panel.add(new JLabel("Enter expression using above expressions (e.g. A * B - C):"),
				Utilities.gbc(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, 5));
		panel.add(equationEditor, Utilities.gbc(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 0, 5, 5, 5));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> okPressed());

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> cancelPressed());

		panel.add(okButton, Utilities.gbc(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, 0, 5, 5, 5, 0));
		panel.add(cancelButton, Utilities.gbc(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, 0, 5, 5, 5, 5));

		return panel;
	}

	private void cancelPressed()
	{
		expression = null;
		dispose();
	}

	private void okPressed()
	{
		// Surrounding spaces are trimmed, and the trimmed text is what is stored and returned.
		String expr = equationEditor.getText().trim();
		// The check covers syntax and names limited to A to Z. It does not compare letters with
		// the number of listed channels, so for example Z is accepted even when only three
		// channels are shown.
		try {
			// building validates the expression
			new ExpressionBuilder(expr).withVariableNames(VARIABLES).build();
			expression = expr;
			dispose();
		}
		catch (Exception ex) {
			// On failure the dialog stays open with the typed text kept, so the user can correct
			// it.
			JOptionPane.showMessageDialog(this, "The expression is not valid:\n" + ex.getMessage(), "Invalid Expression",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
