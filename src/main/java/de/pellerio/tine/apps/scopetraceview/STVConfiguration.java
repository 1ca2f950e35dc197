/*
 * Serializable holder for viewer settings: range and time-stamp flags, a timespan, buffer, history
 * and timeout sizes, a default live span, three trace chart configurations, a trend chart
 * configuration, and display flags for cursor, event preview and German locale. It does no
 * checking or copying. Each setter stores its argument and each getter returns the stored field,
 * so chart configuration objects are shared with whoever passed them in.
 */
package de.pellerio.tine.apps.scopetraceview;

import de.pellerio.tine.apps.common.util.ChartConfiguration;

import java.io.Serializable;

@SuppressWarnings("ucd")
public class STVConfiguration implements Serializable {

	/**
	 * Fixed so that Java serialization treats streams written with this number as this class;
	 * changing it makes such stored configurations fail to load.
	 */
	private static final long serialVersionUID = 1362662995509716117L;

	private boolean useExtendedRange;

	private boolean useSystemStamp;
	private double timespan;
	private boolean absoluteXScale;

	private int liveDataAppendBufferSize;
	private int numberOfHistoryPoints;
	private int connectionTimeout;
	private int defaultLiveSpan;

	/**
	 * Three independent chart slots; each is null when built through the no-argument constructor
	 * until a setter fills it.
	 */
	private ChartConfiguration traceChart1;
	private ChartConfiguration traceChart2;
	private ChartConfiguration traceChart3;

	private ChartConfiguration trendConfiguration;

	/**
	 * Assigned only by the full constructor or by deserialization; no setter is declared for it.
	 */
	private boolean xInTimeScale;

	private boolean showCursor;

	private boolean previewEvent;

	private boolean useGermanLocale;

	/**
	 * Leaves every field at its Java default (false, 0, 0.0 and null chart configurations), to be
	 * filled through the setters.
	 */
	public STVConfiguration() {
	}

	/**
	 * Parameter order differs from field order: defaultLiveSpan comes fourth, right after
	 * timespan, and the four chart configurations come before useGermanLocale, so positional calls
	 * must follow this signature.
	 */
	public STVConfiguration(boolean useExtendedRange, boolean useSystemStamp, double timespan, int defaultLiveSpan,
			boolean absoluteXScale, int liveDataAppendBufferSize, int numberOfHistoryPoints, int connectionTimeout,
			boolean xInTimeScale, boolean showCursor, boolean previewEvent, ChartConfiguration traceChart1,
			ChartConfiguration traceChart2, ChartConfiguration traceChart3, ChartConfiguration trendConfiguration,
			boolean useGermanLocale) {
		super();
		this.useExtendedRange = useExtendedRange;
		this.useSystemStamp = useSystemStamp;
		this.timespan = timespan;
		this.absoluteXScale = absoluteXScale;
		this.liveDataAppendBufferSize = liveDataAppendBufferSize;
		this.numberOfHistoryPoints = numberOfHistoryPoints;
		this.connectionTimeout = connectionTimeout;
		this.defaultLiveSpan = defaultLiveSpan;

		this.xInTimeScale = xInTimeScale;

		this.showCursor = showCursor;
		this.previewEvent = previewEvent;

		this.traceChart1 = traceChart1;
		this.traceChart2 = traceChart2;
		this.traceChart3 = traceChart3;

		this.trendConfiguration = trendConfiguration;

		this.useGermanLocale = useGermanLocale;
	}

	public boolean isUseGermanLocale() {
		return useGermanLocale;
	}

	public void setUseGermanLocale(boolean useGermanLocale) {
		this.useGermanLocale = useGermanLocale;
	}

	public boolean isxInTimeScale() {
		return xInTimeScale;
	}

	public boolean isShowCursor() {
		return showCursor;
	}

	public void setShowCursor(boolean showCursor) {
		this.showCursor = showCursor;
	}

	public boolean isPreviewEvent() {
		return previewEvent;
	}

	public void setPreviewEvent(boolean previewEvent) {
		this.previewEvent = previewEvent;
	}

	public ChartConfiguration getTraceChart1() {
		return traceChart1;
	}

	public void setTraceChart1(ChartConfiguration traceChart1) {
		this.traceChart1 = traceChart1;
	}

	public ChartConfiguration getTraceChart2() {
		return traceChart2;
	}

	public void setTraceChart2(ChartConfiguration traceChart2) {
		this.traceChart2 = traceChart2;
	}

	public ChartConfiguration getTraceChart3() {
		return traceChart3;
	}

	public void setTraceChart3(ChartConfiguration traceChart3) {
		this.traceChart3 = traceChart3;
	}

	public ChartConfiguration getTrendConfiguration() {
		return trendConfiguration;
	}

	public void setTrendConfiguration(ChartConfiguration trendConfiguration) {
		this.trendConfiguration = trendConfiguration;
	}

	public int getDefaultLiveSpan() {
		return defaultLiveSpan;
	}

	public void setDefaultLiveSpan(int defaultLiveSpan) {
		this.defaultLiveSpan = defaultLiveSpan;
	}

	public boolean isUseExtendedRange() {
		return useExtendedRange;
	}

	public void setUseExtendedRange(boolean useExtendedRange) {
		this.useExtendedRange = useExtendedRange;
	}

	public boolean isUseSystemStamp() {
		return useSystemStamp;
	}

	public void setUseSystemStamp(boolean useSystemStamp) {
		this.useSystemStamp = useSystemStamp;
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

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
}
