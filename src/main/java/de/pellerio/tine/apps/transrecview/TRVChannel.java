/*
 * Presents one transient-recorder trace as a scatter-chart channel whose data comes only from a
 * history source, and every live-mode entry point throws. Raw samples arrive through setTineData.
 * getData passes them through transformData before the base class handles them. Once an
 * EventHeader is set, that transform turns sample indices into seconds and raw counts into
 * engineering units, and setHeader also takes the default range and units from the header's DHS
 * block. getValueAt and updateTouchedValue read the visible time axis under the shared mutex to
 * find the sample nearest a given time.
 */
package de.pellerio.tine.apps.transrecview;

import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.channel.CommonScatterChannel;
import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.eventArchive.DHS;

public class TRVChannel extends CommonScatterChannel {

    /**
     * Builds a TINE polling connection from the history context, server, device and property, with
     * 1000 as the last argument.
     */
    private static ConnectionParameters createConnectionParameters(final HistoryParameters p) {
        return new ConnectionParameters("TINE", p.getHistoryContext(), p.getHistoryServer(), p.getHistoryDevice(),
                p.getHistoryProperty(), AccessMode.POLL, 1000);
    }

    private boolean selected = true;
    private Configuration configuration;
    /**
     * Event header whose DHS block supplies sampling rate, pre-trigger count and EGU scaling; null
     * leaves the data untransformed.
     */
    private EventHeader header;
    private int eventIndex;

