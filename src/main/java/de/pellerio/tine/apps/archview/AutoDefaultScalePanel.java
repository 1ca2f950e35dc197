package de.pellerio.tine.apps.archview;

import de.pellerio.tine.apps.common.channel.LinLogStyle;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/**
 * Automatic / default scaling panel for the TINE viewer.  Includes autoscale checkbox/button, default scale button,
 * and linear/log scale toggle.
 */
@Deprecated
public class AutoDefaultScalePanel extends JPanel {
    private static final long serialVersionUID = 1L;
    
    private JCheckBox autoScaleCheckBox;
    private JButton autoScaleButton;
    private JButton defaultScaleButton;
    private JComboBox linLogCombo;

    private Dimension dim = new Dimension(110, 21);
    private Dimension buttonDim = new Dimension(110, 26);
    private Dimension comboDim = new Dimension(110, 24);

    private EventListenerList actionListenerList = new EventListenerList();

    private LinLogStyle linLogStyle;
    private boolean autoScale;
    private boolean autoScaleCheckBoxEnabled = true;
    private boolean linLogComboBoxEnabled = true;

    /**
     * Command string that gets set as the ActionEvent.getActionCommand
     * string for autoScale button clicks.
     */
    public static final String AUTO_SCALE_CMD = "autoScale";
    /**
     * Command string that gets set as the ActionEvent.getActionCommand
     * string for defaultScale button clicks.
     */
    public static final String DEFAULT_SCALE_CMD = "defaultScale";

    /**
     * Constructor
     */
    public AutoDefaultScalePanel() {
        initialize();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        autoScaleCheckBox.setEnabled(enabled & autoScaleCheckBoxEnabled);
        autoScaleButton.setEnabled(enabled & !autoScaleCheckBox.isSelected());
        defaultScaleButton.setEnabled(enabled & !autoScaleCheckBox.isSelected());
        linLogCombo.setEnabled(enabled & linLogComboBoxEnabled);

    }

