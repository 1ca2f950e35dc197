/*
 * Edits archive viewer configurations in a Swing dialog, on top of a generic settings and
 * navigation editor. Selection flows downward: choosing a context fetches its archive groups,
 * choosing a group fetches its configuration names, and newConfigNameSelected fetches the channel
 * configurations of the selected name, each reply arriving through a Callback and being applied on
 * the Swing event thread. The group combo lives in a lazily created navigation panel and must
 * exist before group-dependent methods run. Adding, editing and removing channels change only the
 * in-memory names until a save, while removing a whole name saves the remaining list at once;
 * after any save the dialog reports the result and reloads from the selected context.
 */
package de.pellerio.tine.apps.adm.appconfig;

import com.cosylab.gui.laf.CosyLookAndFeel;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.adm.ADMEngine;
import de.pellerio.tine.apps.adm.DETable;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AVConfigEditor extends STVConfigEditor<AVConfiguration, AVConfigName> {

    private static final long serialVersionUID = -5401137445134503883L;

    // Archive Group Combo
    private AbstractConfigEditor<AVConfiguration,AVConfigName>.NavigationPanel navigationPanel;
    /**
     * Created on first request by the navigation panel; getArchiveGroup and setArchiveGroups use
     * it directly and throw a NullPointerException if it does not exist yet.
     */
    private JComboBox<String> archiveGroupCombo;
    
    /**
     * Group for which an empty result points the selector at HISTORY with empty values; it is also
     * the only group offered when no context is selected.
     */
    static final String CENTRAL = "CENTRAL";

    public AVConfigEditor(ADMEngine engine) {
        super(engine);
        this.setTitle("Archive Viewer Configuration Editor");
    }

    @Override
    public void start(String importance) {

        // Both panels stay disabled until a chosen context has loaded its groups in
        // configContextSelected.
        getSettingsPanel().setEnabled(false);
        getNavigationPanel().setEnabled(false);

        // The context request is issued on a later event-thread turn, and its reply is handed back
        // to the event thread before the context combo is filled, since the callback may arrive on
        // another thread; importance is passed through unchanged.
        SwingUtilities.invokeLater(() -> configHandler.getArchiveContexts(new Callback<String>() {
            @Override
            public void dataReceived(String[] data) {
                SwingUtilities.invokeLater(() -> setConfigContextComboItems(data));
            }
        }, importance));
    }

    @Override
    protected boolean useArchive() {
        return true;
    }

    @Override
    protected NavigationPanel getNavigationPanel() {
        // Built once; the anonymous subclass supplies the archive group combo as the panel's
        // location combo, so the panel decides when that combo is created.
        if (navigationPanel == null) {
            navigationPanel = new NavigationPanel() {
                private static final long serialVersionUID = 1L;

                @Override
                protected JComboBox<String> getArchiveLocationCombo() {
                    if (archiveGroupCombo == null) {
                        archiveGroupCombo = new JComboBox<>(new AcopComboBoxModel(String.class));
                        // Every group selection reloads the configuration names through
                        // configGroupSelected.
                        archiveGroupCombo.addItemListener(ItemListenerAdapter.selected(e -> configGroupSelected()));
                    }
                    return archiveGroupCombo;
                }
            };
        }
        return navigationPanel;
    }

    public String getArchiveGroup() {
        // Returns null when the combo has no selection, for example after setArchiveGroups
        // received an empty array.
        return (String) archiveGroupCombo.getSelectedItem();
    }

    public void setArchiveGroups(String[] groups) {
        // Clearing the selection before swapping the elements makes the later choice of index 0 a
        // real selection change, so the item listener fires even when the first group is the same
        // as before.
        archiveGroupCombo.setSelectedIndex(-1);
        ((AcopComboBoxModel) archiveGroupCombo.getModel()).setElements(groups);
        // With no groups the combo stays without a selection; otherwise the first group is picked,
        // which reaches configGroupSelected through the item listener.
        if (groups.length > 0)
            archiveGroupCombo.setSelectedIndex(0);
    }
    
    @Override
    protected void newConfigNameSelected() {

        AVConfigName name = getConfigNamesListSelection();
        // The remove button is usable only while a name is selected.
        getNavigationPanel().removeBtn.setEnabled(name != null);
        // Context and group are read now, so the reply is handled with the values current at
        // selection time rather than later ones.
        String context = getConfigContextComboSelection();
        String group = getArchiveGroup();
        if (name != null) {
            configHandler.getAVConfigurations(name, new Callback<AVConfiguration>() {
                @Override
                public void dataReceived(AVConfiguration[] data) {
                    SwingUtilities.invokeLater(() -> {
                        setChannelConfigListItems(data);
                        // An empty or missing reply in the CENTRAL group also points the selector
                        // at HISTORY for this context, with empty values and a no-op callback.
                        if((data == null || data.length ==0) && group.equals(CENTRAL)) {
                            applyValuesToSelector(context, "HISTORY", "", "", v->{});                            
                        }
                    });
                }
            }, false);
        } else {
            // Without a selected name the channel list is emptied at once, with the same CENTRAL
            // handling.
            setChannelConfigListItems(new AVConfiguration[0]);
            if(group.equals(CENTRAL)) {
                applyValuesToSelector(context, "HISTORY", "", "", v->{});                            
            }
        }
    }

    @Override
    protected void configContextSelected() {

        String context = getConfigContextComboSelection();
        if (context != null) {
            // Names and groups are cleared and both panels disabled while the group request is
            // outstanding, so no stale group stays selectable.
            setConfigNamesListItems(new AVConfigName[0]);
            setArchiveGroups(new String[0]);
            getSettingsPanel().setEnabled(false);
            getNavigationPanel().setEnabled(false);
            configHandler.getAVConfigurationGroups(context, new Callback<String>() {
                @Override
                public void dataReceived(String[] data) {
                    SwingUtilities.invokeLater(() -> {
                        // Filling the groups selects the first one, which in turn loads its names;
                        // the panels become usable only after that.
                        setArchiveGroups(data);
                        getSettingsPanel().setEnabled(true);
                        getNavigationPanel().setEnabled(true);
                    });
                }
            });
        } else {
            // Without a context only CENTRAL is offered; selecting it runs configGroupSelected
            // with a null context.
            setArchiveGroups(new String[] { CENTRAL });
        }
    }

    protected void configGroupSelected() {

        String context = getConfigContextComboSelection();
        String group = getArchiveGroup();
        // Copies savedConfigs and empties it, so only this reload uses the snapshot; the reply
        // handler below works from the copy.
        List<ConfigName<AVConfiguration>> configurations = new ArrayList<ConfigName<AVConfiguration>>(savedConfigs);        
        savedConfigs.clear();
        if (context != null) {
            setConfigNamesListItems(new AVConfigName[0]);
            configHandler.getAVConfigurationNames(context, group, new Callback<AVConfigName>() {
                @Override
                public void dataReceived(AVConfigName[] data) {
                    // For each returned name equal to a saved one, its configurations are
                    // requested with no callback, and if the name then holds none the saved
                    // configurations are put on it; a name saved with three channels that the
                    // server returns empty gets those three channels back.
                    if(!configurations.isEmpty()) {
                        for(AVConfigName d: data) {                           
                            int idx = configurations.indexOf(d);
                            if(idx>-1) {
                                configHandler.getAVConfigurations(d, null, true);
                                if(d.getConfigurations() == null || d.getConfigurations().length ==0)
                                    d.setConfigurations(configurations.get(idx).getConfigurations());
                            }                            
                        }                     
                    }
                    // Only the list update and the selector change move to the event thread; the
                    // matching above runs on whichever thread delivered the reply.
                    SwingUtilities.invokeLater(() -> {
                        setConfigNamesListItems(data);
                        if((data == null || data.length ==0) && group.equals(CENTRAL)) {
                            applyValuesToSelector(context, "HISTORY", "", "", v->{});                            
                        }                            
                    });
                }
            });
        } else {
            // With no context the names list is emptied, and CENTRAL points the selector at
            // HISTORY with a null context.
            setConfigNamesListItems(new AVConfigName[0]);
            if(group.equals(CENTRAL)) {
                applyValuesToSelector(null, "HISTORY", "", "", v->{});                            
            }
        }
    }

    @Override
    protected AVConfigName addConfigurationName(String context, String name, String description) {
        // The new name is tied to the group selected at this moment and only added to the list;
        // nothing is sent to the server here.
        AVConfigName configName = new AVConfigName(context, name, description, getArchiveGroup());
        addConfigNamesListItem(configName);
        return configName;
    }

    @Override
    protected void removeConfigurationName(AVConfigName configuration) {
        // Removing a name rewrites the whole remaining list on the server at once instead of
        // waiting for a save.
        removeConfigNamesListItem(configuration);
        configuration.setConfigurations(new AVConfiguration[0]);
        final Object[] configs = getConfigNames();
        final ArrayList<AVConfigName> confslist = new ArrayList<AVConfigName>();
        for (int i = 0; i < configs.length; i++) {
            // Compares by identity, so only this exact object is left out even if another name is
            // equal to it.
            if (configs[i] != configuration)
                confslist.add((AVConfigName) configs[i]);
        }
        AVConfigName[] confs = confslist.toArray(new AVConfigName[confslist.size()]);
        configHandler.saveAVAll(confs, new Callback<AVConfiguration>() {
            @Override
            public void callCompleted(boolean success, String message) {
                // The save message is shown with an information or error icon; in both cases the
                // remaining names are recorded and the context reloaded.
                if (success)
                    JOptionPane.showMessageDialog(AVConfigEditor.this,
                                                  "Remove Configuration: " + message,
                                                  "Remove",
                                                  JOptionPane.INFORMATION_MESSAGE);
                else
                    JOptionPane.showMessageDialog(AVConfigEditor.this,
                                                  "Remove Configuration: " + message,
                                                  "Remove",
                                                  JOptionPane.ERROR_MESSAGE);
                setUpSavedConfigs(confs);
                configContextSelected();
            }
        });
    }

    @Override
    protected boolean addConfiguration() {

        // Builds a channel from the current form values; plot is 1 when the plot style selection
        // is LOG and 0 for any other selection.
        AVConfiguration configuration = new AVConfiguration(getContextComboSelection(),
                                                              getServerComboSelection(),
                                                              getDeviceComboSelection(),
                                                              getPropertyComboSelection(),
                                                              getIndexValue(),
                                                              getSubIndexValue(),
                                                              getUnitsText(),
                                                              getScaleText(),
                                                              getOffsetValue(),
                                                              getMaxFieldValue(),
                                                              getMinFieldValue(),
                                                              getDescriptionFieldText(),
                                                              getAppendOrPlotStyleSelection().equals("LOG")?1:0);

        // A failed scale check returns false before anything has changed.
        if (!isScaleOK(configuration))
            return false;

        final AVConfigName conf = getConfigNamesListSelection();
        // Passes -1 as the position, unlike editConfiguration, which reuses the old slot; the
        // channel list gets the same -1.
        conf.addConfiguration(configuration, -1);
        addChannelConfigListItem(configuration, -1);
        // The CHANGED status marks the new channel as unsaved.
        configuration.setStatus(Status.CHANGED);
        return true;
    }

    @Override
    protected void removeConfiguration() {

        // Removes the selected channel from both the visible list and the selected name; this
        // method itself sends nothing to the server.
        AVConfiguration configuration = getChannelConfigListSelection();
        removeChannelConfigListItem(configuration);
        final AVConfigName conf = getConfigNamesListSelection();
        conf.removeConfiguration(configuration);
    }

    @Override
    protected boolean editConfiguration() {

        AVConfiguration configuration = new AVConfiguration(getContextComboSelection(),
                                                              getServerComboSelection(),
                                                              getDeviceComboSelection(),
                                                              getPropertyComboSelection(),
                                                              getIndexValue(),
                                                              getSubIndexValue(),
                                                              getUnitsText(),
                                                              getScaleText(),
                                                              getOffsetValue(),
                                                              getMaxFieldValue(),
                                                              getMinFieldValue(),
                                                              getDescriptionFieldText(),
                                                              getAppendOrPlotStyleSelection().equals("LOG")?1:0);

        // Validation comes before the old channel is touched, so a rejected edit leaves it in
        // place.
        if (!isScaleOK(configuration))
            return false;

        AVConfigName conf = getConfigNamesListSelection();
        AVConfiguration oldConf = getChannelConfigListSelection();
        removeChannelConfigListItem(oldConf);
        // The old channel's position is reused for the replacement in both the name and the list,
        // so editing the third channel leaves the new one third.
        int i = conf.removeConfiguration(oldConf);
        conf.addConfiguration(configuration, i);
        addChannelConfigListItem(configuration, i);
        configuration.setStatus(Status.CHANGED);

        return true;
    }

    @Override
    protected void saveConfigurations() {
        // A reordered name list is saved in full with saveAVAll; otherwise only names whose status
        // is CHANGED go out through saveAVConfigurations.
        if(configHandler.isConfigNameListOrderChanged()) {            
            final Object[] configs = getConfigNames(); 
            AVConfigName[] confs = new AVConfigName[configs.length];           
            for (int i = 0; i < configs.length; i++) 
                confs[i] = (AVConfigName) configs[i];                
            configHandler.saveAVAll(confs, new Callback<AVConfiguration>() {
                @Override
                public void callCompleted(boolean success, String message) {
                    if (success)
                        JOptionPane.showMessageDialog(AVConfigEditor.this,
                                                      message,
                                                      "Save All Configurations",
                                                      JOptionPane.INFORMATION_MESSAGE);
                    else
                        JOptionPane.showMessageDialog(AVConfigEditor.this,
                                                      message,
                                                      "Save All Configurations",
                                                      JOptionPane.ERROR_MESSAGE);
                    // The saved names are recorded and the context reloaded, which refetches
                    // groups and then names.
                    setUpSavedConfigs(confs);
                    configContextSelected();
                }
            });
        } else {
            final Object[] configs = getConfigNames();
            final ArrayList<AVConfigName> confs = new ArrayList<AVConfigName>();
            for (Object o : configs) {
                // Names not marked CHANGED are left out of this save.
                if (((AVConfigName) o).getStatus() == Status.CHANGED)
                    confs.add((AVConfigName) o);
            }
            AVConfigName[] cfgs = confs.toArray(new AVConfigName[confs.size()]);
            configHandler.saveAVConfigurations(cfgs, new Callback<AVConfiguration>() {
                @Override
                public void callCompleted(boolean success, String message) {
                    if (success)
                        JOptionPane.showMessageDialog(AVConfigEditor.this,
                                                      message,
                                                      "Save Configurations",
                                                      JOptionPane.INFORMATION_MESSAGE);
                    else
                        JOptionPane.showMessageDialog(AVConfigEditor.this,
                                                      message,
                                                      "Save Configurations",
                                                      JOptionPane.ERROR_MESSAGE);
                    // Only the names just sent are recorded here, not the full list.
                    setUpSavedConfigs(cfgs);
                    configContextSelected();
                }
            });
        }    
    }

    public static void main(String[] args) throws Exception {

        // Stand-alone start: the look and feel is installed before any component exists, then the
        // editor is built and shown on the event thread.
        UIManager.setLookAndFeel(new CosyLookAndFeel());

        SwingUtilities.invokeLater(() -> {
            // The engine wraps a DETable whose supplier always answers true, and start receives
            // TEST as the importance.
            AVConfigEditor d = new AVConfigEditor(new ADMEngine(new DETable(()->true)));
            d.start("TEST");
            d.setVisible(true);
        });
    }
}
