/*
 * Shows failure statistics per system as three stacked histograms: failure duration, failure
 * count, and mean time between failures. Each "failureStatistics" event from the engine calls
 * setStatisticsData. That method sorts the entries, pulls out the "all" entry, rescales times into
 * seconds, minutes or hours, and redraws every chart through setData. Hover tooltips read the same
 * cached arrays, labels and unit fields, so setStatisticsData replaces them together. Export
 * writes the last received array as text on the engine's executor, and printing disables the
 * window until the print callback reports it has finished.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.application.AutoScalable;
import com.cosylab.util.DateSpan;
import com.cosylab.util.PrimitiveDoubleList;
import com.cosylab.util.PrimitiveIntList;

import de.pellerio.acop.about.ApplicationInfo;
import de.pellerio.acop.chart.Acop;
import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.print.logbook.PrintCallback;
import de.pellerio.acop.print.logbook.PrintUtilities;
import de.pellerio.acop.print.logbook.PrinterType;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Dialog to show alarm statistics.
 */
@AutoScalable
public class AlarmStatisticDialog extends JFrame {

    /**
     * This enumeration holds different types of statistic.
     */
    private static enum Type {
        /**
         * Selects which cached array a chart's tooltip reads; DURATION and MEAN append their time
         * unit, COUNT appends none.
         */
        DURATION,
        COUNT,
        MEAN
    }

    private static final long serialVersionUID = 1803714959897105317L;

    private Acop durationAcop;

    private Acop countsAcop;

    private Acop meanTimeAcop;

    /**
     * Last array handed to setStatisticsData, sorted in place by system and still holding any
     * "all" entry; export writes exactly this.
     */
    private AlarmStatistic[] data;

    /**
     * Per-system durations after adjustTime scaling, without the "all" entry, index-aligned with
     * labels and the bars.
     */
    private double[] durationData;

    private int[] countsData;

    private double[] meanTimeData;

    /**
     * Stays null until the first data arrives; the tooltip listener checks for that before
     * indexing.
     */
    private String[] labels;

    private String durationUnits;

    private String meanTimeUnits;

    /**
     * Unit of the overall mean time shown in the mean-time caption; it is chosen separately from
     * the per-system mean units.
     */
    private String overAllMeanTimeUnits;

    private JLabel titleLabel;

    private final OperationHistoryEngine engine;

    private PrintUtilities printUtilities;

    private JFileChooser fileChooser;

    /**
     * Constructs the dialog with the specified parent component.
     * 
     * @param parent
     *            parent component
     * @param engine
     *            OH engine
     */
    public AlarmStatisticDialog(Frame parent, OperationHistoryEngine engine) {
	super("Failure statistics");
	setIconImage(Utilities.getImage("operationhistoryviewer.png"));
	setContentPane(createContentPanel());
	setJMenuBar(createMenuBar());
	setSize(800, 800);
	setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	setLocationRelativeTo(parent);
	this.engine = engine;
	// The glass pane paints translucent red "LOADING DATA..." only in LOADING_DATA, although the
	// listeners below show it for any state other than NORMAL.
	setGlassPane(new JComponent() {
	    private static final long serialVersionUID = 1L;

	    @Override
	    protected void paintComponent(Graphics g) {
		if (engine.getStateMachine().getState().getMachineState() == State.ApplicationState.LOADING_DATA) {
		    Graphics2D stringGraphics = (Graphics2D) g;
		    stringGraphics.setRenderingHints(Utilities.getRenderingHints());
		    stringGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		    int height = getHeight() / 2;
		    stringGraphics.setColor(Color.RED);
		    // The font grows with the pane width, e.g. width 800 gives (640 - 25) / 8.3 + 3 =
		    // 77.1, truncated to 77.
		    int fontSize = (int) (((getWidth() * 0.8) - 25) / 8.3 + 3);
		    g.setFont(g.getFont().deriveFont(Font.BOLD | Font.ITALIC, fontSize));
		    int width = g.getFontMetrics().stringWidth("LOADING DATA...");
		    stringGraphics.drawString("LOADING DATA...", ((getWidth() - width) / 2), height);
		}
	    }
	});

	// Every new statistics event goes through setStatisticsData, which also shows and raises this
	// window.
	engine.addPropertyChangeListener("failureStatistics",
		PropertyChangeListenerAdapter.p(this::setStatisticsData));

	// State changes may arrive on any thread, so visibility is toggled on the Swing event thread.
	engine.getStateMachine().addStateMachineListener(
		e -> SwingUtilities.invokeLater(() -> getGlassPane()
			.setVisible(e.getState().getMachineState() != State.ApplicationState.NORMAL)));

	// Sets the starting visibility, because the listener only reacts to later state changes.
	getGlassPane().setVisible(engine.getStateMachine().getState().getMachineState() != State.ApplicationState.NORMAL);
    }

