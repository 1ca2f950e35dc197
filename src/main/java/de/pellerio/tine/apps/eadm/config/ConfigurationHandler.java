/*
 * Loads and edits event-archive trigger configurations for one selected server context, and
 * publishes each level as a named property-change event. Selecting a context clears the triggers,
 * configurations and selection, then fetches the triggers and configuration views again. Selecting
 * a configuration loads its components on demand, and selecting a component loads its channel
 * configurations on demand. Server calls run on the engine's executor service, set LOADING_DATA
 * and NORMAL on the engine's state machine around the work, and pass exceptions to the engine.
 * writeAll sends the configuration list, then the component views and channels of each changed
 * configuration, stops at the first nonzero return code, and reloads after a full success.
 */
package de.pellerio.tine.apps.eadm.config;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.State.ApplicationState;
import de.pellerio.tine.apps.eadm.EADMEngine;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.eventArchive.TEventArchive;
import de.pellerio.tine.eventArchive.TEventArchiveDataBase;
import de.pellerio.tine.eventArchive.TrgChn;
import de.pellerio.tine.eventArchive.TrgCmp;
import de.pellerio.tine.eventArchive.TrgView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Holds a selection chain of context, then configuration, then component; each setter refreshes or
 * clears the data for the levels below it.
 */
public class ConfigurationHandler extends PropertyChangeSupportAdapter {

    private String selectedContext;
    private String[] triggers;
    private String[] contexts;
    /**
     * Changed only through setConfigurations, addConfiguration and removeConfiguration; readers
     * get array copies from getConfigurations.
     */
    private List<Configuration> configurations = new ArrayList<Configuration>();
    private Configuration selectedConfiguration;
    private Component selectedComponent;
    /**
     * Set to true by addConfiguration and removeConfiguration, and cleared whenever
     * setConfigurations replaces the list from the server. Edits inside a configuration are
     * tracked by that configuration, not by this flag.
     */
    private boolean configurationsChanged = false;

    private final EADMEngine engine;
    private final Selector selector;
    private final ConfigurationEditor owner;

    public ConfigurationHandler(EADMEngine engine, ConfigurationEditor owner){
        super(false);
        this.engine = engine;
        this.selector = new Selector(this.engine);
        this.owner = owner;
    }

    /**
     * Only an empty result or a failure sets NORMAL. On success the state stays LOADING_DATA, and
     * failures are reported.
     */
    public void loadContexts() {
        // The server query runs on the engine's executor rather than on the calling thread.
        engine.getExecutorService().execute(() -> {
            engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading contexts");
            try {
                String[] contexts = TEventArchive.getArchiveServerContexts();
                setContexts(contexts);
                if(contexts == null || contexts.length == 0){
                    engine.getStateMachine().setState(ApplicationState.NORMAL, "No contexts loaded");
                } else {
                    engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Contexts loaded");
                }
            } catch (Exception e) {
                engine.reportException(e);
                engine.getStateMachine().setState(ApplicationState.NORMAL, "No contexts loaded");
            }
        });
    }

    /**
     * Arrays.sort reorders the caller's array in place, and that same instance is stored and fired
     * as the new value. Null is stored unsorted.
     */
    private void setTriggers(String[] triggers) {
        if(triggers != null){
            Arrays.sort(triggers);
        }
        String[] oldValue = this.triggers;
        this.triggers = triggers;
        this.firePropertyChange("triggers", oldValue, this.triggers);
    }

    private void setContexts(String[] contexts) {
        if(contexts != null){
            Arrays.sort(contexts);
        }
        String[] oldValue = this.contexts;
        this.contexts = contexts;
        // The Selector receives the sorted contexts before listeners get the event.
        this.getSelector().setContexts(this.contexts);
        this.firePropertyChange("contexts", oldValue, this.contexts);
    }

    public void setSelectedContext(String selectedContext) {
        // Choosing the current context again, including null after null, neither fires an event
        // nor reloads; use reloadAll to force a refresh.
        if(Objects.equals(this.selectedContext, selectedContext)){
            return;
        }
        String oldValue = this.selectedContext;
        this.selectedContext = selectedContext;
        this.firePropertyChange("selectedContext", oldValue, this.selectedContext);
        this.reloadContext(true);
    }

