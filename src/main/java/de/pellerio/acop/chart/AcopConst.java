package de.pellerio.acop.chart;

/**
 * Shared settings of the chart bean.
 */
public class AcopConst {

    /**
     * Number of points a trace keeps when values are appended to it; charts set it before they
     * create their Acop and pass it to {@link Acop#setScreenDepth(int)}.
     */
    public static int MAX_DISPLAY = 1500;

    private AcopConst() {
    }
}
