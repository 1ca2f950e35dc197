/*
 * Runs a case-insensitive find-and-replace over the text fields of every event step in a trigger,
 * from a modal Swing dialog. The caller passes the trigger to show, which blocks until the dialog
 * is disposed. The OK handler reads both text fields, rewrites the steps in place, and records
 * that OK was pressed; show then returns that flag. The trigger-level findAndReplace lowercases
 * the search text once and passes each getter/setter pair to the field-level overload.
 */
package de.pellerio.tine.apps.eadm;

import static de.pellerio.tine.apps.common.util.Utilities.addToGridPanel;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;

import com.cosylab.application.AutoScalable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

@AutoScalable
public class SearchDialog extends JDialog {

	private static final long serialVersionUID = -8080705920511060115L;

	/**
	 * Set by show before the dialog becomes visible, so the OK handler always sees the trigger of
	 * the current call.
	 */
	private Trigger trigger;

	/**
	 * Reset at every show, so closing by Close or the window frame reports false.
	 */
	private boolean okPressed = false;

	public SearchDialog(Window parent) {
		super(parent);
		setTitle("Find And Replace");
		setModal(true);
		setContentPane(createContentPanel());
		setSize(290, 180);

		setLocationRelativeTo(parent);
	}

	private JPanel createContentPanel() {
		JPanel contentPanel = new JPanel(new GridBagLayout());
		JTextArea instructionsArea = new JTextArea();
		instructionsArea.setEditable(false);
		instructionsArea.setBackground(getBackground());
		instructionsArea.setLineWrap(true);
		instructionsArea.setWrapStyleWord(true);

		instructionsArea
				.setText("Enter the 'find what' and 'replace with' keywords. All occurrences of the 'find what' text in the selected trigger will be replaced with the 'replace with'.");
		JTextField findWhatField = new JTextField();
		JTextField replaceWithField = new JTextField();

		contentPanel.add(instructionsArea, gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, 5));

		contentPanel.add(new JLabel("Find What:"), gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
		contentPanel.add(findWhatField, gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 5));

		contentPanel.add(new JLabel("Replace With:"), gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
		contentPanel.add(replaceWithField, gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 5));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			String findWhat = findWhatField.getText();
			// Empty search text leaves the dialog open with a warning and changes nothing.
			if (findWhat.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Please enter text to find.", "No Input", JOptionPane.WARNING_MESSAGE);
			} else {
				String replaceWith = replaceWithField.getText();
				findAndReplace(findWhat, replaceWith, this.trigger);
				this.okPressed = true;
				this.dispose();
			}
		});

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> this.dispose());

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		addToGridPanel(buttonPanel, okButton, closeButton);
		contentPanel.add(buttonPanel, gbc(0, 3, 2, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, 5));
		return contentPanel;
	}

	public boolean show(Trigger trigger) {
		this.okPressed = false;
		this.trigger = trigger;
		// Because the dialog is modal, this blocks until dispose, so okPressed already holds the
		// button outcome when read below.
		setVisible(true);
		return this.okPressed;
	}

	private static void findAndReplace(String findWhat, String replaceWith, Trigger trigger) {
		// The field-level overload expects findWhat already lowercased and compares it only
		// against lowercased values.
		String lowerFindWhat = findWhat.toLowerCase();
		for (EventStep step : trigger.getEventSteps()) {
			findAndReplace(lowerFindWhat, replaceWith, step::getArchiveProperty, step::setArchiveProperty);
			findAndReplace(lowerFindWhat, replaceWith, step::getArchiveServer, step::setArchiveServer);
			findAndReplace(lowerFindWhat, replaceWith, step::getDataTag, step::setDataTag);
			findAndReplace(lowerFindWhat, replaceWith, step::getDevice, step::setDevice);
			findAndReplace(lowerFindWhat, replaceWith, step::getInputDataTag, step::setInputDataTag);
			findAndReplace(lowerFindWhat, replaceWith, step::getInputFile, step::setInputFile);
			findAndReplace(lowerFindWhat, replaceWith, step::getProperty, step::setProperty);
			findAndReplace(lowerFindWhat, replaceWith, step::getServer, step::setServer);
		}
	}

	private static void findAndReplace(String findWhat, String replaceWith, Supplier<String> getter,
			Consumer<String> setter) {
		String current = getter.get();
		// Matches are found in the lowercase copy but text is copied from the original, so
		// unmatched text keeps its case.
		String lowerCurrent = current.toLowerCase();
		int idx = lowerCurrent.indexOf(findWhat);
		if (idx > -1) {
			StringBuilder newValue = new StringBuilder();
			int start = 0;
			while (idx > -1) {
				// Example: current "AbcABC", find "abc", replace "x": idx 0 appends "x", start 3;
				// idx 3 appends "x", start 6; no more matches, so the result is "xx".
				newValue.append(current, start, idx).append(replaceWith);
				start = idx + findWhat.length();
				idx = lowerCurrent.indexOf(findWhat, start);
			}
			newValue.append(current.substring(start));
			// The setter is called only when there is at least one match, so fields without one
			// are left untouched.
			setter.accept(newValue.toString());
		}
	}
}
