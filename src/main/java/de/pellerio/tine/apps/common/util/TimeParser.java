package de.pellerio.tine.apps.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Optional;

/**
 * Helper utility class to parse and format time information.
 *
 */
public final class TimeParser {

	private TimeParser() {
		// NOP uninstantiable
	}

	public static final String DIFFERENCE = "difference";
	public static final String NOW = "now";
	public static final String UNIX = "unix";

	private final static String DAY = "d";
	private final static String HOUR = "h";
	private final static String MINUTE = "min";
	private final static String SECOND = "s";
	private final static String MILLISECOND = "ms";

	private final static String DAYS = "days";
	private final static String HOURS = "hours";
	private final static String MINUTES = "mins";
	private final static String SECONDS = "sec";
	private final static String MILLISECONDS = "msec";

	private static final String[] TIME_FORMATS = new String[] { "HH:mm:ss", "HH:mm:ss.S", "HH:mm" };
	private static final String[] DAY_FORMATS = new String[] { "dd.", "dd" };
	private static final String[] MONTHS_FORMATS = new String[] { "MM", "MMM", "MMMM" };
	private static final String[] YEAR_FORMATS = new String[] { "yyyy", "yy" };
	private static final String[] DATE_SEPARATORS = new String[] { "", " ", ".", "-" };
	private static final String[] TIME_DATE_SEPARATORS = new String[] { " ", "-", "" };

	private static final int SECONDS_IN_DAY = 24 * 60 * 60;
	private static final int SECONDS_IN_HOUR = 60 * 60;
	private static final int SECONDS_IN_MINUTE = 60;

	/**
	 * SimpleDateFormat that accepts only text it consumes completely, and returns null instead of
	 * throwing.
	 */
	private static class DateFormatter extends SimpleDateFormat {
		private static final long serialVersionUID = -3677097615931824728L;
		private String format;

		public DateFormatter(String format, boolean lenient) {
			super(format);
			this.format = format;
			setLenient(lenient);
		}

		public String getFormat() {
			return format;
		}

		@Override
		public Date parse(String text, ParsePosition pos) {

			Date date = super.parse(text, pos);

			// Rejects partial matches: when the pattern stopped before the end of the text, the
			// error index is set and the index reset to 0, which makes the inherited parse(String)
			// report failure. So "12:30 foo" never matches "HH:mm".
			int index = pos.getIndex();
			if (index < text.length()) {
				pos.setErrorIndex(index);
				pos.setIndex(0);
				return null;
			}

			return date;
		}

		@Override
		public Date parse(String source) {
			try {
				return super.parse(source);
			} catch (ParseException e) {
				return null;
			}
		}
	}

	/**
	 * Representation of a time holding information about the format and also
	 * the absolute time. This information is needed to allow user to get the
	 * input he provided and based on that type still have the absolute time.
	 */
	public static class FormatValuePair {
		/**
		 * The format of the parsed value or in case specialFormat is set the
		 * type of input that the user provided.
		 */
		public final String dateFormat;

		/**
		 * The actual date which was provided either directly or via reference.
		 * directly means as an UTC unix time whereas reference is something
		 * like now or a time difference.
		 */
		public final Date parsedTime;

		/**
		 * Indicates if a special format was used during the parsing e.g. unix
		 * time or reference to an absolute time point
		 */
		public final boolean specialFormat;

		FormatValuePair(String dateFormat, boolean specialFormat, Date parsedTime) {
			this.dateFormat = dateFormat;
			this.parsedTime = parsedTime;
			this.specialFormat = specialFormat;
		}
	}

	/**
	 * Helper to parse the text to a representation of the time which could be
	 * a date, now, a unix time or a time difference like 5min.
	 * 
	 * @param text
	 *            The text to be parsed.
	 * @return Representation of the time and the format to later represent it
	 *         in a user friendly display format.
	 */
	public static Optional<FormatValuePair> parseTextToDate(String text) {

		final String time = text.toLowerCase().trim();

		return Optional.ofNullable(tryToParseDate(time));
	}