    public String getSelectedContext() {
        return selectedContext;
    }

    /**
     * When separateThread is false, the fetch runs on the caller's thread; writeAll uses this
     * because it already runs on the executor.
     */
    public void reloadAll(boolean separateThread) {
        this.reloadContext(separateThread);
    }

    private void reloadContext(boolean separateThread) {
        // The previous selection is captured before the clear below, so the reloaded list can
        // select the configuration with the same name again.
        final Configuration selected = this.selectedConfiguration;
        setTriggers(new String[0]);
        setConfigurations(new Configuration[0]);
        // Clearing the selection makes reloadConfiguration publish an empty components array.
        setSelectedConfiguration(null);
        // With no context, everything stays cleared and the state machine is not touched.
        if(this.selectedContext == null){
            return;
        }

        // The task uses the context from scheduling time, even if selectedContext changes before
        // it runs.
        final String context = this.selectedContext;
        Runnable r = () -> {
            engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading triggers and configurations");
            try {
                String[] triggers = TEventArchive.getArchiveContexts(context);
                setTriggers(triggers);
                final TrgView[] views = TEventArchiveDataBase.getTrcConfigs(context);
                if(views == null) {
                    setConfigurations(new Configuration[0]);
                } else {
                    Configuration[] configs = new Configuration[views.length];
                    for(int i = 0; i < configs.length; i++) {
                        configs[i] = new Configuration(views[i]);
                    }
                    // If the previous selection was named "A" and a fetched view is named "A", the
                    // new instance is selected. Because its components are empty, this starts a
                    // component fetch on the executor. The selection event fires before the
                    // configurations event at setConfigurations.
                    if(selected != null) {
                        String name = selected.getName();
                        for(Configuration conf : configs) {
                            if(conf.getName().equals(name)) {
                                this.setSelectedConfiguration(conf);
                                break;
                            }
                        }
                    }
                    this.setConfigurations(configs);
                }
            } catch(Exception e) {
                this.engine.reportException(e);
            } finally {
                // NORMAL is set even after a failure, so the UI never stays in LOADING_DATA.
                this.engine.getStateMachine().setState(ApplicationState.NORMAL, "Triggers and configurations loaded");
            }
        };
        if(separateThread) {
            this.engine.getExecutorService().execute(r);
        } else {
            r.run();
        }
    }

    public String[] getTriggers() {
        return triggers;
    }

    public String[] getContexts() {
        return contexts;
    }

    public Configuration getSelectedConfiguration() {
        return selectedConfiguration;
    }

    public void setSelectedConfiguration(Configuration selectedConfiguration) {
        // Uses identity, so a fresh instance with the same name still counts as a new selection.
        if(this.selectedConfiguration == selectedConfiguration){
            return;
        }
        Configuration oldValue = this.selectedConfiguration;
        this.selectedConfiguration = selectedConfiguration;
        this.firePropertyChange("selectedConfiguration", oldValue, selectedConfiguration);
        // Passing false means the server is asked only when the configuration has no components
        // yet.
        this.reloadConfiguration(false);
    }

