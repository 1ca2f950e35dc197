package de.pellerio.tine.apps;
import de.pellerio.tine.apps.archview.ArchiverChannel;
import de.pellerio.tine.apps.archview.ArchiverEngine;
import de.pellerio.tine.apps.archview.CentralHistorySelector;
import de.pellerio.tine.apps.archview.ChartScalePanel;
import de.pellerio.tine.apps.archview.HistoryPropertyInfo;
import de.pellerio.tine.apps.archview.MachineData;
import de.pellerio.tine.apps.archview.Property;
import de.pellerio.tine.apps.archview.TArchiverSelector;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ArchiveViewer extends AbstractFrame<ArchiverEngine> {

    private CentralHistorySelector<Property> subsystemSelector;

    private ChartScalePanel chartScalePanel;

    private PropertyChangeListener selectedChannelListener;
    private PropertyChangeListener allChannelListener;

    private void handleAddedChannels(ArchiverChannel[] ch) {
        for (ArchiverChannel c : ch) {
            getTrendChart().addChannel(c);
            // Data is scaled whenever the chart is not in absolute view, so new channels match the
            // current view mode.
            c.setScaledData(!getChartOptionsPanel().isAbsoluteView());
            getTracesTablePanel().addChannel(c);
            // The same shared listener instance is added to every channel.
            c.addPropertyChangeListener(getAllListener());

            double max = c.getMax();
            double min = c.getMin();

            // channels spanning more than four decades are switched to log scale
            if (min > 0 && max > 0 && (max / min > 1e4) && !c.isLogCritical()) {
                // Both bounds must be positive because a log axis cannot show zero or negative
                // values. For example, min 0.01 and max 1000 give a ratio of 1e5, so the channel
                // switches. Channels for which isLogCritical() is true keep their style.
                c.setStyle(LinLogStyle.LOG);
                // The message is not shown when warnings are turned off or when the channel was
                // loaded from a file.
                if (getEngine().isWarnAboutLogChannels() && !c.isFromFile()) {
                    JOptionPane.showMessageDialog(this,
                            "Channel " + c.getName() + " is plotted in log scale. To plot it in linear scale" +
                                    "\nselect the channel, go to 'Chart & Trace', and select the 'Lin' scale in the 'Selected Trace' panel." +
                                    "\nTo disable these messages in the future, go to 'Options Menu' and uncheck 'Warn About Log Channels'.",
                            "Log Channel Added", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
        // Adding channels ends with an empty selection; an empty array is passed rather than null.
        getTrendChart().setSelectedChannel(new ArchiverChannel[0]);
        // If the array view is showing but holds no channel, arraySelected() is called again now
        // that channels exist.
        if (getDisplayWindowPanel().isArraySelected() && getArrayChart().getChannel() == null) {
            arraySelected();
        }
    }

    //---------------------------------------------------------------------------------------------------//
    //------------------------------------Historical data logic------------------------------------------//
    //---------------------------------------------------------------------------------------------------//
    @SuppressWarnings("unchecked")
    private <T> CentralHistorySelector<T> historySelector() {
        // The cast is unchecked and T is inferred at each call site, so callers must pass values
        // of the tag type the active selector holds. It returns null when none of the three
        // browsing modes is set, and the listeners below call through the result directly, so they
        // rely on one mode always being set.
        if (getEngine().getHistoryBrowsingType().isLocalHistory()) {
            return (CentralHistorySelector<T>) getLocalHistorySelector();
        } else if (getEngine().getHistoryBrowsingType().isCentralArchive()) {
            return (CentralHistorySelector<T>) getCentralHistorySelector();
        } else if (getEngine().getHistoryBrowsingType().isConfigurationBrowsing()) {
            return (CentralHistorySelector<T>) getSubsystemSelector();
        }
        return null;
    }

    private void setUpSelector() {
        TArchiverSelector selector = getEngine().getSelector();
        // "properties" feeds the subsystem selector only in configuration browsing, while
        // "availableTags" below feeds the active selector only in the other modes, so each tag
        // list reaches exactly one selector.
        selector.addPropertyChangeListener("properties",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isConfigurationBrowsing(),
                                PropertyChangeListenerAdapter.<Property[]>p(getSubsystemSelector()::setTags)));
        selector.addPropertyChangeListener("availableTags",
                PropertyChangeAdapter
                        .condition(e -> !getEngine().getHistoryBrowsingType().isConfigurationBrowsing(),
                                PropertyChangeListenerAdapter.<String[]>p(tags -> historySelector().setTags(tags))));
        selector.addPropertyChangeListener("importantContextsOnly", e -> fillUpNavigateMenu());
        selector.addPropertyChangeListener("selectedDevice",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isConfigurationBrowsing(),
                                PropertyChangeListenerAdapter.<String>s(device -> {
                                    // In configuration browsing the subsystem selector may have no
                                    // device list yet; a one-element list holding the selected
                                    // device is supplied in that case. An existing list is kept as
                                    // it is.
                                    if (getSubsystemSelector().getDevices() == null) {
                                        getSubsystemSelector().setDevices(new String[]{device});
                                    }
                                })));
        // Forwards the device to whichever selector the browsing mode makes active.
        selector.addPropertyChangeListener("selectedDevice",
                PropertyChangeListenerAdapter.<String>s(d -> historySelector().setSelectedDevice(d)));
        selector.addPropertyChangeListener("selectedDevice", PropertyChangeListenerAdapter.<String>s(device -> {
            HistoryPropertyInfo info = getEngine().getSelector().getSelectedTag();
            // Descriptions are fetched only for tags flagged with a description list.
            if (info != null && info.hasDescList) {
                // The description lookup runs on the engine's executor so the event thread is not
                // held, and the result goes back through invokeLater because Swing components must
                // only be changed on the event thread. Both selectors receive it whatever the
                // browsing mode.
                getEngine().getExecutorService().execute(() -> {
                    String desc = getEngine().getSelector().getDescription();
                    SwingUtilities.invokeLater(() -> {
                        getCentralHistorySelector().setDescription(desc);
                        getLocalHistorySelector().setDescription(desc);
                    });
                });
            }
        }));
        selector.addPropertyChangeListener("selectedProperty",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isConfigurationBrowsing(),
                                PropertyChangeListenerAdapter.<Property>p(property -> {
                                    // A null property clears the description to an empty string.
                                    if (property == null) {
                                        subsystemSelector.setDescription("");
                                    } else {
                                        subsystemSelector.setDescription(property.getDescription());
                                    }
                                })));
        selector.addPropertyChangeListener("annotatedProperties",
                PropertyChangeListenerAdapter
                        .<HistoryPropertyInfo[]>p(getCentralHistorySelector()::setAnnotatedTags));
        selector.addPropertyChangeListener("configurationFiles",
                PropertyChangeListenerAdapter
                        .<String[]>p(getConfigurationSelector()::setSelectableObjects));
        selector.addPropertyChangeListener("availableServers",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isLocalHistory(),
                                PropertyChangeListenerAdapter
                                        .<String[]>p(getLocalHistorySelector()::setSubsystems)));
        selector.addPropertyChangeListener("selectedServer",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isLocalHistory(),
                                PropertyChangeListenerAdapter
                                        .<String>p(getLocalHistorySelector()::setSelectedSubsystem)));
        selector.addPropertyChangeListener("availableSubsystems",
                PropertyChangeListenerAdapter
                        .<String[]>p(s -> historySelector().setSubsystems(s)));
        selector.addPropertyChangeListener("selectedSubsystem",
                PropertyChangeListenerAdapter
                        .<String>s(s -> historySelector().setSelectedSubsystem(s)));
        selector.addPropertyChangeListener("selectedSubsystem",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isConfigurationBrowsing(),
                                PropertyChangeListenerAdapter.<String>p(s -> {
                                    MachineData machineData = getEngine().getSelector().getSelectedMachineData();
                                    // If either value is missing, the title leaves out both
                                    // machine and subsystem.
                                    if (machineData == null || s == null) {
                                        setTitle("Archive Viewer     Motto: Hold the Pickles, Hold the Lettuce...");
                                    } else {
                                        setTitle("Archive Viewer: " + machineData.getMachine() + "/" + s +
                                                "     Motto: Hold the Pickles, Hold the Lettuce...");
                                    }
                                })));
        selector.addPropertyChangeListener("availableFields",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.Field[]>p(f -> historySelector().setFields(f)));
        selector.addPropertyChangeListener("availableTraceIndexes",
                PropertyChangeListenerAdapter.<Integer[]>p(f -> historySelector().setTraceIndexes(f)));
        selector.addPropertyChangeListener("selectedField",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.Field>p(f -> historySelector().setSelectedField(f)));
        selector.addPropertyChangeListener("selectedAnnotatedProperty",
                PropertyChangeListenerAdapter
                        .<HistoryPropertyInfo>s(getCentralHistorySelector()::setSelectedAnnotatedTag));
        selector.addPropertyChangeListener("selectedTag",
                PropertyChangeListenerAdapter.<HistoryPropertyInfo>p(selectedTag -> {
                    if (getEngine().getHistoryBrowsingType().isLocalHistory()) {
                        getLocalHistorySelector().setSelectedTag(selectedTag);
                        MachineData machine = getEngine().getSelector().getSelectedMachineData();
                        if (machine == null) {
                            // Without machine data the tag is still set, but no description is
                            // fetched.
                            return;
                        }
                        // Context and server are read here, before the task is queued, so the
                        // background lookup uses the values current at selection time even if the
                        // selection moves on meanwhile.
                        String context = machine.getMachine();
                        String server = getEngine().getSelector().getSelectedServer();
                        if (context != null && server != null && selectedTag != null) {
                            // Skipped if context, server or tag is null; the tag is still set on
                            // the selector but its description is left as it was.
                            getEngine().getExecutorService().execute(() -> {
                                String description = getEngine().getSelector().getDescription(context, server, selectedTag, null);
                                SwingUtilities.invokeLater(() -> getLocalHistorySelector().setDescription(description));
                            });
                        }
                    } else if (getEngine().getHistoryBrowsingType().isCentralArchive()) {
                        getCentralHistorySelector().setSelectedTag(selectedTag);
                        MachineData machineData = getEngine().getSelector().getSelectedMachineData();
                        if (machineData != null && selectedTag != null) {
                            getEngine().getExecutorService().execute(() -> {
                                String description = getEngine().getSelector().getDescription(machineData.getMachine(),
                                        machineData.getArchiveServer(),
                                        selectedTag,
                                        null);
                                SwingUtilities.invokeLater(() ->
                                        getCentralHistorySelector().setDescription(description));
                            });
                        }
                    }
                }));
        selector.addPropertyChangeListener("availableDevices",
                PropertyChangeListenerAdapter.<String[]>p(s -> historySelector().setDevices(s)));
        selector.addPropertyChangeListener("availableBits",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.Bit[]>p(bits -> historySelector()
                                .setBits(bits, getEngine().getSelector().isEnumPropertyExists())));
        selector.addPropertyChangeListener("selectedBit",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.Bit>p(b -> historySelector().setSelectedBit(b)));
        selector.addPropertyChangeListener("selectedMachineData", PropertyChangeListenerAdapter.<MachineData>p(data -> {
            // With no machine the title carries no machine name, the silent entry of the navigate
            // menu is selected and the chart gets no active context.
            if (data == null) {
                setTitle("Archive Viewer     Motto: Hold the Pickles, Hold the Lettuce...");
                getSilentNavigateMenuItem().setSelected(true);
                getTrendChart().setActiveContext(null);
            } else {
                String machine = data.getMachine();
                setTitle("Archive Viewer: " + machine + "     Motto: Hold the Pickles, Hold the Lettuce...");
                getTrendChart().setActiveContext(machine);

                for (int i = 0; i < getNavigateMenu().getItemCount(); i++) {
                    JMenuItem item = getNavigateMenu().getItem(i);
                    // JMenu.getItem returns null for entries that are not menu items, such as
                    // separators, hence the null check. Only the first item whose action command
                    // equals the machine name is selected.
                    if (item != null && item.getActionCommand().equals(machine)) {
                        item.setSelected(true);
                        break;
                    }
                }
            }
        }));
        selector.addPropertyChangeListener("deviceSubDevice",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.DeviceSubDevice>p(dsd -> historySelector().setDeviceSubDevice(dsd)));
        selector.addPropertyChangeListener("selectedSubdevice",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.DeviceSubDevice>s(dsd -> historySelector().setSelectedSubdevice(dsd)));
        selector.addPropertyChangeListener("selectedLocalContext",
                PropertyChangeListenerAdapter.s(getLocalHistorySelector()::setSelectedContext));
        selector.addPropertyChangeListener("availableLocalContexts",
                PropertyChangeListenerAdapter.p(getLocalHistorySelector()::setContexts));
        selector.addPropertyChangeListener("sources", PropertyChangeListenerAdapter
                .<TArchiverSelector.Sources>p(sources -> {
                    if (sources == null) {
                        getCentralHistorySelector()
                                .setHoveredTagTooltip(null, null, null);
                    } else {
                        // 1000 is only the initial capacity; the builder grows for longer source
                        // lists.
                        StringBuilder sb = new StringBuilder(1000);
                        sb.append("<html>Source Address for <b>");
                        sb.append(getEngine().getSelector().getHoveredTag());
                        sb.append("</b><i>(right mouse click to pin)</i><br>");
                        for (int i = 0; i < sources.sources.length; i++) {
                            // Per-row device names are used only when the devices array lines up
                            // one-to-one with sources; otherwise the single device prefixes every
                            // row. For example, sources {"a","b"} with no devices array and device
                            // "D" give "D: a<br>D: b".
                            if (sources.devices != null && sources.devices.length == sources.sources.length) {
                                sb.append(sources.devices[i]);
                            } else {
                                sb.append(sources.device);
                            }
                            sb.append(": ");
                            sb.append(sources.sources[i]);
                            if (i < sources.sources.length - 1) {
                                sb.append("<br>");
                            }
                        }
                        sb.append("</html>");

                        // The same rows as plain text joined by newlines, handed over for the
                        // pinned tooltip. As above, no separator follows the last row.
                        StringBuilder sbPin = new StringBuilder(1000);
                        sbPin.append(getEngine().getSelector().getHoveredTag());
                        sbPin.append('\n');
                        for (int i = 0; i < sources.sources.length; i++) {
                            if (sources.devices != null && sources.devices.length == sources.sources.length) {
                                sbPin.append(sources.devices[i]);
                            } else {
                                sbPin.append(sources.device);
                            }
                            sbPin.append(": ");
                            sbPin.append(sources.sources[i]);
                            if (i < sources.sources.length - 1) {
                                sbPin.append('\n');
                            }
                        }
                        getCentralHistorySelector()
                                .setHoveredTagTooltip(sb.toString(), sbPin.toString(), sources.tag);
                    }
                }));
    }
    
    @Override
    protected void setGUIBlocked(boolean block) {
        super.setGUIBlocked(block);
        boolean enabled = !block;
        // Every listed component simply follows the block flag; the components below also depend
        // on the selection and the mode.
        Arrays.asList(new JComponent[]{getSelectedTracePanel(),
                getTracesTablePanel(),
                getDateSelector(),
                getCentralHistorySelector(),
                getLocalHistorySelector(),
                getConfigurationSelector(),
                getSubsystemSelector(),
                getChartScalePanel(),
                getChartOptionsPanel(),
                getNavigateMenu(),
                getOptionsMenu(),
                getLiveButtonPanel(),
                getArrayChartLogCombo()}).forEach(c -> c.setEnabled(enabled));

        ArchiverChannel[] channel = getEngine().getSelectedChannel();
        boolean oneChannel = channel.length == 1;
        // channel[0] is read only after oneChannel is true, so the short-circuit keeps an empty
        // selection from indexing past the array. The kino controls need exactly one channel that
        // is not live.
        getKinoControlPanel().setEnabled(enabled && oneChannel && !channel[0].isLive());
        getReferencePanel().setEnabled(enabled && oneChannel);
        getArrayChartBitsCheckBox().setEnabled(enabled && oneChannel && channel[0].getChannelBit() != 32);
        // The min/max fields and the lin/log choice are only usable in absolute view.
        getChartScalePanel().setMinMaxEnabled(enabled && getChartOptionsPanel().isAbsoluteView());
        getChartScalePanel().setLinLogComboBoxEnabled(enabled && getChartOptionsPanel().isAbsoluteView());
        // Saving data is disabled in live mode; saving array data also needs exactly one selected
        // channel.
        boolean enabledNotLive = !getEngine().isLiveMode() && enabled;
        getSaveArrayDataMenuItem().setEnabled(enabledNotLive && oneChannel);
        Arrays.asList(new JMenuItem[]{getSaveInterpolatedDataMenuItem(),
                getSaveVisibleDataMenuItem(),
                getSaveAllDataMenuItem()}).forEach(c -> c.setEnabled(enabledNotLive));
    }

    @Override
    protected String getURL() {
        return super.getURL() + "ArchiveViewer.html";
    }

    private void updateGeneralMark(ArchiverChannel channel) {
        long time = channel.getActualDataTimestamp();
        long systemStamp = -1;
        if (getEngine().isUseSystemStamp()) {
            // The result of transformToSystemStamp is multiplied by 1000 and truncated to a long
            // before toTineTime. For example, 1.2345 becomes 1234.
            systemStamp = (long) (getTrendChart().transformToSystemStamp(time) * 1000);
            getTrendChart().setGeneralMark(Utilities.toTineTime(systemStamp));
        } else {
            getTrendChart().setGeneralMark(Utilities.toTineTime(time));
        }
    }

    private PropertyChangeListener getSelectedChannelListener() {
        // Created once and cached, so every registration uses one instance. Events are handled
        // later on the event thread through invokeLater, even when they were fired there.
        if (selectedChannelListener == null) {
            selectedChannelListener = evt -> {
                ArchiverChannel channel = (ArchiverChannel) evt.getSource();
                if (channel == null) {
                    return;
                }
                SwingUtilities.invokeLater(() -> {
                    String propertyName = evt.getPropertyName();
                    if ("actualDataTimestamp".equals(propertyName)) {
                        if (getDisplayWindowPanel().isArraySelected()) {
                            updateGeneralMark(channel);
                        }
                    } else if ("arrayBitBreakdown".equals(propertyName)) {
                        getArrayChartBitsCheckBox().setSelected(channel.isArrayBitBreakdown());
                    } else if ("arrayReferenceTimestamp".equals(propertyName)) {
                        if (getReferencePanel().isDisplayReference()) {
                            // The reference mark is moved only while the reference is displayed.
                            // When system stamps are used it goes through the same scaling as
                            // updateGeneralMark.
                            long time = channel.getArrayReferenceTimestamp();
                            if (getEngine().isUseSystemStamp()) {
                                time = (long) (getTrendChart().transformToSystemStamp(time) * 1000);
                            }
                            getTrendChart().setReferenceMark(Utilities.toTineTime(time));
                        }
                    } else if ("live".equals(propertyName)) {
                        // The kino control follows a channel only while it is not live; going live
                        // detaches it.
                        if (!channel.isLive()) {
                            getKinoControlPanel().setChannel(channel);
                        } else {
                            getKinoControlPanel().setChannel(null);
                        }
                    } else if ("style".equals(propertyName)) {
                        applyScaleType(chartScalePanel.getScaleType());
                    }
                });
            };
        }
        return selectedChannelListener;
    }

    private PropertyChangeListener getAllListener() {
        if (allChannelListener == null) {
            allChannelListener = evt -> Utilities.executeOnSwingThread(() -> {
                String name = evt.getPropertyName();
                if ("defaultMax".equals(name) ||
                        "defaultMin".equals(name) ||
                        "style".equals(name)) {
                    // Channels on the default scale are rescaled when their default bounds or
                    // style change.
                    if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT) {
                        defaultScale();
                    }
                } else if ("visible".equals(name)
                        && getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT
                        && !getTrendChart().isZoomed()) {
                    // A visibility change rescales only when the chart is not zoomed, so a zoom
                    // the user set is kept.
                    defaultScale();
                }
            });
        }
        return allChannelListener;
    }

    protected boolean isLocaleSwitchSupported() {
        return true;
    }
}
