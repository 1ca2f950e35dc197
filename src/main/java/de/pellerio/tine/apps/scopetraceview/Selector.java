/*
 * Keeps the viewer's selection state (context, trace configuration, history configuration, device,
 * trend device and trend index) and announces each change as a named property change event. Lists
 * are fetched by Runnable queries, mostly on the engine's executor. The queries hand their results
 * to private setters, which pick a default entry and so start the next query: a context leads to
 * configurations, a configuration leads to devices, and devices plus the engine's trace channels
 * form the trend device list. A map of predefined selections, filled by searchAndSelectStuff, is
 * used up key by key as lists arrive. While a key is still waiting, the matching setter ignores
 * calls. Queries report progress through the engine's state machine.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.ScopeTraceViewer;
import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.State.ApplicationState;
import de.pellerio.tine.apps.scopetraceview.ScopeTraceEngine.Sequence;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.HstCfg;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Setters are called from executor threads as well as from callers, and only the selected
 * configuration accessors are synchronized.
 */
public class Selector extends PropertyChangeSupportAdapter {

	private ScopeTraceEngine engine;

	private String[] predefinedConfigNames;

	/**
	 * Trace configurations of the selected context, with trimmed descriptions; null until loaded
	 * or after a failed query.
	 */
	private Configuration[] configurations;
	private Configuration selectedConfiguration;

	/**
	 * History trace configurations of the selected context; they are only stored and announced,
	 * never selected automatically.
	 */
	private Configuration[] historyConfigurations;
	private Configuration selectedHistoryConfiguration;

	private String[] availableDevices;
	private String selectedDevice;

	private String[] availableContexts;
	private String selectedContext;

	/**
	 * Loads the device names for one configuration and passes them to setAvailableDevices, which
	 * picks a device and rebuilds the trend device list; a null configuration just clears the
	 * list.
	 */
	private class DevicesQuery implements Runnable {

		private final Configuration configuration;

		public DevicesQuery(Configuration configuration) {
			this.configuration = configuration;
		}

		@Override
		public void run() {
			if (configuration == null) {
				setAvailableDevices(null);
				return;
			}

			try {
				engine.getStateMachine().setState(new State(ApplicationState.LOADING_DATA,
						"Searching for devices of " + configuration.getContext() + "/" + configuration.getServer()));

				String[] devices = TQuery.getDeviceNames(configuration.getContext(), configuration.getServer());

				TQuery.getDeviceProperties(configuration.getContext(), configuration.getServer(),
						configuration.getDevice());

				// When TQuery reports no device query function but does report a property query
				// function, the only device offered is the one the configuration names; otherwise
				// the names are fetched again, limited to the configuration's property, replacing
				// the first list.
				if (!TQuery.devices_have_query_function && TQuery.properties_have_query_function) {
					/*
					 * for environment without device query but with property query. If the user
					 * selected some property, allow him to continue.
					 */
					devices = new String[] { configuration.getDevice() };
				} else {
					devices = TQuery.getDeviceNames(configuration.getContext(), configuration.getServer(),
							configuration.getProperty());
				}

				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Devices loaded."));
				setAvailableDevices(devices);

			} catch (NullPointerException e) {
				// A NullPointerException clears the list without a report, while any other
				// exception is first reported to the engine; both paths end in the NORMAL state.
				setAvailableDevices(null);
				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Devices query failed."));
			} catch (Exception e) {
				engine.reportException(e);
				setAvailableDevices(null);
				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Devices query failed."));
			}
		}
	}

	/**
	 * Fetches the names of the predefined viewer configurations for a context;
	 * setPredefinedConfigNames may then apply a waiting predefined configuration.
	 */
	private class PredefinedConfigNamesQuery implements Runnable {

		private final String context;

		public PredefinedConfigNamesQuery(String context) {
			this.context = context;
		}

		@Override
		public void run() {
			try {
				engine.getStateMachine().setState(new State(ApplicationState.LOADING_DATA, "Loading predefined configurations list."));
				String[] devices = THistory.getViewerTraceConfigurationNames(context);

				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Predefined configurations list loaded."));

				setPredefinedConfigNames(devices);

			} catch (NullPointerException e) {
				System.err.println("Configuration names query for context '" + context + "' failed.");
				setPredefinedConfigNames(null);
				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Configuration names query failed."));
			} catch (Exception e) {
				engine.reportException(e);
				setPredefinedConfigNames(null);
				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Configuration names query failed."));
			}
		}
	}

