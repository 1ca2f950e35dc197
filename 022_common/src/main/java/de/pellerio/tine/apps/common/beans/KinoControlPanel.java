/*
 * Panel that lets the user step through the data points of a ScatterChannel with a slider, a
 * one-based spinner and Start/Stop Movie buttons driving a Swing Timer. Moving the slider sets the
 * spinner, and a spinner change sets the channel's zero-based selected index. The channel's own
 * property changes, received while it is not live, move the slider or resize the controls. The
 * initialized flag suppresses channel updates while adjustComponents reconfigures the controls,
 * and setChannel moves this panel's listener registration from the old channel to the new one.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.RunnerHelper;

import de.pellerio.tine.apps.common.channel.ScatterChannel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Steps through the data points of a ScatterChannel 
 *
 */
public class KinoControlPanel extends JPanel implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	
	
	protected JPanel topPanel;
	protected JPanel bottomPanel;
	private JButton startKinoButton;
	private JButton stopKinoButton;
	private JSlider slider;
	private JSpinner numberField;
	private SpinnerNumberModel spinnerModel;
	private JLabel numberOfPointsLabel;
	
	// for testing
    public static void main(String[] args) {
		KinoControlPanel p = new KinoControlPanel();
		RunnerHelper.runComponent(p, 300, 300);
	}

	
	/**
	 * Fixed size given to the spinner as minimum, maximum and preferred size, so the layout never
	 * stretches it.
	 */
	private final Dimension dim2 = new Dimension(70, 21);
	private ScatterChannel channel;
	/**
	 * Is true if cycling thru the data points
	 */
	private boolean kino = false;
	private Timer timer;
	/**
	 * Timer period in ms 
	 */
	private int period = 500;
	
	/**
	 * While false, spinner changes are not forwarded to the channel; setChannel clears it and
	 * adjustComponents sets it only after the controls are resized.
	 */
	private boolean initialized = false;
	public static final String SAVE_REF_CMD = "saveReference";
	
	public KinoControlPanel() {
		initialize();
		// advances the slider by one point, wrapping to the start at the end
		timer = new Timer(period, new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Runs on the event thread every period milliseconds; at the maximum the slider
				// wraps to the minimum, so the movie loops until stopped.
				if(slider.getValue() == slider.getMaximum())
					slider.setValue(slider.getMinimum());
				else
					slider.setValue(slider.getValue()+1);
			}
		});
	}
	
	public boolean isKino() {
		return kino;
	}
	
	public void setKino(boolean kino) {
		// Returning early on an unchanged value avoids restarting the timer and firing a property
		// change with equal old and new values.
		if(this.kino==kino)
			return;
		this.kino = kino;
		startKinoButton.setEnabled(!kino);
		stopKinoButton.setEnabled(kino);
		if(kino)
			timer.start();
		else
			timer.stop();
		firePropertyChange("kino", !kino, kino);
	}

	private void initialize() {
		setLayout(new GridBagLayout());
		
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

		topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
		topPanel.add(startKinoButton);
		topPanel.add(stopKinoButton);
		add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		
		slider = new JSlider();
		slider.setMinimum(0);
		slider.setValue(1);
		slider.setMaximum(100);
		slider.setMajorTickSpacing(50);
		slider.setMinorTickSpacing(10);
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		slider.setSnapToTicks(false);
		slider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Slider and spinner are chained one way here; the channel is reached only through
				// the spinner's listener.
				numberField.setValue(slider.getValue());
			}
		});
		slider.setToolTipText("Index of the Trend Chart Point");
		
		spinnerModel = new SpinnerNumberModel(1, 1, 100, 1);
		numberField = new JSpinner(spinnerModel);
		numberField.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				if(initialized) { 
					if(channel != null) {
						// The spinner is one-based and the channel index zero-based, so spinner
						// value 5 selects index 4; values below 1 and channels with an empty first
						// data row are ignored.
						if(spinnerModel.getNumber().intValue() > 0) {
							if(channel.getTineData()[0].length > 0) {
								channel.setSelectedIndex(spinnerModel.getNumber().intValue() - 1);
							}
						}
					}
				}
			}
		});
		numberField.setMinimumSize(dim2);
		numberField.setMaximumSize(dim2);
		numberField.setPreferredSize(dim2);
		numberField.setToolTipText("Index of the Trend Chart Point");

		numberOfPointsLabel = new JLabel("1");
		numberOfPointsLabel.setMinimumSize(new Dimension(40, 21));
		numberOfPointsLabel.setMaximumSize(new Dimension(40, 21));
		numberOfPointsLabel.setPreferredSize(new Dimension(40, 21));
		
		bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(numberField, 		  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 	 GridBagConstraints.NONE,    new Insets(2, 4, 2, 2), 0, 0));
		bottomPanel.add(numberOfPointsLabel,  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 	 GridBagConstraints.NONE,    new Insets(2, 2, 2, 2), 0, 0));
		add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(2, 4, 2, 4), 0, 0));
		add(slider, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(2, 4, 2, 4), 0, 0));
		
	}
	
	public void setChannel(ScatterChannel c) {
		// Channel updates stay suppressed until adjustComponents finishes; with a null channel the
		// flag stays false, so the spinner does nothing.
		initialized = false;
		if(channel!=null) {
			// The movie is stopped and this listener removed before switching, so the old channel
			// no longer drives or receives updates.
			setKino(false);
			channel.removePropertyChangeListener(this);
		}
		ScatterChannel oldChannel = channel;
		channel = c;
		if(c!=null) {
			channel.addPropertyChangeListener(this);
			// The length of the first row of the channel's data sets the number of points.
			adjustComponents(c.getTineData()[0].length);
			setEnabled(true);
		} else {
			numberOfPointsLabel.setText(String.valueOf(1));
			setEnabled(false);
		}
		firePropertyChange("channel", oldChannel, channel);
	}
	
	private void adjustComponents(int n) {
		initialized = false;
		numberOfPointsLabel.setText(String.valueOf(n));
		// Spinner maximum and slider maximum become n, so both controls range from 1 to n.
		spinnerModel.setValue(n);
		spinnerModel.setMaximum(n);
		spinnerModel.setMinimum(1);
		slider.setMaximum(n);
		slider.setMinimum(1);
		// For n = 10 the major spacing is 4 and the minor spacing 1; for n = 7 they are 3 and 0,
		// since n/10 is 0 below ten points.
		if(n%2 == 0)
			slider.setMajorTickSpacing(n/2 - 1);
		else
			slider.setMajorTickSpacing(n/2);
		slider.setMinorTickSpacing(n/10);
		// Setting the slider also pushes n/2 into the spinner, but with initialized still false
		// the channel is not touched.
		slider.setValue(n/2);
		// Setting 0 and then n/2 after enabling forces a real value change, so the listener fires
		// once and selects index n/2 - 1 even if the spinner already held n/2.
		numberField.setValue(0);
		initialized = true;
		numberField.setValue(n/2);
	}
	
	public ScatterChannel getChannel() { return channel; }
	
	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 * implements PropertyChangeListener
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		final String propertyName = evt.getPropertyName();
		// The event source is used rather than the field, so the update always reads from the
		// channel that sent it.
		final ScatterChannel channel = (ScatterChannel)evt.getSource();
		boolean live = channel.isLive();
		if(!live)
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if("selectedIndex".equals(propertyName))
						slider.setValue(channel.getSelectedIndex()+1);
					else if("tineData".equals(propertyName))
						adjustComponents(channel.getTineData()[0].length);
				}
			});
		
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#setEnabled(boolean)
	 * overrides Component
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		slider.setEnabled(enabled);
		numberField.setEnabled(enabled);
		// Each movie button is enabled only when the panel is enabled and the movie state allows
		// it, so at most one of the two is active.
		stopKinoButton.setEnabled(enabled&&kino);
		startKinoButton.setEnabled(enabled&&!kino);
		numberOfPointsLabel.setEnabled(enabled);
	}
	
}