    TRVChannel(final TRVEngine engine, final HistoryParameters param, final Configuration configuration) {
        super(engine, TRVChannel.createConnectionParameters(param), param, "Percentage of Maximum", "", Double.NaN,
                Double.NaN, configuration.getDevice());

        // The base implementation is called directly because this class's own setLive ignores
        // false and throws on true, so only this call takes the base class out of live mode.
        super.setLive(false);
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setSelected(final boolean selected) {
        if (this.selected == selected)
            return;
        this.selected = selected;

        this.firePropertyChange("selected", !selected, selected);
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setLive(final boolean live) {
        // Turning live mode off is accepted and does nothing; only true is rejected.
        if (live)
            throw new UnsupportedOperationException("Live mode not supported.");
    }

    protected synchronized void startLive() {
        throw new UnsupportedOperationException("Live mode not supported.");
    }

    protected void clearData() {
    }

    public void updateValue(final long timestamp, final long systemstamp, final long userstamp, final double[] value)
            throws CommonException {
        throw new UnsupportedOperationException("Live mode not supported.");
    }

    @Override
    public void setTineData(final double[][] tineData) {
        // When no x row is supplied, x becomes the sample index, e.g. a 3-value y row gets x = {0,
        // 1, 2}; the caller's array is changed in place.
        if (tineData[0] == null) {
            final double[] data = new double[tineData[1].length];
            for (int i = 0; i < data.length; i++) {
                data[i] = i;
            }
            tineData[0] = data;
        }

        super.setTineData(tineData);
    }

    private double[][] transformData(final double[][] orgData) {
        if (header == null)
            return getRegularData(orgData);

        // The output length follows the x row, so the y row must be at least as long.
        final double[][] data = new double[2][orgData[0].length];

        final DHS dhs = header.getDhs();

        double factor = 1;
        // Counts-to-EGU factor, kept at 1 when HighCount is zero to avoid dividing by zero; e.g.
        // HighEGU 10 and HighCount 4096 turn a raw 2048 into 5.0.
        if (dhs.HighCount != 0) {
            factor = dhs.HighEGU / (double) dhs.HighCount;
        }

        // x becomes seconds relative to the trigger: with SamplingRate 1000 and 100 pre-trigger
        // values, sample 150 maps to (150 - 100) / 1000 = 0.05.
        final double xf = 1.0 / dhs.SamplingRate;
        final double offset = dhs.numPreTriggerValues;

        for (int i = 0; i < orgData[0].length; i++) {
            data[0][i] = xf * (orgData[0][i] - offset);
            data[1][i] = orgData[1][i] * factor;
        }

        return data;
    }

    /**
     * Single-point form of the same mapping, used by the nearest-sample lookups, which read only
     * the y element.
     */
    private double[] transformData(final double orgData, final double time) {
        if (header == null)
            return new double[] { time, orgData };

        final double[] data = new double[2];

        final DHS dhs = header.getDhs();

        double factor = 1;
        if (dhs.HighCount != 0) {
            factor = dhs.HighEGU / (double) dhs.HighCount;
        }

        final double xf = 1.0 / dhs.SamplingRate;
        final double offset = dhs.numPreTriggerValues;

        data[0] = xf * (time - offset);
        data[1] = orgData * factor;

        return data;
    }

    public int getEventIndex() {
        return eventIndex;
    }

    public void setEventIndex(final int index) {
        if (this.eventIndex == index)
            return;

        final int oldValue = this.eventIndex;
        this.eventIndex = index;

        this.firePropertyChange("eventIndex", oldValue, eventIndex);
    }

    @Override
    public TRVChannel clone() {
        // Display state is copied first and the header last, because setHeader may replace the
        // default range, max, min and units that the earlier setters copied.
        final TRVChannel channel = new TRVChannel((TRVEngine) engine, this.getHistoryParameters(), configuration);

        channel.setAutoScale(this.isAutoScale());
        channel.setColor(this.getColor());
        channel.setDefaultMax(this.getOriginalDefaultMax());
        channel.setDefaultMin(this.getOriginalDefaultMin());
        channel.setMax(this.getMax());
        channel.setMin(this.getMin());
        channel.setDevicesArray(this.getDevicesArray());
        channel.setScaledData(this.isScaledData());
        channel.setSelectedIndex(this.getSelectedIndex());
        channel.setStatus(this.getStatus());
        channel.setStyle(this.getStyle());
        channel.setUnits(this.getYUnits());

        channel.setTineData(this.getTineData());
        channel.setEventIndex(this.getEventIndex());
        channel.setHeader(this.header);

        return channel;
    }

    private void overrideCharacteristics(final EventHeader header) {
        originalDefaultMax = header.getDhs().HighEGU;
        originalDefaultMin = header.getDhs().LowEGU;

        // Max moves only if it still equals the old default, so a range the user changed is kept;
        // this check must run before setDefaultMax replaces that default, and the same holds for
        // min below.
        if (getMax() == getDefaultMax()) {
            setMax(header.getDhs().HighEGU, true);
        }
        setDefaultMax(header.getDhs().HighEGU);
        if (getMin() == getDefaultMin()) {
            setMin(header.getDhs().LowEGU, true);
        }
        setDefaultMin(header.getDhs().LowEGU);
        setUnits(header.getDhs().egu);
        setXUnits("seconds");
    }

    void setHeader(final EventHeader header) {
        // A null header leaves the defaults and units applied earlier in place; either way the
        // base class is then asked to update the visible data.
        this.header = header;

        if (header != null)
            overrideCharacteristics(header);
        updateVisibleData(false);
    }

    @Override
    protected double[][] getData(final double[][] orgData) {
        // Scaling and time conversion run before the base class's own processing of the data.
        return super.getData(transformData(orgData));
    }

    public EventHeader getHeader() {
        return header;
    }

    @Override
    public String getFullName() {
        // With a header, the trimmed DHS channel ID takes the place of the device part of the
        // name.
        if (header == null)
            return super.getFullName();
        return historyParameters.getHistoryContext() + "/" + historyParameters.getHistoryServer() + "/"
                + header.getDhs().channelID.trim() + "/" + historyParameters.getHistoryProperty();
    }

    public String getShortName() {
        if (header == null)
            return getConfiguration().getDeviceServer() + "/" + getConfiguration().getDevice();
        return getConfiguration().getDeviceServer() + "/" + header.getDhs().channelID;
    }

    /**
     * Finds the sample nearest a time and records its EGU value as the last touched value; it
     * returns without change when there is no data or the channel is destroyed.
     */
    public void updateTouchedValue(final double value) {
        synchronized (mutex) {
            if (tineData == null || tineData[0].length == 0)
                return;
            if (isDestroyed())
                return;

            // Raw y values come from the tine data but times come from the already transformed
            // visible data, so both rows are expected to have the same length n.
            final double[] data = getTineData()[1];
            final double[] timeData = getVisibleData()[0];

            if (timeData.length == 0)
                return;

            final int n = data.length;
            if (n == 0)
                return;

            // Times outside the visible range clamp to the first or last sample.
            if (value <= timeData[0]) {
                this.setLastTouchedValue(this.transformData(data[0], timeData[0])[1]);
                return;
            }

            if (value >= timeData[n - 1]) {
                this.setLastTouchedValue(this.transformData(data[n - 1], timeData[n - 1])[1]);
                return;
            }

            for (int i = 0; i < n - 1; i++) {
                if (timeData[i] <= value && timeData[i + 1] >= value) {
                    // Nearest neighbour by midpoint: with times 0, 0.1 and 0.2 and a value of
                    // 0.16, the interval at i = 1 has midpoint 0.15, so sample 2 is chosen.
                    if (value <= (timeData[i] + timeData[i + 1]) / 2) {
                        this.setLastTouchedValue(this.transformData(data[i], timeData[i])[1]);
                    } else {
                        this.setLastTouchedValue(this.transformData(data[i + 1], timeData[i + 1])[1]);
                    }
                    return;
                }
            }
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj != null && (obj instanceof TRVChannel)) {
            final boolean s = super.equals(obj);

            // The header takes part only when this channel has one; a channel without a header
            // compares by the base class alone.
            if (header != null) {
                return s && this.getHeader().equals(((TRVChannel) obj).getHeader());
            } else {
                return s;
            }

        }

        return false;
    }

    @Override
    public int hashCode() {
        // Based only on the history parameters, so channels that differ only by header share a
        // hash code.
        return this.getHistoryParameters().hashCode();
    }

    /**
     * Same nearest-sample lookup as updateTouchedValue, but it returns the EGU value, or NaN when
     * there is no data, the channel is destroyed or no interval matches.
     */
    public double getValueAt(final double value) {
        synchronized (mutex) {
            if (tineData == null || tineData[0].length == 0)
                return Double.NaN;
            if (isDestroyed())
                return Double.NaN;

            final double[] data = getTineData()[1];
            final double[] timeData = getVisibleData()[0];

            if (timeData.length == 0)
                return Double.NaN;

            final int n = data.length;
            if (n == 0)
                return Double.NaN;

            if (value <= timeData[0]) {
                return this.transformData(data[0], timeData[0])[1];
            }

            if (value >= timeData[n - 1]) {
                return this.transformData(data[n - 1], timeData[n - 1])[1];
            }

            for (int i = 0; i < n - 1; i++) {
                if (timeData[i] <= value && timeData[i + 1] >= value) {
                    if (value <= (timeData[i] + timeData[i + 1]) / 2) {
                        return this.transformData(data[i], timeData[i])[1];
                    } else {
                        return this.transformData(data[i + 1], timeData[i + 1])[1];
                    }
                }
            }
        }

        return Double.NaN;
    }
}
