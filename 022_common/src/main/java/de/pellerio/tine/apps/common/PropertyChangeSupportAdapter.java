/*
 * Wraps a java.beans PropertyChangeSupport so subclasses can register listeners and fire property
 * changes through one shared support object. Firing either runs on the caller's thread or is
 * queued onto the Swing event dispatch thread. Any exception a listener throws is printed and
 * appended to an error log file instead of reaching the caller. The log file is resolved lazily
 * from getLogFileName, which subclasses can override, and destroy detaches every registered
 * listener.
 */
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

public abstract class PropertyChangeSupportAdapter {
    private static final String EXCEPTION_LOG = "error.log"; //$NON-NLS-1$
    private static final String UNHANDLED_EXCEPTION_MESSAGE = "**** Unhandled Exception ****"; //$NON-NLS-1$
    private static final DateFormat format = new SimpleDateFormat("dd.MM.yyyy@HH:mm:ss"); //$NON-NLS-1$

    private File errorLogFile;
     

    /**
     * Support for notifying listers of any state changes.
     */
    private PropertyChangeSupport support = new PropertyChangeSupport(this);
      
    /**
     * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    /**
     * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    /**
     * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.lang.String,
     *      java.beans.PropertyChangeListener)
     */
    public void addPropertyChangeListener(String property,
            PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    /**
     * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.lang.String,
     *      java.beans.PropertyChangeListener)
     */
    public void removePropertyChangeListener(String property,
            PropertyChangeListener listener) {
        support.removePropertyChangeListener(property, listener);
    }

    /** @see java.beans.PropertyChangeSupport#firePropertyChange(java.lang.String, java.lang.Object, java.lang.Object). */
    protected void firePropertyChange(final String property, final Object oldValue, final Object newValue) {
    	// Passes true, so this overload always notifies listeners synchronously on whatever thread
    	// calls it, background threads included; use the four-argument form with false to hand the
    	// event to the event dispatch thread.
    	firePropertyChange(property, oldValue, newValue, true);
    }

    /**
     * Fires a property change. If called outside the event dispatch thread and
     * fireInThisThread is false, the event is fired later on the event
     * dispatch thread.
     */
    protected void firePropertyChange(final String property, final Object oldValue, final Object newValue, final boolean fireInThisThread) {
		// Deferral happens only when both conditions hold: a worker thread passing false gets an
		// invokeLater, while a call already on the event dispatch thread, or any call passing
		// true, fires immediately.
		if (!SwingUtilities.isEventDispatchThread() && !fireInThisThread) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					try {
						support.firePropertyChange(property, oldValue,
								newValue);
					} catch (Exception e) {
						// The exception is swallowed after logging, so neither the original caller
						// nor the event dispatch thread sees it.
						e.printStackTrace();
						logError(e, getErrorLogFile(),
								UNHANDLED_EXCEPTION_MESSAGE);
					}
				}
			});
		} else {
			try {
				support.firePropertyChange(property, oldValue, newValue);
			} catch (Exception e) {
				e.printStackTrace();
				logError(e, getErrorLogFile(), UNHANDLED_EXCEPTION_MESSAGE);
			}
		}
	}
      

    /** Log the exception with given additional message.
     * @param e Throwable
     * @param file  the file to log it to
     * @param message the message */
    protected void logError(Throwable e, File file, String message) {
        // Null arguments fall back to the lazily created default log file and the standard
        // unhandled-exception header, so callers may pass either as null.
        if (null == file) {
        	file = getErrorLogFile();
        }
        if (null == message) {
        	message=UNHANDLED_EXCEPTION_MESSAGE;
        }
        // The writer opens in append mode, so entries accumulate across calls and runs; each entry
        // is header, timestamp, stack trace and a dashed separator. Any failure to open or write
        // is only printed to standard error, never rethrown.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(message);
            String timestamp;
            // SimpleDateFormat is not thread-safe and this instance is static and shared by all
            // instances, so formatting is serialized on it.
            synchronized (format) {
                timestamp = format.format(new Date());
            }
            out.println(timestamp);
            e.printStackTrace(out);
            out.println("-----------------------------------"); //$NON-NLS-1$
            out.flush();
        } catch(Exception e1) {
        	e1.printStackTrace();
        }
    }


	protected PropertyChangeListener[] getPropertyChangeListeners() {
		return support.getPropertyChangeListeners();
	}


	protected void destroy() {
		// Takes a snapshot array first so removing listeners does not disturb the iteration.
		PropertyChangeListener[] pcListeners = getPropertyChangeListeners();
		for (PropertyChangeListener p : pcListeners) {
			support.removePropertyChangeListener(p);
		}
	}


	protected File getErrorLogFile() {
		// Created once and cached, relative to the current working directory; getLogFileName is
		// consulted only on the first call, so an override must return its name from the start.
		if (errorLogFile == null) {
			errorLogFile = new File(".", getLogFileName()); //$NON-NLS-1$
		}
		return errorLogFile;
	}


	protected String getLogFileName() {
		return EXCEPTION_LOG;
	}

}
