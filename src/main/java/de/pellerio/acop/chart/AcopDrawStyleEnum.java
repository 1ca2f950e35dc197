package de.pellerio.acop.chart;

/**
 * Line patterns of a trace: solid, dashed or dotted.
 */
public enum AcopDrawStyleEnum {
    PS_SOLID, PS_DASH, PS_DOT
}
