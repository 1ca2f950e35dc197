/*
 * Shows a Swing panel for picking context, server, device and property through combo boxes backed
 * by a Selector, plus fields for data size, data format and data tag. The combo listeners pass
 * user choices to the selector on the engine's executor. Selector property events copy its
 * selections and available lists back into the combo models on the event dispatch thread. Query
 * events disable the controls while a query runs; when it ends, the models are refilled, the
 * remembered device and property are restored, and loadInfo fills size, format and tags. The
 * settingFromSelector flag marks updates made by the code, and queryFinished does nothing while it
 * is set.
 */
package de.pellerio.tine.apps.eadm;

import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.displayers.selector.QueryEvent;
import de.pellerio.acop.displayers.selector.QueryListener;
import de.pellerio.acop.displayers.selector.Selector;
import de.pellerio.tine.apps.common.DecoratedCombo;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.TooltipComboBoxRenderer;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.types.NAME64DBLDBL;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

/**
 * A control is usable only while the panel is enabled and no selector query is running
 * (enabledBySelector); setEnabledInternally combines the two flags.
 */
public class SelectorPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Decorated Combo box which uses colored device and property fields
     */
    private class ColoredCombo extends DecoratedCombo {
        private static final long serialVersionUID = 1L;

        ColoredCombo(ComboBoxModel<String> model, boolean editable, boolean removeBackspace, ComboListener l) {
            super(model, editable, removeBackspace, l);
        }

        /**
         * Disabling resets the editor background to DEFAULT_COLOR, which clears the yellow "not
         * available" marking. Enabling leaves the current color as it is.
         */
        @Override
        public void setEnabled(boolean b) {
            if (!b) {
                getEditor().getEditorComponent().setBackground(DEFAULT_COLOR);
            }
            super.setEnabled(b);
        }
    }

    /**
     * True while propertyModel holds the engine's decorated-property list instead of the
     * selector's available properties; only updatePropertyModel changes it.
     */
    private boolean decorationsModelUsed = false;

    /**
     * Engine
     */
    private EADMEngine engine;

    /**
     * Selection panel
     */
    private JComboBox<String> contextCombo;
    private JComboBox<String> serverCombo;
    private JComboBox<String> deviceCombo;
    private JComboBox<String> propertyCombo;
    private JComboBox<String> dataTagCombo;
    private JTextField dataSizeField;
    private JComboBox<String> dataFormatCombo;

    /**
     * Data Models
     */
    private AcopComboBoxModel<String> contextModel;
    private AcopComboBoxModel<String> serverModel;
    private AcopComboBoxModel<String> deviceModel;
    private AcopComboBoxModel<String> propertyModel;
    private AcopComboBoxModel<String> dataTagModel;

    /**
     * Selector
     */
    private Selector selector;

    /**
     * Listeners
     */
    private PropertyChangeListener selectorPropertyListener;
    private QueryListener selectorQueryListener;

    /**
     * true while the selection is being set programmatically
     */
    private boolean settingFromSelector = false;

    /**
     * device name forced by the current device name mode
     */
    private String forcedDevice;

    /**
     * Set at the end of initializeGUI. Until then setValues only fills the display models, so the
     * first setValues call in initializeGUI never reaches the selector.
     */
    private boolean initialized = false;

    /**
     * false while a selector query is running
     */
    private boolean enabledBySelector = true;

    /**
     * Data Tag
     */
    private String dataTag;

    /**
     * Last property query info
     */
    private TPropertyQuery info;

    /**
     * Callback, called once when the panel becomes enabled.
     */
    private Consumer<Void> callback;

    /**
     * device name to be selected after the next query
     */
    private String preselectedDevice;

    /**
     * property name to be selected after the next query
     */
    private String preselectedProperty;

    /**
     * Background of the device combo editor, read once in the constructor; used to undo the yellow
     * highlight on the device and property editors.
     */
    private final Color DEFAULT_COLOR;

    /**
     * Constructor of SelectorPanel.
     *
     * @param engine EADMEngine
     */
    public SelectorPanel(EADMEngine engine) {
        this.engine = engine;
        // Must run before DEFAULT_COLOR is read and before setDeviceNameMode, which uses the
        // deviceCombo field directly and would fail if the combo did not exist yet.
        initialize();
        DEFAULT_COLOR = getDeviceCombo().getEditor().getEditorComponent().getBackground();
        // A new JPanel is enabled, so this call really changes state; the overridden setEnabled
        // then disables every inner control through setEnabledInternally.
        setEnabled(false);

        engine.addPropertyChangeListener("deviceNameMode", evt -> setDeviceNameMode(engine.getDeviceNameMode()));

        // Applies the current mode once; the listener above handles later changes the engine
        // reports.
        setDeviceNameMode(engine.getDeviceNameMode());
    }

    /**
     * External listeners get the same queryStarted and queryFinished events the panel uses to
     * disable and re-enable its controls.
     */
    public void addQueryListener(QueryListener l) {
        selector.addQueryListener(l);
    }

    /**
     * Initialize the Selector panel.
     */
    private void initialize() {
        // The data tag model is not created here; getDataTagCombo creates it lazily.
        contextModel = new AcopComboBoxModel<>(String.class);
        serverModel = new AcopComboBoxModel<>(String.class);
        deviceModel = new AcopComboBoxModel<>(String.class);
        propertyModel = new AcopComboBoxModel<>(String.class);

        selector = new de.pellerio.acop.displayers.selector.Selector();
        // The listeners are registered before the protocol is selected below, so events from the
        // query that selection starts already reach the panel.
        selector.addPropertyChangeListener(getSelectorPropertyListener());
        selector.addQueryListener(getSelectorQueryListener());
        // Exceptions raised inside the selector are unwrapped and passed to the engine's reporter.
        selector.addExceptionListener(e -> engine.reportException(e.getThrowable()));

        // ensure the query is not performed on the AWT Event Dispatch Thread
        engine.getExecutorService().execute(() -> {
            selector.setSelectedProtocol("TINE", true);
        });

        // Must come after the selector exists: the combo getters evaluate method references such
        // as selector::setSelectedContext, and these throw a NullPointerException on a null
        // selector.
        initializeGUI();
    }

    /**
     * Initialize the GUI elements of the Selector Panel
     */
    private void initializeGUI() {
        this.setLayout(new GridBagLayout());

        /**
         * Setup the data block properties
         */
        JPanel sizeAndFormatPanel = new JPanel(new GridLayout(1, 2, 2, 2));

        Utilities.addToGridPanel(sizeAndFormatPanel, new Component[] {
                Utilities.makeBorder(getSizeField(), "Data Size", false),
                Utilities.makeBorder(getFormatCombo(), "Format", false)});

        // Two rows of three cells: context, server and device on the first row; property, data tag
        // and the size/format pair on the second.
        JPanel controlPanel = new JPanel(new GridLayout(2, 3, 2, 2));

        Utilities.addToGridPanel(controlPanel, new Component[] {
                Utilities.makeBorder(getContextCombo(), "Context", false),
                Utilities.makeBorder(getServerCombo(), "Server", false),
                Utilities.makeBorder(getDeviceCombo(), "Device", false),
                Utilities.makeBorder(getPropertyCombo(), "Property", false),
                Utilities.makeBorder(getDataTagCombo(), "DataTag", false),
                sizeAndFormatPanel});

        this.add(controlPanel,
                Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));

        // Runs while initialized is still false, so this takes the display-only branch: each combo
        // shows one empty entry, the size field shows "0" and the format is taken from code 0.
        this.setValues("", "", "", "", "", 0, 0, false, null);

        initialized = true;
    }

    private JComboBox<String> getContextCombo() {
        if (contextCombo == null) {
            // The selector setter is given to the combo listener, and select() is moved onto the
            // executor, so the selector call runs off the event dispatch thread, as the protocol
            // selection in initialize does.
            contextCombo = new DecoratedCombo(contextModel, new DecoratedCombo.ComboListener<String>(selector::setSelectedContext,
                    selector::getSelectedContext) {
                @Override
                protected void select() {
                    engine.getExecutorService().execute(() -> super.select());
                }
            });
            contextCombo.setToolTipText("Targeted context");
            Utilities.setFixedSize(contextCombo, new Dimension(120, 21));
        }
        return contextCombo;
    }

    private JComboBox<String> getServerCombo() {
        if (serverCombo == null) {
            serverCombo = new DecoratedCombo(serverModel, new DecoratedCombo.ComboListener<String>(selector::setSelectedServer,
                    selector::getSelectedServer) {
                @Override
                protected void select() {
                    // Before the server changes, the shown device and property are stored so
                    // doPreselection can select them again once the new server's lists arrive. The
                    // engine's decorated properties are cleared before the new server is selected.
                    engine.getExecutorService().execute(() -> {
                        preselectedDevice = getDeviceName();
                        preselectedProperty = getProperty();
                        engine.clearDecoratedProperties();
                        super.select();
                    });
                }
            });
            serverCombo.setToolTipText("Targeted device server");
            Utilities.setFixedSize(serverCombo, new Dimension(120, 21));
        }
        return serverCombo;
    }

    private JComboBox<String> getDeviceCombo() {
        if (deviceCombo == null) {
            // The listener calls selectDevice instead of the selector setter directly, so the
            // editor can be colored by whether the device is known.
            deviceCombo = new ColoredCombo(deviceModel, true, false, new DecoratedCombo.ComboListener<String>(this::selectDevice,
                    selector::getSelectedDevice) {
                @Override
                protected void select() {
                    engine.getExecutorService().execute(() -> super.select());
                }
            });
            deviceCombo.setToolTipText("Targeted device name");
            Utilities.setFixedSize(deviceCombo, new Dimension(120, 21));
        }
        return deviceCombo;
    }

    /**
     * An explicit device choice drops any remembered device, so doPreselection shows the
     * selector's own device. The current property is kept so it can be restored once the new
     * device's property list loads.
     */
    private void selectDevice(String device) {
        preselectedDevice = null;
        preselectedProperty = getProperty();

        selector.setSelectedDevice(device);
        
        // Because contains treats a null or empty list as a match, yellow appears only when a real
        // list lacks the name and the mode is NORMAL. Example: available {"A","B"}, typed "C"
        // gives yellow; with no list yet, the default color is kept.
        if (!contains(selector.getAvailableDevices(), device)
                && engine.getDeviceNameMode() == EADMEngine.DeviceNameMode.NORMAL) {
            deviceCombo.getEditor().getEditorComponent().setBackground(Color.YELLOW);
        } else {
            deviceCombo.getEditor().getEditorComponent().setBackground(DEFAULT_COLOR);
        }
    }

    /**
     * Works like selectDevice but ignores the device name mode: a property missing from a
     * non-empty available list is always marked yellow.
     */
    private void selectProperty(String property) {
        preselectedProperty = null;
        selector.setSelectedProperty(property);

        if (contains(selector.getAvailableProperties(), property)) {
            propertyCombo.getEditor().getEditorComponent().setBackground(DEFAULT_COLOR);
        } else {
            propertyCombo.getEditor().getEditorComponent().setBackground(Color.YELLOW);
        }
    }
    
    private JComboBox<String> getPropertyCombo() {
        if (propertyCombo == null) {
            propertyCombo = new ColoredCombo(propertyModel, true, true, new DecoratedCombo.ComboListener<String>(
                    this::selectProperty, null) {

                // Switches the property list to decorated properties when the typed text has a dot
                // and is not a prefix of any available property, ignoring case. Example: available
                // {"STATUS","VALUES"}; typing "VALUES.x" switches; typing "VAL" switches back. The
                // flag check stops the decorated list from being requested again on every key.
                private void update() {
                    final String s = ((JTextField) propertyCombo.getEditor().getEditorComponent()).getText();
                    
                    if (s != null && s.indexOf('.') >= 0 && !contentExistsPartially(s,
                            selector.getAvailableProperties())) {
                        if (!decorationsModelUsed) {
                            updatePropertyModel(true, s);
                        }
                    } else if (decorationsModelUsed) {
                        updatePropertyModel(false, null);
                    }
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    update();
                }

                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    update();
                }

                // After the base class handles the closing popup, the selector's plain property
                // list is put back.
                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    super.popupMenuWillBecomeInvisible(e);

                    if (decorationsModelUsed) {
                        updatePropertyModel(false, null);
                    }
                }
            });
            Utilities.setFixedSize(propertyCombo, new Dimension(120, 21));
            propertyCombo.setToolTipText("Targeted property");
        }
        return propertyCombo;
    }

    /**
     * With decorations, the flag is set at once, even when the list arrives later by callback. If
     * the text already matches one of the engine's last decorated properties, that list is reused.
     * Otherwise the engine is asked for the part before the last dot, e.g. "VALUES.A.B" becomes
     * "VALUES.A", together with the last property info.
     */
    private void updatePropertyModel(boolean decorations, String property) {
        if (decorations) {
            decorationsModelUsed = true;
            
            if (isDecoratedProperty(property, engine.getLastDecoratedProperties())) {
                // settingFromSelector brackets each setElements call so the change is marked as
                // made by the code and not by the user.
                settingFromSelector = true;
                propertyModel.setElements(engine.getLastDecoratedProperties());
                settingFromSelector = false;
            } else {
                String s = property.substring(0, property.lastIndexOf('.'));
                engine.getDecoratedProperties(selector.getSelectedContext(),
                        selector.getSelectedServer(),
                        selector.getSelectedDevice(), s, info, properties -> {
                    // The callback's result is put into the Swing model on the event dispatch
                    // thread.
                    SwingUtilities.invokeLater(() -> {
                        settingFromSelector = true;
                        propertyModel.setElements(properties);
                        settingFromSelector = false;
                    });
                });
            }
        } else {
            // Without decorations, the model returns to the selector's available properties.
            settingFromSelector = true;
            decorationsModelUsed = false;
            propertyModel.setElements(selector.getAvailableProperties());
            settingFromSelector = false;
        }
    }

    private JTextField getSizeField() {
        if (dataSizeField == null) {
            dataSizeField = new JTextField();
            // The size field is read back with Integer.parseInt in getDataSize.
            dataSizeField.setDocument(new IntegerDocument());
            dataSizeField.setPreferredSize(new Dimension(60, 21));
            dataSizeField.setMaximumSize(new Dimension(60, 21));
            dataSizeField.setToolTipText("Data size of call");
        }
        return dataSizeField;
    }

    private JComboBox<String> getFormatCombo() {
        if (dataFormatCombo == null) {
            dataFormatCombo = new JComboBox<>(TFormat.availableFormats);
            // The combo is editable so setSelectedItem can show a format string that is not in
            // availableFormats; a non-editable JComboBox ignores such items. The editor text
            // itself is made read-only, so the user can still only pick from the list.
            dataFormatCombo.setEditable(true);
            ((JTextField) dataFormatCombo.getEditor().getEditorComponent()).setEditable(false);
            dataFormatCombo.setPreferredSize(new Dimension(60, 21));
            dataFormatCombo.setMaximumSize(new Dimension(60, 21));
            dataFormatCombo.setRenderer(new TooltipComboBoxRenderer());
            dataFormatCombo.setToolTipText("Data format of call");
        }
        return dataFormatCombo;
    }

    private JComboBox<String> getDataTagCombo() {
        if (dataTagCombo == null) {
            // The model is created here instead of in initialize; initializeGUI calls this getter
            // before its setValues call, which needs dataTagModel.
            dataTagModel = new AcopComboBoxModel<>(String.class);
            dataTagCombo = new JComboBox<>(dataTagModel);
            dataTagCombo.setEditable(true);
            dataTagCombo.setPreferredSize(new Dimension(120, 21));
            dataTagCombo.setMaximumSize(new Dimension(120, 21));
            dataTagCombo.setRenderer(new TooltipComboBoxRenderer());
            dataTagCombo.setToolTipText("Data Tag (STRUCT only)");
        }
        return dataTagCombo;
    }

    private void setDeviceNameMode(EADMEngine.DeviceNameMode mode) {
        // NORMAL follows only the panel's own enabled flag. The other two modes always disable the
        // device combo, because the device comes from the mode.
        switch (mode) {
        case NORMAL:
            deviceCombo.setEnabled(this.isEnabled());
            break;
        case ALL_DEVICES:
            deviceCombo.setEnabled(false);
            break;
        case IGNORE_DEVICES:
            deviceCombo.setEnabled(false);
            break;
        default:
        }

        // The forced device is stored for every mode; doPreselection shows it when the mode is not
        // NORMAL.
        this.forcedDevice = mode.getCommand();
        EADMEngine.DisplayMode dm = engine.getDisplayMode();

        // The forced name is shown at once only when it is non-empty and the engine is in ADD or
        // EDIT display mode.
        if (!forcedDevice.isEmpty() && (dm.equals(EADMEngine.DisplayMode.ADD) || dm.equals(EADMEngine.DisplayMode.EDIT))) {
            this.deviceCombo.setSelectedItem(forcedDevice);
        }
    }

    /**
     * Getters ...
     */
    public String getContext() {
        // These getters turn a missing selection into "", except getDataTag, which may return
        // null.
        String s = (String) getContextCombo().getSelectedItem();
        return s == null ? "" : s;
    }

    public String getServer() {
        String s = (String) getServerCombo().getSelectedItem();
        return s == null ? "" : s;
    }

    public String getDeviceName() {
        String s = (String) getDeviceCombo().getSelectedItem();
        return s == null ? "" : s;
    }

    public String getProperty() {
        String s = (String) getPropertyCombo().getSelectedItem();
        return s == null ? "" : s;
    }

    public int getDataSize() {
        String s = getSizeField().getText();
        // An empty size field counts as 0.
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    public int getDataFormat() {
        String s = (String) getFormatCombo().getSelectedItem();
        return TFormat.makeStdFormatCode(s);
    }

    public String getDataTag() {
        return (String) getDataTagCombo().getSelectedItem();
    }

    /**
     * Compute read access mode
     */
    public int readAccessMode() {
        // Sets bit 1 only when the size is positive and the format code is not 0. Example: size 10
        // with a non-zero format code gives 1; size 0 gives 0.
        int accessMode = 0;
        if (getDataSize() > 0 && getDataFormat() != 0) {
            accessMode |= 1;
        }
        return accessMode;
    }

    /**
     * Sets the properties of the Selector based on the passed values. Callback will be called when the panel is ready after setting
     * non-null values. This method can be called from the Event Dispatch thread since it will do executing the code outside of the
     * Event Dispatch thread if required.
     */
    public void setValues(String sContext, String sServer, String sName, String sProperty, String dataTag, int dataSize,
            int dataFormat, Consumer<Void> cb) {
        // Uses the selector path (silently = false), which also asks for property info.
        setValues(sContext, sServer, sName, sProperty, dataTag, dataSize, dataFormat, false, cb);
    }

    /**
     * Sets the properties of the Selector based on the passed values. Callback will be called when the panel is ready after setting
     * non-null values. The method can be called from the Event Dispatch thread if desired. If silently is true, the selector
     * will only be set in the GUI and not in the selector object values.
     */
    public void setValues(String sContext, String sServer, String sName, String sProperty, String dataTag, int dataSize,
            int dataFormat, boolean silently, Consumer<Void> cb) {
        // Stored under the lock that setEnabledInternally uses when it runs and clears the
        // callback, so the callback is not replaced while it is being consumed.
        synchronized (this) {
            callback = cb;
        }
        /**
         * reset the preselection
         */
        preselectedDevice = null;
        preselectedProperty = null;

        String context = sContext == null ? "" : sContext;
        String server = sServer == null ? "" : sServer;
        String name = sName == null ? "" : sName;
        String property = sProperty == null ? "" : sProperty;

        // Kept for loadInfo, which selects this tag after filling the tag list.
        this.dataTag = dataTag;

        /**
         * fill models
         */
        if (initialized && !silently) {
            engine.getExecutorService().execute(() -> {
                // While this flag is set, queryFinished returns at once, so the context, server,
                // device and property steps below do not each start a model refresh.
                settingFromSelector = true;

                // An empty context means the first available context, or null if none is known.
                // Example: available {"TEST","PROD"} with context "" selects "TEST".
                if (context.isEmpty()) {
                    final String[] availableContexts = selector.getAvailableContexts();
                    
                    if (availableContexts != null && availableContexts.length > 0) {
                        selector.setSelectedContext(availableContexts[0]);
                    } else {
                        selector.setSelectedContext(null);
                    }
                } else {
                    selector.setSelectedContext(context);
                }

                if (server.isEmpty()) {
                    final String[] availableServers = selector.getAvailableServers();
                    
                    if (availableServers != null && availableServers.length > 0) {
                        selector.setSelectedServer(availableServers[0]);
                    } else {
                        selector.setSelectedServer(null);
                    }
                } else {
                    selector.setSelectedServer(server);
                }

                if (name.isEmpty()) {
                    final String[] availableDevices = selector.getAvailableDevices();
                    
                    if (availableDevices != null && availableDevices.length > 0) {
                        selector.setSelectedDevice(availableDevices[0]);
                    } else {
                        selector.setSelectedDevice(null);
                    }
                } else {
                    selector.setSelectedDevice(name);
                }

                if (property.isEmpty()) {
                    final String[] availableProperties = selector.getAvailableProperties();
                    
                    if (availableProperties != null && availableProperties.length > 0) {
                        selector.setSelectedProperty(availableProperties[0]);
                    } else {
                        selector.setSelectedProperty(null);
                    }
                } else {
                    selector.setSelectedProperty(property);
                }

                // The device is selected a second time with the flag cleared, so queryFinished no
                // longer ignores events from this call.
                settingFromSelector = false;

                if (name.isEmpty()) {
                    final String[] availableDevices = selector.getAvailableDevices();
                    
                    if (availableDevices != null && availableDevices.length > 0) {
                        selector.setSelectedDevice(availableDevices[0]);
                    } else {
                        selector.setSelectedDevice(null);
                    }
                } else {
                    selector.setSelectedDevice(name);
                }

                // Runs on the executor thread, as loadInfo requires.
                loadInfo();
            });
        } else {
            // models not filled yet: only set the values which are displayed
            settingFromSelector = true;
            contextModel.setElements(new String[] { context });
            contextModel.setSelectedItem(context);
            serverModel.setElements(new String[] { server });
            serverModel.setSelectedItem(server);
            deviceModel.setElements(new String[] { name });
            deviceModel.setSelectedItem(name);
            propertyModel.setElements(new String[] { property });
            propertyModel.setSelectedItem(property);
            
            if (dataTag != null) {
                dataTagModel.setElements(new String[] { dataTag });
                dataTagModel.setSelectedItem(dataTag);
            } else {
                dataTagModel.setElements(null);
                dataTagModel.setSelectedItem(null);
            }
            
            getFormatCombo().setSelectedItem(TFormat.toString((short) dataFormat));
            getSizeField().setText(Integer.toString(dataSize));
            settingFromSelector = false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Returning on no change keeps setEnabledInternally, and with it the one-shot callback,
        // from running again for a repeated call.
        if (isEnabled() == enabled) {
            return;
        }
        super.setEnabled(enabled);
        setEnabledInternally();
    }
    
    private void setEnabledInternally() {
        // Example: panel enabled but a query running (enabledBySelector false) gives false, and
        // all controls are disabled.
        final boolean enabled = this.isEnabled() && this.enabledBySelector;
        getContextCombo().setEnabled(enabled);
        getServerCombo().setEnabled(enabled);

        if (engine.getDeviceNameMode().equals(EADMEngine.DeviceNameMode.NORMAL)) {
            getDeviceCombo().setEnabled(enabled);
        } else {
            getDeviceCombo().setEnabled(false);
        }

        getPropertyCombo().setEnabled(enabled);
        getSizeField().setEnabled(enabled);
        getFormatCombo().setEnabled(enabled);
        getDataTagCombo().setEnabled(enabled);

        // The callback runs at most once, on the first effective enable after it was set. A
        // setValues callback given during a query waits until queryFinished re-enables the
        // controls.
        synchronized (this) {
            if (enabled && callback != null) {
                callback.accept(null);
                callback = null;
            }
        }
    }

    private PropertyChangeListener getSelectorPropertyListener() {
        if (selectorPropertyListener == null) {
            selectorPropertyListener = evt -> {
                /**
                 * ignoring possible events from the selector while it is being set to null
                 */
                if (selector == null) {
                    return;
                }

                // Events are dropped while the property combo is disabled, that is while the panel
                // is off or a query is running; fillAndSelectValue refills the models after the
                // query.
                if (!getPropertyCombo().isEnabled()) {
                    return;
                }

                final String name = evt.getPropertyName();

                /**
                 * Set the new model elements on the EDT. When called from another thread, this blocks until the models
                 * have been updated.
                 */
                Runnable r = () -> {
                    // A selection event moves the model's selection and selects the editor text,
                    // so typing replaces it; an "available..." event replaces the whole list.
                    if ("selectedContext".equals(name)) {
                        contextModel.setSelectedItem(selector.getSelectedContext());
                        ((JTextField) getContextCombo().getEditor().getEditorComponent()).selectAll();
                    } else if ("selectedServer".equals(name)) {
                        serverModel.setSelectedItem(selector.getSelectedServer());
                        ((JTextField) getServerCombo().getEditor().getEditorComponent()).selectAll();
                    } else if ("selectedDevice".equals(name)) {
                        deviceModel.setSelectedItem(selector.getSelectedDevice());
                        ((JTextField) getDeviceCombo().getEditor().getEditorComponent()).selectAll();
                    } else if ("selectedProperty".equals(name)) {
                        propertyModel.setSelectedItem(selector.getSelectedProperty());
                        ((JTextField) getPropertyCombo().getEditor().getEditorComponent()).selectAll();
                    } else if ("availableContexts".equals(name)) {
                        contextModel.setElements(selector.getAvailableContexts());
                    } else if ("availableServers".equals(name)) {
                        serverModel.setElements(selector.getAvailableServers());
                    } else if ("availableDevices".equals(name)) {
                        deviceModel.setElements(selector.getAvailableDevices());
                    } else if ("availableProperties".equals(name)) {
                        propertyModel.setElements(selector.getAvailableProperties());
                    }
                };

                // Off the event dispatch thread the caller blocks until the models are updated;
                // errors from invokeAndWait go to the engine.
                if (SwingUtilities.isEventDispatchThread()) {
                    r.run();
                } else {
                    try {
                        SwingUtilities.invokeAndWait(r);
                    } catch (Exception e) {
                        engine.reportException(e);
                    }
                }
            };
        }

        return selectorPropertyListener;
    }

    /**
     * Fills the selector models and sets the selection. When not called on the Event Dispatch Thread, this blocks until the
     * models have been updated and then loads the property info.
     */
    private void fillAndSelectValue() {
        // Set for the whole refresh so queries started meanwhile are treated as made by the code.
        // On the event dispatch thread, loadInfo is handed to the executor and may still run after
        // the flag is cleared.
        settingFromSelector = true;
        
        if (SwingUtilities.isEventDispatchThread()) {
            // this requires running on the EDT
            doPreselection();

            engine.getExecutorService().execute(() -> loadInfo());
        } else {
            try {
                // this requires running on the EDT
                SwingUtilities.invokeAndWait(() -> doPreselection());
            } catch (Exception e) {
                engine.reportException(e);
            }

            // this cannot be called from the EDT
            loadInfo();
        }

        settingFromSelector = false;
    }

    private void doPreselection() {
        /**
         * ensure that preselected values persist if possible
         */
        contextModel.setElements(selector.getAvailableContexts());
        // Context and server always follow the selector; only the device and property consider the
        // remembered names.
        contextModel.setSelectedItem(selector.getSelectedContext());

        serverModel.setElements(selector.getAvailableServers());
        serverModel.setSelectedItem(selector.getSelectedServer());

        deviceModel.setElements(selector.getAvailableDevices());

        // A remembered device found in the new list is selected in its default color. In NORMAL
        // mode, a remembered device missing from the list is still shown but yellow; with none
        // remembered, the selector's device is shown. Other modes show the forced device. Example:
        // "D1" remembered, new list {"D2"}, NORMAL mode: "D1" shown yellow.
        if (SelectorPanel.contains(selector.getAvailableDevices(), preselectedDevice)) {
            getDeviceCombo().getEditor().getEditorComponent().setBackground(DEFAULT_COLOR);
            deviceModel.setSelectedItem(preselectedDevice);
        } else if (engine.getDeviceNameMode().equals(EADMEngine.DeviceNameMode.NORMAL)) {
            if (preselectedDevice == null) {
                deviceModel.setSelectedItem(selector.getSelectedDevice());
                getDeviceCombo().getEditor().getEditorComponent().setBackground(DEFAULT_COLOR);
            } else {
                deviceModel.setSelectedItem(preselectedDevice);
                getDeviceCombo().getEditor().getEditorComponent().setBackground(Color.YELLOW);
            }
        } else {
            getDeviceCombo().getEditor().getEditorComponent().setBackground(DEFAULT_COLOR);
            deviceModel.setSelectedItem(forcedDevice);
        }

        // The remembered property is shown even if the new list lacks it, and then it is marked
        // yellow.
        propertyModel.setElements(selector.getAvailableProperties());

        if (preselectedProperty == null) {
            getPropertyCombo().getEditor().getEditorComponent().setBackground(DEFAULT_COLOR);
            propertyModel.setSelectedItem(selector.getSelectedProperty());
        } else {
            propertyModel.setSelectedItem(preselectedProperty);
            
            if (SelectorPanel.contains(selector.getAvailableProperties(), preselectedProperty)) {
                getPropertyCombo().getEditor().getEditorComponent().setBackground(DEFAULT_COLOR);
            } else {
                getPropertyCombo().getEditor().getEditorComponent().setBackground(Color.YELLOW);
            }
        }

        // Focus goes to the property combo after each refresh.
        getPropertyCombo().requestFocus();
    }

    /**
     * A null name never matches. A null or empty list counts as a match, since the names are not
     * known yet. Otherwise the test is exact and case-sensitive: {"A"} contains "A" but not "a".
     */
    private static boolean contains(String[] array, String string) {
        if (string != null) {
            if (array == null || array.length == 0) {
                return true;
            }
        } else {
            return false;
        }

        return Arrays.asList(array).contains(string);
    }

    /**
     * Finds and sets the data size and the data format from the selector panel information.
     * 
     * This method cannot be called from the EDT !
     */
    private void loadInfo() {
        try {
            final String selectedContext = selector.getSelectedContext();
            final String selectedServer = selector.getSelectedServer();
            final String selectedDevice = selector.getSelectedDevice();
            final String selectedProperty = selector.getSelectedProperty();

            // Nothing is queried unless all four selections are non-blank; the finally block still
            // sets the state back to NORMAL on this early return.
            if (selectedContext == null || selectedServer == null || selectedDevice == null || selectedProperty == null
                    || selectedContext.trim().isEmpty() || selectedServer.trim().isEmpty()
                    || selectedDevice.trim().isEmpty() || selectedProperty.trim().isEmpty()) {
                return;
            }

            engine.getStateMachine().setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading Property Info");

            TPropertyQuery[] info = null;

            info = TQuery.getPropertyInformation(selectedContext, selectedServer, selectedDevice, selectedProperty);

            // Stock properties get a second lookup when the server returns no info.
            if (info == null && TQuery.isStockProperty(selectedProperty)) {
                // fall back to the stock property information
                info = TQuery.getStockPropertyInformation(selectedContext, selectedServer, selectedDevice, selectedProperty);
            }

            // The first entry supplies format and size; every entry contributes its tag to the tag
            // list. These are applied, and the first entry saved as this.info, on the event
            // dispatch thread.
            if (info != null) {
                final TPropertyQuery iinfo[] = info;
                SwingUtilities.invokeLater(() -> {
                    getFormatCombo().setSelectedItem(TFormat.toString((short) iinfo[0].prpFormat));
                    getSizeField().setText(Integer.toString(iinfo[0].prpSize));
                    dataTagModel.setElements(getDataTags(iinfo));
                    dataTagModel.setSelectedItem(dataTag);
                    this.info = iinfo[0];
                });
            } else if (isDecoratedStructProperty(selectedProperty) && this.info != null) {
                // With no info for "NAME.field" under the last structure property NAME, size and
                // format come from that structure's registered fields.
                NAME64DBLDBL[] vals = TStructRegistry.getStructureRegistration(this.info.prpTag);
                // Example: prpName "VALUES" with selection "VALUES.temp" gives extension "temp";
                // the registration entry named "temp" then gives d1val as the format code and
                // d2val as the size.
                final String extension = selectedProperty.substring(this.info.prpName.length() + 1);

                if (vals != null) {
                    SwingUtilities.invokeLater(() -> {
                        Arrays.stream(vals).filter(d -> d.name.equals(extension)).findFirst().ifPresent(d -> {
                            getFormatCombo().setSelectedItem(TFormat.toString((short) d.d1val));
                            getSizeField().setText(Integer.toString((int) d.d2val));
                        });
                    });
                }
            }
        } catch (RuntimeException e) {
            // property info is optional; failures are ignored
        } finally {
            // Runs on every exit, including the early return and swallowed runtime errors, so the
            // waiting state set above never stays.
            engine.getStateMachine().setState(State.ApplicationState.NORMAL, "");
        }
    }
    
    /**
     * Uses only the last stored property info. The test is a case-sensitive prefix of that
     * property's name plus a dot: "VALUES.temp" matches prpName "VALUES", "VALUESX" does not.
     */
    private boolean isDecoratedStructProperty(String property) {
        // format code 7: structure
        if (info != null && info.prpFormat == 7 && property.startsWith(info.prpName + ".")) {
            return true;
        }
        
        return false;
    }

    /**
     * One tag per query entry, in the same order as the entries.
     */
    private static String[] getDataTags(TPropertyQuery[] tpq) {
        return Arrays.stream(tpq).map(t -> t.prpTag).toArray(String[]::new);
    }

    private QueryListener getSelectorQueryListener() {
        if (selectorQueryListener == null) {
            selectorQueryListener = new QueryListener() {
                @Override
                public void queryFinished(QueryEvent e) {
                    /**
                     * ignore possible events from the selector if it is being set to null
                     */
                    if (selector == null) {
                        return;
                    }

                    // Locking on the selector keeps the start and finish handlers from
                    // interleaving their updates to enabledBySelector.
                    synchronized (selector) {
                        // Queries started by setValues or fillAndSelectValue while the flag is set
                        // are ignored here, so the refresh does not start itself again.
                        if (settingFromSelector) {
                            return;
                        } else {
                            fillAndSelectValue();
                            // Controls are re-enabled only when the selector reports no other
                            // query pending; otherwise they stay disabled until a later finish.
                            if (!selector.isBusy()) {
                                enabledBySelector = true;
                                SwingUtilities.invokeLater(() -> setEnabledInternally());
                            }
                        }
                    }
                }

                @Override
                public void queryStarted(QueryEvent e) {
                    /**
                     * ignore possible events from the selector if it is being set to null
                     */
                    if (selector == null) {
                        return;
                    }

                    synchronized (selector) {
                        // Controls are disabled through the event dispatch thread as soon as any
                        // query starts, which also makes the property listener drop events until
                        // the refresh.
                        enabledBySelector = false;
                        SwingUtilities.invokeLater(() -> setEnabledInternally());
                    }
                }
            };
        }

        return selectorQueryListener;
    }

    /**
     * Returns true if any entry of the content array starts with the searchItem (ignoring case)
     * 
     * @param searchItem
     *            search item to be searched (can be empty or null)
     * @param content
     *            array to be searched (can be empty or null)
     * 
     * @return whether an entry of content starts with searchItem
     */
    static boolean contentExistsPartially(String searchItem, String content[]) {
        // A null search item matches nothing. An empty search item matches any non-empty list,
        // since every string starts with "".
        if (searchItem == null) {
            return false;
        }

        if (content == null || content.length == 0) {
            return false;
        }

        // Locale.UK keeps the upper-casing independent of the default locale, so the comparison
        // does not change with the platform's language.
        final String upperSearch = searchItem.toUpperCase(Locale.UK);

        // Example: "val" with {"VALUES"} gives true; "VALUES.X" with {"VALUES"} gives false, which
        // is what makes update() switch to decorated properties.
        return Arrays.stream(content).anyMatch(p -> p.toUpperCase(Locale.UK).startsWith(upperSearch));
    }
    
    /**
     * Determines whether the property contains a dot and starts with one of the decorated properties (ignoring case).
     * 
     * @param property property name to be checked
     * @param decoratedProperties list of decorated properties 
     * 
     * @return whether property name is a decorated property
     */
    static boolean isDecoratedProperty(String property, String[] decoratedProperties) {
        // Text without a dot is never decorated, whatever the list contains.
        int idx = property.indexOf('.');
        
        if (idx < 0) {
            return false;
        }

        if (decoratedProperties == null) {
            return false;
        }
        
        final String upperProperty = property.toUpperCase(Locale.UK);

        // The test is whether the property starts with an entry, not the reverse. Example:
        // "VALUES.A.B" with {"values.a"} gives true; "VALUES" with {"VALUES.A"} is false at the
        // dot check already.
        return Arrays.stream(decoratedProperties).anyMatch(p -> upperProperty.startsWith(p.toUpperCase(Locale.UK)));
    }
}
