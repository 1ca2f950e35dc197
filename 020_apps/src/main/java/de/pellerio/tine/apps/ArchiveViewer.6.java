package de.pellerio.tine.apps;

import de.pellerio.tine.apps.archview.ArchiverChannel;
import de.pellerio.tine.apps.archview.ArchiverConfiguration;
import de.pellerio.tine.apps.archview.ArchiverEngine;
import de.pellerio.tine.apps.archview.Configuration;
import de.pellerio.tine.apps.archview.MachineData;
import de.pellerio.tine.apps.archview.VisualConfiguration;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.InterpolationDialog;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.ChartConfiguration;
import de.pellerio.tine.apps.common.util.Utilities;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

public class ArchiveViewer extends AbstractFrame<ArchiverEngine> {

    private ArchiverEngine engine;
    private JMenu optionsMenu;
    private JMenuItem saveAllDataMI;
    private JMenuItem saveVisibleDataMI;
    private JMenuItem saveInterpolatedDataMI;
    private JMenuItem saveArrayDataMI;
    private JMenuItem dataOptionsMI;
    private JCheckBoxMenuItem useSystemStampMI;
    private JMenu systemStampOffsetMI;
    private JRadioButtonMenuItem useSystemStampOffsetMI;
    private JRadioButtonMenuItem useMinSystemStampOffsetMI;
    private JRadioButtonMenuItem useNoSystemStampOffsetMI;

    private JCheckBoxMenuItem sourceDebugMI;

    private JRadioButtonMenuItem localHistoryMI;
    private JRadioButtonMenuItem centralHistoryMI;
    private JRadioButtonMenuItem configurationHistoryMI;
    private JMenu navigateMenu;

    private JMenuItem silentNavigateMenuItem;
    private JCheckBoxMenuItem importantOnlyItem;

    /*
     * Archiver Configuration generation
     */
    private ArchiverConfiguration createArchiverConfig() {
        VisualConfiguration vc = createVisualConfiguration();
        // Gathers engine, chart and selector settings into one configuration, together with the
        // visual state from createVisualConfiguration.
        return new ArchiverConfiguration(getEngine().isUseExtendedRange(), getEngine().isUseOpticalZoom(),
                getEngine().isUseSystemStamp(), getCentralHistorySelector().isEnableHover(),
                getEngine().isWarnAboutLogChannels(), getEngine().getDefaultSpan(),
                getTrendChart().isAbsoluteTimeScaleEnabled(), getTrendChart().getLiveFutureOffset(),
                getEngine().getLiveDataAppendBufferSize(), getEngine().getNumberOfHistoryPoints(),
                getEngine().isPlotBitsAtZero(), getEngine().getTimeout(), vc,
                getEngine().getSelectedLocale() == Locale.GERMANY, getEngine().getPollingRate());
    }

    private VisualConfiguration createVisualConfiguration() {
        ChartConfiguration arrayConfiguration = getArrayChart().toConfig();
        ChartConfiguration trendConfiguration = getTrendChart().toConfig();
        ChartConfiguration correlationConfiguration = getCorrelationChart().toConfig();
        // The charts' channels are cast to ArchiverChannel, and a chart with no bound channel
        // leaves its entry null.
        ArchiverChannel channel = (ArchiverChannel) getArrayChart().getChannel();
        Configuration array = null, xCorr = null, yCorr = null;
        if (channel != null) {
            array = channel.toConfiguration();
        }
        channel = (ArchiverChannel) getCorrelationChart().getXChannel();
        if (channel != null) {
            xCorr = channel.toConfiguration();
        }
        channel = (ArchiverChannel) getCorrelationChart().getYChannel();
        if (channel != null) {
            yCorr = channel.toConfiguration();
        }
        ArchiverChannel[] ch = getEngine().getChannels();
        // One configuration per engine channel, in the engine's order. With no channels the array
        // is empty.
        Configuration[] configurations = new Configuration[ch.length];
        for (int i = 0; i < ch.length; i++) {
            configurations[i] = ch[i].toConfiguration();
        }
        return new VisualConfiguration(configurations, getChartScalePanel().getScaleType(),
                getChartScalePanel().getMax(), getChartScalePanel().getMin(), getChartScalePanel().getLinLogStyle(),
                getChartScalePanel().getSecondaryMax(), getChartScalePanel().getSecondaryMin(),
                getChartOptionsPanel().isExtraDigits(), getChartOptionsPanel().isTextSelected(),
                getChartOptionsPanel().isChubbyLines(), getChartOptionsPanel().isShowGrid(),
                getChartOptionsPanel().isUseBestScale(), getChartOptionsPanel().getLineDisplayMode(),
                getChartOptionsPanel().isAbsoluteView(), getDisplayWindowPanel().isMainSelected(),
                getDisplayWindowPanel().isCorrelationSelected(), getDisplayWindowPanel().isArraySelected(),
                (LinLogStyle) getArrayChartLogCombo().getSelectedItem(), getArrayChartBitsCheckBox().isSelected(),
                trendConfiguration, arrayConfiguration, correlationConfiguration, array, xCorr, yCorr);
    }

