/*
 * Serializable bean of archive viewer settings: display flags, a time span, timing and buffer
 * sizes, and a nested VisualConfiguration. Values are stored as given, without checks. The sole
 * derived value is the polling rate, which reads as 2000 while the stored rate is 0. The
 * no-argument constructor leaves all fields at Java defaults for bean-style filling through
 * setters; the full constructor sets every field.
 */
package de.pellerio.tine.apps.archview;

import java.io.Serializable;

public class ArchiverConfiguration implements Serializable{
    /**
     * A fixed id lets serialized instances be read back after compatible class changes; changing
     * it makes earlier serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1362662995509716117L;
    
    private boolean useExtendedRange;
    private boolean useOpticalZoom;
    private boolean useSystemStamp;
    private boolean showSources;
    private boolean warnAboutLogChannels;
    /**
     * Stored as a double, while the other numeric settings are ints.
     */
    private double timespan;
    private boolean absoluteXScale;
    private int liveModeTimeOffset;
    private int liveDataAppendBufferSize;
    private int numberOfHistoryPoints;
    private int pollingRate;
    private boolean plotBitChannelsAtZero;
    private int connectionTimeout;
    private boolean useGermanLocale;
    /**
     * Serialized with this object, so a non-null value must itself be Serializable, or writing
     * throws NotSerializableException.
     */
    private VisualConfiguration visualConfiguration;
    
    /**
     * Booleans start false, numbers 0 and the visual configuration null; the polling rate then
     * reads as 2000.
     */
    public ArchiverConfiguration() {}
    
    /**
     * Parameter order differs from field order: plotBitChannelsAtZero and connectionTimeout follow
     * numberOfHistoryPoints, and visualConfiguration, useGermanLocale and pollingRate come last,
     * so callers must match positions carefully. A pollingRate of 0 reads back as 2000.
     */
    public ArchiverConfiguration(boolean useExtendedRange, boolean useOpticalZoom, boolean useSystemStamp, boolean showSources,
                                 boolean warnAboutLogChannels, double timespan, boolean absoluteXScale, int liveModeTimeOffset,
                                 int liveDataAppendBufferSize, int numberOfHistoryPoints, boolean plotBitChannelsAtZero, int connectionTimeout, VisualConfiguration visualConfiguration, boolean useGermanLocale, int pollingRate) {
        super();
        this.useExtendedRange = useExtendedRange;
        this.useOpticalZoom = useOpticalZoom;
        this.useSystemStamp = useSystemStamp;
        this.showSources = showSources;
        this.warnAboutLogChannels = warnAboutLogChannels;
        this.timespan = timespan;
        this.absoluteXScale = absoluteXScale;
        this.liveModeTimeOffset = liveModeTimeOffset; 
        this.liveDataAppendBufferSize = liveDataAppendBufferSize;
        this.numberOfHistoryPoints = numberOfHistoryPoints;        
        this.plotBitChannelsAtZero = plotBitChannelsAtZero; 
        this.connectionTimeout = connectionTimeout;
        this.visualConfiguration = visualConfiguration;
        this.useGermanLocale = useGermanLocale;
        this.pollingRate = pollingRate;
    }

    /**
     * Storing 0 brings back the default; negative values are kept and returned unchanged.
     */
    public void setPollingRate(int pollingRate) {
        this.pollingRate = pollingRate;
    }
    
    public int getPollingRate() {
        // 0 counts as unset. Example: after setPollingRate(0) this returns 2000; after
        // setPollingRate(500) it returns 500.
        return this.pollingRate == 0 ? 2000 : this.pollingRate;
    }
    
    public boolean isUseGermanLocale() {
        return useGermanLocale;
    }

    public void setUseGermanLocale(boolean useGermanLocale) {
        this.useGermanLocale = useGermanLocale;
    }

    public boolean isUseExtendedRange() {
        return useExtendedRange;
    }

    public void setUseExtendedRange(boolean useExtendedRange) {
        this.useExtendedRange = useExtendedRange;
    }

    public boolean isUseOpticalZoom() {
        return useOpticalZoom;
    }

    public void setUseOpticalZoom(boolean useOpticalZoom) {
        this.useOpticalZoom = useOpticalZoom;
    }

    public boolean isUseSystemStamp() {
        return useSystemStamp;
    }

    public void setUseSystemStamp(boolean useSystemStamp) {
        this.useSystemStamp = useSystemStamp;
    }

    public boolean isShowSources() {
        return showSources;
    }

    public void setShowSources(boolean showSources) {
        this.showSources = showSources;
    }

    public boolean isWarnAboutLogChannels() {
        return warnAboutLogChannels;
    }

    public void setWarnAboutLogChannels(boolean warnAboutLogChannels) {
        this.warnAboutLogChannels = warnAboutLogChannels;
    }

    public double getTimespan() {
        return timespan;
    }

    public void setTimespan(double timespan) {
        this.timespan = timespan;
    }

    public boolean isAbsoluteXScale() {
        return absoluteXScale;
    }

    public void setAbsoluteXScale(boolean absoluteXScale) {
        this.absoluteXScale = absoluteXScale;
    }

    public int getLiveModeTimeOffset() {
        return liveModeTimeOffset;
    }

    public void setLiveModeTimeOffset(int liveModeTimeOffset) {
        this.liveModeTimeOffset = liveModeTimeOffset;
    }

    public int getLiveDataAppendBufferSize() {
        return liveDataAppendBufferSize;
    }

    public void setLiveDataAppendBufferSize(int liveDataAppendBufferSize) {
        this.liveDataAppendBufferSize = liveDataAppendBufferSize;
    }

    public int getNumberOfHistoryPoints() {
        return numberOfHistoryPoints;
    }

    public void setNumberOfHistoryPoints(int numberOfHistoryPoints) {
        this.numberOfHistoryPoints = numberOfHistoryPoints;
    }

    public boolean isPlotBitChannelsAtZero() {
        return plotBitChannelsAtZero;
    }

    public void setPlotBitChannelsAtZero(boolean plotBitChannelsAtZero) {
        this.plotBitChannelsAtZero = plotBitChannelsAtZero;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public VisualConfiguration getVisualConfiguration() {
        return visualConfiguration;
    }

    /**
     * Stores the given reference itself; later changes to that object show through this
     * configuration.
     */
    public void setVisualConfiguration(VisualConfiguration visualConfiguration) {
        this.visualConfiguration = visualConfiguration;
    }
    
}
