package de.pellerio.tine.apps.archview;

import de.pellerio.acop.chart.Acop;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * The chart bean of the archive charts: {@link Acop} with a label under each end of the x axis
 * and an offset taken off the x tick labels. Offset modes: 0 none, 1 the smallest x shown, 2 the
 * smallest x shown rounded down to the power of ten above the range shown (a "modular" offset
 * that keeps only the digits that change).
 */
public class AppsAcop extends Acop {

    private static final long serialVersionUID = 1L;

    private String xLeftLabel = "";
    private String xRightLabel = "";
    private int xAxisDisplayOffsetMode;

    public void setXLeftLabel(String label) {
        xLeftLabel = label;
        repaint();
    }

    public void setXRightLabel(String label) {
        xRightLabel = label;
        repaint();
    }

    public void setXAxisDisplayOffsetMode(int mode) {
        xAxisDisplayOffsetMode = mode;
        repaint();
    }

    public int getXAxisDislayOffsetMode() {
        return xAxisDisplayOffsetMode;
    }

    /**
     * @return the value taken off the x tick labels in the current offset mode
     */
    public double getXAxisDisplayOffset() {
        double lo = getViewXMin();
        if (xAxisDisplayOffsetMode == 1) {
            return lo;
        }
        if (xAxisDisplayOffsetMode == 2) {
            double range = getViewXMax() - lo;
            double p = Math.pow(10, Math.ceil(Math.log10(Math.max(range, 1))));
            return Math.floor(lo / p) * p;
        }
        return 0;
    }

    @Override
    protected String formatXTick(double v, double step) {
        return super.formatXTick(v - getXAxisDisplayOffset(), step);
    }

    @Override
    protected void paintXAxisExtras(Graphics2D g, Rectangle plot, int baseline) {
        g.setFont(getFrameFont());
        g.setColor(getXTickLabelColor());
        if (xLeftLabel != null) {
            g.drawString(xLeftLabel, plot.x, baseline);
        }
        if (xRightLabel != null) {
            g.drawString(xRightLabel, plot.x + plot.width - g.getFontMetrics().stringWidth(xRightLabel), baseline);
        }
    }
}
