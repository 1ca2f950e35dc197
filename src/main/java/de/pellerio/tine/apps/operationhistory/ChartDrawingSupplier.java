/*
 * Cycles through JFreeChart's default paint sequence for chart series, and resetting starts again
 * at the first colour.
 */
package de.pellerio.tine.apps.operationhistory;

import java.awt.Paint;

import org.jfree.chart.plot.DefaultDrawingSupplier;

class ChartDrawingSupplier extends DefaultDrawingSupplier {

    private static final long serialVersionUID = 1L;
    private int paintIndex;

    
    public Paint getNextPaint() {
        // The modulo wraps the counter, so with n paints, call n+1 returns the first paint again.
        return DEFAULT_PAINT_SEQUENCE[paintIndex++
            % DEFAULT_PAINT_SEQUENCE.length];
    }

    public void resetPaintIndex()
    {
        paintIndex = 0;
    }
}
