package de.pellerio.acop.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The drawing rules the operation-history charts rest on: a Gantt band lasts from one sample to
 * the next and ends at the last one, and on a time axis a sample at 0 (not set yet, as a
 * correction highlight before a span is chosen) takes no part in the scaling.
 */
public class AcopGanttAndTimeAxisTest {

    @Test
    public void aGanttBandEndsAtItsLastSample() {
        Acop acop = new Acop();
        acop.setSize(400, 300);
        acop.setXMin(0);
        acop.setXMax(40);
        acop.setYMin(0);
        acop.setYMax(2);
        acop.setForeground(Color.RED);
        acop.setDisplayMode(AcopDisplayMode.BarlineGantt.ordinal());
        acop.setGanttBitDisplayBase(0);
        acop.setGanttBitDisplayHeight(1);
        acop.draw(new double[] { 1, 1 }, new double[] { 10, 20 });
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        acop.paint(g);
        g.dispose();
        Rectangle r = acop.getPlotArea();
        int y = (int) Math.round(acop.toPy(0.5, r, false));
        assertEquals(Color.RED.getRGB(), img.getRGB((int) Math.round(acop.toPx(15, r)), y));
        assertFalse(img.getRGB((int) Math.round(acop.toPx(30, r)), y) == Color.RED.getRGB());
    }

    @Test
    public void onATimeAxisUnsetSamplesTakeNoPartInTheScaling() {
        Acop acop = new Acop();
        acop.setSize(400, 300);
        acop.setGraphStyle(AcopGraphStyleEnum.TimeLin.ordinal());
        double t = 1.7e9;
        acop.draw(new double[] { 0, 0 }, new double[] { 0, 0 });
        acop.draw(new double[] { 1, 2 }, new double[] { t, t + 3600 });
        acop.autoScale(true, true, true, true);
        assertEquals(t, acop.getXMin(), 0);
        assertEquals(t + 3600, acop.getXMax(), 0);
    }
}
