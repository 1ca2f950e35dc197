/*
 * Holds the cascading selection of device context, configuration name, configuration component and
 * channel configurations, plus the list of user configuration files. Each setter compares the new
 * value with the current one, stores it and fires a property change so listeners can follow the
 * chain. setSelectedDeviceContext clears the name and fetches names from TEventArchive on the
 * engine's executor. Choosing a name starts a component loader, and choosing a component sets the
 * event context and asks the selector to load events. Loading a component's channels builds
 * Configuration objects and hands them to engine.initChannels. User files come from a recent-files
 * list in a properties file in the user's home and from .trv files in the default chooser folder.
 */
package de.pellerio.tine.apps.transrecview;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.State.ApplicationState;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.eventArchive.TEventArchive;
import de.pellerio.tine.eventArchive.TrgChn;
import de.pellerio.tine.eventArchive.TrgCmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import sun.awt.shell.ShellFolder;

/**
 * Selector of ConfigurationComponent and ConfigurationName
 *
 */
public class ConfigSelector extends PropertyChangeSupportAdapter {

  /**
   * Properties key whose value is the semicolon-separated list of recently saved configuration
   * files.
   */
  private static final String RECENT_FILES = "trv.recentFiles";

  /**
   * Name of the properties file, resolved against the user.home system property when both reading
   * and writing.
   */
  private static final String CONFIG_LOCATION = "trv.properties";

  /**
   * Properties key for the advanced selector's load-devices-from-header flag, stored as "true" or
   * "false" and read as false when absent.
   */
  private static final String DEVICE_NAMES_FROM_HEADER = "deviceNamesFromHeader";

  /**
   * Matched case-insensitively when scanning folders, and appended on save when the chosen path
   * lacks it.
   */
  public static final String USER_CONFIGURATION_SUFFIX = ".trv";

  private TRVEngine engine;

  private ConfigurationComponent selectedConfigurationComponent;

  /**
   * Components for the selected name, or null when none are loaded; replaced only through
   * setConfigurationComponents so a change event fires.
   */
  private ConfigurationComponent[] availableConfigurationComponents;

  /**
   * When non-empty, index 0 holds the synthetic "ALL" entry added by setConfigurationNames, and
   * the archive's names follow it.
   */
  private String[] availableConfigurationNames;

  private String selectedConfigurationName;

  /**
   * Helper Class to load all components associated with the selected configuration.
   *
   */
  private class ConfigurationComponentLoader implements Runnable {

    private String context;

    private String configName;

    private String[] allConfigurations;

    /**
     * A name equal to "all" in any case expands to the whole given list, and any other name loads
     * alone. For example, "ALL" with {"ALL","A","B"} iterates all three, and run skips the "ALL"
     * entry, so A and B are loaded.
     */
    public ConfigurationComponentLoader(String context, String configName, String[] allConfigurations) {
      this.context = context;
      this.configName = configName;

      if ("all".equalsIgnoreCase(configName)) {
        this.allConfigurations = allConfigurations;
      } else {

        this.allConfigurations = new String[] {configName};
      }
    }

    @Override
    public void run() {

      // A null name means the selection was cleared, so no components are published and the state
      // returns to NORMAL.
      if (configName == null) {
        setConfigurationComponents(null);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "No configurations loaded.");
        return;
      }

      engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading configurations.");

