/*
 * Shows failure statistics from an OperationHistoryEngine as three horizontal bar charts (failure
 * duration, failure count, mean time between failure) under a title label naming the selected time
 * range. The constructor builds the charts, then listens to the engine's "failureStatistics" and
 * "expert" properties: new statistics are redrawn through setStatisticsData, and expert mode shows
 * or hides the mean-time chart. setStatisticsData sorts the statistics by system, splits them into
 * one array per chart, rescales times to readable units with adjustTime, and refills each chart's
 * existing dataset through setData.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;
import com.cosylab.util.PrimitiveDoubleList;
import com.cosylab.util.PrimitiveIntList;

import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class StatisticsPanel extends JPanel {

	/**
	 * Picks the per-chart axis setup in createAcop; only COUNT changes anything.
	 */
	private enum Type {
		DURATION, COUNT, MEAN;
	}
	
	private static final long serialVersionUID = 1803714959897105317L;

	private ChartPanel durationChart;
	private ChartPanel countsChart;
	private ChartPanel meanTimeChart;
	/**
	 * The last array given to setStatisticsData, sorted in place by system; returned by getData.
	 */
	private AlarmStatistic[] data;
	private double[] durationData;
	private int[] countsData;
	private double[] meanTimeData;
	private String[] labels;
	private String durationUnits;
	private String meanTimeUnits;
	private String overAllMeanTimeUnits;
	private JLabel titleLabel;
	private final OperationHistoryEngine engine;

	public StatisticsPanel(OperationHistoryEngine engine) {

		this.engine = engine;

		// Must run before the listeners are added, because meanTimeChart::setVisible reads the
		// field when the reference is created and throws if it is still null.
		createContentPanel();

		engine.addPropertyChangeListener("failureStatistics",
				PropertyChangeListenerAdapter.p(this::setStatisticsData));

		engine.addPropertyChangeListener("expert",
				PropertyChangeListenerAdapter.p(meanTimeChart::setVisible));

		// Listeners fire only on later changes, so the current expert flag and statistics are
		// applied here once.
		meanTimeChart.setVisible(engine.isExpert());
		setStatisticsData(engine.getFailureStatistics());

	}
	

	/**
	 * Rescales the array in place and returns the unit chosen from its largest value, so all bars
	 * of one chart share a unit. Values are truncated, not rounded: with a maximum of 9000 s,
	 * 9000/36 = 250 → 2.5 hours; with 600 s, 600/6 = 100 → 10.0 minutes. An empty array gives a
	 * maximum of 0 and stays in "sec".
	 */
	private static String adjustTime(double[] data) {
		
		String units = "sec";
		
		double maxDuration = Arrays.stream(data).max().orElse(0);
		
		if (maxDuration > 7200) { // 2h
			for (int i = 0; i < data.length; i++) {
				data[i] = ((long)(data[i] / 36)) / 100.0;
			}
			units = "hours";
		} else if (maxDuration > 300) { // 5min
			for (int i = 0; i < data.length; i++) {
				data[i] = ((long)(data[i] / 6)) / 10.0;
			}
			units = "minutes";
		}		
		
		return units;
	}

	private void setStatisticsData(AlarmStatistic[] data) {

		this.data = data;

		// Reorders the caller's array itself, not a copy, so bars and labels appear alphabetically
		// by system.
		Arrays.sort(this.data, (AlarmStatistic c1, AlarmStatistic c2) -> c1.system.compareTo(c2.system));

		PrimitiveDoubleList durationList = new PrimitiveDoubleList(data.length);
		PrimitiveDoubleList meanTimeList = new PrimitiveDoubleList(data.length);
		PrimitiveIntList countsList = new PrimitiveIntList(data.length);
		
		List<String> labelsList = new ArrayList<>(data.length);
		List<Color> colorList = new ArrayList<>(data.length);

		AlarmStatistic overAllMeanTime = engine.getMTBF();
		
		// With no overall statistic from the engine, the overall value shows as 0 sec.
		double mtbf = overAllMeanTime == null ? 0 : overAllMeanTime.meanTime;
		
		// Ends up holding the date span of the last statistic; with an empty array it stays null
		// and the engine's selected span is used instead.
		DateSpan span = null;

		for (int i = 0; i < data.length; i++) {
			
			span = data[i].dateSpan;
			durationList.add(data[i].duration);
			countsList.add(data[i].counts);
			meanTimeList.add(data[i].meanTime);
			labelsList.add(data[i].system);
			colorList.add(data[i].color);
		}
		
		span = span == null? engine.getSelectedDateSpan():span;

		durationData = durationList.toArray();
		countsData = countsList.toArray();
		meanTimeData = meanTimeList.toArray();
		labels = labelsList.toArray(new String[labelsList.size()]);
		Color[] colors = colorList.toArray(new Color[colorList.size()]);
		
		durationUnits = adjustTime(durationData);		
		meanTimeUnits = adjustTime(meanTimeData);		

		overAllMeanTimeUnits = "sec";

		// Same thresholds and truncation as adjustTime, applied to the single overall value, which
		// may land in a different unit than the per-system bars.
		if (mtbf > 7200) { // 2h
			mtbf = ((long)(mtbf / 36)) / 100.0;
			overAllMeanTimeUnits = "hours";
		} else if (mtbf > 300) { // 5min
			mtbf = ((long)(mtbf / 6)) / 10.0;
			overAllMeanTimeUnits = "minutes";
		}

		setData(durationChart, durationData, null, labels, colors, durationUnits);
		setData(countsChart, null, countsData, labels, colors, "events");
		setData(meanTimeChart, meanTimeData, null, labels, colors, meanTimeUnits);
		
		// A negative overall mean time is shown as undefined rather than as a number.
		if(mtbf < 0) {
			meanTimeChart.getChart().setTitle("Mean Time Between Failure in ["+meanTimeUnits+"] (overall: undefined)");
		} else {
			meanTimeChart.getChart().setTitle("Mean Time Between Failure in ["+meanTimeUnits+"] (overall: " + mtbf + " " + overAllMeanTimeUnits + ")");
		}
		durationChart.getChart().setTitle("Failure Duration ["+durationUnits+"]");
		countsChart.getChart().setTitle("Failure Count [number of events]");
				
		// Integer division by the milliseconds in a day, with about a second added: a span of
		// 86,399,000 ms gives 86,400,001 / 86,400,000 = 1 day.
		long days = (span.getTimeSpan()+1001) / 86400000;
		
		String title = "Failure statistics for selected time range: " + Utilities.formatSimple(span.getStartingDate()) + " to " + Utilities.formatSimple(span.getFinishingDate()) + " (" + days + (days==1? " day)":" days)");
		titleLabel.setText(title);							
	}

	/**
	 * Exactly one of data and intData is used: a non-null data wins, otherwise intData must be
	 * non-null. labels and colors must be at least as long as the chosen array.
	 */
	private static void setData(ChartPanel chart, double[] data, int[] intData, String[] labels, Color[] colors,
			String units) {
		CategoryPlot plot = (CategoryPlot) chart.getChart().getPlot();

		// A new renderer on every call captures this call's colors, giving each system its own bar
		// color.
		BarRenderer renderer = new BarRenderer() {

			private static final long serialVersionUID = 5385799367676876221L;

			@Override
			public Paint getItemPaint(int row, int column) {				
				// The dataset has a single row keyed by the unit, so the column is the category
				// index, matching the label and color at that position.
				return colors[column];
			}
		};

		renderer.setSeriesToolTipGenerator(0,
				new StandardCategoryToolTipGenerator("{1}: {2}", NumberFormat.getInstance()));
		plot.setRenderer(renderer);

		// This cast holds because createAcop always builds a DefaultCategoryDataset; clearing and
		// refilling it keeps the same plot.
		DefaultCategoryDataset dataset = (DefaultCategoryDataset) plot.getDataset();
		dataset.clear();

		plot.getRangeAxis().setLabel(units);

		if (data == null) {
			for (int i = 0; i < intData.length; i++) {
				dataset.addValue(intData[i], units, labels[i]);
			}
		} else {
			for (int i = 0; i < data.length; i++) {
				dataset.addValue(data[i], units, labels[i]);
			}
		}

	}

	private void createContentPanel() {

		durationChart = createAcop("Failure Duration", Type.DURATION);
		countsChart = createAcop("Failure Count", Type.COUNT);
		meanTimeChart =  createAcop("Mean Time Between Failure [overall: N/A]", Type.MEAN);

		titleLabel = new JLabel("Failure statistics");
		titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize() * 1.5f));

		JPanel chartPanel = new JPanel(new GridBagLayout());
		// Equal weights make the three charts share the height evenly.
		chartPanel.add(durationChart, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3));
		chartPanel.add(countsChart, Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3));
		chartPanel.add(meanTimeChart, Utilities.gbc(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3));

		setLayout(new GridBagLayout());
		add(titleLabel, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 4));
		add(chartPanel, Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0));
	}

	/**
	 * Builds an empty horizontal bar chart with no legend, its value axis at the bottom, and no
	 * gap before the first or after the last category.
	 */
	private static ChartPanel createAcop(String title, Type type) {

		CategoryDataset dataset = new DefaultCategoryDataset();

		NumberAxis valueAxis = new NumberAxis();
		
		CategoryAxis categoryAxis = new CategoryAxis();
		categoryAxis.setLowerMargin(0.0);
		categoryAxis.setUpperMargin(0.0);		
		
		// This renderer is only a placeholder; setData replaces it on every refresh.
		CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, valueAxis, new BarRenderer());
		plot.setBackgroundPaint(new Color(255, 255, 192));
		plot.setRangeAxisLocation(0, AxisLocation.BOTTOM_OR_RIGHT);
		plot.setOrientation(PlotOrientation.HORIZONTAL);

		JFreeChart chart = new JFreeChart(null, null, plot, false);
		chart.setTitle(title);
		ChartPanel panel = new ChartPanel(chart);

		// ChartPanel scales its drawing when the panel falls outside these limits, so opening them
		// fully makes the chart draw at the panel's real size.
		panel.setMaximumDrawHeight(Integer.MAX_VALUE);
		panel.setMaximumDrawWidth(Integer.MAX_VALUE);
		panel.setMinimumDrawHeight(0);
		panel.setMinimumDrawWidth(0);
		
		if(type==Type.COUNT) {
			// Counts are whole numbers, so ticks are kept at whole-number steps.
			valueAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		}

		return panel;
	}

	/**
	 * Returns the sorted array last shown, or null before any statistics were set.
	 */
	AlarmStatistic[] getData() {
		return data;
	}

	/**
	 * The label text is set by setStatisticsData and includes the date range and its day count.
	 */
	String getTitle() {
		return titleLabel.getText();
	}

}
