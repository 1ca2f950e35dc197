/*
 * Callbacks for engine status: busy state changes, aborted actions and warnings.
 */
package de.pellerio.tine.apps.operationhistory;

public interface EngineStatusListener {
    void engineBusy(boolean busy);
    void engineActionsAborted();
    void engineWarning(String message);
}
