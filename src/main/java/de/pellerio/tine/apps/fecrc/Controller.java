/*
 * Defines control, restart and ping operations on a front end, each returning a Message. Message
 * carries text, daemon error and description strings, plus a success flag.
 */
package de.pellerio.tine.apps.fecrc;

import java.awt.Component;

public interface Controller {

	/**
	 * @return the outcome; isSuccessful is false if errors are encountered
	 */
	public Message control(Component parent, String subsystem, String serverVersionString, String fecServerAndHwId,
			String isSMADAQ, String dataforLog);

	/**
	 * @return the outcome; isSuccessful is false if errors are encountered
	 */
	public Message restart(Component parent, String subsystem, String serverVersionString, String fecServerAndHwId,
			String isSMADAQ, String dataforLog);

	/**
	 * Unlike control and restart, takes no parent Component.
	 */
	public Message ping(String subsystem, String serverVersionString, String fecServerAndHwId,
			String isSMADAQ, String dataforLog);
	
	public class Message {
		public final String message, daemonError, daemonDescription;
		public final boolean isSuccessful;

		public Message(String message, String daemonError, String daemonDescription, boolean isSuccessful) {
			super();

			this.message = message;
			this.isSuccessful = isSuccessful;
			// Null daemon fields become empty strings so readers need no null checks; message
			// itself is stored as given and may be null.
			this.daemonDescription = (daemonDescription == null) ? "" : daemonDescription;
			this.daemonError = (daemonError == null) ? "" : daemonError;
		}
	}
}
