/*
 * Keeps a five-level cascading selection of context, subsystem, server, device and property, and
 * fills each level's choice list by querying TQuery. Selecting a value at one level calls a
 * reselect method, which clears the lower lists and starts a query Runnable. The query's result
 * goes to a private list setter, which fires a change event and picks a selection, and that
 * selection starts the next level. Runnables run on the executor or inline, and inside a cascade
 * each nested step runs inline. A preselection map, filled by setPreselection or
 * rememberSelection, steers which entries are picked and overrides query arguments until it is
 * matched. A busy counter and two mutually exclusive precedence flags are shared across the
 * queries.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.NAME16;
import de.pellerio.tine.types.TCompoundDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Class used to select a context, subsystem, server, device and property
 * selection.
 * 
 * Avoiding invalid combinations is done.
 * 
 */
public class Selector extends PropertyChangeSupportAdapter {

	private String selectedContext;
	private String selectedServer;
	private String selectedDevice;
	private String selectedProperty;
	
	private String selectedSubsystem;

	/**
	 * Loads the property list for one device and adjusts the precedence flags from the result.
	 */
	private class PropertyQuery implements Runnable {

		private String con;
		private String dev;
		private String srv;

		/**
		 * Raises the busy count on the caller's thread, before the task is queued, so busy cannot
		 * drop to zero in the gap before run starts; run lowers it again in its finally block.
		 */
		private PropertyQuery(String context, String device, String server) {

			this.con = context;
			this.srv = server;
			this.dev = device;
			setBusy(true); // make sure busy is on
		}

		@Override
		public void run() {
			try {
				// The argument order here is context, server, device, while the constructor takes
				// context, device, server.
				String[] prps = TQuery.getDeviceProperties(con, srv, dev);
				// The static flag is copied from the precedence state in reselectDevice and
				// reselectProperty; when it is set, device precedence is switched on, which also
				// turns property precedence off.
				if (TQuery.properties_have_query_function) {
					setDeviceQueryPrecedence(true);
					setPropertyQueryPrecedence(false);
				}
				// A null answer leaves the old properties in place; with more than one device
				// known, device precedence is raised so that reselectDevice queries properties
				// again on each device change.
				if (prps == null) {
					// for cases of \DEV\#0 only
					String[] devs = getDevices();
					if (devs != null && devs.length > 1) {
						setDeviceQueryPrecedence(true);
					}
				} else {
					setProperties(prps);
				}
			} finally {
				setBusy(false);
			}
		}
	}

	/**
	 * Loads device names for a server: all of them, or under property precedence only those
	 * offering the given property.
	 */
	private class DeviceQuery implements Runnable {

		private String selectedContext;
		private String selectedServer;
		private String selectedProperty;
		/**
		 * Captured at construction, so a later flag change does not affect an already queued
		 * query.
		 */
		private boolean propertyPrecedence;

		/**
		 * Constructor
		 * 
		 * @param selectedContext
		 * @param selectedServer 
		 * @param selectedProperty
		 * @param propertyPrecedence
		 */
		public DeviceQuery(final String selectedContext, final String selectedServer, final String selectedProperty,
				final boolean propertyPrecedence) {
			this.selectedContext = selectedContext;
			this.selectedServer = selectedServer;
			this.selectedProperty = selectedProperty;
			this.propertyPrecedence = propertyPrecedence;
			setBusy(true); // make sure busy is on
		}

		@Override
		public void run() {
			try {
				String[] devs = null;
				if (!propertyPrecedence) {
					devs = TQuery.getDeviceNames(selectedContext, selectedServer);
					// A null answer sets the static devices flag, which then switches on property
					// precedence.
					if (devs == null) {
						TQuery.devices_have_query_function = true;
					}
					if (TQuery.devices_have_query_function) {
						setPropertyQueryPrecedence(true);
					}
				} else {
					// Without a property nothing can be asked, so the device list is emptied,
					// which also clears the selected device.
					if (selectedProperty == null) {
						setDevices(new String[0]);
						return;
					}
					devs = TQuery.getDeviceNames(selectedContext, selectedServer, selectedProperty);
				}
				// An empty answer becomes the single placeholder device "#0", so a device can
				// still be selected and the property query can run; a server with no named devices
				// ends with devices = {"#0"} and, without a preselection, selectedDevice "#0".
				if (devs == null || devs.length == 0) {
					setDevices(new String[] { "#0" });
				} else {
					setDevices(devs);
				}
			} finally {
				setBusy(false);
			}
		}
	}

	/**
	 * Loads the server list for a context and subsystem, and resets both precedence flags first so
	 * that a new server list starts a fresh device search.
	 */
	private class ServerQuery implements Runnable {

		private String context;
		private String subsystem;

		/**
		 * Constructor
		 * 
		 * @param context
		 * @param subsystem
		 */
		public ServerQuery(final String context, final String subsystem) {
			this.context = context;
			this.subsystem = subsystem;
			setBusy(true); // make sure busy is on
		}

