/*
 * Drives a cascading selection over an event archive: archive server, then device servers and
 * contexts, then devices, then properties and events, then one event whose header and archived
 * data are loaded. Each public selection setter stores the value, fires a PropertyChangeEvent on
 * the caller's thread, and submits a Runnable to the engine's executor. That Runnable captures the
 * selections current at submission and calls the private list setters, which sort, compare and
 * fire their own changes. Changing the event list resets the event index, which in turn submits a
 * HeaderQuery that notifies DataListeners with a plot title and values. Five of the six query
 * classes switch the engine state machine to LOADING_DATA and back to NORMAL.
 */
package de.pellerio.tine.apps.evtarchview;

import com.cosylab.util.DateSpan;
import com.cosylab.util.ListenerList;
import com.cosylab.util.NumericStringComparator;

import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.util.EventArchiveConnector;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.dataUtils.TDataType;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Date;

/**
 * this class is used to select archive event entries for a device
 * all queries to the archive are executed on the engine's executor service,
 * so that the calling thread is not blocked
 * all getters from GUI remain non blocking
 */
public class EAVSelector
{

	/**
	 * Reloads only the event list for a device over a date span; it is the one query here that
	 * leaves the state machine untouched. The inputs are copied at construction, so a selection
	 * change made after submission does not affect this run.
	 */
	private class EventListQuery implements Runnable
	{

		private EAVConfiguration archiveServer;
		private String deviceServer;
		private String device;
		private DateSpan dateSpan;

		public EventListQuery(EAVConfiguration c, String deviceServer, String device, DateSpan span) 
		{
			this.archiveServer = c;
			this.deviceServer = deviceServer;
			this.device = device;
			this.dateSpan = span;
		}

		public void run() 
		{
			// Any missing input clears the list; setEvents(null) fires an "events" change to null
			// and drives the event index to -1.
			if (archiveServer == null || deviceServer == null || device == null || dateSpan == null) {
				setEvents(null);
				return;
			}
			try {
				// The span's start and end milliseconds are converted with Utilities.toTineTime
				// before the connector call.
				setEvents(connector.getEventList(
						archiveServer.getContext(),
						deviceServer, device,
						Utilities.toTineTime(dateSpan.getStartingDate().getTime()), //start date
						Utilities.toTineTime(dateSpan.getFinishingDate().getTime()) //end date
				));
			} catch (Exception e) {
				// On an exception the previous event list and selection are kept, because
				// setEvents is never reached.
				engine.reportException(e);
			}
		}

	}

	/**
	 * Same lookup as EventListQuery, but wrapped in LOADING_DATA and NORMAL states;
	 * dateSpanSelected submits it.
	 */
	private class SelectedDateSpanQuery implements Runnable
	{

		private EAVConfiguration archiveServer;
		private String deviceServer;
		private String device;
		private DateSpan dateSpan;

		public SelectedDateSpanQuery(EAVConfiguration c, String deviceServer, String device, DateSpan span) 
		{
			this.archiveServer = c;
			this.deviceServer = deviceServer;
			this.device = device;
			this.dateSpan = span;
		}

		public void run() 
		{
			engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading event list.");
			try {
				if (archiveServer == null || deviceServer == null || device == null || dateSpan == null) {
					setEvents(null);
				} else {
					setEvents(connector.getEventList(
							archiveServer.getContext(),
							deviceServer, device,
							Utilities.toTineTime(dateSpan.getStartingDate().getTime()), //start date
							Utilities.toTineTime(dateSpan.getFinishingDate().getTime()) //end date
					));
				}
			} catch (Exception e) {
				engine.reportException(e);
			}
			// Placed after the catch, so NORMAL is restored both when the query succeeds and when
			// it throws an Exception.
			engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Event list loaded.");

		}

	}

	/**
	 * Loads the header and the archived values for one event and reports them to DataListeners.
	 * setSelectedEvent passes the selected event value, not the list index, as eventIndex, so -1
	 * means no event is selected.
	 */
	private class HeaderQuery implements Runnable
	{

