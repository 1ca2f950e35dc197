package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.LegendItemBlockContainer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.DefaultKeyedValue;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.text.TextBlock;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.Rotation;

/**
 * This panel contains the pie chart as well as labels for live values and a popup menu for corrections.
 * 
 */
public class PieChartPanel extends JPanel {
	/** For serialisation */
	private static final long serialVersionUID = 1L;
	
	/** Label identifier: availability percent */
	private static final String AVAILABILITY = "Availability: ";
	
	/** Label identifier: selected time range */
	private static final String SELECTED_TIME_RANGE = "Selected time range: ";
	
	/**
	 * Unit which is used to display time values in the pie chart slices
	 */
	public enum Units {
		/**
		 * Time values are by default converted to legible units. Eg small times are converted to
		 * seconds, larger for minutes, hours.
		 */
		DEFAULT,
		/** All times are presented in hours only. */
		HOURS,
		/** All times are presented in minutes only. */
		MINUTES,
		/** All times are presented as seconds only. */
		SECONDS,
		/** All times are presented as percent. */
		PERCENTAGE
	}

	private boolean hideSlicesWithZeroTime = true;

	private JPopupMenu popup;
	/** The main chart object */
	private JFreeChart chart;
	/** The one and only plot for the chart */
	private PiePlot piePlot;
	/** The dataset as used to setup the plot */
	private ChartDataset dataset;
	/** Data which contains all of the information needed for the chart */
	private Map<OperationProfile, Number> chartData;
	/** Color supplier for pie slices */
	private ChartDrawingSupplier chartDrawingSupplier;
	/** Name assigned to the window */
	private String title;
	/** Units to display time values */
	private Units units = Units.DEFAULT;
	/** Cached total time in last dataset update */
	private double totalTime = 0.0;
	/** Current live value */
	private OperationProfile liveValue;
	/** Label which keeps the sum of slices time */
	private JLabel sumLabel;
	/** Label which indicated the current live value */
	private JLabel liveValueLabel;
	/** Label which contains the total availability time */
	private JLabel totalAvailabilityLabel;
	/** Label which contains the time range for the selection */
	private JLabel selectedTimeWindowLabel;
	/** Storing reference of the operation history engine */
	private final OperationHistoryEngine engine;
	/** Date format used to format the selected time range */
	private final SimpleDateFormat format = new SimpleDateFormat("dd. MMM HH:mm");
	/** Maximal supported line width when creating the label for the table */
	private static final int MAX_WIDTH = 120;
	/** Keep reference to the corrections dialog */
	private CorrectionDialog correctionDialog;

	/**
	 * Internal class to manage the label generation for individual slices
	 */
	private class ChartLabelGenerator extends StandardPieSectionLabelGenerator {
		/** For serialisation */
		private static final long serialVersionUID = 1L;

		@Override
		public String generateSectionLabel(PieDataset pieDataset, Comparable key) {
			if (units == Units.DEFAULT) {				
				return key + ": " + OperationHistoryUtilities.convertSecondsToString(pieDataset.getValue(key));
			} else if (units == Units.HOURS) {
				return key + ": " + OperationHistoryUtilities.convertSecondsToHours(pieDataset.getValue(key));
			} else if (units == Units.MINUTES) {
				return key + ": " + OperationHistoryUtilities.convertSecondsToMinutes(pieDataset.getValue(key));
			} else if (units == Units.SECONDS) {
				return key + ": " + OperationHistoryUtilities.convertSecondsToSeconds(pieDataset.getValue(key));
			} else {				
				// This is a percent of totalTime as cached by the last updateDataset, so slices
				// hidden there do not count toward the 100 %.
				return key + ": " + OperationHistoryUtilities.formatNumber(100 * pieDataset.getValue(key).doubleValue() / totalTime) + " %";
			}
		}
	}

	/**
	 * Internal class to manage the data to be shown within the pie plot
	 */
	private class ChartDataset extends AbstractDataset implements PieDataset {
		/** For serialisation */
		private static final long serialVersionUID = 1L;
		/** The list of items to be shown */
		private List<DefaultKeyedValue> list = new ArrayList<>();