		@Override
		public void run() {
			try {
				setPropertyQueryPrecedence(false);
				setDeviceQueryPrecedence(false);
				String[] svrs = TQuery.getDeviceServers(context, subsystem);
				// A null answer becomes an empty list, so the selected server is cleared rather
				// than left as it was.
				if (svrs == null) {
					setServers(new String[0]);
					return;
				}
				// This case-insensitive order is replaced by the natural order that setServers
				// applies.
				Arrays.sort(svrs, String.CASE_INSENSITIVE_ORDER);
				setServers(svrs);
			} finally {
				setBusy(false);
			}
		}

	}

	/**
	 * Fetches details of the selected server: optionally its subsystem through a TLink read, and
	 * the responsible entry from the module address text. Unlike the other queries it does not
	 * touch the busy count; reselectServer runs it inline inside its own busy span.
	 */
	private class ServerInfoQuery implements Runnable {

		private final String srv;
		private final String con;

		/**
		 * Constructor
		 * 
		 * @param context
		 * @param server
		 */
		public ServerInfoQuery(final String context, final String server) {
			this.con = context;
			this.srv = server;
		}

		@Override
		public void run() {
			// Fixed at construction; when false, serverSubsystem is never updated.
			if (searchForServerSubsystems) {
				// try to find out the server subsystem
				NAME16[] name = new NAME16[] { new NAME16() };
				// Reads property SUBSYSTEM of the server's ENS entry into the single NAME16
				// element; the code treats completion code 0 as success, and any other code clears
				// serverSubsystem.
				TLink link = new TLink("/SITE/ENS/" + con + "/" + srv, "SUBSYSTEM",
						new TDataType((TCompoundDataObject[]) name), null, (short) 1);
				int cc = link.executeAndClose(1000);
				if (cc == (int) 0) {
					setServerSubsystem(name[0].getName());
				} else {
					setServerSubsystem(null);
				}
			}
			// Parsing takes the text after the first colon that follows "Responsible", up to the
			// next newline, trimmed; for "Name: srv\nResponsible: ops team\nRoom: 3" the result is
			// "ops team". Without the word, responsible becomes null; with no newline after it,
			// the rest of the text is used.
			String s = TQuery.getModuleAddressInfo(srv, con);
			int idx = s.indexOf("Responsible");
			String responsible = null;
			if (idx > -1) {
				idx = s.indexOf(':', idx);
				int idx2 = s.indexOf('\n', idx);
				if (idx2 > idx) {
					responsible = s.substring(idx + 1, idx2).trim();
				} else {
					responsible = s.substring(idx + 1).trim();
				}
			}
			setResponsible(responsible);
		}
	}

	/**
	 * Builds the subsystem list for a context, then the archived subsystem list from THistory.
	 */
	private class SubsystemQuery implements Runnable {

		private String ctx;

		/**
		 * Constructor
		 * 
		 * @param context
		 */
		public SubsystemQuery(final String context) {
			this.ctx = context;
			setBusy(true); // make sure busy is on
		}

		@Override
		public void run() {
			try {
				ArrayList<String> subs = new ArrayList<>();
				// "ALL" is placed first here, and setSubsystems keeps it first while it sorts the
				// other entries by natural String order.
				subs.add("ALL");
				// If this lookup or the archive lookup throws UnresolvedAddressException, the
				// remaining steps are skipped silently and only busy is released; any list not yet
				// set keeps its previous contents.
				String[] sub = TQuery.getDeviceSubsystems(ctx);
				if (sub != null) {
					Arrays.sort(sub, String.CASE_INSENSITIVE_ORDER);
					for (int i = 0; i < sub.length; i++) {
						// Null and empty names are dropped, so they can be neither offered nor
						// selected automatically.
						if (sub[i] != null && !sub[i].isEmpty()) {
							subs.add(sub[i]);
						}
					}
				}
				setSubsystems(subs.toArray(new String[subs.size()]));
				String[] archSubsystems = THistory.getArchivedSubsystems(ctx);
				setArchivedSubsystems(archSubsystems);
			} catch (UnresolvedAddressException e) {
				// do nothing, avoid chatty message 
			} finally {
				setBusy(false);
			}
		}
	}

	/**
	 * Fetches metadata for one fully specified property and publishes copies of it.
	 */
	private class PropertyInfoQuery implements Runnable {

		private String con;
		private String srv;
		private String dev;
		private String prp;

		/**
		 * Constructor
		 * 
		 * @param con
		 *            context
		 * @param srv
		 *            server
		 * @param dev
		 *            device
		 * @param prp
		 *            property
		 */
		public PropertyInfoQuery(final String con, final String srv, final String dev,
				final String prp) {
			this.con = con;
			this.srv = srv;
			this.dev = dev;
			this.prp = prp;
			setBusy(true); // make sure busy is on
		}

		@Override
		public void run() {
			try {
				TPropertyQuery[] query = null;
				try {
					query = TQuery.getPropertyInformation(con, srv, dev, prp);
				} catch (Exception e) {
					// do nothing
				}
				// Stock properties get a second lookup when the first gave nothing usable (null,
				// empty, or a null first entry); exceptions from either lookup are swallowed and
				// treated as no answer.
				if ((query == null || query.length == 0 || query[0] == null) && TQuery.isStockProperty(prp)) {
					try {
						query = TQuery.getStockPropertyInformation(con, srv, dev, prp);
					} catch (Exception e) {
						// do nothing
					}
				}
				// Each non-null entry is copied with cloneQuery and null entries stay null; a null
				// overall answer publishes null.
				if (query != null) {
					TPropertyQuery[] tt = new TPropertyQuery[query.length];
					for (int i = 0; i < tt.length; i++) {
						if (query[i] != null) {
							tt[i] = cloneQuery(query[i]);
						}
					}
					setPropertyQuery(tt);
				} else {
					setPropertyQuery(null);
				}
			} finally {
				setBusy(false);
			}
		}
	}