		private EAVConfiguration archiveServer;
		private String deviceServer;
		private String property;
		private String device;
		private int eventIndex;
		private DateSpan dateSpan;
		private String context;

		public HeaderQuery(EAVConfiguration c, String context, String deviceServer, String property, String device, int eventIndex,
				DateSpan span) {
			this.archiveServer = c;
			this.deviceServer = deviceServer;
			this.property = property;
			this.device = device;
			this.eventIndex = eventIndex;
			this.dateSpan = span;
			this.context = context;
		}

		public void run() 
		{
			engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading header.");
			// The title is built before validation so both the failure and success notifications
			// carry it; it reads the outer selectedEvent at run time rather than a copied value,
			// and a null server becomes the text "null" in it.
			try {
				//first we create a title for possible plotting
				String name = (archiveServer != null ? archiveServer.getContext() : null) + "/" + deviceServer + "/" + device + "/" + property + ": " +
							new Date(Utilities.toUTC(selectedEvent)).toString();
				//loading fails if one of the conditions is not satisfied
				if (
						eventIndex < 0 ||
						archiveServer == null ||
						deviceServer == null ||
						property == null ||
						device == null ||
						dateSpan == null) {
					// Failure path: the header is cleared, listeners get dataLoadingFailed, and
					// the comment becomes null rather than "N/A".
					setHeaderInformation(null);
					fireDataLoadingFailed(name);
					setArchiveCommentString(null);
				} else {
					//we are going to load the header information
					EventArchiveConnector.DataPrepositions dprep = connector.getHeaderInformation(
							archiveServer.getContext(),
							deviceServer, property, device,
							eventIndex, 
							Utilities.toTineTime(dateSpan.getStartingDate().getTime()), //start date
							Utilities.toTineTime(dateSpan.getFinishingDate().getTime()) //end date
					);		
					// A reachable server with no header gives the comment "N/A", which keeps this
					// case apart from the null of the invalid-input path.
					if (dprep == null || dprep.getDhs() == null) {
						setHeaderInformation(null);
						setArchiveCommentString("N/A");
					} else {
						// setHeaderInformation then prefixes this text with the event date when an
						// event is selected.
						setHeaderInformation(dprep.getDhs().toString());
						setArchiveCommentString(dprep.getDhs().comment);
					}
					//we are going to load the data
					TDataType data = null;
					// Data is fetched only with a context; otherwise data stays null and the
					// random fallback below is plotted. dprep is passed on even when it was null.
					if (context != null) {
						engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading archived data.");
						data = connector.getArchiveData(
								context, 
								archiveServer.getContext(),
								deviceServer, property, device, dprep,
								Utilities.toTineTime(dateSpan.getStartingDate().getTime()), //start date
								Utilities.toTineTime(dateSpan.getFinishingDate().getTime()) //end date
						);
					}
					//if nothing could be loaded, we plot some random to keep something going on the plot
					if (data == null) {
						// 10000 points at one random base in [0, 15000) plus noise in [0, 1000);
						// with a base of 5000 every point falls between 5000 and 6000.
						double dummy[] = new double[10000];
						double amplitude = 15000*Math.random();
						for (int i=0; i<dummy.length; i++) {
							dummy[i] = amplitude + Math.random()*1000;
						}
						fireDataLoadingCompleted(name, dummy);
					} else {
						// The array is sized from getArrayLength and then filled by getData.
						double values[] = new double[data.getArrayLength()];
						data.getData(values);
						fireDataLoadingCompleted(name, values);
						// The message reads the current selection getters, which may differ from
						// the inputs this query was built with.
						engine.setLastMessage("Obtained header for " + getSelectedDeviceServer() + "/" + getSelectedContext() + "/" + getSelectedDevice() + "/" + getSelectedProperty() + " with " + values.length + " data points");
					}
				}

			} catch (Exception e) {
				engine.reportException(e);
			}
			// Reached after success, failure or a caught Exception.
			engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Data loaded.");

		}
	}

