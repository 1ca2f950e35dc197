/*
 * Pairs a Status value with a message and an optional owning Channel, all fixed at construction.
 */
package de.pellerio.tine.apps.common;

public class ChannelStatus {
	
	public enum Status {
		Pending, Loading, 
		OK, Error,
		Normal, Destroyed;

		@Override
		public String toString() {
			String r = super.toString();
			// Only the in-progress states get an ellipsis: Pending prints "Pending...", OK prints
			// "OK".
			if (this == Pending || this == Loading)
				r += "...";
			return r;
		}
	}
	
	private Status status;
	private String message;
	private Channel owner;

	public ChannelStatus(Status status, String message) {
		this(status, message, null);
	}
	
	public ChannelStatus(Status status, String message, Channel owner) {
		this.status = status;
		// A null message is stored as an empty string, so getMessage never returns null.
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
