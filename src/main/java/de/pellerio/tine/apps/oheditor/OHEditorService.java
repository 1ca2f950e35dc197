/*
 * Holds the editor state for the operation history setup of one selected context and reports every
 * change as a property change event, so a view can bind to it. Selecting a context clears the
 * config names, profiles and configurations, then loads config names and available states on the
 * executor. Selecting a config name loads that config's profiles and configurations the same way,
 * and drops the results if the selection changed during the load. Edits go through add and remove
 * methods, and isModified reads the item flags and the removal flags. storeAllData writes
 * configurations and then profiles, asks the server to reset, and reloads the context.
 */
package de.pellerio.tine.apps.oheditor;

import de.pellerio.tine.apps.OperationHistoryDatabaseManager;
import de.pellerio.tine.apps.common.AbstractApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.McaCfg;
import de.pellerio.tine.histUtils.PrfCfgEx;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.TCompoundDataObject;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import javax.swing.JOptionPane;

/**
 * Background loads run as tasks on getExecutorService() and write the same fields that callers
 * read. Each set method returns early when the new value equals the current one, so an event fires
 * only for a real change.
 */
public class OHEditorService extends AbstractApplicationService {

    private String selectedContext;
    private String[] contexts;
    private String selectedConfigName;
    /**
     * Starts as an empty array, so getStates never returns null before the first load finishes.
     */
    private String[] availableStates = new String[0];
    /**
     * The three lists are final and refilled in place; their getters hand out array copies, so the
     * old and new values of an event are separate snapshots.
     */
    private final List<String> configNames = new ArrayList<>();
    private final List<OperationHistoryProfile> profiles = new ArrayList<>();
    private OperationHistoryProfile selectedProfile;
    private final List<OperationHistoryConfiguration> configurations = new ArrayList<>();
    private OperationHistoryConfiguration selectedConfiguration;
    /**
     * The removal flags are set by the remove methods and cleared when a fresh list is loaded.
     * They are needed because removing an unchanged item leaves no remaining item whose isChanged
     * is true.
     */
    private boolean profileRemovedAndNotSaved = false;
    private boolean configurationRemovedAndNotSaved = false;
    private boolean configRemovedAndNotSaved = false;
    private boolean profileEditMode = false;
    private boolean configurationEditMode = false;
    private final OperationHistoryDatabaseManager application;
    /**
     * Only state names starting with this prefix are kept from the procedure reply, and the prefix
     * is cut off.
     */
    private static final String PROC_PREFIX = "PROC:";

    public OHEditorService(OperationHistoryDatabaseManager application) {
        this.application = application;
    }

    @Override
    protected Component getApplication() {
        return application;
    }

    /**
     * A null reply becomes an empty array, and the result is sorted before setContexts compares it
     * with the current array.
     */
    public void reloadContexts() {
        getExecutorService().execute(() -> {
            String[] contexts = THistory.getOperationHistoryContexts();
            if (contexts == null) {
                contexts = new String[0];
            }
            Arrays.sort(contexts);
            setContexts(contexts);
        });
    }

    /**
     * The lists and selections are cleared on the calling thread before the load starts, so
     * nothing from the previous context stays visible while the task runs.
     */
    public void reloadSelectedContext() {
        setSelectedConfigName(null);
        setConfigNames(new String[0]);
        setSelectedProfile(null);
        setProfiles(new OperationHistoryProfile[0]);
        setSelectedConfiguration(null);
        setConfigurations(new OperationHistoryConfiguration[0]);
        // Copied into a local variable, so the task queries the context that was selected at call
        // time even if the field changes meanwhile.
        String context = selectedContext;
        getExecutorService().execute(() -> {
            getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading data...");
            String[] configNames = THistory.getOperationHistoryConfigurationNames(context);
            // Fixed buffer of 256 entries for the reply; the completion length tells how many were
            // filled, and the Math.min below keeps the read inside the buffer.
            NAME64[] names = new NAME64[256];
            TDataType dout = new TDataType((TCompoundDataObject[]) names);
            TLink statesLink = new TLink("/" + context + "/STATE/#0", "StatesInProcedure", dout, null, (short) 1);
            int cc = statesLink.executeAndClose(1000);
            if (configNames == null) {
                configNames = new String[0];
            }
            String[] states = null;
            // A reply is used only with completion code 0 and at least one entry. Example: entries
            // "PROC: RUN " and "IDLE" give just "RUN", because "IDLE" lacks the prefix and the
            // remainder is trimmed.
            if (cc == 0 && dout.getCompletionLength() >= 1) {
                // procedure states are reported with a prefix, fall back to the device list otherwise
                states = Arrays.stream(names, 0, Math.min(dout.getCompletionLength(), names.length))
                        .filter(Objects::nonNull)
                        .map(p -> p.name)
                        .filter(Objects::nonNull)
                        .filter(p -> p.startsWith(PROC_PREFIX))
                        .map(p -> p.substring(PROC_PREFIX.length()).trim())
                        .toArray(String[]::new);
            } else {
                // Used when the call fails or returns no entries; the null check below covers a
                // null result.
                states = TQuery.getDeviceNames(context, "STATE");
            }
            if (states == null) {
                states = new String[0];
            }
            Arrays.sort(configNames);
            Arrays.sort(states);
            // Both arrays are sorted before they are published, which keeps the Arrays.equals
            // checks in the setters order-independent for identical content.
            getStateMachine().setState(State.ApplicationState.NORMAL, "Data loaded.");
            setStates(states);
            setConfigNames(configNames);
        });
    }

