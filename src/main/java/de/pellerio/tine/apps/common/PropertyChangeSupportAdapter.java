package de.pellerio.tine.apps.common;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * Adapter class implementing a PropertyChangeSupport object.
 * <p>
 * Applications are typically be able to re-use existing code by
 * inheriting from this class instead.
 * </p>
 * <p>
 * The use of firePropertyChange and logError prevents the application locking 
 * up with an uncaught exception in an event listener.
 * </p>
 * <p>
 * Please note that the application is responsible for removing any listeners
 * upon destruction if required.
 * </p>
 * 
 * @see PropertyChangeSupport
 *
 */
public abstract class PropertyChangeSupportAdapter {

    private static final String EXCEPTION_LOG = "error.log";

    /**
     * Generic unhandled exception message.
     */
    private static final String UNHANDLED_EXCEPTION_MESSAGE = "**** Unhandled Exception ****";

    /**
     * Dates are written as two-digit day and month, four-digit year, then '@' and 24-hour time to
     * the second.
     */
    private final DateFormat format = new SimpleDateFormat("dd.MM.yyyy@HH:mm:ss");
    private PropertyChangeSupport support;
    private File errorLogFile;
    private final boolean fireInCurrentThread;

    /**
     * Constructor.
     */
    public PropertyChangeSupportAdapter() {
        this(true);
    }

    /**
     * @param fireInCurrentThread where {@link #firePropertyChange(String, Object, Object)} fires:
     *          in the calling thread, or else on the EDT
     */
    public PropertyChangeSupportAdapter(boolean fireInCurrentThread) {
        // Events carry this object as their source, so listeners see the subclass instance, not
        // the support object.
        support = new PropertyChangeSupport(this);
        this.fireInCurrentThread = fireInCurrentThread;
    }

    /**
     * @see PropertyChangeSupport
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    /** 
     * @see PropertyChangeSupport
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    /**
     * @see PropertyChangeSupport
     */
    public void addPropertyChangeListener(String property,
            PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    /** 
     * @see PropertyChangeSupport
     */
    public void removePropertyChangeListener(String property,
            PropertyChangeListener listener) {
        support.removePropertyChangeListener(property, listener);
    }

    /** 
     * Fires a property change event in the calling thread, or on the EDT if so constructed.
     * 
     * <p>
     * The use of firePropertyChange prevents the application locking up with 
     * an uncaught exception in an event listener.
     * </p>
     * @param property  the property that has changed
     * @param oldValue  the old value
     * @param newValue  the new value
     * 
     * @see PropertyChangeSupport
     */
    protected void firePropertyChange(final String property,
            final Object oldValue, final Object newValue) {
        firePropertyChange(property, oldValue, newValue, fireInCurrentThread);
    }

    /** 
     * Fires a property change event, either in the calling thread
     * or on the EDT. Note that if the current thread is the EDT then fireInCurrentThread
     * is ignored.
     * 
     * <p>
     * Firing on the EDT allows the application that uses this class to avoid unnecessary 
     * synchronization issues. Remember to not synchronize on 'this' if this method is used 
     * to fire on the EDT or it could result in a deadlock. Synchronize on a private object 
     * instead if necessary.
     * </p><p>
     * The use of firePropertyChange prevents the application locking up with 
     * an uncaught exception in an event listener.
     * </p>
     * @param property  the property that has changed
     * @param oldValue  the old value
     * @param newValue  the new value
     * @param fireInCurrentThread if true, fire in this thread, otherwise invoke later
     *          on the EventDispatch thread (or run on the EDT immediately if applicable).
     * 
     * @see PropertyChangeSupport
     */
    protected void firePropertyChange(final String property,
            final Object oldValue, final Object newValue,
            boolean fireInCurrentThread) {
        // Run on EDT if necessary.
        if (!SwingUtilities.isEventDispatchThread() && !fireInCurrentThread) {
            // Queued for later on the EDT; listeners get the values passed at call time, after
            // this method has returned.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // An exception thrown by one listener stops delivery to any listeners after
                    // it; catching it here keeps it off the event thread. Only Exception is
                    // caught, so Errors still propagate.
                    try {
                        support.firePropertyChange(property, oldValue, newValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                        logError(e, getErrorLogFile(), UNHANDLED_EXCEPTION_MESSAGE);
                    }
                }
            });
        } else {
            // Reached when firing in the current thread is requested, or when already on the EDT,
            // where the flag is ignored and listeners run before this method returns.
            try {
                support.firePropertyChange(property, oldValue, newValue);
            } catch (Exception e) {
                e.printStackTrace();
                logError(e, getErrorLogFile(), UNHANDLED_EXCEPTION_MESSAGE);
            }
        }
    }

    /** 
     * Log an exception to a local file along with a message.
     * @param e    the exception to log
     * @param file the file to use for logging, if null getErrorLogFile() is used
     * @param msg  a message to write to the log, if null a generic unhandled error
     *             message is used.
     */
    protected void logError(Throwable e, File file, String msg) {
        if (file == null) {
            file = getErrorLogFile();
        }

        String message = msg;
        if (msg == null) {
            message = UNHANDLED_EXCEPTION_MESSAGE;
        }

        PrintWriter out;
        try {
            // Appends, so the log grows across runs; the file is created if it does not exist.
            out = new PrintWriter(new FileWriter(file, true));
            try {
                out.println(message);
                synchronized (format) {
                    out.println(format.format(new Date()));
                }
                e.printStackTrace(out);
                out.println("-----------------------------------");
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (Exception ex) {
            // A failure to write the log goes only to stderr and is never rethrown, so logging
            // cannot raise into the fire path that called it.
            ex.printStackTrace();
        }
    }
    
    /** 
     * Returns an array of all the property change listeners 
     * registered on this component.
     * 
     * @see PropertyChangeSupport
     *
     * @return all of this component's <code>PropertyChangeListener</code>s 
     *         or an empty array if no property change listeners are currently registered
     */
    protected PropertyChangeListener[] getPropertyChangeListeners() {
        return support.getPropertyChangeListeners();
    }

    /**
     * Remove all property change listeners.
     */
    protected void destroy() {
        // Named listeners come back wrapped in PropertyChangeListenerProxy, which the
        // single-argument remove also accepts, so both kinds are cleared.
        PropertyChangeListener[] pcListeners = getPropertyChangeListeners();
        for (PropertyChangeListener p : pcListeners) {
            support.removePropertyChangeListener(p);
        }
    }

    /**
     * @return the File to be used for logging
     */
    protected File getErrorLogFile() {
        // Created once and cached, so an override of getLogFileName only takes effect on the first
        // call. The path is relative to the working directory.
        if (errorLogFile == null) {
            errorLogFile = new File(".", getLogFileName());
        }
        return errorLogFile;
    }

    /**
     * @return a file name for logging errors
     */
    protected String getLogFileName() {
        // Subclasses override this to log under a different name.
        return EXCEPTION_LOG;
    }

}
