/*
 * Holds one saved set of chart display settings: the channels shown, the scale limits and styles
 * for the primary and secondary axes, which charts are visible, and the trend, array and
 * correlation chart configurations. Fields start at the defaults given in their declarations, and
 * the no-argument constructor keeps them. The long constructor overwrites every field except the
 * name. Getters and setters read and write the fields directly, with no checks or copies.
 */
package de.pellerio.tine.apps.archview;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.util.ChartConfiguration;

import java.io.Serializable;

public class VisualConfiguration implements Serializable {
	
	/**
	 * Fixed so that serialized instances still load after compatible field changes; changing it
	 * makes previously serialized forms fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -6280486214134008916L;
	/**
	 * Starts as an empty array rather than null, so a default-constructed object has zero
	 * channels; setChannels and the long constructor can still store null here.
	 */
	private Configuration[] channels = new Configuration[0];
	private ChartScalePanel.ScaleType scaleType = ChartScalePanel.ScaleType.DEFAULT;
	/**
	 * Only primaryMin has an initializer, but primaryMax also starts at 0.0 because that is the
	 * default for double fields; the same holds for the secondary pair.
	 */
	private double primaryMax, primaryMin = 0.0;
	private double secondaryMax, secondaryMin = 0.0;
	private boolean extraDigits;
	private boolean text;
	private boolean chubbyLines;
	private boolean showGrid = true;
	private boolean bestScale = true;
	/**
	 * displayMode and primaryLinLogStyle have no initializer and stay null until set, unlike
	 * arrayChartAxisStyle, which starts as LIN.
	 */
	private AcopDisplayMode displayMode;
	private LinLogStyle primaryLinLogStyle;
	private boolean absoluteView = true;
	/**
	 * The three chart configurations start null and the no-argument constructor leaves them so, so
	 * callers of their getters must allow for null.
	 */
	private ChartConfiguration trendConfiguration;
	private ChartConfiguration arrayConfiguration;
	private ChartConfiguration correlationConfiguration;
	/**
	 * Only the main chart is visible by default; the correlation and array charts start hidden.
	 */
	private boolean showMainChart = true;
	private boolean showCorrelationChart = false; 
	private boolean showArrayChart = false;
	private LinLogStyle arrayChartAxisStyle = LinLogStyle.LIN;
	private boolean arrayBitBreakdown = false;
	/**
	 * The array channel and the x and y correlation channels stay null until a setter or the long
	 * constructor assigns them.
	 */
	private Configuration arrayChannel = null;
	private Configuration xCorrChannel = null;
	private Configuration yCorrChannel = null;

	/**
	 * Not a constructor parameter, so it is set only through setName.
	 */
	private String name;
	
	public VisualConfiguration() {}

	/**
	 * Arguments follow a different order from the fields: primaryLinLogStyle comes between
	 * primaryMin and secondaryMax, so positional calls must match this list rather than the
	 * declarations.
	 */
	public VisualConfiguration(Configuration[] channels,
			ChartScalePanel.ScaleType scaleType, double primaryMax,
			double primaryMin, LinLogStyle primaryLinLogStyle, double secondaryMax, double secondaryMin,
			boolean extraDigits, boolean text, boolean chubbyLines,
			boolean showGrid, boolean bestScale, AcopDisplayMode displayMode,
			boolean absoluteView, boolean showMainChart, boolean showCorrelationChart,
			boolean showArrayChart, LinLogStyle arrayChartAxisStyle,
			boolean arrayBitBreakdown,
			ChartConfiguration trendConfiguration,
			ChartConfiguration arrayConfiguration,
			ChartConfiguration correlationConfiguration,
			Configuration arrayChannel, Configuration xCorrChannel, Configuration yCorrChannel) {
		
		super();
		
		// The array is stored by reference, so later changes to its elements by the caller show up
		// in this configuration.
		this.channels = channels;
		this.scaleType = scaleType;
		this.primaryMax = primaryMax;
		this.primaryMin = primaryMin;
		this.primaryLinLogStyle = primaryLinLogStyle;
		this.secondaryMax = secondaryMax;
		this.secondaryMin = secondaryMin;
		this.extraDigits = extraDigits;
		this.text = text;
		this.chubbyLines = chubbyLines;
		this.showGrid = showGrid;
		this.bestScale = bestScale;
		this.displayMode = displayMode;
		this.absoluteView = absoluteView;
		this.showMainChart = showMainChart;
		this.showCorrelationChart = showCorrelationChart;
		this.showArrayChart = showArrayChart;
		this.arrayChartAxisStyle = arrayChartAxisStyle;
		this.arrayBitBreakdown = arrayBitBreakdown;
		this.trendConfiguration = trendConfiguration;
		this.arrayConfiguration = arrayConfiguration;
		this.correlationConfiguration = correlationConfiguration;
		this.arrayChannel = arrayChannel;
		this.xCorrChannel = xCorrChannel;
		this.yCorrChannel = yCorrChannel;
	}

