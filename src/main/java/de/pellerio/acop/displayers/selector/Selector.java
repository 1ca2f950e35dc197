package de.pellerio.acop.displayers.selector;

import de.pellerio.tine.queryUtils.TQuery;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Browses the names of the control system, level by level: protocol, context, server, device and
 * property. Selecting a name on a level, also the same one again, queries the names available on
 * the next level; the selection there stays when the name is still available or the name above was
 * picked again (a refresh), else, with auto
 * selection, the first available name is selected, or none; and so on down. The queries run on the
 * calling thread (callers keep them off the event dispatch thread), each between a queryStarted
 * and a queryFinished event; {@link #isBusy()} is true while one runs and at the end of one that
 * another follows. A failed query gives an empty list and an exception event.
 * <p>
 * Bound properties: "selectedContext", "selectedServer", "selectedDevice", "selectedProperty" and
 * "availableContexts", "availableServers", "availableDevices", "availableProperties".
 */
public class Selector {

    /** The only protocol the selector browses. */
    public static final String TINE = "TINE";

    private static final String[] NONE = new String[0];

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final CopyOnWriteArrayList<QueryListener> queryListeners = new CopyOnWriteArrayList<QueryListener>();
    private final CopyOnWriteArrayList<ExceptionListener> exceptionListeners = new CopyOnWriteArrayList<ExceptionListener>();
    private final boolean autoSelect;
    private int busy;
    private boolean followUp;

    private String selectedProtocol;
    private String selectedContext;
    private String selectedServer;
    private String selectedDevice;
    private String selectedProperty;
    private String[] availableContexts = NONE;
    private String[] availableServers = NONE;
    private String[] availableDevices = NONE;
    private String[] availableProperties = NONE;

    /**
     * A selector that selects the first available name when the selection is not available.
     */
    public Selector() {
        this(true);
    }

    /**
     * @param autoSelect true to select the first available name when the selection of a level is
     *            not available; false to clear it
     */
    public Selector(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public String getSelectedProtocol() {
        return selectedProtocol;
    }

    /**
     * Selects the protocol and queries its contexts, unless it is selected already.
     * 
     * @see #setSelectedProtocol(String, boolean)
     */
    public void setSelectedProtocol(String protocol) {
        setSelectedProtocol(protocol, false);
    }

    /**
     * Selects the protocol and queries its contexts and, through the selections, the levels below.
     * 
     * @param protocol "TINE"; another protocol has no contexts
     * @param reload true to query again when the protocol is selected already
     */
    public void setSelectedProtocol(String protocol, boolean reload) {
        if (!reload && Objects.equals(protocol, selectedProtocol)) {
            return;
        }
        selectedProtocol = protocol;
        queryBelow(-1);
    }

    public String getSelectedContext() {
        return selectedContext;
    }

    public void setSelectedContext(String context) {
        select(0, context);
    }

    public String getSelectedServer() {
        return selectedServer;
    }

    public void setSelectedServer(String server) {
        select(1, server);
    }

    public String getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(String device) {
        select(2, device);
    }

    public String getSelectedProperty() {
        return selectedProperty;
    }

    public void setSelectedProperty(String property) {
        select(3, property);
    }

    public String[] getAvailableContexts() {
        return availableContexts.clone();
    }

    public String[] getAvailableServers() {
        return availableServers.clone();
    }

    public String[] getAvailableDevices() {
        return availableDevices.clone();
    }

    public String[] getAvailableProperties() {
        return availableProperties.clone();
    }

    /**
     * @return true while a query runs, and at the end of a query that another one follows
     */
    public synchronized boolean isBusy() {
        return busy > 0 || followUp;
    }

    private static final String[] WHAT = { "contexts", "servers", "devices", "properties" };
    private static final String[] SELECTED = { "selectedContext", "selectedServer", "selectedDevice", "selectedProperty" };
    private static final String[] AVAILABLE = { "availableContexts", "availableServers", "availableDevices", "availableProperties" };

    /**
     * Selects a name on a level (0 context, 1 server, 2 device, 3 property) and queries the levels
     * below.
     */
    private void select(int level, String name) {
        String old = selected(level);
        setSelected(level, name);
        support.firePropertyChange(SELECTED[level], old, name);
        repick = name != null && name.equals(old);
        try {
            queryBelow(level);
        } finally {
            repick = false;
        }
    }

    /** True while the levels below a name picked again are queried: their selections stay. */
    private boolean repick;

    /**
     * Queries the names of the level below the given one (-1: the protocol) for its selection,
     * selects there and goes on down. Without a selection there is no query and the levels below
     * are emptied.
     */
    private void queryBelow(int level) {
        if (level == 3) {
            return;
        }
        final int next = level + 1;
        final String name = level < 0 ? selectedProtocol : selected(level);
        final String context = selectedContext;
        final String server = selectedServer;
        final String device = selectedDevice;
        String[] names = NONE;
        QueryEvent event = null;
        if (name != null && !name.isEmpty()) {
            event = new QueryEvent(this, WHAT[next]);
            names = query(event, () -> {
                switch (next) {
                case 0:
                    return TINE.equals(name) ? TQuery.getContexts() : NONE;
                case 1:
                    return TQuery.getDeviceServers(context);
                case 2:
                    return TQuery.getDeviceNames(context, server);
                default:
                    return TQuery.getDeviceProperties(context, server, device);
                }
            });
        }
        String[] oldNames = available(next);
        setAvailable(next, names);
        support.firePropertyChange(AVAILABLE[next], oldNames, names);

        String old = selected(next);
        String selection = old;
        if (selection == null || !repick && !Arrays.asList(names).contains(selection)) {
            selection = autoSelect && names.length > 0 ? names[0] : null;
        }
        setSelected(next, selection);
        support.firePropertyChange(SELECTED[next], old, selection);
        if (event != null) {
            finished(event, next < 3 && selection != null && !selection.isEmpty());
        }
        queryBelow(next);
    }

    private String selected(int level) {
        switch (level) {
        case 0:
            return selectedContext;
        case 1:
            return selectedServer;
        case 2:
            return selectedDevice;
        default:
            return selectedProperty;
        }
    }

    private void setSelected(int level, String name) {
        switch (level) {
        case 0:
            selectedContext = name;
            break;
        case 1:
            selectedServer = name;
            break;
        case 2:
            selectedDevice = name;
            break;
        default:
            selectedProperty = name;
        }
    }

    private String[] available(int level) {
        switch (level) {
        case 0:
            return availableContexts;
        case 1:
            return availableServers;
        case 2:
            return availableDevices;
        default:
            return availableProperties;
        }
    }

    private void setAvailable(int level, String[] names) {
        switch (level) {
        case 0:
            availableContexts = names;
            break;
        case 1:
            availableServers = names;
            break;
        case 2:
            availableDevices = names;
            break;
        default:
            availableProperties = names;
        }
    }

    private interface Query {

        String[] run() throws Exception;
    }

    /**
     * Runs a query after the queryStarted event. The names are sorted; a null result or a failure
     * gives none.
     */
    private String[] query(QueryEvent event, Query query) {
        synchronized (this) {
            busy++;
            followUp = false;
        }
        for (QueryListener l : queryListeners) {
            l.queryStarted(event);
        }
        String[] names = NONE;
        try {
            String[] result = query.run();
            if (result != null) {
                names = result.clone();
                Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
            }
        } catch (Exception e) {
            ExceptionEvent ee = new ExceptionEvent(this, e);
            for (ExceptionListener l : exceptionListeners) {
                l.exceptionReceived(ee);
            }
        }
        return names;
    }

    /**
     * Fires queryFinished once the query's results are applied.
     * 
     * @param more true when another query follows at once
     */
    private void finished(QueryEvent event, boolean more) {
        synchronized (this) {
            busy--;
            followUp = more;
        }
        for (QueryListener l : queryListeners) {
            l.queryFinished(event);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        support.addPropertyChangeListener(name, l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener l) {
        support.removePropertyChangeListener(name, l);
    }

    public void addQueryListener(QueryListener l) {
        queryListeners.add(l);
    }

    public void removeQueryListener(QueryListener l) {
        queryListeners.remove(l);
    }

    public void addExceptionListener(ExceptionListener l) {
        exceptionListeners.add(l);
    }

    public void removeExceptionListener(ExceptionListener l) {
        exceptionListeners.remove(l);
    }
}
