/*
 * Callbacks for clearing status and for reporting that the file was modified.
 */
package de.pellerio.tine.apps.cdi.gui;

public interface CDITableListener {
    
    void clearStatus();
    void fileModified();

}
