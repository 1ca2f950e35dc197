/*
 * Callbacks for a whole ping-all run: start, each counted response, completion and abort.
 */
package de.pellerio.tine.apps.fecrc;

import java.util.EventListener;

public interface PingAllListener extends EventListener {
    public void pingAllCompleted(PingAllEvent e);

    public void pingAllStarted(PingAllEvent e);

    public void activeChanged(PingAllEvent e);

    public void pingAllAborted(PingAllEvent e);
}
