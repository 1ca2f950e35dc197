/*
 * Keeps a cascading facility, device, location and property selection, each level loaded through
 * Utilities and each change sent to registered listeners as a property change event. reloadNames
 * queues a facility lookup on a single worker thread. Setting a list picks a default entry, and
 * each selection change clears the lower lists and runs the next lookup, so one reload walks down
 * all four levels in turn. Lookups share a busy counter, and every event is delivered on the Swing
 * event thread. Predefined selections keyed by FACILITY, DEVICE and LOCATION override the default
 * pick once per level.
 */
package de.pellerio.tine.doocs.configurator;

import de.pellerio.acop.displayers.tools.DismissableBlockingQueue;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class PropertySelector
{

/**
 * Created on first use by getExecutor; its one worker runs facility loads, group-name loads and
 * any reselect asked to run on a separate thread, in the order they were submitted.
 */
private ThreadPoolExecutor                                              executor;
/**
 * Created on first use by getDismissableExecutor.
 */
private ThreadPoolExecutor                                              dismissableExecutor;

/**
 * Loads the facility names and hands them to setFacilities, which starts the cascade downward. The
 * busy count stays raised for the whole run, including the nested lookups that setFacilities
 * triggers on the same thread.
 */
private class FacilityQuery implements Runnable
{

	@Override
	public void run()
	{
		try
		{
			setBusy(true);
			String[] facilities = Utilities.getFacilities();
			setFacilities(facilities);
		}
		finally
		{
			setBusy(false);
		}

	}

}

/**
 * Loads the devices of one facility; a null facility yields an empty device list without calling
 * Utilities, which in turn clears the selected device.
 */
private class DeviceQuery implements Runnable
{

	private final String	facility;

	public DeviceQuery(final String facility)
	{
		this.facility = facility;
	}

	@Override
	public void run()
	{
		try
		{
			setBusy(true);
			if (facility == null)
			{
				setDevices(new String[0]);
				return;
			}
			String[] devices = Utilities.getDevices(facility);
			setDevices(devices);
		}
		finally
		{
			setBusy(false);
		}

	}

}

/**
 * Loads the locations for a facility and device pair; if either is null an empty list is set, so
 * the selected location becomes null.
 */
private class LocationQuery implements Runnable
{

	private final String	facility;
	private final String	device;

	public LocationQuery(final String facility, final String device)
	{
		this.facility = facility;
		this.device = device;
	}

	@Override
	public void run()
	{
		try
		{
			setBusy(true);
			if (facility == null || device == null)
			{
				setLocations(new String[0]);
				return;
			}
			String[] locations = Utilities.getLocations(facility, device);
			setLocations(locations);
		}
		finally
		{
			setBusy(false);
		}
	}

}

/**
 * Loads the properties at one facility, device and location; any null part gives an empty list and
 * a null selected property.
 */
private class PropertyQuery implements Runnable
{

	private final String	facility;
	private final String	device;
	private final String	location;

	public PropertyQuery(final String facility, final String device, final String location)
	{
		this.facility = facility;
		this.device = device;
		this.location = location;
	}

	@Override
	public void run()
	{
		try
		{
			setBusy(true);
			if (facility == null || device == null || location == null)
			{
				setProperties(new Property[0]);
				return;
			}
			Property[] properties = Utilities.getProperties(facility, device, location);
			setProperties(properties);
		}
		finally
		{
			setBusy(false);
		}
	}

}

private PropertyChangeSupport	support				= new PropertyChangeSupport(this);

private Property				selectedProperty;
private Property[]				properties;

private String					selectedLocation;
private String[]				locations;

private String					selectedDevice;
private String[]				devices;

private String					selectedFacility;
private String[]				facilities;

/**
 * Group names from Utilities.getSrvLocations for the current facility and device, replaced as a
 * whole on each device change.
 */
private Map<String, int[]>		groupNames			= new HashMap<String, int[]>();

/**
 * Number of lookups in progress; see setBusy.
 */
private int						busy				= 0;

/**
 * One-shot selections: each key is removed when its level's list first loads non-empty, so later
 * reloads fall back to the default entry.
 */
private Map<String, String>		predefinedSelection	= new HashMap<String, String>();

public static final String		FACILITY			= "facility";
public static final String		DEVICE				= "device";
public static final String		LOCATION			= "location";

/**
 * Replaces all pending predefined selections with the given entries; they take effect only for
 * lists loaded after this call.
 */
public void setPredefinedSelection(Map<String, String> selection)
{
	predefinedSelection.clear();
	predefinedSelection.putAll(selection);
}

public PropertySelector()
{
}

public void reloadNames()
{
	// Runs asynchronously; results arrive through the "facilities" event and the selection events
	// that follow it.
	getExecutor().execute(new FacilityQuery());
}

ExecutorService getExecutor()
{
	if (executor == null)
	{
		// Single thread with an unbounded queue, so a task is rejected only after shutdown and
		// then runs on the caller's thread; afterExecute logs any throwable a task throws.
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new TINEThreadFactory(
				"DOOCSTineSelector", false, true), new RejectedExecutionHandler() {

			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
			{
				r.run();
			}
		})
		{
			protected void afterExecute(java.lang.Runnable r, java.lang.Throwable t)
			{
				if (t != null)
				{
					Logger.getLogger("DOOCSTineSetup").log(Level.SEVERE, "Execution Error", t);
				}

			}
		};
	}
	return executor;
}