	/**
	 * Choice lists for each level; each starts empty rather than null, but setContexts and
	 * setArchivedSubsystems store null if they are given null.
	 */
	private String[] properties = new String[0];
	private String[] devices = new String[0];
	private String[] servers = new String[0];
	private String[] contexts = new String[0];
	private String[] subsystems = new String[0];
	private String[] archivedSubsystems = new String[0];
	private TPropertyQuery[] propertyQuery;

	private String responsible;
	private String serverSubsystem;

	/**
	 * Mutually exclusive: setting either to true sets the other to false. Property precedence
	 * means devices are looked up for the selected property; device precedence means properties
	 * are queried again on each device change.
	 */
	private boolean propertyQueryPrecedence = false;
	private boolean deviceQueryPrecedence = false;
	/**
	 * Written only by setSuppressQueryProperties, and each change there runs the property query
	 * again.
	 */
	private boolean suppressQueryProperties = true;

	/**
	 * Keys of the preselection map.
	 */
	public static final String SERVER = "server";
	public static final String SUBSYSTEM = "subsystem";
	public static final String DEVICE = "device";
	public static final String PROPERTY = "property";
	public static final String CONTEXT = "context";

	/**
	 * Pending target values per level. put ignores null or blank values and stores the rest
	 * trimmed, so "  RF " becomes "RF" and a null never replaces an existing entry. An entry is
	 * removed once its level's list contains it, and until then it overrides the matching query
	 * argument in the fillIn methods.
	 */
	private Map<String, String> preselection = new HashMap<String, String>(5) {
		private static final long serialVersionUID = 1L;

		@Override
		public String put(String key, String value) {
			if (value == null || value.trim().length() == 0) {
				return null;
			}
			return super.put(key, value.trim());
		}
	};
	/**
	 * A counter rather than a flag, so nested reselect calls stack; while it is above zero every
	 * fillIn method returns at once, which keeps the chain of list clearing from launching
	 * queries.
	 */
	private int suppressQuery = 0;
	/**
	 * Count of running or pending operations, read by isBusy and changed only in setBusy.
	 */
	private int busy = 0;
	/**
	 * Runs queued queries; with the default single thread they run one at a time in submission
	 * order.
	 */
	private final ExecutorService executor;
	/**
	 * Read on the executor thread by the list setters and writable from any thread through its
	 * setter.
	 */
	private volatile boolean stopSearchingIfPreselectionNotFound;
	private final boolean searchForServerSubsystems;
	private final boolean noMetaProperties;

	/**
	 * Basically the constructor sniffs at TINE and stores the available
	 * contexts.
	 * 
	 * @param executorProvider
	 *            supplier of the ExecutorService; a single thread executor is used if absent
	 * @param stopSearchingIfPreselectionNotFound
	 *            Should the selection stop at the level where the preselection was not found or should
	 *                                           it continue searching?
	 * @param searchForServerSubsystems
	 * @param noMetaProperties suppress meta properties
	 */
	public Selector(Optional<Supplier<ExecutorService>> executorProvider, boolean stopSearchingIfPreselectionNotFound,
			boolean searchForServerSubsystems, boolean noMetaProperties) {
		super(false);
		this.stopSearchingIfPreselectionNotFound = stopSearchingIfPreselectionNotFound;
		this.searchForServerSubsystems = searchForServerSubsystems;
		this.noMetaProperties = noMetaProperties;
		// An absent provider falls back to a new single-thread executor, and the supplier is
		// called once.
		executor = executorProvider.orElse(Executors::newSingleThreadExecutor).get();
		// Contexts are fetched on the executor, so the first selection cascade runs there and the
		// constructor returns before any list is filled.
		executor.execute(() -> setContexts(TQuery.getContexts()));
	}

	public void setStopSearchingIfPreselectionNotFound(boolean stopSearchingIfPreselectionNotFound) {
		this.stopSearchingIfPreselectionNotFound = stopSearchingIfPreselectionNotFound;
	}

	public boolean isStopSearchingIfPreselectionNotFound() {
		return this.stopSearchingIfPreselectionNotFound;
	}

	/**
	 * Uses shutdownNow, so queued queries never run and a running one is sent an interrupt.
	 */
	public void shutDown() {
		executor.shutdownNow();
	}
	
	/**
	 * busy() calls may eventually appear in different threads
	 */
	private synchronized void setBusy(boolean busy) {
		if (busy) {
			this.busy++;
		} else {
			this.busy--;
			if (this.busy < 0)
				this.busy = 0;
		}
		// Events fire only on the edges: the step from 0 to 1 fires busy true and the step from 1
		// to 0 fires busy false; two overlapping queries give one true event at the first start
		// and one false event when the second ends. The clamp keeps an extra release from driving
		// the count negative.
		if (this.busy == 1 && busy) {
			firePropertyChange("busy", false, true);
		} else if (this.busy == 0 && !busy) {
			firePropertyChange("busy", true, false);
		}
	}

