/*
 * Shows and edits one EventStep through four sub-panels: device mode, selector, misc and data
 * operations. The engine drives it. A "displayMode" change switches the sub-panels on or off, and
 * in ADD mode builds a new step seeded from the current one. A "selectedEventStep" change loads
 * that step into every sub-panel through selectStep. setEventStepFromFields does the reverse and
 * writes the field values back into the selected step. The getters create the sub-panels lazily,
 * so engine must be assigned before the first getter runs.
 */
package de.pellerio.tine.apps.eadm;

import de.pellerio.acop.displayers.selector.QueryEvent;
import de.pellerio.acop.displayers.selector.QueryListener;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TFormat;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class EventStepDetailsPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Supplies the display mode, the selected context and the selected trigger, and is handed to
     * every sub-panel except MiscPanel when it is created.
     */
    private EADMEngine engine;

    private SelectorPanel selectorPanel;

    private DataOperationsPanel dataOperationsPanel;

    private MiscPanel miscPanel;

    private DeviceModePanel deviceModePanel;

    /**
     * The step being shown and the target of setEventStepFromFields. It is null until selectStep,
     * ADD mode or getCurrentEventStep sets it.
     */
    private EventStep selectedStep;

    /**
     * Each getter builds its sub-panel once and returns that same instance afterwards, so all the
     * calls below act on the panels that initializeGUI added.
     */
    private MiscPanel getMiscPanel()
    {
        if (miscPanel == null)
        {
            miscPanel = new MiscPanel();
        }
        return miscPanel;
    }

    private DeviceModePanel getDeviceModePanel()
    {
        if (deviceModePanel == null)
        {
            deviceModePanel = new DeviceModePanel(engine);
        }
        return deviceModePanel;
    }

    private SelectorPanel getSelectorPanel()
    {
        if (selectorPanel == null)
        {
            selectorPanel = new SelectorPanel(engine);
            // When the selector finishes a query, the misc panel takes the selector's property and
            // server. For a selected step, each value is copied only if the step's archive value
            // equals its own value. For example, an archive property equal to the property is
            // updated, but a null or different one keeps what the user set.
            selectorPanel.addQueryListener(new QueryListener()
            {
                @Override
                public void queryStarted(QueryEvent e)
                {

                }

                @Override
                public void queryFinished(QueryEvent e)
                {
                    if (selectedStep != null)
                    {
                        String archiveProperty = selectedStep.getArchiveProperty();
                        String property = selectedStep.getProperty();
                        String archiveServer = selectedStep.getArchiveServer();
                        String server = selectedStep.getServer();
                        if (archiveProperty != null && archiveProperty.equals(property))
                        {
                            getMiscPanel().setProperty(selectorPanel.getProperty());
                        }
                        if (archiveServer != null && archiveServer.equals(server))
                        {
                            getMiscPanel().setServer(selectorPanel.getServer());
                        }
                    }
                    else
                    {
                        getMiscPanel().setProperty(selectorPanel.getProperty());
                        getMiscPanel().setServer(selectorPanel.getServer());
                    }

                }
            });
        }
        return selectorPanel;
    }

    private DataOperationsPanel getDataOperationsPanel()
    {
        if (dataOperationsPanel == null)
        {
            dataOperationsPanel = new DataOperationsPanel(engine);
            // Keeps the layout from shrinking the data operations panel below 700 by 250 pixels.
            dataOperationsPanel.setMinimumSize(new Dimension(700, 250));
        }
        return dataOperationsPanel;
    }

    private void initializeGUI()
    {
        setBorder(BorderFactory.createTitledBorder("Action Items"));
        setLayout(new GridBagLayout());

        add(getDeviceModePanel(), Utilities.gbc(0, 0, 1, 1, 0.66, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE));
        add(getSelectorPanel(), Utilities.gbc(0, 1, 1, 1, 0.66, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        add(getMiscPanel(), Utilities.gbc(0, 2, 1, 1, 0.66, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        add(getDataOperationsPanel(), Utilities.gbc(1, 0, 1, 3, 0.2, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
    }

    /**
     * Combines the access-mode bits from three panels with OR, so a bit set by any panel appears
     * in the result. For example, 0x400 from one panel and 0x1 from another give 0x401.
     */
    private int readAccessMode()
    {
        int accessMode = 0;

        accessMode |= getDataOperationsPanel().readAccessMode();
        accessMode |= getMiscPanel().readAccessMode();
        accessMode |= getSelectorPanel().readAccessMode();

        return accessMode;
    }

    // Constructors

    public EventStepDetailsPanel(EADMEngine engine)
    {
        // engine is assigned first because initializeGUI calls the lazy getters, and most of them
        // pass engine to their sub-panel.
        this.engine = engine;
        initializeGUI();
        // Listeners are added after initializeGUI so that the sub-panels exist when events arrive.
        // A step arriving from the engine is loaded silently and with no callback.
        this.engine.addPropertyChangeListener("displayMode", PropertyChangeListenerAdapter.p(this::setDisplayMode));
        this.engine.addPropertyChangeListener("selectedEventStep",
                PropertyChangeListenerAdapter.p(e -> selectStep((EventStep) e, true, null)));
        // Applies the engine's current mode once, because the listener only reacts to later
        // changes.
        setDisplayMode(engine.getDisplayMode());
    }

    // Methods

    public void selectStep(EventStep step, boolean silently, Consumer<Void> cb)
    {
        // A null step is ignored, so the previous selection and the field values stay as they
        // were.
        if (step == null)
        {
            return;
        }
        selectedStep = step;

        // Only the selector receives silently and cb. The other three panels are filled directly
        // after the selector call returns.
        getSelectorPanel().setValues(selectedStep.getContext(), selectedStep.getServer(), selectedStep.getDevice(),
                                     selectedStep.getProperty(), selectedStep.getDataTag(), selectedStep.getDataSize(),
                                     selectedStep.getDataFormat(), silently, cb);
        getDataOperationsPanel().setValuesFromEventStep(selectedStep);
        getMiscPanel().setValues(selectedStep);
        getDeviceModePanel().setValues(selectedStep);
    }

    public void setEventStepFromFields()
    {

        // Callers must have a step selected, because the writes below go to selectedStep. The
        // check runs before any write, so a thrown IllegalStateException leaves the step
        // unchanged.
        int accessMode = readAccessMode();
        int dataSize = getSelectorPanel().getDataSize();
        // Narrowed to short because TFormat.isString and setDataFormat are given this short value.
        short format = (short) getSelectorPanel().getDataFormat();

        // Access mode flag 0x400 requires a string format with at least one element
        if ((accessMode & 0x400) != 0)
        {
            // Example: with bit 0x400 set, a size of 0 throws, and a size of 1 with a string
            // format passes. With the bit clear, any size and format are accepted.
            if (dataSize < 1 || !TFormat.isString(format))
            {
                throw new IllegalStateException();
            }
        }

        selectedStep.setProperty(getSelectorPanel().getProperty());
        selectedStep.setServer(getSelectorPanel().getServer());
        selectedStep.setContext(getSelectorPanel().getContext());
        selectedStep.setDataFormat(format);
        selectedStep.setDataSize(dataSize);
        selectedStep.setDevice(getSelectorPanel().getDeviceName());

        // DataOperationsPanel ops
        selectedStep.setShift(getDataOperationsPanel().readOffset());
        selectedStep.setScale(getDataOperationsPanel().readScale());
        selectedStep.setMonitoringTime(getDataOperationsPanel().readMonitoringDuration());
        selectedStep.setMonitoringRate(getDataOperationsPanel().readMonitoringInterval());
        selectedStep.setMonitoringMode(getDataOperationsPanel().readMonitoringMode());
        selectedStep.setValue(getDataOperationsPanel().readValue());
        selectedStep.setTimeout(getDataOperationsPanel().readTimeout());
        selectedStep.setWait(getDataOperationsPanel().readWait());
        selectedStep.setAccessMode(accessMode);
        selectedStep.setInputDataFormat(getDataOperationsPanel().readInputFormat());
        selectedStep.setInputDataTag(getDataOperationsPanel().readInputDataTag());

        selectedStep.setDataTag(getSelectorPanel().getDataTag());
        selectedStep.setInputFile(getDataOperationsPanel().readInputFile());

        // ... read from misc panel
        selectedStep.setArchiveProperty(getMiscPanel().readArchiveProperty());
        selectedStep.setArchiveServer(getMiscPanel().readArchiveServer());
    }

    private void setDisplayMode(EADMEngine.DisplayMode mode)
    {
        // DISABLED always turns the sub-panels off. EDIT and ADD follow this panel's own enabled
        // state. Any other mode turns them off.
        switch (mode)
        {
        case DISABLED:
            getMiscPanel().setEnabled(false);
            getSelectorPanel().setEnabled(false);
            getDataOperationsPanel().setEnabled(false);
            getDeviceModePanel().setEnabled(false);
            break;
        case EDIT:
            // General
            getSelectorPanel().setEnabled(isEnabled());
            getMiscPanel().setEnabled(isEnabled());

            // Panel Specific
            getDataOperationsPanel().setEnabled(isEnabled());
            getDeviceModePanel().setEnabled(isEnabled());
            if (selectedStep != null)
            {
                // Reloads the selector through the overload without the silently flag. With no
                // step, it shows the engine's selected context, empty names, size 0 and format 0.
                getSelectorPanel().setValues(selectedStep.getContext(), selectedStep.getServer(), selectedStep.getDevice(),
                                             selectedStep.getProperty(), selectedStep.getDataTag(), selectedStep.getDataSize(),
                                             selectedStep.getDataFormat(), null);
            }
            else
            {
                getSelectorPanel().setValues(engine.getSelectedContext(), null, null, null, null, 0, 0, null);
            }
            break;
        case ADD:
            // Create a new selected step
            String oldContext = selectedStep != null ? selectedStep.getContext() : engine.getSelectedContext();
            String oldServer = selectedStep != null ? selectedStep.getServer() : null;
            String oldDevice = selectedStep != null ? selectedStep.getDevice() : null;
            String oldProperty = selectedStep != null ? selectedStep.getProperty() : null;
            int dataSize = selectedStep != null ? selectedStep.getDataSize() : 1;
            int dataFormat = selectedStep != null ? selectedStep.getDataFormat() : 0;
            EventStep newSelectedStep = new EventStep(engine.getSelectedTrigger());
            newSelectedStep.setContext(oldContext);
            newSelectedStep.setServer(oldServer);
            newSelectedStep.setDevice(oldDevice);
            newSelectedStep.setProperty(oldProperty);
            newSelectedStep.setDataSize(dataSize);
            newSelectedStep.setDataFormat(dataFormat);

            // The archive values start equal to server and property, so the queryFinished listener
            // keeps them in step with the selector.
            newSelectedStep.setArchiveServer(oldServer);
            newSelectedStep.setArchiveProperty(oldProperty);

            newSelectedStep.setDataTag("");
            // selectedStep is replaced before selectStep, so queryFinished compares against the
            // new step and not the old one.
            selectedStep = newSelectedStep;

            // After the selector is done, its server and property become the new step's archive
            // values. The misc and device mode panels are then reloaded so that they show the
            // updated step.
            selectStep(selectedStep, false, ignored ->
                       {
                           String server = getSelectorPanel().getServer();
                           String property = getSelectorPanel().getProperty();
                           newSelectedStep.setArchiveProperty(property);
                           newSelectedStep.setArchiveServer(server);
                           getMiscPanel().setValues(newSelectedStep);
                           getDeviceModePanel().setValues(newSelectedStep);
                       });
            // Match the fields to the panel's enabled state
            getSelectorPanel().setEnabled(isEnabled());
            getMiscPanel().setEnabled(isEnabled());
            getDeviceModePanel().setEnabled(isEnabled());
            getDataOperationsPanel().setEnabled(isEnabled());
            break;
        default:
            // General
            getSelectorPanel().setEnabled(false);
            getMiscPanel().setEnabled(false);

            // Panel Specific
            getDataOperationsPanel().setEnabled(false);
            getDeviceModePanel().setEnabled(false);
            break;
        }

    }

    public EventStep getCurrentEventStep()
    {
        // Creates a step on the engine's selected trigger when none exists and keeps it. Later
        // calls and setEventStepFromFields then work on the same object.
        if (selectedStep == null)
        {
            selectedStep = new EventStep(engine.getSelectedTrigger());
        }

        return selectedStep;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // This panel takes the requested state, but the sub-panels are enabled only when the
        // engine is also not DISABLED. For example, setEnabled(true) in DISABLED mode leaves them
        // all off.
        super.setEnabled(enabled);
        enabled = enabled && engine.getDisplayMode() != EADMEngine.DisplayMode.DISABLED;
        getDeviceModePanel().setEnabled(enabled);
        getDataOperationsPanel().setEnabled(enabled);
        getMiscPanel().setEnabled(enabled);
        getSelectorPanel().setEnabled(enabled);
    }
}