	/**
	 * Runs after a device is chosen: reloads the property list, which needs a context, and the
	 * event list, which needs a date span; each depends only on its own input.
	 */
	private class SelectedDeviceQuery implements Runnable {

		private EAVConfiguration archiveServer;
		private String deviceServer;
		private String device;
		private DateSpan dateSpan;
		private String context;

		public SelectedDeviceQuery(EAVConfiguration c, String context, String deviceServer, String device, DateSpan span) 
		{
			this.archiveServer = c;
			this.context = context;
			this.deviceServer = deviceServer;
			this.device = device;
			this.dateSpan = span;
		}

		public void run() 
		{
			engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading properties list.");
			try {
				// Without server, device server or device, both lists are cleared.
				if (archiveServer == null || deviceServer == null || device == null) {
					setProperties(null);
					setEvents(null);
				} else {
					// A missing context clears the properties while events may still load.
					if (context != null) {
						setProperties(connector.getPropertiesList(archiveServer.getContext(), context, deviceServer, device));
					} else {
						setProperties(null);
					}
					if (dateSpan != null) {
						// The state message changes mid-run, so the status shows which of the two
						// lookups is in progress.
						engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading events list.");
						setEvents(connector.getEventList(archiveServer.getContext(),
								deviceServer, device,
								Utilities.toTineTime(dateSpan.getStartingDate().getTime()), //start date
								Utilities.toTineTime(dateSpan.getFinishingDate().getTime()) //end date
						));
					} else {
						setEvents(null);
					}
				}
			} catch (Exception e) {
				engine.reportException(e);
			}
			engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Properties list loaded.");

		}

	}

	/**
	 * Runs after a device server is chosen: loads its device list and, if a device is still
	 * selected from before, reloads that device's properties and events under the new device
	 * server.
	 */
	private class SelectedDeviceServerQuery implements Runnable
	{

		private EAVConfiguration archiveServer;
		private String deviceServer;
		private String device;
		private DateSpan dateSpange;
		private String context;

		public SelectedDeviceServerQuery(EAVConfiguration archiveServer, String context, String deviceServer, String device, DateSpan span) 
		{
			this.archiveServer = archiveServer;
			this.context = context;
			this.deviceServer = deviceServer;
			this.device = device;
			this.dateSpange = span;
		}

		public void run() 
		{
			engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading devices list.");
			try {
				// Clearing both lists first keeps lists from the previous device server from
				// staying visible while the network calls run.
				setProperties(null);
				setEvents(null);
				if (archiveServer == null || deviceServer == null) {
					setDevices(null);
				} else {
					setDevices(connector.getDeviceList(
							archiveServer.getContext(),
							deviceServer));
					// The earlier device selection is kept and used as is; selectedDevice itself
					// is not reset here.
					if (context == null || device == null) {
						setProperties(null);
					} else {
						setProperties(connector.getPropertiesList(archiveServer.getContext(), context, deviceServer, device));
					}
					// Events need both a date span and a device, so a new device server with no
					// device leaves the list empty.
					if (dateSpange == null || device == null) {
						setEvents(null);
					} else {
						engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading events list.");
						setEvents(connector.getEventList(
								archiveServer.getContext(),
								deviceServer, device,
								Utilities.toTineTime(dateSpange.getStartingDate().getTime()), //start date
								Utilities.toTineTime(dateSpange.getFinishingDate().getTime()) //end date
						));
					}
				}
			} catch (Exception e) {
				engine.reportException(e);
			}
			engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Devices list loaded.");

		}

	}

	/**
	 * Runs after a context is chosen: reloads properties for the selected device and then its
	 * events.
	 */
	private class SelectedContextQuery implements Runnable {

		private EAVConfiguration archiveServer;
		private String deviceServer;
		private String device;
		private DateSpan dateSpange;
		private String context;