	private void initialize() {
        setLayout(new GridBagLayout());

        // Autoscaler checkbox
        autoScaleCheckBox = new JCheckBox("Auto Scale");
        autoScaleCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                    autoScaleButton.setEnabled(isEnabled() & !autoScaleCheckBox.isSelected());
                    defaultScaleButton.setEnabled(isEnabled() & !autoScaleCheckBox.isSelected());
                    setAutoScale(autoScaleCheckBox.isSelected());
            }
        });
        autoScaleCheckBox.setMinimumSize(dim );
        autoScaleCheckBox.setToolTipText("Toggles Automatic Scaling of Vertical Axis");

        // Autoscale button
        autoScaleButton = new JButton("Autoscale");
        autoScaleButton.setActionCommand(AUTO_SCALE_CMD);
        autoScaleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireActionEvent(e);
            }
        });
        autoScaleButton.setMinimumSize(buttonDim);
        autoScaleButton.setMargin(new Insets(2,8,2,8));
        autoScaleButton.setToolTipText("Autoscale Vertical Axis");

        // Default scaler button
        defaultScaleButton = new JButton("Default Scale");
        defaultScaleButton.setActionCommand(DEFAULT_SCALE_CMD);
        defaultScaleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireActionEvent(e);
            }
        });
        defaultScaleButton.setMinimumSize(buttonDim);
        defaultScaleButton.setMargin(new Insets(2,8,2,8));
        defaultScaleButton.setToolTipText("Apply Default Scale to Vertical Axis");

        // Lin/Log combobox
        linLogCombo = new JComboBox<>(LinLogStyle.values());
        linLogStyle = (LinLogStyle) linLogCombo.getSelectedItem();
        linLogCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setLinLogStyle((LinLogStyle)linLogCombo.getSelectedItem());
                }
            }
        });
        linLogCombo.setMinimumSize(comboDim);
        linLogCombo.setToolTipText("Sets Scale Type of Vertical Axis");

        add(autoScaleCheckBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 2, 1), 0, 0));
        add(autoScaleButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 1, 2, 1), 0, 0));
        add(defaultScaleButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 1, 2, 1), 0, 0));
        add(linLogCombo, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 1, 1, 1), 0, 0));

    }

    /**
     * Returns the linear/log style combobox selection.
     *
     * @return the current linear/log style combobox selection
     * @see #setLinLogStyle
     * @see de.pellerio.tine.apps.common.channel.LinLogStyle
     */
    public LinLogStyle getLinLogStyle() {
        return linLogStyle;
    }

    /**
     * Selects one of the linear/log style settings
     * for the linear/log combobox.
     *
     * @param style the desired linear/log style combobox selection
     * @see #getLinLogStyle
     * @see de.pellerio.tine.apps.common.channel.LinLogStyle
     */
    public void setLinLogStyle(LinLogStyle style) {
        if (linLogStyle == style) {
            return;
        }
        LinLogStyle oldStyle = linLogStyle;
        linLogStyle = style;
        linLogCombo.setSelectedItem(style);

        firePropertyChange("linLogStyle", oldStyle, linLogStyle);
    }

    /**
     * Returns the JCheckBox enable state.
     *
     * @return the enable state of the checkbox
     * @see #setAutoScaleCheckBoxEnabled
     */
    public boolean isAutoScaleCheckBoxEnabled() {
        return autoScaleCheckBoxEnabled;
    }

    /**
     * Sets the enable state of the checkbox.
     *
     * @param enabled JCheckBox enable state
     * @see #isAutoScaleCheckBoxEnabled
     */
    public void setAutoScaleCheckBoxEnabled(boolean enabled) {
        boolean enabledState = enabled & this.isEnabled();
        autoScaleCheckBox.setEnabled(enabledState);
        boolean oldEnabled = autoScaleCheckBoxEnabled;
        autoScaleCheckBoxEnabled = enabled;

        firePropertyChange("autoScaleCheckBoxEnabled", oldEnabled, autoScaleCheckBoxEnabled);
    }

    /**
     * Enables or disables the linear/log JComboBox.
     *
     * @param enabled enable (true) or disable (false) the linear/log JComboBox
     * @see #isLinLogComboBoxEnabled
     * @see de.pellerio.tine.apps.common.channel.LinLogStyle
     */
    public void setLinLogComboBoxEnabled(boolean enabled) {
        if (linLogComboBoxEnabled == enabled) {
            return;
        }

        linLogComboBoxEnabled = enabled;
        linLogCombo.setEnabled(this.isEnabled() & enabled);

        firePropertyChange("linLogComboBoxEnabled", !enabled, enabled);
    }

    /**
     * Returns the boolean state of the JComboBox for linear/log style.
     *
     * @return the JComboBox state
     * @see #setLinLogComboBoxEnabled
     * @see de.pellerio.tine.apps.common.channel.LinLogStyle
     */
    public boolean isLinLogComboBoxEnabled() {
        return linLogComboBoxEnabled;
    }

    /**
     * Adds an ActionListener to the set of listeners.
     *
     * @param listener the ActionListener to be added
     * @see #removeActionListener
     */
    public void addActionListener(ActionListener listener) {
        actionListenerList.add(ActionListener.class, listener);
    }

    /**
     * Removes an ActionListener from the set of listeners.
     *
     * @param listener the ActionListener to be removed
     * @see #addActionListener
     */
    public void removeActionListener(ActionListener listener) {
        actionListenerList.remove(ActionListener.class, listener);
    }

    /**
     * Method called to fire an ActionEvent to the set of
     * ActionListeners registered with this class.
     *
     * @param e the ActionEvent to be fired
     * @see #addActionListener
     * @see #removeActionListener
     */
    private void fireActionEvent(ActionEvent e) {
        Object[] listeners = actionListenerList.getListenerList();
        // Each listener occupies two elements - the first is the listener class and
        // the second is the listener instance
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

    /**
     * Sets whether the checkbox is selected or not.
     *
     * @param auto boolean to set the checkbox selected (true) or unselected (false)
     * @see #isAutoScale
     */
    public void setAutoScale(boolean auto) {
        if (autoScale == auto) return;
        boolean oldAutoScale = autoScale;
        autoScale = auto;
        autoScaleCheckBox.setSelected(autoScale);

        firePropertyChange("autoScale", oldAutoScale, autoScale);
    }

    /**
     * Returns the selected state of the autoscaling checkbox.
     *
     * @return The checkbox's selected state.
     * @see #setAutoScale
     */
    public boolean isAutoScale() {
        return autoScale;
    }

}
