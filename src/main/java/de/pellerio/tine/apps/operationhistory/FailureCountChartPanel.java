/*
 * Shows a horizontal bar chart with one bar per system, giving its failure count and colored with
 * that statistic's own color. The constructor builds the chart once, subscribes to the engine's
 * "failureStatistics" property and then loads the engine's current statistics. Each update goes
 * through setStatisticsData, which sorts by system name and splits the records into parallel
 * count, label and color arrays. It then calls setData, which installs a renderer for those colors
 * and refills the single-row dataset. The auto-scaler calls scale to enlarge the count-axis tick
 * font and the left and right insets.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.application.AutoScalable;
import com.cosylab.util.PrimitiveIntList;

import de.pellerio.acop.chart.Acop;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;

/**
 * Component that displays bar chart of overall failures for every accelerator
 * divided by color.
 */
@AutoScalable(scaleMethodName = "scale")
public class FailureCountChartPanel extends JPanel {
	private static final long serialVersionUID = 1803714959897105317L;
	
	private ChartPanel countsChart;
	/**
	 * Holds the last array passed in, which is sorted in place, so the caller's array is reordered
	 * too.
	 */
	private AlarmStatistic[] data;
	/**
	 * Parallel to labels: index i is the count and label of bar i after sorting.
	 */
	private int[] countsData;
	private String[] labels;
	
	private final OperationHistoryEngine engine;
	
	/**
	 * Creates an instance of {@link FailureCountChartPanel}.
	 * 
	 * @param engine the operation history engine
	 */
    public FailureCountChartPanel(OperationHistoryEngine engine) {
        super(new BorderLayout());
        this.engine = engine;
        CategoryDataset dataset = new DefaultCategoryDataset();
        NumberAxis numberaxis = new NumberAxis();
        CategoryAxis categoryaxis = new CategoryAxis();
        // Zero margins let the bars use the full category axis; system names are hidden and appear
        // only in the tooltips.
        categoryaxis.setLowerMargin(0.0D);
        categoryaxis.setUpperMargin(0.0D);
        categoryaxis.setTickLabelsVisible(false);
        CategoryPlot plot = new CategoryPlot(dataset, categoryaxis, 
        		numberaxis, new BarRenderer());
        plot.setBackgroundPaint(new Color(255, 255, 192));
        // With horizontal orientation the range axis holds the counts, and this places it along
        // the bottom edge.
        plot.setRangeAxisLocation(0, AxisLocation.BOTTOM_OR_RIGHT);
        plot.setOrientation(PlotOrientation.HORIZONTAL);
        JFreeChart chart = new JFreeChart(null, null, plot, false);
        chart.setTitle(new TextTitle("Number of Failures", 
        		new Acop().getFont()));
        categoryaxis.setAxisLinePaint(Color.BLACK);
        numberaxis.setAxisLinePaint(Color.BLACK);
        plot.setOutlinePaint(Color.BLACK);
        // Only the left (40) and right (8) insets are multiplied by scale later; top and bottom
        // stay fixed.
        plot.setInsets(new RectangleInsets(-2D, 40D, 4D, 8D));
        
        countsChart = new ChartPanel(chart);
        // Unbounded draw limits make ChartPanel redraw at the real panel size instead of
        // stretching a bitmap drawn at a clamped size.
        countsChart.setMaximumDrawHeight(Integer.MAX_VALUE);
		countsChart.setMaximumDrawWidth(Integer.MAX_VALUE);
		countsChart.setMinimumDrawHeight(0);
		countsChart.setMinimumDrawWidth(0);
		countsChart.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		setBackground(new Color(255, 255, 192));
		chart.setBackgroundPaint(new Color(255, 255, 192));
		countsChart.setBackground(new Color(255, 255, 192));
		
		// One tick per whole number, matching integer failure counts.
		numberaxis.setTickUnit(new NumberTickUnit(1));
		
		add(countsChart, BorderLayout.CENTER);
		this.engine.addPropertyChangeListener("failureStatistics", 
				PropertyChangeListenerAdapter.p(this::setStatisticsData));
		// Fills the chart right away so it does not stay empty until the first property change
		// arrives.
		setStatisticsData(this.engine.getFailureStatistics());
    }
    
    
    /**
     * This method is used by auto scaler to set font size and 
     * scroll width to given scale. 
     * 
     * @param scale the given scale for default font size and 
     * scroll width
     */
	public void scale(float scale) {
    	// The new size is derived from the current tick font, not from a stored base, so two calls
    	// with 1.5 on a 10 pt font give 15 pt and then 22.5 pt; the insets, by contrast, are
    	// always computed from fixed bases.
    	ValueAxis axis = ((CategoryPlot)countsChart.getChart().getPlot()).getRangeAxis();
    	Font font = axis.getTickLabelFont();
    	axis.setTickLabelFont(font.deriveFont(font.getSize() * scale));
    	countsChart.getChart().getPlot().setInsets(
    			new RectangleInsets(-2D, 40F * scale, 4D, 8F * scale));
    }
    
    private void setStatisticsData(final AlarmStatistic[] data) {
    	this.data = data;
    	// Orders the bars by system name using a case-sensitive String compare.
    	Arrays.sort(this.data, (c1, c2) -> c1.system.compareTo(c2.system));
    	
    	PrimitiveIntList countsList = new PrimitiveIntList(data.length);
    	List<String> labelsList = new ArrayList<>(data.length);
    	List<Color> colorList = new ArrayList<>(data.length);
    	for (int i = 0; i < data.length; i++) {
    		countsList.add(data[i].counts);
    		labelsList.add(data[i].system);
    		colorList.add(data[i].color);
    	}
    	
    	countsData = countsList.toArray();
    	labels = labelsList.toArray(new String[labelsList.size()]);
    	Color[] colors = colorList.toArray(new Color[colorList.size()]);
    	
    	setData(countsChart, countsData, labels, colors);
    }
    
    private void setData(ChartPanel chart, int[] intData, 
    		String[] labels, Color[] colors) {
    	
    	CategoryPlot plot = (CategoryPlot) chart.getChart().getPlot();
    	
    	// A new renderer is created on every update so that it captures this update's colors
    	// array; the row index is ignored because all values sit in the single row "Counts".
    	BarRenderer renderer = new BarRenderer() {
    		private static final long serialVersionUID = 5385799367676876221L;
			@Override
			public Paint getItemPaint(int row, int column) {
				return colors[column];
			}
    	};
    	
    	// "{1}: {2}" shows the category, which is the system name, and its count.
    	renderer.setSeriesToolTipGenerator(0, 
    			new StandardCategoryToolTipGenerator("{1}: {2}", 
    					NumberFormat.getInstance()));
    	
        plot.setRenderer(renderer);
        DefaultCategoryDataset dataset = 
        		(DefaultCategoryDataset) plot.getDataset();
        // Clearing first removes bars for systems that are no longer present; a duplicate system
        // name overwrites the earlier value, leaving fewer columns than entries in colors.
        dataset.clear();
        
        for (int i = 0; i < intData.length; i++) {
        	dataset.addValue(intData[i], "Counts", labels[i]);
        }
    }
    
}
