/*
 * A Swing panel that manages the reference array of an ArrayChannel. Save Ref asks the channel to
 * take its current array as the reference. The two check boxes set the bound properties
 * "displayReference" and "subtractReference", and a label shows the reference timestamp.
 * setChannel moves the listeners for "arrayReferenceTimestamp" and "arrayReferenceValues" to the
 * new channel; those events refresh the label and recompute whether a usable reference exists. The
 * check boxes are enabled only when that reference exists, or when forceHasReference is set.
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
	private JCheckBox subtractRefCheckBox;
	private JLabel referenceLabel;
	
	// DEBUG >>>
	public static void main(String[] args){
		ReferencePanel p = new ReferencePanel();
		RunnerHelper.runComponent(p,300,300);
	}
	// DEBUG <<<
	
	private final Dimension dim = new Dimension(100, 21);
	/**
	 * Shadows the Display Ref check box, so the setter can detect real changes before firing.
	 */
	private boolean display;
	private boolean subtract;
	private ArrayChannel channel;
	/**
	 * True when the reference is non-null, non-empty and as long as the current data, e.g. 100
	 * values against 100 data points; 50 against 100 gives false.
	 */
	private boolean hasValues;
	/**
	 * When set, the check boxes stay usable without a valid reference, and setChannel leaves their
	 * selection and the label alone.
	 */
	private boolean forceHasReference;
	
	public ReferencePanel() {
		initialize();
	}

	private void initialize() {
		setLayout(new GridBagLayout());
		
		displayRefCheckBox = new JCheckBox("Display Ref");
		// A user click goes through the setter so the property event fires; the setter's guard
		// stops the setSelected call from looping back.
		displayRefCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				setDisplayReference(displayRefCheckBox.isSelected());
			}
		});
		displayRefCheckBox.setMinimumSize(dim);
		displayRefCheckBox.setPreferredSize(dim);
		displayRefCheckBox.setToolTipText("Displays Reference Value");

		subtractRefCheckBox = new JCheckBox("Sub Ref");
		subtractRefCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				setSubtractReference(subtractRefCheckBox.isSelected());
			}
		});
		subtractRefCheckBox.setMinimumSize(dim);
		subtractRefCheckBox.setPreferredSize(dim);
		subtractRefCheckBox.setToolTipText("Subtracts Reference Value from Current Value");

		this.add(displayRefCheckBox, new GridBagConstraints(0, 0, 2, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 4, 0, 4), 0, 0));
		this.add(subtractRefCheckBox, new GridBagConstraints(0, 1, 2, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 4, 2, 4), 0, 0));
		
		saveReferenceButton = new JButton("Save Ref");
		saveReferenceButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Does nothing without a channel. The resulting timestamp and values arrive later
				// through propertyChange.
				if (channel != null)
					channel.grabArrayReferenceValues();
			}
		});
		saveReferenceButton.setToolTipText("Save Reference Value");
		this.add(saveReferenceButton, new GridBagConstraints(2, 0, 1, 2, 0, 0, 
				 GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));

		referenceLabel = new JLabel();

		referenceLabel.setText("Ref: ");
		referenceLabel.setBackground(getBackground());
		this.add(referenceLabel, new GridBagConstraints(0, 3, 3, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 6, 4, 4), 0, 0));
	}
	
	
	public void setChannel(ArrayChannel c,boolean forceHasReference){
		this.forceHasReference = forceHasReference;
		if (this.channel != null){
			// Listeners are registered per property name, so propertyChange receives only these
			// two properties.
			this.channel.removePropertyChangeListener("arrayReferenceTimestamp", (PropertyChangeListener)this);
			this.channel.removePropertyChangeListener("arrayReferenceValues", (PropertyChangeListener)this);
		}
		ArrayChannel oldChannel = this.channel;
		this.channel = c;
		if (c != null){
			this.channel.addPropertyChangeListener("arrayReferenceTimestamp", (PropertyChangeListener)this);
			this.channel.addPropertyChangeListener("arrayReferenceValues", (PropertyChangeListener)this);
			// This runs with the previous hasValues, so the check box states are set again below
			// once hasValues is recomputed.
			setEnabled(true);
			hasValues = (channel.getArrayReferenceValues()!=null && 
					channel.getArrayReferenceValues().length == channel.getArrayData().length &&
					channel.getArrayReferenceValues().length!=0);
			displayRefCheckBox.setEnabled(this.isEnabled() && (hasValues||forceHasReference));
			subtractRefCheckBox.setEnabled(this.isEnabled() && (hasValues||forceHasReference));
			referenceLabel.setEnabled(this.isEnabled() && hasValues);
			if (!forceHasReference){
				if (hasValues){
					this.setReferenceLabel("Ref: " + Utilities.format(new Date(this.channel.getArrayReferenceTimestamp())));
				}
				else{
					this.setReferenceLabel("Ref: ");
					// Clearing the selection fires item events, which call the setters, so
					// listeners see display and subtraction switched off.
					displayRefCheckBox.setSelected(false);
					subtractRefCheckBox.setSelected(false);
				}
			}	
		} else {
			// Cleared before setEnabled(false), so the check boxes are computed as unavailable.
			hasValues = false;
			setEnabled(false);
			this.setReferenceLabel("Ref: ");
		}
		this.firePropertyChange("channel", oldChannel, this.channel);
	}
	
	public ArrayChannel getChannel(){
		return this.channel;
	}
	
	/**
	 * Reads the panel's current channel, not the event source. Timestamp events update the label;
	 * values events recompute availability.
	 */
	public void propertyChange(PropertyChangeEvent evt){
		String name = evt.getPropertyName();
		if ("arrayReferenceTimestamp".equals(name)){
			this.setReferenceLabel("Ref: " + Utilities.format(new Date(this.channel.getArrayReferenceTimestamp())));
		}
		else if ("arrayReferenceValues".equals(name)){
			hasValues = (channel.getArrayReferenceValues()!=null && 
					channel.getArrayReferenceValues().length == channel.getArrayData().length &&
					channel.getArrayReferenceValues().length!=0);
			displayRefCheckBox.setEnabled(this.isEnabled() && (hasValues||forceHasReference));
			subtractRefCheckBox.setEnabled(this.isEnabled() && (hasValues||forceHasReference));
			referenceLabel.setEnabled(this.isEnabled() &&(hasValues||forceHasReference));
		}
		
	}
	
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		displayRefCheckBox.setEnabled(enabled && (hasValues||forceHasReference));
		subtractRefCheckBox.setEnabled(enabled && (hasValues||forceHasReference));
		saveReferenceButton.setEnabled(enabled);
		referenceLabel.setEnabled(enabled && (hasValues||forceHasReference));
	}
	
	public void setDisplayReference(boolean display){
		if (this.display == display) return;
		boolean oldDisplay = this.display;
		this.display = display;
		this.displayRefCheckBox.setSelected(display);
		this.firePropertyChange("displayReference", oldDisplay, display);
	}
	/**
	 * Reads the check box rather than the field; the two stay in step because box changes go
	 * through setDisplayReference.
	 */
	public boolean isDisplayReference(){
		return this.displayRefCheckBox.isSelected();
	}
	
	/**
	 * The check box's enabled state serves as this property. Only this method fires
	 * "subtractReferenceEnabled"; setEnabled and propertyChange change the same state silently.
	 */
	public void setSubtractReferenceEnabled(boolean enabled){
		if (enabled == this.subtractRefCheckBox.isEnabled()) return;
		boolean oldEnabled = this.subtractRefCheckBox.isEnabled();
		this.subtractRefCheckBox.setEnabled(enabled);
		this.firePropertyChange("subtractReferenceEnabled", oldEnabled, enabled);
	}
	public boolean isSubtractReferenceEnabled(){
		return this.subtractRefCheckBox.isEnabled();
	}
	public void setSubtractReference(boolean subtract){
		if (this.subtract == subtract) return;
		boolean oldSubtract = this.subtract;
		this.subtract = subtract;
		this.subtractRefCheckBox.setSelected(subtract);
		this.firePropertyChange("subtractReference", oldSubtract, subtract);
	}
	public boolean isSubtractReference(){
		return this.subtractRefCheckBox.isSelected();
	}
	
	/**
	 * Fires "referenceLabel" with the previous text, so listeners can mirror the label.
	 */
	private void setReferenceLabel(String label){
		String oldLabel = this.referenceLabel.getText();
		this.referenceLabel.setText(label);
		this.firePropertyChange("referenceLabel", oldLabel, label);
	}
	public String getReferenceLabel(){
		return this.referenceLabel.getText();
	}

}