ExecutorService getDismissableExecutor()
{
	if (dismissableExecutor == null)
	{
		// Same setup as getExecutor, but backed by a DismissableBlockingQueue created with 2;
		// tasks the queue refuses run on the caller's thread.
		dismissableExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new DismissableBlockingQueue(2), new TINEThreadFactory(
				"DOOCSTineSelector", false, true), new RejectedExecutionHandler() {

			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
			{
				r.run();
			}
		})
		{
			protected void afterExecute(java.lang.Runnable r, java.lang.Throwable t)
			{
				if (t != null)
				{
					Logger.getLogger("DOOCSTineSetup").log(Level.SEVERE, "Execution Error", t);
				}

			}
		};
	}
	return dismissableExecutor;
}

public void removePropertyChangeListener(PropertyChangeListener listener)
{
	support.removePropertyChangeListener(listener);
}

public void addPropertyChangeListener(PropertyChangeListener listener)
{
	support.addPropertyChangeListener(listener);
}

public Property getSelectedProperty()
{
	return selectedProperty;
}

public Property[] getProperties()
{
	return properties;
}

/**
 * Skips the event when both the old and the new list are empty, so repeated clears from the
 * reselect methods do not reach listeners. After the filterProperties hook the list is sorted and
 * published, and its first entry becomes the selected property, or null when the list is empty.
 */
private void setProperties(Property[] properties)
{
	if (this.properties != null && this.properties.length == 0 && properties != null && properties.length == 0)
		return;
	properties = filterProperties(properties);
	Arrays.sort(properties);
	Property[] oldValue = this.properties;
	this.properties = properties;
	firePropertyChange("properties", oldValue, this.properties);
	if (properties != null && properties.length > 0)
	{

		setSelectedProperty(properties[0], false);
	} else
		setSelectedProperty(null, false);
}

/**
 * Re-selecting an equal property is ignored; otherwise the reselectProperty hook runs before
 * listeners are told.
 */
public synchronized void setSelectedProperty(Property property, boolean separateThread)
{
	if (selectedProperty != null && selectedProperty.equals(property))
		return;
	Property oldValue = selectedProperty;
	selectedProperty = property;
	reselectProperty(separateThread);
	firePropertyChange("selectedProperty", oldValue, selectedProperty);
}

/**
 * Hook with no action here; properties are the last level, so nothing below needs reloading.
 */
void reselectProperty(boolean separateThread)
{

}

public String getSelectedDevice()
{
	return selectedDevice;
}

public String[] getDevices()
{
	return devices;
}