    /**
     * An unchanged context triggers no reload; a new one fires its event first and then reloads,
     * which also clears the config selection.
     */
    public void setSelectedContext(String context) {
        if (Objects.equals(selectedContext, context)) {
            return;
        }
        String oldValue = selectedContext;
        selectedContext = context;
        firePropertyChange("selectedContext", oldValue, context);
        reloadSelectedContext();
    }

    public String getSelectedContext() {
        return selectedContext;
    }

    private void setContexts(String[] contexts) {
        if (Arrays.equals(this.contexts, contexts)) {
            return;
        }
        String[] oldValue = this.contexts;
        this.contexts = contexts;
        firePropertyChange("contexts", oldValue, this.contexts);
    }

    public String[] getContexts() {
        return contexts;
    }

    public String[] getStates() {
        return availableStates;
    }

    private void setStates(String[] states) {
        if (Arrays.equals(availableStates, states)) {
            return;
        }
        String[] oldValue = availableStates;
        availableStates = states;
        firePropertyChange("states", oldValue, availableStates);
    }

    /**
     * Compares with a copy of the current list. The removal flag is cleared only when the content
     * differs, because the list then matches what was loaded.
     */
    private void setConfigNames(String[] configNames) {
        String[] oldValue = getConfigNames();
        if (Arrays.equals(configNames, oldValue)) {
            return;
        }
        this.configNames.clear();
        this.configNames.addAll(Arrays.asList(configNames));
        configRemovedAndNotSaved = false;
        firePropertyChange("configNames", oldValue, getConfigNames());
    }

    private void setProfiles(OperationHistoryProfile[] profiles) {
        OperationHistoryProfile[] oldValue = getProfiles();
        if (Arrays.equals(profiles, oldValue)) {
            return;
        }
        this.profiles.clear();
        // Sorts the passed array in place by order number, e.g. order numbers 2, 0, 1 are stored
        // as 0, 1, 2.
        Arrays.sort(profiles, (o1, o2) -> Integer.compare(o1.getOrderNo(), o2.getOrderNo()));
        this.profiles.addAll(Arrays.asList(profiles));
        profileRemovedAndNotSaved = false;
        firePropertyChange("profiles", oldValue, getProfiles());
    }

    private void setConfigurations(OperationHistoryConfiguration[] configs) {
        OperationHistoryConfiguration[] oldValue = getConfigurations();
        if (Arrays.equals(configs, oldValue)) {
            return;
        }
        configurations.clear();
        configurations.addAll(Arrays.asList(configs));
        configurationRemovedAndNotSaved = false;
        firePropertyChange("configurations", oldValue, getConfigurations());
    }

    /**
     * Returns a new array on each call, so callers can't change the internal list through it.
     */
    public OperationHistoryProfile[] getProfiles() {
        return profiles.toArray(new OperationHistoryProfile[profiles.size()]);
    }

    public OperationHistoryConfiguration[] getConfigurations() {
        return configurations.toArray(new OperationHistoryConfiguration[configurations.size()]);
    }

    public String[] getConfigNames() {
        return configNames.toArray(new String[configNames.size()]);
    }

    /**
     * Appends without checking for duplicates and always fires an event.
     */
    public void addConfigName(String name) {
        String[] oldValue = getConfigNames();
        configNames.add(name);
        firePropertyChange("configNames", oldValue, getConfigNames());
    }