	/**
	 * Turns the archive's selectable trace configurations into Configuration objects, trimming
	 * each description so it can be matched exactly against a predefined "stv.config" value in
	 * setAvailableConfigurations.
	 */
	private class ConfigurationQuery implements Runnable {
		private String context;

		public ConfigurationQuery(String context) {
			this.context = context;
		}

		@Override
		public void run() {
			try {
				engine.getStateMachine().setState(new State(ApplicationState.LOADING_DATA, "Loading configurations."));
				HstCfg[] c = THistory.getSelectableTracesConfiguration(context);

				// The state returns to NORMAL before the result is checked, so a null result
				// leaves the "Configurations loaded." message in place.
				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Configurations loaded."));

				if (c == null) {
					setAvailableConfigurations(null);
					return;
				}
				Configuration[] configurations = new Configuration[c.length];
				for (int i = 0; i < c.length; i++) {
					configurations[i] = new Configuration(c[i].getName(), c[i].getDescription().trim(), c[i].getContext(), c[i].getServer(), c[i].getProperty(),
							c[i].getDevice(), c[i].getIndex(), c[i].getGraphMode(), c[i].getDrawMode());

				}
				setAvailableConfigurations(configurations);

			} catch (NullPointerException e) {
				System.err.println("Configurations query for context '" + context + "' failed.");
				setAvailableConfigurations(null);
				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Configurations query failed."));
			} catch (Exception e) {
				engine.reportException(e);
				setAvailableConfigurations(null);
				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Configurations query failed"));
			}
		}
	}

	/**
	 * Works like ConfigurationQuery but asks for property configurations of type "TRACE", keeps
	 * descriptions untrimmed, and the result is only stored and announced.
	 */
	private class HistoryConfigurationQuery implements Runnable {
		private final String context;

		public HistoryConfigurationQuery(String context) {
			this.context = context;
		}

		@Override
		public void run() {
			try {
				engine.getStateMachine().setState(new State(ApplicationState.LOADING_DATA, "Loading configurations."));
				HstCfg[] c = THistory.getSelectableProptiesConfiguration(context, "TRACE");

				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Configurations loaded."));

				if (c == null) {
					setAvailableHistoryConfigurations(null);
					return;
				}
				Configuration[] configurations = new Configuration[c.length];
				for (int i = 0; i < c.length; i++) {
					configurations[i] = new Configuration(c[i].getName(), c[i].getDescription(), c[i].getContext(), c[i].getServer(), c[i].getProperty(), c[i].getDevice(),
							c[i].getIndex(), c[i].getGraphMode(), c[i].getDrawMode());
				}
				setAvailableHistoryConfigurations(configurations);


			} catch (NullPointerException e) {
				System.err.println("Configurations query for context '" + context + "' failed.");
				setAvailableHistoryConfigurations(null);
				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Configurations query failed."));
			} catch (Exception e) {
				engine.reportException(e);
				setAvailableHistoryConfigurations(null);
				engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Configurations query failed."));
			}
		}
	}

	/**
	 * Rebuilds the trend index choices for one device property from the length in its trace
	 * header.
	 */
	private class IndexQuery implements Runnable {
		private final String context;
		private final String server;
		private final String device;
		private final String property;

		public IndexQuery(String context, String server, String device, String property) {
			this.context = context;
			this.server = server;
			this.property = property;
			this.device = device;
		}

		@Override
		public void run() {
			// Selection and list are reset to the time stamp entry first, so a missing parameter,
			// a null header or a failure leaves exactly that one choice.
			setSelectedTrendIndex("NONE (Plot time stamps)");
			setAvailableTrendIndexes(new String[] { "NONE (Plot time stamps)" });
			if (server == null || context == null || device == null || property == null) {
				return;
			}
			try {
				/*
				 * Load trace header
				 */
				final ConnectionParameters cp = new ConnectionParameters("TINE", context, server, device, property, AccessMode.READ, 1000);

				final TraceHeader header = loadTraceHeader(cp);

				if (header == null) {
					return;
				}
				/*
				 * Determine array size
				 */

				final int size = header.getArraySize();
				// Slot 0 holds the time stamp entry and the element positions follow; for example,
				// an array size of 3 gives the list NONE, "0", "1", "2".
				final String[] array = new String[size + 1];
				array[0] = "NONE (Plot time stamps)";
				for (int i = 0; i < size; i++) {
					array[i + 1] = String.valueOf(i);
				}
				setAvailableTrendIndexes(array);
			} catch (Exception e) {
				engine.reportException(e);
			}
		}
	}

