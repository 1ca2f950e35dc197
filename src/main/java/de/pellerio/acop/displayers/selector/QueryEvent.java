package de.pellerio.acop.displayers.selector;

import java.util.EventObject;

/**
 * Tells that the selector started or finished a query to the control system.
 */
public class QueryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String query;

    /**
     * @param source the selector
     * @param query what is queried ("contexts", "servers", "devices" or "properties")
     */
    public QueryEvent(Object source, String query) {
        super(source);
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
