package de.pellerio.acop.chart;

/**
 * Axis styles: the first part names the x axis (linear, logarithmic or time), the second the y axis.
 */
public enum AcopGraphStyleEnum {
    LinLin, LinLog, LogLin, LogLog, TimeLin, TimeLog;

    /**
     * @return true if the x axis is logarithmic
     */
    public boolean isXLog() {
        return this == LogLin || this == LogLog;
    }

    /**
     * @return true if the y axis is logarithmic
     */
    public boolean isYLog() {
        return this == LinLog || this == LogLog || this == TimeLog;
    }

    /**
     * @return true if the x axis shows time (seconds since 1970 UTC)
     */
    public boolean isXTime() {
        return this == TimeLin || this == TimeLog;
    }
}