		public SelectedContextQuery(EAVConfiguration archiveServer, String context, String deviceServer, String device, DateSpan span) 
		{
			this.archiveServer = archiveServer;
			this.context = context;
			this.deviceServer = deviceServer;
			this.device = device;
			this.dateSpange = span;
		}

		public void run() 
		{
			engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading properties list.");
			try {
				// Events are cleared before the property lookup, so an invalid input leaves both
				// lists empty.
				setEvents(null);
				if (archiveServer == null || context == null || deviceServer == null || device == null) {
					setProperties(null);
				} else {
					setProperties(connector.getPropertiesList(archiveServer.getContext(), context, deviceServer, device));
					if (dateSpange == null) {
						setEvents(null);
					} else {
						engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading events list.");
						setEvents(connector.getEventList(archiveServer.getContext(),
								deviceServer, device,
								Utilities.toTineTime(dateSpange.getStartingDate().getTime()), //start date
								Utilities.toTineTime(dateSpange.getFinishingDate().getTime()) //end date
						));
					}
				}
			} catch (Exception e) {
				engine.reportException(e);
			}
			engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Properties list loaded.");

		}
	}

	/**
	 * Every private setter and the public selection setters report changes through this support,
	 * with this selector as the event source.
	 */
	private PropertyChangeSupport support = new PropertyChangeSupport(this);

	//selected values
	private EAVConfiguration selectedArchiveServer = null;
	/**
	 * Stays null until getArchiveServers loads it, so before that call
	 * setSelectedArchiveServer(String) does nothing.
	 */
	private EAVConfiguration archiveServers[] = null;

	private String selectedDeviceServer = null;
	/**
	 * These lists start empty but the setters may store null; each getter then returns a fresh
	 * empty array instead.
	 */
	private String deviceServers[] = new String[0];


	private String selectedDevice = null;
	private String devices[] = new String[0];

	private String selectedProperty = null;
	private String properties[] = new String[0];

	private String selectedContext = null;
	private String context[] = new String[0];


	/**
	 * The index starts at 0 while the event starts at -1, so a first setSelectedEventIndex(0)
	 * returns early; setEvents forces -1 before reselecting, which resolves this.
	 */
	private int selectedEventIndex = 0;
	private int selectedEvent = -1;
	private int events[] = new int[0];

	private String headerInformation = null;
	/**
	 * Orders every string list, and the sorted order is what the equality checks in the setters
	 * compare.
	 */
	private NumericStringComparator comparator = new NumericStringComparator();
	private EventArchiveEngine engine;
	private ListenerList listeners = new ListenerList(DataListener.class);

	private TINEConnector connector;

	private String archiveCommentString = null;

	/**
	 * Builds the connector with the same engine, so connector errors and messages go to that
	 * engine.
	 */
	EAVSelector(EventArchiveEngine engine) {
		super();
		this.engine = engine;
		connector = new TINEConnector(engine);
	}

	/**
	 * adds data listener for events which
	 * are considered complete, i.e. can be plotted
	 * @param l listener
	 */
	public void addDataListener(DataListener l) {
		listeners.add(l);
	}

	/**
	 * removes data listener for events which
	 * are considered complete, i.e. can be plotted
	 * @param l listener
	 */
	public void removeDataListener(DataListener l) {
		listeners.remove(l);
	}

	/**
	 * One DataEvent is built and handed to every listener in turn.
	 */
	private void fireDataLoadingCompleted(String name, double data[]) {
		DataListener list[] = (DataListener[])(listeners.toArray());
		DataEvent e = new DataEvent(this, name, data);
		for (DataListener l:list) l.dataLoadingCompleted(e);
	}

	private void fireDataLoadingFailed(String name) {
		DataListener list[] = (DataListener[])(listeners.toArray());
		// The failure event carries no data array, only the name.
		DataEvent e = new DataEvent(this, name, null);
		for (DataListener l:list) l.dataLoadingFailed(e);
	}