    private JMenu getOptionsMenu() {
        if (optionsMenu == null) {
            optionsMenu = new JMenu("Options");
            optionsMenu.setMnemonic('O');
            dataOptionsMI = new JMenuItem("Data Options...", KeyEvent.VK_D);
            dataOptionsMI.addActionListener(e -> {
                getDataOptionDialog().setVisible(true);
                getDataOptionDialog().toFront();
            });

            JCheckBoxMenuItem useOpticalZoomMI = new JCheckBoxMenuItem("Use Optical Zoom");
            useOpticalZoomMI.setMnemonic('O');
            // Each item listener is attached before the initial setSelected, so setting the start
            // state also pushes that value back to the engine. The property change listener keeps
            // the check box in step when the engine changes the value elsewhere.
            useOpticalZoomMI
                    .addItemListener(ItemListenerAdapter.stateChanged((getEngine()::setUseOpticalZoom)));
            useOpticalZoomMI.setSelected(getEngine().isUseOpticalZoom());
            getEngine().addPropertyChangeListener("useOpticalZoom",
                    PropertyChangeListenerAdapter.b(useOpticalZoomMI::setSelected));

            useSystemStampMI = new JCheckBoxMenuItem("Use System Stamp");
            useSystemStampMI.setMnemonic('S');
            useSystemStampMI
                    .addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setUseSystemStamp));

            useSystemStampMI.setSelected(getEngine().isUseSystemStamp());
            useSystemStampOffsetMI = new JRadioButtonMenuItem("Modular Offset");
            useSystemStampOffsetMI.setMnemonic('M');
            // Offset modes passed to the trend chart: 0 is no offset, 1 is minimum value offset, 2
            // is modular offset.
            useSystemStampOffsetMI
                    .addItemListener(ItemListenerAdapter.selected(e -> getTrendChart().setXAxisDisplayOffsetMode(2)));

            useNoSystemStampOffsetMI = new JRadioButtonMenuItem("No Offset");
            useNoSystemStampOffsetMI.setMnemonic('N');
            useNoSystemStampOffsetMI
                    .addItemListener(ItemListenerAdapter.selected(e -> getTrendChart().setXAxisDisplayOffsetMode(0)));
            useMinSystemStampOffsetMI = new JRadioButtonMenuItem("Minimum Value Offset");
            useMinSystemStampOffsetMI.setMnemonic('M');
            useMinSystemStampOffsetMI
                    .addItemListener(ItemListenerAdapter.selected(e -> getTrendChart().setXAxisDisplayOffsetMode(1)));
            AdvancedButtonGroup.of(new AbstractButton[] { useSystemStampOffsetMI, useNoSystemStampOffsetMI,
                    useMinSystemStampOffsetMI });
            // Its listener is already attached, so building the menu sets the trend chart to
            // modular offset mode (2).
            useSystemStampOffsetMI.setSelected(true);
            systemStampOffsetMI = new JMenu("System Stamp Offset");
            systemStampOffsetMI.add(useNoSystemStampOffsetMI);
            systemStampOffsetMI.add(useSystemStampOffsetMI);
            systemStampOffsetMI.add(useMinSystemStampOffsetMI);
            // The offset submenu is usable only while system stamps are on. The listener below
            // keeps that in step with the engine.
            systemStampOffsetMI.setEnabled(getEngine().isUseSystemStamp());