	/**
	 * Identifies a trend source by context, server, device and property; equality and hash cover
	 * all four fields, so the set in setUpDevices drops only exact repeats.
	 */
	public static final class DeviceProperty {
		public final String device;
		public final String property;
		public final String server;
		public final String context;

		public DeviceProperty(final String context, final String server, final String device, final String property) {
			this.device = device;
			this.property = property;
			this.server = server;
			this.context = context;
		}

		@Override
		public String toString() {
			// Only device and property are shown, so entries that differ only in server or context
			// print the same.
			return device + "/" + property;
		}

		@Override
		public int hashCode() {
			return Objects.hash(device, property, server, context);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final DeviceProperty other = (DeviceProperty) obj;
			return Objects.equals(device, other.device) && Objects.equals(property, other.property)
					&& Objects.equals(server, other.server) && Objects.equals(context, other.context);
		}
	}


	/**
	 * Chooses which archive context list loadContexts asks for; isImportantContextsOnly turns it
	 * into the value sent.
	 */
	private boolean importantContextsOnly = true;

	private DeviceProperty[] availableTrendDevices;

	private DeviceProperty selectedTrendDevice;
	/**
	 * Starts with just the time stamp entry, which getSelectedTrendIndexAsInt maps to 0.
	 */
	private String[] availableTrendIndexes = new String[] { "NONE (Plot time stamps)" };
	private String selectedTrendIndex;

	/**
	 * Holds the predefined selections under the keys "stv.machine", "stv.config", "stv.device",
	 * "stv.sequence" and "stv.configuration". Each key is removed when its list arrives, and while
	 * a key is still present the matching setter does nothing.
	 */
	private final Map<String, String> predefinedSelection = new HashMap<>();

	Selector(ScopeTraceEngine e) {
		super(false);
		engine = e;
		// Any change to the engine's trace channels rebuilds the trend device list.
		engine.addPropertyChangeListener("traceChannels", ev -> {
			setUpDevices();
		});
	}

	/**
	 * Adds one entry per trace channel first, built from its history context, server and property
	 * with the channel's device name. Then it adds each available device with the selected
	 * configuration's context, server and property. The insertion-ordered set keeps the channel
	 * entries first and drops repeats.
	 */
	private void setUpDevices() {
		final TraceChannel[] channels = engine.getTraceChannels();

		final Set<DeviceProperty> devices = new LinkedHashSet<>();

		for (final TraceChannel c : channels) {
			final HistoryParameters p = c.getHistoryParameters();
			final ConnectionParameters cp = c.getConnectionParameters();
			devices.add(new DeviceProperty(p.getHistoryContext(), p.getHistoryServer(), cp.getDeviceName(), p.getHistoryProperty()));
		}
		final Configuration conf = getSelectedConfiguration();
		final String[] devs = getAvailableDevices();

		if (devs != null) {
			for (final String s : devs) {
				devices.add(new DeviceProperty(conf.getContext(), conf.getServer(), s, conf.getProperty()));
			}
		}
		setAvailableTrendDevices(devices.toArray(new DeviceProperty[devices.size()]));
	}

	public void setImportantContextsOnly(boolean importantContextsOnly) {
		if (this.importantContextsOnly == importantContextsOnly) {
			return;
		}
		// The old and new values sent are the strings "IMPORTANT" or "ALL", not booleans.
		String oldValue = isImportantContextsOnly();
		this.importantContextsOnly = importantContextsOnly;
		// Contexts reload on the executor, so the event below fires before the new list arrives.
		loadContexts();


		firePropertyChange("importantContextsOnly", oldValue, isImportantContextsOnly());
	}

	/**
	 * Returns the filter passed to THistory.getArchiveServerContexts: "IMPORTANT" when the flag is
	 * set, otherwise "ALL".
	 */
	public String isImportantContextsOnly() {
		if (importantContextsOnly) {
			return "IMPORTANT";
		} else {
			return "ALL";
		}
	}

