package de.pellerio.acop.displayers.selector;

import java.util.EventListener;

/**
 * Receives the exceptions a selector caught.
 */
public interface ExceptionListener extends EventListener {

    void exceptionReceived(ExceptionEvent e);
}
