/*
 * Collects static helpers for the Swing tools: parsing name=value start-up arguments, formatting
 * dates and primitive arrays as text, converting between seconds-based and millisecond times,
 * building chart parameter objects from channels, and assembling common layout, menu and cursor
 * pieces. The class keeps no per-call state. Its static fields (rendering hints, the
 * brighter-colour table, the line separator and the uppercased account name) are filled once when
 * the class loads and only read afterwards. The convertToParameters overloads all end in the
 * three-argument version, and makeArgs can be run before argsToParameters to rejoin values that
 * the shell split at spaces.
 */
package de.pellerio.tine.apps.common.util;

import com.cosylab.gui.util.GUIUtilities;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopDrawStyleEnum;
import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.print.logbook.PrinterType;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.TrendChannel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

public final class Utilities {
	public static final int BUFFER_LIMIT = 3000;
	public static final String CONFIG_MESSAGE_WARNING = "Any editorial changes will be lost upon the next server restart. Please notify the responsible parties if your edits need to be made permanent!";

	/**
	 * Private so the class is used only through its static members.
	 */
	private Utilities() {
	}

	private static String lineSeparator = System.getProperty("line.separator");
	/**
	 * One shared map returned as-is by getRenderingHints, so any caller that changes it changes
	 * the hints for every other caller.
	 */
	private static final Map<Object,Object> HINTS = new HashMap<>();
	/**
	 * Lookups go through Color.equals, so only these exact RGB and alpha values hit the table.
	 * Keys built with darker() must match darker() results elsewhere bit for bit.
	 */
	private static final HashMap<Color, Color> BRIGHTER_COLORS;
	private static String appUserName;

	static {
		HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		BRIGHTER_COLORS = new HashMap<>();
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

		// Read once at class load and uppercased with the root locale, so the substring checks in
		// addPrintItems ignore the case of the login name.
		appUserName = System.getProperty("user.name").toUpperCase(Locale.ROOT);
	}

	public static Map<?, ?> getRenderingHints() {
		return HINTS;
	}

	/**
	 * Prints the args as makeArgs joins them and as argsToParameters reads them.
	 */
	public static void main(String[] args) throws java.io.IOException {
		// The properties below are built from the raw args, not from the joined list printed here.
		for (String s : makeArgs(args))
			System.out.println(s);
		argsToParameters(args, null).store(System.out, "");
	}