	public boolean isBusy() {
		return (busy > 0);
	}

	public void setPropertyQueryPrecedence(boolean precedence) {
		// Returning on no change avoids a redundant event; turning this flag on also turns device
		// precedence off, so at most one of the two is true.
		if (propertyQueryPrecedence == precedence)
			return;
		this.propertyQueryPrecedence = precedence;
		firePropertyChange("propertyQueryPrecedence", !precedence, precedence);
		if (propertyQueryPrecedence)
			setDeviceQueryPrecedence(false);
	}

	/**
	 * In some places property query overrules device query
	 * 
	 * @return the propertyQueryPrecedence
	 */
	public boolean isPropertyQueryPrecedence() {
		return propertyQueryPrecedence;
	}

	public void setDeviceQueryPrecedence(boolean precedence) {
		if (deviceQueryPrecedence == precedence)
			return;
		this.deviceQueryPrecedence = precedence;
		firePropertyChange("deviceQueryPrecedence", !precedence, precedence);
		if (deviceQueryPrecedence)
			setPropertyQueryPrecedence(false);
	}

	/**
	 * @return the deviceQueryPrecedence
	 */
	public boolean isDeviceQueryPrecedence() {
		return deviceQueryPrecedence;
	}

	/**
	 * 
	 * @param supress
	 * 
	 * @see setSuppressQueryProperties(boolean, boolean)
	 */
	public void setSuppressQueryProperties(boolean supress) {
		setSuppressQueryProperties(supress, true);
	}

	/**
	 * In some places to avoid the access to +\_\PRP 'fast scrolling' a check is
	 * performed by default
	 * 
	 * @param supress
	 *            the suppressQueryProperties to set
	 * @param query
	 *            if the properties shall be queried (user can turn it off
	 *            because the access of +\_\PRP can be very slow)
	 */
	private void setSuppressQueryProperties(boolean supress, boolean query) {
		// Properties are queried again on the executor before the change event fires, so listeners
		// may receive the event while that query is still running.
		if (suppressQueryProperties == supress)
			return;
		this.suppressQueryProperties = supress;
		if (query) {
			// re-evaluate PRP
			fillInDeviceProperties(true);
		}
		firePropertyChange("suppressQueryProperties", !supress, supress);
	}

	/**
	 * @return the suppressQueryProperties
	 */
	public boolean isSuppressQueryProperties() {
		return suppressQueryProperties;
	}
	
	/**
	 * Runs the Runnable on the executor or inline on the caller's thread; cascades use inline so
	 * that each level completes before the next starts.
	 */
	private void execute(boolean separateThread, Runnable r) {
		if (separateThread) {
			executor.execute(r);
		} else {
			r.run();
		}
	}

	public void reselectContext(boolean separateThread) {
		execute(separateThread, () -> {
			// While suppressQuery is raised, clearing each list cascades into clearing the
			// selection below it without starting any query; only after it is lowered is the
			// single subsystem query started, inline within this task.
			suppressQuery++;
			setBusy(true);
			setPropertyQueryPrecedence(false); // first stage query is subsystem
			setDeviceQueryPrecedence(false); // first stage query is subsystem
			setServers(new String[0]);
			setDevices(new String[0]);
			setProperties(new String[0]);
			setSubsystems(new String[0]);
			suppressQuery--;
			fillInSubsystems(false);
			setBusy(false);
		});
	}

	public void reselectSubsystem(boolean separateThread) {
		execute(separateThread, () -> {
			suppressQuery++;
			setBusy(true);

			setPropertyQueryPrecedence(false); // first stage query is
												// subsystem
			setDeviceQueryPrecedence(false); // first stage query is subsystem
			// Same pattern as reselectContext, one level lower: the subsystem list is kept and
			// only servers and the levels below them are cleared before the server query.
			setServers(new String[0]);
			setDevices(new String[0]);
			setProperties(new String[0]);
			suppressQuery--;
			fillInDeviceServers(false);
			setBusy(false);
		});
	}

	public void reselectServer(boolean separateThread) {
		execute(separateThread, () -> {
			suppressQuery++;
			setBusy(true);
			setDevices(new String[0]);
			setProperties(new String[0]);
			setPropertyQueryPrecedence(false); // to allow a correct device
												// search
			setDeviceQueryPrecedence(false); // to allow a correct propertysearch
												// search
			suppressQuery--;
			// Server details are fetched inline, before the device query, so serverSubsystem and
			// responsible are updated first; with a null server they keep their old values.
			ServerInfoQuery siq = new ServerInfoQuery(selectedContext, selectedServer);
			if (selectedServer != null) siq.run();
			fillInDeviceNames(false);
			setBusy(false);
		});
	}

