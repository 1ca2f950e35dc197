/*
 * Receives asynchronous results and status; both methods default to doing nothing.
 */
package de.pellerio.tine.apps.adm.appconfig;

public interface Callback<T> {

	default void dataReceived(@SuppressWarnings("unused") T[] data) {}
	default void callCompleted(@SuppressWarnings("unused") boolean success, @SuppressWarnings("unused") String message) {}
}
