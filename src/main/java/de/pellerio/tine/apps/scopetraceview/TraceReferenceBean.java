/*
 * Holds a serializable snapshot of a TraceChannel that is used as a reference trace. The channel
 * constructor copies its connection and history names, capability flags, scaling bounds, chart
 * placement, colour, style and sample array in one pass. The no-argument constructor and the
 * matching get/set pairs follow the JavaBeans pattern, so an instance can also be filled field by
 * field.
 */
package de.pellerio.tine.apps.scopetraceview;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.tine.apps.ScopeTraceViewer;
import de.pellerio.tine.apps.common.channel.LinLogStyle;

import java.awt.Color;
import java.io.Serializable;

public class TraceReferenceBean implements Serializable{
	/**
	 * Fixed stream identifier. Java serialization rejects a stored snapshot whose identifier
	 * differs from this class's, so changing it makes earlier saved references unreadable.
	 */
	private static final long serialVersionUID = 884612960416845842L;
	
	private String remoteName;
	private AccessMode accessMode;
	private int accessRate;
	private String historyRemoteName;
	private boolean hasSCHProperty;
	private boolean hasSeqProperty;
	/**
	 * The channel constructor never sets this field, so it stays false unless setLive is called.
	 */
	private boolean live;
	private boolean useSequence;
	private boolean hasRefProperty;
	private ChannelUnits channelUnits;
	private boolean useUnits;
	private double max;
	private double min;
	private double defaultMax;
	private double defaultMin;
	private boolean autoscale;
	private ScopeTraceViewer.Charts chart;
	private Color color;
	private String description;
	private boolean linearSequence;
	private LinLogStyle style;
	/**
	 * Holds sample data as a two-dimensional array. This class does not read or check its layout.
	 */
	private double[][] tineData;

	
	/**
	 * Leaves every field at its Java default (null, false or zero) for callers that fill the bean
	 * through the setters.
	 */
	public TraceReferenceBean() {
	}

	public TraceReferenceBean(TraceChannel channel) {
		// Throws IllegalArgumentException before any field is set, so a channel not marked as a
		// reference never yields a partly filled bean.
		if(!channel.isUsedAsReference()){
			throw new IllegalArgumentException("Only reference traces can be serialized.");
		}
		// Remote name, access mode and rate come from the channel's connection parameters, and the
		// history name comes from its separate history parameters. If either accessor returns
		// null, the chained call throws a NullPointerException here.
		setRemoteName(channel.getConnectionParameters().getRemoteName());
		setAccessMode(channel.getConnectionParameters().getAccessMode());
		setAccessRate(channel.getConnectionParameters().getAccessRate());
		setHistoryRemoteName(channel.getHistoryParameters().getRemoteName());
		setHasSCHProperty(channel.isHWRateSupported());
		setHasSeqProperty(channel.isSeqSupported());
		// The value is stored in the field hasRefProperty, but the accessors spell it REF, so
		// introspection sees the bean property as hasREFProperty.
		setHasREFProperty(channel.isRelativeReferenceSupported());
		setUseSequence(channel.isUseSequence());
		setChannelUnits(channel.getChannelUnits());
		setUseUnits(channel.isUseUnits());
		setMax(channel.getMax());
		setMin(channel.getMin());
		setDefaultMax(channel.getDefaultMax());
		setDefaultMin(channel.getDefaultMin());
		setAutoscale(channel.isAutoScale());
		setChart(channel.getChart());
		setColor(channel.getColor());
		setDescription(channel.getDescription());
		setLinearSequence(channel.isLinearSequence());
		// setTineData stores the array it is given without copying it, so later changes to the
		// array returned by the channel show through this bean.
		setTineData(channel.getTineData());
		setStyle(channel.getStyle());
	}

	public boolean isAutoscale() {
		return autoscale;
	}
	public void setAutoscale(boolean autoscale) {
		this.autoscale = autoscale;
	}
	public ChannelUnits getChannelUnits() {
		return channelUnits;
	}
	public void setChannelUnits(ChannelUnits channelUnits) {
		this.channelUnits = channelUnits;
	}
	public ScopeTraceViewer.Charts getChart() {
		return chart;
	}
	public void setChart(ScopeTraceViewer.Charts chart) {
		this.chart = chart;
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	public String getRemoteName() {
		return remoteName;
	}
	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}
	public AccessMode getAccessMode() {
		return accessMode;
	}
	public void setAccessMode(AccessMode accessMode) {
		this.accessMode = accessMode;
	}
	public void setAccessRate(int accessRate) {
		this.accessRate = accessRate;
	}
	public int getAccessRate() {
		return accessRate;
	}
	public String getHistoryRemoteName() {
		return historyRemoteName;
	}
	public void setHistoryRemoteName(String historyRemoteName) {
		this.historyRemoteName = historyRemoteName;
	}
	public double getDefaultMax() {
		return defaultMax;
	}
	public void setDefaultMax(double defaultMax) {
		this.defaultMax = defaultMax;
	}
	public double getDefaultMin() {
		return defaultMin;
	}

	public void setDefaultMin(double defaultMin) {
		this.defaultMin = defaultMin;
	}
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isHasSCHProperty() {
		return hasSCHProperty;
	}

	public void setHasSCHProperty(boolean hasSCHProperty) {
		this.hasSCHProperty = hasSCHProperty;
	}

	public boolean isHasREFProperty() {
		return hasRefProperty;
	}

	public void setHasREFProperty(boolean hasREFProperty) {
		this.hasRefProperty = hasREFProperty;
	}

	public boolean isHasSeqProperty() {
		return hasSeqProperty;
	}

	public void setHasSeqProperty(boolean hasSeqProperty) {
		this.hasSeqProperty = hasSeqProperty;
	}

	public boolean isLinearSequence() {
		return linearSequence;
	}

	public void setLinearSequence(boolean linearSequence) {
		this.linearSequence = linearSequence;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public LinLogStyle getStyle() {
		return style;
	}

	public void setStyle(LinLogStyle style) {
		this.style = style;
	}

	public double[][] getTineData() {
		return tineData;
	}

	public void setTineData(double[][] tineData) {
		this.tineData = tineData;
	}

	public boolean isUseSequence() {
		return useSequence;
	}

	public void setUseSequence(boolean useSequence) {
		this.useSequence = useSequence;
	}

	public boolean isUseUnits() {
		return useUnits;
	}

	public void setUseUnits(boolean useUnits) {
		this.useUnits = useUnits;
	}
}