	/**
	 * Loaded lazily; a null result from the connector leaves the field null, so the next call
	 * queries again.
	 */
	public EAVConfiguration[] getArchiveServers() {
		if (archiveServers == null) {
			archiveServers = connector.getEventArchiveServers();
		}
		return archiveServers;
	}

	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		support.firePropertyChange(name, oldValue, newValue);
	}

	public EAVConfiguration getSelectedArchiveServer() {
		return selectedArchiveServer;
	}

	/**
	 * Matches by getEventServer equality; an unknown name leaves the current selection unchanged.
	 */
	public void setSelectedArchiveServer(String s) {
		if (archiveServers == null) return;
		for (EAVConfiguration c:archiveServers) if (c.getEventServer().equals(s)) {
			setSelectedArchiveServer(c);
			return;
		}
	}

	/**
	 * Acts only on a real change, with null treated as equal to null; the change fires on the
	 * caller's thread before any loading starts.
	 */
	public void setSelectedArchiveServer(final EAVConfiguration config) {
		if (!((selectedArchiveServer!=null && selectedArchiveServer.equals(config)) || (selectedArchiveServer==null && config==null))) {
			EAVConfiguration old = selectedArchiveServer;
			selectedArchiveServer = config;
			firePropertyChange("selectedArchiveServer", old, config);
			engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading device servers.");
			engine.getExecutorService().execute(new Runnable() {

				public void run() {
					try {
						// The task reads getSelectedArchiveServer at run time, so a newer
						// selection made before it runs is the one loaded.
						engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading device servers.");
						// All dependent lists are cleared first; the selected device server,
						// device and context values are kept.
						setDeviceServers(null);
						setDevices(null);
						setProperties(null);
						setEvents(null);
						if (getSelectedArchiveServer() != null) {
							// The device server list and the context list are fetched
							// independently, so a failure of one does not skip the other; the
							// second message replaces the first.
							String list[] = connector.getDeviceServersList(getSelectedArchiveServer().getContext());
							if (list != null) {
								setDeviceServers(list);
								engine.setLastMessage("Connected to server " + getSelectedArchiveServer().getEventServer());
							} else {
								engine.setLastMessage("Connection to server " + getSelectedArchiveServer().getEventServer() + " failed. Unable to get device servers list!");
								setDeviceServers(null);
							}
							engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading contexts.");
							list = connector.getContextsList(getSelectedArchiveServer().getContext());
							if (list != null) {
								setContext(list);
								engine.setLastMessage("Connected to server " + getSelectedArchiveServer().getEventServer());
							} else {
								engine.setLastMessage("Connection to server " + getSelectedArchiveServer().getEventServer() + " failed. Unable to get context list!");
								setContext(null);
							}
						}
					} catch (Exception e) {
						engine.reportException(e);
					}
					engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Device servers/contexts loaded.");

				}
			});
		}
	}

	public String[] getDeviceServers() {
		return deviceServers != null ? deviceServers : new String[0];
	}

	/**
	 * Sorting comes before the comparison, so a server order of {"b","a"} equals a stored
	 * {"a","b"} and fires nothing. The sort works in place on the passed array. When both arrays
	 * are null the change is still passed to the support.
	 */
	private void setDeviceServers(String deviceList[]) {
		if (deviceList != null) Arrays.sort(deviceList, comparator);
		if (deviceServers != null && deviceList !=null && Arrays.equals(deviceServers, deviceList)) return;
		String old[] = deviceServers;
		deviceServers = deviceList;
		firePropertyChange("deviceServers", old, deviceList);
	}

	public String getSelectedDeviceServer() {
		return selectedDeviceServer;
	}

	/**
	 * The parameter is the device server name; the query captures the other selections and the
	 * engine date span at this moment.
	 */
	public void setSelectedDeviceServer(String device) {
		if ((selectedDeviceServer!=null && selectedDeviceServer.equals(device)) || (selectedDeviceServer==null && device==null))
			return; 
		String old = selectedDeviceServer;
		selectedDeviceServer = device;
		firePropertyChange("selectedDeviceServer", old, device);
		engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to load data.");		
		engine.getExecutorService().execute(
				new SelectedDeviceServerQuery(
						getSelectedArchiveServer(),
						getSelectedContext(),
						getSelectedDeviceServer(),
						getSelectedDevice(),
						engine.getSelectedDateSpan()));
	}

	public String[] getDevices() {
		return devices != null ? devices : new String[0];
	}

	/**
	 * Same sort-then-compare rule as setDeviceServers.
	 */
	private void setDevices(String devices[]) {
		if (devices != null) Arrays.sort(devices, comparator);
		if (this.devices != null && devices != null && Arrays.equals(this.devices, devices)) return;
		String old[] = this.devices;
		this.devices = devices;
		firePropertyChange("devices", old, devices);
	}

	public String getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * The parameter is the device name, despite its label.
	 */
	public void setSelectedDevice(String property) {
		if ((selectedDevice!=null && selectedDevice.equals(property)) || (selectedDevice==null && property==null))
			return;
		String old = selectedDevice;
		selectedDevice = property;
		firePropertyChange("selectedDevice", old, property);
		engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to load data.");
		engine.getExecutorService().execute(
				new SelectedDeviceQuery(
						getSelectedArchiveServer(),
						getSelectedContext(),
						getSelectedDeviceServer(),
						getSelectedDevice(),
						engine.getSelectedDateSpan()));
	}

	public String[] getProperties() {
		return properties != null ? properties : new String[0];
	}

	/**
	 * Same sort-then-compare rule as setDeviceServers.
	 */
	private void setProperties(String properties[]) {
		if (properties != null) Arrays.sort(properties, comparator);
		if (this.properties != null && properties != null && Arrays.equals(this.properties, properties)) return;
		String old[] = this.properties;
		this.properties = properties;
		firePropertyChange("properties", old, properties);
	}

	public String getSelectedProperty() {
		return selectedProperty;
	}

	/**
	 * Only records the value and fires a change; no query runs. The property is read when the next
	 * HeaderQuery is built, so it takes effect on the next event selection.
	 */
	public void setSelectedProperty(String property) {
		if ((selectedProperty!=null && selectedProperty.equals(property)) || (selectedProperty==null && property==null))
			return;
		String old = selectedProperty;
		selectedProperty = property;
		firePropertyChange("selectedProperty", old, property);
	}

	/**
	 * Returns the list of contexts loaded for the archive server, not the selected one.
	 */
	public String[] getContext() {
		return context != null ? context : new String[0];
	}

	/**
	 * Same sort-then-compare rule as setDeviceServers.
	 */
	private void setContext(String context[]) {
		if (context != null) Arrays.sort(context, comparator);
		if (this.context != null && context != null && Arrays.equals(this.context, context)) return;
		String old[] = this.context;
		this.context = context;
		firePropertyChange("context", old, context);
	}

	public String getSelectedContext() {
		return selectedContext;
	}

	/**
	 * context selection reloads the properties and events
	 * of the currently selected device
	 * @param context selected context
	 */
	public void setSelectedContext(String context) {
		// Same null-aware equality check as the other selection setters; an unchanged value
		// submits no query.
		if ((selectedContext!=null && selectedContext.equals(context)) || (selectedContext==null && context==null))
			return;
		String old = selectedContext;
		selectedContext = context;
		firePropertyChange("selectedContext", old, context);
		engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to load data.");
		engine.getExecutorService().execute(
				new SelectedContextQuery(
						getSelectedArchiveServer(),
						getSelectedContext(),
						getSelectedDeviceServer(),
						getSelectedDevice(),
						engine.getSelectedDateSpan()));
	}

	/**
	 * adds property change listener
	 * @param l listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		support.addPropertyChangeListener(l);
	}

	/**
	 * adds property change listener
	 * @param name property name
	 * @param l listener
	 */
	public void addPropertyChangeListener(String name, PropertyChangeListener l) {
		support.addPropertyChangeListener(name, l);
	}

	/**
	 * removes property change listener
	 * @param l listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		support.removePropertyChangeListener(l);
	}

	/**
	 * removes property change listener
	 * @param name property name
	 * @param l listener
	 */
	public void removePropertyChangeListener(String name, PropertyChangeListener l) {
		support.removePropertyChangeListener(name, l);
	}

	/**
	 * @return event index
	 */
	public int getSelectedEventIndex() {
		return selectedEventIndex;
	}

	/**
	 * selects event by index
	 * @param eventIndex index
	 */
	public void setSelectedEventIndex(int eventIndex) {
		// The index is stored before setSelectedEvent runs. With events {100, 200}: index 1
		// selects 200, index 5 selects -1, and index -1 selects -1.
		if (selectedEventIndex == eventIndex) return;
		int oldValue = selectedEventIndex;
		int evetntList[] = getEvents();
		selectedEventIndex = eventIndex;
		if (eventIndex<0) setSelectedEvent(-1); else
			if (evetntList != null && evetntList.length > eventIndex) setSelectedEvent(evetntList[eventIndex]); else
				setSelectedEvent(-1);
		// This change fires after the "selectedEvent" change caused above.
		firePropertyChange("selectedEventIndex", oldValue, selectedEventIndex);
	}

	/**
	 * retrieves selected event
	 * @return selected event, -1 if none
	 */
	public int getSelectedEvent() {
		return selectedEvent;
	}

	/**
	 * returns value of selected event as date string
	 * @return selected event
	 */
	public String getSelectedEventAsString() {
		// Converts the stored event with Utilities.toUTC into a Date string, also when the value
		// is -1.
		return new Date(Utilities.toUTC(selectedEvent)).toString();
	}

	private void setSelectedEvent(int event) {		
		// Reselecting the same event value does not reload. A new value of -1 still submits a
		// HeaderQuery, which takes its failure path and fires dataLoadingFailed.
		if (selectedEvent == event) return;
		int old = selectedEvent;
		selectedEvent = event;
		firePropertyChange("selectedEvent", old, event);
		engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to load data.");
		engine.getExecutorService().execute(
				new HeaderQuery(
						getSelectedArchiveServer(),
						getSelectedContext(),
						getSelectedDeviceServer(),
						getSelectedProperty(),
						getSelectedDevice(),
						getSelectedEvent(),
						engine.getSelectedDateSpan()));
	}

	/**
	 * @return archive events
	 */
	public int[] getEvents() {
		return events != null ? events : new int[0];
	}

	/**
	 * @return events as strings
	 */
	public String[] getEventsAsString() {
		// One date string per event, in the same order as getEvents.
		int list[] = getEvents();
		String retval[] = new String[list.length];
		for (int i=0; i<list.length; i++) {
			retval[i] = new Date(Utilities.toUTC(list[i])).toString();
		}
		return retval;
	}

	/**
	 * reloads list of events for current selection
	 */
	public void reloadEvents() {
		// Uses EventListQuery, so unlike dateSpanSelected the state machine is not changed.
		engine.getExecutorService().execute(
				new EventListQuery(getSelectedArchiveServer(), 
						getSelectedDeviceServer(),
						getSelectedDevice(),
						engine.getSelectedDateSpan()));
	}

	private void setEvents(int events[]) {
		// Identical contents return early and keep the current selection; a change fires "events"
		// before the selection is rebuilt.
		if (this.events != null && events != null && Arrays.equals(this.events, events)) return;
		int old[] = this.events;
		this.events = events;
		firePropertyChange("events", old, events);
		// The selected event value is saved, the index reset to -1, and the same value looked up
		// in the new list. With 200 selected and new events {150, 200, 250}, the index goes to -1
		// and then to 1, so the header is queried once for -1 and once for 200.
		int selection = getSelectedEvent();
		setSelectedEventIndex(-1);
		if (events != null) if (selection >=0) {
			for (int i=0; i < events.length;i++) {
				if (selection == events[i]) {
					setSelectedEventIndex(i);
					break;
				}
			}
		}
		if (events != null) {
			// A list holding one value of zero or less is reported as 0 events.
			if (events.length == 1 && events[0] <= 0) {
				engine.setLastMessage("Obtained 0 events for " + getSelectedDeviceServer() + "/" + getSelectedContext() + "/" + getSelectedDevice() + "/" + getSelectedProperty());
			} else {
				engine.setLastMessage("Obtained " + events.length + " events for " + getSelectedDeviceServer() + "/" + getSelectedContext() + "/" + getSelectedDevice() + "/" + getSelectedProperty());
			}
		}
	}

	public String getHeaderInformation() {
		return headerInformation;
	}

	private void setHeaderInformation(String headerInformation) {
		if ((this.headerInformation!=null && this.headerInformation.equals(headerInformation)) || (this.headerInformation==null && headerInformation==null))
			return;
		// When an event is selected, its date is put on its own line before the header text.
		if (getSelectedEvent() >=0 && headerInformation != null) {
			headerInformation = getSelectedEventAsString() + "\n" + headerInformation;
		}
		String old = this.headerInformation;
		this.headerInformation = headerInformation;
		firePropertyChange("headerInformation", old, this.headerInformation);
	}

	/**
	 * sends a comment to the archive for the selected event
	 * @param archiveComment comment to send
	 */
	public void sendComment(final String archiveComment) {
		// Conditions are checked at run time in the task; it sends the selected list index, not
		// the event value used by HeaderQuery.
		engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to send comment.");
		engine.getExecutorService().execute(new Runnable() {

			public void run() {
				engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to send comment.");
				try {
					if (getSelectedArchiveServer() != null && getSelectedContext()!=null && getSelectedEventIndex() >=0) 
						connector.sendHeaderComment(getSelectedArchiveServer().getContext(), getSelectedContext(), getSelectedEventIndex(), archiveComment);
				}
				catch (Exception e) {
					engine.reportException(e);
				}
				engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Comment sent.");
			}

		});		
	}

	/**
	 * sends a trigger with a comment to the archive for the selected context
	 * @param archiveComment comment to send
	 */
	public void sendTrigger(final String archiveComment) {
		// Needs a server with a context and a selected context; the selected event is not used.
		engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to send trigger.");
		engine.getExecutorService().execute(new Runnable() {

			public void run() {
				engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Preparing to send trigger.");
				try {
					if (getSelectedArchiveServer() != null && getSelectedArchiveServer().getContext()!=null && getSelectedContext()!=null )
						connector.sendTrigger(getSelectedArchiveServer().getContext(), getSelectedContext(), archiveComment);
				}
				catch (Exception e) {
					engine.reportException(e);
				}
				engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Trigger sent.");
			}

		});		
	}

	/**
	 * sets the comment string from archive, which is a comment inserted with an event
	 * @param archiveCommentString comment string
	 */
	private void setArchiveCommentString(String archiveCommentString) {
		// Same null-aware equality check; distinguishes null (no valid selection) from "N/A" (no
		// header found).
		if ((this.archiveCommentString!=null && this.archiveCommentString.equals(archiveCommentString)) || (this.archiveCommentString==null && archiveCommentString==null))
			return;
		String old = this.archiveCommentString;
		this.archiveCommentString = archiveCommentString;
		firePropertyChange("archiveCommentString", old, this.archiveCommentString);
	}

	/**
	 * retrieves comment from the archive
	 * @return comment string
	 */
	public String getArchiveCommentString() {
		return archiveCommentString;
	}

	/**
	 * notification on date span selection,
	 * this will reload the event selection
	 */
	void dateSpanSelected() {
		// Reloads events for the engine's current date span, showing LOADING_DATA while the lookup
		// runs.
		engine.getExecutorService().execute(
				new SelectedDateSpanQuery(getSelectedArchiveServer(), 
						getSelectedDeviceServer(),
						getSelectedDevice(),
						engine.getSelectedDateSpan()));
	}

}
