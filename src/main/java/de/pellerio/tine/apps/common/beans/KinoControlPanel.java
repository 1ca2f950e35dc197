/*
 * A Swing panel that steps through the points of a ScatterChannel, like frames of a movie. Start
 * and Stop toggle a Swing timer that moves the slider forward by one on each tick. The slider
 * copies its value into the spinner, and the spinner writes that one-based number, minus one, to
 * the channel's selected index. In the other direction, the panel listens to the channel. When the
 * channel is not live, it moves the slider to the channel's selection, or rescales itself when new
 * data arrives. The initialized flag keeps the spinner from writing to the channel while
 * setChannel or adjustComponents resize the components.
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

public class KinoControlPanel extends JPanel implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	protected JPanel topPanel, bottomPanel;
	private JButton startKinoButton;
	private JButton stopKinoButton;
	private JSlider slider;
	private JSpinner numberField;
	private SpinnerNumberModel spinnerModel;
	private JLabel numberOfPointsLabel;
	
	// DEBUG >>>
	public static void main(String[] args){
		KinoControlPanel p = new KinoControlPanel();
		RunnerHelper.runComponent(p,300,300);
	}
	// DEBUG <<<
	
	private final Dimension dim2 = new Dimension(70, 21);
	private ScatterChannel channel;
	/**
	 * True while the timer is running; the two buttons are enabled as opposites of this flag.
	 */
	private boolean kino=false;
	private Timer timer;
	/**
	 * Milliseconds between steps; it is read only when the constructor creates the timer.
	 */
	private int period=500;
	/**
	 * Gates the spinner listener; false for a null channel and during adjustComponents, so
	 * programmatic spinner changes then never reach the channel.
	 */
	private boolean initialized = false;
	public static final String SAVE_REF_CMD = "saveReference";
	
	public KinoControlPanel() {
		initialize();
		// Each tick advances the slider and wraps from maximum to minimum, e.g. with 5 points: 4,
		// 5, 1, 2. The slider and spinner listeners then carry the new value to the channel.
		timer = new Timer(period, new ActionListener(){public void actionPerformed(ActionEvent e){
				if (slider.getValue() == slider.getMaximum()) {
					slider.setValue(slider.getMinimum());
				} else {
					slider.setValue(slider.getValue() + 1);
				}
				
		}});
	}
	
    public boolean isKino() {
		return kino;
	}

	public void setKino(boolean kino) {
		// The early return avoids starting the timer twice and firing a change event whose old and
		// new values are equal.
		if (this.kino == kino) return;
		this.kino = kino;
		startKinoButton.setEnabled(!kino);
		stopKinoButton.setEnabled(kino);
		if (kino) {
			timer.start();
		} else {
			timer.stop();
		}
		
		// The guard above ensures a real change, so the old value is always !kino.
		firePropertyChange("kino", !kino, kino);
	}

	private void initialize() {
		setLayout(new GridBagLayout());

		startKinoButton = new JButton("Start Movie");
		startKinoButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setKino(true);
			}
		});
		startKinoButton.setToolTipText("Start Movie");
		startKinoButton.setEnabled(!kino);

		stopKinoButton = new JButton("Stop Movie");
		stopKinoButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setKino(false);
			}
		});
		stopKinoButton.setToolTipText("Stop Movie");
		stopKinoButton.setEnabled(kino);

		topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
		topPanel.add(startKinoButton);
		topPanel.add(stopKinoButton);
		add(topPanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		slider = new JSlider();
		slider.setMinimum(0);
		slider.setValue(1);
		slider.setMaximum(100);
		slider.setMajorTickSpacing(50);
		slider.setMinorTickSpacing(10);
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		slider.setSnapToTicks(false);
		// The slider only updates the spinner; the spinner listener is the single place that
		// writes to the channel.
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				numberField.setValue(slider.getValue());
			}
		});
		slider.setToolTipText("Index of the Trend Chart Point");

		// Values are one-based point numbers; adjustComponents sets the real bounds to 1..n.
		spinnerModel = new SpinnerNumberModel(1, 1, 100, 1);
		numberField = new JSpinner(spinnerModel);
		numberField.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Writes only for a positive value and non-empty data, converting to a zero-based
				// index, e.g. spinner 3 selects index 2.
				if (initialized && channel != null && spinnerModel.getNumber().intValue() > 0
						&& channel.getTineData()[0].length > 0) {
					channel.setSelectedIndex(spinnerModel.getNumber().intValue() - 1);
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
		bottomPanel.add(numberField,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						2, 4, 2, 2), 0, 0));
		bottomPanel.add(numberOfPointsLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						2, 2, 2, 2), 0, 0));

		add(bottomPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST,
						GridBagConstraints.BOTH, new Insets(2, 4, 2, 4), 0, 0));
		add(slider,
				new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST,
						GridBagConstraints.BOTH, new Insets(2, 4, 2, 4), 0, 0));
		
	}
	/**
	 * Playback is stopped and the listener is detached from the old channel before switching. With
	 * a null channel, initialized stays false and the panel is disabled.
	 */
	public void setChannel(ScatterChannel c){
		initialized = false;
		if (channel != null){
		    setKino(false);
			channel.removePropertyChangeListener(this);
		}
		ScatterChannel oldChannel = channel;
		channel = c;
		if (c != null){
			channel.addPropertyChangeListener(this);
			// The row length of the first data row sets the point count, and the middle point is
			// preselected.
			adjustComponents(c.getTineData()[0].length);
			setEnabled(true);
		} else {
			numberOfPointsLabel.setText("1");
			setEnabled(false);
		}
		firePropertyChange("channel", oldChannel, channel);
	}
	private void adjustComponents(int n) {
		// The default selection is the middle index, e.g. n = 10 gives index 5, shown as point 6.
		adjustComponents(n, n/2);
	}
	private void adjustComponents(int n,int select) {
	    // Keep the spinner from updating the channel's selection while the components are adjusted.
		initialized = false;
		
		numberOfPointsLabel.setText(String.valueOf(n));
		
		// The value is set to n before the bounds, so it lies inside the new range [1, n] once
		// they are applied.
		spinnerModel.setValue(n);
		spinnerModel.setMaximum(n);
		spinnerModel.setMinimum(1);
		
		slider.setMaximum(n);
		slider.setMinimum(1);
		// Major ticks: an even n uses n/2 - 1 (n = 10 gives 4); an odd n uses n/2 (n = 11 gives
		// 5). Minor ticks use n/10, which is 0 for n < 10.
		if (n % 2 == 0) slider.setMajorTickSpacing(n / 2 - 1);
		else slider.setMajorTickSpacing(n / 2);
		slider.setMinorTickSpacing(n / 10);
		// Turns the zero-based index into a one-based slider value, capped at n; e.g. with n = 10,
		// select 9 becomes 10 and select 10 stays 10.
		if (select < n) select++;
		// This reaches the spinner while initialized is false, so the channel is not yet written.
		slider.setValue(select);
		
		// Setting 0, outside the range, ensures the next setValue differs and fires a change
		// event, even if the spinner already holds select. The listener ignores 0 itself.
		numberField.setValue(0);
		
		initialized = true;
		// With initialized now true, this change is written to the channel as index select - 1.
		numberField.setValue(select);
	}
	public ScatterChannel getChannel() {
		return channel;
	}
	/**
	 * Events are ignored while the channel is live; otherwise the update is deferred to the event
	 * thread. The source is cast to ScatterChannel, so only such channels may send events here.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		final String propertyName = evt.getPropertyName();
		final ScatterChannel channel = (ScatterChannel) evt.getSource();
		boolean live = channel.isLive();
		if (live) return;
		if ("selectedIndex".equals(propertyName) || "tineData".equals(propertyName)) {
			SwingUtilities.invokeLater(new Runnable(){public void run(){
				if ("selectedIndex".equals(propertyName)) {
					slider.setValue(channel.getSelectedIndex() + 1);
				} else if ("tineData".equals(propertyName)) {
					// Keeps the same point in time across a data update. It takes the timestamp of
					// the old selection from row 0 of the old data, then finds the interval in the
					// new row 0 that contains it.
					int si = channel.getSelectedIndex();
					double data[][] = (double[][]) evt.getOldValue();
					if (data[0].length > si && si >= 0) {
						double timestamp = data[0][si];
						data = (double[][]) evt.getNewValue();
						for (int i = 0; i < data[0].length - 1; i++) {
							// E.g. old timestamp 12 and new row [10, 11, 12, 13] give i = 2, so
							// index 2 is selected again. A timestamp before the first value, or at
							// or after the last, falls through to the middle point.
							if (data[0][i] <= timestamp && data[0][i + 1] > timestamp) {
							    adjustComponents(channel.getTineData()[0].length, i);								
							    return;
							}
						}
					}
					adjustComponents(channel.getTineData()[0].length);
				}
			}});
		} 
		
	}

	/**
	 * The buttons combine the enabled state with kino, so disabling and re-enabling restores which
	 * button is active.
	 */
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		slider.setEnabled(enabled);
		numberField.setEnabled(enabled);
		stopKinoButton.setEnabled(enabled && kino);
		startKinoButton.setEnabled(enabled && !kino);		
		numberOfPointsLabel.setEnabled(enabled);
	}
}
