package de.pellerio.tine.traceUtils;

/**
 * Receives the updates of a monitored trace.
 */
public interface TTraceHandler {
	void update(TTrace trace);
}
