package de.pellerio.acop.chart;

import java.util.EventListener;

/**
 * Receives the mouse events of an {@link Acop} chart, with the mouse position in data coordinates.
 */
public interface AcopListener extends EventListener {

    void acopMouseClick(AcopEvent evt);

    void acopMouseDoubleClick(AcopEvent evt);

    void acopMouseMove(AcopEvent evt);

    void acopMouseEnter(AcopEvent evt);

    void acopMouseExit(AcopEvent evt);

    /**
     * Called after a mouse drag zoomed the chart (or a double click undid a zoom).
     */
    void acopMouseZoom(AcopEvent evt);

    void acopMousePressed(AcopEvent evt);

    /**
     * Called when new data was drawn into a trace.
     */
    void acopReceive(AcopEvent evt);
}
