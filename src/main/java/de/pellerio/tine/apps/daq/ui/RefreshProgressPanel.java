/*
 * Shows that a refresh is pending, with a fixed wrapped message and a progress bar that the caller
 * fills by calling refresh periodically with the elapsed time and the total.
 */
package de.pellerio.tine.apps.daq.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

/**
 * Panel is used to indicate that a refresh is pending.
 */
public class RefreshProgressPanel extends JPanel {

	private static final long serialVersionUID = 1;

	/**
	 * The initial maximum matches the 2000 ms period used by DAQTimeSelector, but refresh replaces
	 * it whenever a different total is passed.
	 */
	private JProgressBar progressBar = new JProgressBar(0, 2000);

	/**
	 * Constructor
	 */
	public RefreshProgressPanel() {
		super(new GridBagLayout());
		progressBar.setIndeterminate(false);

		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		// Taking the panel's background makes the read-only text area look like a plain label.
		textArea.setBackground(getBackground());
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setText("Refresh is pending. Select additional settings before the bar reaches the end.");

		add(textArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

		add(progressBar, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 2), 0, 0));
	}

	/**
	 * Call this method periodically to update the progress bar.
	 */
	public void refresh(int state, int maximum) {
		// The maximum is changed only when it differs, so a steady period does not reset the bar's
		// range on every call.
		if (progressBar.getMaximum() != maximum) {
			progressBar.setMaximum(maximum);
		}

		progressBar.setValue(state);
	}

}
