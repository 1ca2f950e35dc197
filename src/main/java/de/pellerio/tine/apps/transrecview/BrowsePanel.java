/*
 * Builds a Swing panel where the user sees an event context and picks a device server, a device
 * and a property, then presses a button to add a channel. Callers push the choices in through the
 * setters for each list. Each list setter refills its combo model, fires bound property changes
 * and keeps the current selection when it is still listed, otherwise moving it to the first entry
 * or to null. Item listeners built with sel pass combo picks back into the matching selection
 * setters. The add button works only while the property list is non-empty, and presses reach
 * registered listeners as an action with command CMD_ADD.
 */
package de.pellerio.tine.apps.transrecview;

import static de.pellerio.tine.apps.common.function.ItemListenerAdapter.sel;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.transrecview.AdvancedSelector.Device;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BrowsePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private JComboBox<String> deviceServersCombo;
    private JComboBox<Device> deviceCombo;
    private JComboBox<String> propertiesCombo;

    private JLabel eventContextLabel;

    private JButton addButton;

    private Device[] availableDevices;
    private Device selectedDevice;

    private String[] availableDeviceServers;
    private String selectedDeviceServer;

    private String[] availableProperties;
    private String selectedProperty;

    /**
     * Only shown in the label and fired as a property change; there is no list of event contexts
     * to choose from.
     */
    private String selectedEventContext;

    /**
     * Copy-on-write lets listeners be added while fireActionEvent is iterating, and each dispatch
     * walks a snapshot taken when it starts.
     */
    private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Action command carried by every event that fireActionEvent sends out.
     */
    public static final String CMD_ADD = "add";

    /**
     * Create the panel.
     */
    public BrowsePanel() {
        initialize();
    }

    private void initialize() {
        setLayout(new GridBagLayout());

        // Four rows, filled top to bottom: event context, device server, device, property.
        JPanel configurationPanel = new JPanel(new GridLayout(4, 1));

        JPanel eventContextPanel = Utilities.makeBorder(getEventContextLabel(), "Event Context", false);
        JPanel deviceServerPanel = Utilities.makeBorder(getDeviceServersCombo(), "Device Server", false);
        JPanel devicePanel = Utilities.makeBorder(getDevicesCombo(), "Device", false);
        JPanel propertiesPanel = Utilities.makeBorder(getPropertiesCombo(), "Property", false);

        Utilities.addToGridPanel(configurationPanel,
                new Component[]{eventContextPanel, deviceServerPanel, devicePanel, propertiesPanel});

        JPanel buttonPanel = new JPanel(new GridBagLayout());

        buttonPanel.add(getAddButton(), 
                Utilities.gbc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2));

        add(configurationPanel, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
        add(buttonPanel, Utilities.gbc(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE));
    }

    private JComboBox<String> getPropertiesCombo() {
        if (propertiesCombo == null) {
            propertiesCombo = new JComboBox<>(new AcopComboBoxModel(String.class));
            // Sets the field when the user picks an entry; setSelectedProperty then calls
            // setSelectedItem back on this combo, and its equality guard ends that round trip.
            propertiesCombo.addItemListener(sel(this::setSelectedProperty));
            propertiesCombo.setToolTipText("Select the Property for the Channel");
        }
        return propertiesCombo;
    }

    private JLabel getEventContextLabel() {
        if (eventContextLabel == null) {
            eventContextLabel = new JLabel();
        }
        return eventContextLabel;
    }

    private JComboBox<String> getDeviceServersCombo() {
        if (deviceServersCombo == null) {
            deviceServersCombo = new JComboBox<>(new AcopComboBoxModel(String.class));
            deviceServersCombo.addItemListener(sel(this::setSelectedDeviceServer));
            deviceServersCombo.setToolTipText("Select the Device Server for the Channel");
        }
        return deviceServersCombo;
    }

    private JComboBox<Device> getDevicesCombo() {
        if (deviceCombo == null) {
            deviceCombo = new JComboBox<>(new AcopComboBoxModel(Device.class));
            deviceCombo.addItemListener(sel(this::setSelectedDevice));
            deviceCombo.setToolTipText("Select the Device Name for the Channel");
        }
        return deviceCombo;
    }

    public void setSelectedProperty(String name) {
        // Without this guard the combo-to-setter-to-combo cycle would repeat, and unchanged values
        // would fire redundant events.
        if (Objects.equals(selectedProperty, name)) {
            return;
        }

        String oldValue = selectedProperty;
        selectedProperty = name;
        // Keeps the combo in step when the value is set from code rather than by the user.
        getPropertiesCombo().setSelectedItem(selectedProperty);
        firePropertyChange("selectedProperty", oldValue, selectedProperty);
    }
    public String getSelectedProperty() {
        return selectedProperty;
    }

    public void setProperties(String[] names) {
        // Arrays.equals compares contents and treats two nulls as equal, so a new array with the
        // same entries changes nothing and fires nothing.
        if (Arrays.equals(availableProperties, names)) {
            return;
        }

        String[] oldValue = availableProperties;
        availableProperties = names;
        ((AcopComboBoxModel) getPropertiesCombo().getModel()).setElements(names);
        // Clears the selection before "properties" fires, so listeners of the list change already
        // see no selected property.
        if (names == null || names.length == 0) {
            setSelectedProperty(null);
        }
        firePropertyChange("properties", oldValue, availableProperties);
        // If the old selection survives, it is re-fired with old value null so listeners re-check
        // it against the new list. Example: list [a, b] becomes [b, c] with b selected, and
        // "selectedProperty" fires null to b. With a selected instead, a is gone and the selection
        // moves to b, the new first entry.
        if (contains(availableProperties, selectedProperty)) {
            firePropertyChange("selectedProperty", null, selectedProperty);
        } else {
            if (availableProperties != null && availableProperties.length > 0) {
                setSelectedProperty(availableProperties[0]);
            } else {
                setSelectedProperty(null);
            }
        }

        // The add button depends only on whether properties exist, since a channel needs a
        // property.
        boolean enable = availableProperties != null && availableProperties.length > 0;
        getPropertiesCombo().setEnabled(enable);
        getAddButton().setEnabled(enable);

    }
    public String[] getProperties() {
        return availableProperties;
    }

    public void setSelectedDeviceServer(String name) {
        if (Objects.equals(selectedDeviceServer, name)) {
            return;
        }

        String oldValue = selectedDeviceServer;
        selectedDeviceServer = name;
        getDeviceServersCombo().setSelectedItem(selectedDeviceServer);
        firePropertyChange("selectedDeviceServer", oldValue, selectedDeviceServer);
    }
    public String getSelectedDeviceServer() {
        return selectedDeviceServer;
    }


    /**
     * Same refill-and-reselect steps as setProperties, but the enabled state of the controls is
     * left alone.
     */
    public void setDeviceServers(String[] names) {
        if (Arrays.equals(availableDeviceServers, names)) {
            return;
        }

        String[] oldValue = availableDeviceServers;
        availableDeviceServers = names;
        ((AcopComboBoxModel) getDeviceServersCombo().getModel()).setElements(names);
        if (names == null || names.length == 0) {
            setSelectedDeviceServer(null);
        }
        firePropertyChange("deviceServers", oldValue, availableDeviceServers);
        if (contains(availableDeviceServers, selectedDeviceServer)) {
            firePropertyChange("selectedDeviceServer", null, selectedDeviceServer);
        } else {
            if (availableDeviceServers != null && availableDeviceServers.length > 0) {
                setSelectedDeviceServer(availableDeviceServers[0]);
            } else {
                setSelectedDeviceServer(null);
            }
        }
    }
    public String[] getDeviceServers() {
        return availableDeviceServers;
    }

    public void setSelectedDevice(Device name) {
        if (Objects.equals(selectedDevice, name)) {
            return;
        }

        Device oldValue = selectedDevice;
        selectedDevice = name;
        getDevicesCombo().setSelectedItem(selectedDevice);
        firePropertyChange("selectedDevice", oldValue, selectedDevice);
    }
    public Device getSelectedDevice() {
        return selectedDevice;
    }


    /**
     * Selection survival relies on Device.equals through contains, not on identity.
     */
    public void setDevices(Device[] names) {
        if (Arrays.equals(availableDevices, names)) {
            return;
        }

        Device[] oldValue = availableDevices;
        availableDevices = names;
        ((AcopComboBoxModel) getDevicesCombo().getModel()).setElements(names);
        if (names == null || names.length == 0) {
            setSelectedDevice(null);
        }
        firePropertyChange("devices", oldValue, availableDevices);
        if (contains(availableDevices, selectedDevice)) {
            firePropertyChange("selectedDevice", null, selectedDevice);
        } else {
            if (availableDevices != null && availableDevices.length > 0) {
                setSelectedDevice(availableDevices[0]);
            } else {
                setSelectedDevice(null);
            }
        }
    }
    public Device[] getDevices() {
        return availableDevices;
    }

    private JButton getAddButton() {
        if (addButton == null) {
            addButton = new JButton("Add Channel");
            // Re-issues the button's event with this panel as source and CMD_ADD as command,
            // keeping its id, timestamp and modifiers.
            addButton.addActionListener(e -> fireActionEvent(new ActionEvent(BrowsePanel.this, e.getID(), CMD_ADD, e.getWhen(), e.getModifiers())));
            // Starts disabled because there are no properties until setProperties supplies some.
            addButton.setEnabled(false);
            addButton.setToolTipText("Add the Selected Trace to the Top Chart");
        }
        return addButton;
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }
    private void fireActionEvent(ActionEvent event) {
        // Listeners run in the order they were added, on the calling thread, and an exception from
        // one stops the rest for that event.
        listeners.forEach(l -> l.actionPerformed(event));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getDeviceServersCombo().setEnabled(enabled);
        getDevicesCombo().setEnabled(enabled);

        // Enabling the panel turns on the add button and property combo only when properties
        // exist, while disabling turns everything off.
        enabled = enabled && availableProperties != null && availableProperties.length > 0;

        getAddButton().setEnabled(enabled);
        getPropertiesCombo().setEnabled(enabled);
    }

    /**
     * Returns false for a null element or a null array. Calling element.equals means null entries
     * inside the array are harmless.
     */
    private static <T> boolean contains(T[] array, T element) {
        if (element == null || array == null) {
            return false;
        } else {
            return Arrays.stream(array).anyMatch(element::equals);
        }
    }

    public void setSelectedEventContext(String eventContext) {
        if (Objects.equals(selectedEventContext, eventContext)) {
            return;
        }

        String oldValue = selectedEventContext;
        selectedEventContext = eventContext;
        // The label text simply mirrors the value; a null value passed here is given to setText
        // unchanged.
        getEventContextLabel().setText(selectedEventContext);
        firePropertyChange("selectedEventContext", oldValue, selectedEventContext);
    }

    public String getSelectedEventContext() {
        return selectedEventContext;
    }

}
