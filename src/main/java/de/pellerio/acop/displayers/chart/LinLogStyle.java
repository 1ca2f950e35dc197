package de.pellerio.acop.displayers.chart;

/**
 * The scale of a chart axis: linear or logarithmic.
 */
public enum LinLogStyle {
    LIN, LOG
}