        /**
		 * Accepts a Map with items to be shown and its values. All existing slices in the plot will
		 * be deleted and recreated according to the given values.
		 * 
		 * @param newValues
		 *            The items to be shown within the pie plot
		 * @param hideZeroSlices
		 *            Information about whether non-active slices should get remove, looks a lot cleaner
		 *            but is very inconsistent with the slice colors which might change
		 */
		public void updateDataset(Map<OperationProfile, Number> newValues, boolean hideZeroSlices) {
        	// These are reset before the null check, so a null map clears the chart and the next
        	// data starts again at the first palette color.
        	totalTime = 0.0;
        	double availableFullTime = 0.0;
        	double availableTime = 0.0;
        	list.clear();
        	chartDrawingSupplier.resetPaintIndex();
        	if (newValues == null) {
        		fireDatasetChanged();
        		return;
        	}

        	// Sorting the profiles gives the same order on every update, so uncolored slices draw
        	// the same palette colors each time. OperationProfile must be Comparable, or
        	// Arrays.sort throws.
        	OperationProfile[] profiles = newValues.keySet().toArray(new OperationProfile[newValues.size()]);
        	Arrays.sort(profiles);

        	for (OperationProfile op : profiles) {
        		Number value = newValues.get(op);
        		// Profiles marked must-display are always kept. When hiding, negative values are
        		// dropped along with zeros.
        		if (!op.isMustDisplay() && hideZeroSlices && value.doubleValue() <= 0.0) {
        			continue;
        		}

        		totalTime += value.doubleValue();

        		// availableFullTime counts every slice that is not excluded from statistics, and
        		// availableTime leaves out those that subtract from availability. For example, 10
        		// h of operation plus 2 h of subtracted downtime gives 10 / 12.
        		if (!op.isExcludeFromStatistics()) { // depending of current state this is an important information
        			availableFullTime += value.doubleValue();
        			if (!op.isSubtractFromAvailability()) {
        				availableTime += value.doubleValue();
        			}
        		}

        		boolean added = false;
        		// The key must be unique: lookups return the first equal key, and the section
        		// paint is stored per key. Two profiles whose names give the same key would share
        		// one entry.
        		String key = makeKey(op.getName()); // must be unique

        		// Insertion sort, ascending by value. Because the test is a strict '>', equal
        		// values keep the profile sort order.
        		for (int i = 0; i < list.size(); i++) {
        			if (list.get(i).getValue().doubleValue() > value.doubleValue()) {
        				list.add(i, new DefaultKeyedValue(key, value));
        				added = true;
        				break;
        			}
        		}
        		if (!added) {
        			list.add(new DefaultKeyedValue(key, newValues.get(op)));
        		}

        		// Only profiles without their own color advance the palette index.
        		if (op.getColor() != null) { // pre-defined color scheme
        			piePlot.setSectionPaint(key, op.getColor());
        		} else {
        			piePlot.setSectionPaint(key, chartDrawingSupplier.getNextPaint());
        		}
        	}

            sumLabel.setText(SUM_OF_SLICES + OperationHistoryUtilities.convertSecondsToFullString(totalTime));
            // Equal sums show exactly 100 %. This also covers both sums being 0 (no slice counted
            // for statistics), which would otherwise divide 0 by 0.
            if (Double.compare(availableTime, availableFullTime) == 0) {
            	totalAvailabilityLabel.setText(AVAILABILITY + 100 + " %");
            } else {
            	// Truncates rather than rounds to two decimals, e.g. 10 of 12 available hours
            	// gives 0.8333 * 10000 = 8333.3, cast to 8333, shown as 83.33.
            	double time = (int) (availableTime / availableFullTime * 10000.0) / 100.0; // show two digits only
                totalAvailabilityLabel.setText(AVAILABILITY + time + " %");
            }
        	fireDatasetChanged();
        }

		@Override
		public int getIndex(Comparable key) {	
			// As the PieDataset lookup requires, a null key throws and an unknown key gives -1.
			if (key == null) {
				throw new IllegalArgumentException("Null argument");
			}

			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getKey().equals(key)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public Comparable getKey(int index) {
			return list.get(index).getKey();
		}

		@Override
		public List<String> getKeys() {
			String[] array = new String[list.size()];
			for (int i = 0; i < array.length; i++) {
				// The cast holds because every key is built by makeKey as a String.
				array[i] = (String) list.get(i).getKey();	
			}
			return Arrays.asList(array);
		}

		@Override
		public Number getValue(Comparable key) {
			if (key == null) {
				throw new IllegalArgumentException("Null argument");
			}

			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getKey().equals(key)) {
					return list.get(i).getValue();
				}
			}
			return null;
		}

		@Override
		public int getItemCount() {
			return list.size();
		}