    public void reloadConfiguration(boolean force) {
        if(this.selectedConfiguration == null) {
            this.firePropertyChange("components", null, new Component[0]);
            return;
        }
        final Configuration conf = this.selectedConfiguration;
        // The server is asked when forced or when no components are loaded, but never for a
        // configuration flagged as new. For example, force false with 3 loaded components skips
        // the fetch and republishes those 3.
        if((force || conf.getComponents().length <= 0) && !conf.isNewConfig()) {
            // The confirmation dialog opens on the calling thread and appears only when there are
            // unsaved edits.
            if(conf.isChanged()) {
                // Only an explicit Yes goes on with the reload; any other dialog result cancels it.
                if (JOptionPane.showConfirmDialog(
                        this.owner,
                        "The configuration has unsaved changes. If you proceed, all\n"
                        + "changes will be lost. Are you sure you want to reload it?",
                        "Reload",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            this.engine.getExecutorService().execute(() -> {
                try {
                    this.engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading components");
                    // Name and trigger return to their originals before the query, so components
                    // are fetched under the original name and a pending rename is discarded.
                    conf.setName(conf.getOriginalName());
                    conf.setTrigger(conf.getOriginalTrigger());
                    // The old array is captured before it is replaced, so the event carries both
                    // values.
                    Component[] oldValue = conf.getComponents();
                    TrgCmp[] comps = TEventArchiveDataBase.getTrcComponents(conf.getContext(), conf.getName());
                    if(comps == null) {
                        conf.setComponents(new Component[0]);
                    } else {
                        Component[] components = new Component[comps.length];
                        for(int i = 0; i < components.length; i++) {
                            components[i] = new Component(comps[i]);
                        }
                        conf.setComponents(components);
                    }
                    // Resetting after the replacement makes the reloaded configuration count as
                    // unchanged.
                    conf.resetChanged();
                    this.firePropertyChange("components", oldValue, conf.getComponents());
                } catch(Exception e) {
                    this.engine.reportException(e);
                } finally {
                    this.engine.getStateMachine().setState(ApplicationState.NORMAL, "Components loaded");
                }
            });
        } else {
            this.firePropertyChange("components", null, conf.getComponents());
            this.engine.getStateMachine().setState(ApplicationState.NORMAL, "Configuration selected");
        }
    }

    public Component[] getComponents() {
        // Returns an empty array rather than null when nothing is selected.
        if(this.selectedConfiguration == null) {
            return new Component[0];
        }
        return this.selectedConfiguration.getComponents();
    }

    public ChannelConfig[] getChannelConfigs() {
        // Returns empty unless both a configuration and a component are selected.
        if(this.selectedConfiguration != null && this.selectedComponent != null) {
            return this.selectedComponent.getChannels();
        } else {
            return new ChannelConfig[0];
        }
    }

    public void setSelectedComponent(Component selectedComponent) {
        if(this.selectedComponent == selectedComponent){
            return;
        }
        Component oldValue = this.selectedComponent;
        this.selectedComponent = selectedComponent;
        this.firePropertyChange("selectedComponent", oldValue, this.selectedComponent);
        if(selectedComponent == null) {
            this.firePropertyChange("channelConfigs", null, new ChannelConfig[0]);
            return;
        }
        // Channels already loaded, a new component, or unsaved component edits keep the in-memory
        // channels. For example, a changed component with zero channels keeps its empty list
        // instead of being overwritten from the server.
        if(selectedComponent.getChannels().length > 0 || selectedComponent.isNewComponent() || selectedComponent.isChanged()) {
            this.firePropertyChange("channelConfigs", null, selectedComponent.getChannels());
            this.engine.getStateMachine().setState(ApplicationState.NORMAL, "Component selected");
            return;
        }
        final Component comp = selectedComponent;
        this.engine.getExecutorService().execute(() -> {
            try {
                this.engine.getStateMachine().setState(ApplicationState.LOADING_DATA,
                        "Loading channel configurations");
                ChannelConfig[] ov = comp.getChannels();
                TrgChn[] channels = TEventArchiveDataBase
                        .getTrcChannels(comp.getContext(), comp.getDescription());
                if(channels == null) {
                    comp.setChannels(new ChannelConfig[0]);
                } else {
                    ChannelConfig[] channs = new ChannelConfig[channels.length];
                    for(int i = 0; i < channs.length; i++) {
                        channs[i] = new ChannelConfig(channels[i]);
                    }
                    comp.setChannels(channs);
                }
                this.firePropertyChange("channelConfigs", ov, comp.getChannels());
            } catch(Exception e) {
                this.engine.reportException(e);
            } finally {
                this.engine.getStateMachine().setState(ApplicationState.NORMAL, "Channel configurations loaded");
            }
        });
    }

    public Component getSelectedComponent() {
        return this.selectedComponent;
    }

    public Configuration[] getConfigurations() {
        // Returns a fresh array on each call, so the old and new values in events are separate
        // snapshots.
        return this.configurations.toArray(new Configuration[this.configurations.size()]);
    }

    private void setConfigurations(Configuration[] configurations) {
        // The argument must be non-null, because the for-each loop would throw on null.
        Configuration[] oldValue = this.getConfigurations();
        this.configurations.clear();
        for(Configuration c : configurations) {
            this.configurations.add(c);
        }
        // A list taken from the server has no pending structural changes.
        this.configurationsChanged = false;
        this.firePropertyChange("configurations", oldValue, this.getConfigurations());
    }

    public void addConfiguration(Configuration c) {
        Configuration[] oldValue = this.getConfigurations();
        this.configurations.add(c);
        this.configurationsChanged = true;
        this.firePropertyChange("configurations", oldValue, this.getConfigurations());
    }

    public void removeConfiguration(Configuration c) {
        Configuration[] oldValue = this.getConfigurations();
        // List.remove drops only the first element equal to c.
        this.configurations.remove(c);
        this.configurationsChanged = true;
        this.firePropertyChange("configurations", oldValue, this.getConfigurations());
    }

    public void writeAll(boolean exitOnFinish) {
        // The list and context are captured on the calling thread before scheduling, so later
        // edits do not affect this write.
        final Configuration[] configurations = this.getConfigurations();
        final String context = this.getSelectedContext();
        this.engine.getExecutorService().execute(() -> {
            this.engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Writing to the server");
            try {
                TrgView[] v = new TrgView[configurations.length];
                for(int i = 0; i < configurations.length; i++) {
                    // Every configuration is sent in one array, whether changed or not; a return
                    // value of 0 means success.
                    v[i] = configurations[i].toSource();
                }
                int ans = TEventArchiveDataBase.setTrcConfigs(context, v);
                // On a nonzero code the error text comes from TErrorList, the write stops, no
                // reload happens, and the finally block still sets NORMAL.
                if(ans != 0) {
                    this.showMessage("There was an error writing configurations to server: "
                            + TErrorList.getErrorString(ans), "Error Writing Configurations", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                for(Configuration c : configurations) {
                    // Only changed configurations have their component views and channels written;
                    // each component's channels are stored under its description.
                    if(c.isChanged()) {
                        Component[] components = c.getComponents();
                        TrgView[] vc = new TrgView[components.length];
                        for(int i = 0; i < components.length; i++) {
                            vc[i] = components[i].toViewSource();
                        }
                        ans = TEventArchiveDataBase.setTrcComponentViews(context, c.getName(), vc);
                        if(ans != 0) {
                            this.showMessage("There was an error writing components for configuration "
                                    + c.getName() + ": " + TErrorList.getErrorString(ans), "Error Writing Components", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        for(Component cc : components) {
                            ChannelConfig[] channels = cc.getChannels();
                            TrgChn[] ch = new TrgChn[channels.length];
                            for(int i = 0; i < channels.length; i++) {
                                ch[i] = channels[i].toSource();
                            }
                            ans = TEventArchiveDataBase.setTrcChannels(context,
                                    cc.getDescription(), ch);
                            if(ans != 0) {
                                this.showMessage("There was an error writing channels for component "
                                        + cc + ": " + TErrorList.getErrorString(ans), "Error Writing Channels", JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                    }
                }
                if(exitOnFinish) {
                    // The editor is disposed before the reload, and the reload still runs
                    // afterwards.
                    this.owner.dispose();
                }
                this.engine.getStateMachine().setState(
                        ApplicationState.LOADING_DATA,
                        "Please wait while reloading the data.");
                // Runs synchronously inside this task, so the final NORMAL state below is set only
                // after the reload finishes.
                this.reloadAll(false);
            } catch(Exception ex) {
                this.engine.reportException(ex);
            } finally {
                this.engine.getStateMachine().setState(ApplicationState.NORMAL, "Data written to the server");
            }
        });
    }

    private void showMessage(String message, String title, int type) {
        try {
            // invokeAndWait runs the dialog on the Swing event thread and blocks this worker until
            // the dialog is closed, so the write aborts only after the user has seen the error.
            SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(this.owner, message, title, type));
        } catch(Exception e) {
            this.engine.reportException(e);
        }
    }

    /**
     * Reports only additions and removals made since the last server load.
     */
    public boolean isConfigurationsChanged() {
        return configurationsChanged;
    }

    public Selector getSelector() {
        return selector;
    }
}
