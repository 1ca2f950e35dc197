package de.pellerio.acop.chart;

import java.awt.Point;
import java.util.EventObject;

/**
 * A mouse event of an {@link Acop} chart. The mouse point is in component pixels, the position in
 * data coordinates of the primary axes. The histo index is the index of the sample nearest to the
 * mouse x in the first trace (the bar under the mouse for bar charts), -1 if there is none.
 */
public class AcopEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Point mousePoint;
    private final double mousePositionX;
    private final double mousePositionY;
    private final int histoIndex;
    private final double zoomXMin;
    private final double zoomXMax;
    private boolean consumed;

    public AcopEvent(Object source, Point mousePoint, double x, double y, int histoIndex, double zoomXMin, double zoomXMax) {
        super(source);
        this.mousePoint = mousePoint;
        this.mousePositionX = x;
        this.mousePositionY = y;
        this.histoIndex = histoIndex;
        this.zoomXMin = zoomXMin;
        this.zoomXMax = zoomXMax;
    }

    public Point getMousePoint() {
        return mousePoint;
    }

    public double getMousePositionX() {
        return mousePositionX;
    }

    public double getMousePositionY() {
        return mousePositionY;
    }

    public int getHistoIndex() {
        return histoIndex;
    }

    public double getZoomXMin() {
        return zoomXMin;
    }

    public double getZoomXMax() {
        return zoomXMax;
    }

    /**
     * Stops the event from reaching the listeners registered after the current one.
     */
    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