		@Override
		public Number getValue(int index) {
			// An index past the end yields 0 instead of throwing. A negative index still throws
			// from the list.
			if (index >= list.size()) {
				return 0;
			} else {				
				return list.get(index).getValue();
			}
		}
    }

	/** 
	 * Own implementation of the drawing supplier. Takes care of giving every slice a different color
	 */
    private static class ChartDrawingSupplier extends DefaultDrawingSupplier {
		/** For serialisation */
		private static final long serialVersionUID = 1L;
		/** Continuously increasing index used to get a new color from the pre-defined array */
		private int paintIndex;

		@Override
		public Paint getNextPaint() {
			// Wraps around, so with more uncolored slices than palette entries the colors repeat.
			return DEFAULT_PAINT_SEQUENCE[paintIndex++ % DEFAULT_PAINT_SEQUENCE.length];
		}

		/**
		 * Reset of the paint index. Required whenever the dataset is updated otherwise 
		 * the pie slice to color assignment may become random
		 */
		public void resetPaintIndex() {
			paintIndex = 0;
		}
    }

    /**
     * Creates key for the label. Will split the label in two lines if needed.
     * 
     * @param name Content which must be added to the label
     * @return The full name or name with a break in between
     */
	private String makeKey(String name) {
		// Inserts a single line break before the first word that pushes the width past MAX_WIDTH.
		// For example, if "A B" fits and "A B C" does not, the result is "A B\nC". A name without
		// spaces is returned unbroken, however wide it is.
		FontMetrics fm = getFontMetrics(getFont());
		int width = fm.stringWidth(name);
		if (width > MAX_WIDTH) {
			String[] parts = name.split(" ");
			String s = parts[0];
			for (int i = 1; i < parts.length; i++) {
				s += " " + parts[i];
				if (fm.stringWidth(s) > MAX_WIDTH) {
					String newName = parts[0];
					for (int j = 1; j < i; j++) {
						newName += " " + parts[j];
					}
					newName += "\n" + parts[i];
					for (int j = i + 1; j < parts.length; j++) {
						newName += " " + parts[j];
					}
					return newName;
				}
			}
		}
		return name;
	}

	/**
	 * Create new panel for pie chart display
	 * 
	 * @param engine
	 *            The engine
	 */
	public PieChartPanel(OperationHistoryEngine engine) {
		this.engine = engine;

		setLayout(new GridBagLayout());

        dataset = new ChartDataset();
        chartDrawingSupplier = new ChartDrawingSupplier();

        piePlot = new PiePlot(dataset) {
			private static final long serialVersionUID = 1L;

			@Override
			public LegendItemCollection getLegendItems() {
				// Reorders the legend to follow the iteration order of chartData. The dataset
				// itself is sorted by value. Each description is cut at the last ": ", which
				// relies on ChartLabelGenerator producing "key: value". Legend items whose key is
				// not found are dropped.
				LegendItemCollection lic = super.getLegendItems();
				if (lic.getItemCount() > 1) {
					List<String> labels = new ArrayList<String>();
					Iterator<?> iter = lic.iterator();
					while (iter.hasNext()) {
						LegendItem element = (LegendItem) iter.next();
						String label = element.getDescription();
						labels.add(label.substring(0, label.lastIndexOf(": ")));
					}

					// order the legend items like the chart data
					LegendItemCollection sorted = new LegendItemCollection();
					iter = chartData.keySet().iterator();
					while (iter.hasNext()) {
						// makeKey is called again here because keys depend on the current font
						// metrics, so they must be rebuilt the same way to match.
						String element = makeKey(((OperationProfile) iter.next()).getName());
						int index = labels.indexOf(element);
						if (index >= 0) {
							sorted.add(lic.get( index));
						}
					}
					lic = sorted;
				}
				return lic;
			}
        };

        // some configurations for the plot
        piePlot.setDirection(Rotation.ANTICLOCKWISE);
        piePlot.setInsets(new RectangleInsets(0, 0, 0, 0));
        piePlot.setNoDataMessage("No chart data available");
        // Slices get no labels at all. Values appear only through the legend label generator.
        piePlot.setLabelGenerator(null); // Even no default label when hovering over with mouse should appear
        piePlot.setLegendLabelGenerator(new ChartLabelGenerator());
        piePlot.setDrawingSupplier(chartDrawingSupplier);
        piePlot.setCircular(true);
        piePlot.setBackgroundPaint(getBackground());
        piePlot.setOutlineStroke(null); // Do not use the black circle around the plot
        piePlot.setInteriorGap(0.03);
        // and built the chart
        chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, piePlot, false);
        // setup the legend
        LegendTitle legend = new LegendTitle(piePlot) {
			private static final long serialVersionUID = 1L;

			@Override
			protected Block createLegendItemBlock(LegendItem item) {
    			Block b = super.createLegendItemBlock(item);

    			// Depends on the block layout built by the superclass: a container whose first
    			// block holds the label at index 1.
    			LegendItemBlockContainer lbc = (LegendItemBlockContainer) ((BlockContainer) b).getBlocks().get(0);
    			LabelBlock lb = (LabelBlock) lbc.getBlocks().get(1);
    			try {					
    				// Left alignment keeps the two-line keys from makeKey readable. If the
    				// reflection fails, the trace is printed and the block keeps its default
    				// alignment.
    				Field field = LabelBlock.class.getDeclaredField("label"); // there is no getter... retrieve the label using its private field
    				field.setAccessible(true);
    				TextBlock tb = (TextBlock) field.get(lb);
    				tb.setLineAlignment(HorizontalAlignment.LEFT); // align the lines of the label to the left
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			return b;
    		}
        };
        legend.setPosition(RectangleEdge.RIGHT);
        legend.setHorizontalAlignment(HorizontalAlignment.LEFT);
        legend.setLegendItemGraphicPadding(new RectangleInsets(5, 5, 5, 5));
        legend.setBackgroundPaint(this.getBackground());
        legend.setBorder(0, 0, 0, 0);
		legend.setMargin(0.0, 0.0, 0.0, 0.0);
        chart.addLegend(legend);
        // The ChartPanel component is used to display the chart
        final ChartPanel chartPanel = new ChartPanel(chart);
        // Do not allow the ChartPanel to build its default menu
        chartPanel.setPopupMenu(null);
        // add own mouse listener to show the menu, e.g. to correct the times
        chartPanel.addMouseListener(MouseClickAdapter.popup(e -> {
			// when not running expert mode, right click does absolutely nothing
        	if (engine.isExpert()) {
        		// The popup is built once, on the first right-click in expert mode, and reused
        		// afterwards.
        		if (popup == null) {
            		popup = new JPopupMenu();
            		JMenuItem correctionHandlerMI = new JMenuItem("Corrections");
            		correctionHandlerMI.addActionListener(ae -> getCorrectionDialog().openDialog());
            		popup.add(correctionHandlerMI);
            	}
            	popup.show(chartPanel, e.getX(), e.getY());
        	}
		}));
        // preparation of the default labels to be showed under the pie chart
        sumLabel = new JLabel();
        sumLabel.setText(SUM_OF_SLICES + "N/A");
        // and add the pie chart plot into a panel
        add(chartPanel, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 5, 0, 5));
        // add again more labels to show additional information
        liveValueLabel = new JLabel("Current State: N/A");
        liveValueLabel.setFont(liveValueLabel.getFont().deriveFont(liveValueLabel.getFont().getSize() * 1.5f));
        add(liveValueLabel, Utilities.gbc(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1, 5, 1, 5));
        totalAvailabilityLabel = new JLabel(AVAILABILITY + "N/A");
        totalAvailabilityLabel.setFont(totalAvailabilityLabel.getFont().deriveFont(totalAvailabilityLabel.getFont().getSize() * 1.5f));
        add(totalAvailabilityLabel, Utilities.gbc(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 1, 5, 1, 5));
        selectedTimeWindowLabel = new JLabel(SELECTED_TIME_RANGE + "N/A");
        add(selectedTimeWindowLabel, Utilities.gbc(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 5, 5, 2, 5));
        add(sumLabel, Utilities.gbc(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 5, 2, 5));
        // A null span leaves the label at "N/A".
        updateTimeWindow(engine.getSelectedDateSpan());
	}

	private void updateTimeWindow(DateSpan span) {
        if (span == null) {
        	return;
        }
        selectedTimeWindowLabel.setText(SELECTED_TIME_RANGE  + format.format(span.getStartingDate()) 
				+ " - " + format.format(span.getFinishingDate()));
	}

	/**
	 * Setting the data for the pie chart. The data will be shown according to the definition in the Map.
	 * 
	 * @param newValues
	 *            The new data
	 */
	public void setChartData(Map<OperationProfile, Number> newValues) {
		Map<OperationProfile, Number> oldValues = this.chartData;
		// chartData is assigned before the dataset fires its change, so getLegendItems already
		// orders the legend by the new map.
		this.chartData = newValues;
		dataset.updateDataset(newValues, hideSlicesWithZeroTime);
		firePropertyChange(CHART_DATA, oldValues, newValues);
	}
    
	/**
	 * @return The current data as used for the pie chart
	 */
    public Map<OperationProfile, Number> getChartData() {
		return chartData;
	}

	/**
	 * Set a title for this panel. The title will appear above the pie chart plot
	 * 
	 * @param title
	 *            The title to be shown, may also be null
	 */
	public void setChartTitle(String title) {
		if ((this.title != null) && this.title.equals(title)) {
			return;
		}
		String oldTitle = getChartTitle();
		this.title = title;
		chart.setTitle(title);
		firePropertyChange(CHART_TITLE, oldTitle, getChartTitle());
	}

	/**
	 * @return The current title for the panel
	 */
	public String getChartTitle() {
		return title;
	}

	/**
	 * Sets a predefined unit type for showing time in the pie slices
	 * 
	 * @param units
	 *            Id of pre-defined unit
	 */
	public void setUnits(Units units) {
		if (this.units == units) {
			return;
		}
		Units oldValue = this.units;
		this.units = units;
		firePropertyChange("units", oldValue, this.units);
		// A repaint is enough: the legend label generator reads units at draw time, so the dataset
		// is not rebuilt.
		repaint();
	}

	/**
	 * @return Current configured unit for pie slice labels
	 */
	public Units getUnits() {
		return units;
	}

    /**
     * Update the display with the given value. It will be directly pushed to the label under the pie chart.
     * 
     * @param value The new live value
     */
	void setLiveValue(OperationProfile value) {
		if (liveValue == value) {
			return;
		}

		liveValue = value;
		if (value != null) {
			liveValueLabel.setText("Current State: " + value.getName());
		} else {
			liveValueLabel.setText("Current State: N/A");
		}
		// With no live value the label is hidden, not left showing "N/A".
		liveValueLabel.setVisible(liveValue != null);
	}
	
	/**
	 * Returns the dialog instance to manage correction data
	 * 
	 * @return The dialog
	 */
	private CorrectionDialog getCorrectionDialog() {
		if (correctionDialog == null) {
			correctionDialog = new CorrectionDialog(engine.getApplication(), engine);
			correctionDialog.addWindowListener(WindowCloseAdapter.closed(e -> {
				if (correctionDialog.isCorrectionsMade()) {
					// The reload prompt only appears when the dialog reports corrections were
					// made.
					int ans = JOptionPane.showConfirmDialog(
							PieChartPanel.this,
							"If corrections have been made, the data needs to be\nreloaded. Would you like to do that now?",
							"Corrections", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (ans == JOptionPane.YES_OPTION) { // simply reload the data without any changes to the filters
						// The filters are read before the background task starts, so the reload
						// uses the selection as it was when the dialog closed.
						DateSpan span = engine.getSelectedDateSpan();
						OperationInfo info = engine.getSelectedInfo();
						boolean applyCorrections = engine.isApplyCorrections();
						String[] alarmSystems = engine.getSelectedAlarmSubsystems();
						engine.getExecutorService().execute(() -> {
							// The cache is cleared inside the task, before loading, so the load
							// does not reuse old corrections.
							engine.getCorrectionsHandler().clearCache(true); // clear cache, otherwise may not retrieve new values
							engine.loadStateData(info, span, applyCorrections, alarmSystems);
						});
					}
				}
			}));
		}
		return correctionDialog;
	}

	/**
	 * Called when the date span is changed.
	 * 
	 * @param span New date span as selected by the user 
	 */
	public void setDateSpan(DateSpan span) {
		updateTimeWindow(span);
		// The dialog is only refreshed if it already exists and is visible. Calling
		// getCorrectionDialog alone would create it.
		if (correctionDialog != null && correctionDialog.isVisible()) {
			getCorrectionDialog().updateVisuals(span);
		}
	}

	/**
	 * Set the option to hide slices from the pie plot that do not contain any data. For
	 * now looks more inconsistent when hiding slices because its allocation in the legend
	 * may change over time.
	 * 
	 * @param hide On or off
	 */
	public void setHideSlicesWithZeroTime(boolean hide) {
		if (hideSlicesWithZeroTime == hide) {
			return;
		}
		hideSlicesWithZeroTime = hide;
    	// The current chartData is rebuilt with the new flag. A null map clears the chart.
    	dataset.updateDataset(chartData, hideSlicesWithZeroTime);
		// The old value is !hide because the early return guarantees the flag changed.
		firePropertyChange(HIDE_SLICES, !hide, hide);
	}

	/** For when the pie chart data is populated */
	public static final String CHART_DATA = "chartData";

	/** For when the title was set */
	public static final String CHART_TITLE = "chartTitle";
	
	/** Name for writing to application properties */
	public static final String HIDE_SLICES = "hideSlicesWithZeroTime";

	/** Label identifier: sum of slices*/
	private static final String SUM_OF_SLICES = "Sum of slices: ";
}