	/**
	 * Helper to parse the text to a representation of the time which could be
	 * a date, now, a unix time or a time difference like 5min.
	 * 
	 * @param text
	 *            The text to be parsed.
	 * @param baseDate
	 *            The base line date to be used for references between now and
	 *            other times e.g. difference represents a time difference so to
	 *            which point in time shall this difference be applied.
	 * @return Representation of the time and the format to later represent it
	 *         in a user friendly display format.
	 */
	public static Optional<FormatValuePair> parseTextToDate(String text, Date baseDate) {

		final String time = text.toLowerCase().trim();

		return Optional.ofNullable(tryToParseDate(time, baseDate));
	}

	/**
	 * Helper to format an absolute time to the given format.
	 * 
	 * @param format
	 *            The format that was provided or represents the format string
	 *            to format the time in.
	 * @param timeInUTCSeconds
	 *            The absolute time that shall be formatted.
	 * @param baseDate
	 *            The base line date to be used for references between now and
	 *            other times e.g. difference represents a time difference so
	 *            which point in time shall this difference be applied.
	 *            Defaults to {@link Date#Date()} if null.
	 * @return The input in the new format displayed.
	 */
	public static String format(FormatValuePair format, long timeInUTCSeconds, Date baseDate) {
		// For special formats the pair's parsedTime is not used. Only timeInUTCSeconds and
		// baseDate drive the output.
		if (format.specialFormat) {
			if (NOW.equals(format.dateFormat)) {
				return NOW;
			} else if (UNIX.equals(format.dateFormat)) {
				return String.valueOf(timeInUTCSeconds);
			} else if (DIFFERENCE.equals(format.dateFormat)) {
				baseDate = baseDate == null ? new Date() : baseDate;
				long now = baseDate.getTime() / 1000;

				// Whole seconds, largest unit first, zero units left out, e.g. -5400 gives "-1h
				// 30min " with a trailing space. A zero difference gives an empty string.
				long diff = (timeInUTCSeconds - now);

				final StringBuilder sb = new StringBuilder(40);
				if (diff < 0) {
					sb.append('-');
				}
				diff = Math.abs(diff);

				final long days = (diff / SECONDS_IN_DAY);
				if (days > 0) {
					sb.append(days).append(DAY).append(' ');
					diff = diff % SECONDS_IN_DAY;
				}
				final long hours = (diff / SECONDS_IN_HOUR);
				if (hours > 0) {
					sb.append(hours).append(HOUR).append(' ');
					diff = diff % SECONDS_IN_HOUR;
				}
				final long minutes = (diff / SECONDS_IN_MINUTE);
				if (minutes > 0) {
					sb.append(minutes).append(MINUTE).append(' ');
					diff = (diff % SECONDS_IN_MINUTE);
				}
				final long seconds = diff;
				if (seconds > 0) {
					sb.append(seconds).append(SECOND);
				}

				return sb.toString();
			}
			return "";
		}
		// Non-special pairs carry a SimpleDateFormat pattern. The seconds are scaled to
		// milliseconds.
		final SimpleDateFormat df = new SimpleDateFormat(format.dateFormat);
		return df.format(new Date(timeInUTCSeconds * 1000L));
	}

	/**
	 * Helper to parse the text to a representation holding the information in
	 * terms of absolute utc time.
	 * 
	 * @param text
	 *            The text to be parsed.
	 * @return The time in utc seconds. or <code>0</code> if the parsing failed.
	 */
	public static long parseTextToUTCSeconds(String text) {
		// A bare integer of any length is taken as seconds directly, unlike tryToParseDate, which
		// needs nine or more characters. A result of 0 stands for both failure and the epoch.
		long time = 0;
		try {
			time = Long.parseLong(text);
		} catch (NumberFormatException nve) {

			final Optional<FormatValuePair> value = parseTextToDate(text);
			if (value.isPresent()) {
				time = value.get().parsedTime.getTime() / 1000;
			}
		}
		return time;
	}

	/**
	 * Helper method to parse a date that may be something else beside a pure
	 * int value series.
	 * 
	 * @param value
	 *            The value to parse
	 * @return FormatValuePair Representation of the parsed time. Returns
	 *         <code>null</code> if parsing failed.
	 */
	public static FormatValuePair tryToParseDate(String value) {
		return tryToParseDate(value, new Date());
	}