	public void reselectDevice(boolean separateThread) {
		// The static TQuery flags mirror the current precedence so that the queries read it.
		// Properties are queried again only under device precedence or when the list is empty;
		// otherwise the existing list and selection stay as they are across device changes.
		TQuery.properties_have_query_function = isPropertyQueryPrecedence();
		TQuery.devices_have_query_function = isDeviceQueryPrecedence();
		if (isDeviceQueryPrecedence() || properties == null || properties.length == 0) {
			// The busy bracket stays balanced because the PropertyQuery constructor raises its own
			// count before the query is handed off.
			setBusy(true);
			fillInDeviceProperties(separateThread);
			setBusy(false);
		}
	}

	public void reselectProperty(boolean separateThread) {
		TQuery.properties_have_query_function = isPropertyQueryPrecedence();
		TQuery.devices_have_query_function = isDeviceQueryPrecedence();
		setBusy(true);
		// Under property precedence the device list depends on the property, so it is reloaded;
		// when this runs inline, the selected device may already have changed by the time the info
		// query below reads it.
		if (isPropertyQueryPrecedence()) {
			fillInDeviceNames(separateThread);
		}
		// Metadata is fetched only when all four levels are set; otherwise propertyQuery keeps its
		// previous value.
		if (selectedContext != null && selectedServer != null && selectedDevice != null && selectedProperty != null) {
			PropertyInfoQuery piq = new PropertyInfoQuery(selectedContext, selectedServer, selectedDevice,
					selectedProperty);
			if (separateThread) {
				executor.execute(piq);
			} else {
				piq.run();
			}
		}
		setBusy(false);
	}

	/**
	 * 
	 * @param selectedContext
	 */
	public synchronized void setSelectedContext(String selectedContext, boolean separateThread) {
		// No-op when the value is unchanged or when both old and new are empty: null to "" is
		// ignored, but "ABC" to null proceeds and clears the lower levels.
		if (this.selectedContext != null && this.selectedContext.equals(selectedContext))
			return;
		if (this.selectedContext == null && (selectedContext == null || selectedContext.isEmpty()))
			return;
		String oldValue = this.selectedContext;
		this.selectedContext = selectedContext;
		// Reselect runs before the event, so when it runs inline, listeners receive the
		// selectedContext event only after the lower lists have been refreshed.
		reselectContext(separateThread);
		firePropertyChange("selectedContext", oldValue, this.selectedContext);
	}

	/**
	 * 
	 * @return selectedContext
	 */
	public synchronized String getSelectedContext() {
		return selectedContext;
	}

	/**
	 * 
	 * @param selectedServer
	 */
	public synchronized void setSelectedServer(String selectedServer, boolean separateThread) {
		if (this.selectedServer != null && this.selectedServer.equals(selectedServer))
			return;
		if (this.selectedServer == null && (selectedServer == null || selectedServer.isEmpty()))
			return;
		String oldValue = this.selectedServer;
		this.selectedServer = selectedServer;
		// Both flags are cleared here as well as in reselectServer, so they are already off even
		// when the reselect is only queued.
		setPropertyQueryPrecedence(false); // to allow a correct device search
		setDeviceQueryPrecedence(false); // to allow a correct propertysearch
											// search
		reselectServer(separateThread);
		firePropertyChange("selectedServer", oldValue, this.selectedServer);
	}

	/**
	 * 
	 * @return selectedServer
	 */
	public synchronized String getSelectedServer() {
		return selectedServer;
	}

	/**
	 * 
	 * @param selectedSubsystem
	 * @param separateThread
	 */
	public synchronized void setSelectedSubsystem(String selectedSubsystem, boolean separateThread) {
		if (this.selectedSubsystem != null && this.selectedSubsystem.equals(selectedSubsystem))
			return;
		if (this.selectedSubsystem == null && (selectedSubsystem == null || selectedSubsystem.isEmpty()))
			return;
		String oldValue = this.selectedSubsystem;
		this.selectedSubsystem = selectedSubsystem;
		reselectSubsystem(separateThread);
		firePropertyChange("selectedSubsystem", oldValue, this.selectedSubsystem);
	}

	/**
	 * 
	 * @return selectedSubsystem
	 */
	public synchronized String getSelectedSubsystem() {
		return selectedSubsystem;
	}

	/**
	 * 
	 * @param selectedDevice
	 * @param separateThread
	 */
	public synchronized void setSelectedDevice(String selectedDevice, boolean separateThread) {
		if (this.selectedDevice != null && this.selectedDevice.equals(selectedDevice))
			return;
		if (this.selectedDevice == null && (selectedDevice == null || selectedDevice.isEmpty()))
			return;
		String oldValue = this.selectedDevice;
		this.selectedDevice = selectedDevice;
		reselectDevice(separateThread);
		firePropertyChange("selectedDevice", oldValue, this.selectedDevice);
	}

	/**
	 * 
	 * @return selectedDevice
	 */
	public synchronized String getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * 
	 * @param selectedProperty
	 * @param separateThread
	 */
	public synchronized void setSelectedProperty(String selectedProperty, boolean separateThread) {
		if (this.selectedProperty != null && this.selectedProperty.equals(selectedProperty))
			return;
		if (this.selectedProperty == null && (selectedProperty == null || selectedProperty.isEmpty()))
			return;
		String oldValue = this.selectedProperty;
		this.selectedProperty = selectedProperty;
		reselectProperty(separateThread);
		firePropertyChange("selectedProperty", oldValue, this.selectedProperty);
	}

