/*
 * Stands in for the outside com.cosylab library (com.cosylab.util.DateSpan), written from the callers of this tree.
 */
package com.cosylab.util;

import java.io.Serializable;
import java.util.Date;

/**
 * A span of time between a starting and a finishing date. The dates are kept as given (a reversed span
 * stays reversed); the callers swap them where they need to.
 */
public class DateSpan implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long start;
	private final long finish;

	/**
	 * Creates a span from start to end.
	 */
	public DateSpan(Date start, Date end) {
		this.start = start.getTime();
		this.finish = end.getTime();
	}

	/**
	 * Creates a span that begins at start and lasts duration milliseconds.
	 */
	public DateSpan(Date start, long duration) {
		this.start = start.getTime();
		this.finish = this.start + duration;
	}

	/** Returns the starting date (a new Date object). */
	public Date getStartingDate() {
		return new Date(start);
	}

	/** Returns the finishing date (a new Date object). */
	public Date getFinishingDate() {
		return new Date(finish);
	}

	/** Returns finishing less starting time in milliseconds. */
	public long getTimeSpan() {
		return finish - start;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DateSpan)) {
			return false;
		}
		DateSpan o = (DateSpan) obj;
		return start == o.start && finish == o.finish;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(start) * 31 + Long.hashCode(finish);
	}

	@Override
	public String toString() {
		return getStartingDate() + " - " + getFinishingDate();
	}
}
