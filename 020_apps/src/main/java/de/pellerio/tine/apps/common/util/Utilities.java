/*
 * Static helpers for command-line arguments, date formatting, component enabling, array-to-text
 * conversion, second/millisecond conversion and building graph parameters from channels. makeArgs
 * rejoins arguments that were split at spaces, and argsToParameters turns key=value arguments into
 * Properties. The four date formats are created the first time they are needed and are then shared
 * by all callers. The convertToParameters overloads all funnel into one private method that reads
 * a channel's range, units and colour.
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

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class Utilities {

	public static final int BUFFER_LIMIT = 3000;

	public static final String EMPTY_STRING = "";

	private static DateFormat dateFormat;
	private static DateFormat simpleDateFormat;
	private static DateFormat simpleTimeFormat;
	private static DateFormat startUpParameterDateFormat;
	private static String lineSeparator;

	/**
	 * Prints the regrouped arguments, then the Properties built from the raw, ungrouped args.
	 */
	public static void main(String[] args) {
		String[] made = makeArgs(args);
		for(int i = 0; i< made.length; i++)
			System.out.println(made[i]);
		
		Properties props = argsToParameters(args);
		try {
			props.store(System.out, "");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	public static Image getImage(String url) {
		URL iURL = Utilities.class.getClassLoader().getResource(url);
		return Toolkit.getDefaultToolkit().getImage(iURL);
	}

	/**
	 * Each argument containing '=' after its first character absorbs the following arguments that
	 * have no '=', joined by spaces. For example, ["x","a=1","b","c","d=2"] becomes ["x","a=1 b
	 * c","d=2"].
	 */
	public static String[] makeArgs(String[] args) {
		int length = args.length;
		ArrayList<String> list = new ArrayList<String>();
		
		for(int i = 0; i< length; i++) {
			if(args[i].indexOf("=") > 0) {
				String name = args[i];
				i++;
				while(i<length && args[i].indexOf("=") < 0) {
					name += " "+args[i];
					i++;
				}
				list.add(name);
				// Steps back so the outer loop's increment lands on the argument that stopped the
				// grouping.
				i--;
			}
			else
				list.add(args[i]);
		}
		return list.toArray(new String[list.size()]);
	}
	
public static Properties argsToParameters(
			final String[] args) {
		return argsToParameters(args, null);
	}
	
	/**
	 * Entries from prop are copied first, so arguments override them, and a later duplicate key
	 * overwrites an earlier one. Null args return just the copy.
	 */
	public static Properties argsToParameters(
			final String[] args, final Properties prop) {
		Properties p = new Properties();
		if (prop != null)
			p.putAll(prop);
		if(args == null) return p;
		for (int i = 0; i < args.length; i++) {
			// Splits at the first '=' only, so "k=a=b" gives key "k" and value "a=b". An argument
			// without '=' maps to an empty value.
			int e = args[i].indexOf('=');
			if (e > -1) {
				String key = args[i].substring(0,e);
				String val = args[i].substring(e+1);
				p.put(key, val);
			}
			else
				p.put(args[i],"");
		}
		return p;
	}

	public static Date parseStartUpParameter(String p) throws ParseException {
		if (startUpParameterDateFormat == null)
			startUpParameterDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		return startUpParameterDateFormat.parse(p);
	}

	public static String format(Date date) {
		if (dateFormat == null)
			dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
		return dateFormat.format(date);
	}

	public static String formatSimple(Date date) {
		if (simpleDateFormat == null)
			simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return simpleDateFormat.format(date);
	}

	public static String formatTime(Date date) {
		if (simpleTimeFormat == null)
			simpleTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		return simpleTimeFormat.format(date);
	}

	/**
	 * Hierarchically sets the enabled flag to the given components.
	 * 
	 * @param comps
	 * @param b
	 */
	public static void setEnabled(Component[] comps, boolean b) {
		if (comps == null)
			return;
		// Recurses depth first into every Container, so nested children get the same flag.
		for (Component c : comps) {
			c.setEnabled(b);
			if (c instanceof Container) {
				setEnabled(((Container) c).getComponents(), b);
			}
		}
	}

	/**
	 * Each byte is written as unsigned 0..255 with a leading space, so {-1, 2} gives " 255 2". An
	 * all-zero or empty array returns an empty string.
	 */
	public static String toString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		boolean allzeros = true;
		for (int k = 0; k < data.length; k++) {
			int ibyte = data[k];
			if (ibyte < 0)
				ibyte += 256;
			sb.append(' ');
			sb.append(ibyte);
			if (ibyte != 0)
				allzeros = false;
		}
		if (allzeros)
			return ""; 
		return sb.toString();
	}

	/**
	 * Each value gets a leading space, so {1, 2} gives " 1 2" and an empty array gives "".
	 */
	public static String toString(int[] data) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString();
	}

	public static String toString(short[] data) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString();
	}

	public static String toString(long[] data) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString();
	}

	public static String toString(float[] data) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString();
	}

	public static String toString(double[] data) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString();
	}

	public static String toString(char[] data) {
		// trim drops leading and trailing characters up to and including space, which also removes
		// NUL padding.
		return new String(data).trim();
	}

	public static long toUTC(double time) {
		// Seconds to milliseconds, truncated toward zero, so 1.2345 gives 1234.
		return (long) (time * 1000);
	}

	public static double toTineTime(long time) {
		// Milliseconds to seconds as a double, so 1234 gives 1.234.
		return time / 1000d;
	}

	public static double[] castToDouble(float[] data) {
		// Null gives an empty array rather than null.
		if(data == null) return new double[0];
		double[] result = new double[data.length];
		for(int i = 0; i< data.length; i++)
			result[i] = (double)data[i];
		return result;
	}

	public static AcopGraphParameters convertToParameters(ArrayChannel channel, int index) {
		ConnectionParameters p = channel.getConnectionParameters();
		// The device override applies only when index lies inside the devices array. Otherwise the
		// channel's own connection parameters are used unchanged. The mode is always
		// SimpleHistogram.
		if(index >= 0 && channel.getDevicesArray() != null && index < channel.getDevicesArray().length) {
			String device = channel.getDevicesArray()[index];
			p = p.deriveWithDeviceName(device);
		}
		return convertToParameters(channel, p, AcopDisplayMode.SimpleHistogram);
	}

	public static AcopGraphParameters[] convertToParameters(Channel[] channel, AcopDisplayMode mode) {
		AcopGraphParameters[] p = new AcopGraphParameters[channel.length];
		for(int i = 0; i< channel.length; i++)
			p[i] = convertToParameters(channel[i], mode);
		return p;
	}

	public static AcopGraphParameters convertToParameters(Channel channel, AcopDisplayMode mode) {
		return convertToParameters(channel, channel.getConnectionParameters(), mode);
	}

	private static AcopGraphParameters convertToParameters(Channel channel, ConnectionParameters parameters, AcopDisplayMode mode) {
		if(channel == null) return null;
		// A null mode falls back to PolyLine.
		if(mode == null) mode = AcopDisplayMode.PolyLine;
		int index = 0;
		boolean trend = false;
		int trendLength = 0;
		// For trend channels, the trend length comes from the first row of the visible data, so
		// that data must have at least one row.
		if (channel instanceof TrendChannel) {
			index = ((TrendChannel)channel).getDataDeviceIndex();
			trend = true;
			trendLength = ((TrendChannel)channel).getVisibleData()[0].length;
		}
		AcopDisplayerParameters par = new AcopDisplayerParameters(parameters,index,channel.getMin(),channel.getMax(),channel.getYUnits(),"%3.2f");
		return new AcopGraphParameters(par,channel.getColor(),0,AcopDrawStyleEnum.PS_SOLID.ordinal(),mode.ordinal(),1,trend,trendLength);
	}

	public static String getLineSeparator() {
		// The system property is read once and cached.
		if (lineSeparator == null) {
			lineSeparator = System.getProperty("line.separator");
		}
		return lineSeparator;
	}

	public static boolean isMathematicalOperation(String property) {
		// A null property throws NullPointerException. An empty string returns false.
		return property.startsWith("/") || property.startsWith("-") || property.startsWith("+") || property.startsWith("*");
	}

	/**
	 * Compares case sensitive and returns -1 if not found.
	 * @param availableDevices
	 * @param device
	 * @return
	 */
	public static int extractDeviceIndex(String[] availableDevices, String device) {
		if(availableDevices == null || device == null) return -1;
		// Returns the first matching position. Null entries in the array never match.
		for(int i = 0; i< availableDevices.length; i++)
			if(device.equals(availableDevices[i])) return i;
		return -1;
	}
}