	/**
	 * Fetches the archive contexts on the executor, sorts them and passes them to
	 * setAvailableContexts, which may select a predefined context on this same thread.
	 */
	private void loadContexts() {
		engine.getExecutorService().execute(() -> {
			try {
				engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Searching for contexts.");
				String[] contexts = THistory.getArchiveServerContexts(isImportantContextsOnly());
				engine.getStateMachine().setState(ApplicationState.NORMAL, "Contexts loaded.");
				if (contexts != null) {
					Arrays.sort(contexts);
				}
				setAvailableContexts(contexts);
			} catch (NullPointerException e) {
				System.err.println("Context query failed.");
			} catch (Exception e) {
				engine.reportException(e);
			} finally {
				// The state always ends as NORMAL with an empty message, which overwrites
				// "Contexts loaded.".
				engine.getStateMachine().setState(ApplicationState.NORMAL, "");
			}
		});
	}

	/**
	 *
	 * @param p
	 *            connection parameters
	 * @return the trace header for the given trace
	 */
	TraceHeader loadTraceHeader(ConnectionParameters p) {
		// Tries the property's "INFO" companion first. If its information cannot be read, a header
		// is built from the plain property's first information entry, using the fixed values 0,
		// 1.0 and 0.0 and no X axis data. Otherwise the INFO structure is fetched and parsed field
		// by field. An aborted engine gives null, and non-runtime exceptions are reported before
		// null is returned.
		try {

			TPropertyQuery[] info = null;

			try {
				info = TQuery.getPropertyInformation(p.getDeviceContext(), p.getDeviceGroup(), p.getDeviceName(),
						p.getDeviceProperty() + "." + "INFO");
			} catch (Exception e) {
				engine.reportException(e);
			}

			// Checked after each remote step, so an aborted engine stops before any further
			// network call.
			if (engine.isAborted()) {
				return null;
			}

			if (info == null) {
				info = TQuery.getPropertyInformation(p.getDeviceContext(), p.getDeviceGroup(), p.getDeviceName(),
						p.getDeviceProperty());
				if (info != null) {
					TraceHeader header = new TraceHeader(info[0].prpName, info[0].prpDescription, info[0].prpFormat, info[0].prpSize, 0, 1.0, 0.0,
							info[0].rngUnits, info[0].prpMaxValue, info[0].prpMinValue, info[0].prpUnits, null);
					return header;
				} else {
					return null;
				}
			}

			String tag = null;
			/*
			 * Find INFO tag
			 */

			int index = 0;
			// The first entry with a non-empty tag supplies the structure tag and the size used
			// below; when no entry has a tag, tag stays null and entry 0 is used.
			for (int i = 0; i < info.length; i++) {
				if (info[i].prpTag.length() > 0) {
					tag = info[i].prpTag;
					index = i;
					break;
				}
			}
			/*
			 * Acquire tag
			 */
			TQuery.AcquireAndRegisterStructInfo(p.getDeviceContext(), p.getDeviceGroup(), tag);

			if (engine.isAborted()) {
				return null;
			}

			int ssiz = TStructRegistry.getSizeInBytes(tag);

			TDataType dataOut;
			// A size of -1 means no structure size is known, and a plain buffer of prpSize bytes
			// is used. Otherwise the buffer holds prpSize structures; for example, a 40-byte
			// structure with size 2 needs 80 bytes.
			if (ssiz != -1) {
				ssiz = ssiz * info[index].prpSize;
				byte[] sdata = new byte[ssiz];
				dataOut = new TDataType(sdata, tag);

			} else {
				ssiz = info[index].prpSize;
				byte[] sdata = new byte[ssiz];
				dataOut = new TDataType(sdata);

			}

			/*
			 * Request trace header
			 */
			TLink tLink = new TLink("/" + p.getDeviceContext() + "/" + p.getDeviceGroup() + "/" + p.getDeviceName(),
					p.getDeviceProperty() + "." + "INFO", dataOut, new TDataType(), (short) 1);
			// The link is closed straight after the synchronous call, and only the returned code
			// decides success.
			int handle = tLink.execute(2000, true);
			tLink.close();
			// Any non-zero handle counts as failure here, as it does in getXAxisData.
			if (handle != 0) {
				throw new CommonException(this,
						"Error while loading header for trace '" + p.getRemoteName() + "'. " + TErrorList.getErrorString(handle) + " was returned.");
			}

			// The structure is written out one field per line. Each line keeps only the trimmed
			// text after its first '>' character (code 62), or the whole line when it has none.
			dataOut.setArrayDelimiter("\n");
			String[] header = dataOut.toString().split("\n");

			for (int i = 0; i < header.length; i++) {
				header[i] = header[i].substring(header[i].indexOf(62) + 1).trim();
			}

			// Fields are read by position. Index 3 is parsed as the X axis length for
			// getXAxisData, and indexes 0 to 10 fill the header. Fewer than eleven lines or a
			// non-numeric field throws a runtime exception and yields null.
			double[] data = getXAxisData(Integer.parseInt(header[3]), p);

			TraceHeader th = new TraceHeader(header[0], header[1], Integer.parseInt(header[2]), Integer.parseInt(header[3]), Integer.parseInt(header[4]),
					Double.parseDouble(header[5]), Double.parseDouble(header[6]), header[7], Double.parseDouble(header[8]), Double.parseDouble(header[9]), header[10], data);

			return th;
		} catch (RuntimeException e) {
			// runtime failures silently yield no header
		} catch (Exception e) {
			engine.reportException(e);
		}
		return null;
	}


