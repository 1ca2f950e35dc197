/*
 * A Swing panel that lets the user store a reference copy of an ArrayChannel's array data and
 * choose whether it is displayed or subtracted. The save button asks the channel to grab its
 * reference values; the result comes back through the channel's arrayReferenceTimestamp and
 * arrayReferenceValues events, which update the label with the formatted time and enable the check
 * boxes. The check box states are republished as the displayReference and substractReference bean
 * properties; applying the reference is left to whoever listens. The hasValues flag is shared
 * state that setChannel, the listener and setEnabled all combine with the panel's own enabled
 * state.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.RunnerHelper;

import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReferencePanel extends JPanel implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	private JButton saveReferenceButton;
	private JCheckBox displayRefCheckBox;
	private JCheckBox substractRefCheckBox;
	private JLabel referenceLabel;

	public static void main(String[] args) {
		ReferencePanel p = new ReferencePanel();
		RunnerHelper.runComponent(p, 300, 300);
	}

	private final Dimension dim = new Dimension(100, 21);
	/**
	 * Mirror the check box selections so the setters can ignore calls that change nothing.
	 */
	private boolean display;
	private boolean substract;
	private ArrayChannel channel;
	/**
	 * True only when reference values exist, are non-empty and match the current array length,
	 * e.g. 100 reference values against 100 data points is true, against 120 it is false.
	 */
	private boolean hasValues;

	public ReferencePanel() {
		initialize();
	}

	private void initialize() {
		setLayout(new GridBagLayout());

		displayRefCheckBox = new JCheckBox("Display Ref");
		displayRefCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				// The setter calls setSelected again, which re-enters this listener; the setter's
				// equality check is what stops that loop.
				setDisplayReference(displayRefCheckBox.isSelected());
			}
		});
		displayRefCheckBox.setMinimumSize(dim);
		displayRefCheckBox.setPreferredSize(dim);
		displayRefCheckBox
				.setToolTipText("Displays Reference Value");

		substractRefCheckBox = new JCheckBox("Sub Ref");
		substractRefCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				setSubstractReference(substractRefCheckBox.isSelected());
			}
		});
		substractRefCheckBox.setMinimumSize(dim);
		substractRefCheckBox.setPreferredSize(dim);
		substractRefCheckBox
				.setToolTipText("Substracts Reference Value from Current Value");

		add(
				displayRefCheckBox,
				new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, 0,
						new Insets(2, 4, 0, 4), 0, 0));
		add(
				substractRefCheckBox,
				new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.WEST, 0,
						new Insets(2, 4, 2, 4), 0, 0));

		saveReferenceButton = new JButton("Save Ref");
		saveReferenceButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Nothing is returned here; the panel learns of the new reference through the
				// property events it listens to.
				if (channel != null)
					channel.grabArrayReferenceValues();
			}
		});
		saveReferenceButton.setToolTipText("Save Reference Value");
		add(
				saveReferenceButton,
				new GridBagConstraints(2, 0, 1, 2, 0, 0, GridBagConstraints.EAST, 0,
						new Insets(2, 2, 2, 4), 0, 0));

		referenceLabel = new JLabel();
		referenceLabel.setText("Ref: ");
		referenceLabel.setBackground(getBackground());
		add(
				referenceLabel,
				new GridBagConstraints(0, 3, 3, 1, 0, 0, GridBagConstraints.WEST, 0,
						new Insets(2, 6, 4, 4), 0, 0));

	}

	/**
	 * Moves the two named listeners to the new channel, recomputes hasValues, shows the reference
	 * time or a bare "Ref: ", and clears both check boxes; a null channel disables everything.
	 */
	public void setChannel(ArrayChannel c) {
		if (channel != null) {
			channel.removePropertyChangeListener("arrayReferenceTimestamp", this);
			channel.removePropertyChangeListener("arrayReferenceValues", this);
		}
		ArrayChannel oldChannel = channel;
		channel = c;
		if (c != null) {
			channel.addPropertyChangeListener("arrayReferenceTimestamp", this);
			channel.addPropertyChangeListener("arrayReferenceValues", this);
			// This runs with the previous channel's hasValues, so the three enable calls after the
			// recomputation are needed to correct the check boxes and label.
			setEnabled(true);
			hasValues = channel.getArrayReferenceValues() != null
					&& channel.getArrayReferenceValues().length == channel.getArrayData().length
					&& channel.getArrayReferenceValues().length != 0;
			displayRefCheckBox.setEnabled(isEnabled() && hasValues);
			substractRefCheckBox.setEnabled(isEnabled() && hasValues);
			referenceLabel.setEnabled(isEnabled() && hasValues);
			if (hasValues)
				setReferenceLabel(new StringBuilder("Ref: ").append(
						Utilities.format(new Date(channel.getArrayReferenceTimestamp())))
						.toString());
			else
				setReferenceLabel("Ref: ");
			// Clearing the boxes goes through the item listeners, so listeners get false
			// "displayReference" and "substractReference" events if either was selected.
			displayRefCheckBox.setSelected(false);
			substractRefCheckBox.setSelected(false);
		} else {
			hasValues = false;
			setEnabled(false);
			setReferenceLabel("Ref: ");
		}
		firePropertyChange("channel", oldChannel, channel);
	}

	public ArrayChannel getChannel() {
		return channel;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getPropertyName();
		// Relies on the channel field, which is the channel these named listeners were added to;
		// the label updates even while hasValues is false.
		if ("arrayReferenceTimestamp".equals(name)) {
			setReferenceLabel(new StringBuilder("Ref: ").append(
					Utilities.format(new Date(channel.getArrayReferenceTimestamp())))
					.toString());
		} else if ("arrayReferenceValues".equals(name)) {
			// Only reference changes trigger this check; a later change in array data length alone
			// does not re-evaluate hasValues.
			hasValues = channel.getArrayReferenceValues() != null
					&& channel.getArrayReferenceValues().length == channel.getArrayData().length
					&& channel.getArrayReferenceValues().length != 0;
			displayRefCheckBox.setEnabled(isEnabled() && hasValues);
			substractRefCheckBox.setEnabled(isEnabled() && hasValues);
			referenceLabel.setEnabled(isEnabled() && hasValues);
		}
	}

	/**
	 * The save button depends only on the panel state, while the check boxes and label also need a
	 * valid reference.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		displayRefCheckBox.setEnabled(enabled && hasValues);
		substractRefCheckBox.setEnabled(enabled && hasValues);
		saveReferenceButton.setEnabled(enabled);
		referenceLabel.setEnabled(enabled && hasValues);
	}

	public void setDisplayReference(boolean display) {
		if (this.display == display)
			return;
		boolean oldDisplay = this.display;
		this.display = display;
		displayRefCheckBox.setSelected(display);
		firePropertyChange("displayReference", oldDisplay, display);
	}

	public boolean isDisplayReference() {
		// Reads the check box rather than the field; the setter keeps both equal.
		return displayRefCheckBox.isSelected();
	}

	/**
	 * Touches only the enabled state of the box; a later setEnabled call or a reference change
	 * overwrites it.
	 */
	public void setSubstractReferenceEnabled(boolean enabled) {
		if (enabled == substractRefCheckBox.isEnabled())
			return;
		boolean oldEnabled = substractRefCheckBox.isEnabled();
		substractRefCheckBox.setEnabled(enabled);
		firePropertyChange("substractReferenceEnabled", oldEnabled, enabled);
	}

	public boolean isSubstractReferenceEnabled() {
		return substractRefCheckBox.isEnabled();
	}

	public void setSubstractReference(boolean substract) {
		if (this.substract == substract)
			return;
		boolean oldSubstract = this.substract;
		this.substract = substract;
		substractRefCheckBox.setSelected(substract);
		firePropertyChange("substractReference", oldSubstract, substract);
	}

	public boolean isSubstractReference() {
		return substractRefCheckBox.isSelected();
	}

	/**
	 * The Component property event is not delivered when the old and new text are equal, so
	 * repeated identical labels stay silent.
	 */
	private void setReferenceLabel(String label) {
		String oldLabel = referenceLabel.getText();
		referenceLabel.setText(label);
		firePropertyChange("referenceLabel", oldLabel, label);
	}

	public String getReferenceLabel() {
		return referenceLabel.getText();
	}
}