	/**
	 * 
	 * @return selectedProperty
	 */
	public synchronized String getSelectedProperty() {
		return selectedProperty;
	}

	private void fillInDeviceServers(boolean separateThread) {
		if (suppressQuery > 0)
			return;
		if (selectedContext == null || selectedContext.isEmpty()) {
			return;
		}
		// Preselected context and subsystem take priority over the current selection as query
		// arguments, so a pending target drives the lookup before it becomes selected.
		String context = preselection.get(CONTEXT);
		String system = preselection.get(SUBSYSTEM);
		context = (context == null) ? selectedContext : context;
		system = (system == null) ? selectedSubsystem : system;
		execute(separateThread, new ServerQuery(context, system));
	}
	
	private void fillInSubsystems(boolean separateThread) {
		if (suppressQuery > 0)
			return;
		if (selectedContext == null || selectedContext.isEmpty()) {
			return;
		}
		String context = preselection.get(CONTEXT);
		context = (context == null) ? selectedContext : context;	
		// Same guards as fillInDeviceServers; only the context is needed here.
		execute(separateThread, new SubsystemQuery(context));
	}

	private void fillInDeviceNames(boolean separateThread) {
		if (suppressQuery > 0)
			return;
		if (selectedContext == null || selectedContext.isEmpty()) {
			return;
		}
		// Devices need both context and server; the current propertyQueryPrecedence value is
		// captured now for the query.
		if (selectedServer == null || selectedServer.isEmpty()) {
			return;
		}
		String context = preselection.get(CONTEXT);
		String server = preselection.get(SERVER);
		String property = preselection.get(PROPERTY);
		context = (context == null) ? selectedContext : context;
		server = (server == null) ? selectedServer : server;
		property = (property == null) ? selectedProperty : property;
		execute(separateThread, new DeviceQuery(context, server, property, propertyQueryPrecedence));
	}

	private void fillInDeviceProperties(boolean separateThread) {
		if (suppressQuery > 0)
			return;
		if (selectedContext == null || selectedContext.isEmpty()) {
			return;
		}
		if (selectedServer == null || selectedServer.isEmpty()) {
			return;
		}
		String context = preselection.get(CONTEXT);
		String server = preselection.get(SERVER);
		String device = preselection.get(DEVICE);
		context = (context == null) ? selectedContext : context;
		server = (server == null) ? selectedServer : server;
		device = (device == null) ? selectedDevice : device;
		// Missing values are replaced, the context by an empty string and the device by "#0"; the
		// server cannot be null here because of the check above.
		execute(separateThread, new PropertyQuery((context == null) ? "" : context, (device == null) ? "#0" : device, server));
	}

	/**
	 * 
	 * @param properties
	 */
	private void setProperties(String[] properties) {
		String[] oldValue = this.properties;
		if (properties != null) {
			// The array is sorted in place, so the caller's array is reordered; meta properties
			// are filtered into a new array when noMetaProperties is set.
			Arrays.sort(properties);
			if (noMetaProperties) {
				properties = Arrays.stream(properties).filter(p -> !TQuery.isMetaProperty(p)).toArray(String[]::new);
			}
		}
		this.properties = properties;
		firePropertyChange("properties", oldValue, this.properties);
		// Selection rule shared by all list setters: a preselected value found case-insensitively
		// is selected in its preselected spelling and removed from the map; one not found is still
		// selected, and kept, when stopSearchingIfPreselectionNotFound is set; otherwise the first
		// entry wins. With list {"BPM", "CUR"} and preselection "cur", "cur" is selected; with
		// preselection "X" and stopping off, "BPM" is selected.
		String property = preselection.get(PROPERTY);
		if (properties != null && properties.length > 0) {
			if (property != null && contentExists(property, properties)) {
				preselection.remove(PROPERTY);
				setSelectedProperty(property, false);
			} else if (property != null && stopSearchingIfPreselectionNotFound) {
				setSelectedProperty(property, false);
			} else {
				setSelectedProperty(properties[0], false);
			}
		} else {
			setSelectedProperty(null, false);
		}
	}

	/**
	 * 
	 * @return properties
	 */
	public String[] getProperties() {
		return properties;
	}

	/**
	 * 
	 * @param devices
	 */
	private void setDevices(String[] devices) {
		// Unlike the other list setters, devices are stored unsorted, in query order.
		String[] oldValue = this.devices;
		this.devices = devices;
		firePropertyChange("devices", oldValue, this.devices);
		String device = preselection.get(DEVICE);
		if (devices != null && devices.length > 0) {
			if (device != null && contentExists(device, devices)) {
				preselection.remove(DEVICE);
				setSelectedDevice(device, false);
			} else if (device != null && stopSearchingIfPreselectionNotFound) {
				setSelectedDevice(device, false);
			} else {
				setSelectedDevice(devices[0], false);
			}
		} else {
			setSelectedDevice(null, false);
		}
	}

	/**
	 * 
	 * @return devices
	 */
	public String[] getDevices() {
		return devices;
	}