	/**
	 * Helper method to parse a date that may be something else beside a pure
	 * int value series.
	 * 
	 * @param inputValue
	 *            The value to parse
	 * @param baseDate
	 *            The base line date to be used for references between now and
	 *            other times e.g. difference represents a time difference so
	 *            which point in time shall this difference be applied.
	 * @return FormatValuePair Representation of the parsed time. Returns
	 *         <code>null</code> if parsing failed.
	 */
	public static FormatValuePair tryToParseDate(String inputValue, Date baseDate) {

		// The "time:" prefix and unit tags are matched case-sensitively, so callers of this
		// overload should pass lowercased, trimmed text as parseTextToDate does.
		if (inputValue.startsWith("time:")) {
			inputValue = inputValue.substring("time:".length()).trim();
		}
		final String value = inputValue;

		if (value.equalsIgnoreCase("now")) {
			// Always the current time. baseDate is not used for "now".
			return new FormatValuePair(NOW, true, new Date());
		}

		// Any of "d", "h", "min", "s" or "ms" anywhere in the text sends it to the difference
		// parser, so date strings must avoid these letters. The tags are lowercase, so this relies
		// on lowercased input.
		boolean dateFormatted = value.contains(DAY) || value.contains(HOUR) || value.contains(MINUTE)
				|| value.contains(SECOND) || value.contains(MILLISECOND);

		// month names containing time unit letters are parsed as dates
		dateFormatted &= !value.contains("august") && !value.contains("sep") && !value.contains("march")
				&& !value.contains("dec");
		if (dateFormatted) {
			int idx = 0;
			// value is non-empty here because it contains a unit tag.
			final char c = value.charAt(idx);
			final boolean negative = c == '-';
			if (c == '+' || negative) {
				idx++;
			}

			// Reads the number before the next unit tag, trying the long tag first and then the
			// short one. The cursor in index[0] moves only past a tag whose preceding text parses
			// as a long. Otherwise the unit counts as 0 and the next unit is searched from the
			// same place. A tag at position 0 is never taken, so a number must precede it.
			final TriFunction<String, String, int[], Long> func = (tag1, tag2, index) -> {
				int s = value.indexOf(tag1, index[0]);
				long val = 0;
				if (s > 0) {
					try {
						val = Long.parseLong(value.substring(index[0], s).trim());
						index[0] = s + tag1.length();
					} catch (NumberFormatException nfe) {
					}
				} else {
					s = value.indexOf(tag2, index[0]);
					if (s > 0) {
						try {
							val = Long.parseLong(value.substring(index[0], s).trim());
							index[0] = s + tag2.length();
						} catch (NumberFormatException nfe) {
						}
					}
				}
				return val;
			};

			// Units are read in the order days, hours, minutes, seconds, milliseconds, each search
			// starting after the last match. For "-1h 30min" the hour search reads 1 and the
			// minute search reads " 30", giving -5,400,000 ms.
			final int[] index = new int[] { idx };
			final long days = func.apply(DAYS, DAY, index);
			final long hours = func.apply(HOURS, HOUR, index);
			final long minutes = func.apply(MINUTES, MINUTE, index);
			final long seconds = func.apply(SECONDS, SECOND, index);
			final long millis = func.apply(MILLISECONDS, MILLISECOND, index);

			// A difference whose numbers are all zero or unreadable, e.g. "0min", is a parse
			// failure and not baseDate.
			if (days == 0 && hours == 0 && minutes == 0 && seconds == 0 && millis == 0) {
				return null;
			}

			// The sign applies to the whole sum, e.g. "-1d 2h" is 26 hours before baseDate.
			long time = (days * 24 * 3600 + hours * 3600 + minutes * 60 + seconds) * 1000 + millis;
			time *= negative ? -1 : 1;
			baseDate = baseDate == null ? new Date() : baseDate;
			final long currentTime = baseDate.getTime();

			return new FormatValuePair(DIFFERENCE, true, new Date(currentTime + time));
		} else {

			DateFormatter df = null;

			boolean lenient = false;
			Date parsedDate = null;
			final String val = value.toUpperCase();

			try {
				// this is a unix time format in seconds
				if (val.length() >= 9) {
					final long time = Long.parseLong(val);
					parsedDate = new Date(time * 1000);
					return new FormatValuePair(UNIX, true, parsedDate);
				}
			} catch (NumberFormatException nve) {
				// NOP
			}

			// Two passes over all patterns, strict first, then lenient. The first pattern that
			// consumes the whole text wins, so the nesting order decides ambiguous input such as
			// day and month order.
			outer: for (int i = 0; i < 2; i++) {
				for (final String time : TIME_FORMATS) {

					for (final String s : DATE_SEPARATORS) {
						// first try time leading, then month transaltion,
						// then other transactions

						for (final String dt : TIME_DATE_SEPARATORS) {
							for (final String day : DAY_FORMATS) {
								for (final String month : MONTHS_FORMATS) {
									for (final String year : YEAR_FORMATS) {
										// df keeps the matching formatter. Its pattern becomes the
										// pair's dateFormat and is later used by format().
										df = new DateFormatter(time + dt + day + s + month + s + year, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(time + dt + month + s + day + s + year, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(time + dt + year + s + month + s + day, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(time + dt + year + s + day + month, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(day + s + month + s + year + dt + time, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(month + s + day + s + year + dt + time, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(year + s + month + s + day + dt + time, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(year + s + day + s + month + dt + time, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(year + s + day + s + month, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(year + s + month + s + day, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(day + s + month + s + year, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}

										df = new DateFormatter(month + s + day + s + year, lenient);
										parsedDate = df.parse(val);
										if (null != parsedDate) {
											break outer;
										}
									}

									// no year transaltion take current of necessary
									df = new DateFormatter(day + s + month + dt + time, lenient);
									parsedDate = df.parse(val);
									if (null != parsedDate) {
										break outer;
									}

									df = new DateFormatter(month + s + day + dt + time, lenient);
									parsedDate = df.parse(val);
									if (null != parsedDate) {
										break outer;
									}

									df = new DateFormatter(time + dt + month + s + day, lenient);
									parsedDate = df.parse(val);
									if (null != parsedDate) {
										break outer;
									}
									df = new DateFormatter(time + dt + day + s + month, lenient);
									parsedDate = df.parse(val);
									if (null != parsedDate) {
										break outer;
									}

									df = new DateFormatter(month + s + day, lenient);
									parsedDate = df.parse(val);
									if (null != parsedDate) {
										break outer;
									}

									df = new DateFormatter(day + month, lenient);
									parsedDate = df.parse(val);
									if (null != parsedDate) {
										break outer;
									}
								}
							}
						}
					}

					// no date translation try time only
					df = new DateFormatter(time, lenient);
					parsedDate = df.parse(val);
					if (null != parsedDate) {
						break outer;
					}
				}
				// still nothing found try with lenient
				lenient = !lenient;
			}

			// we might have matched on 1970 this will be a best guess problem
			// if a date was provided and the year is missing
			// when parsing month a day e.g. 04.11
			// (November 4th)
			FormatValuePair pair = null;
			if (parsedDate != null) {
				final GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(parsedDate);
				final int year = gc.get(Calendar.YEAR);
				// Patterns without a year yield 1970, so any parsed year of 1970, even a typed
				// one, becomes the current year. A 1 January result, as from a time-only pattern,
				// also takes today's month and day.
				if (year == 1970) {
					final int month = gc.get(Calendar.MONTH);
					final int day = gc.get(Calendar.DAY_OF_MONTH);

					final GregorianCalendar today = new GregorianCalendar();
					gc.set(Calendar.YEAR, today.get(Calendar.YEAR));

					if (month == 0 && day == 1) {
						gc.set(Calendar.MONTH, today.get(Calendar.MONTH));
						gc.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
					}

					parsedDate = gc.getTime();
				}
				pair = new FormatValuePair(df.getFormat(), false, parsedDate);
			}
			return pair;
		}
	}

	/**
	 * Lets the unit lambda take two tags plus an int[] cursor it can advance.
	 */
	private interface TriFunction<T, U, V, R> {
		R apply(T t, U u, V v);
	}
}