	/**
	 * Rejoins values that contain spaces. An arg with '=' after its first character absorbs every
	 * following arg that has no '=', joined by single spaces. Example: ["title=My", "Plot", "x=1"]
	 * gives ["title=My Plot", "x=1"]. Args before the first '=' arg are copied unchanged.
	 */
	public static String[] makeArgs(String[] args) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].indexOf("=") > 0) {
				String name = args[i];
				while (i + 1 < args.length && args[i + 1].indexOf("=") < 0) {
					name += " " + args[++i];
				}
				list.add(name);
			} else
				list.add(args[i]);
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Splits each arg at its first '=' into key and value; an arg without '=' becomes a key with an
	 * empty value. Later args override earlier ones and the defaults in prop (may be null).
	 */
	public static Properties argsToParameters(final String[] args, final Properties prop) {
		Properties p = new Properties();
		if (prop != null)
			p.putAll(prop);
		if (args == null)
			return p;
		for (String arg : args) {
			// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c", and "=x" gives
			// the empty key with value "x".
			int e = arg.indexOf('=');
			if (e > -1)
				p.put(arg.substring(0, e), arg.substring(e + 1));
			else
				p.put(arg, "");
		}
		return p;
	}

	public static Image getImage(String url) {
		// The path is resolved against the class loader's roots, not relative to this package. A
		// missing resource yields a null URL, which is passed on to the toolkit.
		final URL iURL = Utilities.class.getClassLoader().getResource(url);
		return Toolkit.getDefaultToolkit().getImage(iURL);
	}

	public static Date parseStartUpParameter(String text) throws ParseException {
		// SimpleDateFormat is lenient by default, so an out-of-range day or month rolls over into
		// the next month or year instead of failing.
		return new SimpleDateFormat("dd.MM.yyyy").parse(text);
	}

	public static String formatUTCChannelValue(Date date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
		// same holds for the other format methods, which all use the JVM's default locale and time
		// zone unless a locale is given.
		return new SimpleDateFormat("EEE dd.MM. HH:mm:ss").format(date);
	}
	
	@Deprecated
	public static String format(Date date, boolean defaultSeparationCharacter) {
		if (defaultSeparationCharacter) {
			// Uses the default locale's decimal separator between seconds and milliseconds, for
			// example a comma in German, where the other overload always writes a dot.
			final char c = DecimalFormatSymbols.getInstance().getDecimalSeparator();
			return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss" + c + "SSS").format(date);
		} else
			return format(date);
	}

	public static String format(Date date) {
		return new SimpleDateFormat("dd. MMM yyyy HH:mm:ss.SSS").format(date);
	}

	public static String format(Date date, Locale locale) {
		return new SimpleDateFormat("dd. MMM yyyy HH:mm:ss.SSS", locale).format(date);
	}

	public static String formatFull(Date date) {
		return new SimpleDateFormat("EEE dd. MMM yyyy HH:mm:ss.SSS z").format(date);
	}

	public static String simpleFullFormat(Date date) {
		return new SimpleDateFormat("dd. MMM yyyy HH:mm:ss.SSS z").format(date);
	}

	public static String formatSimple(Date date) {
		return new SimpleDateFormat("dd. MMM yyyy HH:mm:ss").format(date);
	}

	public static String formatTime(Date date) {
		return new SimpleDateFormat("HH:mm:ss.SSS").format(date);
	}

	public static String formatSimpleTime(Date date) {
		return new SimpleDateFormat("HH:mm:ss").format(date);
	}

	/**
	 * Writes each byte as an unsigned value, so -1 becomes 255. An empty or all-zero array yields
	 * "" rather than "0 0 0".
	 */
	public static String toString(byte[] data) {
		final StringBuilder sb = new StringBuilder(data.length * 5);
		boolean allzeros = true;
		for (int k = 0; k < data.length; k++) {
			int ibyte;
			if ((ibyte = data[k]) < 0)
				ibyte += 256;
			// A space goes before every value and trim() drops the leading one. The array
			// overloads below use the same scheme.
			sb.append(' ');
			sb.append(ibyte);
			if (ibyte != 0)
				allzeros = false;
		}
		if (allzeros)
			return "";
		return sb.toString().trim();
	}

	public static String toString(int[] data) {
		final StringBuilder sb = new StringBuilder(data.length * 10);
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString().trim();
	}

	public static String toString(short[] data) {
		final StringBuilder sb = new StringBuilder(data.length * 7);
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString().trim();
	}

	public static String toString(long[] data) {
		final StringBuilder sb = new StringBuilder(data.length * 15);
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString().trim();
	}

	public static String toString(float[] data) {
		final StringBuilder sb = new StringBuilder(data.length * 10);
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString().trim();
	}

	public static String toString(double[] data) {
		final StringBuilder sb = new StringBuilder(data.length * 10);
		for (int k = 0; k < data.length; k++) {
			sb.append(' ');
			sb.append(data[k]);
		}
		return sb.toString().trim();
	}

	public static String toString(char[] data) {
		// String.trim() removes every char up to and including the space character, so trailing
		// NUL padding is stripped as well as blanks.
		return new String(data).trim();
	}

	/**
	 * Seconds as a double to milliseconds. The cast truncates toward zero, so 1.2345 gives 1234.
	 */
	public static long toUTC(double time) {
		return (long) (time * 1000.0);
	}

	/**
	 * Milliseconds to seconds as a double, for example 1500 gives 1.5.
	 */
	public static double toTineTime(long time) {
		return time / 1000.0;
	}

	public static double toTineTime(Date date) {
		return toTineTime(date.getTime());
	}

	public static double[] castToDouble(float[] data) {
		// A null array gives an empty result instead of an exception.
		if (data == null)
			return new double[0];
		final double[] result = new double[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = data[i];
		}
		return result;
	}

	/**
	 * Returns the trimmed text after the first colon, so "Name: 4.2 V" gives "4.2 V". Without a
	 * colon the input comes back unchanged and untrimmed.
	 */
	public static String getStringValue(String original) {
		final int index = original.indexOf(':');
		if (index >= 0) {
			return original.substring(index + 1).trim();
		} else
			return original;
	}

	/**
	 * Returns the parameters for one device of an array channel. An index inside getDevicesArray()
	 * swaps in that device name. A negative or out-of-range index, or no device array, keeps the
	 * channel's own connection. The display mode is always SimpleHistogram.
	 */
	public static AcopGraphParameters convertToParameters(ArrayChannel channel, int index) {
		if (channel == null)
			return null;
		ConnectionParameters p = channel.getConnectionParameters();

		if (index >= 0 && channel.getDevicesArray() != null && index < channel.getDevicesArray().length) {
			final String device = channel.getDevicesArray()[index];
			p = p.deriveWithDeviceName(device);
		}
		return convertToParameters(channel, p, AcopDisplayMode.SimpleHistogram);
	}

	/**
	 * Null entries are skipped, so the result can be shorter than the input and its positions need
	 * not match the input's.
	 */
	public static AcopGraphParameters[] convertToParameters(Channel[] channel, AcopDisplayMode mode) {
		final ArrayList<AcopGraphParameters> p = new ArrayList<AcopGraphParameters>();
		for (int i = 0; i < channel.length; i++) {
			if (channel[i] != null)
				p.add(convertToParameters(channel[i], mode));
		}
		return p.toArray(new AcopGraphParameters[p.size()]);

	}

	public static AcopGraphParameters convertToParameters(Channel channel, AcopDisplayMode mode) {
		return convertToParameters(channel, channel.getConnectionParameters(), mode);
	}

	public static AcopGraphParameters convertToParameters(Channel channel, ConnectionParameters parameters, AcopDisplayMode mode) {
		if (channel == null)
			return null;
		// A null mode falls back to PolyLine.
		if (mode == null)
			mode = AcopDisplayMode.PolyLine;
		int index = 0;
		boolean trend = false;
		int trendLength = 0;
		// Only trend channels carry a device index, the trend flag and a length, taken as the
		// length of the first row of getVisibleData(). Other channels use index 0, no trend and
		// length 0.
		if (channel instanceof TrendChannel) {
			index = ((TrendChannel) channel).getDataDeviceIndex();
			trend = true;
			trendLength = ((TrendChannel) channel).getVisibleData()[0].length;
		}
		final AcopDisplayerParameters par = new AcopDisplayerParameters(parameters, index, channel.getMin(), channel.getMax(), channel.getYUnits(), "%3.2f");
		// Draw style and mode are passed as enum ordinals, so reordering the constants of either
		// enum changes the values the displayer receives.
		final AcopGraphParameters p = new AcopGraphParameters(par, channel.getColor(), 0, AcopDrawStyleEnum.PS_SOLID.ordinal(), mode.ordinal(), 1, trend, trendLength);
		final int subIndex = channel.getHistoryParameters().getSubIndex();
		// The history sub-index is attached as an extra named parameter next to the constructor
		// values.
		p.addParameter("subIndex", subIndex);
		return p;
	}

	public static String getLineSeparator() {
		return lineSeparator;
	}

	/**
	 * True when the property starts with '/', '-', '+' or '*'. An empty string gives false.
	 */
	public static boolean isMathematicalOperation(String property) {
		if ((property.length() > 0 && property.charAt(0) == '/') || 
			(property.length() > 0 && property.charAt(0) == '-') || 
			(property.length() > 0 && property.charAt(0) == '+') || 
			(property.length() > 0 && property.charAt(0) == '*'))
			return true;
		else
			return false;
	}

	/**
	 * Returns the position of the first exact match, or -1 when either argument is null or the
	 * device is not in the list.
	 */
	public static int extractDeviceIndex(String[] availableDevices, String device) {
		if (availableDevices == null || device == null)
			return -1;
		for (int i = 0; i < availableDevices.length; i++)
			if (device.equals(availableDevices[i]))
				return i;

		return -1;
	}

	public static Color getBrighterColor(Color color) {
		Color brighter = BRIGHTER_COLORS.get(color);
		// Colours not in the table use Color.brighter(). That call leaves some colours unchanged,
		// such as magenta (255,0,255), because zero channels stay zero and full ones stay at 255.
		// Those get 20 added to each channel, capped at 255, giving (255,20,255).
		if (brighter == null) {
			brighter = color.brighter();
			if (brighter.equals(color)) {
				final int r = Math.min(255, color.getRed() + 20);
				final int g = Math.min(255, color.getGreen() + 20);
				final int b = Math.min(255, color.getBlue() + 20);
				brighter = new Color(r, g, b);
			}
		}
		return brighter;
	}

	/**
	 * Walks the whole component tree depth-first, so nested panels and their children get the same
	 * state.
	 */
	public static void setEnabled(Component[] components, boolean b) {
		if (components == null)
			return;
		for (Component c : components) {
			c.setEnabled(b);
			if (c instanceof Container)
				setEnabled(((Container) c).getComponents(), b);
		}
	}

	public static void setEnabled(Container parent, boolean enabled) {
		setEnabled(parent.getComponents(), enabled);
		// The children are set first, then the container itself.
		parent.setEnabled(enabled);
	}

	public static void executeOnSwingThread(Runnable task) {
		// On the event thread the task runs at once and finishes before this returns. From any
		// other thread it is only queued, so the caller must not rely on it having run.
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeLater(task);
	}

	public static void setFixedSize(JComponent c, Dimension dim) {
		GUIUtilities.setFixedSize(c, dim);
	}

	/**
	 * Min, max and preferred width are all set to the same value, which pins the column to that
	 * width.
	 */
	public static void setFixedSize(TableColumnModel model, int index, int width, boolean resizable) {
		model.getColumn(index).setMinWidth(width);
		model.getColumn(index).setMaxWidth(width);
		model.getColumn(index).setPreferredWidth(width);
		model.getColumn(index).setResizable(resizable);
	}
	
	/**
	 * The gbc overloads build GridBagConstraints in one call. Those without padx and pady use an
	 * internal padding of 0, and the shorter forms use equal or zero insets.
	 */
	public static GridBagConstraints gbc(int x, int y, int gridWidth, int gridHeight, double weightx, double weighty, int anchor, int fill, int insettop, int insetleft, int insetbottom,
			int insetright) {
		return new GridBagConstraints(x, y, gridWidth, gridHeight, weightx, weighty, anchor, fill, new Insets(insettop, insetleft, insetbottom, insetright), 0, 0);
	}

	public static GridBagConstraints gbc(int x, int y, int gridWidth, int gridHeight, double weightx, double weighty, int anchor, int fill, int insettop, int insetleft, int insetbottom,
			int insetright, int padx, int pady) {
		return new GridBagConstraints(x, y, gridWidth, gridHeight, weightx, weighty, anchor, fill, new Insets(insettop, insetleft, insetbottom, insetright), padx, pady);
	}

	public static GridBagConstraints gbc(int x, int y, int gridWidth, int gridHeight, double weightx, double weighty, int anchor, int fill, int insetall) {
		return new GridBagConstraints(x, y, gridWidth, gridHeight, weightx, weighty, anchor, fill, new Insets(insetall, insetall, insetall, insetall), 0, 0);
	}

	public static GridBagConstraints gbc(int x, int y, int gridWidth, int gridHeight, double weightx, double weighty, int anchor, int fill) {
		return new GridBagConstraints(x, y, gridWidth, gridHeight, weightx, weighty, anchor, fill, new Insets(0, 0, 0, 0), 0, 0);
	}

	public static void addToGridPanel(JPanel receiver, Component... components) {
		// FlowLayout is accepted too, despite the wording of the message. Any other layout is
		// rejected before anything is added.
		if (!(receiver.getLayout() instanceof GridLayout || receiver.getLayout() instanceof FlowLayout))
			throw new IllegalArgumentException("Receiver is expected to have a grid layout.");
		Arrays.stream(components).forEach(receiver::add);
	}

	public static JPanel makeBorder(Component innerComponent, String title, boolean useScroll) {
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		// With useScroll the component is wrapped in a scroll pane, so a large child scrolls
		// inside the titled border instead of growing the panel.
		panel.add(useScroll ? new JScrollPane(innerComponent) : innerComponent, BorderLayout.CENTER);
		return panel;
	}

	public static JPanel makeBorder(Component innerComponent, String title, int position, int fill) {
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(innerComponent, gbc(0, 0, 1, 1, 1, 1, position, fill));
		return panel;
	}
	
	public static <T> Stream<T> stream(T[] data) {
		// A null array gives an empty stream. The replacement is an Object array, which is fine
		// for streaming its (zero) elements.
		if (data == null)
			data = (T[]) new Object[0];
		return Arrays.stream(data);
	}
	
	public static IntStream stream(int[] data) {
		if (data == null)
			data = new int[0];
		return IntStream.of(data);
	}
	
	/**
	 * Adds three print entries to the menu, each of which passes a different PrinterType to the
	 * callback. The shortcuts are Ctrl+Alt+P, Ctrl+L and Ctrl+P. The masks are added rather than
	 * OR-ed, which gives the same value because they are distinct bits.
	 */
	public static void addPrintItems(JMenu fileMenu, Consumer<PrinterType> printCallback) {
		final JMenuItem defaultPrintMI = new JMenuItem("Default Printer");
		defaultPrintMI.addActionListener(e -> printCallback.accept(PrinterType.DEFAULT));
		defaultPrintMI.setMnemonic('D');
		defaultPrintMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK + KeyEvent.ALT_DOWN_MASK));
		fileMenu.add(defaultPrintMI);

		final JMenuItem logBookDialogPrintMI = new JMenuItem("Logbook print...");
		logBookDialogPrintMI.addActionListener(e -> printCallback.accept(PrinterType.LOGBOOK));
		logBookDialogPrintMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK));
		logBookDialogPrintMI.setMnemonic('L');
		fileMenu.add(logBookDialogPrintMI);

		final JMenuItem printMI = new JMenuItem("Print...");
		printMI.addActionListener(e -> printCallback.accept(PrinterType.CHOOSABLE));
		printMI.setMnemonic('P');
		printMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK));
		fileMenu.add(printMI);

		// the printer chooser is disabled for these account names
		if (appUserName.contains("PETRA") || appUserName.contains("DESY") || appUserName.contains("LINAC") || appUserName.contains("REGAE"))
			printMI.setEnabled(false);
	}

	public static ButtonGroup addToButtonGroup(AbstractButton... buttons) {
		// Returns an AdvancedButtonGroup built from the given buttons, typed as a plain
		// ButtonGroup.
		return new AdvancedButtonGroup(buttons);
	}
	
	/**
	 * A null entry becomes a separator, so (open, null, exit) gives open, a separator line, then
	 * exit.
	 */
	public static void addToMenu(JMenu menu, JMenuItem... items) {
		for (JMenuItem i : items) {
			if (i == null)
				menu.addSeparator();
			else
				menu.add(i);
		}
	}
	
	/**
	 * Same null-as-separator rule for actions. Each action is turned into a menu item by
	 * JMenu.add.
	 */
	public static void addToMenu(JMenu menu, Action... items) {
		for (Action i : items) {
			if (i == null)
				menu.addSeparator();
			else
				menu.add(i);
		}
	}
	
	/**
	 * Sets the cursor on each given component and, depth-first, on every component below it.
	 */
	public static void recursiveSetCursors(Cursor cursor, Component... comp) {
		for (Component c : comp) {
			c.setCursor(cursor);
			if (c instanceof Container)
				recursiveSetCursors(cursor, ((Container)c).getComponents());
		}
	}
}
