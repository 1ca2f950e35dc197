/*
 * Keeps each chart option both in a field and in its control, so it can be changed from code or by
 * the user. A user change goes from the control's item listener to the matching setter. That
 * setter stores the value, syncs the control and fires the property change. The control's echoing
 * event then stops at the setter's equality check. In the line mode choice, a String entry stands
 * for a null mode, which the setter accepts only while default line mode is allowed.
 */
package de.pellerio.acop.displayers.chart;

import de.pellerio.acop.chart.AcopDisplayMode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chart options: grid, best scale, chubby (thick) lines, extra digits, text, and the line display
 * mode. Each option is a bound property ("showGrid", "useBestScale", "chubbyLines",
 * "extraDigits", "textSelected", "lineDisplayMode"). The controls take grid rows 0 to 6; subclasses
 * add theirs below. A null line display mode stands for the "Default" entry, offered only when
 * default line mode is allowed.
 */
public class ChartOptionsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * The choice entry that stands for a null mode; it is present only while default line mode is
     * allowed, and then at index 0.
     */
    private static final String DEFAULT_MODE = "Default";

    /** Size of the option controls. */
    protected Dimension dim = new Dimension(120, 21);

    private JCheckBox gridCheck;
    private JCheckBox bestScaleCheck;
    private JCheckBox chubbyCheck;
    private JCheckBox extraDigitsCheck;
    private JCheckBox textCheck;
    private JLabel lineModeLabel;
    private JComboBox<Object> lineModeCombo;

    private boolean showGrid;
    private boolean useBestScale;
    private boolean chubbyLines;
    private boolean extraDigits;
    private boolean textSelected;
    /**
     * The constructor selects this value in the choice, so the field and the control agree from
     * the start.
     */
    private AcopDisplayMode lineDisplayMode = AcopDisplayMode.PolyLine;
    /**
     * False at first, so the choice starts without the Default entry and a null mode becomes
     * PolyLine.
     */
    private boolean allowDefaultLineMode;

    public ChartOptionsPanel() {
        setLayout(new GridBagLayout());
        gridCheck = check("Show Grid", "Show the grid lines", 0);
        bestScaleCheck = check("Best Scale", "Round the axis ranges to whole tick steps", 1);
        chubbyCheck = check("Chubby Lines", "Draw the traces with thick lines", 2);
        extraDigitsCheck = check("Extra Digits", "Show values with more digits", 3);
        textCheck = check("Show Text", "Print the trace names into the chart", 4);
        lineModeLabel = new JLabel("Line Mode:");
        add(lineModeLabel, gbc(5, 0));
        // The choice holds the enum constants plus, when allowed, the Default string, hence the
        // Object element type.
        lineModeCombo = new JComboBox<Object>(AcopDisplayMode.values());
        lineModeCombo.setSelectedItem(lineDisplayMode);
        lineModeCombo.setPreferredSize(dim);
        lineModeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Only the SELECTED half of a change is handled, so each switch calls the setter
                // once; the Default string, not being an enum, maps to null.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Object o = lineModeCombo.getSelectedItem();
                    setLineDisplayMode(o instanceof AcopDisplayMode ? (AcopDisplayMode) o : null);
                }
            }
        });
        add(lineModeCombo, gbc(6, 4));
    }

    /**
     * The listener picks the setter by comparing the box with the fields, which are assigned only
     * after this returns but before any user input fires it; a box matching no earlier branch ends
     * in setTextSelected, so a new option needs its own branch.
     */
    private JCheckBox check(String text, String tip, int row) {
        final JCheckBox box = new JCheckBox(text);
        box.setToolTipText(tip);
        box.setPreferredSize(dim);
        box.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean b = box.isSelected();
                if (box == gridCheck) {
                    setShowGrid(b);
                } else if (box == bestScaleCheck) {
                    setUseBestScale(b);
                } else if (box == chubbyCheck) {
                    setChubbyLines(b);
                } else if (box == extraDigitsCheck) {
                    setExtraDigits(b);
                } else {
                    setTextSelected(b);
                }
            }
        });
        add(box, gbc(row, 0));
        return box;
    }

    /**
     * Column 0, natural size, anchored left; only the bottom inset differs, 4 under the last
     * control.
     */
    private static GridBagConstraints gbc(int row, int bottom) {
        return new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(2, 4, bottom, 4), 0, 0);
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean b) {
        // Ends the echo: setSelected on the box fires its listener, which calls this setter again
        // with the same value and returns here, so each change fires once; the other boolean
        // setters work the same way.
        if (showGrid == b) {
            return;
        }
        showGrid = b;
        gridCheck.setSelected(b);
        firePropertyChange("showGrid", !b, b);
    }

    public boolean isUseBestScale() {
        return useBestScale;
    }

    public void setUseBestScale(boolean b) {
        if (useBestScale == b) {
            return;
        }
        useBestScale = b;
        bestScaleCheck.setSelected(b);
        firePropertyChange("useBestScale", !b, b);
    }

    public boolean isChubbyLines() {
        return chubbyLines;
    }

    public void setChubbyLines(boolean b) {
        if (chubbyLines == b) {
            return;
        }
        chubbyLines = b;
        chubbyCheck.setSelected(b);
        firePropertyChange("chubbyLines", !b, b);
    }

    public boolean isExtraDigits() {
        return extraDigits;
    }

    public void setExtraDigits(boolean b) {
        if (extraDigits == b) {
            return;
        }
        extraDigits = b;
        extraDigitsCheck.setSelected(b);
        firePropertyChange("extraDigits", !b, b);
    }

    public boolean isTextSelected() {
        return textSelected;
    }

    public void setTextSelected(boolean b) {
        if (textSelected == b) {
            return;
        }
        textSelected = b;
        textCheck.setSelected(b);
        firePropertyChange("textSelected", !b, b);
    }

    /**
     * @return the selected line display mode, null for "Default"
     */
    public AcopDisplayMode getLineDisplayMode() {
        return lineDisplayMode;
    }

    public void setLineDisplayMode(AcopDisplayMode mode) {
        // Example: with Default not allowed, null becomes PolyLine, and if PolyLine is already
        // selected nothing fires; selecting the entry below echoes back through the choice's
        // listener and stops at the equality check.
        if (mode == null && !allowDefaultLineMode) {
            mode = AcopDisplayMode.PolyLine;
        }
        if (lineDisplayMode == mode) {
            return;
        }
        AcopDisplayMode old = lineDisplayMode;
        lineDisplayMode = mode;
        lineModeCombo.setSelectedItem(mode == null ? DEFAULT_MODE : mode);
        firePropertyChange("lineDisplayMode", old, mode);
    }

    /**
     * Offers "Default" (a null line display mode) in the line mode choice.
     */
    public void setAllowDefaultLineMode(boolean allow) {
        if (allowDefaultLineMode == allow) {
            return;
        }
        allowDefaultLineMode = allow;
        if (allow) {
            lineModeCombo.insertItemAt(DEFAULT_MODE, 0);
        } else {
            // The flag is cleared first, so a null the setter gets from now on becomes PolyLine; a
            // mode still null afterwards falls back to PolyLine as well.
            lineModeCombo.removeItem(DEFAULT_MODE);
            if (lineDisplayMode == null) {
                setLineDisplayMode(AcopDisplayMode.PolyLine);
            }
        }
    }

    /**
     * @return true: the traces are shown in their absolute scale
     */
    public boolean isAbsoluteView() {
        return true;
    }

    public void setTextView(boolean visible) {
        // Only hides the box; the option keeps its value and still fires when set from code.
        textCheck.setVisible(visible);
    }

    public void setChubbyLinesView(boolean visible) {
        chubbyCheck.setVisible(visible);
    }

    public void setExtraDigitsView(boolean visible) {
        extraDigitsCheck.setVisible(visible);
    }

    public void setLineDisplayModeView(boolean visible) {
        lineModeLabel.setVisible(visible);
        lineModeCombo.setVisible(visible);
    }

    /**
     * The compact view shows only grid, best scale, chubby lines and the line mode choice, without
     * its label.
     */
    public void setCompactView(boolean compact) {
        // Shares visibility with setTextView, setExtraDigitsView and setLineDisplayModeView:
        // leaving compact view shows these controls again even if those setters hid them, so call
        // them after this one.
        extraDigitsCheck.setVisible(!compact);
        textCheck.setVisible(!compact);
        lineModeLabel.setVisible(!compact);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Swing does not pass a panel's enabled state to its children, so each control is set
        // here; the label stays enabled.
        super.setEnabled(enabled);
        gridCheck.setEnabled(enabled);
        bestScaleCheck.setEnabled(enabled);
        chubbyCheck.setEnabled(enabled);
        extraDigitsCheck.setEnabled(enabled);
        textCheck.setEnabled(enabled);
        lineModeCombo.setEnabled(enabled);
    }
}