	public boolean isArrayBitBreakdown() {
		return arrayBitBreakdown;
	}

	public void setArrayBitBreakdown(boolean arrayBitBreakdown) {
		this.arrayBitBreakdown = arrayBitBreakdown;
	}

	public Configuration getArrayChannel() {
		return arrayChannel;
	}

	public void setArrayChannel(Configuration arrayChannel) {
		this.arrayChannel = arrayChannel;
	}

	public Configuration getXCorrChannel() {
		return xCorrChannel;
	}

	public void setXCorrChannel(Configuration xCorrChannel) {
		this.xCorrChannel = xCorrChannel;
	}

	public Configuration getYCorrChannel() {
		return yCorrChannel;
	}

	public void setYCorrChannel(Configuration yCorrChannel) {
		this.yCorrChannel = yCorrChannel;
	}

	public Configuration[] getChannels() {
		return channels;
	}

	/**
	 * Stores the given array as is; null is accepted and replaces the empty default.
	 */
	public void setChannels(Configuration[] channels) {
		this.channels = channels;
	}

	public ChartScalePanel.ScaleType getScaleType() {
		return scaleType;
	}

	public void setScaleType(ChartScalePanel.ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public double getPrimaryMax() {
		return primaryMax;
	}

	public void setPrimaryMax(double primaryMax) {
		this.primaryMax = primaryMax;
	}

	public double getPrimaryMin() {
		return primaryMin;
	}

	public void setPrimaryMin(double primaryMin) {
		this.primaryMin = primaryMin;
	}
	
	public LinLogStyle getPrimaryLinLogStyle() {
		return primaryLinLogStyle;
	}

	public void setPrimaryLinLogStyle(LinLogStyle primaryLinLogStyle) {
		this.primaryLinLogStyle = primaryLinLogStyle;
	}

	public double getSecondaryMax() {
		return secondaryMax;
	}

	public void setSecondaryMax(double secondaryMax) {
		this.secondaryMax = secondaryMax;
	}

	public double getSecondaryMin() {
		return secondaryMin;
	}

	public void setSecondaryMin(double secondaryMin) {
		this.secondaryMin = secondaryMin;
	}

	public boolean isExtraDigits() {
		return extraDigits;
	}

	public void setExtraDigits(boolean extraDigits) {
		this.extraDigits = extraDigits;
	}

	public boolean isText() {
		return text;
	}

	public void setText(boolean text) {
		this.text = text;
	}

	public boolean isChubbyLines() {
		return chubbyLines;
	}

	public void setChubbyLines(boolean chubbyLines) {
		this.chubbyLines = chubbyLines;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public boolean isBestScale() {
		return bestScale;
	}

	public void setBestScale(boolean bestScale) {
		this.bestScale = bestScale;
	}

	public AcopDisplayMode getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(AcopDisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	public boolean isAbsoluteView() {
		return absoluteView;
	}

	public void setAbsoluteView(boolean absoluteView) {
		this.absoluteView = absoluteView;
	}

	public ChartConfiguration getTrendConfiguration() {
		return trendConfiguration;
	}

	public void setTrendConfiguration(ChartConfiguration trendConfiguration) {
		this.trendConfiguration = trendConfiguration;
	}

	public ChartConfiguration getArrayConfiguration() {
		return arrayConfiguration;
	}

	public void setArrayConfiguration(ChartConfiguration arrayConfiguration) {
		this.arrayConfiguration = arrayConfiguration;
	}

	public ChartConfiguration getCorrelationConfiguration() {
		return correlationConfiguration;
	}

	public void setCorrelationConfiguration(ChartConfiguration correlationConfiguration) {
		this.correlationConfiguration = correlationConfiguration;
	}

	public boolean isShowMainChart() {
		return showMainChart;
	}

	public void setShowMainChart(boolean showMainChart) {
		this.showMainChart = showMainChart;
	}

	public boolean isShowCorrelationChart() {
		return showCorrelationChart;
	}

	public void setShowCorrelationChart(boolean showCorrelationChart) {
		this.showCorrelationChart = showCorrelationChart;
	}

	public boolean isShowArrayChart() {
		return showArrayChart;
	}

	public void setShowArrayChart(boolean showArrayChart) {
		this.showArrayChart = showArrayChart;
	}

	public LinLogStyle getArrayChartAxisStyle() {
		return arrayChartAxisStyle;
	}

	public void setArrayChartAxisStyle(LinLogStyle arrayChartAxisStyle) {
		this.arrayChartAxisStyle = arrayChartAxisStyle;
	}
	
	/**
	 * Returns the name, which is null until setName is called.
	 */
	@Override
	public String toString() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

}
