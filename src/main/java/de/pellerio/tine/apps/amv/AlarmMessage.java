/*
 * Represents one alarm occurrence: a source given by server, device and code, a start date, an
 * optional clear date and timestamps from the server. An occurrence counts as terminated once it
 * has a clear date or has been marked dirty. Its duration is stored and only recalculated when
 * refreshDuration is called, so a still-open alarm needs periodic refreshes to stay current.
 */
package de.pellerio.tine.apps.amv;

import java.util.Date;
import java.util.Objects;

public class AlarmMessage implements Comparable<AlarmMessage> {

	private final Date startDate;
	private Date clearDate;
	private String message;
	private final String device;
	private final String tag;
	private final String server;
	private final int code;
	private boolean dirty = false;
	private long lastTimestamp;
	/**
	 * Stays at Long.MAX_VALUE until setServerTimestampDifference is called.
	 */
	private long serverTimestampDifference = Long.MAX_VALUE;
	private final int severity;
	private final int descriptor;
	/**
	 * Declared volatile so that a read from another thread sees the most recent refreshDuration
	 * result.
	 */
	private volatile long duration;

	AlarmMessage(final Date startDate, Date clearDate, final String message, final String device, final String tag, final String server,
			final int code, final long lastTimestamp, final int severity, final int descriptor) {
		super();
		this.startDate = startDate;
		this.clearDate = clearDate;
		this.message = message;
		this.device = device;
		this.tag = tag;
		this.server = server;
		this.code = code;
		this.severity = severity;
		this.lastTimestamp = lastTimestamp;
		this.descriptor = descriptor;
		refreshDuration();
	}

	public int getDescriptor() {
		return descriptor;
	}

	/**
	 * An open alarm is measured against the current clock; for example, a start at 10:00:00 read
	 * at 10:05:00 gives 300000 ms. A cleared alarm keeps clear minus start.
	 */
	void refreshDuration() {
		if (clearDate != null) {
			duration = clearDate.getTime() - startDate.getTime();
		} else {
			duration = System.currentTimeMillis() - startDate.getTime();
		}
	}

	public int getSeverity() {
		return severity;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public String getTag() {
		return tag;
	}

	public String getDevice() {
		return device;
	}

	public String getServer() {
		return server;
	}

	public int getCode() {
		return code;
	}

	public Date getClearDate() {
		return clearDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Identifies the same occurrence from the same source; message, tag and timestamps are
	 * ignored.
	 */
	public boolean equalsStartServerDeviceCode(final AlarmMessage m) {
		if (m == null) {
			return false;
		}
		return startDate.equals(m.startDate) &&
				device.equals(m.device) &&
				server.equals(m.server) &&
				code == m.code;
	}

	/**
	 * Matches any occurrence from the same source, whatever its start date.
	 */
	public boolean equalsServerDeviceCode(final AlarmMessage m) {
		if (m == null) {
			return false;
		}
		return device.equals(m.device) &&
				server.equals(m.server) &&
				code == m.code;
	}

	/**
	 * Compares clearDate, device, server and code, which are the same fields hashCode uses. The
	 * start date is not compared, so two open alarms from one source with different start dates
	 * are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj != null && obj instanceof AlarmMessage) {
			AlarmMessage m = (AlarmMessage) obj;
			return Objects.equals(clearDate, m.clearDate) &&
					Objects.equals(device, m.device) &&
					Objects.equals(server, m.server) &&
					Objects.equals(code, m.code);
		} else {
			return false;
		}
	}

	/**
	 * For the same occurrence, an open alarm sorts before a cleared one. Any other pair is ordered
	 * by start date.
	 */
	@Override
	public int compareTo(AlarmMessage o) {

		// if there is clearence - it must be sorted down

		if (this.equalsStartServerDeviceCode(o)) {
			if (clearDate != null && o.clearDate == null) {
				return 1;
			} else if (clearDate == null && o.clearDate == null) {
				return 0;
			} else if (clearDate == null && o.clearDate != null) {
				return -1;
			}
			if (clearDate != null && o.clearDate != null) {
				return 0;
			}
		} else {
			return startDate.compareTo(o.startDate);
		}

		return 0;

	}

	@Override
	public int hashCode() {
		return Objects.hash(server, device, code, clearDate);
	}

	/**
	 * A dirty alarm counts as terminated even though it has no clear date.
	 */
	public boolean isTerminated() {
		return dirty || clearDate != null;
	}

	/**
	 * Once an alarm is cleared or dirty, later calls have no effect, so the first clear date is
	 * the one kept.
	 */
	void terminate(Date clearDate) {

		if (isTerminated()) {
			return;
		}
		this.clearDate = clearDate;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Only alarms without a clear date can become dirty.
	 */
	public void setDirty() {
		if (clearDate == null)
			this.dirty = true;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	void setServerTimestampDifference(long difference) {
		this.serverTimestampDifference = difference;
	}

	long getServerTimestampDifference() {
		return this.serverTimestampDifference;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		return new StringBuilder(100).append("AlarmMessage").append('=').append(server).append('|').append(device).append('|').append(code).append('|')
				.append(isTerminated()).toString();
	}

	/**
	 * Compares every content field. clearDate is handled separately because it may be null on
	 * either side.
	 */
	public boolean totalyEqual(AlarmMessage m) {
		boolean b = code == m.code &&
				device.equals(m.device) &&
				this.lastTimestamp == m.lastTimestamp &&
				message.equals(m.message) &&
				server.equals(m.server) &&
				startDate.equals(m.startDate) &&
				tag.equals(m.tag) &&
				severity == m.severity && descriptor == m.descriptor;

		if (clearDate != null) {
			return clearDate.equals(m.clearDate) && b;
		} else {
			if (m.clearDate != null) {
				return false;
			} else {
				return b;
			}
		}

	}

}