    private JMenuBar createMenuBar() {
	JMenuBar menuBar = new JMenuBar();

	JMenu fileMenu = new JMenu("File");
	Utilities.addPrintItems(fileMenu, this::print);
	fileMenu.addSeparator();
	JMenuItem exportMI = new JMenuItem("Export");
	exportMI.addActionListener(e -> export());
	fileMenu.add(exportMI);
	fileMenu.addSeparator();
	JMenuItem closeMI = new JMenuItem("Close");
	closeMI.addActionListener(e -> dispose());
	fileMenu.add(closeMI);

	menuBar.add(fileMenu);
	return menuBar;
    }

    private void export() {

	// The chooser is created once and reused, so it keeps its directory between exports.
	if (fileChooser == null) {
	    fileChooser = new JFileChooser();
	    fileChooser.setFileFilter(
		    new SimpleFileFilter("*.txt", file -> file.isDirectory() || file.getName().toLowerCase().endsWith(".txt")));
	}

	if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
	    File file = fileChooser.getSelectedFile();

	    // Adds ".txt" when missing, case-insensitively: "report" becomes "report.txt", while
	    // "a.TXT" is kept.
	    if (!file.getName().toLowerCase().endsWith(".txt")) {
		file = new File(file.getAbsolutePath() + ".txt");
	    }

	    final File destFile = file;
	    // Captures the current array, so a later setStatisticsData that assigns a new array does
	    // not change what this background task writes.
	    final AlarmStatistic[] stats = data;

	    engine.getExecutorService().execute(() -> {

		// Writes four comma-separated rows in the sorted order, including the "all" entry. Values
		// come straight from the AlarmStatistic objects, not from the rescaled chart arrays. The
		// writer is closed automatically, and an IOException such as an unwritable path goes to
		// the engine.
		try (PrintWriter pw = new PrintWriter(destFile)) {

		    pw.print("DATA DESCRIPTION");

		    for (AlarmStatistic ad : stats) {
			pw.print(", ");
			pw.print(ad.system);
		    }

		    pw.println();
		    pw.print("FAILURE DURATION [s]");

		    for (AlarmStatistic ad : stats) {
			pw.print(", ");
			pw.print(ad.duration);
		    }

		    pw.println();
		    pw.print("FAILURE COUNT");

		    for (AlarmStatistic ad : stats) {
			pw.print(", ");
			pw.print(ad.counts);
		    }

		    pw.println();
		    pw.print("MEAN TIME BETWEEN FAILURES");

		    for (AlarmStatistic ad : stats) {
			pw.print(", ");
			pw.print(ad.meanTime);
		    }
		} catch (IOException e) {
		    engine.reportException(e);
		}
	    });
	}
    }

    /**
     * The window stays disabled until the PrintCallback's finished re-enables it.
     */
    private void print(PrinterType printer) {
	setEnabled(false);
	getPrintUtilities().print(printer, engine.getSelectedContext(), false);
    }

    private PrintUtilities getPrintUtilities() {

	// Built on first print and reused; it prints the content pane.
	if (printUtilities == null) {
	    printUtilities = new PrintUtilities(getContentPane(), new PrintCallback() {
		@Override
		public void reportException(Throwable e, String message) {
		    JOptionPane.showMessageDialog(AlarmStatisticDialog.this, message, "Printing Error", JOptionPane.ERROR_MESSAGE);
		}

		@Override
		public void log(String message, int level) {

		}

		@Override
		public ApplicationInfo getApplicationInfo(String... data) {
		    // Starts from argsToParameters on the given args and the system properties, then
		    // copies every system property over matching keys, then forces app.name.
		    Map<String, String> params = new HashMap<>(
			    de.pellerio.acop.launcher.Utilities.argsToParameters(data, System.getProperties()));
		    System.getProperties().forEach((k, v) -> {
			@SuppressWarnings("unused")
			String s = params.put((String) k, (String) v);
		    });
		    params.put("app.name", "Watchdog");
		    return new ApplicationInfo(params, new String[] { "de/pellerio/tine/apps/apps.version" });
		}

		@Override
		public void finished() {
		    setEnabled(true);
		}
	    }, true);
	}

	return printUtilities;
    }

    /**
     * Converts data to seconds, minutes or hours depending on the source data.
     * 
     * @param data
     *            array of double representing time
     * @return data units
     */
    private static String adjustTime(double[] data) {

	// Scales the array in place and returns the unit label. An empty array keeps seconds.
	String units = "sec";
	// One unit is chosen for the whole array from its maximum; an empty array gives 0 and stays in
	// seconds.
	double maxDuration = Arrays.stream(data).max().orElse(0);

	// Above 7200 s, values become hours truncated to two decimals: 9000 / 36 = 250, then 2.5. With
	// that maximum, a 30 s entry gives 0.83, which truncates to 0.0.
	if (maxDuration > 7200.0) {
	    for (int i = 0; i < data.length; i++) {

		// convert to hours
		data[i] = (((long) (data[i] / 36.0)) / 100.0);
	    }

	    units = "hours";
	} else if (maxDuration > 300.0) {
	    // Between 300 and 7200 s, values become minutes with one decimal: 450 / 6 = 75, then 7.5.
	    for (int i = 0; i < data.length; i++) {

		// convert to minutes
		data[i] = (((long) (data[i] / 6.0)) / 10.0);
	    }

	    units = "minutes";
	}

	return units;
    }

    /**
     * Disables the failure statistics of the engine when this dialog is disposed.
     * 
     * @see javax.swing.JFrame#dispose()
     */
    @Override
    public void dispose() {
	super.dispose();
	// Runs on both the Close item and the window's close button, since DISPOSE_ON_CLOSE also
	// routes through dispose.
	engine.setFailureStatisticsEnabled(false);
    }

    /**
     * Sets statistics data to this dialog.
     * 
     * @param data
     *            statistics data
     */
    public void setStatisticsData(AlarmStatistic[] data) {
	// Each data delivery shows and raises the window, even after it was closed.
	setVisible(true);
	toFront();
	this.data = data;

	// Sorts the caller's array itself by system name, case-sensitively; the bars, labels and
	// export all follow this order.
	Arrays.sort(this.data, (c1, c2) -> (c1.system.compareTo(c2.system)));

	durationAcop.clearScreen();
	countsAcop.clearScreen();
	meanTimeAcop.clearScreen();

	PrimitiveDoubleList durationList = new PrimitiveDoubleList(data.length);
	PrimitiveDoubleList meanTimeList = new PrimitiveDoubleList(data.length);
	PrimitiveIntList countsList = new PrimitiveIntList(data.length);
	List<String> labelsList = new ArrayList<>(data.length);
	List<Color> colorList = new ArrayList<>(data.length);
	double overAllMeanTime = 0;

	DateSpan span = null;

	for (int i = 0; i < data.length; i++) {
	    // The title uses the dateSpan of the last entry after sorting.
	    span = data[i].dateSpan;

	    // An entry named "all" in any case is kept out of the charts, and only its meanTime is
	    // used, for the caption; if there are several, the last one wins.
	    if (data[i].system.equalsIgnoreCase("all")) {
		overAllMeanTime = data[i].meanTime;
	    } else {
		durationList.add(data[i].duration);
		countsList.add(data[i].counts);
		meanTimeList.add(data[i].meanTime);
		labelsList.add(data[i].system);
		colorList.add(data[i].color);
	    }
	}

	durationData = durationList.toArray();
	countsData = countsList.toArray();
	meanTimeData = meanTimeList.toArray();
	labels = labelsList.toArray(new String[labelsList.size()]);
	final Color[] colors = colorList.toArray(new Color[colorList.size()]);
	// adjustTime rescales these arrays in place, so the bars and tooltips both show the converted
	// values.
	durationUnits = adjustTime(durationData);
	meanTimeUnits = adjustTime(meanTimeData);
	overAllMeanTimeUnits = "sec";

	// Uses the same thresholds as adjustTime on the single overall value, e.g. 3600 s becomes 3600
	// / 6 = 600, then 60.0 minutes.
	if (overAllMeanTime > 7200.0) {
	    overAllMeanTime = (((long) (overAllMeanTime / 36.0)) / 100.0);
	    overAllMeanTimeUnits = "hours";
	} else if (overAllMeanTime > 300.0) {
	    overAllMeanTime = (((long) (overAllMeanTime / 6.0)) / 10.0);
	    overAllMeanTimeUnits = "minutes";
	}

	setData(durationAcop, durationData, null, labels, colors, durationUnits);
	// Counts are passed as the int array, so setData takes its integer branch, with the fixed unit
	// "events".
	setData(countsAcop, null, countsData, labels, colors, "events");
	setData(meanTimeAcop, meanTimeData, null, labels, colors, meanTimeUnits);

	meanTimeAcop.setCaption("Mean Time Between Failure in [" + meanTimeUnits + "] (overall: " + overAllMeanTime + " "
		+ overAllMeanTimeUnits + ")");
	durationAcop.setCaption("Failure Duration [" + durationUnits + "]");
	countsAcop.setCaption("Failure Count [number of events]");

	String title = "Failure statistics for " + Utilities.formatSimple(span.getStartingDate()) + " - "
		+ Utilities.formatSimple(span.getFinishingDate());

	setTitle(title);
	titleLabel.setText(title);

	toFront();
    }

    private void setData(Acop acop, double[] data, int[] intData, String[] labels, Color[] colors, String units) {
	acop.SetZoom(true, true, true, true, acop.getXMax(), acop.getXMin(), acop.getYMax(), acop.getYMin());
	acop.setForeground(new Color(255, 100, 100));
	// With X running from -0.5 to the bar count, bars at indices 0..n-1 sit centred with half a
	// bin of margin at each end.
	acop.setXMin(-0.5);
	acop.setYAxisLabel(units);
	int dataHandle = -1;
	// Exactly one of data and intData is expected to be non-null; its length sets the bin count.
	final int dataCount = data == null ? intData.length : data.length;
	int width = calculateBinWidth(dataCount, acop);
	acop.setDrawWidth(width);
	acop.setXTicks(dataCount + 5);
	acop.setXMax(dataCount);

	double max = 0;

	if (data == null) {
	    dataHandle = acop.draw(intData, null, null, labels, 0, 0);
	    max = Arrays.stream(intData).max().orElse(0);
	} else {
	    dataHandle = acop.draw(data, null, null, labels, 0, 0);
	    max = Arrays.stream(data).max().orElse(0);
	}

	acop.autoScale(false, false, true, true);
	// Y runs from zero to 5% above the tallest bar, e.g. a maximum of 40 gives 42; with no bars
	// both limits are 0.
	acop.setYMin(0);
	acop.setYMax(max * 1.05);

	if (dataHandle > -1) {
	    // Walks the bars, giving each its system colour through tagging; colors was built in the
	    // same loop as labels, so it has an entry per bar.
	    for (int i = 0; i < dataCount; i++) {
		acop.setTagColor(colors[i]);
		if (acop.isTagged(i, -1, dataHandle)) {
		    break;
		}
		acop.isTagged(i, 1, dataHandle);
	    }
	}
    }

    private int calculateBinWidth(int numberOfBins, Acop acop) {
	int width = 0;
	// Usable width is 80% of the chart minus both frame borders and the left and right offsets.
	// For a 700-pixel chart with frame width 1 and offsets 28 and 10: 560 - 40 = 520, so 10 bins
	// give 52, minus the 1-pixel gap gives 51.
	int space = (int) (0.8 * acop.getWidth());
	space -= 2 * acop.getFrameWidth() + acop.getFrameLeftOffset() + acop.getFrameRightOffset();

	// With no bins, or no room before the chart is laid out, the width falls back to 1 and the
	// division is skipped.
	if (numberOfBins == 0 || space <= 0) {
	    width = 1;
	} else {
	    width = space / numberOfBins;
	    if (width > 1) {
		width -= 1; // Distance between Bars
	    } else {
		width = 1;
	    }
	}

	return width;
    }

    private JPanel createContentPanel() {
	durationAcop = createAcop("Failure Duration", Type.DURATION);
	countsAcop = createAcop("Failure Count", Type.COUNT);
	// Placeholder caption until the first data replaces it with the real overall value.
	meanTimeAcop = createAcop("Mean Time Between Failure [overall: N/A]", Type.MEAN);

	titleLabel = new JLabel("Failure statistics");
	titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize() * 1.5f));

	JPanel chartPanel = new JPanel(new GridLayout(3, 1));
	Utilities.addToGridPanel(chartPanel, new Component[] { durationAcop, countsAcop, meanTimeAcop });

	JPanel contentPanel = new JPanel(new GridBagLayout());
	// The title row takes no vertical weight, so the three-row chart grid fills all the remaining
	// height.
	contentPanel.add(titleLabel, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 4));
	contentPanel.add(chartPanel, Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0));

	return contentPanel;
    }

    private Acop createAcop(String title, Type type) {
	Acop acop = new Acop();
	acop.setCaption(title);
	acop.setDisplayMode(AcopDisplayMode.SimpleHistogram.ordinal());
	acop.setXBestScale(false);
	acop.setYBestScale(true);
	acop.setXGrid(false);
	acop.setYGrid(true);
	// Large bottom and left offsets leave room for the -30 degree rotated system labels and the Y
	// tick labels.
	acop.setFrameBottomOffset(50);
	acop.setFrameRightOffset(10);
	acop.setFrameLeftOffset(28);
	acop.setBackground(new Color(255, 255, 192));
	acop.setGridColor(Color.GRAY.brighter());
	acop.setFrameForeColor(Color.BLACK);
	acop.setYTickLabelColor(Color.BLACK);
	acop.setXTickLabelColor(Color.BLACK);
	acop.setCursorMarkerColor(Color.RED);
	acop.setScreenDepth(5);
	acop.setTagging(true);
	acop.setXlabelRotation(-30);
	acop.setXTicks(25);

	// The listener reads the dialog's fields when the mouse moves, so tooltips follow the latest
	// data; the count and time arrays have the same length as labels.
	acop.addAcopListener(new AcopAdapter() {
	    @Override
	    public void acopMouseMove(AcopEvent move) {
		int index = move.getHistoIndex();

		if (index >= 0 && labels != null && labels.length > index) {
		    StringBuilder tooltip = new StringBuilder(35).append(labels[index]).append(':').append(' ');

		    if (type == Type.COUNT) {
			tooltip.append(countsData[index]);
		    } else if (type == Type.DURATION) {
			tooltip.append(durationData[index]).append(' ').append(durationUnits);
		    } else if (type == Type.MEAN) {
			tooltip.append(meanTimeData[index]).append(' ').append(meanTimeUnits);
		    }

		    acop.setToolTipText(tooltip.toString());
		}
	    }
	});

	return acop;
    }
}
