/*
 * Lets the user step through the recorded timestamps of a set of DAQChannel objects with a slider,
 * a spinner and a timed "movie" playback. prepareForAdjustments merges the timestamps and system
 * stamps of all channels into sorted, de-duplicated arrays. adjustComponents then sets the slider
 * and spinner to run over the system stamps minus a rounded offset. Moving the slider updates the
 * spinner, and the spinner finds the matching timestamp and selects it on every channel. Selection
 * and data changes reported by non-live channels come back through propertyChange and move the
 * slider or rebuild the ranges.
 */
package de.pellerio.tine.apps.daq.ui;

import com.cosylab.gui.components.numberfield.IntegerDocument;
import com.cosylab.gui.components.range2.LinearTickCalculator;
import com.cosylab.gui.components.range2.Range;
import com.cosylab.gui.components.range2.RangedValue;
import com.cosylab.gui.components.range2.RangedValueController;
import com.cosylab.gui.components.range2.Tick;
import com.cosylab.gui.components.range2.TickParameters;
import com.cosylab.gui.laf.CosyLookAndFeel;
import com.cosylab.util.PrimitiveIntList;

import de.pellerio.tine.apps.common.util.PrimitiveListLong;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.daq.DAQChannel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderPanel extends JPanel implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	
	private JPanel topPanel;
	private JPanel bottomPanel;
	private JButton startKinoButton;
	private JButton stopKinoButton;
	private JSlider slider;
	private JSpinner numberField;
	private SpinnerNumberModel spinnerModel;
	private JLabel numberOfPointsLabel;
	private JLabel offsetLabel;
	private JLabel timestampValueLabel;
	private JLabel timestampLabel;
	private JLabel systemstampLabel;
	private JLabel systemstampValueLabel;
	private JTextField stepSizeField;
	private JTextField timeStepField;
	private JLabel stepSizeLabel;
	private JLabel timeStepLabel;

	private Timer timer;
	
	/**
	 * False while the ranges are being rebuilt, so that spinner changes made during setup are not
	 * pushed to the channels.
	 */
	private boolean initialized;
	private DAQChannel[] channels;
	private boolean kino;
	/**
	 * Sorted timestamps with duplicates removed; index i pairs with systemstamps[i].
	 */
	private long[] timestamps;
	private int[] systemstamps;
	/**
	 * Subtracted from system stamps to get slider and spinner values, so that large stamps show as
	 * short numbers.
	 */
	private int offset;
	
	private RangedValueController rangedValue;
	public static final String SAVE_REF_CMD = "saveReference";
	
	/**
	 * This is the default constructor
	 */
	public SliderPanel() {
		super();
		initialized=false;
		kino=false;
		initialize();
		// Movie playback: each tick moves the slider forward by "Step Size" entries of
		// systemstamps, not by slider units. A javax.swing.Timer runs this on the event thread.
		timer = new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ( slider.getValue() != slider.getMaximum() ) {
					int step = 1;
					try {
						// Invalid text falls back to a step of 1 and writes that back into the
						// field.
						step = Integer.parseInt(stepSizeField.getText());
					} catch(NumberFormatException ex) {
						stepSizeField.setText(String.valueOf(step));
					}
					// Example with systemstamps {10,12,15}, offset 0, slider at 12 and step 2:
					// index 1 is found, c = min(3,2) = 2, and the slider moves to 15. If the
					// current value matches no stamp, the tick does nothing.
					int stamp = slider.getValue()+offset;
					for(int i=0;i<systemstamps.length;i++) {
						if ( stamp == systemstamps[i] ) {
							int c = Math.min(i+step, systemstamps.length-1);
							slider.setValue(systemstamps[c]-offset);
							return;
						}
					}
				} else {
					// At the maximum, playback wraps around to the first stamp.
					slider.setValue(slider.getMinimum());
				}
			}
		});
	}
	public boolean isKino() {
		return kino;
	}
	/**
	 * Starts or stops playback and locks the step fields while it runs. Calls with an unchanged
	 * value return early, so no duplicate "kino" event is fired.
	 */
	public void setKino(boolean kino) {
		if ( this.kino == kino ) {
			return;
		}
		this.kino = kino;
		startKinoButton.setEnabled(!kino);
		stopKinoButton.setEnabled(kino);
		stepSizeField.setEnabled(!kino);
		timeStepField.setEnabled(!kino);
		if ( kino ) {
			int delay = 500;
			try {
				// The delay is read only when playback starts, so edits take effect on the next
				// start; invalid text falls back to 500 ms.
				delay = Integer.parseInt(timeStepField.getText());
			} catch(NumberFormatException e) {
				timeStepField.setText(String.valueOf(delay));
			}
			timer.setDelay(delay);
			timer.start();
		} else {
			timer.stop();
		}
		firePropertyChange("kino",!kino,kino);
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		setLayout(new GridBagLayout());
		
		// PANEL 1
		startKinoButton = new JButton("Start Movie");
		startKinoButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				setKino(true);	
			}
		});
		startKinoButton.setToolTipText("Start Movie");
		startKinoButton.setEnabled(!kino);
		
		stopKinoButton = new JButton("Stop Movie");
		stopKinoButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				setKino(false);	
			}
		});
		stopKinoButton.setToolTipText("Stop Movie");
		stopKinoButton.setEnabled(kino);

		stepSizeField = new JTextField(4);
		stepSizeField.setDocument(new IntegerDocument());
		stepSizeField.setText("1");
		stepSizeField.setMinimumSize(new Dimension(35,21));
		
		timeStepField = new JTextField(4);
		timeStepField.setDocument(new IntegerDocument());
		timeStepField.setText("500");
		timeStepField.setMinimumSize(new Dimension(35,21));
		
		stepSizeLabel = new JLabel("Step Size:");
		timeStepLabel = new JLabel("Time Step (ms):");
		
		topPanel = new JPanel(new GridBagLayout());
		topPanel.add(startKinoButton, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,4),0,0));
		topPanel.add(stopKinoButton, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,4),0,0));
		topPanel.add(stepSizeLabel, new GridBagConstraints(2,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,4,0,2),0,0));
		topPanel.add(stepSizeField, new GridBagConstraints(3,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,4),0,0));
		topPanel.add(timeStepLabel, new GridBagConstraints(4,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,4,0,2),0,0));
		topPanel.add(timeStepField, new GridBagConstraints(5,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,4),0,0));
		add(topPanel, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(3,5,3,3),0,0));
		
		// PANEL 2
		offsetLabel = new JLabel("Offset: 0");
		// Placeholder range; adjustComponents replaces it with the stamp range.
		spinnerModel = new SpinnerNumberModel(1,1,100,1);
		numberField = new JSpinner(spinnerModel);
		numberField.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Ignores events while ranges are rebuilt or before any channels are set.
				if ( !initialized || channels == null || spinnerModel.getNumber().intValue() < 0 ) {
					return;
				}
				// Turns the displayed value back into a system stamp and selects the timestamp at
				// the same index on all channels. A value that matches no stamp selects nothing.
				int stamp = spinnerModel.getNumber().intValue()+offset;
				for(int i=0;i<systemstamps.length;i++) {
					if ( systemstamps[i] == stamp ) {
							long timestamp = timestamps[i];
							for(DAQChannel c:channels) {
								c.setSelectedTimestamp(timestamp);
							}
							return;
					}
				}
			}
		});
		numberField.setToolTipText("Index of the Trend Chart Point");
		
		numberOfPointsLabel = new JLabel("(1...1)");
		
		systemstampLabel = new JLabel("Stamp: ");
		systemstampValueLabel = new JLabel("N/A");
		timestampLabel = new JLabel("Timestamp: ");
		timestampValueLabel = new JLabel("N/A");
		
		bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(offsetLabel, new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2,4,0,2),0,0));
		bottomPanel.add(numberField, new GridBagConstraints(1,1,1,1,0.1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,0,2),0,0));
		bottomPanel.add(numberOfPointsLabel, new GridBagConstraints(2,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2,2,0,4),0,0));
		
		JPanel p = new JPanel(new GridBagLayout());
		p.add(systemstampLabel, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,2,0,0),0,0));
		p.add(systemstampValueLabel, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,2),0,0));
		p.add(timestampLabel, new GridBagConstraints(2,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,4,0,0),0,0));
		p.add(timestampValueLabel, new GridBagConstraints(3,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		
		bottomPanel.add(p, new GridBagConstraints(0,2,5,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(2,2,2,0),0,0));
		add(bottomPanel, new GridBagConstraints(0,1,1,1,1,0,GridBagConstraints.SOUTHWEST,GridBagConstraints.BOTH,new Insets(2,4,2,4),0,0));

		// PANEL 3
		add(getSlider(), new GridBagConstraints(0,2,1,1,1,0,GridBagConstraints.SOUTHWEST,GridBagConstraints.BOTH,new Insets(2,4,2,4),0,0));
		
		adjustComponents();
	}
	/**
	 * This method initializes slider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getSlider() {
		if (slider == null) {
			slider = new JSlider();
			// Picks the slider UI to suit the active look and feel; both variants share the
			// RangedValueController that draws the ticks.
			if ( UIManager.getLookAndFeel().getName().equals(CosyLookAndFeel.NAME) ) {
				CosyTinySliderUI sliderUI = new CosyTinySliderUI(getRangedValue());
				slider.setUI(sliderUI);
				sliderUI.setFormat("%d");
				sliderUI.setPaintTrailer(false);
			} else {
				CosyBasicSliderUI sliderUI = new CosyBasicSliderUI(getRangedValue());
				slider.setUI(sliderUI);
				sliderUI.setFormat("%d");
				sliderUI.setPaintTrailer(false);				
			}
			// Temporary range; adjustComponents sets the real bounds right after construction.
			slider.setMinimum(0);
			slider.setValue(1);
			slider.setMaximum(100);
			slider.setMajorTickSpacing(50);
			slider.setMinorTickSpacing(10);
			slider.setPaintTicks(true);
			slider.setPaintTrack(true);
			slider.setSnapToTicks(false);
			slider.setFocusable(false);
			// The slider only drives the spinner; the spinner's listener is what updates the
			// channels.
			slider.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					numberField.setValue(slider.getValue());
				}
			});
			slider.setToolTipText("Index of the Timestamp");
			slider.setForeground(Color.BLACK);
		}
		return slider;
	}
	/**
	 * Stops playback and detaches from the previous channels before attaching to the new ones. A
	 * null or empty array disables the panel and does not rebuild the ranges.
	 */
	public void setChannel(DAQChannel[] c) {
		initialized=false;
		if ( channels != null ) {
			setKino(false);
			for(DAQChannel ch:channels) {
				ch.removePropertyChangeListener(this);
			}
		}
		DAQChannel[] oldChannel = this.channels;
		this.channels = c;
		if ( c == null || c.length == 0 ) {
			numberOfPointsLabel.setText("(1...1)");
			setEnabled(false);
		} else {
			for(DAQChannel ch:channels) {
				ch.addPropertyChangeListener(this);
			}
			adjustComponents();
			setEnabled(true);
		}
		firePropertyChange("channels", oldChannel, this.channels);
	}
	/**
	 * Gathers the stamps of every channel into timestamps and systemstamps and computes offset.
	 * Each channel is expected to return timestamp and system stamp arrays of equal length.
	 */
	private void prepareForAdjustments() {
		PrimitiveListLong list = new PrimitiveListLong(10000);
		PrimitiveIntList system = new PrimitiveIntList(10000);
		if ( channels == null ) {
			timestamps = new long[0];
			systemstamps = new int[0];
			offset=0;
		} else {
			for(DAQChannel c:channels) {
				long[] timestamp = c.getAllTimestamps();
				int[] systemstamp = c.getAllSystemstamps();
				for(int i=0;i<timestamp.length;i++) {
					list.add(timestamp[i]);
					system.add(systemstamp[i]);
				}
			}
			long[] array = list.toArray();
			int[] systemArray = system.toArray();
			
			// Both arrays are sorted on their own, so entries are paired by rank rather than by
			// the original index.
			Arrays.sort(array);
			Arrays.sort(systemArray);
			
			PrimitiveIntList systemstamps = new PrimitiveIntList(system.size());
			PrimitiveListLong timestamps = new PrimitiveListLong(list.size());
			
			// CHECK FOR NEIGHBOURS
			if ( array.length > 0 ) {
				timestamps.add(array[0]);
				systemstamps.add(systemArray[0]);
				for(int i=1;i<array.length;i++) {
					if ( array[i] != array[i-1] ) {
						timestamps.add(array[i]);
						systemstamps.add(systemArray[i]);
					}
				}
			}
			this.timestamps = timestamps.toArray();
			this.systemstamps = systemstamps.toArray();
			if ( this.systemstamps.length > 0 ) {
				offset = getOffset(this.systemstamps[this.systemstamps.length-1],this.systemstamps[0]);
			} else {
				offset=0;
			}
		}
	}
	/**
	 * Rebuilds labels, spinner, slider and tick ranges from the current channels. With no stamps
	 * the range collapses to 1...1 and the labels show N/A.
	 */
	private void adjustComponents() {
		prepareForAdjustments();
		int n = timestamps.length;
		if ( n == 0 ) {
			n = 1;
		}
		// The channel's selected index is used only when there are no stamps; otherwise the
		// selection is reset to the first stamp.
		int selectedIndex = 1;
		if ( channels != null && channels.length == 1 ) {
			selectedIndex = channels[0].getSelectedIndex()+1;
		}
		int max=n;
		int min=1;
		if ( systemstamps.length > 0 ) {
			max = systemstamps[systemstamps.length-1]-offset;
			min = systemstamps[0]-offset;
			selectedIndex = min;
		}
		numberOfPointsLabel.setText("("+min+"..."+max+")");
		// The value is set before the bounds, and the spinner and slider are updated while
		// initialized is still false, so none of these intermediate changes reach the channels.
		spinnerModel.setValue(selectedIndex);
		spinnerModel.setMaximum(max);
		spinnerModel.setMinimum(min);
		slider.setMaximum(max);
		slider.setMinimum(min);
		slider.setPaintLabels(true);
		getRangedValue().setMaximum(max);
		getRangedValue().setMinimum(min);
		getRangedValue().setValue(selectedIndex);
		numberField.setValue(selectedIndex);
		slider.setValue(selectedIndex);
		offsetLabel.setText("Offset: "+offset);
		if ( timestamps.length == 0 ) {
			timestampValueLabel.setText("N/A");
			systemstampValueLabel.setText("N/A");			
		} else {
			timestampValueLabel.setText(Utilities.format(new Date(timestamps[0])));
			systemstampValueLabel.setText(String.valueOf(systemstamps[0]));
		}
		// The spinner is set again only after initialized is true, so any change event it raises
		// now reaches the channels.
		initialized=true;
		numberField.setValue(selectedIndex);
	}
	/**
	 * Created lazily, because getSlider needs it during initialize.
	 */
	private RangedValueController getRangedValue() {
		if ( rangedValue == null ) {
			rangedValue = new RangedValueController();
			rangedValue.setTickCalculator(new LinearTickCalculator(6,true) {
				@Override
				public Tick[] calculateTicks(int length, Range range,
						RangedValue rangedValue) {
					// Gives the first and last ticks whole-number labels and blanks the second to
					// last, so the end labels don't crowd each other.
					Tick[] ticks = super.calculateTicks(length, range, rangedValue);
					if ( ticks.length>0 ) {
						ticks[0].text=String.valueOf((int)ticks[0].absolute);
						ticks[ticks.length-1].text=String.valueOf((int)ticks[ticks.length-1].absolute);
						if ( ticks.length > 2 ) {
							ticks[ticks.length-2].text="";
						}
					}
					return ticks;
				}
				@Override
				public Tick[] calculateTicks(int length, TickParameters measurer,
						Range range, RangedValue rangedValue) {
					Tick[] ticks = super.calculateTicks(length, measurer, range, rangedValue);
					if ( ticks.length>0 ) {
						ticks[0].text=String.valueOf((int)ticks[0].absolute);
						ticks[ticks.length-1].text=String.valueOf((int)ticks[ticks.length-1].absolute);
						if ( ticks.length > 2 ) {
							// The variant with measured tick parameters also blanks the second
							// tick.
							ticks[ticks.length-2].text="";
							ticks[1].text="";
						}
					}
					return ticks;
				}
			});
		}
		return rangedValue;
	}
	public DAQChannel[] getChannels() {
		return channels;
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		final String propertyName = evt.getPropertyName();
		final DAQChannel channel = (DAQChannel)evt.getSource();
		boolean live = channel.isLive();
		if ( !live ) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if ( "selectedTimestamp".equals(propertyName)) {
						long timestamp = channel.getSelectedTimestamp();
						timestampValueLabel.setText(Utilities.format(new Date(timestamp)));
						int systemstamp = channel.getSelectedSystemStamp();
						systemstampValueLabel.setText(String.valueOf(systemstamp));
						// Moving the slider passes through the spinner listener back to the
						// channels.
						slider.setValue(systemstamp - offset);
					} else if ( "dataContainers".equals(propertyName)) {
						// New data: the ranges are rebuilt, with the listener muted while that
						// runs.
						initialized=false;
						adjustComponents();
					} 
				}
				
			});
		}
	}
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		numberField.setEnabled(enabled);
		slider.setEnabled(enabled);
		stopKinoButton.setEnabled(enabled && kino);
		numberOfPointsLabel.setEnabled(enabled);
		offsetLabel.setEnabled(enabled);
		timestampValueLabel.setEnabled(enabled);
		timestampLabel.setEnabled(enabled);
		systemstampLabel.setEnabled(enabled);
		systemstampValueLabel.setEnabled(enabled);
		enabled = enabled && !kino;
		startKinoButton.setEnabled(enabled);
		timeStepField.setEnabled(enabled);
		stepSizeField.setEnabled(enabled);
		timeStepLabel.setEnabled(enabled);
		stepSizeLabel.setEnabled(enabled);
	}
	/**
	 * Prints the offset for a sample stamp range; same arithmetic as getOffset, but in long.
	 */
	public static void main(String[] args) {
		int min=20123456;
		int max=20125123;
		long diff = max-min;
		int digits = String.valueOf(diff).length();
		long factor = (long)Math.pow(10, digits);		
		long offset = min/factor*factor;
		System.out.println(offset);
	}
	/**
	 * Rounds min down to a multiple of the power of ten with one more digit than the range width.
	 * Example: min=20123456, max=20125123 gives diff 1667, 4 digits, factor 10000, offset
	 * 20120000, so the slider runs from 3456 to 5123.
	 */
	private static int getOffset(int max, int min) {
		int diff = max-min;
		int digits = String.valueOf(diff).length();
		int factor = (int)Math.pow(10, digits);		
		return min/factor*factor;
	}
}