    /**
     * Removes the first equal name; the flag and the event happen only when something was actually
     * removed.
     */
    public void removeConfigName(String name) {
        String[] oldValue = getConfigNames();
        if (configNames.remove(name)) {
            configRemovedAndNotSaved = true;
            firePropertyChange("configNames", oldValue, getConfigNames());
        }
    }

    /**
     * Appends at the end without sorting; updateProfiles re-sorts after order numbers change.
     */
    public void addProfile(OperationHistoryProfile profile) {
        OperationHistoryProfile[] oldValue = getProfiles();
        profiles.add(profile);
        firePropertyChange("profiles", oldValue, getProfiles());
    }

    /**
     * Collections.sort is stable, so profiles with the same order number keep their current
     * relative order.
     */
    public void updateProfiles() {
        OperationHistoryProfile[] oldValue = getProfiles();
        Collections.sort(profiles, (o1, o2) -> Integer.compare(o1.getOrderNo(), o2.getOrderNo()));
        firePropertyChange("profiles", oldValue, getProfiles());
    }

    /**
     * List.remove uses the profile's content-based equals, so the first profile with equal values
     * is removed, not necessarily this instance.
     */
    public void removeProfile(OperationHistoryProfile profile) {
        OperationHistoryProfile[] oldValue = getProfiles();
        if (profiles.remove(profile)) {
            profileRemovedAndNotSaved = true;
            firePropertyChange("profiles", oldValue, getProfiles());
        }
    }

    public void addConfiguration(OperationHistoryConfiguration config) {
        OperationHistoryConfiguration[] oldValue = getConfigurations();
        configurations.add(config);
        firePropertyChange("configurations", oldValue, getConfigurations());
    }

    /**
     * Like removeProfile, the match is by equal field values rather than identity.
     */
    public void removeConfiguration(OperationHistoryConfiguration config) {
        OperationHistoryConfiguration[] oldValue = getConfigurations();
        if (configurations.remove(config)) {
            configurationRemovedAndNotSaved = true;
            firePropertyChange("configurations", oldValue, getConfigurations());
        }
    }

    /**
     * A new name clears both lists and both selections on the calling thread, fires its event, and
     * loads only when both a context and a name are set.
     */
    public void setSelectedConfigName(String selectedConfig) {
        if (Objects.equals(selectedConfigName, selectedConfig)) {
            return;
        }
        String oldValue = selectedConfigName;
        selectedConfigName = selectedConfig;
        setSelectedProfile(null);
        setProfiles(new OperationHistoryProfile[0]);
        setSelectedConfiguration(null);
        setConfigurations(new OperationHistoryConfiguration[0]);
        firePropertyChange("selectedConfigName", oldValue, selectedConfigName);
        if (selectedContext != null && selectedConfigName != null) {
            // Captured locally so the task works on the selection at call time.
            String context = selectedContext;
            String info = selectedConfigName;
            getExecutorService().execute(() -> {
                PrfCfgEx[] pcfgs = THistory.getOperationHistoryProfiles(context, info);
                McaCfg[] cfgs = THistory.getOperationHistoryConfiguration(context, info);
                OperationHistoryProfile[] profiles = Utilities.stream(pcfgs)
                        .map(OperationHistoryProfile::new)
                        .toArray(OperationHistoryProfile[]::new);
                // Order numbers are replaced by the position in the reply. Example: metrics 10,
                // 20, 30 become 0, 1, 2, and since setOrderNo then changes each value, every
                // profile ends up marked changed; a profile whose metric already equals its index
                // stays unchanged.
                for (int i = 0; i < profiles.length; i++) {
                    profiles[i].setOrderNo(i);
                }
                OperationHistoryConfiguration[] configs = Utilities.stream(cfgs)
                        .map(OperationHistoryConfiguration::new)
                        .toArray(OperationHistoryConfiguration[]::new);
                // Results are discarded when the context or config name changed during the load,
                // so an old selection can't overwrite the lists of a newer one.
                if (!Objects.equals(context, selectedContext) || !Objects.equals(info, selectedConfigName)) {
                    return;
                }
                setProfiles(profiles);
                setConfigurations(configs);
            });
        }
    }

    /**
     * A selected name that is no longer in configNames, e.g. after removeConfigName, is cleared as
     * a side effect, which also empties the profile and configuration lists and fires their
     * events.
     */
    public String getSelectedConfigName() {
        if (configNames.contains(selectedConfigName)) {
            return selectedConfigName;
        }
        setSelectedConfigName(null);
        return null;
    }

