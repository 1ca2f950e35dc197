/*
 * Static helpers shared by the desktop apps that turn dates, primitive arrays and strings into
 * display text and convert between second-based doubles and millisecond longs. They also toggle
 * whole Swing/AWT component trees, pick lighter variants of plot colours, and build graph
 * parameter objects from channels. The channel overloads of convertToParameters all end in the
 * four-argument version, which reads the channel's range, units, colour and history sub-index. The
 * only state is the lazily cached line separator and a fixed colour lookup table filled once when
 * the class loads.
 */
package de.pellerio.tine.apps.common.util;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopDrawStyleEnum;
import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.TrendChannel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Utilities {
	public static final int BUFFER_LIMIT = 3000;
	public static final String CONFIG_MESSAGE_WARNING =
			"Any editorial changes will be lost upon the next server restart. Please notify the responsible parties if your edits need to be made permanent!";

	/**
	 * The path is resolved against the class loader's resources, not the file system, so it must
	 * be relative to the classpath root.
	 */
	public static Image getImage(String url) {
		URL iURL = Utilities.class.getClassLoader().getResource(url);
		return Toolkit.getDefaultToolkit().getImage(iURL);
	}

	/**
	 * A new formatter is built on each call, so these date helpers keep no shared formatter
	 * between threads; all use the default locale and time zone.
	 */
	public static Date parseStartUpParameter(String p) throws ParseException {
		return new SimpleDateFormat("dd.MM.yyyy").parse(p);
	}

	public static String formatUTCChannelValue(Date date) {
		return new SimpleDateFormat("EEE dd.MM. HH:mm:ss").format(date);
	}

	/**
	 * When true, the separator before the milliseconds follows the default locale, e.g. a comma in
	 * locales that write decimals with a comma; when false the fixed dot pattern is used.
	 */
	public static String format(Date date, boolean defaultSeparationCharacter) {
		if (defaultSeparationCharacter) {
			char c = DecimalFormatSymbols.getInstance().getDecimalSeparator();
			return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss" + c + "SSS").format(date);
		}
		return format(date);
	}

	public static String format(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS").format(date);
	}

	public static String formatFull(Date date) {
		return new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss.SSS z").format(date);
	}

	public static String simpleFullFormat(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS z").format(date);
	}

	public static String formatSimple(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
	}

	public static String formatTime(Date date) {
		return new SimpleDateFormat("HH:mm:ss.SSS").format(date);
	}

	public static String formatSimpleTime(Date date) {
		return new SimpleDateFormat("HH:mm:ss").format(date);
	}

	/**
	 * Walks the component tree depth first, setting each component before descending into its
	 * children; a null array is simply ignored.
	 */
	public static void setEnabled(Component[] components, boolean b) {
		if (components == null)
			return;

		for (Component c : components) {
			c.setEnabled(b);
			if (c instanceof Container) {
				setEnabled(((Container) c).getComponents(), b);
			}
		}
	}

	public static String toString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		int ibyte;
		boolean allzeros = true;
		for (int k = 0; k < data.length; k++) {
			ibyte = data[k];
			// Bytes are signed in Java, so negative values are shifted into 0..255, e.g. -1 is
			// shown as 255.
			if (ibyte < 0)
				ibyte += 256;
			sb.append(' ');
			sb.append(ibyte);
			if (ibyte != 0) {
				allzeros = false;
			}
		}
		// An array whose values are all zero, or an empty array, yields an empty string instead of
		// a row of zeros.
		if (allzeros)
			return "";
		return sb.toString().trim();
	}

	public static String toString(int[] data) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString().trim();
	}

	public static String toString(short[] data) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString().trim();
	}

	public static String toString(long[] data) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString().trim();
	}

	public static String toString(float[] data) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString().trim();
	}

	public static String toString(double[] data) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString().trim();
	}

	public static String toString(char[] data) {
		// trim drops leading and trailing characters up to and including space, which also removes
		// NUL padding.
		return new String(data).trim();
	}

	public static long toUTC(double time) {
		// Seconds to milliseconds, truncated toward zero by the cast: 1.2345 becomes 1234.
		return (long) (time * 1000);
	}

	public static double toTineTime(long time) {
		// Milliseconds back to fractional seconds, e.g. 1500 becomes 1.5.
		return ((double) time) / 1000;
	}

	public static double[] castToDouble(float[] data) {
		if (data == null)
			return new double[0];
		double[] result = new double[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = data[i];
		}
		return result;
	}

	public static String getString(String original) {
		// Keeps only the text after the first colon, trimmed: "name: value" gives "value"; text
		// without a colon is returned unchanged.
		int index = original.indexOf(':');
		if (index >= 0) {
			return original.substring(index + 1).trim();
		}
		return original;
	}

	public static AcopGraphParameters convertToParameters(ArrayChannel channel, int index) {
		if (channel == null) {
			return null;
		}

		ConnectionParameters p = channel.getConnectionParameters();

		// An index outside the device list keeps the channel's own connection parameters instead
		// of failing.
		if (index >= 0 && channel.getDevicesArray() != null && index < channel.getDevicesArray().length) {
			String device = channel.getDevicesArray()[index];
			p = p.deriveWithDeviceName(device);
		}

		// This overload always uses the histogram display mode.
		return convertToParameters(channel, p, AcopDisplayMode.SimpleHistogram);
	}

	public static AcopGraphParameters[] convertToParameters(Channel[] channel, AcopDisplayMode mode) {
		ArrayList<AcopGraphParameters> p = new ArrayList<AcopGraphParameters>();
		for (int i = 0; i < channel.length; i++) {
			// Null entries are skipped, so the returned array can be shorter than the input and
			// indices need not line up.
			if (channel[i] != null)
				p.add(Utilities.convertToParameters(channel[i], mode));
		}
		return p.toArray(new AcopGraphParameters[p.size()]);
	}

	public static AcopGraphParameters convertToParameters(Channel channel, AcopDisplayMode mode) {
		return convertToParameters(channel, channel.getConnectionParameters(), mode);
	}

	public static AcopGraphParameters convertToParameters(Channel channel, ConnectionParameters parameters,
			AcopDisplayMode mode) {
		if (channel == null) {
			return null;
		}

		// A missing mode falls back to a poly line.
		if (mode == null)
			mode = AcopDisplayMode.PolyLine;

		int index = 0;
		boolean trend = false;
		int trendLength = 0;
		if (channel instanceof TrendChannel) {
			index = ((TrendChannel) channel).getDataDeviceIndex();
			trend = true;
			// For trend channels the trend length is the length of the first row of visible data,
			// so that row must exist.
			trendLength = ((TrendChannel) channel).getVisibleData()[0].length;
		}

		AcopDisplayerParameters par = new AcopDisplayerParameters(parameters, index, channel.getMin(), channel
				.getMax(), channel.getYUnits(), "%3.2f");
		AcopGraphParameters p = new AcopGraphParameters(par, channel.getColor(), 0, AcopDrawStyleEnum.PS_SOLID.ordinal(),
				mode.ordinal(), 1, trend, trendLength);
		// The history sub-index travels as an extra named parameter on top of the constructor
		// arguments.
		int subIndex = channel.getHistoryParameters().getSubIndex();
		p.addParameter("subIndex", subIndex);
		return p;
	}

	private static String lineSeparator = null;

	public static String getLineSeparator() {
		// Read once from the system property and reused on later calls.
		if (lineSeparator == null) {
			lineSeparator = System.getProperty("line.separator");
		}
		return lineSeparator;
	}

	public static boolean isMathematicalOperation(String property) {
		// True only when the first character is one of the four arithmetic signs; an empty string
		// gives false.
		if (property.length() > 0 && property.charAt(0) == '/'
				|| property.length() > 0 && property.charAt(0) == '-'
				|| property.length() > 0 && property.charAt(0) == '+'
				|| property.length() > 0 && property.charAt(0) == '*') {
			return true;
		}
		return false;
	}

	public static int extractDeviceIndex(String[] availableDevices, String device) {
		if (availableDevices == null || device == null)
			return -1;

		for (int i = 0; i < availableDevices.length; i++) {
			// Returns the first matching position; -1 covers a null list, a null name and no
			// match.
			if (device.equals(availableDevices[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fixed pairs of plot colours and their lighter partners; lookups match by RGB value through
	 * Color.equals.
	 */
	private final static HashMap<Color, Color> BRIGHTER_COLORS = new HashMap<Color, Color>();

	static {
		BRIGHTER_COLORS.put(Color.BLACK, new Color(130, 130, 130));
		BRIGHTER_COLORS.put(Color.RED, new Color(255, 130, 130));
		BRIGHTER_COLORS.put(Color.BLUE, new Color(130, 130, 255));
		BRIGHTER_COLORS.put(Color.GREEN.darker(), new Color(80, 255, 80));
		BRIGHTER_COLORS.put(Color.ORANGE, new Color(255, 230, 120));

		BRIGHTER_COLORS.put(Color.DARK_GRAY, new Color(200, 200, 200));
		BRIGHTER_COLORS.put(Color.RED.darker(), new Color(255, 30, 30));
		BRIGHTER_COLORS.put(Color.BLUE.darker(), new Color(30, 30, 255));
		BRIGHTER_COLORS.put(Color.GREEN.darker().darker(), new Color(30, 255, 30));
		BRIGHTER_COLORS.put(Color.ORANGE.darker(), new Color(255, 220, 30));
	}

	public static Color getBrighterColor(Color color) {
		Color brighter = BRIGHTER_COLORS.get(color);
		if (brighter == null) {
			// Colours not in the table use Color.brighter; when that changes nothing, e.g.
			// (255,255,0) whose blue stays 0, each channel is raised by 20 and capped at 255,
			// giving (255,255,20).
			brighter = color.brighter();
			if (brighter.equals(color)) {
				int r = Math.min(255, color.getRed() + 20);
				int g = Math.min(255, color.getGreen() + 20);
				int b = Math.min(255, color.getBlue() + 20);
				brighter = new Color(r, g, b);
			}
		}
		return brighter;
	}

	public static void setEnabled(Container parent, boolean enabled) {
		Component[] components = parent.getComponents();
		for (Component c : components) {
			// Containers are handled by the recursive call, which also sets the container itself
			// at its end, so only leaf components are set here.
			if (c instanceof Container)
				setEnabled((Container) c, enabled);
			else
				c.setEnabled(enabled);
		}
		parent.setEnabled(enabled);
	}

}
