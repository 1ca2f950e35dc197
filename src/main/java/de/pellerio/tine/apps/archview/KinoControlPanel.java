/*
 * Swing panel for stepping through the points of an ArchiverChannel's data, by hand or
 * automatically ("kino" mode), and for managing a reference value. A slider and a 1-based spinner
 * stay in step: moving the slider updates the spinner, and the spinner tells the channel to select
 * point value-1. Selection changes reported by the channel move the slider back. In kino mode a
 * timer steps the slider. Mode, channel, reference display and reference subtraction are published
 * as bound properties, and the Save Ref button is re-fired to the panel's own ActionListeners.
 */
package de.pellerio.tine.apps.archview;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class KinoControlPanel extends JPanel implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	private JButton startKinoButton;
	private JButton stopKinoButton;
	private JSlider slider;
	private JSpinner numberField;
	private SpinnerNumberModel spinnerModel;
	private JButton saveReferenceButton;
	private JCheckBox displayRefCheckBox;
	private JCheckBox substractRefCheckBox;
	private JLabel numberOfPointsLabel;
	private JLabel referenceLabel;
	private JPanel contentPanel;
	/**
	 * Fixed minimum and preferred size of the two reference check boxes; dim2 is the spinner's
	 * minimum size.
	 */
	private final Dimension dim = new Dimension(100, 21);
	private final Dimension dim2 = new Dimension(58, 21);
	private ArchiverChannel channel;
	/**
	 * True while the timer runs; it also decides which of the start and stop buttons is enabled.
	 */
	private boolean kino = false;
	private Timer timer;
	private EventListenerList actionListenerList = new EventListenerList();
	/**
	 * Mirror the check box states so the setters can detect a real change before firing an event.
	 */
	private boolean display;
	private boolean substract;

	public static void main(String[] args) {
		JFrame af = new JFrame("Demo");
		KinoControlPanel panel = new KinoControlPanel();
		af.setContentPane(panel);
		af.pack();
		af.setVisible(true);
	}

	/**
	 * initialize() must run first because the timer's listener reads the slider it creates.
	 */
	public KinoControlPanel() {
		super();
		initialize();
		// advances the slider by one, wrapping around at the maximum
		timer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (slider.getValue() == slider.getMaximum())
					slider.setValue(slider.getMinimum());
				// A wrap from the maximum lands on the minimum itself.
				else
					slider.setValue(slider.getValue() + 1);
			}
		});
	}

	private void startKino() {
		kino = true;
		startKinoButton.setEnabled(false);
		stopKinoButton.setEnabled(true);
		timer.start();
	}

	private void stopKino() {
		kino = false;
		startKinoButton.setEnabled(true);
		stopKinoButton.setEnabled(false);
		timer.stop();
	}

	/**
	 * @return Returns the kino.
	 */
	public boolean isKino() {
		return kino;
	}

	/**
	 * @param kino
	 *            The kino to set.
	 */
	public void setKino(boolean kino) {
		// Returning early on no change also makes sure the old value passed below is exactly
		// !kino.
		if (this.kino == kino)
			return;
		if (kino)
			startKino();
		else
			stopKino();
		firePropertyChange("kino", !kino, kino);
	}

	private void initialize() {
		setLayout(new GridBagLayout());

		contentPanel = new JPanel(new GridBagLayout());
		startKinoButton = new JButton("Start Kino");
		startKinoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setKino(true);
			}
		});
		startKinoButton.setToolTipText("Start Kino");
		startKinoButton.setEnabled(!kino);
		stopKinoButton = new JButton("Stop Kino");
		stopKinoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setKino(false);
			}
		});
		stopKinoButton.setToolTipText("Stop Kino");
		stopKinoButton.setEnabled(kino);
		contentPanel.add(startKinoButton, new GridBagConstraints(0, 0, 2, 1,
				0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
				new Insets(4, 4, 4, 8), 0, 0));
		contentPanel.add(stopKinoButton, new GridBagConstraints(2, 0, 2, 1,
				1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
				new Insets(4, 4, 4, 8), 0, 0));

		// Until a channel is set the slider runs 0 to 100, giving a major tick of (100-0)/2 = 50
		// and a minor tick of 100/10 = 10.
		slider = new JSlider();
		slider.setMinimum(0);
		slider.setValue(1);
		slider.setMaximum(100);
		slider.setMajorTickSpacing(computeMajorTick(slider.getMinimum(),
				slider.getMaximum()));
		slider.setMinorTickSpacing(computeMinorTick(slider.getMinimum(),
				slider.getMaximum()));
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		slider.setSnapToTicks(false);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The spinner is updated after the current event has finished, not inside the
				// slider's own notification.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						numberField.setValue(slider.getValue());
					}
				});

			}
		});
		slider.setToolTipText("Index of the Trend Chart Point");
		contentPanel.add(slider, new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0,
				GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH,
				new Insets(2, 4, 2, 4), 0, 0));

		// The spinner is 1-based (value 1 to count), while the channel index is 0-based.
		spinnerModel = new SpinnerNumberModel(1, 1, 100, 1);
		numberField = new JSpinner(spinnerModel);
		numberField.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Changes made before a channel is set are ignored, and so are changes on a
				// channel with no points.
				if (channel == null)
					return;
				if (spinnerModel.getNumber().intValue() > 0
						&& channel.getTineData()[0].length > 0)
					channel.setArrayDataTimestamp(spinnerModel.getNumber()
							.intValue() - 1);
			}
		});

		numberField.setMinimumSize(dim2);
		numberField.setToolTipText("Index of the Trend Chart Point");
		contentPanel.add(numberField, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 4, 2, 2), 0, 0));
		numberOfPointsLabel = new JLabel();
		numberOfPointsLabel.setMinimumSize(new Dimension(40, 21));
		contentPanel.add(numberOfPointsLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 2), 0, 0));

		JPanel referencePanel = new JPanel(new GridLayout(2, 1));
		displayRefCheckBox = new JCheckBox("Display Ref");
		// setDisplayReference re-selects this check box with the same value, so its equality check
		// ends the round trip.
		displayRefCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				setDisplayReference(displayRefCheckBox.isSelected());
			}
		});
		displayRefCheckBox.setMinimumSize(dim);
		displayRefCheckBox.setPreferredSize(dim);
		displayRefCheckBox.setToolTipText("Displays Reference Value");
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
		referencePanel.add(displayRefCheckBox);
		referencePanel.add(substractRefCheckBox);
		contentPanel.add(referencePanel, new GridBagConstraints(0, 3, 2, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 4, 2, 4), 0, 0));
		saveReferenceButton = new JButton("Save Ref");
		saveReferenceButton.setActionCommand(SAVE_REF_CMD);
		// The event is passed on unchanged, so listeners see SAVE_REF_CMD as its action command.
		saveReferenceButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				fireActionEvent(e);
			}
		});
		saveReferenceButton.setToolTipText("Save Reference Value");
		contentPanel.add(saveReferenceButton, new GridBagConstraints(2, 3, 1,
				1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(2, 2, 2, 4), 0, 0));
		referenceLabel = new JLabel();
		referenceLabel.setText("Ref: ");
		referenceLabel.setBackground(getBackground());
		contentPanel.add(referenceLabel, new GridBagConstraints(0, 4, 3, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(2, 4, 4, 4), 0, 0));

		add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	public void setChannel(ArchiverChannel c) {
		// Kino mode is stopped and the old channel's listener removed, so a replaced channel no
		// longer drives this panel.
		if (channel != null) {
			stopKino();
			channel.removePropertyChangeListener("selectedIndex", this);
		}
		ArchiverChannel oldChannel = channel;
		channel = c;
		if (c != null) {
			channel.addPropertyChangeListener("selectedIndex", this);
			// The point count n is the length of the first row of the channel's data. For example,
			// n = 9 gives a range of 1 to 9, ticks of (9-1)/2 = 4 and 8/10 = 0, and a start
			// position of 9/2 = 4.
			int n = c.getTineData()[0].length;
			numberOfPointsLabel.setText(String.valueOf(n));
			spinnerModel.setValue(n);
			spinnerModel.setMaximum(n);
			spinnerModel.setMinimum(1);
			slider.setMaximum(n);
			slider.setMinimum(1);
			slider.setMajorTickSpacing(computeMajorTick(slider.getMinimum(),
					slider.getMaximum()));
			slider.setMinorTickSpacing(computeMinorTick(slider.getMinimum(),
					slider.getMaximum()));
			slider.setValue(n / 2);
			numberField.setValue(n / 2);
			setEnabled(true);
		} else {
			numberOfPointsLabel.setText("");
			setEnabled(false);
		}
		firePropertyChange("channel", oldChannel, channel);
	}

	/**
	 * @return the channel
	 */
	public ArchiverChannel getChannel() {
		return channel;
	}

	/**
	 * Converts the channel's 0-based selected index to the 1-based slider position; the slider's
	 * listener then updates the spinner.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		slider.setValue(channel.getSelectedIndex() + 1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled) {
		// The start and stop buttons also depend on the kino flag, so enabling the panel still
		// leaves only one of them active.
		super.setEnabled(enabled);
		slider.setEnabled(enabled);
		numberField.setEnabled(enabled);
		stopKinoButton.setEnabled(enabled && kino);
		startKinoButton.setEnabled(enabled && !kino);
		numberOfPointsLabel.setEnabled(enabled);
		displayRefCheckBox.setEnabled(enabled);
		substractRefCheckBox.setEnabled(enabled);
		saveReferenceButton.setEnabled(enabled);
		referenceLabel.setEnabled(enabled);
	}

	public void setDisplayReference(boolean display) {
		if (this.display == display)
			return;
		boolean oldDisplay = this.display;
		this.display = display;
		// Keeps the check box in step when the property is set from code; when the call came from
		// the check box, this selection is a no-op.
		displayRefCheckBox.setSelected(display);
		firePropertyChange("displayReference", oldDisplay, display);
	}
	
	public boolean isDisplayReference(){
		// Reads the check box rather than the display field; both are kept equal by
		// setDisplayReference.
		return displayRefCheckBox.isSelected();
	}

	public void setSubstractReferenceEnabled(boolean enabled) {
		// The flag lives in the check box's enabled state, so a later setEnabled on the whole
		// panel overrides it.
		if (enabled == substractRefCheckBox.isEnabled())
			return;
		boolean oldEnabled = substractRefCheckBox.isEnabled();
		substractRefCheckBox.setEnabled(enabled);
		firePropertyChange("substractReferenceEnabled", oldEnabled, enabled);
	}
	
	public boolean isSubstractReferenceEnabled(){
		return substractRefCheckBox.isEnabled();
	}

	public void setSubstractReference(boolean substract) {
		if (this.substract == substract)
			return;
		boolean oldSubstract = this.substract;
		this.substract = substract;
		// As with the display box, this selection calls back into this method, and the equality
		// check stops it there.
		substractRefCheckBox.setSelected(substract);
		firePropertyChange("substractReference", oldSubstract, substract);
	}
	
	public boolean isSubstractReference(){
		return substractRefCheckBox.isSelected();
	}

	public void addActionListener(ActionListener listener) {
		actionListenerList.add(ActionListener.class, listener);
	}

	public void removeActionListener(ActionListener listener) {
		actionListenerList.remove(ActionListener.class, listener);
	}

	private void fireActionEvent(ActionEvent e) {
		// Listeners are walked in the order EventListenerList stores them, and only entries
		// registered under ActionListener.class are called.
		Object[] listeners = actionListenerList.getListenerList();
		// the list holds pairs of listener class and listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1]).actionPerformed(e);
			}
		}
	}

	public static final String SAVE_REF_CMD = "saveReference";

	public void setReferenceLabel(String label) {
		String oldLabel = referenceLabel.getText();
		referenceLabel.setText(label);
		// The event is fired even when the text is unchanged; firePropertyChange suppresses it
		// only when the old and new values are equal and non-null.
		firePropertyChange("referenceLabel", oldLabel, label);
	}
	
	public String getReferenceLabel(){
		return referenceLabel.getText();
	}

	private int computeMajorTick(int min, int max) {
		// max - min is divided as integers before it is widened to float, so the rounding has no
		// effect; for example, 1 to 10 gives 9/2 = 4.
		float majorDouble = (max - min) / 2;
		int majorTick = Math.round(majorDouble);
		return majorTick;
	}

	private int computeMinorTick(int min, int max) {
		// Integer division here too, so a range below 10 gives a spacing of 0; for example, 1 to
		// 25 gives 24/10 = 2.
		float majorDouble = (max - min) / 10;
		int majorTick = Math.round(majorDouble);
		return majorTick;
	}

}