/**
 * Same empty-to-empty shortcut as setProperties. The default device is the predefined DEVICE
 * entry, consumed here, or else the first sorted name; for example devices {"B","A"} with no entry
 * select "A".
 */
private void setDevices(String[] devices)
{
	if (this.devices != null && this.devices.length == 0 && devices != null && devices.length == 0)
		return;
	Arrays.sort(devices);
	String[] oldValue = this.devices;
	this.devices = devices;	
	firePropertyChange("devices", oldValue, this.devices);
	if (devices != null && devices.length > 0)
	{
		String s = predefinedSelection.get(DEVICE);
		if (s != null)
		{
			setSelectedDevice(predefinedSelection.remove(DEVICE), false);
		} else
			setSelectedDevice(devices[0], false);
	} else
		setSelectedDevice(null, false);
}

/**
 * Synchronized, so with separateThread false the whole lookup chain below runs on the caller's
 * thread inside this lock.
 */
public synchronized void setSelectedDevice(String device, boolean separateThread)
{
	if (selectedDevice != null && selectedDevice.equals(device))
		return;
	String oldValue = selectedDevice;
	selectedDevice = device;
	reselectDevice(separateThread);
	// Group names load on the executor and read selectedFacility and selectedDevice when the task
	// runs, not when it is queued.
	getExecutor().execute(new Runnable() {

		public void run()
		{
			setGroupNames(Utilities.getSrvLocations(selectedFacility, selectedDevice));
		}

	});
	firePropertyChange("selectedDevice", oldValue, selectedDevice);
}

/**
 * Facility and device are captured now, so a later change of selection does not alter this lookup.
 * Locations and properties are cleared first, so listeners see empty lists before the new results
 * arrive.
 */
void reselectDevice(boolean separateThread)
{
	final String facility = selectedFacility;
	final String device = selectedDevice;
	Runnable r = new Runnable() {

		@Override
		public void run()
		{
			setLocations(new String[0]);
			setProperties(new Property[0]);
			(new LocationQuery(facility, device)).run();
		}
	};
	if (separateThread)
	{
		getExecutor().execute(r);
	} else
		r.run();
}

/**
 * An old value of null makes PropertyChangeSupport deliver the event even though the same map
 * object is passed each time.
 */
private void setGroupNames(Map<String, int[]> names)
{
	this.groupNames.clear();
	this.groupNames.putAll(names);
	firePropertyChange("groupNames", null, this.groupNames);
}

/**
 * Returns the live map, which setGroupNames clears and refills.
 */
public Map<String, int[]> getGroupNames()
{
	return this.groupNames;
}

public String getSelectedLocation()
{
	return selectedLocation;
}

public String[] getLocations()
{
	return locations;
}

/**
 * Works like setDevices, but runs the filterLocations hook first and uses the LOCATION entry as
 * the one-shot override.
 */
private void setLocations(String[] locations)
{
	if (this.locations != null && this.locations.length == 0 && locations != null && locations.length == 0)
		return;	
	locations = filterLocations(locations);
	Arrays.sort(locations);
	String[] oldValue = this.locations;
	this.locations = locations;
	firePropertyChange("locations", oldValue, this.locations);
	if (locations != null && locations.length > 0)
	{
		String s = predefinedSelection.get(LOCATION);	       
		if (s != null)
		{
			setSelectedLocation(predefinedSelection.remove(LOCATION), false);
		} else
			setSelectedLocation(locations[0], false);
	} else
		setSelectedLocation(null, false);
}

/**
 * An equal location is ignored; otherwise reselectLocation reloads the properties for the new
 * location.
 */
public synchronized void setSelectedLocation(String location, boolean separateThread)
{
	if (selectedLocation != null && selectedLocation.equals(location))
		return;
	String oldValue = selectedLocation;
	selectedLocation = location;
	reselectLocation(separateThread);
	firePropertyChange("selectedLocation", oldValue, selectedLocation);
}

/**
 * Captures the three names now and clears the property list before querying, so old properties
 * never stay listed beside a new location.
 */
