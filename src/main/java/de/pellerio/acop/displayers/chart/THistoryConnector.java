/*
 * Loads archived trace data for one history channel as two parallel arrays, timestamps first and
 * values second. The data comes from THistory, or in simulate mode is 1000 random values between
 * 60 and 63 spaced evenly from start toward stop. Samples with a zero timestamp are dropped, and
 * with checkForBadData set, values above 1E30 are dropped too.
 */
package de.pellerio.acop.displayers.chart;

import com.cosylab.util.PrimitiveDoubleList;

import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.types.DBLDBL;

/**
 * Backend for connecting to the History and retrieve the trace data.
 */
public class THistoryConnector {

    private boolean simulate;
    private boolean checkForBadData;
    private int timeout = 3000;

    /**
     * Synchronized on the instance, so concurrent loads run one at a time. The fixed 1000-slot
     * buffer caps one call at 1000 samples; in simulation, start 0 and stop 1000 give timestamps
     * 0, 1, …, 999.
     */
    protected synchronized double[][] getHistoryData(String context, String server, String device, String property, int index, double start, double stop) {
        DBLDBL[] data = new DBLDBL[1000]; // data[sampleNumber]=[sampleAmplitude][TimeStamp]
        if (simulate) {
            double span = stop - start;
            for (int i = 0; i < data.length; i++) {
                data[i] = new DBLDBL((Math.random() * 3) + 60, start + (span / data.length) * i);
            }
        } else {
            // THistory takes property before device, unlike this method's parameter order.
            THistory.getArchivedData(context, server, property, device, index, start, stop, data, timeout);
        }

        PrimitiveDoubleList x = new PrimitiveDoubleList();
        PrimitiveDoubleList y = new PrimitiveDoubleList();

        if (isCheckForBadData()) {
            for (int i = 0; i < data.length; i++) {
                // ensure there is a valid time stamp
                if (data[i].d2val != 0.d && !(data[i].d1val > 1E30)) {
                    x.add(data[i].d2val);
                    y.add(data[i].d1val);
                }
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                // ensure there is a valid time stamp
                if (data[i].d2val != 0.d) {
                    x.add(data[i].d2val);
                    y.add(data[i].d1val);
                }

            }
        }
        // The preallocated rows are replaced by the toArray results: row 0 holds timestamps, row 1
        // values.
        double[][] result = new double[2][x.size()];
        result[0] = x.toArray();
        result[1] = y.toArray();
        return result;
    }

    public double[][] loadHistory(HistoryParameters hp, double start, double stop) {
        if (hp == null) {
            // Fails fast instead of dereferencing null when reading the channel fields.
            throw new IllegalArgumentException("History parameters can not be null.");
        }
        return getHistoryData(hp.getHistoryContext(), hp.getHistoryServer(), hp.getHistoryDevice(), hp.getHistoryProperty(), hp.getHistoryIndex(), start, stop);
    }

    public boolean isCheckForBadData() {
        return checkForBadData;
    }

    public void setCheckForBadData(boolean checkForBadData) {
        this.checkForBadData = checkForBadData;
    }

    /**
     * @return the simulate
     */
    public boolean isSimulate() {
        return simulate;
    }

    /**
     * @param simulate the simulate to set
     */
    public void setSimulate(boolean simulate) {
        this.simulate = simulate;
    }

    /**
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
