/*
 * Callbacks for reporting engine exceptions and showing warning messages as popups.
 */
package de.pellerio.tine.apps.operationhistory;

public interface EngineErrorHandler {
    public void reportException(Throwable throwable);
    public void displayWarningPopup(String message);
}
