/*
 * A Swing panel that steps through the points of a ScatterChannel, either by hand with the slider
 * and spinner or as a "movie" driven by a Swing timer. The timer moves the slider, the slider's
 * listener copies its value into the spinner, and the spinner's listener hands the value, minus
 * one, to the channel as its selected index. In the other direction, while the channel is not
 * live, its selectedIndex changes move the slider and its tineData changes rescale both controls
 * to the new point count. Until setChannel has run, the initialized flag stays false and spinner
 * changes never reach a channel.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.RunnerHelper;

import de.pellerio.tine.apps.common.channel.ScatterChannel;

import java.awt.Dimension;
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
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class KinoControlPanel extends JPanel implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	private JButton startKinoButton;
	private JButton stopKinoButton;
	private JSlider slider;
	private JSpinner numberField;
	private SpinnerNumberModel spinnerModel;
	private JLabel numberOfPointsLabel;

	public static void main(String[] args) {
		KinoControlPanel p = new KinoControlPanel();
		RunnerHelper.runComponent(p, 300, 300);
	}

	private final Dimension dim2 = new Dimension(58, 21);
	private ScatterChannel channel;

	/**
	 * True while the movie timer runs; change it only through setKino so that the buttons and the
	 * timer stay in step.
	 */
	private boolean kino = false;
	private Timer timer;
	/**
	 * Timer delay in milliseconds, read once when the timer is built, so changing the field later
	 * has no effect on the running timer.
	 */
	private int period = 500;

	/**
	 * Gates the spinner listener: false while setChannel and adjustComponents reset the controls,
	 * so that intermediate spinner values are not pushed to the channel as selections.
	 */
	private boolean initialized = false;
	public static final String SAVE_REF_CMD = "saveReference";

	public KinoControlPanel() {
		initialize();
		// Each tick advances the slider by one and wraps at the end, e.g. with 10 points (range
		// 1..10) a value of 10 goes back to 1; the slider change then flows on to the spinner and
		// the channel.
		timer = new Timer(period, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (slider.getValue() == slider.getMaximum())
					slider.setValue(slider.getMinimum());
				else
					slider.setValue(slider.getValue() + 1);

			}
		});
	}

	public boolean isKino() {
		return kino;
	}

	public void setKino(boolean kino) {
		// Returning on an unchanged value keeps the timer from being restarted and avoids firing a
		// "kino" event whose old and new values are equal.
		if (this.kino == kino)
			return;
		this.kino = kino;
		startKinoButton.setEnabled(!kino);
		stopKinoButton.setEnabled(kino);
		if (kino)
			timer.start();
		else
			timer.stop();
		// The early return guarantees the state flipped, so the old value is simply the negation
		// of the new one.
		firePropertyChange("kino", !kino, kino);
	}

	private void initialize() {
		setLayout(new GridBagLayout());

		startKinoButton = new JButton("Start Movie");
		startKinoButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setKino(true);
			}
		});
		startKinoButton.setToolTipText("Start Movie");
		startKinoButton.setEnabled(!kino);

		stopKinoButton = new JButton("Stop Movie");
		stopKinoButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setKino(false);
			}
		});
		stopKinoButton.setToolTipText("Stop Movie");
		stopKinoButton.setEnabled(kino);

		add(
				startKinoButton,
				new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.SOUTHWEST,
						0, new Insets(4, 4, 4, 8), 0, 0));

		add(
				stopKinoButton,
				new GridBagConstraints(2, 0, 2, 1, 1, 0, GridBagConstraints.SOUTHWEST,
						0, new Insets(4, 4, 4, 8), 0, 0));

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

			public void stateChanged(ChangeEvent e) {

				// Slider to spinner is the only link between the two controls; the spinner, not
				// the slider, talks to the channel.
				numberField.setValue(slider.getValue());
			}
		});
		slider.setToolTipText("Index of the Trend Chart Point");

		add(
				slider,
				new GridBagConstraints(0, 2, 4, 1, 1, 0,
						GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH,
						new Insets(2, 4, 2, 4), 0, 0));

		spinnerModel = new SpinnerNumberModel(1, 1, 100, 1);
		numberField = new JSpinner(spinnerModel);
		numberField.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				// Converts the 1-based spinner value to the channel's 0-based index, e.g. spinner
				// 5 selects index 4; nothing is sent for values below 1 or when the channel's
				// first data row is empty.
				if (initialized && channel != null) {
					if (spinnerModel.getNumber().intValue() > 0
							&& channel.getTineData()[0].length > 0)
						channel.setSelectedIndex(spinnerModel.getNumber().intValue() - 1);
				}

			}
		});
		numberField.setMinimumSize(dim2);
		numberField.setToolTipText("Index of the Trend Chart Point");

		add(
				numberField,
				new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
						0, new Insets(2, 4, 2, 2), 0, 0));

		numberOfPointsLabel = new JLabel();
		numberOfPointsLabel.setMinimumSize(new Dimension(40, 21));
		add(
				numberOfPointsLabel,
				new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
						0, new Insets(2, 2, 2, 2), 0, 0));
	}

	/**
	 * Detaches from the old channel and stops the movie before switching, then sizes the controls
	 * from the length of the first row of the new channel's data; a null channel disables the
	 * panel and clears the count label.
	 */
	public void setChannel(ScatterChannel c) {
		initialized = false;
		if (channel != null) {
			setKino(false);
			channel.removePropertyChangeListener(this);
		}
		ScatterChannel oldChannel = channel;
		channel = c;

		if (c != null) {
			channel.addPropertyChangeListener(this);
			adjustComponents(c.getTineData()[0].length);
			setEnabled(true);
		} else {
			numberOfPointsLabel.setText("");
			setEnabled(false);
		}
		firePropertyChange("channel", oldChannel, channel);
	}

	private void adjustComponents(int n) {

		// The controls are rescaled to 1..n with integer tick spacing, e.g. n = 25 gives major
		// ticks every 12 and minor ticks every 2; for n below 10 the minor spacing is 0.
		numberOfPointsLabel.setText(String.valueOf(n));
		spinnerModel.setValue(Integer.valueOf(n));
		spinnerModel.setMaximum(n);
		spinnerModel.setMinimum(1);
		slider.setMaximum(n);
		slider.setMinimum(1);
		slider.setMajorTickSpacing(n / 2);
		slider.setMinorTickSpacing(n / 10);
		slider.setValue(n / 2);
		// reset first so the following value always fires a change to the channel
		numberField.setValue((int) 0);
		// The flag is raised only after the reset to 0, so the next setValue is the one that
		// selects a point on the channel, e.g. n = 100 selects index 49.
		initialized = true;
		numberField.setValue((int) n / 2);

	}

	public ScatterChannel getChannel() {
		return channel;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		// Uses the event source rather than the field, and ignores all events while the channel is
		// live.
		ScatterChannel channel = (ScatterChannel) evt.getSource();
		boolean live = channel.isLive();
		if (!live) {
			if ("selectedIndex".equals(propertyName)) {
				// Adds one to turn the channel's 0-based index into the slider's 1-based position,
				// e.g. index 4 moves the slider to 5.
				slider.setValue(channel.getSelectedIndex() + 1);
			} else if ("tineData".equals(propertyName)) {
				adjustComponents(channel.getTineData()[0].length);
			}
		}
	}

	/**
	 * Each button needs both the panel to be enabled and the matching kino state, so a disabled
	 * panel shows both buttons off; the timer itself is not stopped here.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		slider.setEnabled(enabled);
		numberField.setEnabled(enabled);
		stopKinoButton.setEnabled(enabled && kino);
		startKinoButton.setEnabled(enabled && !kino);
		numberOfPointsLabel.setEnabled(enabled);
	}
}