void reselectLocation(boolean separateThread)
{
	final String facility = selectedFacility;
	final String device = selectedDevice;
	final String location = selectedLocation;
	Runnable r = new Runnable() {

		@Override
		public void run()
		{
			setProperties(new Property[0]);
			(new PropertyQuery(facility, device, location)).run();
		}
	};
	if (separateThread)
	{
		getExecutor().execute(r);
	} else
		r.run();
}

public String getSelectedFacility()
{
	return selectedFacility;
}

public String[] getFacilities()
{
	return facilities;
}

/**
 * The default is taken before sorting, so without a FACILITY entry the first facility in the order
 * Utilities returned is selected: {"B","A"} is shown as {"A","B"} yet "B" is chosen.
 */
private void setFacilities(String[] facilities)
{
	if (this.facilities != null && this.facilities.length == 0 && facilities != null && facilities.length == 0)
		return;
	String first = facilities != null && facilities.length > 0 ? facilities[0] : null;
	Arrays.sort(facilities);
	String[] oldValue = this.facilities;
	this.facilities = facilities;
	firePropertyChange("facilities", oldValue, this.facilities);
	if (facilities != null && facilities.length > 0)
	{
		String s = predefinedSelection.get(FACILITY);		
		if (s != null)
		{
			setSelectedFacility(predefinedSelection.remove(FACILITY), false);
		} else
			setSelectedFacility(first, false);
	} else
		setSelectedFacility(null, false);
}

/**
 * Changing the facility reloads devices, which in turn selects a device and reloads locations and
 * properties.
 */
public synchronized void setSelectedFacility(String facility, boolean separateThread)
{
	if (selectedFacility != null && selectedFacility.equals(facility))
		return;
	String oldValue = selectedFacility;	
	selectedFacility = facility;
	reselectFacility(separateThread);
	firePropertyChange("selectedFacility", oldValue, selectedFacility);

}

/**
 * Clears devices, locations and properties top down before the device lookup runs.
 */
void reselectFacility(boolean separateThread)
{
	final String facility = selectedFacility;
	Runnable r = new Runnable() {

		@Override
		public void run()
		{
			setDevices(new String[0]);
			setLocations(new String[0]);
			setProperties(new Property[0]);
			(new DeviceQuery(facility)).run();
		}
	};
	if (separateThread)
	{
		getExecutor().execute(r);
	} else
	{

		r.run();
	}
}

/**
 * Fires "busy" only on the steps from 0 to 1 and from 1 to 0. Nested lookups run in one call
 * chain: the facility query raises the count to 1 (event true), the device query to 2 and back to
 * 1, and the end of the facility query brings it to 0 (event false). The count is never left below
 * zero.
 */
synchronized void setBusy(boolean busy)
{
	if (busy)
		this.busy++;
	else
	{
		this.busy--;
		if (this.busy < 0)
			this.busy = 0;
	}
	if (this.busy == 1 && busy)
	{
		firePropertyChange("busy", false, true);
	} else if (this.busy == 0 && !busy)
	{
		firePropertyChange("busy", true, false);
	}
}

public boolean isBusy()
{
	return busy > 0;
}

/**
 * On the event thread listeners are called directly; from any other thread delivery is queued with
 * invokeLater, so a listener reading the getters may see later values than the event carries.
 * Listener exceptions are printed and not thrown back to the worker.
 */
protected void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue)
{

	Runnable r = new Runnable() {

		@Override
		public void run()
		{
			try
			{
				support.firePropertyChange(propertyName, oldValue, newValue);
			} catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
	};

	if (SwingUtilities.isEventDispatchThread())
		r.run();
	else
		SwingUtilities.invokeLater(r);
}

/**
 * Hook for subclasses to drop properties before sorting; here it returns the input unchanged.
 */
protected Property[] filterProperties(Property[] properties)
{
	return properties;
}

/**
 * Same hook for locations, applied before sorting.
 */
protected String[] filterLocations(String[] locations)
{
	return locations;
}

}
