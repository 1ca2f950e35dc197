package de.pellerio.tine.apps.alarmview;

import com.cosylab.gui.components.ResizableTextLabel;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

/**
 * The panel containing information about the number of the alarms based on the filter selected
 */
public class SeverityCounterPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JTextPane textArea;

	private JLabel counterLabel;
	private int counter = 0;
	private int severity = 0;

	/**
	 * The current threshold is appended, e.g. "The number of alarms with Severity >= 2".
	 */
	private static final String TEXT = "The number of alarms with Severity >= ";


	/**
	 * Constructor
	 */
	public SeverityCounterPanel() {
		super();
		initialize();
	}

	private void initialize() {
		setLayout(new GridBagLayout());

		textArea = new JTextPane();
		textArea.setEditable(false);
		textArea.setText(TEXT + getSelectedSeverity());
		add(textArea, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2, 0, 2, 0));

		counterLabel = new ResizableTextLabel();
		// Scales the default font 2.3 times, e.g. 12pt becomes 27.6pt.
		counterLabel.setFont(counterLabel.getFont().deriveFont(counterLabel.getFont().getSize() * 2.3f));
		counterLabel.setHorizontalAlignment(SwingConstants.CENTER);
		counterLabel.setText(String.valueOf(counter));
		add(counterLabel, Utilities.gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 2, 0, 0, 0));

		setBorder(BorderFactory.createTitledBorder("Alarm Count"));
	}

	/**
	 * Sets the selected severity
	 * 
	 * @param severity the severity to be set
	 */
	public void setSelectedSeverity(int severity) {
		// An unchanged value does nothing: no text update and no event.
		if (this.severity == severity) return;
		int oldValue = this.severity;
		this.severity = severity;
		textArea.setText(TEXT + severity);
		// Listeners on "selectedSeverity" receive the old and new thresholds.
		firePropertyChange("selectedSeverity", oldValue, this.severity);
	}

	/**
	 * Returns the selected severity
	 * 
	 * @return the selected severity
	 */
	public int getSelectedSeverity() {
		return this.severity;
	}

	/**
	 * Returns the current value of number of filtered alarms
	 * 
	 * @return the current value of number of filtered alarms
	 */
	public int getCounter() {
		return counter;
	}

	/**
	 * Sets the value to the counter label
	 * 
	 * @param counter the number of the alarms filtered
	 */
	public void setCounter(int counter) {
		// An equal count skips the label update and the "counter" event.
		if (this.counter == counter) return;

		int oldValue = this.counter;
		this.counter = counter;
		counterLabel.setText(String.valueOf(counter));
		firePropertyChange("counter", oldValue, this.counter);
	}
}
