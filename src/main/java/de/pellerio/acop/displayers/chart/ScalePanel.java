/*
 * Edits one chart axis range in a Swing panel: a MinMaxPanel holds min and max, four buttons pan
 * or zoom that range, a combo picks the scale style, and further controls apply the default range
 * or request auto scaling. Each pan or zoom handler reads min and max, computes a new range in
 * linear or log10 space, writes it back max first, and passes the button's ActionEvent on to
 * listeners added through addActionListener. Min and max edits in the inner panel are re-fired as
 * this panel's own "min" and "max" property changes while minMaxEnabled is true. Which controls
 * are enabled follows from the component's enabled state, relativeScaleMode and minMaxEnabled
 * together, so setEnabled, setRelativeScaleMode and setMinMaxEnabled each recompute it.
 */
package de.pellerio.acop.displayers.chart;

import de.pellerio.acop.chart.AcopGraphStyleEnum;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;

public class ScalePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private JButton defaultScaleButton;
    private JCheckBox autoScaleCheckBox;
    private JButton autoScaleOnceButton;
    private JComboBox<AcopGraphStyleEnum> linLogCombo;
    private JLabel logCriticalLabel;
    private JButton panUpButton;
    private JButton panDownButton;
    private JButton panInButton;
    private JButton panOutButton;

    private MinMaxPanel minMaxPanel;

    public static final String DEFAULT_SCALE_CMD = "defaultScale";
    public static final String AUTO_SCALE_ONCE_CMD = "autoScaleOnce";
    public static final String PAN_DOWN_ACTION = "down";
    public static final String PAN_UP_ACTION = "up";
    public static final String PAN_IN_ACTION = "zoomIn";
    public static final String PAN_OUT_ACTION = "zoomOut";

    private static final String LOG_CRITICAL = "Log not avail.";

    private AcopGraphStyleEnum selectedStyle = AcopGraphStyleEnum.LinLin;
    private AcopGraphStyleEnum[] availableStyles = AcopGraphStyleEnum.values();

    private boolean logCritical = false;
    /**
     * Kept equal to the checkbox state by setAutoScale; isAutoScale reads the checkbox, while
     * setAutoScale compares against this field.
     */
    private boolean autoScale = false;
    /**
     * Starts false, and the controls that depend on it are enabled only after it becomes true and
     * the panel is enabled.
     */
    private boolean relativeScaleMode = false;
    private double defaultMin = 0;
    private double defaultMax = 0;
    private boolean minMaxEnabled = true;
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Multiplier on every pan and zoom step; at 1 a pan moves the range by a tenth of its span.
     */
    private double forcedDx = 1.;

    private final boolean showAutoScale;
    private final boolean showLinLog;
    private final boolean showLogCritical;
    private final boolean showAutoScaleOnce;

    public ScalePanel() {
        this(true, true, true, true);
    }

    public ScalePanel(boolean autoScaleOnce) {
        this(autoScaleOnce, true, true, true);
    }

    /**
     * The first argument controls the Auto Scale Once button, not the checkbox; the flags must be
     * assigned before initialize, which reads them to hide controls.
     */
    public ScalePanel(boolean autoScaleOnce, boolean autoScale, boolean linLog, boolean logCritical) {
        this.showAutoScale = autoScale;
        this.showLinLog = linLog;
        this.showLogCritical = logCritical;
        this.showAutoScaleOnce = autoScaleOnce;
        this.initialize();
    }

    private void initialize() {
        this.setLayout(new GridBagLayout());

        panDownButton = new JButton(getUpDownIcon(0));
        panDownButton.setToolTipText("Pan Down");
        panDownButton.setActionCommand(PAN_DOWN_ACTION);
        panDownButton.addActionListener(e -> {
            // Any manual range change first clears auto scale, which fires an "autoScale" property
            // change.
            if (isAutoScale()) {
                setAutoScale(false);
            }
            double min = getMinMaxPanel().getMin();
            double max = getMinMaxPanel().getMax();
            double dx;
            // The log path is taken for log styles, or when both bounds are positive and min is
            // tiny against the span: min 0.0005, max 1 gives a ratio of about 0.0005, below 0.001,
            // so the step is computed in decades.
            if (isLog() || (min > 0 && max > 0 && (Math.abs(min / (max - min)) < 0.001))) {
                double mi = Math.log10(min);
                double ma = Math.log10(max);
                // Example in log space: min 1, max 1000 gives mi 0, ma 3 and dx 0.3, so the range
                // becomes about 2.0 to 1995. In linear space, 0 to 100 gives dx 10 and becomes 10
                // to 110.
                dx = forcedDx * (ma - mi) / 10.;
                min = Math.pow(10, mi + dx);
                max = Math.pow(10, ma + dx);
            } else {
                dx = forcedDx * (max - min) / 10.;
                min = min + dx;
                max = max + dx;
            }
            getMinMaxPanel().setMax(max);
            getMinMaxPanel().setMin(min);
            getMinMaxPanel().setRescaleEnabled(false);
            // The listeners receive the original event, so its action command (PAN_DOWN_ACTION
            // here) tells them which button was pressed.
            fireActionEvent(e);
        });

        panUpButton = new JButton(getUpDownIcon(1));
        panUpButton.setToolTipText("Pan Up");
        panUpButton.setActionCommand(PAN_UP_ACTION);
        panUpButton.addActionListener(e -> {
            if (isAutoScale()) {
                setAutoScale(false);
            }
            double min = getMinMaxPanel().getMin();
            double max = getMinMaxPanel().getMax();
            double dx;
            if (isLog() || (min > 0 && max > 0 && (Math.abs(min / (max - min)) < 0.001))) {
                double mi = Math.log10(min);
                double ma = Math.log10(max);
                dx = forcedDx * (ma - mi) / 10.;
                // Mirror of the down handler, subtracting dx: linear 0 to 100 becomes -10 to 90.
                min = Math.pow(10, mi - dx);
                max = Math.pow(10, ma - dx);
            } else {
                dx = forcedDx * (max - min) / 10.;
                min = min - dx;
                max = max - dx;
            }
            getMinMaxPanel().setMax(max);
            getMinMaxPanel().setMin(min);
            getMinMaxPanel().setRescaleEnabled(false);
            fireActionEvent(e);
        });

        panInButton = new JButton(getUpDownIcon(2));
        panInButton.setToolTipText("Pan In");
        panInButton.setActionCommand(PAN_IN_ACTION);
        panInButton.addActionListener(e -> {
            if (isAutoScale()) {
                setAutoScale(false);
            }
            double min = getMinMaxPanel().getMin();
            double max = getMinMaxPanel().getMax();
            double dx;
            if (isLog() || (min > 0 && max > 0 && (Math.abs(min / (max - min)) < 0.001))) {
                double mi = Math.log10(min);
                double ma = Math.log10(max);
                // Zoom in trims span/22 from each end, so the span shrinks to 20/22 of its size: 0
                // to 100 becomes about 4.545 to 95.455.
                dx = forcedDx * (ma - mi) / 22.;
                min = Math.pow(10, mi + dx);
                max = Math.pow(10, ma - dx);
            } else {
                dx = forcedDx * (max - min) / 22.;
                min = min + dx;
                max = max - dx;
            }
            // Snaps values within 1e-16 of zero, such as rounding residue from subtraction, to
            // exactly 0.
            if (Math.abs(max) < 1e-16) {
                max = 0;
            }
            if (Math.abs(min) < 1e-16) {
                min = 0;
            }
            getMinMaxPanel().setMax(max);
            getMinMaxPanel().setMin(min);
            getMinMaxPanel().setRescaleEnabled(false);
            fireActionEvent(e);
        });

        panOutButton = new JButton(getUpDownIcon(3));
        panOutButton.setToolTipText("Pan Out");
        panOutButton.setActionCommand(PAN_OUT_ACTION);
        panOutButton.addActionListener(e -> {
            if (isAutoScale()) {
                setAutoScale(false);
            }
            double min = getMinMaxPanel().getMin();
            double max = getMinMaxPanel().getMax();
            double dx;
            if (isLog() || (min > 0 && max > 0 && (Math.abs(min / (max - min)) < 0.001))) {
                double mi = Math.log10(min);
                double ma = Math.log10(max);
                // Zoom out adds span/20 at each end, so the span grows by 22/20: 0 to 100 becomes
                // -5 to 105. This is the inverse of zoom in, because 20/22 times 22/20 restores
                // the original width (100 to 90.9 and back to 100).
                dx = forcedDx * (ma - mi) / 20.;
                min = Math.pow(10, mi - dx);
                max = Math.pow(10, ma + dx);
            } else {
                double range = max - min;
                dx = forcedDx * range / 20;
                min = min - dx;
                max = max + dx;
            }
            if (Math.abs(max) < 1e-16) {
                max = 0;
            }
            if (Math.abs(min) < 1e-16) {
                min = 0;
            }
            getMinMaxPanel().setMax(max);
            getMinMaxPanel().setMin(min);
            getMinMaxPanel().setRescaleEnabled(false);
            fireActionEvent(e);
        });

        // One row of four equal cells with a 4-pixel gap, in the order zoom in, zoom out, up,
        // down.
        JPanel shiftZoomPanel = new JPanel(new GridLayout(1, 4, 4, 2));
        shiftZoomPanel.add(panInButton);
        shiftZoomPanel.add(panOutButton);
        shiftZoomPanel.add(panUpButton);
        shiftZoomPanel.add(panDownButton);

        // The grid layout places the buttons in row 0 across three columns, the MinMaxPanel in
        // column 0 over rows 1 to 3, the style column in column 1 over rows 1 and 2, Auto Scale
        // Once in column 1 row 3, and Default Scale with the checkbox in row 4.
        this.add(shiftZoomPanel, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 4, 2, 2), 0, 0));
        this.add(getMinMaxPanel(), new GridBagConstraints(0, 1, 1, 3, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 4, 2, 2), 0, 0));

        JPanel rightPanel = new JPanel(new GridBagLayout());
        linLogCombo = new JComboBox<>(availableStyles);
        linLogCombo.addItemListener(e -> {
            // Only SELECTED events are handled, so deselecting the previous item does not call
            // setStyle. setStyle's equality guard also stops the combo update it makes from
            // looping back.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                setStyle((AcopGraphStyleEnum) linLogCombo.getSelectedItem());
            }
        });
        linLogCombo.setToolTipText("Scale Type of the Trace");
        rightPanel.add(linLogCombo, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 0), 0, 0));

        logCriticalLabel = new JLabel(" ");
        logCriticalLabel.setOpaque(true);

        rightPanel.add(logCriticalLabel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 0), 0, 0));
        this.add(rightPanel, new GridBagConstraints(1, 1, 1, 2, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 2), 0, 0));

        defaultScaleButton = new JButton("Default Scale");
        defaultScaleButton.setActionCommand(DEFAULT_SCALE_CMD);
        // Resets the range to the stored defaults. When a bound already equals its default,
        // setting it would change nothing, so a property change with a null old value is fired
        // instead; PropertyChangeSupport fires when old is null, so listeners always learn the
        // current min and max.
        defaultScaleButton.addActionListener(e -> {
            setAutoScale(false);
            if (getMax() != getDefaultMax()) {
                setMax(getDefaultMax());
            } else {
                firePropertyChange("max", null, getMax());
            }
            if (getMin() != getDefaultMin()) {
                setMin(getDefaultMin());
            } else {
                firePropertyChange("min", null, getMin());
            }
        });
        defaultScaleButton.setToolTipText("Apply Default Scale");
        this.add(defaultScaleButton, new GridBagConstraints(0, 4, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 4, 2), 0, 0));

        autoScaleCheckBox = new JCheckBox("Auto Scale");
        autoScaleCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
        // setAutoScale sets the checkbox again to the same state, which changes nothing, and its
        // field guard returns early, so this does not recurse.
        autoScaleCheckBox.addItemListener(e -> setAutoScale(autoScaleCheckBox.isSelected()));
        // Starts disabled; setEnabled and setRelativeScaleMode enable it only when the panel is
        // enabled and relativeScaleMode is true.
        autoScaleCheckBox.setEnabled(false);
        autoScaleCheckBox.setToolTipText("Toggle Optimal Autoscale");
        this.add(autoScaleCheckBox, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 0), 0, 0));

        autoScaleOnceButton = new JButton("Auto Scale Once");
        autoScaleOnceButton.setToolTipText("Perform auto scaling once");
        autoScaleOnceButton.setEnabled(false);
        autoScaleOnceButton.setActionCommand(AUTO_SCALE_ONCE_CMD);
        // Only forwards the event; the scaling itself is left to the registered action listeners.
        autoScaleOnceButton.addActionListener(e -> fireActionEvent(e));
        this.add(autoScaleOnceButton, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 0), 0, 0));

        if (!showAutoScale) {
            autoScaleCheckBox.setVisible(false);
        }

        if (!showAutoScaleOnce) {
            autoScaleOnceButton.setVisible(false);
        }

        // The right column is hidden only when both of its children are hidden.
        if (!showLinLog && !showLogCritical) {
            rightPanel.setVisible(false);
        }

        if (!showLinLog) {
            linLogCombo.setVisible(false);
        }

        if (!showLogCritical) {
            logCriticalLabel.setVisible(false);
        }
    }

    /**
     * Created lazily on first use; initialize calls this, so setRelativeScaleMode and
     * setMinMaxEnabled can read the field directly afterwards. Its min and max changes are
     * re-fired only while minMaxEnabled is true.
     */
    private MinMaxPanel getMinMaxPanel() {
        if (minMaxPanel == null) {
            minMaxPanel = new MinMaxPanel();
            minMaxPanel.addPropertyChangeListener("min", evt -> {
                if (minMaxEnabled) {
                    firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                }
            });
            minMaxPanel.addPropertyChangeListener("max", evt -> {
                if (minMaxEnabled) {
                    firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                }
            });
        }
        return minMaxPanel;
    }

    public void setExtraDigits(boolean extraDigits) {
        if (isExtraDigits() == extraDigits) {
            return;
        }
        getMinMaxPanel().setExtraDigits(extraDigits);
        // Fired only after the equality check, so the old value is always the opposite of the new
        // one.
        firePropertyChange("extraDigits", !extraDigits, extraDigits);
    }

    public boolean isExtraDigits() {
        return getMinMaxPanel().isExtraDigits();
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    private void fireActionEvent(ActionEvent e) {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores pairs of listener class and listener in one flat array, so the
        // loop steps by two and calls the element after each ActionListener.class entry.
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

    @Override
    public void setEnabled(boolean e) {
        // The pan buttons' state is captured before anything changes, so the icons are replaced
        // only when that state actually flips.
        boolean buttonsEnabled = panDownButton.isEnabled();
        super.setEnabled(e);
        // The MinMaxPanel additionally needs minMaxEnabled; the other controls need the panel
        // enabled and relativeScaleMode true.
        getMinMaxPanel().setEnabled(e & relativeScaleMode & minMaxEnabled);
        Arrays.asList(autoScaleCheckBox, defaultScaleButton, linLogCombo, panDownButton, panUpButton,
                panInButton, panOutButton, autoScaleOnceButton)
                .forEach(c -> c.setEnabled(e && relativeScaleMode));
        if (buttonsEnabled != (e && relativeScaleMode)) {
            // The icons choose gray or foreground when painting, and setting a new icon instance
            // makes each button repaint.
            panDownButton.setIcon(getUpDownIcon(0));
            panUpButton.setIcon(getUpDownIcon(1));
            panInButton.setIcon(getUpDownIcon(2));
            panOutButton.setIcon(getUpDownIcon(3));
        }
    }

    public boolean isAutoScale() {
        return autoScaleCheckBox.isSelected();
    }

    public void setAutoScale(boolean auto) {
        if (autoScale == auto) {
            return;
        }
        boolean oldAutoScale = autoScale;
        autoScale = auto;
        autoScaleCheckBox.setSelected(autoScale);
        firePropertyChange("autoScale", oldAutoScale, autoScale);
    }

    public void setRelativeScaleMode(boolean relative) {
        if (relativeScaleMode == relative) {
            return;
        }
        relativeScaleMode = relative;
        boolean enabled = isEnabled();
        // Unlike setEnabled, this leaves linLogCombo out of the list and sets it at the end from
        // the enabled state and logCritical only.
        minMaxPanel.setEnabled(enabled & relative & minMaxEnabled);
        boolean buttonsEnabled = panDownButton.isEnabled();
        Arrays.asList(autoScaleCheckBox, autoScaleOnceButton, panInButton, panOutButton, panDownButton,
                panUpButton, defaultScaleButton)
                .forEach(c -> c.setEnabled(enabled && relative));
        if (buttonsEnabled != (enabled && relativeScaleMode)) {
            panDownButton.setIcon(getUpDownIcon(0));
            panUpButton.setIcon(getUpDownIcon(1));
            panInButton.setIcon(getUpDownIcon(2));
            panOutButton.setIcon(getUpDownIcon(3));
        }
        // The style combo stays usable outside relative mode, but not while log scaling is marked
        // unavailable.
        linLogCombo.setEnabled(isEnabled() & !logCritical);
        firePropertyChange("relativeScaleMode", !relative, relative);
    }

    public void setMinMaxEnabled(boolean enabled) {
        if (minMaxEnabled == enabled) {
            return;
        }
        minMaxEnabled = enabled;
        // Uses the panel's current enabled state and relativeScaleMode, so the MinMaxPanel is
        // enabled only when all three are true.
        minMaxPanel.setEnabled(isEnabled() & relativeScaleMode & minMaxEnabled);
        firePropertyChange("minMaxEnabled", !enabled, enabled);
    }

    public boolean getRelativeScaleMode() {
        return relativeScaleMode;
    }

    public boolean isLogCritical() {
        return logCritical;
    }

    public void setLogCritical(boolean logCritical) {
        if (this.logCritical == logCritical) {
            return;
        }

        this.logCritical = logCritical;
        // The label shows the warning text, or a single space when log scaling is available again.
        if (logCritical) {
            logCriticalLabel.setText(LOG_CRITICAL);
        } else {
            logCriticalLabel.setText(" ");
        }
        linLogCombo.setEnabled(isEnabled() & !logCritical);
        firePropertyChange("logCritical", !logCritical, logCritical);
    }

    public double getMax() {
        return getMinMaxPanel().getMax();
    }

    public void setMax(double max) {
        getMinMaxPanel().setMax(max);
    }

    public void setMax(double max, boolean notify) {
        getMinMaxPanel().setMax(max, notify);
    }

    public double getMin() {
        return getMinMaxPanel().getMin();
    }

    public void setMin(double min) {
        getMinMaxPanel().setMin(min);
    }

    public void setMin(double min, boolean notify) {
        getMinMaxPanel().setMin(min, notify);
    }

    public double getDefaultMax() {
        return defaultMax;
    }

    /**
     * The defaults are read only by the Default Scale button; changing them does not move the
     * current range.
     */
    public void setDefaultMax(double defaultMax) {
        if (this.defaultMax == defaultMax) {
            return;
        }
        double oldValue = getDefaultMax();
        this.defaultMax = defaultMax;
        firePropertyChange("defaultMax", oldValue, getDefaultMax());
    }

    public double getDefaultMin() {
        return defaultMin;
    }

    public void setDefaultMin(double defaultMin) {
        if (this.defaultMin == defaultMin) {
            return;
        }
        double oldValue = getDefaultMin();
        this.defaultMin = defaultMin;
        firePropertyChange("defaultMin", oldValue, getDefaultMin());
    }

    public AcopGraphStyleEnum getStyle() {
        return selectedStyle;
    }

    private boolean isLog() {
        // These three styles count as logarithmic on the value axis; any other style steps
        // linearly unless the tiny-min rule in the handlers applies.
        return selectedStyle == AcopGraphStyleEnum.LinLog || selectedStyle == AcopGraphStyleEnum.LogLog || selectedStyle == AcopGraphStyleEnum.TimeLog;
    }

    public void setStyle(AcopGraphStyleEnum style) {
        if (selectedStyle == style) {
            return;
        }
        // A style missing from availableStyles is ignored without an event. The combo is updated
        // before the property change is fired.
        if (!Arrays.asList(availableStyles).contains(style)) {
            return;
        }
        AcopGraphStyleEnum oldValue = this.selectedStyle;
        this.selectedStyle = style;
        linLogCombo.setSelectedItem(this.selectedStyle);
        firePropertyChange("style", oldValue, selectedStyle);
    }

    /**
     * The given array is stored and returned as is. Refilling the combo can fire its item
     * listener, which may switch the selected style to one of the new entries.
     */
    public void setAvailableStyles(AcopGraphStyleEnum[] styles) {
        AcopGraphStyleEnum[] oldValue = availableStyles;
        this.availableStyles = styles;
        linLogCombo.removeAllItems();
        for (AcopGraphStyleEnum s : availableStyles) {
            linLogCombo.addItem(s);
        }
        firePropertyChange("availableStyles", oldValue, availableStyles);
    }

    public AcopGraphStyleEnum[] getAvailableStyles() {
        return availableStyles;
    }

    public void setStyleComboRenderer(ListCellRenderer renderer) {
        // A null argument restores the default renderer.
        if (renderer == null) {
            linLogCombo.setRenderer(new DefaultListCellRenderer());
        } else {
            linLogCombo.setRenderer(renderer);
        }
    }

    /**
     * Returns a 10x10 line icon: 0 a down arrow, 1 an up arrow, 2 a plus, and any other value a
     * minus. Each one picks light gray or the component's foreground when painted, depending on
     * the component's enabled state.
     */
    private static Icon getUpDownIcon(int i) {
        switch (i) {
            case 0:
                return new Icon() {
                    public int getIconHeight() {
                        return 10;
                    }

                    public int getIconWidth() {
                        return 10;
                    }

                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        if (!c.isEnabled()) {
                            g.setColor(Color.LIGHT_GRAY);
                        } else {
                            g.setColor(c.getForeground());
                        }
                        // Arrow head from (0,4) to (4,8) to (8,4), then the vertical shaft from
                        // (4,0) to (4,8).
                        g.drawLine(x, y + 4, x + 4, y + 8);
                        g.drawLine(x + 4, y + 8, x + 8, y + 4);
                        g.drawLine(x + 4, y, x + 4, y + 8);
                    }
                };
            case 1:
                return new Icon() {
                    public int getIconHeight() {
                        return 10;
                    }

                    public int getIconWidth() {
                        return 10;
                    }

                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        if (!c.isEnabled()) {
                            g.setColor(Color.LIGHT_GRAY);
                        } else {
                            g.setColor(c.getForeground());
                        }
                        g.drawLine(x, y + 4, x + 4, y);
                        g.drawLine(x + 4, y, x + 8, y + 4);
                        g.drawLine(x + 4, y, x + 4, y + 8);
                    }
                };
            case 2:
                return new Icon() {
                    public int getIconHeight() {
                        return 10;
                    }

                    public int getIconWidth() {
                        return 10;
                    }

                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        if (!c.isEnabled()) {
                            g.setColor(Color.LIGHT_GRAY);
                        } else {
                            g.setColor(c.getForeground());
                        }
                        g.drawLine(x, y + 4, x + 8, y + 4);
                        g.drawLine(x + 4, y, x + 4, y + 8);
                    }
                };

            default:
                return new Icon() {
                    public int getIconHeight() {
                        return 10;
                    }

                    public int getIconWidth() {
                        return 10;
                    }

                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        if (!c.isEnabled()) {
                            g.setColor(Color.LIGHT_GRAY);
                        } else {
                            g.setColor(c.getForeground());
                        }
                        g.drawLine(x, y + 4, x + 8, y + 4);
                    }
                };
        }
    }

    /**
     * Scales every pan and zoom step: 0.5 halves them, so a pan of 0 to 100 moves by 5. Listeners
     * must use the property name "setForcedDxFraction", which differs from the getter and setter.
     */
    public void setForcedDxFraction(double forced) {
        if (forcedDx == forced) {
            return;
        }
        double oldValue = this.forcedDx;
        this.forcedDx = forced;
        firePropertyChange("setForcedDxFraction", oldValue, forcedDx);
    }

    public double getForcedDxFraction() {
        return forcedDx;
    }
}