	/**
	 * Fetches the double values for the data's X axis
	 *
	 * @param length
	 *            of the X data
	 * @param p
	 *            connection parameters
	 * @return double array with the X axis data
	 */
	private double[] getXAxisData(int length, ConnectionParameters p) {
		// Reads the property's "XAXIS" companion into a double array of the given length. A
		// non-zero return code or any exception, including one from a negative length, yields null
		// instead of an error.
		try {
			final double[] data = new double[length];
			final TDataType dataOut = new TDataType(data);
			final TLink tLink = new TLink("/" + p.getDeviceContext() + "/" + p.getDeviceGroup() + "/" + p.getDeviceName(),
					p.getDeviceProperty() + "." + "XAXIS", dataOut, new TDataType(), (short) 1);
			int handle = tLink.execute(2000, true);
			tLink.close();
			if (handle != 0) {
				return null;
			}
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Merges the given predefined selections. If contexts are already known, the predefined
	 * context is applied at once with queries on the executor; otherwise loading the contexts
	 * applies it when they arrive.
	 */
	void searchAndSelectStuff(Map<String, String> params) {
		predefinedSelection.putAll(params);

		if (availableContexts != null) {
			// remove runs before setSelectedContext checks the map, so the key is already gone and
			// the call is not blocked; a missing key passes null.
			setSelectedContext(predefinedSelection.remove("stv.machine"), true);
		} else {
			loadContexts();
		}
	}

	/**
	 * Only stores and announces the history configuration; no query follows.
	 */
	public void setSelectedHistoryConfiguration(Configuration selected) {
		if ((selectedHistoryConfiguration != null && selectedHistoryConfiguration.equals(selected)) || (selectedHistoryConfiguration == null && selected == null)) {
			return;
		}
		Configuration oldValue = this.selectedHistoryConfiguration;

		selectedHistoryConfiguration = selected;

		firePropertyChange("selectedHistoryConfiguration", oldValue, selectedHistoryConfiguration);

	}

	public Configuration getSelectedHistoryConfiguration() {
		return selectedHistoryConfiguration;
	}

	/**
	 * Ignored while a predefined "stv.config" is waiting. Otherwise the device query starts before
	 * the change event, and a null selection also clears the trend devices and trend indexes.
	 */
	public synchronized void setSelectedConfiguration(Configuration selected) {
		if ((this.selectedConfiguration != null && this.selectedConfiguration.equals(selected))
				|| (this.selectedConfiguration == null && selected == null)) {
			return;
		}

		if (predefinedSelection.get("stv.config") != null) {
			return;
		}


		Configuration oldValue = this.selectedConfiguration;
		this.selectedConfiguration = selected;

		// Runs even for null, in which case DevicesQuery clears the device list.
		engine.getExecutorService().execute(new DevicesQuery(selected));

		firePropertyChange("selectedConfiguration", oldValue, selectedConfiguration);

		if (selectedConfiguration == null) {
			setAvailableTrendDevices(null);
			setAvailableTrendIndexes(null);
		}
	}

	public synchronized Configuration getSelectedConfiguration() {
		return selectedConfiguration;
	}

	/**
	 * Ignored when the value is unchanged or while a predefined "stv.device" is waiting.
	 */
	public void setSelectedDevice(String selectedDevice) {
		if ((this.selectedDevice != null && this.selectedDevice.equals(selectedDevice))
				|| (this.selectedDevice == null && selectedDevice == null)) {
			return;
		}
		if (predefinedSelection.get("stv.device") != null) {
			return;
		}
		String oldValue = this.selectedDevice;
		this.selectedDevice = selectedDevice;
		firePropertyChange("selectedDevice", oldValue, this.selectedDevice);
	}

	public String getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * Stores the device list and picks a device: the waiting predefined device if it is listed,
	 * else the first entry, else none. The finally block announces the list and rebuilds the trend
	 * devices on every path past the equality check, the early returns included.
	 */
	private void setAvailableDevices(String[] availableDevices) {
		if ((this.availableDevices != null && availableDevices != null && Arrays.equals(this.availableDevices, availableDevices))
				|| (this.availableDevices == null && availableDevices == null)) {
			return;
		}
		String[] oldValue = this.availableDevices;
		this.availableDevices = availableDevices;

		try {
			if (this.availableDevices == null) {
				setSelectedDevice(null);
				return;
			}


			String config = predefinedSelection.remove("stv.device");

			if (config != null) {
				// The sequence key is used up only together with a device key;
				// Sequence.getSequence receives null when no sequence was given.
				final Sequence s = Sequence.getSequence(predefinedSelection.remove("stv.sequence"));

				for (int i = 0; i < this.availableDevices.length; i++) {
					if (this.availableDevices[i].equals(config)) {
						setSelectedDevice(this.availableDevices[i]);


						// On the executor, all current trace channels are replaced by one channel
						// for the selected configuration and device on the top chart.
						engine.getExecutorService().execute(() -> {
							engine.removeChannels(engine.getTraceChannels());


							engine.addChannel(getSelectedConfiguration(), getSelectedDevice(), ScopeTraceViewer.Charts.Top, s, true);

						});
						return;
					}
				}
			}


			if (this.availableDevices.length > 0) {
				setSelectedDevice(this.availableDevices[0]);
			} else {
				setSelectedDevice(null);
			}

		} finally {
			firePropertyChange("availableDevices", oldValue, this.availableDevices);

			setUpDevices();
		}
	}

	public String[] getAvailableDevices() {
		return availableDevices;
	}

	private void setAvailableContexts(String[] availableMachines) {
		if ((this.availableContexts != null && availableMachines != null && Arrays.equals(this.availableContexts, availableMachines))) {
			return;
		}
		String[] oldValue = this.availableContexts;
		this.availableContexts = availableMachines;


		/*
		 * Select the predefined context once the contexts are known, before the list is
		 * announced: the context menu selects its first entry while no context is selected.
		 */
		String context = predefinedSelection.remove("stv.machine");
		// Passing false runs the three context queries on this thread, so configurations and names
		// are loaded before availableContexts is announced.
		if (context != null) {
			setSelectedContext(context, false);
		}
		firePropertyChange("availableContexts", oldValue, this.availableContexts);
	}

	public String[] getAvailableContexts() {
		return availableContexts;
	}

	public String getSelectedContext() {
		return selectedContext;
	}


	/**
	 * Ignored when the value is unchanged or while "stv.machine" is waiting. After announcing the
	 * change, it starts the configuration, history configuration and predefined name queries,
	 * either on the executor or one after another on the calling thread.
	 */
	private void setSelectedContext(String selectedMachine, boolean separateThread) {
		if ((this.selectedContext != null && this.selectedContext.equals(selectedMachine))
				|| (this.selectedContext == null && selectedMachine == null)) {
			return;
		}
		if (predefinedSelection.get("stv.machine") != null) {
			return;
		}


		String oldValue = this.selectedContext;
		this.selectedContext = selectedMachine;
		firePropertyChange("selectedContext", oldValue, selectedContext);


		if (separateThread) {
			engine.getExecutorService().execute(new ConfigurationQuery(this.selectedContext));
			engine.getExecutorService().execute(new HistoryConfigurationQuery(this.selectedContext));
			engine.getExecutorService().execute(new PredefinedConfigNamesQuery(this.selectedContext));
		} else {
			new ConfigurationQuery(this.selectedContext).run();
			new HistoryConfigurationQuery(this.selectedContext).run();
			new PredefinedConfigNamesQuery(this.selectedContext).run();
		}
	}

	/**
	 * The public entry always runs the context queries on the executor.
	 */
	public void setSelectedContext(String selectedMachine) {
		setSelectedContext(selectedMachine, true);

	}

	/**
	 * Stores the configuration list and picks one: a predefined "stv.config" matched by
	 * description, else the first entry, else none; a null list clears the selection. While
	 * "stv.machine" is waiting, the list is kept without a selection. The finally block announces
	 * the list on every path past the equality check.
	 */
	private void setAvailableConfigurations(Configuration[] configurations) {
		if ((this.configurations != null && configurations != null && Arrays.equals(this.configurations, configurations))) {
			return;
		}
		Configuration[] oldValue = this.configurations;
		this.configurations = configurations;

		try {
			if (this.configurations == null) {
				setSelectedConfiguration((Configuration) null);
				return;
			}

			/*
			 * No selection while a predefined context is still pending.
			 */
			if (predefinedSelection.get("stv.machine") != null) {
				return;
			}

			String config = predefinedSelection.remove("stv.config");

			if (config != null) {
				for (int i = 0; i < this.configurations.length; i++) {
					// Matching is exact against the trimmed descriptions that ConfigurationQuery
					// produces.
					if (configurations[i].getDescription().equals(config)) {
						setSelectedConfiguration(configurations[i]);
						return;
					}
				}
			}


			if (configurations.length > 0) {
				setSelectedConfiguration(configurations[0]);
			} else {
				setSelectedConfiguration((Configuration) null);
			}
		} finally {
			firePropertyChange("availableConfigurations", oldValue, this.configurations);
		}
	}

	public Configuration[] getAvailableConfigurations() {
		return configurations;
	}

	/**
	 * Only stores and announces the list; no entry is selected.
	 */
	private void setAvailableHistoryConfigurations(Configuration[] historyConfigurations) {
		if ((this.historyConfigurations != null && historyConfigurations != null && Arrays.equals(this.historyConfigurations, historyConfigurations))) {
			return;
		}
		Configuration[] oldValue = this.historyConfigurations;
		this.historyConfigurations = historyConfigurations;
		firePropertyChange("availableHistoryConfigurations", oldValue, this.historyConfigurations);
	}

	public Configuration[] getAvailableHistoryConfigurations() {
		return historyConfigurations;
	}

	/**
	 * After announcing the names, a waiting "stv.configuration" is used up and applied on the
	 * executor with the context selected at this moment. When no context is selected, nothing is
	 * applied, but the key is still removed.
	 */
	private void setPredefinedConfigNames(String[] predefinedConfigNames) {
		if ((this.predefinedConfigNames != null && predefinedConfigNames != null && Arrays.equals(this.predefinedConfigNames, predefinedConfigNames))) {
			return;
		}
		String[] oldValue = this.predefinedConfigNames;
		this.predefinedConfigNames = predefinedConfigNames;
		firePropertyChange("predefinedConfigNames", oldValue, this.predefinedConfigNames);

		String config = predefinedSelection.remove("stv.configuration");
		String context = this.selectedContext;

		if (config != null && context != null) {
			engine.getExecutorService().execute(() -> {
				applyPredefinedConfiguration(context, config);
			});
		}
	}

	/**
	 * Runs on the caller's thread: fetches the named viewer configuration of the context and adds
	 * one channel per entry, each with its own device and chart. The state returns to NORMAL in
	 * finally, also when nothing was found.
	 */
	public void applyPredefinedConfiguration(String context, String configuration) {
		engine.getStateMachine().setState(new State(ApplicationState.LOADING_DATA, "Loading configurations."));

		try {
			final Configuration[] configurations = getPredefinedConfigurations(context, configuration);

			if (configurations == null) {
				return;
			}
			for (final Configuration con : configurations) {
				engine.addChannel(con, con.getDevice(), con.getChart(), true);
			}
		} finally {
			engine.getStateMachine().setState(new State(ApplicationState.NORMAL, "Predefined configurations loaded."));
		}
	}

	public String[] getPredefinedConfigNames() {
		return predefinedConfigNames;
	}

	/**
	 * Converts the named viewer configuration of type "TRACE" into Configuration objects with
	 * untrimmed descriptions; returns null when the archive returns none.
	 */
	private Configuration[] getPredefinedConfigurations(String context, String configName) {


		HstCfg[] c = THistory.getViewerConfiguration(context, configName, "TRACE");
		if (c == null) {
			return null;
		}
		Configuration[] configurations = new Configuration[c.length];
		for (int i = 0; i < c.length; i++) {
			configurations[i] = new Configuration(c[i].getName(), c[i].getDescription(), c[i].getContext(), c[i].getServer(), c[i].getProperty(), c[i].getDevice(),
					c[i].getIndex(), c[i].getGraphMode(), c[i].getDrawMode());
		}
		return configurations;
	}

	/**
	 * @return the selectedTrendIndex
	 */
	public String getSelectedTrendIndex() {
		return selectedTrendIndex;
	}

	/**
	 * @return the selectedTrendDevice
	 */
	public DeviceProperty getSelectedTrendDevice() {
		return selectedTrendDevice;
	}

	/**
	 * @param selectedTrendDevice the selectedTrendDevice to set
	 */
	public void setSelectedTrendDevice(DeviceProperty selectedTrendDevice) {
		// Skipped only when an equal non-null device is already selected, so a repeated null is
		// not skipped.
		if ((this.selectedTrendDevice != null && this.selectedTrendDevice.equals(selectedTrendDevice))) {
			return;
		}
		DeviceProperty oldValue = this.selectedTrendDevice;
		this.selectedTrendDevice = selectedTrendDevice;
		firePropertyChange("selectedTrendDevice", oldValue, this.selectedTrendDevice);

		if (selectedConfiguration == null || selectedTrendDevice == null) {
			return;
		}

		// The index query uses the selected configuration's context and server together with the
		// trend device's device and property.
		engine.getExecutorService().execute(new IndexQuery(selectedConfiguration.getContext(), selectedConfiguration.getServer(), selectedTrendDevice.device,
				selectedTrendDevice.property));
	}

	/**
	 * null and the time stamp entry both give 0, as does "0"; other entries are parsed, so "5"
	 * gives 5.
	 */
	int getSelectedTrendIndexAsInt() {
		if (selectedTrendIndex == null) {
			return 0;
		}
		if (selectedTrendIndex.equals("NONE (Plot time stamps)")) {
			return 0;
		}
		return Integer.parseInt(selectedTrendIndex);
	}

	/**
	 * null or the time stamp text in any letter case is stored as the exact entry. A non-numeric
	 * value is rejected: the event sent has null as its old value and the unchanged current value
	 * as its new one, so listeners see that the selection stayed the same.
	 */
	public void setSelectedTrendIndex(String selectedTrendIndex) {
		if ((this.selectedTrendIndex != null && this.selectedTrendIndex.equals(selectedTrendIndex))) {
			return;
		}
		if (selectedTrendIndex == null || selectedTrendIndex.equalsIgnoreCase("NONE (Plot time stamps)")) {
			selectedTrendIndex = "NONE (Plot time stamps)";
		} else {
			try {
				Integer.parseInt(selectedTrendIndex);
			} catch (NumberFormatException e) {
				firePropertyChange("selectedTrendIndex", null, this.selectedTrendIndex);
				return;
			}
		}
		final String oldValue = this.selectedTrendIndex;
		this.selectedTrendIndex = selectedTrendIndex;
		firePropertyChange("selectedTrendIndex", oldValue, selectedTrendIndex);
	}

	/**
	 * @param availableTrendIndexes the availableTrendIndexes to set
	 */
	private void setAvailableTrendIndexes(String[] availableTrendIndexes) {
		// Arrays.equals treats two nulls as equal, so a repeated null list sends no event.
		if (Arrays.equals(availableTrendIndexes, this.availableTrendIndexes)) {
			return;
		}
		String[] oldValue = this.availableTrendIndexes;
		this.availableTrendIndexes = availableTrendIndexes;
		firePropertyChange("availableTrendIndexes", oldValue, availableTrendIndexes);
	}

	/**
	 * @param availableTrendDevices the availableTrendDevices to set
	 */
	private void setAvailableTrendDevices(DeviceProperty[] availableTrendDevices) {
		// Same equality rule as for the trend indexes; setUpDevices rebuilding an identical list
		// sends no event.
		if (Arrays.equals(availableTrendDevices, this.availableTrendDevices)) {
			return;
		}
		DeviceProperty[] oldValue = this.availableTrendDevices;
		this.availableTrendDevices = availableTrendDevices;
		firePropertyChange("availableTrendDevices", oldValue, this.availableTrendDevices);
	}

	/**
	 * @return the availableTrendDevices
	 */
	public DeviceProperty[] getAvailableTrendDevices() {
		return availableTrendDevices;
	}

	/**
	 * @return the availableTrendIndexes
	 */
	public String[] getAvailableTrendIndexes() {
		return availableTrendIndexes;
	}

}
