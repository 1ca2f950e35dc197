/*
 * Checks the Acop chart bean without a window: each chart is sized by hand and painted into an
 * image, and the tests look at pixel colours, at the ranges that autoScale chooses, at sample
 * depth and trace statistics, and at zooming driven by mouse events dispatched straight to the
 * component. The toPx, toPy, fromPx and fromPy mappings, applied to the plot area rectangle, tie
 * data values to pixels, so expected pixel positions come from the chart itself rather than from
 * fixed coordinates.
 */
package de.pellerio.acop.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Draws traces with the chart bean and checks the picture, the scaling rules and the zoom rules.
 */
public class AcopChartTest {

    /**
     * The chart is never put in a window, so it needs an explicit size before getPlotArea and
     * paint give useful results.
     */
    private static Acop chart() {
        Acop acop = new Acop();
        acop.setSize(400, 300);
        return acop;
    }

    private static BufferedImage paint(Acop acop) {
        // TYPE_INT_RGB has no alpha channel, so getRGB returns opaque colours that compare
        // directly with Color.getRGB.
        BufferedImage img = new BufferedImage(acop.getWidth(), acop.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        acop.paint(g);
        g.dispose();
        return img;
    }

    /** True if a pixel of the colour lies within 2 pixels of (x, y). */
    private static boolean near(BufferedImage img, int x, int y, Color c) {
        // A 5 by 5 pixel neighbourhood absorbs rounding in toPx and toPy and the width of the
        // drawn line.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int px = x + dx, py = y + dy;
                if (px >= 0 && py >= 0 && px < img.getWidth() && py < img.getHeight() && img.getRGB(px, py) == c.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int count(BufferedImage img, Color c) {
        int n = 0;
        // Counts exact colour matches over the whole image, so a result of 0 means no pixel at all
        // was drawn in that colour.
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if (img.getRGB(x, y) == c.getRGB()) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void drawsTracesWhereTheirPointsLieAfterAutoScale() {
        Acop acop = chart();
        double[] x = { 0, 1, 2, 3, 4 };
        double[] y = { 2, 8, 3, 6, 4 };
        acop.setForeground(Color.RED);
        acop.setDrawWidth(2);
        // y comes before x, and the returned handle identifies the trace for clearScreen and for
        // the statistics calls.
        int line = acop.draw(y, x);
        acop.setForeground(Color.BLUE);
        // Set before the second draw, so the blue trace is drawn as dots while the red one stays a
        // line.
        acop.setDisplayMode(AcopDisplayMode.Dots.ordinal());
        int dots = acop.draw(new double[] { 5, 5 }, new double[] { 1.5, 2.5 });
        // The blue dots at x 1.5 to 2.5 and y 5 lie inside the red trace's extent, so the ranges
        // come from the red trace: x 0 to 4 and y 2 to 8.
        acop.autoScale(true, true, true, true);
        assertEquals(0, acop.getXMin(), 0);
        assertEquals(4, acop.getXMax(), 0);
        assertEquals(2, acop.getYMin(), 0);
        assertEquals(8, acop.getYMax(), 0);

        BufferedImage img = paint(acop);
        Rectangle r = acop.getPlotArea();
        for (int i = 0; i < x.length; i++) {
            int px = (int) Math.round(acop.toPx(x[i], r));
            int py = (int) Math.round(acop.toPy(y[i], r, false));
            assertTrue("red at point " + i, near(img, px, py, Color.RED));
        }
        // The blue dot at (1.5, 5) must appear where the chart maps that point.
        assertTrue(near(img, (int) Math.round(acop.toPx(1.5, r)), (int) Math.round(acop.toPy(5, r, false)), Color.BLUE));
        // a point off every trace carries neither colour
        int px = (int) Math.round(acop.toPx(0.5, r)), py = (int) Math.round(acop.toPy(7.5, r, false));
        // On the red segment from (0, 2) to (1, 8), the value at x = 0.5 is 5, so the point (0.5,
        // 7.5) lies off every trace.
        assertFalse(near(img, px, py, Color.RED) || near(img, px, py, Color.BLUE));

        // Clearing one handle removes only that trace, so blue pixels remain. The freed handle is
        // then given to the next draw.
        acop.clearScreen(line);
        img = paint(acop);
        assertEquals(0, count(img, Color.RED));
        assertTrue(count(img, Color.BLUE) > 0);
        // the freed handle is handed out again
        assertEquals(line, acop.draw(y, x));
        // Handle -1 removes every trace; the check uses the blue trace to show it.
        acop.deleteScreen(-1);
        assertEquals(0, count(paint(acop), Color.BLUE));
        assertTrue(dots != line);
    }

    @Test
    public void autoScaleRules() {
        Acop acop = chart();
        acop.draw(new double[] { 3, 3, 3 });
        // All three values are 3, so the data has no span. The y range is widened by a tenth of
        // the value, 3 ± 0.3, giving 2.7 to 3.3, and x runs over the sample indices 0 to 2.
        acop.autoScale(true, true, true, true);
        // flat data is widened by a tenth of its value, x spans the sample index
        assertEquals(2.7, acop.getYMin(), 1e-9);
        assertEquals(3.3, acop.getYMax(), 1e-9);
        assertEquals(0, acop.getXMin(), 0);
        assertEquals(2, acop.getXMax(), 0);

        acop.clearScreen();
        acop.draw(new double[] { 0.13, 7.2 }, new double[] { 0.3, 9.6 });
        acop.setYBestScale(true);
        // Only the third flag is set, and only the y maximum changes: best scale lifts 7.2 up to
        // 8, while the minimum stays at 2.7 from the previous scaling.
        acop.autoScale(false, false, true, false);
        // only the y maximum moves, to a whole tick step
        assertEquals(2.7, acop.getYMin(), 1e-9);
        assertEquals(8, acop.getYMax(), 1e-9);
        acop.autoScale(true, true, false, true);
        // Now the y minimum moves, and best scale takes 0.13 down to 0, while x, which has no best
        // scale, takes the data extent.
        assertEquals(0, acop.getYMin(), 1e-9);
        // x has no best scale: the data extent
        assertEquals(0.3, acop.getXMin(), 1e-9);
        assertEquals(9.6, acop.getXMax(), 1e-9);

        // log axis: best scale goes to whole decades, values <= 0 are left out of the range
        acop.clearScreen();
        acop.setGraphStyle(AcopGraphStyleEnum.LinLog.ordinal());
        acop.draw(new double[] { 0.02, 350 });
        acop.autoScale(false, false, true, true);
        // On the log axis 0.02 goes down to the decade 0.01 and 350 up to 1000.
        assertEquals(0.01, acop.getYMin(), 1e-12);
        assertEquals(1000, acop.getYMax(), 1e-9);

        // bars with labels take a slot each and start at 0; the secondary axis scales apart
        acop = chart();
        acop.setDisplayMode(AcopDisplayMode.BarLine.ordinal());
        // Three labelled bars take the slots 0, 1 and 2, each half a unit wide on either side, so
        // x runs from -0.5 to 2.5 and y from 0 to the tallest bar, 9.
        acop.draw(new int[] { 5, 9, 7 }, null, null, new String[] { "a", "b", "c" }, 0, 0);
        acop.setDisplayMode(AcopDisplayMode.PolyLine.ordinal());
        // The true argument puts this trace on the secondary axis. Its range of -40 to 60 is
        // scaled apart and leaves the primary range of 0 to 9 unchanged.
        acop.draw(new double[] { -40, 60, 10 }, null, true);
        acop.autoScale(true, true, true, true);
        assertEquals(-0.5, acop.getXMin(), 1e-9);
        assertEquals(2.5, acop.getXMax(), 1e-9);
        assertEquals(0, acop.getYMin(), 1e-9);
        assertEquals(9, acop.getYMax(), 1e-9);
        assertEquals(-40, acop.getSecondaryYMin(), 1e-9);
        assertEquals(60, acop.getSecondaryYMax(), 1e-9);
    }

    @Test
    public void appendKeepsTheDepthAndStatisticsFollowTheData() {
        Acop acop = chart();
        // The trace holds at most three samples. After the two appends below the points (11, 2),
        // (12, 3) and (13, 9) remain, with a mean of 14/3. Their squared deviations add up to
        // 258/9, which gives the population standard deviation sqrt(258/27).
        int h = acop.draw(new double[] { 1, 2 }, new double[] { 10, 11 }, null, null, 2, 3);
        acop.appendScreen(3, 12, h);
        acop.appendScreen(9, 13, h);
        acop.autoScale(true, true, true, true);
        // the oldest sample went once three were held
        assertEquals(11, acop.getXMin(), 0);
        assertEquals(13, acop.getXMax(), 0);
        assertEquals(2, acop.getYDataMin(h), 0);
        assertEquals(9, acop.getYDataMax(h), 0);
        assertEquals(14 / 3.0, acop.getYDataMean(h), 1e-9);
        assertEquals(Math.sqrt(258.0 / 27), acop.getYDataStdDiv(h), 1e-9);

        // a sample right of the x range moves the range along, keeping its width
        acop.setXMin(0);
        // The range 0 to 20 is 20 wide, so an append at x = 25 shifts it to 5 to 25.
        acop.setXMax(20);
        acop.appendScreen(1, 25, h);
        assertEquals(5, acop.getXMin(), 0);
        assertEquals(25, acop.getXMax(), 0);

        // with persistence, handle -1 clears down to the newest traces
        Acop p = chart();
        int a = p.draw(new double[] { 1 });
        int b = p.draw(new double[] { 2 });
        int c = p.draw(new double[] { 3 });
        // Handle -1 with 1 keeps only the newest trace. Traces a and b are cleared, so their
        // maximum becomes NaN.
        p.clearScreen(-1, 1);
        assertTrue(Double.isNaN(p.getYDataMax(a)) && Double.isNaN(p.getYDataMax(b)));
        assertEquals(3, p.getYDataMax(c), 0);

        // tags: 1 sets, -1 asks, 0 removes
        assertFalse(acop.isTagged(1, -1, h));
        assertTrue(acop.isTagged(1, 1, h));
        assertTrue(acop.isTagged(1, -1, h));
        // Removing the tag returns false, matching the untagged state.
        assertFalse(acop.isTagged(1, 0, h));
    }

    private static void mouse(Acop acop, int id, int x, int y, int clicks) {
        // dispatchEvent hands the event to the component on the calling thread, so the listeners
        // have run by the time this returns.
        acop.dispatchEvent(new MouseEvent(acop, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1));
    }

    @Test
    public void mouseDragZoomsAndDoubleClickGoesBack() {
        Acop acop = chart();
        acop.setXMin(0);
        acop.setXMax(100);
        acop.setYMin(0);
        acop.setYMax(10);
        acop.draw(new double[] { 1, 2, 3 }, new double[] { 10, 50, 90 });
        final List<AcopEvent> zooms = new ArrayList<AcopEvent>();
        final List<AcopEvent> clicks = new ArrayList<AcopEvent>();
        acop.addAcopListener(new AcopAdapter() {
            @Override
            public void acopMouseZoom(AcopEvent evt) {
                zooms.add(evt);
            }

            @Override
            public void acopMouseClick(AcopEvent evt) {
                clicks.add(evt);
            }
        });
        Rectangle r = acop.getPlotArea();
        // Data x from 20 to 60 and y from 8 to 2 become the pixel corners of the drag rectangle.
        int x0 = (int) Math.round(acop.toPx(20, r)), x1 = (int) Math.round(acop.toPx(60, r));
        int y0 = (int) Math.round(acop.toPy(8, r, false)), y1 = (int) Math.round(acop.toPy(2, r, false));
        mouse(acop, MouseEvent.MOUSE_PRESSED, x0, y0, 1);
        mouse(acop, MouseEvent.MOUSE_DRAGGED, x1, y1, 1);
        mouse(acop, MouseEvent.MOUSE_RELEASED, x1, y1, 1);
        assertTrue(acop.isZoomed());
        assertEquals(1, zooms.size());
        assertEquals(20, zooms.get(0).getZoomXMin(), 0.5);
        assertEquals(60, zooms.get(0).getZoomXMax(), 0.5);
        // the chart's own range stays, the view shows the zoomed part
        assertEquals(100, acop.getXMax(), 0);
        // The zoom leaves the chart's own range unchanged and changes only the view, so the centre
        // pixel maps to the middle of the zoom box: x 40, halfway between 20 and 60, and y 5,
        // halfway between 2 and 8.
        assertEquals(40, acop.fromPx(r.x + r.width / 2.0, r), 0.5);
        assertEquals(5, acop.fromPy(r.y + r.height / 2.0, r, false), 0.1);

        // a click reports the data position and the nearest sample
        int cx = (int) Math.round(acop.toPx(48, r));
        // x = 48 lies nearest the sample at 50 among the samples at 10, 50 and 90, so the reported
        // index is 1.
        mouse(acop, MouseEvent.MOUSE_CLICKED, cx, y0, 1);
        assertEquals(1, clicks.size());
        assertEquals(48, clicks.get(0).getMousePositionX(), 0.5);
        assertEquals(1, clicks.get(0).getHistoIndex());

        // A click count of 2 ends the zoom and fires a second zoom event that carries the full
        // range of 0 to 100.
        mouse(acop, MouseEvent.MOUSE_CLICKED, cx, y0, 2);
        assertFalse(acop.isZoomed());
        assertEquals(2, zooms.size());
        assertEquals(0, zooms.get(1).getZoomXMin(), 0);
        assertEquals(100, zooms.get(1).getZoomXMax(), 0);

        // on a bar chart with labels only a click on a bar's slot gives its index
        Acop bars = chart();
        bars.setXMin(-1);
        bars.setXMax(6);
        // The labelled bars sit at the slots 0, 1 and 2. A click at 1.2 falls in slot 1, and a
        // click at 4.5 falls beyond every bar, which gives index -1.
        bars.draw(new int[] { 3, 4, 5 }, null, null, new String[] { "a", "b", "c" }, 0, 0);
        bars.addAcopListener(new AcopAdapter() {
            @Override
            public void acopMouseClick(AcopEvent evt) {
                clicks.add(evt);
            }
        });
        Rectangle b = bars.getPlotArea();
        mouse(bars, MouseEvent.MOUSE_CLICKED, (int) Math.round(bars.toPx(1.2, b)), b.y + 10, 1);
        mouse(bars, MouseEvent.MOUSE_CLICKED, (int) Math.round(bars.toPx(4.5, b)), b.y + 10, 1);
        // The clicks list is shared with the first chart, so the bar chart's events are its second
        // and third entries.
        assertEquals(1, clicks.get(1).getHistoIndex());
        assertEquals(-1, clicks.get(2).getHistoIndex());
    }

    @Test
    public void setZoomAndHorizontalZooming() {
        Acop acop = chart();
        // Max comes before min, as the later call that passes getXMax before getXMin shows. Only x
        // is zoomed, so the left edge maps to 2.
        acop.SetZoom(true, true, false, false, 8, 2, 0, 0);
        assertTrue(acop.isZoomed());
        Rectangle r = acop.getPlotArea();
        assertEquals(2, acop.fromPx(r.x, r), 1e-9);
        // After this call the top edge of the plot area maps to 6.
        acop.adjustYZoom(true, false, 4, 6, 0, 0);
        assertEquals(6, acop.fromPy(r.y, r, false), 1e-9);
        // given the chart's own ranges, SetZoom ends the zoom
        acop.SetZoom(true, true, true, true, acop.getXMax(), acop.getXMin(), acop.getYMax(), acop.getYMin());
        // A zoom whose ranges equal the chart's own ranges counts as no zoom.
        assertFalse(acop.isZoomed());

        // In horizontal mode a drag zooms x only, so the one-pixel drift in y below does not
        // narrow y, which keeps the chart's 0 to 10.
        acop.setZooming(AcopZoomingStyleEnum.BufferedZoomHorizontal.ordinal());
        int top = r.y + r.height / 2;
        mouse(acop, MouseEvent.MOUSE_PRESSED, r.x + 10, top, 1);
        mouse(acop, MouseEvent.MOUSE_DRAGGED, r.x + 100, top + 1, 1);
        mouse(acop, MouseEvent.MOUSE_RELEASED, r.x + 100, top + 1, 1);
        assertTrue(acop.isZoomed());
        // y is left whole
        assertArrayEquals(new double[] { 0, 10 }, new double[] { acop.fromPy(r.y + r.height, r, false), acop.fromPy(r.y, r, false) }, 1e-9);
    }
}
