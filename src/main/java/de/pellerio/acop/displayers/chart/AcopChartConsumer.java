package de.pellerio.acop.displayers.chart;

/**
 * Feeds one trace of an {@link de.pellerio.acop.displayers.AcopChartReorg}: each update replaces
 * the trace with the given values, drawn over their index.
 */
public interface AcopChartConsumer {

    /**
     * @param time time stamp of the values in milliseconds since 1970
     * @param values the new samples of the trace
     */
    void updateValue(long time, double[] values) throws com.cosylab.util.CommonException;
}
