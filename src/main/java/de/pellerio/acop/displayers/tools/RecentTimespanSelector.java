package de.pellerio.acop.displayers.tools;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Selects how much of the recent past a trend shows. The editable combo box offers the usual spans
 * and takes a typed one: a number of seconds, or a number with the unit s, min, h or d ("90 s",
 * "2 h"). The bound property "timeSpan" is the span in seconds, a Double.
 */
public class RecentTimespanSelector extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final String[] SPANS = { "1 min", "5 min", "10 min", "30 min", "1 h", "2 h", "6 h", "12 h", "1 d", "7 d" };

    private double timeSpan = 600;
    private final JComboBox<String> combo = new JComboBox<String>(SPANS);
    private boolean adjusting;

    public RecentTimespanSelector() {
        super(new BorderLayout(4, 0));
        add(new JLabel("Time span:"), BorderLayout.WEST);
        add(combo, BorderLayout.CENTER);
        combo.setEditable(true);
        combo.setSelectedItem(format(timeSpan));
        combo.addActionListener(e -> {
            if (adjusting) {
                return;
            }
            Object item = combo.getSelectedItem();
            double span = item == null ? -1 : parse(item.toString());
            if (span > 0) {
                setTimeSpan(span);
            } else {
                setDisplayed(timeSpan);
            }
        });
    }

    /**
     * @return the time span in seconds
     */
    public double getTimeSpan() {
        return timeSpan;
    }

    /**
     * Sets and shows the time span and fires "timeSpan".
     * 
     * @param timeSpan the span in seconds
     */
    public void setTimeSpan(double timeSpan) {
        double old = this.timeSpan;
        this.timeSpan = timeSpan;
        setDisplayed(timeSpan);
        firePropertyChange("timeSpan", Double.valueOf(old), Double.valueOf(timeSpan));
    }

    private void setDisplayed(double span) {
        adjusting = true;
        try {
            combo.setSelectedItem(format(span));
        } finally {
            adjusting = false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        combo.setEnabled(enabled);
    }

    /**
     * @param text seconds, or a number followed by s, min, h or d
     * @return the seconds, or -1 when the text is no span
     */
    static double parse(String text) {
        String t = text.trim().toLowerCase(Locale.US);
        double factor = 1;
        String[][] units = { { "min", "60" }, { "s", "1" }, { "h", "3600" }, { "d", "86400" } };
        for (String[] unit : units) {
            if (t.endsWith(unit[0])) {
                factor = Double.parseDouble(unit[1]);
                t = t.substring(0, t.length() - unit[0].length()).trim();
                break;
            }
        }
        try {
            double v = Double.parseDouble(t) * factor;
            return v > 0 ? v : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return the span in the largest unit that divides it, e.g. 7200 gives "2 h"
     */
    static String format(double seconds) {
        long s = Math.round(seconds);
        if (s != seconds || s <= 0) {
            return String.format(Locale.US, "%.3f s", seconds);
        }
        if (s % 86400 == 0) {
            return s / 86400 + " d";
        }
        if (s % 3600 == 0) {
            return s / 3600 + " h";
        }
        if (s % 60 == 0) {
            return s / 60 + " min";
        }
        return s + " s";
    }
}