	/**
	 * 
	 * @param servers
	 */
	private void setServers(String[] servers) {
		String[] oldValue = this.servers;
		if (servers != null) {
			// Natural, case-sensitive order: {"b", "A", "a"} becomes {"A", "a", "b"}.
			Arrays.sort(servers);
		}
		this.servers = servers;
		firePropertyChange("servers", oldValue, this.servers);
		String server = preselection.get(SERVER);
		if (servers != null && servers.length > 0) {
			if (server != null && contentExists(server, servers)) {
				preselection.remove(SERVER);
				setSelectedServer(server, false);
			} else if (server != null && stopSearchingIfPreselectionNotFound) {
				setSelectedServer(server, false);
			} else {
				setSelectedServer(servers[0], false);
			}
		} else {
			setSelectedServer(null, false);
		}
	}

	/**
	 * 
	 * @return servers
	 */
	public String[] getServers() {
		return servers;
	}

	/**
	 * 
	 * @param subsystems
	 */
		private void setSubsystems(String[] subsystems) {
			String[] oldValue = this.subsystems;
			if (subsystems != null) {
				// "ALL" sorts before every other entry, so with no preselection the default
				// selection is "ALL" whenever it is present; {"rf", "ALL", "MAG"} becomes {"ALL",
				// "MAG", "rf"}.
				Arrays.sort(subsystems, (a, b) -> "ALL".equals(a) ? ("ALL".equals(b) ? 0 : -1) : ("ALL".equals(b) ? 1 : a.compareTo(b)));
			}
			this.subsystems = subsystems;
			firePropertyChange("subsystems", oldValue, this.subsystems);
			String subsystem = preselection.get(SUBSYSTEM);
			if (subsystems != null && subsystems.length > 0) {
				if (subsystem != null && contentExists(subsystem, subsystems)) {
					preselection.remove(SUBSYSTEM);
					setSelectedSubsystem(subsystem, false);
				} else if (subsystem != null && stopSearchingIfPreselectionNotFound) {
					setSelectedSubsystem(subsystem, false);
				} else {
					setSelectedSubsystem(subsystems[0], false);
				}
			} else {
				setSelectedSubsystem(null, false);
			}
		}

	/**
	 * 
	 * @return available subsystems
	 */
	public String[] getSubystems() {
		return subsystems;
	}

	/**
	 * 
	 * @param subsystems archived subsystems
	 */
	private void setArchivedSubsystems(String[] subsystems) {
		String[] oldValue = archivedSubsystems;
		// The archived list is only stored and announced; no selection follows from it.
		if (subsystems != null) {
			Arrays.sort(subsystems);
		}
		archivedSubsystems = subsystems;
		firePropertyChange("archivedSubsystems", oldValue, this.archivedSubsystems);
	}

	/**
	 * 
	 * @return archived subsystems
	 */
	public String[] getArchivedSubystems() {
		return archivedSubsystems;
	}

	/**
	 * 
	 * @param contexts
	 */
	private void setContexts(String[] contexts) {
		// Called from the constructor on the executor; the context it selects starts the whole
		// cascade.
		String[] oldValue = this.contexts;
		if (contexts != null) {
			Arrays.sort(contexts);
		}
		this.contexts = contexts;
		firePropertyChange("contexts", oldValue, this.contexts);
		String context = preselection.get(CONTEXT);
		if (contexts != null && contexts.length > 0) {
			if (context != null && contentExists(context, contexts)) {
				preselection.remove(CONTEXT);
				setSelectedContext(context, false);
			} else if (context != null && stopSearchingIfPreselectionNotFound) {
				setSelectedContext(context, false);
			} else {
				setSelectedContext(contexts[0], false);
			}
		} else {
			setSelectedContext(null, false);
		}
	}

	/**
	 * 
	 * @return contexts
	 */
	public String[] getContexts() {
		return contexts;
	}

	/**
	 * rememberSelection compares ordinals, so the levels must stay declared from top to bottom
	 * with NONE last.
	 */
	public enum Selection{
		CONTEXT, SUBSYSTEM, SERVER, DEVICE, PROPERTY, NONE 
	}

	/**
	 * 
	 * @param selection
	 * @param item
	 */
	public void rememberSelection(Selection selection, String item) {
		// Any earlier preselection is dropped first; if the item equals the current selection at
		// its level, the method returns with the map left empty.
		preselection.clear();
		if (item != null) {
			if (selection == Selection.CONTEXT) {
				if (isMatch(selectedContext, item))
					return; // nothing new to remember
			} else if (selection == Selection.SUBSYSTEM) {
				if (isMatch(selectedSubsystem, item))
					return; // nothing new to remember
			} else if (selection == Selection.SERVER) {
				if (isMatch(selectedServer, item))
					return; // nothing new to remember
			} else if (selection == Selection.DEVICE) {
				if (isMatch(selectedDevice, item))
					return; // nothing new to remember
			} else if (selection == Selection.PROPERTY) {
				if (isMatch(selectedProperty, item))
					return; // nothing new to remember
			}
		}

		if (selection.ordinal() < Selection.NONE.ordinal()) {
			preselection.clear();
		}

		// The current selections below the changed level are stored as targets, so after the
		// change the cascade tries to land on the same entries. CONTEXT stores all four lower
		// levels, SUBSYSTEM stores server, device and property, SERVER stores device and property,
		// DEVICE stores only property, PROPERTY only device, and NONE stores nothing.
		if (selection.ordinal() <= Selection.CONTEXT.ordinal()) {
			preselection.put(SUBSYSTEM, getSelectedSubsystem());
		}
		
		if (selection.ordinal() <= Selection.SUBSYSTEM.ordinal()) {
			preselection.put(SERVER, getSelectedServer());
		}

		if (selection.ordinal() <= Selection.SERVER.ordinal()) {
			preselection.put(DEVICE, getSelectedDevice());
			preselection.put(PROPERTY, getSelectedProperty());
		}

		if (selection == Selection.DEVICE) {
			preselection.put(PROPERTY, getSelectedProperty());
		} else if (selection == Selection.PROPERTY) {
			preselection.put(DEVICE, getSelectedDevice());
		}
	}

