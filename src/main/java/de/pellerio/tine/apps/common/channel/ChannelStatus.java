/*
 * Pairs a status value with a message, which is never null because null becomes an empty string,
 * and with the channel that owns it.
 */
package de.pellerio.tine.apps.common.channel;

public class ChannelStatus {
	public enum Status {
		Pending, PendingLoad, Loading, Preparing, OK, Error, Normal, Destroyed;

		/**
		 * Pending and Loading get "..." appended, PendingLoad shows as "Pending..." and Preparing
		 * as "Loading..."; other values show their name.
		 */
		public String toString() {
			String string = super.toString();
			if (this == Pending)
				return string + "...";
			if (this == PendingLoad)
				return "Pending...";
			if (this == Loading)
				return string + "...";
			if (this == Preparing)
				return "Loading...";
			return string;
		}
	};

	private Status status;
	private String message;
	private Channel owner;

	public ChannelStatus(Status status, String message, Channel owner) {
		this.status = status;
		this.message = message != null ? message : "";
		this.owner = owner;
	}

	public Channel getOwner() {
		return owner;
	}

	public String getMessage() {
		return message;
	}

	public Status getStatus() {
		return status;
	}

	public String toString() {
		return status.toString();
	}
}
