/*
 * Holds a length of time in milliseconds, with a readable label built once in the constructor in
 * seconds, minutes, hours or days. compareTo orders longer durations first, and equals compares
 * through it, so two durations are equal exactly when their milliseconds match.
 */
package de.pellerio.tine.apps.alarmview;

public class Duration implements Comparable<Duration> {
	private long duration;
	private String durationName;

	public Duration(long duration) {
		this.duration = duration;
		// thresholds in milliseconds: 5 days, 1 hour, 1 minute
		if (duration > 432000000L) {
			// Truncates to tenths; for example, 518400000 ms / 8.64E06 = 60 gives "6.0 days".
			durationName = ((long) (duration / 8.64E06) / 10.) + " days";
		} else if (duration > 3600000L) {
			// For example, 5400000 ms / 360000 = 15 gives "1.5 hr".
			durationName = ((long) (duration / 360000.0) / 10.) + " hr";
		} else if (duration > 60000L) {
			// For example, 90000 ms / 6000 = 15 gives "1.5 min"; exactly 60000 ms is not above the
			// threshold and becomes "60 sec".
			durationName = ((long) (duration / 6000.0) / 10.) + " min";
		} else {
			// Rounds to the nearest second, so 1500 ms gives "2 sec".
			durationName = ((int) (duration / 1000.0 + 0.5)) + " sec";
		}
	}

	@Override
	public String toString() {
		return durationName;
	}

	@Override
	public int compareTo(Duration o) {
		// Positive when o is longer, which reverses the natural order.
		return (int) Math.signum(o.duration - duration);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (duration ^ (duration >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof Duration) {
			return compareTo((Duration) obj) == 0;
		} else {
			return false;
		}
	}

}