	/**
	 * Same equality test as the early return in the selection setters, so rememberSelection skips
	 * exactly the items that would not change the selection.
	 */
	private static boolean isMatch(String oldSelection, String newSelection) {
		if (oldSelection != null && oldSelection.equals(newSelection))
			return true; // nothing new to remember
		if (oldSelection == null && (newSelection == null || newSelection.isEmpty()))
			return true; // nothing new to remember
		return false;
	}

	/**
	 * 
	 * @param query
	 */
	private void setPropertyQuery(TPropertyQuery[] query) {
		this.propertyQuery = query;
		firePropertyChange("propertyQuery", null, this.propertyQuery);
	}

	/**
	 * Return the property query
	 * 
	 * @return TPropertyQuery with clones of the member variables to allow
	 *         safety
	 */
	public TPropertyQuery[] getPropertyQuery() {
		// Returns the stored array itself; its entries are the copies made by cloneQuery, and it
		// is null until a property info query has published a result.
		return propertyQuery;
	}

	/**
	 * 
	 * @param responsible
	 */
	private void setResponsible(String responsible) {
		String oldValue = this.responsible;
		this.responsible = responsible;
		firePropertyChange("responsible", oldValue, this.responsible);
	}

	/**
	 * 
	 * @return responsible
	 */
	public String getResponsible() {
		return responsible;
	}

	/**
	 * 
	 * @param subsystem
	 */
	private void setServerSubsystem(String subsystem) {
		String oldValue = this.serverSubsystem;
		this.serverSubsystem = subsystem;
		firePropertyChange("serverSubsystem", oldValue, this.serverSubsystem);
	}

	/**
	 * 
	 * @return serverSubsystem
	 */
	public String getServerSubsystem() {
		return serverSubsystem;
	}

	/**
	 * 
	 * @param context
	 * @param subsystem
	 * @param server
	 * @param device
	 * @param property
	 */
	public void setPreselection(String context, String subsystem, String server, String device, String property) {
		// Each argument goes through the map's filtering put, so a null or blank argument leaves
		// any earlier entry for that key in place. Nothing is queried here; the entries take
		// effect at the next list update.
		preselection.put(CONTEXT, context);
		preselection.put(SUBSYSTEM, subsystem);
		preselection.put(SERVER, server);
		preselection.put(DEVICE, device);
		preselection.put(PROPERTY, property);
	}

	/**
	 * 
	 * @param searchItem
	 * @param content
	 * @return true if content contains searchItem, ignoring case
	 */
	static boolean contentExists(String searchItem, String[] content) {
		// A null search item or null or empty content gives false, and null entries in content
		// never match.
		if (searchItem == null)
			return false;
		if (content == null || content.length == 0)
			return false;
		for (String s : content) {
			if (searchItem.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param original
	 * @return a copy of original
	 */
	static TPropertyQuery cloneQuery(TPropertyQuery original) {
		// Copies field by field; only the reserved byte array gets a new array, and every other
		// field is assigned directly, so any reference-typed field is shared with the original.
		TPropertyQuery dest = new TPropertyQuery();
		dest.numRows = original.numRows;
		dest.prpAccess = original.prpAccess;
		dest.prpArrayType = original.prpArrayType;
		dest.prpDescription = original.prpDescription;
		dest.prpFormat = original.prpFormat;
		dest.prpFormatIn = original.prpFormatIn;
		dest.prpGraphType = original.prpGraphType;
		dest.prpHistoryDepthLong = original.prpHistoryDepthLong;
		dest.prpHistoryDepthShort = original.prpHistoryDepthShort;
		dest.prpMaxValue = original.prpMaxValue;
		dest.prpMinValue = original.prpMinValue;
		dest.prpName = original.prpName;
		dest.prpNumOverloads = original.prpNumOverloads;
		dest.prpRedirection = original.prpRedirection;
		dest.prpSize = original.prpSize;
		dest.prpSizeIn = original.prpSizeIn;
		dest.prpTag = original.prpTag;
		dest.prpTagIn = original.prpTagIn;
		dest.prpUnits = original.prpUnits;
		if (original.reserved != null) {
			dest.reserved = new byte[original.reserved.length];
			System.arraycopy(original.reserved, 0, dest.reserved, 0, dest.reserved.length);
		}
		dest.rngMaxValue = original.rngMaxValue;
		dest.rngMinValue = original.rngMinValue;
		dest.rngUnits = original.rngUnits;
		dest.rowSize = original.rowSize;
		return dest;
	}
}
