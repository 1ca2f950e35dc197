package de.pellerio.acop.chart;

/**
 * An {@link AcopListener} that ignores every event; subclasses override the ones they need.
 */
public abstract class AcopAdapter implements AcopListener {

    public void acopMouseClick(AcopEvent evt) {
    }

    public void acopMouseDoubleClick(AcopEvent evt) {
    }

    public void acopMouseMove(AcopEvent evt) {
    }

    public void acopMouseEnter(AcopEvent evt) {
    }

    public void acopMouseExit(AcopEvent evt) {
    }

    public void acopMouseZoom(AcopEvent evt) {
    }

    public void acopMousePressed(AcopEvent evt) {
    }

    public void acopReceive(AcopEvent evt) {
    }
}
