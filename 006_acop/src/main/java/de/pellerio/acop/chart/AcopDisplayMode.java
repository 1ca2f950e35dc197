package de.pellerio.acop.chart;

/**
 * How a trace is drawn. Charts pass the ordinal to {@link Acop#setDisplayMode(int)} and
 * configurations store it, so the order of the constants is part of the saved format.
 */
public enum AcopDisplayMode {
    PolyLine, BarLine, Dots, PolyLineDots, SimpleHistogram, Annotation, Status, Rectangle, BarlineGantt, PolyLineCross
}
