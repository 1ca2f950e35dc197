/*
 * Keeps a five-level cascading selection of context, trigger, server, device and property for
 * event archive queries, and publishes every list and selection as a bound property. Choosing a
 * value at one level clears the lists below it and asks TEventArchive for the next level. Storing
 * that list then selects a preselected entry if the list contains it (case-insensitive), or else
 * the first entry, and this cascades further down. Queries are Runnables run either inline or on
 * the engine's executor service; a chain started on one thread runs every lower level inline on
 * that same thread. A suppression counter stops fill-ins while lists are being cleared, and a busy
 * counter reports nested queries as one busy period.
 */
package de.pellerio.tine.apps.eadm.config;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.eadm.EADMEngine;
import de.pellerio.tine.eventArchive.TEventArchive;
import de.pellerio.tine.queryUtils.TQuery;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Selector extends PropertyChangeSupportAdapter {

	/**
	 * Fetches property names for one context, trigger, server and device and hands them to
	 * setProperties; a null result is stored as is and clears the selected property.
	 */
	private class PropertyQuery implements Runnable {
		private String con;
		private String dev;

		private String srv;
		private String trigger;

		private PropertyQuery(final String context,
							  final String device,
							  final String server,
							  final String trigger) {
			this.con = context;
			this.srv = server;
			this.dev = device;
			this.trigger = trigger;
		}

		@Override
		public void run() {
			try {
				// Busy is raised inside the try and lowered in finally, so the counter stays
				// balanced even when the archive call throws; queries started by the resulting
				// cascade only raise it further.
				setBusy(true);
				String[] prps = TEventArchive.getPropertiesAsString(this.con,
																	this.trigger,
																	this.srv,
																	this.dev);
				setProperties(prps);
			} finally {
				setBusy(false);
			}
		}
	}

	private class DeviceQuery implements Runnable {
		private String ctx;

		private String srv;

		public DeviceQuery(final String context,
						   final String selectedServer) {
			this.ctx = context;
			this.srv = selectedServer;
		}

		@Override
		public void run() {
			try {
				setBusy(true);
				String[] devs = TEventArchive.getDevicesAsString(this.ctx,
																 this.srv);
				// A null or empty device list becomes the single entry "#0", the same value
				// fillInDeviceProperties sends when no device is selected, so setSelectedDevice
				// still receives a non-empty value.
				if (devs != null && devs.length != 0) {
					setDevices(devs);
				} else {
					setDevices(new String[] { "#0" });
				}
			} finally {
				setBusy(false);
			}
		}
	}

	private class ServerQuery implements Runnable {
		private String context;

		private String trigger;

		public ServerQuery(final String context,
						   final String trigger) {
			super();
			this.context = context;
			this.trigger = trigger;
		}

		@Override
		public void run() {
			try {
				setBusy(true);
				String[] svrs = TEventArchive.getDeviceServersAsFullString(this.context,
																		   this.trigger,
																		   0,
																		   0);
				// A null result is stored as an empty list, which clears the selected server;
				// returning here still runs the finally block.
				if (svrs == null) {
					setServers(new String[] { });
					return;
				}
				// Sorting before storing makes the first-entry default the alphabetically first
				// server, ignoring case.
				Arrays.sort(svrs,
							String.CASE_INSENSITIVE_ORDER);
				setServers(svrs);
			} finally {
				setBusy(false);
			}
		}
	}

	private class TriggerQuery implements Runnable {
		private final String context;

		public TriggerQuery(final String context) {
			this.context = context;
		}

		@Override
		public void run() {
			try {
				setBusy(true);
				// Triggers are read with getArchiveContexts for the selected context; null and
				// sort handling match ServerQuery.
				String[] triggers = TEventArchive.getArchiveContexts(this.context);
				if (triggers == null) {
					setTriggers(new String[] { });
					return;
				}
				Arrays.sort(triggers,
							String.CASE_INSENSITIVE_ORDER);
				setTriggers(triggers);
			} finally {
				setBusy(false);
			}
		}
	}

	/**
	 * Each level holds its current list and its selected value; lists start empty, but a null
	 * query result or setContexts(null) can still store null.
	 */
	private String[] properties = new String[] { };
	private String selectedProperty;
	private String[] devices = new String[] { };
	private String selectedDevice;
	private String[] servers = new String[] { };
	private String selectedServer;
	private String[] contexts = new String[] { };
	private String selectedContext;
	private String[] triggers = new String[] { };

	private String selectedTrigger;

	/**
	 * At most one of these flags is true because each setter clears the other; they are copied
	 * into TQuery's static flags when a device or property is selected and decide whether that
	 * choice re-queries the other level.
	 */
	private boolean propertyQueryPrecedence = false;
	private boolean deviceQueryPrecedence = false;

	private boolean suppressQueryProperties = true;

	public static final String SERVER = "server";

	public static final String DEVICE = "device";

	public static final String PROPERTY = "property";

	public static final String CONTEXT = "context";

	public static final String TRIGGER = "trigger";

	/**
	 * Values waiting to be selected once a list containing them arrives. put ignores null or blank
	 * values, which leaves any earlier entry for that key, and stores others trimmed. An entry
	 * stays pending until a matching list consumes it.
	 */
	private Map<String, String> preselection = new HashMap<String, String>(5) {

		private static final long serialVersionUID = 1L;

		@Override
		public String put(final String key,
						  final String value) {
			if (value == null || value.trim()
									  .length() == 0) {
				return null;
			}
			return super.put(key,
							 value.trim());
		}

	};

	/**
	 * A counter rather than a flag, so nested reselects (clearing servers calls reselectServer,
	 * which increments again) stay balanced; while above zero every fill-in method returns without
	 * querying.
	 */
	private int suppressQuery = 0;

	/**
	 * Number of queries currently running, including those nested inside another query's cascade.
	 */
	private int busy = 0;

	private final EADMEngine engine;

	public Selector(final EADMEngine engine) {
		super(false);
		this.engine = engine;
	}

	/**
	 * Events fire only on the 0-to-1 and 1-to-0 transitions. For example, a trigger query (1,
	 * fires true) that cascades into server and device queries (2, 3) unwinds through 2 and 1
	 * silently and fires false only at 0. The count is clamped so it never goes below zero.
	 */
	private synchronized void setBusy(final boolean busy) {
		if (busy) {
			this.busy++;
		} else {
			this.busy--;
			if (this.busy < 0) {
				this.busy = 0;
			}
		}
		if (this.busy == 1 && busy) {
			firePropertyChange("busy",
							   false,
							   true);
		} else if (this.busy == 0 && !busy) {
			firePropertyChange("busy",
							   true,
							   false);
		}
	}

	public boolean isBusy() {
		return this.busy > 0;
	}

	/**
	 * Turning this on turns device precedence off; the recursion ends because the other setter
	 * either returns early or only sets false.
	 */
	public void setPropertyQueryPrecedence(final boolean precedence) {
		if (this.propertyQueryPrecedence == precedence) {
			return;
		}
		this.propertyQueryPrecedence = precedence;
		firePropertyChange("propertyQueryPrecedence",
						   !precedence,
						   precedence);
		if (this.propertyQueryPrecedence) {
			setDeviceQueryPrecedence(false);
		}
	}

	public boolean isPropertyQueryPrecedence() {
		return this.propertyQueryPrecedence;
	}

	public void setDeviceQueryPrecedence(final boolean precedence) {
		if (this.deviceQueryPrecedence == precedence) {
			return;
		}
		this.deviceQueryPrecedence = precedence;
		firePropertyChange("deviceQueryPrecedence",
						   !precedence,
						   precedence);
		if (this.deviceQueryPrecedence) {
			setPropertyQueryPrecedence(false);
		}
	}

	public boolean isDeviceQueryPrecedence() {
		return this.deviceQueryPrecedence;
	}

	/**
	 * A real change refreshes the property list on the executor, provided context and server are
	 * set, before the change event fires.
	 */
	public void setSuppressQueryProperties(boolean supress) {
		setSuppressQueryProperties(supress,
								   true);
	}

	private void setSuppressQueryProperties(boolean supress,
											boolean query) {
		if (this.suppressQueryProperties == supress) {
			return;
		}
		this.suppressQueryProperties = supress;
		if (query) {
			fillInDeviceProperties(true);
		}
		firePropertyChange("suppressQueryProperties",
						   !supress,
						   supress);
	}

	public boolean isSuppressQueryProperties() {
		return this.suppressQueryProperties;
	}

	/**
	 * Inline runs finish before this returns, and the reselect methods rely on that to cascade
	 * through every lower level in a single call.
	 */
	private void execute(final boolean separateThread,
						 final Runnable r) {
		if (separateThread) {
			this.engine.getExecutorService()
					   .execute(r);
		} else {
			r.run();
		}
	}

	/**
	 * Clears the server, device, property and trigger lists with queries suppressed, then loads
	 * triggers for the new context. Inside the lambda, this is the Selector, so a submitted task
	 * waits for the calling synchronized setter to release the monitor. The trigger query runs
	 * inline within the task, and its result selects a trigger, which loads servers, devices and
	 * properties on the same thread.
	 */
	public void reselectContext(final boolean separateThread) {
		execute(separateThread,
				() -> {
					synchronized (this) {
						// Clearing a list also clears its selection, which calls the lower
						// reselect methods; the counter makes their fill-in calls return at once.
						this.suppressQuery++;
						setServers(new String[] { });
						setDevices(new String[] { });
						setProperties(new String[] { });
						setTriggers(new String[] { });
						this.suppressQuery--;
						fillInTriggers(false);
					}
				});
	}

	public void reselectTrigger(final boolean separateThread) {
		execute(separateThread,
				() -> {
					synchronized (this) {
						this.suppressQuery++;
						setServers(new String[] { });
						setDevices(new String[] { });
						setProperties(new String[] { });
						this.suppressQuery--;
						fillInDeviceServers(false);
					}
				});
	}

	/**
	 * Clears devices, properties and both precedence flags, then loads device names and afterwards
	 * properties, both inline. The device query's result has already selected a device, so the
	 * property query uses that device, or "#0" when there is none.
	 */
	public void reselectServer(final boolean separateThread) {
		execute(separateThread,
				() -> {
					synchronized (this) {
						this.suppressQuery++;
						setDevices(new String[] { });
						setProperties(new String[] { });
						setPropertyQueryPrecedence(false);
						setDeviceQueryPrecedence(false);
						this.suppressQuery--;
						fillInDeviceNames(false);
						fillInDeviceProperties(false);
					}
				});
	}

	/**
	 * Publishes the precedence flags to TQuery's static fields; only under device precedence does
	 * a new device re-query the property list.
	 */
	public void reselectDevice(final boolean separateThread) {
		TQuery.properties_have_query_function = isPropertyQueryPrecedence();
		TQuery.devices_have_query_function = isDeviceQueryPrecedence();
		if (isDeviceQueryPrecedence()) {
			fillInDeviceProperties(separateThread);
		}
	}

	public void reselectProperty(final boolean separateThread) {
		TQuery.properties_have_query_function = isPropertyQueryPrecedence();
		TQuery.devices_have_query_function = isDeviceQueryPrecedence();
		if (isPropertyQueryPrecedence()) {
			fillInDeviceNames(separateThread);
		}
	}

	/**
	 * An unchanged value is ignored, and so is a null or empty value while nothing is selected. A
	 * null or empty value does replace a current selection and clears everything below it. The
	 * field is set before reselectContext so the query reads the new value; with an inline
	 * reselect, listeners see the lower lists change before this selectedContext event.
	 */
	public synchronized void setSelectedContext(final String selectedContext,
												final boolean separateThread) {
		if (this.selectedContext != null && this.selectedContext.equals(selectedContext)) {
			return;
		}
		if (this.selectedContext == null && (selectedContext == null || selectedContext.isEmpty())) {
			return;
		}
		String oldValue = this.selectedContext;
		this.selectedContext = selectedContext;
		reselectContext(separateThread);
		firePropertyChange("selectedContext",
						   oldValue,
						   this.selectedContext);
	}

	public synchronized String getSelectedContext() {
		return this.selectedContext;
	}

	public synchronized void setSelectedTrigger(final String selectedTrigger,
												final boolean separateThread) {
		if (this.selectedTrigger != null && this.selectedTrigger.equals(selectedTrigger)) {
			return;
		}
		if (this.selectedTrigger == null && (selectedTrigger == null || selectedTrigger.isEmpty())) {
			return;
		}
		String oldValue = this.selectedTrigger;
		this.selectedTrigger = selectedTrigger;
		reselectTrigger(separateThread);
		firePropertyChange("selectedTrigger",
						   oldValue,
						   this.selectedTrigger);
	}

	public synchronized String getSelectedTrigger() {
		return this.selectedTrigger;
	}

	public synchronized void setSelectedServer(final String selectedServer,
											   final boolean separateThread) {
		if (this.selectedServer != null && this.selectedServer.equals(selectedServer)) {
			return;
		}
		if (this.selectedServer == null && (selectedServer == null || selectedServer.isEmpty())) {
			return;
		}
		String oldValue = this.selectedServer;
		this.selectedServer = selectedServer;
		// Clearing both flags before the reselect keeps reselectDevice and reselectProperty from
		// re-querying while the new server's devices and properties load.
		setPropertyQueryPrecedence(false);
		setDeviceQueryPrecedence(false);
		reselectServer(separateThread);
		firePropertyChange("selectedServer",
						   oldValue,
						   this.selectedServer);
	}

	public synchronized String getSelectedServer() {
		return this.selectedServer;
	}

	public synchronized void setSelectedDevice(final String selectedDevice,
											   final boolean separateThread) {
		if (this.selectedDevice != null && this.selectedDevice.equals(selectedDevice)) {
			return;
		}
		if (this.selectedDevice == null && (selectedDevice == null || selectedDevice.isEmpty())) {
			return;
		}
		String oldValue = this.selectedDevice;
		this.selectedDevice = selectedDevice;
		reselectDevice(separateThread);
		firePropertyChange("selectedDevice",
						   oldValue,
						   this.selectedDevice);
	}

	public synchronized String getSelectedDevice() {
		return this.selectedDevice;
	}

	public synchronized void setSelectedProperty(final String selectedProperty,
												 final boolean separateThread) {
		if (this.selectedProperty != null && this.selectedProperty.equals(selectedProperty)) {
			return;
		}
		if (this.selectedProperty == null && (selectedProperty == null || selectedProperty.isEmpty())) {
			return;
		}
		String oldValue = this.selectedProperty;
		this.selectedProperty = selectedProperty;
		reselectProperty(separateThread);
		firePropertyChange("selectedProperty",
						   oldValue,
						   this.selectedProperty);
	}

	public synchronized String getSelectedProperty() {
		return this.selectedProperty;
	}

	/**
	 * Each fill-in returns silently while suppressed or while a level it needs is unset, so
	 * callers need not check first.
	 */
	private void fillInTriggers(final boolean separateThread) {
		if (this.suppressQuery > 0) {
			return;
		}
		if (this.selectedContext == null || this.selectedContext.isEmpty()) {
			return;
		}
		execute(separateThread,
				new TriggerQuery(this.selectedContext));
	}

	private void fillInDeviceServers(final boolean separateThread) {
		if (this.suppressQuery > 0) {
			return;
		}
		if (this.selectedContext == null || this.selectedContext.isEmpty() || this.selectedTrigger == null
			|| this.selectedTrigger.isEmpty()) {
			return;
		}
		execute(separateThread,
				new ServerQuery(this.selectedContext,
								this.selectedTrigger));
	}

	private void fillInDeviceNames(final boolean separateThread) {
		if (this.suppressQuery > 0) {
			return;
		}
		if (this.selectedContext == null || this.selectedContext.isEmpty() || this.selectedServer == null
			|| this.selectedServer.isEmpty()) {
			return;
		}
		execute(separateThread,
				new DeviceQuery(this.selectedContext,
								this.selectedServer));
	}

	private void fillInDeviceProperties(final boolean separateThread) {
		if (this.suppressQuery > 0) {
			return;
		}
		if (this.selectedContext == null || this.selectedContext.isEmpty() || this.selectedServer == null
			|| this.selectedServer.isEmpty()) {
			return;
		}
		// A null device is sent as "#0"; the trigger is passed as is and may be null.
		execute(separateThread,
				new PropertyQuery(this.selectedContext == null ? "" : this.selectedContext,
								  this.selectedDevice == null ? "#0" : this.selectedDevice,
								  this.selectedServer,
								  this.selectedTrigger));
	}

	/**
	 * After firing the list change, picks the pending preselection when the list contains it,
	 * consuming it, or else the first entry, or else null. For example, a pending "Temp" with the
	 * list ["temp", "x"] selects "Temp" as spelled in the preselection, not the list's spelling.
	 */
	private void setProperties(final String[] properties) {
		String[] oldValue = this.properties;
		this.properties = properties;
		firePropertyChange("properties",
						   oldValue,
						   this.properties);
		String property = this.preselection.get("property");
		if (properties != null && properties.length > 0) {
			if (property != null && contentExists(property,
												  properties)) {
				this.preselection.remove("property");
				setSelectedProperty(property,
									false);
			} else {
				setSelectedProperty(properties[0],
									false);
			}
		} else {
			setSelectedProperty(null,
								false);
		}
	}

	public String[] getProperties() {
		return this.properties;
	}

	/**
	 * Same selection rule as setProperties; under device precedence the chosen device also
	 * re-queries properties.
	 */
	private void setDevices(final String[] devices) {
		String[] oldValue = this.devices;
		this.devices = devices;
		firePropertyChange("devices",
						   oldValue,
						   this.devices);
		String device = this.preselection.get("device");
		if (devices != null && devices.length > 0) {
			if (device != null && contentExists(device,
												devices)) {
				this.preselection.remove("device");
				setSelectedDevice(device,
								  false);
			} else {
				setSelectedDevice(devices[0],
								  false);
			}
		} else {
			setSelectedDevice(null,
							  false);
		}
	}

	public String[] getDevices() {
		return this.devices;
	}

	/**
	 * Same selection rule; the chosen server cascades into device and property queries.
	 */
	private void setServers(final String[] servers) {
		String[] oldValue = this.servers;
		this.servers = servers;
		firePropertyChange("servers",
						   oldValue,
						   this.servers);
		String server = this.preselection.get(SERVER);
		if (servers != null && servers.length > 0) {
			if (server != null && contentExists(server,
												servers)) {
				this.preselection.remove(SERVER);
				setSelectedServer(server,
								  false);
			} else {
				setSelectedServer(servers[0],
								  false);
			}
		} else {
			setSelectedServer(null,
							  false);
		}
	}

	public String[] getServers() {
		return this.servers;
	}

	/**
	 * The only way the context list is filled, since no query here loads contexts; selecting its
	 * preselected or first entry starts the whole cascade inline on the caller's thread.
	 */
	void setContexts(final String[] contexts) {
		String[] oldValue = this.contexts;
		this.contexts = contexts;
		firePropertyChange("contexts",
						   oldValue,
						   this.contexts);
		String context = this.preselection.get(CONTEXT);
		if (contexts != null && contexts.length > 0) {
			if (context != null && contentExists(context,
												 contexts)) {
				this.preselection.remove(CONTEXT);
				setSelectedContext(context,
								   false);
			} else {
				setSelectedContext(contexts[0],
								   false);
			}
		} else {
			setSelectedContext(null,
							   false);
		}
	}

	public String[] getContexts() {
		return this.contexts;
	}

	private void setTriggers(final String[] triggers) {
		String[] oldValue = this.triggers;
		this.triggers = triggers;
		firePropertyChange("triggers",
						   oldValue,
						   this.triggers);
		String trigger = this.preselection.get(TRIGGER);
		if (triggers != null && triggers.length > 0) {
			if (trigger != null && contentExists(trigger,
												 triggers)) {
				this.preselection.remove(TRIGGER);
				setSelectedTrigger(trigger,
								   false);
			} else {
				setSelectedTrigger(triggers[0],
								   false);
			}
		} else {
			setSelectedTrigger(null,
							   false);
		}
	}

	public String[] getTriggers() {
		return this.triggers;
	}

	/**
	 * Only records values: current selections stay as they are and no query starts. Each value
	 * takes effect when a later list containing it is stored, and null or blank arguments leave
	 * earlier entries in place.
	 */
	public void setPreselection(final String context,
								final String trigger,
								final String server,
								final String device,
								final String property) {
		this.preselection.put(CONTEXT,
							  context);
		this.preselection.put(TRIGGER,
							  trigger);
		this.preselection.put(SERVER,
							  server);
		this.preselection.put(DEVICE,
							  device);
		this.preselection.put(PROPERTY,
							  property);
	}

	/**
	 * Case-insensitive membership test that returns false for a null item or a null or empty
	 * array; null elements never match because equalsIgnoreCase returns false for them.
	 */
	static boolean contentExists(final String searchItem,
								 final String[] content) {
		if (searchItem == null) {
			return false;
		}
		if (content == null || content.length == 0) {
			return false;
		}
		for (String s: content) {
			if (searchItem.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}
}
