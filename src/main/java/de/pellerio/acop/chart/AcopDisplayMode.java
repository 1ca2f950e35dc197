package de.pellerio.acop.chart;

/**
 * How a trace is drawn. Charts pass the ordinal to {@link Acop#setDisplayMode(int)} and
 * configurations store it, so the order of the constants is part of the saved format: the first
 * three are the modes of the older interface ({@link Acop.displayModes}), and the bunch monitor
 * asks for its bars with the plain number 2.
 */
public enum AcopDisplayMode {
    PolyLine, Dots, BarLine, PolyLineDots, SimpleHistogram, Annotation, Status, Rectangle, BarlineGantt, PolyLineCross
}
