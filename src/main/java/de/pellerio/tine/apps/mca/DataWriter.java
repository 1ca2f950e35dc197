/*
 * Writes the current array snapshot of a MainChannel to a CSV file. The delimiter and decimal
 * symbols are chosen by locale. A two-line header with the timestamp and history property comes
 * first, then a column header and one row per array element. Text channels write device names and
 * strings. Numeric channels write either device names or x-axis values next to each number, with
 * very large or small magnitudes in exponent form.
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.tine.apps.common.util.Utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class DataWriter {

	/**
	 * Case-insensitive check: "run.CSV" is kept as is, while "run" becomes "run.csv".
	 */
	private static File checkFile(File f) {
		// check extension
		if (!f.getAbsolutePath().toLowerCase().endsWith(".csv")) {
			return new File(f.getAbsolutePath() + ".csv");
		}
		return f;
	}

	public static void storeArrayData(File f, MainChannel channel, Locale locale) throws IOException {
		File file = checkFile(f);
		// Opening the writer creates or truncates the file before any data is checked, and
		// try-with-resources closes it on every return path.
		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
			char delimiter = de.pellerio.tine.apps.common.util.DataWriter.delimiterForLocale(locale);
			// Timestamps keep up to six fraction digits, and values keep up to eighteen, with
			// trailing zeros dropped.
			DecimalFormat timeFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(locale));
			DecimalFormat decFormat = new DecimalFormat("#.##################",
					DecimalFormatSymbols.getInstance(locale));
			DecimalFormat decFormatE = new DecimalFormat("#.#################E0",
					DecimalFormatSymbols.getInstance(locale));

			pw.println(new StringBuilder(30).append("Timestamp").append(delimiter).append("Time").append(delimiter)
					.append("Property"));
			pw.println(new StringBuilder(60)
					.append(timeFormat.format(Utilities.toTineTime(channel.getArrayDataTimestamp()))).append(delimiter)
					.append(Utilities.format(new Date(channel.getArrayDataTimestamp()), locale))
					.append(delimiter).append(channel.getHistoryParameters().getHistoryProperty()));
			String realUnits = channel.getYUnits();
			pw.println(new StringBuilder(50).append("Index").append(delimiter).append("Device Name").append(delimiter)
					.append("Value [").append(realUnits).append(']'));

			String[] devicesName = channel.getDevicesArray();
			if (channel.isTextType()) {
				String[] values = channel.getArrayStringData();
				if (values == null || devicesName == null || values.length != devicesName.length) {
					// Null or mismatched arrays end the write here, leaving a file that holds only
					// the three header lines.
					return;
				}
				for (int i = 0; i < values.length; i++) {
					pw.println(new StringBuilder(80).append(i).append(delimiter).append(devicesName[i])
							.append(delimiter).append(values[i]));
				}
			} else {
				double[] values = channel.getArrayData();
				if (values == null || devicesName == null || values.length != devicesName.length) {
					return;
				}
				double[] names = channel.getXAxisDataNames();
				// X-axis values replace device names only when the channel asks for them and they
				// pair one-to-one with the values; otherwise this branch writes device names.
				if (!channel.isUseXArrayData() || names == null || names.length != values.length) {
					for (int i = 0; i < values.length; i++) {
						StringBuilder sb = new StringBuilder(60).append(i).append(delimiter).append(devicesName[i])
								.append(delimiter);
						// Exponent form is used outside the range 1e-4 to 1e9, for example 2.5e10,
						// and also for 0, since its magnitude is below 1e-4; 0.5 stays plain.
						if ((Math.abs(values[i]) > 1e9) || (Math.abs(values[i]) < 1e-4)) {
							sb.append(decFormatE.format(values[i]));
						} else {
							sb.append(decFormat.format(values[i]));
						}
						pw.println(sb.toString());
					}
					return;
				}
				String units = channel.getDynamicUnits();
				if (units == null) {
					units = "";
				} else {
					// The leading space gives cells such as "12.5 mm"; with no units, only the
					// bare number is written.
					units = " " + units;
				}
				for (int i = 0; i < values.length; i++) {
					StringBuilder sb = new StringBuilder(60).append(i).append(delimiter)
							.append(decFormat.format(names[i])).append(units).append(delimiter);
					if ((Math.abs(values[i]) > 1e9) || (Math.abs(values[i]) < 1e-4)) {
						sb.append(decFormatE.format(values[i]));
					} else {
						sb.append(decFormat.format(values[i]));
					}
					pw.println(sb.toString());
				}
			}
		}
	}
}
