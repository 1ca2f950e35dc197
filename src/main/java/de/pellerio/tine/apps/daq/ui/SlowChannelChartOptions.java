/*
 * Shows a titled group of three radio buttons for picking how slow-channel data is to be
 * displayed: raw, relative to the mean, or scaled by the maximum. Selecting a button stores the
 * matching SlowChartOption and fires "selectedOption". Setting the option in code selects the
 * matching button, and the equality check stops that round trip from firing twice. The panel only
 * reports the choice; the formulas in the labels are applied by whoever listens.
 */
package de.pellerio.tine.apps.daq.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SlowChannelChartOptions extends JPanel {

	private static final long serialVersionUID = 1L;
	
	private JRadioButton normalRadioButton;
	private JRadioButton meanRadioButton;
	private JRadioButton maxRadioButton;

	/**
	 * Null until initialize selects the normal button.
	 */
	private SlowChartOption selectedOption;
	
	public enum SlowChartOption {
		NORMAL, MEAN, MAX
	}

	/**
	 * This is the default constructor
	 */
	public SlowChannelChartOptions() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		ButtonGroup bg = new ButtonGroup();
		normalRadioButton = new JRadioButton("Show: y = v");
		normalRadioButton.setToolTipText("Show the data as they are read");
		meanRadioButton = new JRadioButton("Show: y = (v-<v>)/<v>");
		meanRadioButton.setToolTipText("Show the data reduced by the average value and scaled by the average value");
		maxRadioButton = new JRadioButton("Show: y = v/max");
		maxRadioButton.setToolTipText("Show the data scaled by the maximum value");
		bg.add(normalRadioButton);
		bg.add(meanRadioButton);
		bg.add(maxRadioButton);
		// Only SELECTED events count, because the button group also sends DESELECTED to the button
		// that loses the selection.
		normalRadioButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if ( e.getStateChange()==ItemEvent.SELECTED) {
					setSelectedOption(SlowChartOption.NORMAL);
				}
			}
		});
		meanRadioButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if ( e.getStateChange()==ItemEvent.SELECTED) {
					setSelectedOption(SlowChartOption.MEAN);
				}
			}
		});
		maxRadioButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if ( e.getStateChange()==ItemEvent.SELECTED) {
					setSelectedOption(SlowChartOption.MAX);
				}
			}
		});
		
		setLayout(new GridBagLayout());
		add(normalRadioButton, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(1,1,1,1),0,0));
		add(meanRadioButton, new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(1,1,1,1),0,0));
		add(maxRadioButton, new GridBagConstraints(0,2,1,1,0,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(1,1,1,1),0,0));
		setBorder(BorderFactory.createTitledBorder("Slow Channel Data"));
		
		// Runs the NORMAL listener, so selectedOption starts as NORMAL and a change event from
		// null is fired.
		normalRadioButton.setSelected(true);
	}

	/**
	 * Returns early on an unchanged value. A null option is stored and fired, but no button
	 * changes.
	 */
	public void setSelectedOption(SlowChartOption selectedOption) {
		if ( this.selectedOption == selectedOption ) {
			return;
		}
		SlowChartOption oldValue = this.selectedOption;
		this.selectedOption = selectedOption;
		if ( selectedOption == SlowChartOption.NORMAL) {
			normalRadioButton.setSelected(true);
		} else if ( selectedOption == SlowChartOption.MEAN ) {
			meanRadioButton.setSelected(true);
		} else if ( selectedOption == SlowChartOption.MAX ) {
			maxRadioButton.setSelected(true);
		}
		firePropertyChange("selectedOption",oldValue,this.selectedOption);
	}
	public SlowChartOption getSelectedOption() {
		return selectedOption;
	}
}
