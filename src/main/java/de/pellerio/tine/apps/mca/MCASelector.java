/*
 * Holds the chain of selections made in the viewer: a machine, then one of its configuration
 * files, then one of that file's configurations, plus a separate context, property and device path
 * for overview channels. Each setter stores the new value, fires a bean property change and then
 * clears or re-picks the selections that depend on it. Lists are loaded on the engine's executor
 * and come back through the private setters. Values passed to searchAndSelectStuff are used one
 * level at a time as each list arrives, so a start-up selection can reach all three levels.
 */
package de.pellerio.tine.apps.mca;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class MCASelector
{
	/**
	 * Loads the configuration files of one machine on the executor and hands them to
	 * setConfigurationFiles. The constructor takes a copy, which carries the handler and machine
	 * name but no cached configurations; if copying fails, the error is reported and data stays
	 * null.
	 */
	private class ConfigurationReader implements Runnable
	{
		private MachineData data;

		public ConfigurationReader(MachineData selected)
		{
			if (selected != null)
				try
				{
					data = selected.clone();
				}
				catch (CloneNotSupportedException e)
				{
					engine.reportException(e);
				}
		}

		public void run()
		{
			try
			{
				setConfigurationFiles(getConfigurationHandler().loadConfigurationFiles(data));
			}
			catch (Exception e)
			{
				engine.reportException(e);
			}
		}
	}

	private ConfigurationFile[] configurationFiles;
	private ConfigurationFile selectedConfigurationFile;
	private MachineData[] machineData;
	/**
	 * Starts true, so the first read asks for "IMPORTANT" contexts.
	 */
	private boolean importantContextsOnly = true;
	private MachineData selectedMachineData;
	private Configuration[] configurations;
	private Configuration selectedConfiguration;
	private MCAEngine engine;
	private MCAConfigurationHandler configurationHandler;
	private PropertyChangeSupport propertyChangeSupport;
	/**
	 * Start-up selection keyed by "mca.machine", "mca.subsystem" and "mca.configuration". Each key
	 * is removed when it is used, so it steers only the first non-null list of its level.
	 */
	private final Map<String, String> predefinedSelection = new HashMap<String, String>();
	private String overviewSelectedContext;
	private String overviewSelectedProperty;
	private String overviewSelectedDevice;
	/**
	 * Viewer configurations of the overview context, replaced on the Swing thread. It starts empty
	 * so getOverviewSelectedServer can loop over it without a null check.
	 */
	private MachineConfiguration[] overviewConfigurations = new MachineConfiguration[0];

	MCASelector(MCAEngine engine)
	{
		this.engine = engine;
	}

	/**
	 * Merges the parameters, then uses "mca.machine" at once; the other keys wait for their lists
	 * to load. A missing machine key gives null, which matches no machine name, so nothing is
	 * selected.
	 */
	void searchAndSelectStuff(Map<String, String> params)
	{
		predefinedSelection.putAll(params);
		searchAndSelectedMachineData(predefinedSelection.remove("mca.machine"));
	}

	MCAConfigurationHandler getConfigurationHandler()
	{
		if (configurationHandler == null)
			configurationHandler = new MCAConfigurationHandler(engine);
		return configurationHandler;
	}

	/**
	 * Lists only the important archive contexts, or all of them; the list is read again.
	 */
	public void setImportantContextsOnly(boolean important)
	{
		if (importantContextsOnly == important)
			return;
		importantContextsOnly = important;
		// Dropping the cache makes the next getMachineData read again with the new filter; the
		// current machine selection is kept.
		machineData = null;
		firePropertyChange("importantContextsOnly", !important, important);
	}

	public MachineData[] getMachineData()
	{
		// Read lazily and cached. After a failure the error is reported, null is returned and the
		// next call tries again.
		if (machineData == null)
			try
			{
				machineData = getConfigurationHandler().readMachineData(importantContextsOnly ? "IMPORTANT" : "ALL");
			}
			catch (Exception e)
			{
				engine.reportException(e);
			}
		return machineData;
	}

	private void searchAndSelectedMachineData(String machine)
	{
		final MachineData[] data = getMachineData();
		if (data != null)
			for (MachineData d : data)
				if (d.getMachineName().equals(machine))
				{
					setSelectedMachineData(d);
					break;
				}
	}

	public void setSelectedMachineData(MachineData selected)
	{
		// Compared by identity, so an equal but distinct MachineData still triggers a reload.
		if (selectedMachineData == selected)
			return;
		final MachineData old = selectedMachineData;
		selectedMachineData = selected;
		// When files were loaded, clearing them cascades through the selected file, its
		// configurations and the selected configuration. All of these are cleared before listeners
		// hear of the new machine.
		setConfigurationFiles(null);
		engine.removeAllOverViewChannel();
		firePropertyChange("selectedMachineData", old, selectedMachineData);
		// The new list arrives later, from the executor, through ConfigurationReader.
		engine.getExecutorService().execute(new ConfigurationReader(selected));
	}

	public MachineData getSelectedMachineData()
	{
		return selectedMachineData;
	}

	private void setConfigurationFiles(ConfigurationFile[] files)
	{
		// Skips when nothing changed: the arrays are equal element by element, or both are null.
		if (configurationFiles != null && Arrays.equals(configurationFiles, files)
		        || configurationFiles == null && files == null)
			return;
		final ConfigurationFile[] oldValue = configurationFiles;
		configurationFiles = files;
		firePropertyChange("configurationFiles", oldValue, configurationFiles);
		// The subsystem key is read only for a loaded list. The null reset from
		// setSelectedMachineData therefore leaves it in place for the list that follows.
		String system = files == null ? null : predefinedSelection.remove("mca.subsystem");
		// Without a usable predefined name, a current selection is kept if the new list holds it.
		// Otherwise the first file is taken, or the selection is cleared when the list is null or
		// empty; with no current selection nothing is picked. Example: B is selected and the new
		// list is [A, C], so A is selected.
		if (system == null || !searchAndSelectConfigurationFile(system))
			if (selectedConfigurationFile != null)
				if (files == null || files.length <= 0)
					setSelectedConfigurationFile(null);
				else
				{
					boolean exists = false;
					for (ConfigurationFile candidate : files)
						if (selectedConfigurationFile.equals(candidate))
						{
							exists = true;
							break;
						}
					if (!exists)
						setSelectedConfigurationFile(files[0]);
				}
	}

	/**
	 * Matches on getName; the first match wins.
	 */
	private boolean searchAndSelectConfigurationFile(String name)
	{
		if (configurationFiles != null)
			for (ConfigurationFile file : configurationFiles)
				if (file.getName().equals(name))
				{
					setSelectedConfigurationFile(file);
					return true;
				}
		return false;
	}

	public ConfigurationFile[] getConfigurationFiles()
	{
		return configurationFiles;
	}

	public void setSelectedConfigurationFile(final ConfigurationFile file)
	{
		// Only null to null is skipped; selecting the same file again fires again and reloads its
		// configurations.
		if (selectedConfigurationFile == null && file == null)
			return;
		final ConfigurationFile oldValue = selectedConfigurationFile;
		selectedConfigurationFile = file;
		firePropertyChange("selectedConfigurationFile", oldValue, selectedConfigurationFile);
		// Configurations are read on the executor, while clearing happens at once.
		if (file != null)
			engine.getExecutorService().execute(new Runnable()
			{
				public void run()
				{
					setConfigurations(file.getConfigurations());
				}
			});
		else
			setConfigurations(null);
	}

	public void setSelectedConfiguration(Configuration configuration)
	{
		// Compared with equals, unlike the identity check on machines.
		if (selectedConfiguration != null && selectedConfiguration.equals(configuration)
		        || selectedConfiguration == null && configuration == null)
			return;
		final Configuration oldValue = selectedConfiguration;
		selectedConfiguration = configuration;
		firePropertyChange("selectedConfiguration", oldValue, selectedConfiguration);
		// The engine is told after the listeners, also when the selection becomes null.
		engine.setSelectedMainChannel(selectedConfiguration);
	}

	public Configuration getSelectedConfiguration()
	{
		return selectedConfiguration;
	}

	/**
	 * Has no change check of its own: it always stores the list and applies the selection rules
	 * below again.
	 */
	private void setConfigurations(Configuration[] configurations)
	{
		Configuration[] oldValue = this.configurations;
		this.configurations = configurations;
		firePropertyChange("configurations", oldValue, this.configurations);
		// Same rules as setConfigurationFiles, with the "mca.configuration" key matched against
		// descriptions.
		String configuration = configurations == null ? null : predefinedSelection.remove("mca.configuration");
		if (configuration == null || !searchAndSelectConfiguration(configuration))
			if (selectedConfiguration != null)
				if (configurations == null || configurations.length <= 0)
					setSelectedConfiguration(null);
				else
				{
					boolean exists = false;
					for (Configuration candidate : configurations)
						if (selectedConfiguration.equals(candidate))
						{
							exists = true;
							break;
						}
					if (!exists)
						setSelectedConfiguration(configurations[0]);
				}
	}

	private boolean searchAndSelectConfiguration(String configuration)
	{
		if (this.configurations != null)
			for (Configuration c : this.configurations)
				if (c.getDescription().equals(configuration))
				{
					setSelectedConfiguration(c);
					return true;
				}
		return false;
	}

	public Configuration[] getConfigurations()
	{
		return configurations;
	}

	public ConfigurationFile getSelectedConfigurationFile()
	{
		return selectedConfigurationFile;
	}

	/**
	 * Selects the context browsed for overview channels. Its browsable properties (the machine's
	 * "properties" configuration) are read on the executor and fired as "overviewProperties" on
	 * the Swing thread; a selected property the context doesn't offer is cleared first.
	 */
	public void setOverviewSelectedContext(String context)
	{
		// Null-safe comparison, so null to null is also skipped.
		if (context == null ? overviewSelectedContext == null : context.equals(overviewSelectedContext))
			return;
		String oldValue = overviewSelectedContext;
		overviewSelectedContext = context;
		firePropertyChange("overviewSelectedContext", oldValue, context);
		// The machine list and viewer configurations are read off the Swing thread; the result and
		// any follow-up selection change are applied back on it.
		engine.getExecutorService().execute(() -> {
			MachineData[] data = getMachineData();
			// The context is matched against machine names; no machine list or no match gives an
			// empty array.
			final MachineConfiguration[] c = data == null ? new MachineConfiguration[0] : Arrays.stream(data)
					.filter(d -> d.getMachineName().equals(context)).findFirst()
					.map(MachineData::getViewerConfigurations).orElse(new MachineConfiguration[0]);
			// Properties keep their first-seen order without repeats: configurations for P, Q and
			// P give [P, Q].
			String[] properties = Arrays.stream(c).map(MachineConfiguration::getProperty).distinct().toArray(String[]::new);
			SwingUtilities.invokeLater(() -> {
				// Stored before the property check because getOverviewSelectedServer reads this
				// array.
				overviewConfigurations = c;
				// An absent property is cleared before "overviewProperties" fires, so listeners
				// never see a selection outside the new list. The old value passed is null, so the
				// list event is always delivered.
				if (!Arrays.asList(properties).contains(overviewSelectedProperty))
					setOverviewSelectedProperty(null);
				firePropertyChange("overviewProperties", null, properties);
			});
		});
	}

	public String getOverviewSelectedContext()
	{
		return overviewSelectedContext;
	}

	/**
	 * Selects the property browsed for overview channels. The devices of its server are read on
	 * the executor and fired as "overviewDevices" on the Swing thread; a selected device the
	 * server doesn't have is cleared first.
	 */
	public void setOverviewSelectedProperty(String property)
	{
		if (property == null ? overviewSelectedProperty == null : property.equals(overviewSelectedProperty))
			return;
		String oldValue = overviewSelectedProperty;
		overviewSelectedProperty = property;
		firePropertyChange("overviewSelectedProperty", oldValue, property);
		// Context and server are captured now; the server comes from the configurations of the
		// current context.
		final String context = overviewSelectedContext, server = getOverviewSelectedServer();
		// No device read happens when the property is cleared or no configuration offers it, and
		// "overviewDevices" is then not fired.
		if (property == null || server == null)
			return;
		engine.getExecutorService().execute(() -> {
			try
			{
				String[] devices = engine.getDevicesArray(context, server, property);
				SwingUtilities.invokeLater(() -> {
					// A null device list also clears the device, and null is fired as the list.
					if (devices == null || !Arrays.asList(devices).contains(overviewSelectedDevice))
						setOverviewSelectedDevice(null);
					firePropertyChange("overviewDevices", null, devices);
				});
			}
			catch (Exception e)
			{
				// A failed read is reported and leaves the device list and the selected device
				// unchanged.
				engine.reportException(e);
			}
		});
	}

	public String getOverviewSelectedProperty()
	{
		return overviewSelectedProperty;
	}

	/**
	 * @return the server of the selected overview property, null if none is selected
	 */
	public String getOverviewSelectedServer()
	{
		// The first configuration with the property wins. Properties are never null because the
		// constructor substitutes "", so a null selection matches none and null is returned.
		for (MachineConfiguration c : overviewConfigurations)
			if (c.getProperty().equals(overviewSelectedProperty))
				return c.getServer();
		return null;
	}

	public void setOverviewSelectedDevice(String device)
	{
		// Has no change check of its own; PropertyChangeSupport skips the event when old and new
		// are equal and non-null.
		String oldValue = overviewSelectedDevice;
		overviewSelectedDevice = device;
		firePropertyChange("overviewSelectedDevice", oldValue, device);
	}

	public String getOverviewSelectedDevice()
	{
		return overviewSelectedDevice;
	}

	protected void firePropertyChange(String property, Object oldValue, Object newValue)
	{
		// Until a listener registers there is no support object, and events are dropped.
		if (propertyChangeSupport == null)
			return;
		// A listener's exception is reported instead of thrown, so the setter that fired still
		// goes on to update the selections that depend on it.
		try
		{
			propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
		}
		catch (Exception e)
		{
			engine.reportException(e);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// Created lazily on the first listener, with this selector as the event source.
		if (propertyChangeSupport == null)
			propertyChangeSupport = new PropertyChangeSupport(this);
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		if (propertyChangeSupport == null)
			return;
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener listener)
	{
		if (propertyChangeSupport == null)
			propertyChangeSupport = new PropertyChangeSupport(this);
		propertyChangeSupport.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener listener)
	{
		if (propertyChangeSupport == null)
			return;
		propertyChangeSupport.removePropertyChangeListener(property, listener);
	}
}
