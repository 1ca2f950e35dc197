/*
 * Lets the user choose how a chart's vertical axis is scaled: automatic, default or custom bounds,
 * plus a linear or logarithmic style. Radio buttons and the style combo box call the setters,
 * which keep the widgets in sync and report each change as a bound property event named after the
 * field. The custom min and max are mirrored in a MinMaxPanel whose own min and max events are
 * routed back into setMin and setMax. Whether each control is enabled combines the panel's enabled
 * state with separate flags, and setEnabled and the flag setters each recompute these
 * combinations.
 */
package de.pellerio.tine.apps.daq.ui;

import de.pellerio.acop.displayers.chart.MinMaxPanel;
import de.pellerio.tine.apps.common.channel.LinLogStyle;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ChartScalePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Scale types for vertical axis of the chart
     */
    public enum ScaleType {
        Auto, Default, Custom
    }

    private JRadioButton autoRadioButton;

    private JRadioButton defaultRadioButton;

    private JRadioButton customRadioButton;

    private MinMaxPanel minMaxPanel;

    private JComboBox<LinLogStyle> linLogCombo;

    /**
     * Minimum size for the lin/log combo box, in pixels.
     */
    private Dimension comboDim = new Dimension(110, 24);

    // Linear/Log style of the vertical axis
    private LinLogStyle linLogStyle;

    // IF true Log/Lin combo box should be enabled
    private boolean linLogComboBoxEnabled = true;

    /**
     * Bounds of the custom range, mirrored into the MinMaxPanel; both start at 0.0.
     */
    private double max = 0.0;

    private double min = 0.0;

    private boolean autoScaleButtonEnabled = true;

    /**
     * Even when true, the MinMaxPanel is enabled only while the scale type is Custom and this
     * panel is enabled.
     */
    private boolean minMaxEnabled = false;

    private boolean extraDigits = false;

    /**
     * Starts null and becomes Default during initialize, when the Default button is selected.
     */
    private ScaleType scaleType;

    public ChartScalePanel() {
        super();
        initialize();
    }

    private void initialize() {
        this.setLayout(new GridBagLayout());
        autoRadioButton = new JRadioButton("Auto");
        // Each button reacts only to SELECTED, since the ButtonGroup also sends DESELECTED to the
        // button losing its selection.
        autoRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setScaleType(ScaleType.Auto);
                }
            }
        });
        autoRadioButton.setToolTipText("Autoscale Vertical Axis");

        defaultRadioButton = new JRadioButton("Default");
        defaultRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setScaleType(ScaleType.Default);
                }
            }
        });
        defaultRadioButton.setToolTipText("Apply Default Scale to Vertical Axis");

        customRadioButton = new JRadioButton("Custom");
        customRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setScaleType(ScaleType.Custom);
                }
            }
        });
        customRadioButton.setToolTipText("Custom Chart Range");

        ButtonGroup bg = new ButtonGroup();
        bg.add(autoRadioButton);
        bg.add(defaultRadioButton);
        bg.add(customRadioButton);
        // Selecting Default fires its listener, which calls setScaleType(Default); scaleType moves
        // from null to Default, the MinMaxPanel is created and a scaleType event fires with old
        // value null.
        defaultRadioButton.setSelected(true);

        JPanel p = new JPanel(new GridLayout(2, 1, 1, 1));
        p.add(autoRadioButton);
        p.add(customRadioButton);
        p.setBorder(BorderFactory.createTitledBorder("Type"));

        linLogCombo = new JComboBox<LinLogStyle>(LinLogStyle.getValues());
        linLogCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // setLinLogStyle selects the item in the combo again; its equality guard
                    // returns at once, which breaks the loop between combo and setter.
                    setLinLogStyle((LinLogStyle) linLogCombo.getSelectedItem());
                }
            }
        });
        linLogCombo.setMinimumSize(comboDim);
        linLogCombo.setToolTipText("Sets Scale Type of Vertical Axis");
        // linLogStyle is still null here, so the guard passes and a linLogStyle event fires with
        // old value null.
        setLinLogStyle(LinLogStyle.LIN);

        add(p, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,

                new Insets(1, 1, 2, 1), 0, 0));

        add(getMinMaxPanel(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 1, 1, 1), 0, 0));

        add(linLogCombo, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(2, 1, 1, 1), 0, 0));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Auto and Custom also require autoScaleButtonEnabled, while Default follows only this
        // panel's own enabled state.
        autoRadioButton.setEnabled(enabled & autoScaleButtonEnabled);
        defaultRadioButton.setEnabled(enabled);
        customRadioButton.setEnabled(enabled & autoScaleButtonEnabled);

        // & binds tighter than &&, so this reads (enabled and minMaxEnabled) and type Custom.
        getMinMaxPanel().setEnabled(enabled & minMaxEnabled && scaleType == ScaleType.Custom);
        linLogCombo.setEnabled(enabled & linLogComboBoxEnabled);
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType type) {
        // The guard stops loops: selecting a radio button below fires its listener, which calls
        // back here with the same type and returns at once.
        if (scaleType == type) {
            return;
        }
        ScaleType oldValue = scaleType;
        scaleType = type;
        if (scaleType == ScaleType.Auto) {
            autoRadioButton.setSelected(true);
        } else {
            if (scaleType == ScaleType.Default) {
                defaultRadioButton.setSelected(true);
            } else {
                if (scaleType == ScaleType.Custom) {
                    customRadioButton.setSelected(true);
                }
            }
        }

        // Applies the same rule as setEnabled, using the stored flag and the panel's current
        // enabled state.
        boolean e = minMaxEnabled & isEnabled() & (scaleType == ScaleType.Custom);

        getMinMaxPanel().setEnabled(e);

        firePropertyChange("scaleType", oldValue, scaleType);
    }

    public LinLogStyle getLinLogStyle() {
        return linLogStyle;
    }

    public void setLinLogStyle(LinLogStyle style) {
        if (linLogStyle == style) {
            return;
        }
        LinLogStyle oldStyle = linLogStyle;
        linLogStyle = style;
        linLogCombo.setSelectedItem(style);
        firePropertyChange("linLogStyle", oldStyle, linLogStyle);
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        setMax(max, true);
    }

    /**
     * With notify false the value is stored and passed to the MinMaxPanel, but no max event fires
     * here. If the MinMaxPanel reports the change back, its listener calls in with the same value
     * and the guard returns; NaN never equals itself, so it always passes the guard.
     */
    public void setMax(double max, boolean notify) {
        if (this.max == max) {
            return;
        }
        double oldValue = this.max;
        this.max = max;
        getMinMaxPanel().setMax(max, notify);
        if (notify) {
            firePropertyChange("max", oldValue, this.max);
        }
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        setMin(min, true);
    }

    /**
     * Works like setMax(double, boolean) for the lower bound.
     */
    public void setMin(double min, boolean notify) {
        if (this.min == min) {
            return;
        }
        double oldValue = this.min;
        this.min = min;
        getMinMaxPanel().setMin(min, notify);
        if (notify) {
            firePropertyChange("min", oldValue, this.min);
        }
    }

    private MinMaxPanel getMinMaxPanel() {
        if (minMaxPanel == null) {
            minMaxPanel = new MinMaxPanel();
            // Routes user edits in the MinMaxPanel into setMin and setMax with notify true, so
            // listeners of this panel see min and max events; other property names are ignored.
            minMaxPanel.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    String name = evt.getPropertyName();
                    if ("min".equals(name)) {
                        setMin(minMaxPanel.getMin(), true);
                    } else {
                        if ("max".equals(name)) {
                            setMax(minMaxPanel.getMax(), true);
                        }
                    }
                }
            });
        }
        return minMaxPanel;
    }

    public boolean isAutoScaleButtonEnabled() {
        return autoScaleButtonEnabled;
    }

    /**
     * Has no change guard, so it fires on every call, with the old value always the opposite of
     * the new one. Disabling selects the Default button, whose listener switches the type: with
     * Custom chosen, setAutoScaleButtonEnabled(false) leaves Default selected, disables the
     * MinMaxPanel and fires a scaleType event.
     */
    public void setAutoScaleButtonEnabled(boolean enabled) {
        boolean e = enabled & isEnabled();
        autoRadioButton.setEnabled(e);
        customRadioButton.setEnabled(e);
        if (!enabled) {
            defaultRadioButton.setSelected(true);
        }
        autoScaleButtonEnabled = enabled;
        firePropertyChange("setAutoScaleButtonEnabled", !autoScaleButtonEnabled, autoScaleButtonEnabled);
    }

    /**
     * Only the combo's enabled state changes; the selected style is kept.
     */
    public void setLinLogComboBoxEnabled(boolean enabled) {
        if (linLogComboBoxEnabled == enabled) {
            return;
        }
        linLogComboBoxEnabled = enabled;
        linLogCombo.setEnabled(isEnabled() & enabled);
        firePropertyChange("linLogComboBoxEnabled", !enabled, enabled);
    }

    public boolean isLinLogComboBoxEnabled() {
        return linLogComboBoxEnabled;
    }

    /**
     * Like setAutoScaleButtonEnabled it fires on every call; the MinMaxPanel is enabled only if
     * this panel is enabled and the type is Custom.
     */
    public void setMinMaxEnabled(boolean enabled) {
        boolean e = enabled & isEnabled() & (scaleType == ScaleType.Custom);
        getMinMaxPanel().setEnabled(e);
        minMaxEnabled = enabled;
        firePropertyChange("minMaxEnabled", !minMaxEnabled, minMaxEnabled);
    }

    public boolean isMinMaxEnabled() {
        return minMaxEnabled;
    }

    /**
     * Passes the setting to the MinMaxPanel; this class itself uses the flag for nothing else.
     */
    public void setExtraDigits(boolean extraDigits) {
        if (this.extraDigits == extraDigits) {
            return;
        }
        this.extraDigits = extraDigits;
        getMinMaxPanel().setExtraDigits(extraDigits);
        firePropertyChange("extraDigits", !extraDigits, extraDigits);
    }

    public boolean isExtraDigits() {
        return extraDigits;
    }

}
