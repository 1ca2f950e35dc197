/*
 * Shows three radio buttons that choose how the engine treats the device name: use the selected
 * device, act on all devices, or ignore the stored name. A click pushes the chosen mode into the
 * engine. The engine's "deviceNameMode" change events flow back and select the matching button,
 * but only while the engine's display mode is ADD or EDIT. setValues reads a step's stored device
 * string and applies it to both the buttons and the engine mode.
 */
package de.pellerio.tine.apps.eadm;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DeviceModePanel extends JPanel {
    private static final long serialVersionUID = -8755738061412527712L;
    private JRadioButton ignoreButton;
    private JRadioButton applyAllButton;
    private JRadioButton normalButton;
    private final EADMEngine engine;

    /**
     * Created on first call and then cached, so the constructor, setEnabled and the mode sync all
     * work on the same button instance. The listener reads the engine field only when it fires.
     */
    private JRadioButton getNormalButton() {
        if(normalButton == null) {
            normalButton = new JRadioButton("Use selected device");
            normalButton.setToolTipText("Use the device selected in the list below.");
            normalButton.addItemListener(ItemListenerAdapter.selected(e -> engine.setDeviceNameMode(EADMEngine.DeviceNameMode.NORMAL)));
        }
        return normalButton;
    }

    private JRadioButton getIgnoreButton() {
        if(ignoreButton == null) {
            ignoreButton = new JRadioButton("Ignore stored device name");
            ignoreButton.setToolTipText("Read requests for the stored property ignore the device name.");
            ignoreButton.addItemListener(ItemListenerAdapter.selected(e -> engine.setDeviceNameMode(EADMEngine.DeviceNameMode.IGNORE_DEVICES)));
        }
        return ignoreButton;
    }

    private JRadioButton getApplyAllButton() {
        if(applyAllButton == null) {
            applyAllButton = new JRadioButton("Perform for all devices");
            applyAllButton.setToolTipText("Perform action for all registered devices.");
            applyAllButton.addItemListener(ItemListenerAdapter.selected(e -> engine.setDeviceNameMode(EADMEngine.DeviceNameMode.ALL_DEVICES)));
        }
        return applyAllButton;
    }

    /**
     * Passes the flag on to each button, because disabling a JPanel alone leaves its child
     * components clickable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getIgnoreButton().setEnabled(enabled);
        getApplyAllButton().setEnabled(enabled);
        getNormalButton().setEnabled(enabled);
    }

    public DeviceModePanel(EADMEngine engine) {
        this.engine = engine;
        // The group lets at most one of the three buttons be selected at a time. Selecting one
        // deselects the others.
        ButtonGroup bg = new ButtonGroup();
        bg.add(getNormalButton());
        bg.add(getIgnoreButton());
        bg.add(getApplyAllButton());

        setLayout(new GridBagLayout());
        add(getNormalButton(), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 2));
        add(getIgnoreButton(), Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 2));
        add(getApplyAllButton(), Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, 2));
        // A click sets the engine mode, and the engine fires this event, which reselects the same
        // button. That button is already selected and the engine ignores an unchanged mode, so the
        // round trip ends here.
        this.engine.addPropertyChangeListener("deviceNameMode",
                                              PropertyChangeListenerAdapter.p(this::setDeviceNameMode));
        // Brings the fresh buttons in line with the engine's current mode. While the display mode
        // is DISABLED, no button gets selected.
        setDeviceNameMode(this.engine.getDeviceNameMode());
    }

    private void setDeviceNameMode(EADMEngine.DeviceNameMode deviceNameMode) {
        EADMEngine.DisplayMode display = engine.getDisplayMode();
        // Outside ADD and EDIT, the buttons keep whatever selection they have, even when the
        // engine mode changes.
        if(display.equals(EADMEngine.DisplayMode.ADD) || display.equals(EADMEngine.DisplayMode.EDIT)) {
            switch(deviceNameMode) {
                case ALL_DEVICES:
                    getApplyAllButton().setSelected(true);
                    break;
                case IGNORE_DEVICES:
                    getIgnoreButton().setSelected(true);
                    break;
                case NORMAL:
                    getNormalButton().setSelected(true);
                    break;
            }
        }
    }

    /**
     * Sets the mode from a step's stored device string. The ALL_DEVICES or IGNORE_DEVICES command
     * string selects that mode, and any other non-empty name means NORMAL. An empty name only
     * clears the two special buttons, leaving the normal button and the engine mode as they were.
     */
    public void setValues(EventStep step) {
        getApplyAllButton().setSelected(false);
        getIgnoreButton().setSelected(false);
        String devName = step.getDevice();
        if(!devName.isEmpty()) {
            if(devName.equals(EADMEngine.DeviceNameMode.ALL_DEVICES.getCommand())) {
                getApplyAllButton().setSelected(true);
                // This fires the engine's change event, which comes back to setDeviceNameMode and,
                // in ADD or EDIT mode, reselects the same button.
                engine.setDeviceNameMode(EADMEngine.DeviceNameMode.ALL_DEVICES);
            } else if(devName.equals(EADMEngine.DeviceNameMode.IGNORE_DEVICES.getCommand())) {
                getIgnoreButton().setSelected(true);
                engine.setDeviceNameMode(EADMEngine.DeviceNameMode.IGNORE_DEVICES);
            } else {
                getNormalButton().setSelected(true);
                engine.setDeviceNameMode(EADMEngine.DeviceNameMode.NORMAL);
            }
        }
    }
}