            getEngine().addPropertyChangeListener("useSystemStamp",
                    PropertyChangeListenerAdapter.b(useSystemStampMI::setSelected));
            getEngine().addPropertyChangeListener("useSystemStamp",
                    PropertyChangeListenerAdapter.b(systemStampOffsetMI::setEnabled));

            centralHistoryMI = new JRadioButtonMenuItem("Central Archive");
            centralHistoryMI.setMnemonic('A');
            centralHistoryMI.addItemListener(ItemListenerAdapter
                    .selected(e -> getEngine().setHistoryBrowsingType(ArchiverEngine.BrowsingType.CENTRAL_ARCHIVE)));
            configurationHistoryMI = new JRadioButtonMenuItem("Subsystem Browsing");
            configurationHistoryMI.setMnemonic('C');
            configurationHistoryMI.addItemListener(ItemListenerAdapter
                    .selected(e -> getEngine().setHistoryBrowsingType(ArchiverEngine.BrowsingType.CONFIGURATIONS)));
            localHistoryMI = new JRadioButtonMenuItem("Local History Browsing");
            localHistoryMI.setMnemonic('L');
            localHistoryMI.addItemListener(ItemListenerAdapter
                    .selected(e -> getEngine().setHistoryBrowsingType(ArchiverEngine.BrowsingType.LOCAL_HISTORY)));
            AdvancedButtonGroup.of(new AbstractButton[] { localHistoryMI, centralHistoryMI, configurationHistoryMI });
            // Each item is set from the engine's current browsing type. The selected one fires its
            // listener and writes the same type back.
            localHistoryMI.setSelected(getEngine().getHistoryBrowsingType().isLocalHistory());
            centralHistoryMI.setSelected(getEngine().getHistoryBrowsingType().isCentralArchive());
            configurationHistoryMI.setSelected(getEngine().getHistoryBrowsingType().isConfigurationBrowsing());
            JMenuItem addToCentralHistoryMI = new JMenuItem("Request New Central Archive Keyword...");
            addToCentralHistoryMI.addActionListener(e -> {
                MachineData data = getEngine().getSelector().getSelectedMachineData();
                String subsystem = getEngine().getSelector().getSelectedSubsystem();
                // With no machine selected, the request goes out with an empty context. A null
                // subsystem is concatenated as the text "null".
                String context = data == null ? "" : data.getMachine();
                ArchiveRequestForm frm = new ArchiveRequestForm(
                        new String[] { "context=" + context, "subsystem=" + subsystem });
                frm.setLocationRelativeTo(this);
                frm.setVisible(true);
            });
            JCheckBoxMenuItem warnAboutLogChannelsMI = new JCheckBoxMenuItem("Warn About Log Channels");
            warnAboutLogChannelsMI.setToolTipText("Display Warning When Logarithmic Channel Is Added");
            warnAboutLogChannelsMI
                    .addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setWarnAboutLogChannels));

            warnAboutLogChannelsMI.setSelected(getEngine().isWarnAboutLogChannels());
            getEngine().addPropertyChangeListener("warnAboutLogChannels",
                    PropertyChangeListenerAdapter.b(warnAboutLogChannelsMI::setSelected));

            Utilities.addToMenu(optionsMenu, new JMenuItem[] { dataOptionsMI, null, useOpticalZoomMI, null,
                    useSystemStampMI, systemStampOffsetMI, null, centralHistoryMI, configurationHistoryMI,
                    localHistoryMI, null, addToCentralHistoryMI, null, warnAboutLogChannelsMI, null,
                    getSourceDebugMenuItem() });
        }
        return optionsMenu;
    }

    private JMenuItem getSourceDebugMenuItem() {
        if (sourceDebugMI == null) {
            sourceDebugMI = new JCheckBoxMenuItem("Show Source Address in Selector");
            // One check box switches hover in both the central history selector and the engine's
            // selector. Its start state is read from the central history selector.
            sourceDebugMI.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
                getCentralHistorySelector().setEnableHover(selected);
                getEngine().getSelector().setLoadHoverData(selected);
            }));
            sourceDebugMI.setSelected(getCentralHistorySelector().isEnableHover());
        }
        return sourceDebugMI;
    }

    private JMenuItem getSilentNavigateMenuItem() {
        if (silentNavigateMenuItem == null) {
            silentNavigateMenuItem = new JRadioButtonMenuItem("silent machine");
            silentNavigateMenuItem.setSelected(false);
        }
        return silentNavigateMenuItem;
    }

    private JMenu getNavigateMenu() {
        // navigateMenu is assigned before fillUpNavigateMenu runs, so the getNavigateMenu calls
        // made later from the rebuild return this same menu and never re-enter this branch.
        if (navigateMenu == null) {
            navigateMenu = new JMenu("Navigate");
            navigateMenu.setMnemonic('N');
            importantOnlyItem = new JCheckBoxMenuItem("Important Only");
            importantOnlyItem.setActionCommand("importantContexts");
            importantOnlyItem.setToolTipText("Show Only Important Contexts or Load All Contexts");
            importantOnlyItem.addItemListener(
                    ItemListenerAdapter.stateChanged((getEngine().getSelector()::setImportantContextsOnly)));

            importantOnlyItem.setSelected(getEngine().getSelector().isImportantContextsOnly());
            fillUpNavigateMenu();
        }
        return navigateMenu;
    }

    private void fillUpNavigateMenu() {
        // Machine data is fetched on the engine's executor, off the event thread, and the menu is
        // rebuilt only inside invokeLater. Every rebuild starts from removeAll, so calling this
        // again replaces the list instead of appending to it.
        engine.getExecutorService().execute(() -> {
            final MachineData[] data = getEngine().getSelector().getMachineData();
            SwingUtilities.invokeLater(() -> {
                getNavigateMenu().removeAll();
                ButtonGroup bg = new ButtonGroup();
                // The silent item joins the button group but is never added to the menu, so the
                // group holds one radio item that is not shown.
                bg.add(getSilentNavigateMenuItem());
                MachineData selected = getEngine().getSelector().getSelectedMachineData();
                boolean itemSelected = false;
                for (MachineData md : data) {
                    JRadioButtonMenuItem item = new JRadioButtonMenuItem(md.getMachine());
                    item.addActionListener(
                            e -> getEngine().getExecutorService().execute(
                                    () -> getEngine().getSelector().setSelectedMachineData(md)));
                    bg.add(item);
                    getNavigateMenu().add(item);
                    // With no prior selection, the first machine is selected and then becomes
                    // selected itself, so later items match only by equals and exactly one item
                    // ends up selected.
                    if ((selected == null) || md.equals(selected)) {
                        item.setSelected(true);
                        // The selector is told about this default choice only in central archive
                        // mode. In other modes only the menu item shows it.
                        if ((selected == null) && engine.getHistoryBrowsingType().isCentralArchive()) {
                            getEngine().getSelector().setSelectedMachineData(md);
                        }
                        itemSelected = true;
                        selected = md;
                    }
                }
                // This covers a previous selection that is no longer in the list. Because
                // removeAll cleared the menu, item 0 is the first machine entry, which matches
                // data[0].
                if (!itemSelected && (data.length > 0)) {
                    getNavigateMenu().getItem(0).setSelected(true);
                    getEngine().getSelector().setSelectedMachineData(data[0]);
                }
                // removeAll also removed the Important Only item, so it is added back after a
                // separator on every rebuild.
                getNavigateMenu().addSeparator();
                getNavigateMenu().add(importantOnlyItem);
                MachineData d = getEngine().getSelector().getSelectedMachineData();
                // The title is left unchanged when no machine could be selected, for example when
                // the list is empty.
                if (d != null) {
                    setTitle("Archive Viewer: " + d.getMachine() + "     Motto: Hold the Pickles, Hold the Lettuce...");
                }
                importantOnlyItem.setSelected(getEngine().getSelector().isImportantContextsOnly());
            });
        });
    }

    private JMenuItem getSaveAllDataMenuItem() {
        if (saveAllDataMI == null) {
            saveAllDataMI = new JMenuItem("Export Stored Data...", KeyEvent.VK_S);
            saveAllDataMI.addActionListener(e -> {
                // Without channels the action does nothing and no file chooser is shown.
                if (getEngine().getChannelCount() == 0) {
                    return;
                }
                if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    File f = getCSVFileChooser().getSelectedFile();
                    // Yes writes all channels into one file. Any other answer, including closing
                    // the dialog, selects the non-single-file mode.
                    int ans = JOptionPane.showConfirmDialog(this,
                            "Would you like to store the data into a single file?", "Use Single File",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    getEngine().storeAllChannelPureDataToFile(f, getTrendChart().getXRangeMin(),
                            getTrendChart().getXRangeMax(), ans == JOptionPane.YES_OPTION);
                }
            });
        }
        return saveAllDataMI;
    }

    private JMenuItem getSaveVisibleDataMenuItem() {
        if (saveVisibleDataMI == null) {
            saveVisibleDataMI = new JMenuItem("Export Displayed Data...", KeyEvent.VK_D);
            saveVisibleDataMI.addActionListener(e -> {
                if (getEngine().getChannelCount() == 0) {
                    return;
                }
                if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    double start = getTrendChart().getXRangeMin();
                    double stop = getTrendChart().getXRangeMax();
                    // In system stamp mode the chart's x range is not in TINE time, so both ends
                    // are converted before export. Otherwise the range is passed through
                    // unchanged.
                    if (getEngine().isUseSystemStamp()) {
                        start = Utilities.toTineTime(getTrendChart().transformToTimeStamp(start, true));
                        stop = Utilities.toTineTime(getTrendChart().transformToTimeStamp(stop, true));
                    }
                    getEngine().storeAllChannelDataToFile(getCSVFileChooser().getSelectedFile(), start,
                            stop);
                }
            });
        }
        return saveVisibleDataMI;
    }

    private JMenuItem getSaveInterpolatedDataMenuItem() {
        if (saveInterpolatedDataMI == null) {
            saveInterpolatedDataMI = new JMenuItem("Export Interpolated Data...", KeyEvent.VK_I);
            saveInterpolatedDataMI.addActionListener(e -> {
                if (getEngine().getChannelCount() == 0) {
                    return;
                }
                if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    getInterpolationDialog().setVisible(true);
                    // The interpolation settings are read only if the dialog reports OK. Otherwise
                    // nothing is written, even though a file was already chosen.
                    if (getInterpolationDialog().isOkPressed()) {
                        getEngine().storeInterpolatedChannelDataToFile(getCSVFileChooser().getSelectedFile(),
                                getTrendChart().getXRangeMin(), getTrendChart().getXRangeMax(),
                                getInterpolationDialog().getInterpolationType(),
                                getInterpolationDialog().getNumberOfPoints());
                    }
                }
            });
        }
        return saveInterpolatedDataMI;
    }

    private InterpolationDialog getInterpolationDialog() {
        if (interpolationDialog == null) {
            interpolationDialog = new InterpolationDialog(this);
        }
        return interpolationDialog;
    }

    private InterpolationDialog interpolationDialog;

    private JMenuItem getSaveArrayDataMenuItem() {
        if (saveArrayDataMI == null) {
            saveArrayDataMI = new JMenuItem("Export Array Data...", KeyEvent.VK_A);
            saveArrayDataMI.addActionListener(e -> {
                ArchiverChannel[] channels = getEngine().getSelectedChannel();
                // Array export runs only when exactly one channel is selected. With none or
                // several selected, the click is ignored.
                if (channels.length == 1) {
                    if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                        getEngine().storeArrayDataToFile(getCSVFileChooser().getSelectedFile(),
                                channels[0]);
                    }
                }
            });
            // The item starts disabled.
            saveArrayDataMI.setEnabled(false);
        }
        return saveArrayDataMI;
    }
}
