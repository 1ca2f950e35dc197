/*
 * Drives a four-level chain of choices: facility, device, location and property. It keeps a list
 * and a current selection for each level and announces every change as a bean property event on
 * the Swing event thread. reloadNames queues a facility lookup on a single worker thread. Storing
 * a list picks a default entry, and storing a selection clears the lists below it and looks up the
 * next level, so one reload walks the whole chain inline on that thread. Setters called with
 * separateThread true queue the same cascade on the worker, so lookups run one at a time in
 * submission order. A nesting counter fires one busy event around each outermost lookup, and a
 * one-shot predefined selection can override the default picks.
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

@SuppressWarnings("unused")
public class PropertySelector {

    /**
     * Loads the top-level facility names; busy is raised before the lookup and lowered in finally,
     * so a failing lookup still leaves the counter balanced.
     */
    private class FacilityQuery implements Runnable {

        public void run() {
            try {
                setBusy(true);
                String[] facilities = Utilities.getFacilities();
                setFacilities(facilities);
            } finally {
                setBusy(false);
            }
        }
    }

    /**
     * Loads the devices of the facility captured at construction; a null facility yields an empty
     * list with no lookup, which through the selection cascade also empties every level below.
     */
    private class DeviceQuery implements Runnable {

        private final String facility;

        public DeviceQuery(String facility) {
            this.facility = facility;
        }

        public void run() {
            try {
                setBusy(true);
                if (facility == null)
                    setDevices(new String[0]);
                else {
                    String[] devices = Utilities.getDevices(facility);
                    setDevices(devices);
                }
            } finally {
                setBusy(false);
            }
        }

    }

    /**
     * Same pattern one level down: if either name is null, the location list is set empty and no
     * lookup is made.
     */
    private class LocationQuery implements Runnable {

        private final String facility;
        private final String device;

        public LocationQuery(String facility, String device) {
            this.facility = facility;
            this.device = device;
        }

        public void run() {
            try {
                setBusy(true);
                if (facility == null || device == null) {
                    setLocations(new String[0]);
                } else {
                    String[] locations = Utilities.getLocations(facility, device);
                    setLocations(locations);
                }
            } finally {
                setBusy(false);
            }
        }

    }

    /**
     * Last level of the chain; if any of the three names is null, the property array is set empty
     * and no property ends up selected.
     */
    private class PropertyQuery implements Runnable {

        private final String facility;
        private final String device;
        private final String location;

        public PropertyQuery(String facility, String device, String location) {
            this.facility = facility;
            this.device = device;
            this.location = location;
        }

        public void run() {
            try {
                setBusy(true);
                if (facility == null || device == null || location == null) {
                    setProperties(new Property[0]);
                } else {
                    Property[] properties = Utilities.getProperties(facility, device, location);
                    setProperties(properties);
                }
            } finally {
                setBusy(false);
            }
        }
    }

    /**
     * Built lazily by getExecutor: one worker thread with an unbounded queue, so all queued
     * lookups run strictly one after another.
     */
    private ThreadPoolExecutor executor;
    /**
     * Built lazily by getDismissableExecutor: the same single worker, but its work queue is a
     * DismissableBlockingQueue created with the argument 2.
     */
    private ThreadPoolExecutor dismissableExecutor;
    /**
     * Listeners registered here receive every event sent through firePropertyChange, which hands
     * them over on the Swing event thread.
     */
    private PropertyChangeSupport support = new PropertyChangeSupport(this);

    private Property selectedProperty;
    private Property[] properties;
    private String selectedLocation;
    private String[] locations;
    private String selectedDevice;
    private String[] devices;
    private String selectedFacility;
    private String[] facilities;

    /**
     * Nesting depth of running lookups, changed only under setBusy's lock; the cascade runs one
     * query inside another, so the depth can exceed 1.
     */
    private int busy = 0;

    /**
     * One-shot overrides keyed by FACILITY, DEVICE and LOCATION; each entry is removed the first
     * time it is used, so later reloads fall back to the default pick.
     */
    private Map<String, String> predefinedSelection = new HashMap<String, String>();

    public static final String FACILITY = "facility";
    public static final String DEVICE = "device";
    public static final String LOCATION = "location";

    /**
     * Replaces earlier overrides instead of merging with them; the entries are copied, so the
     * caller's map itself is not kept.
     */
    public void setPredefinedSelection(Map<String, String> selection) {
        predefinedSelection.clear();
        predefinedSelection.putAll(selection);
    }

    /**
     * Starts a full refresh: the facility query runs on the worker and, through the setters, goes
     * on to devices, locations and properties on that same thread.
     */
    public void reloadNames() {
        getExecutor().execute(new FacilityQuery());
    }

    ExecutorService getExecutor() {
        if (executor == null)
            executor = new ThreadPoolExecutor(
                                              1,
                                              1,
                                              0L,
                                              TimeUnit.SECONDS,
                                              new LinkedBlockingQueue<Runnable>(),
                                              new TINEThreadFactory(
                                                                    "DOOCSTineSelector",
                                                                    false,
                                                                    true),
                                              new RejectedExecutionHandler() {
                                                  // Runs a refused task on the submitting thread, so a
                                                  // submission the pool refuses (for example after
                                                  // shutdown) is still carried out, synchronously.
                                                  public void rejectedExecution(
                                                                                Runnable r,
                                                                                ThreadPoolExecutor executor) {
                                                      r.run();
                                                  }
                                              }) {
                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    // t is what the task threw, or null when it finished normally; failures are
                    // logged at SEVERE under the DOOCSTineSetup logger.
                    if (t != null)
                        Logger
                                .getLogger("DOOCSTineSetup")
                                .log(Level.SEVERE, "Execution Error", t);
                }
            };
        return executor;
    }

    /**
     * Built like getExecutor and differs only in its work queue.
     */
    ExecutorService getDismissableExecutor() {
        if (dismissableExecutor == null)
            dismissableExecutor = new ThreadPoolExecutor(
                                                         1,
                                                         1,
                                                         0L,
                                                         TimeUnit.SECONDS,
                                                         new DismissableBlockingQueue(
                                                                                      2),
                                                         new TINEThreadFactory(
                                                                               "DOOCSTineSelector",
                                                                               false,
                                                                               true),
                                                         new RejectedExecutionHandler() {
                                                             public void rejectedExecution(
                                                                                           Runnable r,
                                                                                           ThreadPoolExecutor executor) {
                                                                 r.run();
                                                             }
                                                         }) {
                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    if (t != null)
                        Logger
                                .getLogger("DOOCSTineSetup")
                                .log(Level.SEVERE, "Execution Error", t);
                }
            };
        return dismissableExecutor;
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.support.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.support.addPropertyChangeListener(listener);
    }

    public Property getSelectedProperty() {
        return this.selectedProperty;
    }

    public Property[] getProperties() {
        return this.properties;
    }

    private void setProperties(Property[] properties) {
        // Returns early when an empty list replaces an empty one. Repeated clears during a cascade
        // then fire no event and do not reset the selection again.
        if (this.properties != null && this.properties.length == 0
            && properties != null && properties.length == 0)
            return;
        // The filter hook sees the lookup's order because it runs before sorting; sorting an
        // object array this way needs Property to be Comparable.
        properties = filterProperties(properties);
        Arrays.sort(properties);
        Property[] oldValue = this.properties;
        this.properties = properties;
        firePropertyChange("properties", oldValue, this.properties);
        // No predefined entry applies at this level; the first sorted property becomes the
        // selection, or null when nothing is left.
        if (properties != null && properties.length > 0) {
            setSelectedProperty(properties[0], false);
        } else {
            setSelectedProperty(null, false);
        }
    }

    public synchronized void setSelectedProperty(Property property, boolean separateThread) {
        // Returns early only when a non-null current selection equals the new one, so setting null
        // over null still runs reselection and fires.
        if (selectedProperty != null && selectedProperty.equals(property)) return;
        Property oldValue = this.selectedProperty;
        // The field is set before the hook and the event is fired after it, so reselection reads
        // the new value.
        this.selectedProperty = property;
        reselectProperty(separateThread);
        firePropertyChange("selectedProperty", oldValue, selectedProperty);
    }

    /**
     * Empty, so picking a property starts no further lookup and the separateThread flag has no
     * effect here.
     */
    void reselectProperty(boolean separateThread) {
    }

    public String getSelectedDevice() {
        return this.selectedDevice;
    }

    public String[] getDevices() {
        return this.devices;
    }

    private void setDevices(String[] devices) {
        if (this.devices != null && this.devices.length == 0 && devices != null
            && devices.length == 0) return;
        // Sorted in place before publishing, so the array kept and sent to listeners is the
        // lookup's own array in natural String order.
        Arrays.sort(devices);
        String[] oldValue = this.devices;
        this.devices = devices;
        firePropertyChange("devices", oldValue, this.devices);
        // A predefined device takes priority over the first sorted entry and is consumed by
        // remove; it is used even if it is not in the new list.
        if (devices != null && devices.length > 0) {
            String s = predefinedSelection.get(DEVICE);
            if (s != null)
                setSelectedDevice(predefinedSelection.remove(DEVICE), false);
            else
                setSelectedDevice(devices[0], false);
        } else {
            setSelectedDevice(null, false);
        }
    }

    /**
     * Synchronized on this selector; with separateThread false the whole downstream cascade runs
     * while the lock is held. Example: with selectedDevice null, setSelectedDevice(null, false)
     * passes the guard and reruns reselectDevice, whose empty location store is skipped if
     * locations is already empty.
     */
    public synchronized void setSelectedDevice(String device, boolean separateThread) {
        if ((selectedDevice != null) && selectedDevice.equals(device)) return;
        String oldValue = selectedDevice;
        this.selectedDevice = device;
        reselectDevice(separateThread);
        firePropertyChange("selectedDevice", oldValue, selectedDevice);
    }

    void reselectDevice(boolean separateThread) {
        /**
         * Gather current selection constants to use in separate thread
         */
        final String facility = selectedFacility;
        // The values are copied now because, with separateThread true, the task may run after
        // later setter calls have changed the fields; it must query the pair that was current when
        // it was scheduled.
        final String device = selectedDevice;
        Runnable r = new Runnable() {

            public void run() {
                // Lower levels are cleared before the lookup, so listeners never see old locations
                // or properties paired with the new device while the query runs.
                setLocations(new String[0]);
                setProperties(new Property[0]);
                /**
                 * Query the locations in the current thread
                 */
                new LocationQuery(facility, device).run();
            }
        };
        // true keeps the lookup off the caller's thread; false runs it inline, which is how the
        // cascade continues from inside a query already running on the worker.
        if (separateThread)
            getExecutor().execute(r);
        else
            r.run();
    }

    public String getSelectedLocation() {
        return this.selectedLocation;
    }

    public String[] getLocations() {
        return this.locations;
    }

    private void setLocations(String[] locations) {
        if (this.locations != null && this.locations.length == 0 && locations != null
            && locations.length == 0) return;
        // Like properties, locations pass through an overridable filter hook before sorting;
        // devices and facilities have no such hook.
        locations = filterLocations(locations);
        Arrays.sort(locations);
        String[] oldValue = this.locations;
        this.locations = locations;
        firePropertyChange("locations", oldValue, this.locations);
        // A predefined location takes priority over the first sorted entry and is removed once
        // used.
        if (locations != null && locations.length > 0) {
            String s = predefinedSelection.get(LOCATION);
            if (s != null)
                setSelectedLocation(predefinedSelection.remove(LOCATION), false);
            else
                setSelectedLocation(locations[0], false);
        } else {
            setSelectedLocation(null, false);
        }
    }

    /**
     * Same guard, field-then-hook-then-event order and locking as setSelectedDevice; here the
     * cascade reloads only properties.
     */
    public synchronized void setSelectedLocation(String location, boolean separateThread) {
        if (selectedLocation != null && selectedLocation.equals(location)) return;
        String oldValue = this.selectedLocation;
        this.selectedLocation = location;
        reselectLocation(separateThread);
        firePropertyChange("selectedLocation", oldValue, selectedLocation);
    }

    void reselectLocation(boolean separateThread) {
        /**
         * Gather current selection constants to use in separate thread
         */
        final String facility = selectedFacility;
        final String device = selectedDevice;
        final String location = selectedLocation;
        Runnable r = new Runnable() {

            public void run() {
                // Only properties depend on the location, so the device and location lists are
                // left unchanged.
                setProperties(new Property[0]);
                new PropertyQuery(facility, device, location).run();
            }
        };
        if (separateThread)
            getExecutor().execute(r);
        else
            r.run();
    }

    public String getSelectedFacility() {
        return this.selectedFacility;
    }

    public String[] getFacilities() {
        return this.facilities;
    }

    private void setFacilities(String[] facilities) {
        if (this.facilities != null && this.facilities.length == 0
            && facilities != null && facilities.length == 0) return;
        // The default is taken before sorting: if the lookup gives [B, A], the list shows [A, B]
        // but B is selected, unless a predefined facility is set.
        String first = (facilities != null && facilities.length > 0) ? facilities[0] : null;
        Arrays.sort(facilities);
        String[] oldValue = this.facilities;
        this.facilities = facilities;
        firePropertyChange("facilities", oldValue, this.facilities);
        if (facilities != null && facilities.length > 0) {
            String s = predefinedSelection.get(FACILITY);
            if (s != null)
                setSelectedFacility(predefinedSelection.remove(FACILITY), false);
            else
                setSelectedFacility(first, false);
        } else {
            setSelectedFacility(null, false);
        }
    }

    public synchronized void setSelectedFacility(String facility, boolean separateThread) {
        if (selectedFacility != null && selectedFacility.equals(facility)) return;
        String oldValue = this.selectedFacility;
        this.selectedFacility = facility;
        reselectFacility(separateThread);
        firePropertyChange("selectedFacility", oldValue, selectedFacility);
    }

    void reselectFacility(boolean separateThread) {
        /**
         * Gather current selection constants to use in separate thread
         */
        final String facility = selectedFacility;
        Runnable r = new Runnable() {

            public void run() {
                // Clears the three lower levels top-down before querying devices; each clear that
                // finds its list already empty does nothing.
                setDevices(new String[0]);
                setLocations(new String[0]);
                setProperties(new Property[0]);
                new DeviceQuery(facility).run();
            }
        };
        if (separateThread) {
            getExecutor().execute(r);
        } else {
            r.run();
        }
    }

    /**
     * Counts nested start and end calls and fires only on transitions. In a reload, the facility
     * query moves the count from 0 to 1 and fires true. The nested device, location and property
     * queries take it to 4 and back without events. The final end moves it from 1 to 0 and fires
     * false.
     */
    synchronized void setBusy(boolean busy) {
        if (busy)
            this.busy++;
        else {
            this.busy--;
            // Clamped at zero so that an unmatched end call cannot push the count negative, which
            // would stop the next start from reaching 1 and firing.
            if (this.busy < 0)
                this.busy = 0;
        }
        if (this.busy == 1 && busy)
            firePropertyChange("busy", false, true);
        else if (this.busy == 0 && !busy)
            firePropertyChange("busy", true, false);
    }

    public boolean isBusy() {
        return this.busy > 0;
    }

    /**
     * Delivers on the Swing event thread: directly when already on it, otherwise through
     * invokeLater. Events from the worker therefore reach listeners later but in firing order,
     * each carrying the values captured when it was fired.
     */
    protected void firePropertyChange(final String propertyName, final Object oldValue,
                                      final Object newValue) {
        Runnable r = new Runnable() {

            public void run() {
                try {
                    // Listener exceptions are printed and swallowed, so a failing listener cannot
                    // abort a cascade running inline on the event thread.
                    support.firePropertyChange(propertyName, oldValue, newValue);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else SwingUtilities.invokeLater(r);
    }

    /**
     * Should be overridden by subclasses for custom filtering
     */
    protected Property[] filterProperties(Property[] properties) {
        // The result is sorted next, so an override must return a non-null array; returning the
        // input unchanged keeps every property.
        return properties;
    }

    /**
     * Should be overridden by subclasses for custom filtering
     */
    protected String[] filterLocations(String[] locations) {
        return locations;
    }
}
