package de.pellerio.acop.chart;

/**
 * How a mouse drag zooms: in both directions, or along x only (the y range stays).
 */
public enum AcopZoomingStyleEnum {
    BufferedZoom, BufferedZoomHorizontal
}
