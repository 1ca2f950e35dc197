/*
 * Keeps the cascading selection state for browsing an event archive (archive server, device
 * server, device, context, property, date span and event) and publishes every list and selection
 * as a bound bean property through PropertyChangeSupport. Each public selection setter stores the
 * new value, fires its change, then queues a task on a single-thread executor that reloads the
 * dependent lists through TINEConnector, so reloads run one at a time in the order they were
 * requested. The searching flag is raised before each task is queued and lowered when it ends.
 * Choosing an event index fetches that event's header and data into headerInformation,
 * archivedEventData and its string form. Changes made inside tasks are fired on the executor
 * thread, not the caller's.
 */
package de.pellerio.tine.apps.postmortem;

import com.cosylab.util.DateSpan;
import com.cosylab.util.NumericStringComparator;

import de.pellerio.tine.apps.common.Utilities;
import de.pellerio.tine.dataUtils.TDataType;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PostMortemEngine
{
	/**
	 * Listeners added through the add methods receive every change fired here; for arrays the
	 * library's equal-value suppression compares references, so the list setters do their own
	 * content comparison first.
	 */
	private PropertyChangeSupport support = new PropertyChangeSupport(this);
	private PMConfiguration selectedArchiveServer = null;
	private PMConfiguration[] archiveServers = null;
	
	private String selectedDeviceServer = null;
	private String[] deviceServers = new String[0];
	private String selectedDevice = null;
	private String[] devices = new String []{};
	private String selectedProperty = null;
	private String[] properties = new String[]{};
	private String selectedContext = null;
	private String[] context = new String[0];
	/**
	 * Minus one means no event is chosen; initializeHeader and sendComment act only when this is
	 * zero or more.
	 */
	private int selectedEventIndex = -1;
	private String selectedEvent = null;
	private String[] events = new String[0];
	/**
	 * Filled by initializeHeader from the archived TDataType and cleared to null whenever the
	 * header preconditions fail.
	 */
	private double[] archivedEventData = null; 
	/**
	 * Stored raw as the TDataType's text; getArchivedEventDataAsString may number its lines on the
	 * way out.
	 */
	private String archivedEventDataAsString = null; 
	private String headerInformation = null; 
	private boolean searching = false;
	private DateSpan selectedDateSpan = null;
	private String lastMessage = null;
	/**
	 * When true, the string getter prefixes each line with its zero-based index.
	 */
	private boolean dataAsStringIndexed = false;
	private SimpleDateFormat statusDateFormat = null;
	/**
	 * Every remote lookup and command in this class goes through this one connector.
	 */
	private TINEConnector connector = new TINEConnector();
    /**
     * Created on first use in getExecutorService; its single worker keeps queued tasks strictly in
     * submission order.
     */
    private ThreadPoolExecutor executorService = null;
    /**
     * Written by the worker in getArchiveComment and read without waiting by
     * getArchiveCommentString.
     */
    private String archiveCommentString = null;
    /**
     * Used by every list setter to sort incoming arrays before they are compared and stored.
     */
    private NumericStringComparator comparator = new NumericStringComparator();
    /**
	 * @return the archiveServers
	 */
	public PMConfiguration[] getArchiveServers() {
		// The first call returns null and only queues the fetch; the result arrives later as an
		// "archiveServers" change. Each call made while the field is still null queues another
		// fetch.
		if (archiveServers == null) {
			getExecutorService().execute(new Runnable()
			{
				@Override
				public void run() {
					try {
						setArchiveServers(connector.getEventArchiveServers());
					} catch (Exception e) {
						handleException(e);
					}
				}
			});
		}
		return archiveServers;
	}

	protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		support.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * @param archiveServers the archiveServers to set
	 */
	private void setArchiveServers(PMConfiguration[] archiveServers) {
		// Arrays.equals compares contents, so a fresh array with the same servers fires no event;
		// a null on either side always goes through.
		if (this.archiveServers != null && archiveServers != null && Arrays.equals(this.archiveServers, archiveServers))
			return;
		
		PMConfiguration[] oldValue = this.archiveServers;
		this.archiveServers = archiveServers;
		this.firePropertyChange("archiveServers", oldValue, archiveServers);
	}

	/**
	 * @return the selectedArchiveServer
	 */
	public PMConfiguration getSelectedArchiveServer() {
		return selectedArchiveServer;
	}

	/**
	 * @param selectedArchiveServer the selectedArchiveServer to set
	 */
	public void setSelectedArchiveServer(PMConfiguration selectedArchiveServer) {
		// Nothing happens, not even a reload, when the same server (by equals) or null twice is
		// selected.
		if ((this.selectedArchiveServer != null && this.selectedArchiveServer.equals(selectedArchiveServer)) ||
			(this.selectedArchiveServer == null && selectedArchiveServer == null))
			return;
		
		PMConfiguration old = this.selectedArchiveServer;		
		this.selectedArchiveServer = selectedArchiveServer;
		firePropertyChange("selectedArchiveServer", old, selectedArchiveServer);		
		
		// Raised on the caller's thread so listeners see the busy state at once; the task raises
		// it again because an earlier task finishing may have cleared it while this one waited in
		// the queue.
		setSearching(true);
		getExecutorService().execute(new Runnable()
		{
			@Override
			public void run() {
				try {					
					setSearching(true);
					
					// Dependent lists are emptied first so entries from the previous server vanish
					// even when the lookups below fail; the selected device server, device and the
					// other selections are left as they are.
					setDeviceServers(null);
					setDevices(null);
					setProperties(null);
					setEvents(null);
																			
					// The getters are read inside the task so it uses the selection current when
					// it runs, which may be newer than the one that queued it.
					if (getSelectedArchiveServer() != null) {
						// Both the device server list and the context list are looked up by the
						// archive server's context; a null reply is treated as a failed
						// connection.
						String[] deviceServers = connector.getDeviceServersList(getSelectedArchiveServer().getContext());
						if (deviceServers != null) {
							setDeviceServers(deviceServers);
							setLastMessage("Connected to server " + getSelectedArchiveServer().getEventServer());
						} else {
							setLastMessage("Connection to server " + getSelectedArchiveServer().getEventServer() + " failed. Unable to get device servers list!");
							setDeviceServers(null);
						}
						
						// Fetched independently of the device servers, so a failure here still
						// leaves a good device server list; its message replaces the previous one.
						String[] contexts = connector.getContextsList(getSelectedArchiveServer().getContext());
						if (contexts != null) {
							setContext(contexts);
							setLastMessage("Connected to server " + getSelectedArchiveServer().getEventServer());
						} else {
							setLastMessage("Connection to server " + getSelectedArchiveServer().getEventServer() + " failed. Unable to get context list!");
							setContext(null);
						}						
					}
				} catch (Exception e) {
					handleException(e);
				}
				// Outside the try so the busy flag is lowered even after an exception.
				setSearching(false);
			}
		});	
	}
	
	/**
	 * @return the deviceServers
	 */
	public String[] getDeviceServers() {
		// Callers never get null; a null stored by a setter reads as an empty array.
		return (deviceServers != null ) ? deviceServers : new String[0];
	}

	/**
	 * @param deviceServers the deviceServers to set
	 */
	private void setDeviceServers(String[] deviceServers) {
		// Sorting happens in place on the caller's array, and before the comparison so equal
		// content in any received order counts as unchanged.
		if (deviceServers != null)
		{
			Arrays.sort(deviceServers, comparator);
		}
		
		if (this.deviceServers != null && deviceServers != null && Arrays.equals(this.deviceServers, deviceServers))
			return;
		
		String [] old = this.deviceServers;
		this.deviceServers = deviceServers;
		firePropertyChange("deviceServers", old, deviceServers);								
	}

	/**
	 * @return the selectedDeviceServer
	 */
	public String getSelectedDeviceServer() {
		return selectedDeviceServer;
	}

	/**
	 * @param selectedDeviceServer the selectedDeviceServer to set
	 */
	public void setSelectedDeviceServer(String selectedDeviceServer) {
		if ((this.selectedDeviceServer != null && this.selectedDeviceServer.equals(selectedDeviceServer)) ||
			(this.selectedDeviceServer == null && selectedDeviceServer == null))
			return;
		
		String old = this.selectedDeviceServer;
		this.selectedDeviceServer = selectedDeviceServer;
		firePropertyChange("selectedDeviceServer", old, selectedDeviceServer);

		setSearching(true);
		// The reload clears properties and events, fetches the devices of the new server, then
		// refreshes properties only if a context and device are already chosen and events only if
		// a date span is set.
		getExecutorService().execute(new Runnable()
		{
			public void run() {
				setSearching(true);
				try {
					setProperties(null);
					setEvents(null);
										
					if ((getSelectedArchiveServer() != null) && (getSelectedDeviceServer() != null)) {
						setDevices(connector.getDeviceList(getSelectedArchiveServer().getContext(), getSelectedDeviceServer()));
						
						if ((getSelectedContext() != null) && (getSelectedDevice() != null)) { 
							setProperties(connector.getPropertiesList(getSelectedArchiveServer().getContext(), getSelectedContext(), getSelectedDeviceServer(), getSelectedDevice()));
						} else 
							setProperties(null);
						
						if (getSelectedDateSpan() != null) {
							// Start and finish dates are turned into milliseconds, converted by
							// Utilities.toTineTime and narrowed to int for the connector.
							setEvents(connector.getEventList(getSelectedArchiveServer().getContext(), getSelectedDeviceServer(), getSelectedDevice(), (int) Utilities.toTineTime(getSelectedDateSpan().getStartingDate().getTime()), (int) Utilities.toTineTime(getSelectedDateSpan().getFinishingDate().getTime())));
						} else 
							setEvents(null);						
					} else {
						setDevices(null);
					}
				} catch (Exception e) {
					handleException(e);
				}
				setSearching(false);				
			}
		});
	}
	
	public boolean isSearching() {
		return searching;
	}
	
	/**
	 * The guard ensures the opposite value really was the old one, which is why the fire below can
	 * pass !searching as the old value.
	 */
	private void setSearching(boolean searching) {
		if (this.searching == searching)
			return;
		
		this.searching = searching;
		firePropertyChange("searching", !searching, searching);
	}

	/**
	 * @return the devices
	 */
	public String[] getDevices() {
		return (devices != null) ? devices : new String[0];
	}

	/**
	 * @param devices the devices to set
	 */
	private void setDevices(String[] devices) {
		if (devices != null)
		{
			Arrays.sort(devices, comparator);
		}
		
		if (this.devices != null && devices != null && Arrays.equals(this.devices, devices))
			return;
		
		String [] old = this.devices;
		this.devices = devices;
		firePropertyChange("devices", old, devices);						
	}

	/**
	 * @return the selectedDevice
	 */
	public String getSelectedDevice() {
		return selectedDevice;
	}

	/**
	 * @param selectedDevice the selectedDevice to set
	 */
	public void setSelectedDevice(String selectedDevice) {
		// Same equality rule as the other selection setters: identical text or null twice does
		// nothing.
		if ((this.selectedDevice != null && this.selectedDevice.equals(selectedDevice) ||
			 (this.selectedDevice == null && selectedDevice == null)))
			return;
		
		String old = this.selectedDevice;
		this.selectedDevice = selectedDevice;
		firePropertyChange("selectedDevice", old, selectedDevice);

		setSearching(true);
		getExecutorService().execute(new Runnable()
		{
			public void run() {
				setSearching(true);
				try {
					// Needs archive server, device server and device; otherwise both properties
					// and events are cleared.
					if ((getSelectedArchiveServer() != null) && (getSelectedDeviceServer() != null) && (getSelectedDevice() != null)) {
						if (getSelectedContext() != null) {
							setProperties(connector.getPropertiesList(getSelectedArchiveServer().getContext(), getSelectedContext(), getSelectedDeviceServer(), getSelectedDevice()));
						} else 
							setProperties(null);
						
						if (getSelectedDateSpan() != null) {
							setEvents(connector.getEventList(getSelectedArchiveServer().getContext(), getSelectedDeviceServer(), getSelectedDevice(), (int) Utilities.toTineTime(getSelectedDateSpan().getStartingDate().getTime()), (int) Utilities.toTineTime(getSelectedDateSpan().getFinishingDate().getTime())));
						} else 
							setEvents(null);						
					} else {
						setProperties(null);
						setEvents(null);						
					}
				} catch (Exception e) {
					handleException(e);
				}
				setSearching(false);				
			}
		});
	}

	/**
	 * @return the properties
	 */
	public String[] getProperties() {
		return (properties != null) ? properties : new String[0];
	}

	/**
	 * @param properties the properties to set
	 */
	private void setProperties(String[] properties) {
		if (properties != null)
		{
			Arrays.sort(properties, comparator);
		}
		
		if (this.properties != null && properties != null && Arrays.equals(this.properties, properties))
			return;
			
		String [] old = this.properties;
		this.properties = properties;
		firePropertyChange("properties", old, properties);								
	}

	/**
	 * @return the selectedProperty
	 */
	public String getSelectedProperty() {
		return selectedProperty;
	}

	/**
	 * @param selectedProperty the selectedProperty to set
	 */
	public void setSelectedProperty(String selectedProperty) {
		// Only stores and fires; no reload runs, so a new property is used by the header fetch the
		// next time an event is chosen.
		if ((this.selectedProperty != null && this.selectedProperty.equals(selectedProperty)) ||
			(this.selectedProperty == null && selectedProperty == null))
			return;
		
		String old = this.selectedProperty;
		this.selectedProperty = selectedProperty;
		firePropertyChange("selectedProperty", old, selectedProperty);
	}

	/**
	 * @return the context
	 */
	public String[] getContext() {
		return (context != null) ? context: new String[0];
	}

	/**
	 * @param context the context to set
	 */
	private void setContext(String [] context) {
		if (context != null)
		{
			Arrays.sort(context, comparator);
		}
		
		if (this.context != null && context != null && Arrays.equals(this.context, context))
			return;

		String [] old = this.context;
		this.context = context;
		firePropertyChange("context", old, context);
	}

	/**
	 * @return the selectedContext
	 */
	public String getSelectedContext() {
		return selectedContext;
	}

	/**
	 * @param selectedContext the selectedContext to set
	 */
	public void setSelectedContext(String selectedContext) {
		if ((this.selectedContext != null && this.selectedContext.equals(selectedContext)) ||
			(this.selectedContext == null && selectedContext == null))
			return;
		
		String old = this.selectedContext;
		this.selectedContext = selectedContext;
		firePropertyChange("selectedContext", old, selectedContext);
		
		// The context change clears events first, then reloads properties and, when a date span is
		// set, events for the full selection; if any part is missing only the properties are
		// cleared.
		setSearching(true);
		getExecutorService().execute(new Runnable()
		{
			public void run() {
				setSearching(true);
				try {
					setEvents(null);
					if ((getSelectedArchiveServer() != null) && (getSelectedContext() != null) && 
						(getSelectedDeviceServer() != null) && (getSelectedDevice() != null)) {
						setProperties(connector.getPropertiesList(getSelectedArchiveServer().getContext(), getSelectedContext(), getSelectedDeviceServer(), getSelectedDevice()));
						if (getSelectedDateSpan() != null) {
							setEvents(connector.getEventList(getSelectedArchiveServer().getContext(), getSelectedDeviceServer(), getSelectedDevice(), (int) Utilities.toTineTime(getSelectedDateSpan().getStartingDate().getTime()), (int) Utilities.toTineTime(getSelectedDateSpan().getFinishingDate().getTime())));
						} else 
							setEvents(null);
					} else {
						setProperties(null);
					}
				} catch (Exception e) {
					handleException(e);
				}
				setSearching(false);
			}
		});		
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		support.addPropertyChangeListener(l);
	}

	public void addPropertyChangeListener(String name,
			PropertyChangeListener l) {
		support.addPropertyChangeListener(name, l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		support.removePropertyChangeListener(l);
	}

	public void removePropertyChangeListener(String name,
			PropertyChangeListener l) {
		support.removePropertyChangeListener(name, l);
	}

	/**
	 * @return the selectedEventIndex
	 */
	public int getSelectedEventIndex() {
		return selectedEventIndex;
	}

	/**
	 * @param selectedEventIndex the selectedEventIndex to set
	 */
	public void setSelectedEventIndex(int selectedEventIndex) {
		// A repeated index returns at once, even if the events list has changed since it was
		// chosen.
		if (this.selectedEventIndex == selectedEventIndex)
			return;
		
		int oldValue = this.selectedEventIndex;
		String [] events = getEvents();
		
		this.selectedEventIndex = selectedEventIndex;
		// Negative or out-of-range indexes select no event; with three events, index 5 gives null
		// and index 1 gives the second entry.
		if (selectedEventIndex < 0)
			setSelectedEvent(null);
		else if (events != null && events.length > selectedEventIndex)
			setSelectedEvent(events[selectedEventIndex]);
		else
			setSelectedEvent(null);

		// Fired after selectedEvent is updated, so index listeners can already read the matching
		// event text.
		firePropertyChange("selectedEventIndex", oldValue, this.selectedEventIndex);
	}

	/**
	 * @return the selectedEvent
	 */
	public String getSelectedEvent() {
		return selectedEvent;
	}

	/**
	 * @param selectedEvent the selectedEvent to set
	 */
	private void setSelectedEvent(String selectedEvent) {
		// The header reload runs only when the event text changes; two list entries with identical
		// text selected in turn fetch nothing new.
		if ((this.selectedEvent != null && this.selectedEvent.equals(selectedEvent)) || 
			(this.selectedEvent == null && selectedEvent == null))
			return;

		String old = this.selectedEvent;
		this.selectedEvent = selectedEvent;
		firePropertyChange("selectedEvent", old, selectedEvent);
		
		initializeHeader();
	}

	private void initializeHeader()
	{
		setSearching(true);
		getExecutorService().execute(new Runnable()
		{
			public void run() {
				setSearching(true);
				try {
					// The fetch needs an event index of zero or more plus archive server, device
					// server, property, device and date span; the context is passed on below
					// without being checked here.
					if ((getSelectedEventIndex() >= 0) && (getSelectedArchiveServer() != null) && (getSelectedDeviceServer() != null) && 
						(getSelectedProperty() != null) && (getSelectedDevice() != null) && (getSelectedDateSpan() != null)) {
						setHeaderInformation(connector.getHeaderInformation(getSelectedArchiveServer().getContext(), getSelectedDeviceServer(), getSelectedProperty(), getSelectedDevice(), getSelectedEventIndex(), (int) de.pellerio.tine.apps.common.Utilities.toTineTime(getSelectedDateSpan().getStartingDate().getTime()), (int) Utilities.toTineTime(getSelectedDateSpan().getFinishingDate().getTime())));
						// Data is fetched by the same event index and date span as the header.
						TDataType data = connector.getArchiveData(getSelectedContext(), getSelectedArchiveServer().getContext(), getSelectedDeviceServer(), getSelectedProperty(), getSelectedDevice(), getSelectedEventIndex(), (int) de.pellerio.tine.apps.common.Utilities.toTineTime(getSelectedDateSpan().getStartingDate().getTime()), (int) Utilities.toTineTime(getSelectedDateSpan().getFinishingDate().getTime()));
						if (data != null) {
							// The array is sized from the data's own length and filled by getData,
							// so its length equals the number of points reported below.
							double[] d = new double[data.getArrayLength()];
							data.getData(d);
							// The string form is set before the numbers so a listener on
							// archivedEventData can already read the matching text.
							setArchivedEventDataAsString(data.toString());
							setArchivedEventData(d);
							setLastMessage("Obtained header for " + getSelectedDeviceServer() + "/" + getSelectedContext() + "/" + getSelectedDevice() + "/" + getSelectedProperty() + " with " + d.length + " data points");
						} else {
							setArchivedEventDataAsString(null);
							setArchivedEventData(null);
						}
					} else {
						// Any missing precondition clears header, text and numbers together so the
						// three never describe different events.
						setHeaderInformation(null);
						setArchivedEventDataAsString(null);
						setArchivedEventData(null);							
					}
				} catch (Exception e) {
					handleException(e);
				}
				setSearching(false);
			}
		});		
	}
	
	/**
	 * @return the events
	 */
	public String[] getEvents() {
		return (events != null) ? events : new String[0];
	}

	/**
	 * Runs synchronously on the calling thread; sendComment and sendTrigger call it from inside
	 * their worker tasks.
	 */
	public void reloadEvents()
	{
		if ((getSelectedArchiveServer() != null) && (getSelectedDeviceServer() != null) && (getSelectedDevice() != null) && (getSelectedDateSpan() != null)) {
			try {
				setEvents(connector.getEventList(getSelectedArchiveServer().getContext(), getSelectedDeviceServer(), getSelectedDevice(), (int) Utilities.toTineTime(getSelectedDateSpan().getStartingDate().getTime()), (int) Utilities.toTineTime(getSelectedDateSpan().getFinishingDate().getTime())));
			} catch (Exception e) {
				handleException(e);
			}
		} else 
			setEvents(null);
	}
	
	/**
	 * @param events the events to set
	 */
	private void setEvents(String[] events) {
		// Same sort-then-compare rule as the other list setters, so an unchanged list fires no
		// event and reports no message.
		if (events != null)
		{
			Arrays.sort(events, comparator);
		}
		
		if (this.events != null && events != null && Arrays.equals(this.events, events))
			return;		
		
		String[] old = this.events;
		this.events = events;
		firePropertyChange("events", old, events);
		
		//
		// Side effect: report the number of obtained events to the user (a single empty entry means none)
		//
		if (events != null) {
			// The archive returns a single empty entry when nothing matched, so [""] is reported
			// as 0 events rather than 1.
			if ((events.length == 1) && events[0].isEmpty()) {
				setLastMessage("Obtained 0 events for " + getSelectedDeviceServer() + "/" + getSelectedContext() + "/" + getSelectedDevice() + "/" + getSelectedProperty());
			} else {
				setLastMessage("Obtained " + events.length + " events for " + getSelectedDeviceServer() + "/" + getSelectedContext() + "/" + getSelectedDevice() + "/" + getSelectedProperty());
			}
		}
	}

	/**
	 * @return the headerInformation
	 */
	public String getHeaderInformation() {
		return headerInformation;
	}

	/**
	 * @param headerInformation the headerInformation to set
	 */
	private void setHeaderInformation(String headerInformation) {
		if ((this.headerInformation != null && this.headerInformation.equals(headerInformation)) ||
			(this.headerInformation == null && headerInformation == null))
			return;
		
		// The selected event line is put in front of the header text, giving "event line", a
		// newline, then the header.
		if ((getSelectedEvent() != null) && !getSelectedEvent().isEmpty()) {
			headerInformation = getSelectedEvent() + "\n" + headerInformation;
		}
		
		String old = this.headerInformation;
		this.headerInformation = headerInformation;
		firePropertyChange("headerInformation", old, headerInformation);		
	}

	/**
	 * @return the archivedEventData
	 */
	public double[] getArchivedEventData() {
		return archivedEventData;
	}

	/**
	 * @param archivedEventData the archivedEventData to set
	 */
	private void setArchivedEventData(double[] archivedEventData) {
		if (this.archivedEventData != null && archivedEventData != null && Arrays.equals(this.archivedEventData, archivedEventData))
			return;
		
		double[] old = this.archivedEventData;
		this.archivedEventData = archivedEventData;
		firePropertyChange("archivedEventData", old, archivedEventData);
	}

	/**
	 * @return the archivedEventDataAsString
	 */
	public String getArchivedEventDataAsString() {
		// With indexing on, "1.0\n2.5" is returned as "0: 1.0\n1: 2.5"; the stored string itself
		// is not changed.
		if (isDataAsStringIndexed() && archivedEventDataAsString != null) {
			String [] dataAsString = archivedEventDataAsString.split("\n");
			return arrayToString(dataAsString);
		} else
			return archivedEventDataAsString;
	}

	/**
	 * Numbers lines from zero; an empty array yields an empty string, and the single entry from
	 * splitting "" yields "0: ".
	 */
	private static String arrayToString(String [] a)
	{
		StringBuffer result = new StringBuffer();
		if (a.length > 0) {
			result.append("0: ");
			result.append(a[0]);
			for(int i = 1; i < a.length; i++)
			{
				result.append("\n");
				result.append(i + ": ");
				result.append(a[i]);
			}
		}
		return result.toString();
	}

	/**
	 * @param archivedEventDataAsString the archivedEventDataAsString to set
	 */
	private void setArchivedEventDataAsString(String archivedEventDataAsString) {
		if ((this.archivedEventDataAsString != null && this.archivedEventDataAsString.equals(archivedEventDataAsString)) ||
			(this.archivedEventDataAsString == null && archivedEventDataAsString == null))
			return;
		
		String old = this.archivedEventDataAsString;
		this.archivedEventDataAsString = archivedEventDataAsString;
		firePropertyChange("archivedEventDataAsString", old, archivedEventDataAsString);
	}

	/**
	 * @return the selectedDateSpan
	 */
	public DateSpan getSelectedDateSpan() {
		return selectedDateSpan;
	}

	/**
	 * @param selectedDateSpan the selectedDateSpan to set
	 */
	public void setSelectedDateSpan(DateSpan selectedDateSpan) {
		if ((this.selectedDateSpan != null && this.selectedDateSpan.equals(selectedDateSpan)) ||
			(this.selectedDateSpan == null && selectedDateSpan == null))
			return;
				
		DateSpan old = this.selectedDateSpan;
		this.selectedDateSpan = selectedDateSpan;
		// Fired straight on support, which behaves the same as the class's firePropertyChange.
		support.firePropertyChange("selectedDateSpan", old, selectedDateSpan);

		setSearching(true);
		// A new date span reloads only the events; the device, property and context lists stay as
		// they are.
		getExecutorService().execute(new Runnable()
		{
			public void run() {
				setSearching(true);
				try {
					if ((getSelectedArchiveServer() != null) && (getSelectedDeviceServer() != null) && (getSelectedDevice() != null) && (getSelectedDateSpan() != null)) {
						setEvents(connector.getEventList(getSelectedArchiveServer().getContext(), getSelectedDeviceServer(), getSelectedDevice(), (int) Utilities.toTineTime(getSelectedDateSpan().getStartingDate().getTime()), (int) Utilities.toTineTime(getSelectedDateSpan().getFinishingDate().getTime())));							
					} else {
						setEvents(null);
					}
				} catch (Exception e) {
					handleException(e);
				}
				setSearching(false);
			}
		});		
	}
	
	public ExecutorService getExecutorService()
	{
		if (executorService == null)
		{
			// One core and one maximum thread with an unbounded queue make a single worker that
			// runs tasks in FIFO order; the keep-alive time has no effect at this size.
			executorService = new ThreadPoolExecutor(1, 1, 0, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>())
			{
	             // Receives only throwables that escape a task's own catch of Exception, such as
	             // Errors, and hands them to handleException.
	             protected void afterExecute(Runnable r, Throwable t)
	             {
	            	 super.afterExecute(r, t);
	            	 if (t != null)
	            		 handleException(t);
	             }				
			};
		}
		return executorService;
	}

	/**
	 * Queues a comment for the selected event and then reloads the event list so the new comment
	 * appears in it.
	 */
	public void sendComment(final String comment)
	{
		setSearching(true);
		getExecutorService().execute(new Runnable()
		{
			public void run() {
				setSearching(true);
				try {
					// Requires an archive server, a context and an event index of zero or more; a
					// null or non-numeric event text throws inside the try and is only logged.
					if ((getSelectedArchiveServer() != null) && (getSelectedContext() != null) && (getSelectedEventIndex() >= 0)) {
						// the selected event reads "number : date : trigger : comment"
						connector.sendHeaderComment(getSelectedArchiveServer().getContext(), getSelectedContext(), Integer.parseInt(getSelectedEvent().split(" ")[0]), comment);
						reloadEvents();
					}
				} catch (Exception e) {
					handleException(e);
				}
				setSearching(false);
			}
		});		
	}
	
	/**
	 * Sends a trigger carrying the given text for the selected context and reloads the events; no
	 * device or event selection is required.
	 */
	public void sendTrigger(final String comment)
	{
		setSearching(true);
		getExecutorService().execute(new Runnable()
		{
			public void run() {
				setSearching(true);
				try {
					if ((getSelectedArchiveServer() != null) && (getSelectedArchiveServer().getContext() != null) && (getSelectedContext() != null)) {
						connector.sendTrigger(getSelectedArchiveServer().getContext(), getSelectedContext(), comment);
						reloadEvents();
					}
				} catch (Exception e) {
					handleException(e);
				}
				setSearching(false);				
			}
		});
	}

	/**
	 * The formatter is built once on first use and gives hours, minutes and seconds of the local
	 * time zone.
	 */
	private String formatStatusDate(Date date)
	{
		if (statusDateFormat == null)
			statusDateFormat = new SimpleDateFormat("HH:mm:ss");
		
		return statusDateFormat.format(date);
	}
	
	/**
	 * @return the lastMessage
	 */
	public String getLastMessage() {
		return lastMessage;
	}

	/**
	 * @param lastMessage the lastMessage to set
	 */
	private void setLastMessage(String lastMessage) {
		if ((this.lastMessage != null && this.lastMessage.equals(lastMessage)) ||
			(this.lastMessage == null && lastMessage == null))
			return;
		// Every message gets a time prefix, so "Connected to server X" is stored as e.g.
		// "14:03:27: Connected to server X".
		lastMessage = formatStatusDate(new Date(System.currentTimeMillis())) + ": " + lastMessage;
		
		String old = this.lastMessage;
		this.lastMessage = lastMessage;
		firePropertyChange("lastMessage", old, lastMessage);
	}

	/**
	 * Only prints the stack trace to standard output; no selection or flag is reset, while the
	 * calling task still lowers searching afterwards.
	 */
	public void handleException(Throwable e) 
	{
		e.printStackTrace(System.out);
	}

	/**
	 * @return the dataAsStringIndexed
	 */
	public boolean isDataAsStringIndexed() {
		return dataAsStringIndexed;
	}

	/**
	 * @param dataAsStringIndexed the dataAsStringIndexed to set
	 */
	public void setDataAsStringIndexed(boolean dataAsStringIndexed) {
		// The flag only changes how the string getter formats the stored text; no data is
		// refetched.
		boolean old = this.dataAsStringIndexed;
		this.dataAsStringIndexed = dataAsStringIndexed;
		// notify listeners of the string data so they re-read it in the new format
		firePropertyChange("archivedEventDataAsString", old, archivedEventDataAsString);
	}

	/**
	 * Queues a comment fetch for the given event number without touching the searching flag; the
	 * reply lands in archiveCommentString.
	 */
	public void getArchiveComment(int eventNumber)
	{
        final int evn = eventNumber;
        getExecutorService().execute(new Runnable() {
            @Override
            public void run()
            {
               try 
               {
                  setArchiveCommentString(connector.getArchiveComment(getSelectedArchiveServer().getContext(), getSelectedContext(), evn));
               } catch (Exception e) {
                        handleException(e);
                     }
            }
        });
	}
	
	// starts an asynchronous fetch and returns the comment obtained so far
	public String getArchiveCommentString(int index)
	{
	  getArchiveComment( index );
	  // The value returned is whatever the last completed fetch stored, possibly for another event
	  // number, and null before any fetch has completed.
	  return archiveCommentString;
	}
	
	/**
	 * Stores without firing a change, so listeners are not told when a comment arrives.
	 */
	public void setArchiveCommentString(String comment )
	{
	  archiveCommentString = comment;
	}
}
