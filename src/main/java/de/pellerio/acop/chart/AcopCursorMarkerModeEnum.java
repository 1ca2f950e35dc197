package de.pellerio.acop.chart;

/**
 * The cursor marker that follows the mouse: none, a vertical line, or a cross hair.
 */
public enum AcopCursorMarkerModeEnum {
    NoMarker, Vertical, CrossHair
}
