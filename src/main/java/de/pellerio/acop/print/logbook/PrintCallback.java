package de.pellerio.acop.print.logbook;

import de.pellerio.acop.about.ApplicationInfo;

/**
 * The side of the printing component that {@link PrintUtilities} reports to.
 */
public interface PrintCallback {

    /**
     * Called when a print ended, printed, cancelled or failed.
     */
    void finished();

    /**
     * @param data the program arguments, if any
     * @return the application printed from, named in the print job and the page header
     */
    ApplicationInfo getApplicationInfo(String... data);

    /**
     * @param message what happened
     * @param level the debug level of the message
     */
    void log(String message, int level);

    /**
     * @param e the failure
     * @param message the text for the user
     */
    void reportException(Throwable e, String message);
}