      try {
        List<ConfigurationComponent> cc = new ArrayList<ConfigurationComponent>();
        for (String config : allConfigurations) {

          if ("all".equalsIgnoreCase(config)) {
            continue;
          }
          // A null array from the archive, or null entries in it, are skipped.
          TrgCmp[] cmp = TEventArchive.getTransientRecorderComponents(context, config);
          if (cmp != null) {

            for (int i = 0; i < cmp.length; i++) {
              if (cmp[i] != null) {
                // The component's description is passed as both its name and its description.
                cc.add(new ConfigurationComponent(engine, cmp[i].getDescription(), cmp[i].getContext(), cmp[i]
                    .getServer(), cmp[i].getTrigger(), cmp[i].getDescription()));
              }
            }
          }
        }

        // An empty result publishes null rather than an empty array, so listeners see the same
        // value as a cleared selection.
        if (cc.size() == 0) {
          setConfigurationComponents(null);
          engine.getStateMachine().setState(ApplicationState.NORMAL, "No configurations loaded.");
          return;
        }

        // The return value is true only when the list differs from the current one. In that case
        // the state stays LOADING_DATA with a loaded message; an unchanged list returns to NORMAL.
        boolean b = setConfigurationComponents(cc.toArray(new ConfigurationComponent[cc.size()]));
        if (b) {
          engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Configurations loaded.");
        } else {
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Configurations loaded.");
        }

      } catch (Exception e) {
        // On any failure the exception goes to the engine, the list is cleared and the state goes
        // back to NORMAL.
        engine.reportException(e);
        setConfigurationComponents(null);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "Error while loading components.");
      }
    }
  }

  /**
   * Helper Class to load all channels associated with the selected device.
   *
   */
  private class ConfigurationLoader implements Runnable {

    private ConfigurationComponent component;

    private int event;

    private boolean cleanUp;

    private int eventIndex;

    /**
     * The event and index are captured when the loader is built, so selection changes made while
     * it runs do not affect the result.
     */
    public ConfigurationLoader(ConfigurationComponent component, int event, int eventIndex, boolean cleanUp) {
      this.component = component;
      this.event = event;
      this.cleanUp = cleanUp;
      this.eventIndex = eventIndex;
    }

    @Override
    public void run() {

      if (component == null) {
        // With no component, the engine is still called with event -1, so it can reset its
        // channels.
        engine.initChannels(component, -1, eventIndex, cleanUp);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "No channels loaded.");
        return;
      }

      engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading channels.");

      try {
        TrgChn[] tch = TEventArchive.getTransientRecorderChannels(component.getContext(), component.getName());

        if (tch == null) {
          // A null channel list stores an empty array rather than null, so a later
          // getConfigurations call does not start another load.
          component.setConfigurations(new Configuration[0]);
          engine.initChannels(component, -1, eventIndex, cleanUp);
          engine.getStateMachine().setState(ApplicationState.NORMAL, "Channels loaded.");
          return;
        }

        // Each non-null channel becomes a Configuration that combines the component's server and
        // trigger with the channel's context, server (as device server), property and device.
        Configuration[] configs = Utilities.stream(tch).filter(t -> t != null)
            .map(t -> new Configuration(t.getContext(), component.getServer(), component.getTrigger(), t.getServer(), t
                .getProperty(), t.getDevice())).toArray(Configuration[]::new);
        component.setConfigurations(configs);

        engine.initChannels(component, event, eventIndex, cleanUp);

        engine.getStateMachine().setState(ApplicationState.NORMAL, "Channels loaded.");
      } catch (Exception e) {
        engine.reportException(e);
        // Failure resets the configurations to null, so the next getConfigurations call retries
        // the load; initChannels is not called in this case.
        component.setConfigurations(null);
        engine.getStateMachine().setState(ApplicationState.NORMAL, "Error while loading channels.");
      }
    }
  }

  /**
   * Loading/managing of user-provided configurations.
   *
   */
  private class UserConfigurationLoader implements Runnable {

    @Override
    public void run() {

      // Candidates are gathered in order: recent files first, then the default folder, then its
      // TRV subfolder. A later File equal to an earlier one is skipped.
      List<File> okFiles = new ArrayList<File>();

      File parent = new File(System.getProperty("user.home"), CONFIG_LOCATION);

      Properties pr = new Properties();

      // When the file is missing, pr stays empty and the device-name flag below falls back to
      // false.
      if (parent.exists()) {
        try (FileInputStream fis = new FileInputStream(parent)) {
          pr.load(fis);

          String rf = pr.getProperty(RECENT_FILES);
          if (rf != null) {
            // split drops trailing empty strings, so the trailing separator written by
            // saveProperties adds no entry; "a.trv;b.trv;" gives {"a.trv","b.trv"}. Recent entries
            // are listed without checking that they exist.
            String[] files = rf.split(";");
            // The lock is needed because saveUserConfiguration edits recentFiles on an executor
            // thread.
            synchronized (recentFiles) {
              for (String s : files) {
                if (!recentFiles.contains(s)) {
                  recentFiles.add(s);
                }
                okFiles.add(new File(s));
              }
            }
          }

        } catch (Exception e) {
          engine.reportException(e);
        }
      }

      // Replaces the home folder with the platform's default file-chooser folder.
      parent = (File) ShellFolder.get("fileChooserDefaultFolder");
      // listFiles returns null when the path is not a readable directory, which the null check
      // covers.
      File[] files = parent.listFiles();

      if (files != null) {
        for (File f : files) {
          if (f.getName().toLowerCase().endsWith(USER_CONFIGURATION_SUFFIX)) {
            if (!okFiles.contains(f)) {
              okFiles.add(f);
            }
          }
        }
      }
      File child = new File(parent, "TRV");
      if (child.exists() && child.isDirectory()) {

        files = child.listFiles();
        if (files != null) {
          for (File f : files) {
            if (f.getName().toLowerCase().endsWith(USER_CONFIGURATION_SUFFIX)) {
              if (!okFiles.contains(f)) {
                okFiles.add(f);
              }
            }
          }
        }
      }

      // The merge only appends, so files found by earlier loads remain listed even if they are
      // gone now.
      addUserConfigurations(okFiles.toArray(new File[okFiles.size()]));

      // Boolean.valueOf yields true only for "true" in any case; any other text gives false.
      engine.getAdvancedSelector().setLoadDevicesFromHeader(
          Boolean.valueOf(pr.getProperty(DEVICE_NAMES_FROM_HEADER, "false")));
    }

  }

  /**
   * Guarded by its own monitor, and it only grows.
   */
  private ArrayList<File> availableUserConfigurations = new ArrayList<File>();

  private File selectedUserConfiguration;

  /**
   * One-shot presets keyed "trv.component" and "trv.configuration"; each setter removes its key
   * when it runs.
   */
  private final Map<String, String> predefinedSelection = new HashMap<String, String>();

  /**
   * Most recently saved path is last; saving caps the list at 10 and holds its monitor.
   */
  private ArrayList<String> recentFiles = new ArrayList<String>();

  ConfigSelector(TRVEngine engine) {
    super(false);

    this.engine = engine;
  }

  /**
   * Loads the user-configurations. Runs inside of the current thread.<br>
   */
  public void reloadUserConfigurations() {
    // Runs synchronously on the calling thread, unlike the other loaders, which go through the
    // executor.
    new UserConfigurationLoader().run();
  }

  /**
   * Loads the channels of the given configuration component. Runs inside of the current thread.<br>
   * 
   * @param file the configuration component.
   * @param cleanUpFirst if the current configuration is cleaned up.
   */
  void loadConfigurations(ConfigurationComponent file, boolean cleanUpFirst) {
    ConfigurationLoader loader = new ConfigurationLoader(file, engine.getSelector().getSelectedEvent(), engine
        .getSelector().getSelectedEventIndex(), cleanUpFirst);
    loader.run();
  }

  void searchAndSelectStuff(Map<String, String> params) {

    // Merges into existing presets, so a later call overrides the same keys.
    predefinedSelection.putAll(params);
  }

  /**
   * Getter for the selected configuration component.
   * 
   * @return selected configurationcomponent.
   */
  public ConfigurationComponent getSelectedConfigurationComponent() {
    return selectedConfigurationComponent;
  }

  /**
   * Setter for the selected configuration component.
   * 
   * @param file setter for the selected configurationcomponent.
   */
  public void setSelectedConfigurationComponent(ConfigurationComponent file) {
    setSelectedConfigurationComponent(file, true);
  }

  /**
   * With loadFurther false the selector is not asked to load events.
   */
  void setSelectedConfigurationComponent(ConfigurationComponent file, boolean loadFurther) {

    // The preset is removed before the lookup, so it applies at most once even when no component
    // matches.
    String component = predefinedSelection.remove("trv.component");

    if (component != null) {
      Optional<ConfigurationComponent> cc =
          Utilities.stream(availableConfigurationComponents).filter(c -> c.getName().equals(component)).findFirst();
      if (cc.isPresent()) {

        // A match replaces the given file. It goes through the public overload, so events load,
        // and channel loading then starts with clean-up.
        setSelectedConfigurationComponent(cc.get());
        loadSelectedConfigurationComponent(true);
        return;
      }
    }

    // Objects.equals handles null, and ConfigurationComponent.equals ignores the description, so
    // an equal component fires nothing.
    if (Objects.equals(selectedConfigurationComponent, file)) {
      return;
    }

    ConfigurationComponent oldValue = selectedConfigurationComponent;
    selectedConfigurationComponent = file;
    firePropertyChange("selectedConfigurationComponent", oldValue, selectedConfigurationComponent);

    if (selectedConfigurationComponent != null) {
      engine.getSelector().setSelectedEventContext(selectedConfigurationComponent.getTrigger(), false);
    }

    if (loadFurther) {
      // Called even when the new selection is null.
      engine.getSelector().loadEvents(selectedConfigurationComponent);
    }
  }

  /**
   * Start loading of channels for the selected configuration component.
   * 
   * @param cleanUpFirst should the current configuration be cleaned up first.
   */
  public void loadSelectedConfigurationComponent(boolean cleanUpFirst) {
    // Runs on the executor, capturing the selector's current event and index.
    engine.getExecutorService().execute(
        new ConfigurationLoader(selectedConfigurationComponent, engine.getSelector().getSelectedEvent(), engine
            .getSelector().getSelectedEventIndex(), cleanUpFirst));
  }

  /**
   * Setter for the selected configuration name.
   * 
   * @param name the name.
   */
  public void setSelectedConfigurationName(String name) {
    // The preset is removed before the check, so it is dropped when no names are loaded yet.
    String preName = predefinedSelection.remove("trv.configuration");

    if (preName != null && availableConfigurationNames != null) {
      // The recursive call no longer finds a preset and proceeds with preName as the requested
      // name.
      setSelectedConfigurationName(preName);
      return;
    }

    if (Objects.equals(selectedConfigurationName, name)) {
      return;
    }
    // Components from the previous name are cleared before the new loader starts, so listeners
    // never pair old components with the new name.
    setConfigurationComponents(null);
    setSelectedConfigurationComponent(null);

    String oldValue = selectedConfigurationName;
    selectedConfigurationName = name;
    // The current name list is passed so that "ALL" can expand. The loader runs on another thread,
    // so this change event usually fires before loading finishes.
    engine.getExecutorService().execute(
        new ConfigurationComponentLoader(engine.getSelector().getSelectedContext(), selectedConfigurationName,
            getConfigurationNames()));
    firePropertyChange("selectedConfigurationName", oldValue, selectedConfigurationName);
  }

  /**
   * Getter for the selected configuration name.
   * 
   * @return the name.
   */
  public String getSelectedConfigurationName() {
    return selectedConfigurationName;
  }

  /**
   * Returns whether the list changed. Arrays.equals compares element-wise using
   * ConfigurationComponent.equals and treats two nulls as equal.
   */
  private boolean setConfigurationComponents(ConfigurationComponent[] files) {
    if (Arrays.equals(availableConfigurationComponents, files)) {
      return false;
    }

    ConfigurationComponent[] oldValue = availableConfigurationComponents;
    availableConfigurationComponents = files;
    firePropertyChange("configurationComponents", oldValue, availableConfigurationComponents);
    return true;
  }

  /**
   * Getter for the available configuration components.
   * 
   * @return the components.
   */
  public ConfigurationComponent[] getConfigurationComponents() {
    return availableConfigurationComponents;
  }

  private void setConfigurationNames(String[] configNames) {
    if (Arrays.equals(availableConfigurationNames, configNames)) {
      return;
    }
    String[] oldValue = availableConfigurationNames;

    // A non-empty list gets "ALL" prepended, so {"A","B"} becomes {"ALL","A","B"}. Null or empty
    // is stored as given.
    if (configNames != null && configNames.length > 0) {
      availableConfigurationNames = new String[configNames.length + 1];
      System.arraycopy(configNames, 0, availableConfigurationNames, 1, configNames.length);
      availableConfigurationNames[0] = "ALL";
    } else {
      availableConfigurationNames = configNames;
    }

    firePropertyChange("configurationNames", oldValue, availableConfigurationNames);
  }

  void setSelectedDeviceContext(String selectedContext) {
    // Clearing the name first also clears the components and the selected component before the new
    // names arrive.
    setSelectedConfigurationName(null);
    engine.getExecutorService().execute(
        () -> setConfigurationNames(TEventArchive.getTransientRecorderConfigurationNames(selectedContext)));
  }

  /**
   * Getter for the list of available configuration names.
   * 
   * @return the names.
   */
  public String[] getConfigurationNames() {
    return availableConfigurationNames;
  }

  /**
   * List of the available user-configuration files.
   * 
   * @return list of the files.
   */
  public File[] getUserConfigurations() {
    // Returns a copy made under the lock, so callers can iterate it while loaders append.
    File[] files = null;
    synchronized (availableUserConfigurations) {
      files = availableUserConfigurations.toArray(new File[availableUserConfigurations.size()]);
    }
    return files;
  }

  /**
   * Selects the user configuration.
   * 
   * @param userConfiguration the file.
   */
  public void setSelectedUserConfiguration(File userConfiguration) {
    if (selectedUserConfiguration != null && selectedUserConfiguration.equals(userConfiguration)) {
      return;
    }
    File oldValue = selectedUserConfiguration;
    selectedUserConfiguration = userConfiguration;
    firePropertyChange("selectedUserConfiguration", oldValue, selectedUserConfiguration);
  }

  /**
   * Selected user configuration file.
   * 
   * @return file.
   */
  public File getSelectedUserConfiguration() {
    return selectedUserConfiguration;
  }

  private void addUserConfigurations(File... userConfigurations) {
    File[] oldValue = getUserConfigurations();
    // Compares snapshots, adds only files not yet present, and fires with old and new snapshots.
    if (Arrays.equals(oldValue, userConfigurations)) {
      return;
    }

    synchronized (availableUserConfigurations) {
      for (File f : userConfigurations) {
        if (!availableUserConfigurations.contains(f)) {
          availableUserConfigurations.add(f);
        }
      }
    }

    firePropertyChange("userConfigurations", oldValue, getUserConfigurations());
  }

  /**
   * Instructs the engine to load the selected user configuration.
   * 
   * @param cleanUpFirst should the current configuration be removed first.
   */
  public void loadSelectedUserConfiguration(boolean cleanUpFirst) {
    loadUserConfiguration(getSelectedUserConfiguration(), cleanUpFirst);
  }

  /**
   * Instructs the engine to load provided user configuration.
   * 
   * @param file the configuration file.
   * @param cleanUpFirst should the current configuration be removed first.
   */
  public void loadUserConfiguration(File file, boolean cleanUpFirst) {
    // Loading runs on the executor, so this returns before the configuration is applied.
    engine.getExecutorService().execute(() -> engine.loadConfiguration(file, cleanUpFirst));
  }

  /**
   * Instructs the engine to save the current configuration.
   * 
   * @param file the target file.
   */
  public void saveUserConfiguration(File file) {

    engine.getExecutorService().execute(() -> {
      File f = file;
      // The suffix is appended when missing, so "setup" becomes "setup.trv" in the same folder,
      // while "setup.TRV" is kept as is.
      if (!f.getAbsolutePath().toLowerCase().endsWith(USER_CONFIGURATION_SUFFIX)) {
        f = new File(f.getParentFile(), f.getName() + USER_CONFIGURATION_SUFFIX);
      }
      synchronized (recentFiles) {
        String old = f.getAbsolutePath();
        // The path moves to the end of the list. Entries beyond 10 are dropped from the front,
        // oldest first, and the properties are written while the lock is held.
        if (recentFiles.contains(old)) {
          recentFiles.remove(old);
        }
        recentFiles.add(f.getAbsolutePath());
        while (recentFiles.size() > 10) {
          recentFiles.remove(0);
        }
        saveProperties();
      }
      // The file is saved first and then added to the available list, which fires a change only if
      // it is new.
      engine.saveConfiguration(f);
      addUserConfigurations(f);
    });
  }

  /**
   * Saves the recent files and the device name setting.
   */
  public void saveProperties() {
    StringBuilder sb = new StringBuilder();

    for (String s : recentFiles) {
      // Each path is followed by ';', so two entries give "a;b;".
      sb.append(s).append(';');
    }

    Properties pr = new Properties();
    pr.put(RECENT_FILES, sb.toString());
    pr.put(DEVICE_NAMES_FROM_HEADER, String.valueOf(engine.getAdvancedSelector().isLoadDevicesFromHeader()));

    try (FileOutputStream fos = new FileOutputStream(new File(System.getProperty("user.home"), CONFIG_LOCATION))) {
      pr.store(fos, "");

    } catch (Exception e) {
      engine.reportException(e);
    }
  }

}
