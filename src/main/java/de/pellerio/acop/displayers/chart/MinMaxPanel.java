package de.pellerio.acop.displayers.chart;

import de.pellerio.acop.displayers.tools.AcopUtilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the range of a scale: a Min and a Max field and a Rescale button. Typing in a field enables
 * Rescale; Rescale (or Enter) applies both fields and fires "min" and "max" (Double values) for the
 * values that changed. A field whose text is no number is reset to the current value.
 */
public class MinMaxPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private double min = 0;
    private double max = 10;
    private boolean extraDigits;
    private JTextField minField;
    private JTextField maxField;
    private JButton rescaleButton;

    public MinMaxPanel() {
        super(new GridBagLayout());
        add(new JLabel("Min:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 2), 0, 0));
        add(getMinField(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        add(new JLabel("Max:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 2), 0, 0));
        add(getMaxField(), new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        add(getRescaleButton(), new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        updateFields();
        setRescaleEnabled(false);
    }

    private JTextField getMinField() {
        if (minField == null) {
            minField = createField();
        }
        return minField;
    }

    private JTextField getMaxField() {
        if (maxField == null) {
            maxField = createField();
        }
        return maxField;
    }

    private JTextField createField() {
        final JTextField field = new JTextField(8);
        field.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    rescale();
                } else {
                    setRescaleEnabled(true);
                }
            }
        });
        return field;
    }

    private JButton getRescaleButton() {
        if (rescaleButton == null) {
            rescaleButton = new JButton("Rescale");
            rescaleButton.addActionListener(e -> rescale());
        }
        return rescaleButton;
    }

    /**
     * Applies the values typed in the fields.
     */
    private void rescale() {
        double newMin = parse(getMinField().getText(), min);
        double newMax = parse(getMaxField().getText(), max);
        setMin(newMin, true);
        setMax(newMax, true);
        updateFields();
        setRescaleEnabled(false);
    }

    private static double parse(String text, double current) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return current;
        }
    }

    private void updateFields() {
        getMinField().setText(AcopUtilities.formatValue(min, extraDigits, true));
        getMaxField().setText(AcopUtilities.formatValue(max, extraDigits, true));
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        setMin(min, true);
    }

    /**
     * @param min the new minimum
     * @param notify true to fire "min" when it changed
     */
    public void setMin(double min, boolean notify) {
        double old = this.min;
        this.min = min;
        getMinField().setText(AcopUtilities.formatValue(min, extraDigits, true));
        if (notify) {
            firePropertyChange("min", old, min);
        }
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        setMax(max, true);
    }

    /**
     * @param max the new maximum
     * @param notify true to fire "max" when it changed
     */
    public void setMax(double max, boolean notify) {
        double old = this.max;
        this.max = max;
        getMaxField().setText(AcopUtilities.formatValue(max, extraDigits, true));
        if (notify) {
            firePropertyChange("max", old, max);
        }
    }

    /**
     * Enables the Rescale button, which applies the typed values.
     */
    public void setRescaleEnabled(boolean enabled) {
        getRescaleButton().setEnabled(enabled && isEnabled());
    }

    public boolean isExtraDigits() {
        return extraDigits;
    }

    /**
     * @param extraDigits true to show 6 decimals instead of 3
     */
    public void setExtraDigits(boolean extraDigits) {
        this.extraDigits = extraDigits;
        updateFields();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getMinField().setEnabled(enabled);
        getMaxField().setEnabled(enabled);
        if (!enabled) {
            getRescaleButton().setEnabled(false);
        }
    }
}
