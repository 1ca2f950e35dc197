package de.pellerio.tine.apps.common.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.acop.chart.Acop;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.ChartMouseAdapter;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The chart beans of the applications drive the chart bean through AbstractChart: auto scaling
 * with range events, and the zoom made with the mouse that resetZoom takes back.
 */
public class AbstractChartAcopTest {

    private static class Chart extends AbstractChart {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean canAutoScale() {
            return true;
        }

        @Override
        protected void redraw() {
        }

        @Override
        public AcopGraphParameters[] exportParameters() {
            return new AcopGraphParameters[0];
        }
    }

    @Test
    public void autoScaleAndMouseZoomThroughTheChart() {
        Chart chart = new Chart();
        chart.setSize(400, 300);
        Acop acop = chart.getAcop();
        acop.setSize(400, 300);
        final Map<String, Object> events = new HashMap<String, Object>();
        chart.addPropertyChangeListener((PropertyChangeEvent e) -> events.put(e.getPropertyName(), e.getNewValue()));
        acop.draw(new double[] { 4, 9, 6 }, new double[] { 100, 200, 300 });
        chart.autoScaleOnce();
        assertEquals(100, chart.getXRangeMin(), 0);
        assertEquals(300, chart.getXRangeMax(), 0);
        assertEquals(4, chart.getYRangeMin(), 0);
        assertEquals(9, chart.getYRangeMax(), 0);
        assertEquals(300.0, events.get(AbstractChart.X_RANGE_MAX));
        assertEquals(4.0, events.get(AbstractChart.Y_RANGE_MIN));

        // a mouse drag over the middle zooms; the chart learns it from the zoom event
        List<ChartMouseEvent> zooms = new ArrayList<>();
        chart.addChartMouseListener(ChartMouseAdapter.zoomed(zooms::add));
        Rectangle r = new Rectangle(acop.getWidth() / 4, acop.getHeight() / 4, acop.getWidth() / 2, acop.getHeight() / 2);
        drag(acop, r);
        assertTrue(chart.isZoomed());
        assertEquals(1, zooms.get(0).getZoomIndex());
        assertTrue(chart.getZoomedMin() > 100 && chart.getZoomedMax() < 300 && chart.getZoomedMin() < chart.getZoomedMax());
        // ranges are not set while zoomed, and the chart's own range stays
        chart.setYRangeMax(50);
        assertEquals(9, chart.getYRangeMax(), 0);

        chart.resetZoom();
        assertFalse(chart.isZoomed());
        assertFalse(acop.isZoomed());
        chart.setYRangeMax(50);
        assertEquals(50, chart.getYRangeMax(), 0);
        // after the reset a new zoom is the first step again
        drag(acop, r);
        assertEquals(1, zooms.get(zooms.size() - 1).getZoomIndex());
    }

    private static void drag(Acop acop, Rectangle r) {
        mouse(acop, MouseEvent.MOUSE_PRESSED, r.x, r.y);
        mouse(acop, MouseEvent.MOUSE_DRAGGED, r.x + r.width, r.y + r.height);
        mouse(acop, MouseEvent.MOUSE_RELEASED, r.x + r.width, r.y + r.height);
    }

    private static void mouse(Acop acop, int id, int x, int y) {
        acop.dispatchEvent(new MouseEvent(acop, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }
}
