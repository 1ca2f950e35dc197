/*
 * Writes channel data, held as a row of times and a row of values, to CSV files, with each export
 * method building its own table layout. Every method first forces a .csv suffix through checkFile.
 * Times use the short pattern and values the long one, switching to the exponential pattern when a
 * magnitude is above 1e9 or below 1e-4. Fields are separated by ';' where the decimal separator is
 * ',' and by ',' otherwise. Most methods take that separator and the number symbols from a given
 * locale; the two-argument storeInterpolatedChannel uses the class-wide DELIM and the default
 * locale instead.
 */
package de.pellerio.tine.apps.common.util;

import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.channel.StringArrayChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class DataWriter {
	public static final String LONG_FORMAT = "#.##################";
	public static final String EXP_FORMAT = "#.#################E0";
	public static final String SHORT_FORMAT = "#.######";
	public static char DELIMITER = ',';
	static {
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		char c = dfs.getDecimalSeparator();
		if (c == ',') {
			DELIMITER = ';';
		}
	}
	/**
	 * Static initializers run in textual order, so this string already holds the delimiter picked
	 * by the block above. Only the two-argument storeInterpolatedChannel reads it; the other
	 * writers shadow it with a local value for their locale.
	 */
	public static final String DELIM = DELIMITER + "";

	/**
	 * The field separator of a CSV file for the locale: ';' where the decimal separator is ',',
	 * else ','.
	 */
	public static char delimiterForLocale(Locale locale) {
		return DecimalFormatSymbols.getInstance(locale).getDecimalSeparator() == ',' ? ';' : ',';
	}

	/**
	 * Appends .csv unless the absolute path already ends with it, ignoring case: data becomes
	 * data.csv, while Data.CSV is kept. FileWriter then overwrites any existing file at that path.
	 */
	private static File checkFile(File f) {
		if (!f.getAbsolutePath().toLowerCase().endsWith(".csv")) {
			return new File(f.getAbsolutePath() + ".csv");
		}
		return f;
	}

	/**
	 * Uses the default formatting locale, which decides both the number symbols and the separator.
	 */
	public static void storeChannelVisibleData(File f, ScatterChannel[] channels) throws IOException {
		storeChannelVisibleData(f, channels, Locale.getDefault(Locale.Category.FORMAT));
	}

	/**
	 * As above, with the number format and the separator of the locale.
	 */
	public static void storeChannelVisibleData(File f, ScatterChannel[] channels, Locale locale) throws IOException {
		final String DELIM = String.valueOf(delimiterForLocale(locale));

		DecimalFormat timeFormat = new DecimalFormat(SHORT_FORMAT, DecimalFormatSymbols.getInstance(locale));
		DecimalFormat decFormat = new DecimalFormat(LONG_FORMAT, DecimalFormatSymbols.getInstance(locale));
		DecimalFormat decFormatE = new DecimalFormat(EXP_FORMAT, DecimalFormatSymbols.getInstance(locale));

		File file = checkFile(f);

		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {

			// Each channel contributes two header columns, X and its full name. maxLength ends as
			// the longest channel's sample count, which sets the number of data rows.
			int maxLength = 0;
			for (int i = 0; i < channels.length; i++) {
				maxLength = Math.max(maxLength, channels[i].getTineData()[0].length);
				pw.print("X" + DELIM + channels[i].getFullName());
				if (i < channels.length - 1) {
					pw.print(DELIM);
				}
			}
			pw.println();

			for (int i = 0; i < maxLength; i++) {
				for (int j = 0; j < channels.length; j++) {
					double[][] tineData = channels[j].getTineData();
					// A channel with fewer samples than the row index gets one separator here.
					// Together with the separator between channels, this leaves its two fields
					// empty and keeps later columns aligned.
					if (tineData[0].length <= i) {
						pw.print(DELIM);
					} else {
						pw.print(timeFormat.format(tineData[0][i]));
						pw.print(DELIM);

						// Very large or very small magnitudes, zero included since it is below
						// 1e-4, use the exponential pattern: 12345.6 takes the long pattern,
						// 2.5e-5 the exponential one.
						if (Math.abs(tineData[1][i]) > 1e9 || Math.abs(tineData[1][i]) < 1e-4) {
							pw.print(decFormatE.format(tineData[1][i]));
						} else {
							pw.print(decFormat.format(tineData[1][i]));
						}
					}

					if (j < channels.length - 1) {
						pw.print(DELIM);
					}
				}
				pw.println();
			}
		}
	}

	/**
	 * Returns the units as a header suffix, so mA gives " (mA)"; none, bits and hex, in any case,
	 * give an empty suffix.
	 */
	private static String getUnits(TrendChannel channel) {
		String units = channel.getYUnits();
		if (units.equalsIgnoreCase("none") || units.equalsIgnoreCase("bits") || units.equalsIgnoreCase("hex")) {
			units = "";
		} else {
			units = " (" + units + ")";
		}
		return units;
	}

	/**
	 * Exports trend channels limited to start..end, with three columns per channel (four with
	 * system stamps), each headed by property/device and units.
	 */
	public static void storeChannel(File f, TrendChannel[] channels, double start, double end,
			boolean includeSystemStamps, Locale locale) throws IOException {
		final String DELIM = String.valueOf(delimiterForLocale(locale));

		File file = checkFile(f);

		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {

			int maxLength = 0;
			double[][][] masterData = new double[channels.length][][];
			for (int i = 0; i < channels.length; i++) {
				if (includeSystemStamps) {
					pw.print("TimeStamp" + DELIM + "TimeText" + DELIM + "SystemStamp" + DELIM
							+ channels[i].getHistoryParameters().getHistoryProperty() + "/"
							+ channels[i].getHistoryParameters().getHistoryDevice() + getUnits(channels[i]));
				} else {
					pw.print("TimeStamp" + DELIM + "TimeText" + DELIM
							+ channels[i].getHistoryParameters().getHistoryProperty() + "/"
							+ channels[i].getHistoryParameters().getHistoryDevice() + getUnits(channels[i]));
				}

				if (i < channels.length - 1) {
					pw.print(DELIM);
				}

				double[][] individualData = channels[i].getTineData(); // timestamps in local timezone
				double[] sysStamps = channels[i].getSystemStamps();

				PrimitiveListDouble timestamps = new PrimitiveListDouble();
				PrimitiveListDouble values = new PrimitiveListDouble();
				PrimitiveListDouble systemStamps = new PrimitiveListDouble();

				// A zero array is used when there are no system stamps, so every kept sample gets
				// system stamp 0.
				if (sysStamps == null) {
					sysStamps = new double[individualData[0].length];
				}
				// Samples before start are skipped and the loop stops at the first one after end,
				// which covers the whole range only when the channel's time stamps ascend.
				for (int j = 0; j < individualData[0].length; j++) {
					if (start > individualData[0][j]) {
						continue;
					}
					if (end < individualData[0][j]) {
						break;
					}
					timestamps.add(individualData[0][j]);
					values.add(individualData[1][j]);
					systemStamps.add(sysStamps[j]);
				}

				maxLength = Math.max(maxLength, timestamps.size());
				// Stores the filtered time, value and system-stamp rows so the output loops below
				// index them the same way as raw channel data.
				masterData[i] = new double[][] { timestamps.toArray(), values.toArray(), systemStamps.toArray() };
			}

			pw.println();

			DecimalFormat timeFormat = new DecimalFormat(SHORT_FORMAT, DecimalFormatSymbols.getInstance(locale));
			DecimalFormat decFormat = new DecimalFormat(LONG_FORMAT, DecimalFormatSymbols.getInstance(locale));
			DecimalFormat decFormatE = new DecimalFormat(EXP_FORMAT, DecimalFormatSymbols.getInstance(locale));
			// Rows run to the longest filtered channel; a channel that has run out prints only
			// separators.
			if (includeSystemStamps) {
				for (int i = 0; i < maxLength; i++) {
					for (int j = 0; j < channels.length; j++) {
						double[][] tineData = masterData[j];
						if (tineData[0].length <= i) {
							// Three separators leave the four fields of this layout empty: time
							// stamp, time text, system stamp and value.
							pw.print(DELIM + DELIM + DELIM);
						} else {
							if (tineData[0][i] < start || tineData[0][i] > end) {
								pw.print(DELIM + DELIM + DELIM);
							} else {
								// timeFormat.format(tineData[0][i]) in local time
								pw.print(timeFormat.format(tineData[0][i]) + DELIM
										+ Utilities.format((new Date(Utilities.toUTC(tineData[0][i]))), true) + DELIM
										+ tineData[2][i] + DELIM);

								if (Math.abs(tineData[1][i]) > 1e9 || Math.abs(tineData[1][i]) < 1e-4) {
									pw.print(decFormatE.format(tineData[1][i]));
								} else {
									pw.print(decFormat.format(tineData[1][i]));
								}
							}
						}

						if (j < channels.length - 1) {
							pw.print(DELIM);
						}
					}
					pw.println();
				}
			} else {
				for (int i = 0; i < maxLength; i++) {
					for (int j = 0; j < channels.length; j++) {
						double[][] tineData = masterData[j];
						if (tineData[0].length <= i) {
							// Two separators leave the three fields empty: time stamp, time text
							// and value.
							pw.print(DELIM + DELIM);
						} else {
							if (tineData[0][i] < start || tineData[0][i] > end) {
								pw.print(DELIM + DELIM);
							} else {
								pw.print(timeFormat.format(tineData[0][i]) + DELIM
										+ Utilities.format((new Date(Utilities.toUTC(tineData[0][i]))), true) + DELIM);

								if (Math.abs(tineData[1][i]) > 1e9 || Math.abs(tineData[1][i]) < 1e-4) {
									pw.print(decFormatE.format(tineData[1][i]));
								} else {
									pw.print(decFormat.format(tineData[1][i]));
								}
							}
						}

						if (j < channels.length - 1) {
							pw.print(DELIM);
						}
					}
					pw.println();
				}
			}
		}
	}

	/**
	 * Writes one snapshot of an array channel: a header row and a row with its time stamp, time
	 * text and history property, then one row per element with index, device name and value.
	 */
	public static void storeArrayData(File f, ArrayChannel channel, Locale locale) throws IOException {
		final String DELIM = String.valueOf(delimiterForLocale(locale));
		File file = checkFile(f);
		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
			DecimalFormat timeFormat = new DecimalFormat(SHORT_FORMAT, DecimalFormatSymbols.getInstance(locale));
			DecimalFormat decFormat = new DecimalFormat(LONG_FORMAT, DecimalFormatSymbols.getInstance(locale));
			DecimalFormat decFormatE = new DecimalFormat(EXP_FORMAT, DecimalFormatSymbols.getInstance(locale));

			// Header with timestamp, time and property
			pw.println("Timestamp" + DELIM + "Time" + DELIM + "Property");
			// The same timestamp goes through toTineTime for the numeric column and straight to
			// Date, which reads it as epoch milliseconds, for the text column.
			pw.println(timeFormat.format(Utilities.toTineTime(channel.getArrayDataTimestamp())) + DELIM
					+ Utilities.format(new Date(channel.getArrayDataTimestamp()), true) + DELIM
					+ channel.getHistoryParameters().getHistoryProperty());

			pw.println("Index" + DELIM + "Device Name" + DELIM + "Value");
			String[] devicesName = channel.getDevicesArray();

			// Text-typed string channels write their strings unformatted; all others go through
			// the numeric patterns.
			if (channel instanceof StringArrayChannel && ((StringArrayChannel) channel).isTextType()) {
				String[] values = ((StringArrayChannel) channel).getArrayStringData();
				// When values or device names are missing, or their counts differ, the file keeps
				// only the header rows; try-with-resources still closes it.
				if (values == null || devicesName == null || values.length != devicesName.length) {
					return;
				}

				for (int i = 0; i < values.length; i++) {
					pw.println(i + DELIM + devicesName[i] + DELIM + values[i]);
				}

			} else {
				double[] values = channel.getArrayData();
				if (values == null || devicesName == null || values.length != devicesName.length) {
					return;
				}

				for (int i = 0; i < values.length; i++) {
					pw.print(i + DELIM + devicesName[i] + DELIM);

					if (Math.abs(values[i]) > 1e9 || Math.abs(values[i]) < 1e-4) {
						pw.println(decFormatE.format(values[i]));
					} else {
						pw.println(decFormat.format(values[i]));
					}
				}
			}

		}
	}

	/**
	 * Builds a map from column name to each channel's time/value data and hands it to
	 * Interpolation. It uses a fixed raster of numPoints points when that is positive, and
	 * Interpolation.interpolate otherwise, then writes the result through print.
	 */
	public static void storeInterpolatedChannel(File file, TrendChannel[] channels, double start, double end,
			Interpolation.InterpolationType type, int numPoints, Locale locale) {
		file = checkFile(file);

		// Insertion order keeps columns in channel order. Two channels with the same
		// property/device/units name share one key, and the later one replaces the earlier.
		Map<String, double[][]> input = new LinkedHashMap<>();
		for (TrendChannel c : channels) {
			String name = c.getHistoryParameters().getHistoryProperty() + "/"
					+ c.getHistoryParameters().getHistoryDevice() + getUnits(c);
			input.put(name, c.getTineData());
		}
		if (numPoints > 0) {
			print(Interpolation.interpolateWithFixedRaster(input, numPoints, type, start, end), file, locale);
		} else {
			print(Interpolation.interpolate(input, type, start, end), file, locale);
		}
	}

	/**
	 * Rows follow the first entry's timestamps, and every entry is read at those indexes. Fields
	 * are separated as the locale's numbers allow. I/O errors are printed, not passed to the
	 * caller.
	 */
	private static void print(Map<String, double[][]> input, File file, Locale locale) {
		Iterator<Map.Entry<String, double[][]>> it = input.entrySet().iterator();
		BufferedWriter outputWriter = null;
		// Entries are copied in iteration order, so column j of each row reads tableArray[j].
		// Every entry needs at least as many values as the first entry has timestamps.
		double[][][] tableArray = new double[input.size()][][];
		char delimiter = delimiterForLocale(locale);

		DecimalFormat timeFormat = new DecimalFormat(SHORT_FORMAT, DecimalFormatSymbols.getInstance(locale));
		DecimalFormat decFormat = new DecimalFormat(LONG_FORMAT, DecimalFormatSymbols.getInstance(locale));
		DecimalFormat decFormatE = new DecimalFormat(EXP_FORMAT, DecimalFormatSymbols.getInstance(locale));
		try {
			outputWriter = new BufferedWriter(new FileWriter(file));
			outputWriter.write("Timestamp");
			int k = 0;
			while (it.hasNext()) {
				Map.Entry<String, double[][]> entry = it.next();
				tableArray[k] = entry.getValue();
				k++;
				outputWriter.write(delimiter);
				outputWriter.write(entry.getKey());
			}
			outputWriter.newLine();
			for (int i = 0; i < tableArray[0][0].length; i++) {
				outputWriter.write(timeFormat.format(tableArray[0][0][i]));
				for (int j = 0; j < tableArray.length; j++) {
					outputWriter.write(delimiter);

					if (Math.abs(tableArray[j][1][i]) > 1e9 || Math.abs(tableArray[j][1][i]) < 1e-4) {
						outputWriter.write(decFormatE.format(tableArray[j][1][i]));
					} else {
						outputWriter.write(decFormat.format(tableArray[j][1][i]));
					}
				}
				outputWriter.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputWriter != null) {
					outputWriter.flush();
					outputWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the samples of all channels between start and end into one file, as they are, without
	 * interpolation: one row per distinct time stamp in time order, a value column per channel,
	 * empty where a channel has no sample at that time.
	 *
	 * @param points the number of samples the caller counted for the channels (for its warning);
	 *            the table takes all samples in the range
	 */
	public static void dumpAllData(TrendChannel[] channels, int points, File f, double start, double end, Locale locale)
			throws IOException {
		final String DELIM = String.valueOf(delimiterForLocale(locale));
		DecimalFormat timeFormat = new DecimalFormat(SHORT_FORMAT, DecimalFormatSymbols.getInstance(locale));
		DecimalFormat decFormat = new DecimalFormat(LONG_FORMAT, DecimalFormatSymbols.getInstance(locale));
		DecimalFormat decFormatE = new DecimalFormat(EXP_FORMAT, DecimalFormatSymbols.getInstance(locale));
		// The TreeMap keys rows by time stamp, which sorts them ascending and puts samples from
		// different channels with exactly equal times on one row. A second sample from the same
		// channel at the same time replaces the first.
		Map<Double, String[]> rows = new TreeMap<>();
		for (int j = 0; j < channels.length; j++) {
			double[][] data = channels[j].getTineData();
			// A channel without data is skipped, and its column stays empty in every row.
			if (data == null) {
				continue;
			}
			for (int i = 0; i < data[0].length; i++) {
				if (data[0][i] < start || data[0][i] > end) {
					continue;
				}
				double v = data[1][i];
				rows.computeIfAbsent(data[0][i], k -> new String[channels.length])[j] =
						Math.abs(v) > 1e9 || Math.abs(v) < 1e-4 ? decFormatE.format(v) : decFormat.format(v);
			}
		}
		try (PrintWriter pw = new PrintWriter(new FileWriter(checkFile(f)))) {
			pw.print("TimeStamp" + DELIM + "TimeText");
			for (TrendChannel c : channels) {
				pw.print(DELIM + c.getHistoryParameters().getHistoryProperty() + "/" + c.getHistoryParameters().getHistoryDevice()
						+ getUnits(c));
			}
			pw.println();
			for (Map.Entry<Double, String[]> row : rows.entrySet()) {
				pw.print(timeFormat.format(row.getKey()) + DELIM
						+ Utilities.format(new Date(Utilities.toUTC(row.getKey())), true));
				for (String v : row.getValue()) {
					// Null slots mark channels with no sample at that time and print as empty
					// fields.
					pw.print(DELIM + (v == null ? "" : v));
				}
				pw.println();
			}
		}
	}

	/**
	 * Writes one row per time stamp found in any channel, with each channel's value linearly
	 * interpolated or extrapolated at that time by interpolateData.
	 */
	public static void storeInterpolatedChannel(File f, TrendChannel[] channels) throws IOException {
		File file = checkFile(f);
		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
			pw.print("TimeStamp" + DELIM + "TimeText" + DELIM);
			int maxLength = 0;
			for (int i = 0; i < channels.length; i++) {
				maxLength = Math.max(maxLength, channels[i].getTineData()[0].length);
				pw.print(channels[i].getHistoryParameters().getHistoryProperty() + "/"
						+ channels[i].getHistoryParameters().getHistoryDevice() + getUnits(channels[i]));
				if (i < channels.length - 1) {
					pw.print(DELIM);
				}
			}
			pw.println();

			// Default-locale symbols match the class-wide DELIM, which was also chosen from the
			// default locale.
			DecimalFormat timeFormat = new DecimalFormat(SHORT_FORMAT, DecimalFormatSymbols.getInstance());
			DecimalFormat decFormat = new DecimalFormat(LONG_FORMAT, DecimalFormatSymbols.getInstance());
			DecimalFormat decFormatE = new DecimalFormat(EXP_FORMAT, DecimalFormatSymbols.getInstance());
			double[] timestamps = collectTimeStamps(channels);
			for (double time : timestamps) {
				pw.print(timeFormat.format(time) + DELIM + Utilities.format((new Date(Utilities.toUTC(time))), true)
						+ DELIM);

				for (int i = 0; i < channels.length; i++) {
					double d = interpolateData(channels[i].getTineData(), time);
					if (Math.abs(d) > 1e9 || Math.abs(d) < 1e-4) {
						pw.print(decFormatE.format(d));
					} else {
						pw.print(decFormat.format(d));
					}
					if (i < channels.length - 1) {
						pw.print(DELIM);
					}

				}
				pw.println();
			}
			pw.close();
		}
	}

	/**
	 * Merges the time stamps of all channels into one ascending array. Index 0 holds
	 * -Double.MAX_VALUE so every real stamp is larger, and the scan position i carries over within
	 * a channel, so each channel's stamps must ascend. Example: with list [-MAX,1,3] and stamps
	 * 2,3,4, 2 is inserted before 3, 3 matches and is skipped, and 4 is appended, giving
	 * [1,2,3,4].
	 */
	private static double[] collectTimeStamps(TrendChannel[] channels) {
		ArrayList<Double> timestamps = new ArrayList<>();
		timestamps.add(-Double.MAX_VALUE);
		for (TrendChannel c : channels) {
			double[] values = c.getTineData()[0];
			int i = 0;
			for (double d : values) {
				while (i < timestamps.size()) {
					if (d > timestamps.get(i)) {
						if (i == timestamps.size() - 1) {
							timestamps.add(d);
						}
						i++;
						continue;
					} else {
						if (d != timestamps.get(i)) {
							timestamps.add(i, d);
						}
						break;
					}
				}
			}
		}
		PrimitiveListDouble allTimestamps = new PrimitiveListDouble(timestamps.size());
		// Starting at 1 drops the sentinel from the result.
		for (int i = 1; i < timestamps.size(); i++) {
			if (timestamps.get(i) != timestamps.get(i - 1)) {
				allTimestamps.add(timestamps.get(i));
			}
		}
		return allTimestamps.toArray();
	}

	/**
	 * Interpolates linearly at timestamp from a row of times and a row of values; one sample gives
	 * a constant and no samples give NaN.
	 */
	private static double interpolateData(double[][] data, double timestamp) {
		int n = data[0].length;
		if (data[0].length == 1) {
			return data[1][0];
		}
		if (n == 0) {
			return Double.NaN;
		}
		if (timestamp == data[0][0]) {
			return data[1][0];
		}
		// Before the first sample the first segment is extended: times [0,10] with values [0,100]
		// give -50 at -5.
		if (timestamp < data[0][0]) {
			double k = (data[1][1] - data[1][0]) / (data[0][1] - data[0][0]);
			return k * (timestamp - data[0][0]) + data[1][0];
		}
		if (timestamp == data[0][n - 1]) {
			return data[1][n - 1];
		}
		// After the last sample the last segment is extended: the same data give 150 at 15.
		if (timestamp > data[0][n - 1]) {
			double k = (data[1][n - 1] - data[1][n - 2]) / (data[0][n - 1] - data[0][n - 2]);
			return k * (timestamp - data[0][n - 1]) + data[1][n - 1];
		}
		// Uses the first segment whose ends enclose the time, so the same data give 40 at 4.
		for (int i = 0; i < n - 1; i++) {
			if (data[0][i] <= timestamp && data[0][i + 1] >= timestamp) {
				double k = (data[1][i + 1] - data[1][i]) / (data[0][i + 1] - data[0][i]);
				return k * (timestamp - data[0][i]) + data[1][i];
			}
		}

		// Reached when no segment encloses the time, as with a NaN time stamp.
		return Double.NaN;
	}
}
