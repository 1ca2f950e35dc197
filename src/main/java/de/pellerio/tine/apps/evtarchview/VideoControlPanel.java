/*
 * Steps through the frames of a CinematicChannel with a slider, a spinner and start and stop movie
 * buttons. Slider changes are copied into the spinner. Once the panel is initialized, spinner
 * changes call channel.setSelectedFrame, and the channel's selectedFrame event moves the slider
 * back, so the two controls stay in step. While the movie runs, a Swing Timer advances the slider
 * one step per period and wraps from the last frame to the first. setChannel resets both ranges to
 * the channel's frame count and enables or disables the controls.
 */
package de.pellerio.tine.apps.evtarchview;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

/**
 * Control panel for Image time series.
 *
 */
public class VideoControlPanel extends JPanel implements PropertyChangeListener {
    private static final long serialVersionUID = 1L;

    private JButton startKinoButton;

    private JButton stopKinoButton;

    private JSlider slider;

    private JSpinner numberField;

    private SpinnerNumberModel spinnerModel;

    private JLabel numberOfPointsLabel;

    /**
     * True while the movie timer runs; only setKino changes it, so the buttons and the timer stay
     * consistent.
     */
    private boolean kino = false;

    private Timer timer;

    private int period = 500;

    /**
     * False while setChannel reloads the ranges, so spinner changes made during setup are not sent
     * to the channel.
     */
    private boolean initialized = false;

    private CinematicChannel channel;

    public VideoControlPanel() {
        initialize();
        // Each tick moves one frame and wraps around: with maximum 10, value 10 goes to 1 and
        // value 4 goes to 5.
        timer = new Timer(period, e -> {
            if (slider.getValue() == slider.getMaximum()) {
                slider.setValue(slider.getMinimum());
            } else {
                slider.setValue(slider.getValue() + 1);
            }
        });
    }

    public boolean isKino() {
        return kino;
    }

    /**
     * Ignores repeated values. Otherwise it swaps which button is enabled (both stay off while the
     * panel is disabled), starts or stops the timer, and fires kino with the previous value.
     */
    public void setKino(boolean kino) {
        if (this.kino == kino) {
            return;
        }
        this.kino = kino;
        startKinoButton.setEnabled(!kino && isEnabled());
        stopKinoButton.setEnabled(kino && isEnabled());
        if (kino) {
            timer.start();
        } else {
            timer.stop();
        }

        firePropertyChange("kino", !kino, kino);
    }

    private void initialize() {
        setLayout(new GridBagLayout());

        startKinoButton = new JButton("Start Movie");
        startKinoButton.addActionListener(e -> setKino(true));
        startKinoButton.setToolTipText("Start Movie");
        startKinoButton.setEnabled(!kino);
        stopKinoButton = new JButton("Stop Movie");
        stopKinoButton.addActionListener(e -> setKino(false));
        stopKinoButton.setToolTipText("Stop Movie");
        stopKinoButton.setEnabled(kino);

        add(startKinoButton, Utilities.gbc(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 4, 4, 4, 8));
        add(stopKinoButton, Utilities.gbc(2, 0, 2, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 4, 4, 4, 8));
        
        slider = new JSlider();
        slider.setMinimum(1);
        slider.setValue(1);
        slider.setMaximum(100);
        slider.setMajorTickSpacing(50);
        slider.setMinorTickSpacing(10);
        slider.setPaintTicks(true);
        slider.setPaintTrack(true);
        slider.setSnapToTicks(false);
        // Copies the slider into the spinner, whose listener forwards the frame to the channel.
        slider.addChangeListener(e -> numberField.setValue(slider.getValue()));
        slider.setToolTipText("Index of the frame");
        add(slider, Utilities.gbc(0, 2, 4, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, 2, 4, 2, 4));

        spinnerModel = new SpinnerNumberModel(1, 1, 100, 1);
        numberField = new JSpinner(spinnerModel);
        numberField.addChangeListener(e -> {
            if (!initialized) {
                return; // ignore changes while the panel is being filled with values
            }

            if (channel == null) {
                return;
            }

            // Only positive frame numbers reach the channel, and only if the channel reports any
            // frames.
            if (spinnerModel.getNumber().intValue() > 0 && channel.getNumberOfFrames() > 0) {
                channel.setSelectedFrame(spinnerModel.getNumber().intValue());
            }
        });
        numberField.setMinimumSize(new Dimension(58, 21));
        numberField.setToolTipText("Index of the frame");

        add(numberField, Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 4, 2, 2)
        		);
        numberOfPointsLabel = new JLabel();
        numberOfPointsLabel.setMinimumSize(new Dimension(40, 21));
        add(numberOfPointsLabel, Utilities.gbc(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2));
    }

    /**
     * Example n = 8: the label shows 8, the spinner and slider range over 1..8, the major tick is
     * 8, and the minor tick is 1 because 8/10 is 0. The spinner then goes to 4 and the channel is
     * asked for frame 4.
     */
    private void setMaximumFrameIndex(int n) {
        numberOfPointsLabel.setText(String.valueOf(n));
        spinnerModel.setMaximum(n);
        spinnerModel.setMinimum(1);
        spinnerModel.setValue(n);
        slider.setMaximum(n);
        slider.setMinimum(1);
        int val = ((n / 4) == 0) ? 1 : (n / 4);
        slider.setMajorTickSpacing(n);
        slider.setValue(n);
        val = ((n / 10) == 0) ? 1 : (n / 10);
        slider.setMinorTickSpacing(val);
        // This is set while changes are still ignored, so the next setValue always differs and
        // fires, even for n = 1, where the spinner already held 1.
        numberField.setValue(0);
        initialized = true;
        if (n > 1) {
            numberField.setValue(n / 2);
        } else {
            numberField.setValue(1);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Arrays
        .asList(new JComponent[]{slider, numberField, numberOfPointsLabel})
        .forEach(c -> c.setEnabled(enabled));
        stopKinoButton.setEnabled(enabled && kino);
        startKinoButton.setEnabled(enabled && !kino);
    }

    /**
     * Clears initialized and stops the movie on the old channel before detaching it, so no spinner
     * change is forwarded during the switch. With null, the label is emptied and the controls are
     * disabled.
     */
    public void setChannel(CinematicChannel c) {
        initialized = false;
        if (channel != null) {
            setKino(false);
            channel.removePropertyChangeListener(this);
        }
        CinematicChannel oldChannel = channel;
        channel = c;
        if (c != null) {
            channel.addPropertyChangeListener(this);
            setMaximumFrameIndex(channel.getNumberOfFrames());
            setEnabled(true);
        } else {
            numberOfPointsLabel.setText("");
            setEnabled(false);
        }
        firePropertyChange("channel", oldChannel, channel);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        // Uses the event source rather than the field, so the slider follows whichever channel
        // fired.
        CinematicChannel channel = (CinematicChannel) evt.getSource();
        if ("selectedFrame".equals(propertyName)) {
            slider.setValue(channel.getSelectedFrame());
        }
    }
}
