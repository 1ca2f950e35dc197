/*
 * Shows one device property as a chart channel, fed by live polling and by history data. It can
 * subtract a reference value from the y data before the linear, log and scaled-log views are
 * built. A marker value follows the selected index. Two listeners keep the channel in step: the
 * owner's "zScaleData" event moves the channel to the array element that matches forcedName, and
 * the parent ArrayChannel's "arrayReferenceValues" event sets the reference. destroy removes both
 * listeners.
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.CommonAnnotatedChannel;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.util.StringDouble;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

public class MCAChannel extends CommonAnnotatedChannel implements Cloneable,
	PropertyChangeListener {

    private double reference = 0;
    private boolean subtractReference = false;
    private ArrayChannel parentChannel;
    private double currentMarkerValue;
    private String currentStringMarkerValue;
    private String dynamicUnits;
    private String forcedName;
    private final MainChannel owner;
    /**
     * Does nothing unless forcedName parses as a number. It finds the first i where x[i-1] <= mass
     * < x[i], then moves connection and history to device "#(i-1)" and history index i-1, and
     * renames to x[i-1]. Example: x = {10, 20.5, 31} and forcedName "25" give i = 2, name "20.5"
     * and device "#1". A mass below the first x or at or above the last x matches nothing.
     */
    private PropertyChangeListener listener = evt -> {
	double mass = 0;
	try {
	    mass = Double.parseDouble(forcedName);
	} catch (NumberFormatException | NullPointerException exept) {
	    return;
	}

	if (MCAChannel.this.owner.isUseXArrayData()) {
	    double[] xValues = MCAChannel.this.owner.getVisibleData()[0];

	    for (int i = 1; i < xValues.length; i++) {
		if (xValues[i] > mass && xValues[i - 1] <= mass) {
		    if (xValues[i - 1] == (long) xValues[i - 1]) {
			/**
			 * integral values are written without a fraction part
			 */
			setForcedName(String.valueOf((long) xValues[i - 1]));
		    } else {
			setForcedName(String.valueOf(xValues[i - 1]));
		    }
		    ConnectionParameters cp = getConnectionParameters();
		    cp = cp.deriveWithDeviceName("#" + (i - 1));
		    HistoryParameters hp = getHistoryParameters();
		    hp.setHistoryDevice("#" + (i - 1));
		    hp.setHistoryIndex(i - 1);
		    connectionParameters = cp;
		    historyParameters = hp;
		    // The reload runs on the engine's executor, so the "channel" event below can fire
		    // before new data arrives.
		    engine.getExecutorService().execute(() -> {
			reloadChannel(false);
		    });
		    firePropertyChange("channel", null, MCAChannel.this);
		    return;
		}
	    }
	}
    };

    /**
     * Live data are read at this rate (ms); a running acquisition restarts with it.
     */
    public synchronized void setPollingRate(int rate) {
        // An unchanged rate returns here, so a running acquisition is not restarted for nothing.
        if (connectionParameters.getAccessRate() == rate) {
            return;
        }
        connectionParameters = connectionParameters.deriveWithAccessRate(rate);
        // Only a live channel is restarted; otherwise the new rate takes effect at the next start.
        if (isLive()) {
            stopLive();
            startLive();
        }
    }

    public MCAChannel(final MainChannel parent, final MCAEngine engine,
	    final MachineConfiguration configuration) {
	// Builds POLL-mode TINE parameters with access rate 1000 and history index 0. Max and min
	// start as NaN, which toString writes as empty fields.
	this(parent, engine, new ConnectionParameters("TINE", configuration
		.getContext(), configuration.getServer(), configuration
			.getDevice(), configuration.getProperty(),
		AccessMode.POLL, 1000, 1), new HistoryParameters(configuration
			.getContext(), configuration.getHstServer(),
			configuration.getDevice(), configuration
				.getHstProperty(), 0), configuration.getUnits(),
		Double.NaN, Double.NaN, configuration.getDescription());
    }

    public MCAChannel(final MainChannel parent, final MCAEngine engine,
	    final ConnectionParameters connectionParameters,
	    final HistoryParameters historyParameters, final String units,
	    final double max, final double min, final String description) {

	super(engine, connectionParameters, historyParameters, units, max, min,
		description, 0, 0);
	owner = parent;

	// With a null owner no "zScaleData" listener is registered, so forcedName never moves the
	// channel.
	if (owner != null) {
	    owner.addPropertyChangeListener("zScaleData", listener);
	}
    }

    @Override
    public void destroy() {
	// Undoes both registrations, the one from the constructor and the one from setParent; a
	// discarded channel that skips destroy stays attached to both.
	if (owner != null) {
	    owner.removePropertyChangeListener("zScaleData", listener);
	}
	if (parentChannel != null) {
	    parentChannel.removePropertyChangeListener(
		    "arrayReferenceValues", this);
	}
	super.destroy();
    }

    @Override
    public String toString() {
	// Gives a comma-separated line: history server, history property, min, max, 0 for LIN style or
	// 1 for any other style, then y units.
	return new StringBuilder(100).append(
		historyParameters.getHistoryServer()).append(',').append(' ')
		.append(historyParameters.getHistoryProperty()).append(',')
		.append(' ').append(Double.isNaN(getMin()) ? "" : getMin())
		.append(',').append(' ')
		.append(Double.isNaN(getMax()) ? "" : getMax()).append(',')
		.append(' ').append(getStyle() == LinLogStyle.LIN ? "0" : "1")
		.append(',').append(' ').append(getYUnits()).toString();
    }

    /**
     * sets the reference value which is subtracted from the data when
     * subtracting is enabled
     * 
     * @param value
     *            reference value
     */
    public void setReference(final double value) {
	// An equal value returns without an event or a data update.
	if (reference == value) {
	    return;
	}
	final double oldValue = reference;
	reference = value;
	firePropertyChange("reference", oldValue, reference);
	// The visible data is rebuilt only when subtraction is on, since otherwise the reference does
	// not affect it.
	if (subtractReference) {
	    updateVisibleData(false);
	}
    }

    public double getReference() {
	return reference;
    }

    /**
     * @param subtract
     *            boolean flag if subtracting of the reference value is necessary
     */
    public void setSubtractReference(final boolean subtract) {
	if (subtractReference == subtract) {
	    return;
	}
	subtractReference = subtract;
	// The early return guarantees a real change, so the old value is the negation of the new one.
	firePropertyChange("subtractReference", !subtractReference,
		subtractReference);
	updateVisibleData(false);
    }

    public boolean isSubtractReference() {
	return subtractReference;
    }

    @Override
    protected double[][] getScaledLogVisibleData(final double[][] orgData) {
	// A zero reference takes the inherited path. Otherwise log10(y - ref) is mapped onto 0..100
	// between log10(min - ref) and log10(max - ref). Example: min 1.1, max 1001 and ref 0.1 give
	// min log 0 and scale 0.03, so y = 10.1 maps to 1 / 0.03 = 33.3. A y equal to the reference
	// gives -Infinity, and a y below it gives NaN.
	if (subtractReference && reference != 0.0) {
	    synchronized (mutex) {
		final double[][] logData = new double[2][orgData[0].length];
		final double min = Math.log10(getMin() - reference);
		final double scale = (Math.log10(getMax() - reference) - min) / 100.0;

		for (int i = 0; i < logData[0].length; i++) {
		    logData[0][i] = orgData[0][i];
		    logData[1][i] = (Math.log10(orgData[1][i] - reference) - min)
			    / scale;
		}
		return logData;
	    }
	}
	return super.getScaledLogVisibleData(orgData);
    }

    @Override
    protected double[][] getRegularData(final double[][] orgData) {
	// X values are copied unchanged and only y is shifted; a zero reference falls through to the
	// inherited data.
	if (subtractReference && reference != 0.0) {
	    final double[][] data;
	    data = new double[2][orgData[0].length];
	    for (int i = 0; i < data[0].length; i++) {
		data[0][i] = orgData[0][i];
		data[1][i] = orgData[1][i] - reference;
	    }
	    return data;
	}
	return super.getRegularData(orgData);
    }

    @Override
    protected double[][] getLogVisibleData(final double[][] orgData) {
	// Same shift as getRegularData, followed by an unscaled log10, so the same rules apply to y at
	// or below the reference.
	if (subtractReference && reference != 0.0) {
	    final double[][] logData;
	    logData = new double[2][orgData[0].length];
	    for (int i = 0; i < logData[0].length; i++) {
		logData[0][i] = orgData[0][i];
		logData[1][i] = Math.log10(orgData[1][i] - reference);
	    }
	    return logData;
	}
	return super.getLogVisibleData(orgData);
    }

    @Override
    public String getName() {
	// Built from the connection parameters, so after the zScaleData listener moves the channel it
	// reads like "#1[property]".
	return connectionParameters.getDeviceName() + "["
		+ connectionParameters.getDeviceProperty() + "]";
    }

    @Override
    public MCAChannel clone() {
	// The copy shares the owner, engine and parameter objects and registers its own zScaleData
	// listener, so it also needs destroy. Reference, subtraction flag, parent, forcedName and
	// marker values are not carried over.
	final MCAChannel c = new MCAChannel(owner, (MCAEngine) engine,
		connectionParameters, historyParameters, getYUnits(),
		getMax(), getMin(), getDescription());
	c.setTotalNumberOfPointsCentral(getTotalNumberOfPointsCentral());
	c.setTotalNumberOfPointsLocal(getTotalNumberOfPointsLocal());
	c.setScaledData(isScaledData());
	c.setStyle(getStyle());
	c.setAutoScale(isAutoScale());
	c.setDefaultMax(getOriginalDefaultMax());
	c.setDefaultMin(getOriginalDefaultMin());
	c.setUnits(getYUnits());
	// Both data rows are copied into new arrays, so later changes to this channel's arrays do not
	// reach the copy.
	final double data[][] = getTineData();
	final double[][] clone = new double[2][data[0].length];
	System.arraycopy(data[0], 0, clone[0], 0, data[0].length);
	System.arraycopy(data[1], 0, clone[1], 0, data[0].length);
	c.setTineData(clone);
	c.setSystemStamps(systemStamps);
	c.setLoadedHistoryDateSpan(getLoadedHistoryDateSpan());
	if (getDevicesArray() != null) {
	    final String[] devices = new String[getDevicesArray().length];
	    System.arraycopy(getDevicesArray(), 0, devices, 0, devices.length);
	    c.setDevicesArray(devices);
	}
	return c;
    }

    void setParent(final ArrayChannel channel) {
	// Passing the current parent returns early. Otherwise the listener moves from the old parent
	// to the new one, so only one parent drives the reference; null detaches.
	if (parentChannel == channel) {
	    return;
	}
	final ArrayChannel oldValue = parentChannel;
	if (parentChannel != null) {
	    parentChannel.removePropertyChangeListener(
		    "arrayReferenceValues", this);
	}
	parentChannel = channel;
	firePropertyChange("parentChannel", oldValue, parentChannel);
	if (parentChannel != null) {
	    parentChannel
		    .addPropertyChangeListener("arrayReferenceValues", this);
	}
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
	// Only "arrayReferenceValues" is registered. The element at this channel's history index
	// becomes the reference: index 2 takes values[2].
	if (parentChannel != null) {
	    final double[] values = parentChannel.getArrayReferenceValues();
	    if (values != null) {
		setReference(values[getHistoryParameters().getHistoryIndex()]);
	    }
	}
    }

    /**
     * @return the parentChannel
     */
    public ArrayChannel getParent() {
	return parentChannel;
    }

    /**
     * Snaps the given time to the nearest sample, selects it and returns its x. Times before the
     * first sample or after the last are clamped. Example: x = {0, 10, 20} and t = 14 lie between
     * 10 and 20 with midpoint 15, so index 1 and 10 are returned; a tie at the midpoint goes to
     * the lower sample. With no data, or after destroy, the result is NaN.
     */
    public double updateMarkerTimestamp(final double timestampInTineTime) {
	synchronized (mutex) {
	    if (tineData == null || tineData[0].length == 0 || isDestroyed()) {
		return Double.NaN;
	    } else {
		double[][] data = getTouchedValueData();
		int n = data[0].length;
		if (n == 0) {
		    return Double.NaN;
		}
		if (timestampInTineTime <= data[0][0]) {
		    setSelectedIndex(0);
		    return data[0][0];
		} else if (timestampInTineTime >= data[0][n - 1]) {
		    setSelectedIndex(n - 1);
		    return data[0][n - 1];
		} else {
		    for (int i = 0; i < n - 1; i++) {
			if (data[0][i] <= timestampInTineTime
				&& data[0][i + 1] >= timestampInTineTime) {
			    if (timestampInTineTime <= (data[0][i] + data[0][i + 1]) / 2.0) {
				setSelectedIndex(i);
				return data[0][i];
			    } else {
				setSelectedIndex(i + 1);
				return data[0][i + 1];
			    }
			}
		    }
		    // Reached when no adjacent pair brackets the time, as with a NaN timestamp.
		    return Double.NaN;
		}
	    }
	}
    }

    private void setMarkerValue(final double value) {
	if (currentMarkerValue == value) {
	    return;
	}
	final double oldValue = currentMarkerValue;
	currentMarkerValue = value;
	firePropertyChange("markerValue", oldValue, currentMarkerValue);
    }

    private void setStringMarkerValue(final String value) {
	if (Objects.equals(currentStringMarkerValue, value)) {
	    return;
	}
	final String oldValue = currentStringMarkerValue;
	currentStringMarkerValue = value;
	firePropertyChange("stringMarkerValue", oldValue,
		currentStringMarkerValue);
    }

    public String getStringMarkerValue() {
	return currentStringMarkerValue;
    }

    @Override
    public void setSelectedIndex(final int index) {
	// Text channels take the marker from the string data; an index out of range leaves the marker
	// unchanged, but super still receives it.
	if (isTextType()) {
	    StringDouble[] data = getStringTineData();
	    if (data != null && data.length > index && index > -1) {
		setStringMarkerValue(data[index].getString());
	    }

	} else {
	    double[][] data = getTouchedValueData();
	    if (data != null && data[0].length > index && index > -1) {
		setMarkerValue(data[1][index]);
	    }
	}
	super.setSelectedIndex(index);
    }

    public double getMarkerValue() {
	return currentMarkerValue;
    }

    @Override
    protected void reloadChannel(final boolean reloadAfterContextAnnotationChanges) {
	if (reloadAfterContextAnnotationChanges) {
	    // A context annotation change reloads all of the engine's history and overview channels,
	    // not just this one.
	    engine.reloadChannels(((MCAEngine) engine).getHistoryChannels());
	    engine.reloadChannels(((MCAEngine) engine).getOverViewChannels());
	} else {
	    super.reloadChannel(reloadAfterContextAnnotationChanges);
	}
    }

    public boolean isSecondaryAxisChannel() {
	double min = getDefaultMin();
	double max = getDefaultMax();

	// True only for a positive default min with max at least 10000 times it. Example: min 0.001
	// and max 10 give exactly 10000, so true; a min of 0 or less gives false.
	return min > 0 && (max / min) >= 10000;
    }

    public void setDynamicUnits(final String dynamicUnits) {
	// An equal non-null value returns early; when the current value is null the method always
	// assigns and fires.
	if (this.dynamicUnits != null && this.dynamicUnits.equals(dynamicUnits)) {
	    return;
	}

	String oldValue = this.dynamicUnits;
	this.dynamicUnits = dynamicUnits;
	firePropertyChange("dynamicUnits", oldValue, dynamicUnits);
    }

    public String getDynamicUnits() {
	return dynamicUnits;
    }

    /**
     * Fires no event; the zScaleData listener reads this value and rewrites it after a match.
     */
    void setForcedName(String forcedName) {
	this.forcedName = forcedName;
    }

    public String getForcedName() {
	return this.forcedName;
    }

    /**
     * A null array sets the full name as the description. Otherwise it builds HTML: a header of
     * context/server/device [property], then one "device: source" line per non-empty source.
     */
    void setArchiveSources(final String[] sources) {
	if (sources != null) {
	    StringBuilder sb = new StringBuilder(1500);

	    sb.append("<html>");
	    sb.append(historyParameters.getHistoryContext());
	    sb.append('/');
	    sb.append(historyParameters.getHistoryServer());
	    sb.append('/');
	    sb.append(historyParameters.getHistoryDevice());
	    sb.append(" [");
	    sb.append(historyParameters.getHistoryProperty());
	    sb.append(']');
	    sb.append("<br>");

	    String[] devices = getDevicesArray();

	    for (int i = 0; i < sources.length; i++) {
		if (!sources[i].isEmpty()) {
		    // Per-source device labels are used only when there is one device per source;
		    // otherwise every line carries the connection's device name.
		    if (devices != null && devices.length == sources.length) {
			sb.append(devices[i]);
		    } else {
			sb.append(getConnectionParameters().getDeviceName());
		    }
		    sb.append(':').append(' ');
		    sb.append(sources[i]);
		    if (i < sources.length - 1) {
			sb.append("<br>");
		    }
		}
	    }

	    sb.append("</html>");
	    detailedDescription = sb.toString();
	} else {
	    detailedDescription = getFullName();
	}
    }

}
