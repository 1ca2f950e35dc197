/*
 * Decides whether an alarm passes a user filter by checking its system, descriptor, device, error
 * and optional text fields. An inclusive filter accepts an alarm when any field matches; an
 * exclusive filter rejects it then and accepts it otherwise. Plain text is lowercased once and
 * searched as a case-insensitive substring. A regular expression is compiled once and must match a
 * whole field.
 */
package de.pellerio.tine.apps.alarmview;

import java.util.Objects;
import java.util.regex.Pattern;

public class Filter implements Comparable<Filter> {
	private final String text;
	private final boolean inclusive;
	private final boolean regularExpression;
	private final Pattern regExPattern;

	public Filter(String text, boolean isInclusive, boolean isRegularExpression) {
		// Regex text is kept exactly as typed, while plain text is lowercased, so two plain
		// filters that differ only in case are equal.
		this.text = isRegularExpression ? text : text.toLowerCase();
		inclusive = isInclusive;
		regularExpression = isRegularExpression;
		// A malformed expression throws PatternSyntaxException here, at construction.
		regExPattern = isRegularExpression ? Pattern.compile(text) : null;
	}

	public boolean isAccepted(Alarm alarm) {

		if (regularExpression) {

			// matches() needs the whole field, so the pattern "abc" does not match "xabc".
			if (regExPattern.matcher(alarm.getSystem()).matches()) {
				return inclusive;
			}
			if (regExPattern.matcher(alarm.getAlarmDescriptor()).matches()) {
				return inclusive;
			}
			if (regExPattern.matcher(alarm.getDevice()).matches()) {
				return inclusive;
			}
			if (regExPattern.matcher(alarm.getError()).matches()) {
				return inclusive;
			}
			// The text field is the only one checked for null before matching.
			if ((alarm.getText() != null) && regExPattern.matcher(alarm.getText()).matches()) {
				return inclusive;
			}
		} else { // text search
			if (alarm.getSystem().toLowerCase().indexOf(text) > -1) {
				return inclusive;
			}
			if (alarm.getAlarmDescriptor().toLowerCase().indexOf(text) > -1) {
				return inclusive;
			}
			if (alarm.getDevice().toLowerCase().indexOf(text) > -1) {
				return inclusive;
			}
			if (alarm.getError().toLowerCase().indexOf(text) > -1) {
				return inclusive;
			}
			if ((alarm.getText() != null) && (alarm.getText().toLowerCase().indexOf(text) > -1)) {
				return inclusive;
			}
		}

		// No field matched, so an inclusive filter rejects the alarm and an exclusive one accepts
		// it.
		return !inclusive;
	}

	public String getText() {
		return text;
	}

	public boolean isRegularExpression() {
		return regularExpression;
	}

	public boolean isInclusive() {
		return inclusive;
	}

	@Override
	public int hashCode() {
		return Objects.hash(inclusive, regularExpression, text);
	}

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
		Filter other = (Filter) obj;
		return Objects.equals(inclusive, other.inclusive) && Objects.equals(regularExpression, other.regularExpression)
				&& Objects.equals(text, other.text);
	}

	@Override
	public int compareTo(Filter o) {
		// Orders by text alone, so two filters with the same text but different flags compare as 0
		// while not being equal.
		return text.compareTo(o.text);
	}

	@Override
	public String toString() {
		// For example, the regex filter "dev" that is inclusive prints as "dev [regEx]
		// (inclusive)".
		StringBuilder sb = new StringBuilder(100);
		sb.append(text);
		if (regularExpression) {
			sb.append(' ').append('[').append("regEx").append(']');
		}
		sb.append(' ').append('(').append(inclusive ? "inclusive" : "exclusive").append(')');
		return sb.toString();
	}

}
