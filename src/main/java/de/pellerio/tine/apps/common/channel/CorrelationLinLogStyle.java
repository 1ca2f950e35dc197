package de.pellerio.tine.apps.common.channel;

/**
 * Axis styles of a correlation chart: the first part names the horizontal axis, the second the
 * vertical one.
 */
public enum CorrelationLinLogStyle {
    LINLIN, LINLOG, LOGLIN, LOGLOG
}
