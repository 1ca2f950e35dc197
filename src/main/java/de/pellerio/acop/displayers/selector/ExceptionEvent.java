package de.pellerio.acop.displayers.selector;

import java.util.EventObject;

/**
 * Carries an exception that the selector caught while querying.
 */
public class ExceptionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Throwable throwable;

    public ExceptionEvent(Object source, Throwable throwable) {
        super(source);
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
