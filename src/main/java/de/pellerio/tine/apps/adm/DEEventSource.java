package de.pellerio.tine.apps.adm;

/**
 * Receiver of the messages the database entry authoring panels send to the main user interface:
 * each call stands for a DEEvent with the given source and property (one of the DEEvent constants).
 */
public interface DEEventSource {

	void fireDEEvent(Object source, String property);

}
