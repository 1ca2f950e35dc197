package de.pellerio.acop.displayers.selector;

import java.util.EventListener;

/**
 * Listens to the queries a selector makes, e.g. to show that it is busy.
 */
public interface QueryListener extends EventListener {

    void queryStarted(QueryEvent e);

    void queryFinished(QueryEvent e);
}
