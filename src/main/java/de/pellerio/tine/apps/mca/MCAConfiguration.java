/*
 * Stores the application's display and acquisition settings in a serializable bean: flags, numeric
 * spans and limits, a polling rate and three ChartConfiguration objects. Values come either from
 * the full constructor or from the no-argument constructor followed by setters. The getters and
 * setters read and write the fields directly, with no checks, events or copies, so a zero or
 * negative timeout, span or point count is stored as given.
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.tine.apps.common.util.ChartConfiguration;

import java.io.Serializable;

public class MCAConfiguration implements Serializable {

    /**
     * A fixed serial id lets data saved by Java serialization be read back as long as the fields
     * stay compatible; changing this number makes earlier saved streams unreadable.
     */
    private static final long serialVersionUID = 1362662995509716117L;
    private boolean useExtendedRange;
    private boolean useSystemStamp;
    private double timespan;
    private boolean absoluteXScale;
    private int liveModeTimeOffset;
    private int liveDataAppendBufferSize;
    private int pollingRate;
    private int numberOfHistoryPoints;
    private int connectionTimeout;
    private int defaultLiveSpan;
    private boolean showGrid;
    private boolean bestScale;
    /**
     * The three chart configurations are kept by reference; neither the constructor nor the
     * setters copy them.
     */
    private ChartConfiguration arrayConfiguration;
    private ChartConfiguration historyConfiguration;
    private ChartConfiguration overviewConfiguration;
    private boolean useGermanLocale;

    /**
     * Leaves every field at its Java default: false for the flags, 0 or 0.0 for the numbers and
     * null for the chart configurations.
     */
    public MCAConfiguration() {
	super();
    }

    /**
     * The parameter order differs from the field order. defaultLiveSpan comes right after
     * timespan, and useGermanLocale and pollingRate come last. Many neighbours share int or
     * boolean types, so swapped arguments still compile and are stored silently in the wrong
     * field; check positions when adding a field.
     */
    public MCAConfiguration(final boolean useExtendedRange,
	    final boolean useSystemStamp, final double timespan,
	    final int defaultLiveSpan, final boolean absoluteXScale,
	    final int liveModeTimeOffset, final int liveDataAppendBufferSize,
	    final int numberOfHistoryPoints, final int connectionTimeout,
	    final boolean showGrid, final boolean bestScale,
	    final ChartConfiguration arrayConfiguration,
	    final ChartConfiguration historyConfiguration,
	    final ChartConfiguration overviewConfiguration,
	    final boolean useGermanLocale, final int pollingRate) {
	this.useExtendedRange = useExtendedRange;
	this.useSystemStamp = useSystemStamp;
	this.timespan = timespan;
	this.absoluteXScale = absoluteXScale;
	this.liveModeTimeOffset = liveModeTimeOffset;
	this.liveDataAppendBufferSize = liveDataAppendBufferSize;
	this.numberOfHistoryPoints = numberOfHistoryPoints;
	this.connectionTimeout = connectionTimeout;
	this.defaultLiveSpan = defaultLiveSpan;
	this.showGrid = showGrid;
	this.bestScale = bestScale;
	this.arrayConfiguration = arrayConfiguration;
	this.historyConfiguration = historyConfiguration;
	this.overviewConfiguration = overviewConfiguration;
	this.useGermanLocale = useGermanLocale;
	// pollingRate is the last parameter, unlike its place among the fields.
	this.pollingRate = pollingRate;
    }

    /**
     * @return the pollingRate
     */
    public int getPollingRate() {
	return pollingRate;
    }

    /**
     * @param pollingRate
     *            the pollingRate to set
     */
    public void setPollingRate(final int pollingRate) {
	// Any int is accepted, including zero or negative values.
	this.pollingRate = pollingRate;
    }

    /**
     * @return the useGermanLocale
     */
    public boolean isUseGermanLocale() {
	return useGermanLocale;
    }

    /**
     * @param useGermanLocale
     *            the useGermanLocale to set
     */
    public void setUseGermanLocale(final boolean useGermanLocale) {
	this.useGermanLocale = useGermanLocale;
    }

    /**
     * @return the showGrid
     */
    public boolean isShowGrid() {
	return showGrid;
    }

    /**
     * @param showGrid
     *            the showGrid to set
     */
    public void setShowGrid(final boolean showGrid) {
	this.showGrid = showGrid;
    }

    /**
     * @return the bestScale
     */
    public boolean isBestScale() {
	return bestScale;
    }

    /**
     * @param bestScale
     *            the bestScale to set
     */
    public void setBestScale(final boolean bestScale) {
	this.bestScale = bestScale;
    }

    /**
     * @return the arrayConfiguration
     */
    public ChartConfiguration getArrayConfiguration() {
	// Returns the stored object itself, so changes made through it change this configuration as
	// well; the same holds for the history and overview getters.
	return arrayConfiguration;
    }

    /**
     * @param arrayConfiguration
     *            the arrayConfiguration to set
     */
    public void setArrayConfiguration(
	    final ChartConfiguration arrayConfiguration) {
	this.arrayConfiguration = arrayConfiguration;
    }

    /**
     * @return the historyConfiguration
     */
    public ChartConfiguration getHistoryConfiguration() {
	return historyConfiguration;
    }

    /**
     * @param historyConfiguration
     *            the historyConfiguration to set
     */
    public void setHistoryConfiguration(
	    final ChartConfiguration historyConfiguration) {
	this.historyConfiguration = historyConfiguration;
    }

    /**
     * @return the overviewConfiguration
     */
    public ChartConfiguration getOverviewConfiguration() {
	return overviewConfiguration;
    }

    /**
     * @param overviewConfiguration
     *            the overviewConfiguration to set
     */
    public void setOverviewConfiguration(
	    final ChartConfiguration overviewConfiguration) {
	this.overviewConfiguration = overviewConfiguration;
    }

    public int getDefaultLiveSpan() {
	return defaultLiveSpan;
    }

    public void setDefaultLiveSpan(final int defaultLiveSpan) {
	// Stored as given with no range check, as with the other setters.
	this.defaultLiveSpan = defaultLiveSpan;
    }

    public boolean isUseExtendedRange() {
	return useExtendedRange;
    }

    public void setUseExtendedRange(final boolean useExtendedRange) {
	this.useExtendedRange = useExtendedRange;
    }

    public boolean isUseSystemStamp() {
	return useSystemStamp;
    }

    public void setUseSystemStamp(final boolean useSystemStamp) {
	this.useSystemStamp = useSystemStamp;
    }

    public double getTimespan() {
	return timespan;
    }

    public void setTimespan(final double timespan) {
	// Timespan is the only double setting; every other number here is an int.
	this.timespan = timespan;
    }

    public boolean isAbsoluteXScale() {
	return absoluteXScale;
    }

    public void setAbsoluteXScale(final boolean absoluteXScale) {
	this.absoluteXScale = absoluteXScale;
    }

    public int getLiveModeTimeOffset() {
	return liveModeTimeOffset;
    }

    public void setLiveModeTimeOffset(final int liveModeTimeOffset) {
	this.liveModeTimeOffset = liveModeTimeOffset;
    }

    public int getLiveDataAppendBufferSize() {
	return liveDataAppendBufferSize;
    }

    public void setLiveDataAppendBufferSize(final int liveDataAppendBufferSize) {
	this.liveDataAppendBufferSize = liveDataAppendBufferSize;
    }

    public int getNumberOfHistoryPoints() {
	return numberOfHistoryPoints;
    }

    public void setNumberOfHistoryPoints(final int numberOfHistoryPoints) {
	this.numberOfHistoryPoints = numberOfHistoryPoints;
    }

    public int getConnectionTimeout() {
	return connectionTimeout;
    }

    public void setConnectionTimeout(final int connectionTimeout) {
	this.connectionTimeout = connectionTimeout;
    }
}
