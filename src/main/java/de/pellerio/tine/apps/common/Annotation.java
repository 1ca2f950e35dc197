/*
 * Immutable annotation on a channel at a timestamp, with x and y positions, a context flag and an
 * active flag. Equality and hashing use only the channel, the timestamp and the context flag, so
 * annotations that differ only in x, y or active are equal and collide in sets or map keys.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.tine.apps.common.channel.AnnotatedChannel;

public class Annotation {
	private final AnnotatedChannel channel;
	private final double timestamp;
	private final int x;
	private final int y;
	private final boolean contextAnnotation;
	private final boolean active;

	public Annotation(final AnnotatedChannel channel, final double timestamp, int x, int y, final boolean contextAnnotation, boolean active) {
		this.channel = channel;
		this.timestamp = timestamp;
		this.x = x;
		this.y = y;
		this.contextAnnotation = contextAnnotation;
		this.active = active;
	}

	public double getTimestamp() {
		return timestamp;
	}

	public AnnotatedChannel getChannel() {
		return channel;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isContextAnnotation() {
		return contextAnnotation;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((channel == null) ? 0 : channel.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (contextAnnotation ? 1231 : 1237);
		long temp;
		temp = Double.doubleToLongBits(timestamp);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * x, y and active are left out, consistent with hashCode, so equal objects always hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Annotation other = (Annotation) obj;
		if (channel == null) {
			if (other.channel != null) {
				return false;
			}
		} else if (!channel.equals(other.channel)) {
			return false;
		}
		if (contextAnnotation != other.contextAnnotation) {
			return false;
		}
		// Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, matching
		// Double.equals.
		if (Double.doubleToLongBits(timestamp) != Double.doubleToLongBits(other.timestamp)) {
			return false;
		}
		return true;
	}

}