    public void setSelectedProfile(OperationHistoryProfile selectedProfile) {
        // Profile equality compares content, so selecting a different but equal instance counts as
        // no change.
        if (Objects.equals(this.selectedProfile, selectedProfile)) {
            return;
        }
        OperationHistoryProfile oldValue = this.selectedProfile;
        this.selectedProfile = selectedProfile;
        firePropertyChange("selectedProfile", oldValue, this.selectedProfile);
    }

    public OperationHistoryProfile getSelectedProfile() {
        return this.selectedProfile;
    }

    public void setSelectedConfiguration(OperationHistoryConfiguration selectedConfiguration) {
        if (Objects.equals(this.selectedConfiguration, selectedConfiguration)) {
            return;
        }
        OperationHistoryConfiguration oldValue = this.selectedConfiguration;
        this.selectedConfiguration = selectedConfiguration;
        firePropertyChange("selectedConfiguration", oldValue, this.selectedConfiguration);
    }

    public OperationHistoryConfiguration getSelectedConfiguration() {
        return this.selectedConfiguration;
    }

    /**
     * The lists are converted on the calling thread before the task starts, so later edits don't
     * change what gets written.
     */
    public void storeAllData() {
        if (this.profiles == null || this.configurations == null) {
            return;
        }
        PrfCfgEx[] profs = this.profiles.stream().map(p -> p.toSource()).toArray(PrfCfgEx[]::new);
        McaCfg[] configs = this.configurations.stream().map(c -> c.toSource()).toArray(McaCfg[]::new);
        String configuration = this.selectedConfigName;
        String context = this.selectedContext;
        getExecutorService().execute(() -> {
            getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Saving Data");
            try {
                // Configurations are written first; if that fails, the profiles aren't written at
                // all. The finally block returns the state to NORMAL on every path.
                int cc = THistory.setOperationHistoryConfiguration(context, configuration, configs);
                if (cc != 0) {
                    JOptionPane.showMessageDialog(application, "Error saving configurations: " + TErrorList.toString(cc), "Configuration Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                cc = THistory.setOperationHistoryProfile(context, configuration, profs);
                if (cc != 0) {
                    JOptionPane.showMessageDialog(application, "Error saving profiles: " + TErrorList.toString(cc), "Profile Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The task waits at this dialog until the user confirms, and only then is the
                // reset sent.
                JOptionPane.showMessageDialog(application, "Changes successfully saved. Press OK to reload the database.", "Data Stored", JOptionPane.INFORMATION_MESSAGE);
                // make the server reload its database before the data is fetched again
                TLink lnk = new TLink("/" + context + "/STATE", "SRVRESET", null, null, (short) 2);
                lnk.executeAndClose(500);
                try {
                    // A fixed 3000 ms pause separates the reset call from the reload.
                    Thread.sleep(3000);
                } catch (InterruptedException interruptedException) {
                }
                // The reload clears the config selection, so the user must pick the configuration
                // again after saving.
                reloadSelectedContext();
            } finally {
                getStateMachine().setState(State.ApplicationState.NORMAL, "Data saved");
            }
        });
    }

    public boolean isProfileEditMode() {
        return profileEditMode;
    }

    public void setProfileEditMode(boolean profileEditMode) {
        if (this.profileEditMode == profileEditMode) {
            return;
        }
        this.profileEditMode = profileEditMode;
        // Passing the negated value as the old value is valid because the early return guarantees
        // the value really changed.
        firePropertyChange("profileEditMode", !profileEditMode, profileEditMode);
    }

    public boolean isConfigurationEditMode() {
        return configurationEditMode;
    }

    public void setConfigurationEditMode(boolean configurationEditMode) {
        if (this.configurationEditMode == configurationEditMode) {
            return;
        }
        this.configurationEditMode = configurationEditMode;
        firePropertyChange("configurationEditMode", !configurationEditMode, configurationEditMode);
    }

    /**
     * True when any profile or configuration is marked changed or any removal flag is set; a
     * freshly loaded profile whose order number was reassigned counts as changed.
     */
    public boolean isModified() {
        if (profiles.stream().anyMatch(p -> p.isChanged())) {
            return true;
        }
        if (configurations.stream().anyMatch(p -> p.isChanged())) {
            return true;
        }
        return profileRemovedAndNotSaved || configurationRemovedAndNotSaved || configRemovedAndNotSaved;
    }

    @Override
    public ExecutorService getExecutorService() {
        // Narrows the superclass result by cast so callers get the ExecutorService type.
        return (ExecutorService) super.getExecutorService();
    }

    public String getDefaultLogbookContext() {
        // Null while no context is selected.
        return getSelectedContext();
    }
}
