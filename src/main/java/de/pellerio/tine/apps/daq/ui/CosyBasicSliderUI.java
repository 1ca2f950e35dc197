/*
 * Swing slider UI built on BasicSliderUI that draws a semi-transparent "trailer" marker at a
 * second position next to the thumb. It also replaces the standard ticks and labels with ones
 * computed by a RangedValueController. setTrailerPosition stores the position, derives its pixel
 * rectangle through calculateTrailerLocation and repaints; paint then draws the trailer and
 * redraws the thumb over it. The thumb carries a three-shade LED stripe whose color
 * getIndicatorColor picks by comparing the controller's value with the trailer position. The
 * string set through setFormat drives both the tick label text and whether non-integer ticks are
 * skipped.
 */
package de.pellerio.tine.apps.daq.ui;

import com.cosylab.gui.components.range2.RangedValueController;
import com.cosylab.gui.components.range2.Tick;
import com.cosylab.gui.components.range2.TickParameters;
import com.cosylab.util.PrintfFormat;

import de.muntjak.tinylookandfeel.Theme;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class CosyBasicSliderUI extends BasicSliderUI {

    /**
     * True when trailerPosition lies within the controller's minimum and maximum, inclusive;
     * recomputed only in setTrailerPosition and read for the trailer fill and the LED color.
     */
    private boolean checkValue;

    protected Icon vertTrailerIcon = null;

    /**
     * Cached 16x16 trailer image, set to null whenever checkValue flips so the next getTrailer
     * call renders it again with the new fill color.
     */
    protected BufferedImage horizTrailerBuffer = null;

    /**
     * DST_OVER at 0.35 alpha puts the source under existing pixels, so on the fresh transparent
     * buffer the trailer polygon ends up at 35 percent opacity.
     */
    private AlphaComposite alphaComposite;

    protected Rectangle trailerRect = new Rectangle(0, 0, 16, 16);

    /**
     * Trailer bounds before the latest move, kept so the vacated area can be repainted; its width
     * and height are only set by getTrailer, so they are zero until the image is first built.
     */
    protected Rectangle trailerCache = new Rectangle();

    protected double trailerPosition = 0;

    /**
     * Set by setFormat when the format contains "%d"; paintTicks then skips ticks whose value is
     * not a whole number.
     */
    private boolean showIntegerOnly = false;

    private String format = "%f";

    /**
     * Largest absolute difference between controller value and trailer position that still gives a
     * green LED.
     */
    private double tolerance = 0.0001;

    private boolean paintTrailer = true;

    /**
     * Each palette runs dark, medium, bright; paintThumb uses index 0 for the lower edge, 1 for
     * the upper-left edge and 2 for the highlight.
     */
    protected static final Color[] GREEN_LED = { new Color(0, 160, 0),
            new Color(0, 220, 0), new Color(0, 250, 0) };

    protected static final Color[] RED_LED = { new Color(160, 0, 0),
            new Color(220, 0, 0), new Color(250, 0, 0) };

    protected static final Color[] YELLOW_LED = { new Color(150, 150, 0),
            new Color(200, 200, 0), new Color(250, 250, 0) };

    protected static final Color[] GREY_LED = { new Color(64, 64, 64),
            new Color(128, 128, 128),
            new Color(160, 160, 160) };

    /**
     * Passed to RangedValueController.calculateTicks so the controller can measure label widths in
     * the current font and format tick numbers with the active printf pattern.
     */
    private class TickMeasurer implements TickParameters {

        private FontMetrics fm;

        private PrintfFormat formatter;

        public TickMeasurer(Graphics g, String format) {
            fm = g.getFontMetrics();

            if (format != null) {
                formatter = new PrintfFormat(format);
            }
        }

        @Override
        public int measureTick(double position, String text) {
            if (text == null) {
                return 0;
            }

            return fm.stringWidth(text);
        }

        @Override
        public String formatNumber(double value) {
            // Without a format string no label text is produced and ticks stay unlabeled.
            if (formatter != null) {
                return formatter.sprintf(value);
            }

            return null;
        }
    }

    /**
     * Instantiates the slider component UI.
     * 
     */
    public CosyBasicSliderUI(RangedValueController range) {
        // BasicSliderUI takes the slider in its constructor; null is passed and the slider field
        // is only filled when installUI runs, so methods that touch slider need an installed UI.
        super(null);
        rangedValue = range;

        alphaComposite = AlphaComposite.getInstance(AlphaComposite.DST_OVER,
                0.35f);
    }

    private RangedValueController rangedValue;

    /**
     * Renders the horizontal "down-pointing" trailer.
     * 
     * @param g
     *            the graphics used for rendering
     */
    private void renderHorizontalTrailer(Graphics g) {
        // Seven vertices in a 16x16 box: flat top with clipped corners, straight sides down to y
        // 9, then narrowing to a tip at (8, 16).
        int[] xPoints = { 1, 14, 15, 15, 8, 0, 0 };
        int[] yPoints = { 0, 0, 1, 9, 16, 9, 1 };

        // Black marks a trailer inside the controller range, the dark yellow shade one outside it.
        g.setColor(checkValue ? Color.black : YELLOW_LED[0]);
        g.fillPolygon(xPoints, yPoints, xPoints.length);
    }

    /**
     * Returns the lazy-created buffer for rendering horizontal trailer.
     * 
     * @return trailer pane used for rendering
     */
    protected BufferedImage getTrailer() {
        if (horizTrailerBuffer == null) {
            trailerCache.width = trailerRect.width;
            trailerCache.height = trailerRect.height;

            horizTrailerBuffer = new BufferedImage(16, 16,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D gbi = horizTrailerBuffer.createGraphics();
            gbi.setComposite(alphaComposite);

            renderHorizontalTrailer(gbi);
            gbi.dispose();
        }

        return horizTrailerBuffer;
    }

    /**
     * Calculates (correlates) internal location of the trailer with respect to the specified trailer position.
     */
    protected void calculateTrailerLocation() {

        // Converts the absolute position to the controller's relative scale and truncates it to an
        // int slider value, so a relative 42.9 is placed at value 42.
        int t = (int) rangedValue.toRelative(getTrailerPosition());

        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            int valuePosition = xPositionForValue(t);

            // Centers the 16-pixel trailer on the value pixel: a value at x 100 gives
            // trailerRect.x 92; y follows the thumb.
            trailerRect.x = valuePosition - trailerRect.width / 2;
            trailerRect.y = thumbRect.y;
        }
        else {
            int valuePosition = yPositionForValue(t);

            trailerRect.x = thumbRect.x;
            trailerRect.y = valuePosition - trailerRect.height / 2;
        }
    }

    public double getTrailerPosition() {
        return trailerPosition;
    }

    /**
     * Sets the new position for the slider trailer.
     * 
     * @param value
     *            new position to set
     */
    public void setTrailerPosition(double value) {
        // The old location must be captured before calculateTrailerLocation overwrites
        // trailerRect.
        trailerCache.x = trailerRect.x;
        trailerCache.y = trailerRect.y;

        trailerPosition = value;

        calculateTrailerLocation();

        boolean oldCheck = checkValue;
        // Inclusive test: with minimum 0 and maximum 10, positions 0 and 10 are inside, 10.5 is
        // not.
        checkValue = ((trailerPosition) <= rangedValue.getMaximum())
                && ((trailerPosition) >= rangedValue.getMinimum());

        if (checkValue != oldCheck) {
            horizTrailerBuffer = null;
        }

        slider.repaint(trailerCache);
        slider.repaint(trailerRect);
        slider.repaint(new Rectangle(0, 0, slider.getWidth(),
                slider.getHeight()));
    }

    /**
     * Paints the trailer.
     * 
     * @param g
     *            The graphics for painting.
     */
    public void paintTrailer(Graphics g) {

        if (!paintTrailer) {
            return;
        }

        // thumbRect.y serves as the vertical origin, which equals trailerRect.y in horizontal
        // orientation.
        g.translate(trailerRect.x, thumbRect.y);

        // Only horizontal orientation draws the image; in vertical orientation the method still
        // translates and may redraw the thumb.
        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            ((Graphics2D) g).drawImage(getTrailer(), null, 0, 0);
        }

        g.translate(-trailerRect.x, -thumbRect.y);

        // When thumb and trailer share the same left edge the thumb is painted again so it stays
        // on top.
        if (thumbRect.x == trailerRect.x) {
            paintThumb(g);
        }
    }

    /**
     * Grey when disabled, green when no trailer is painted, red when the trailer is out of range,
     * otherwise green only when the value is within tolerance of the trailer.
     */
    protected Color[] getIndicatorColor() {
        if (slider.isEnabled()) {
            if (paintTrailer) {
                if (!checkValue) {
                    return RED_LED;
                }
                else {
                    // Strict comparison: with tolerance 0.0001, a value of 5.00005 against trailer
                    // 5 gives green, a difference of exactly 0.0001 gives red.
                    return (Math.abs(rangedValue.getValue() - trailerPosition) < tolerance) ? GREEN_LED
                            : RED_LED;
                }
            }
            else {
                return GREEN_LED;
            }
        }
        else {
            return GREY_LED;
        }
    }

    /**
     * Paint control renders the Cosy Trailer as well.
     */
    public void paintThumb(Graphics g) {
        super.paintThumb(g);

        if (!paintTrailer) {
            return;
        }

        Rectangle knobBounds = thumbRect;
        g.translate(knobBounds.x, knobBounds.y);

        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            Color[] colors = getIndicatorColor();

            // Offsets are relative to the thumb's corner: a bevelled stripe over rows 1 to 3 from
            // x 1 to 13, underlined in black at row 4.
            g.setColor(colors[0]);
            g.drawLine(1, 3, 13, 3);
            g.drawLine(13, 2, 13, 1);

            g.setColor(colors[1]);
            g.drawLine(1, 1, 13, 1);
            g.drawLine(1, 1, 1, 3);

            g.setColor(colors[2]);
            g.drawLine(2, 2, 12, 2);

            g.setColor(Color.black);
            g.drawLine(1, 4, 13, 4);
        }

        g.translate(-knobBounds.x, -knobBounds.y);
    }

    /**
     * Paint control renders the Cosy Trailer as well.
     */
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);

        // Recomputed on every paint because layout may have moved thumbRect since the last
        // setTrailerPosition.
        calculateTrailerLocation();

        Rectangle clip = g.getClipBounds();

        if (clip.intersects(trailerRect)) {
            paintTrailer(g);
        }

        // Repaints the thumb whenever it overlaps the trailer so it is drawn over the trailer
        // image.
        if (trailerRect.intersects(thumbRect)) {
            paintThumb(g);
        }
    }

    /**
     * Paint the Controller tick and labels.
     * 
     * @param g
     *            the graphics used for rendering.
     */
    public void paintTicks(Graphics g) {
        Rectangle tr = tickRect;
        Rectangle lr = labelRect;

        // One less than the width so proportional 1.0 lands on the last column; a 201-pixel
        // rectangle gives w 200.
        int w = tr.width - 1;

        // Fill entire tick rectangle with background color.

        g.setColor(slider.getBackground());
        g.fillRect(tr.x, tr.y, tr.width, tr.height);

        // Calculate the ticks.

        Tick[] ticks = rangedValue.calculateTicks(w,
                new TickMeasurer(g, format));

        // Nothing to paint without ticks.

        if (ticks == null) {
            return;
        }

        // Move the working coordinate system to the start of the ticks.

        g.translate(tr.x, tr.y - 2);

        FontMetrics fm = g.getFontMetrics();

        // Draw ticks.

        for (int i = 0; i < ticks.length; i++) {
            // Proportional 0.25 with w 200 gives x 50.
            int x = (int) (ticks[i].proportional * w);

            if (showIntegerOnly) {
                // For example 2.5 stays 2.5 at three decimals but rounds to 3, so it is skipped;
                // 3.0004 becomes 3.0 and is kept.
                double val = ticks[i].absolute;

                // Skip ticks that are not whole numbers (rounded to three decimals).
                if (Math.round(val * 1000) / 1000.0 != Math.round(val)) {
                    continue;
                }
            }

            if (ticks[i].major) {
                paintMajorTickForHorizSlider(g, tr, x);

                String text = ticks[i].text;
                int left;

                if (text == null) {
                    left = x;
                }
                else {
                    // Centers the label on its tick: text 30 pixels wide at x 50 starts at x 35.
                    left = x - fm.stringWidth(text) / 2;
                }

                g.setColor(slider.getForeground());

                if (text != null) {
                    g.drawString(text, left, lr.y - 8);
                }
            }
            else {
                paintMinorTickForHorizSlider(g, tr, x);
            }
        }

        // Move the working coordinate system back to its original position.

        g.translate(-tr.x, -tr.y + 2);
    }

    protected void paintMinorTickForHorizSlider(Graphics g,
            Rectangle tickBounds, int x) {
        g.setColor(slider.isEnabled() ? Theme.sliderTickColor.getColor()
                : Theme.sliderTickDisabledColor.getColor());
        // Minor ticks reach half the tick rectangle height, while major ticks run its full height.
        g.drawLine(x, 2, x, tickBounds.height / 2);
    }

    protected void paintMajorTickForHorizSlider(Graphics g,
            Rectangle tickBounds, int x) {
        g.setColor(slider.isEnabled() ? Theme.sliderTickColor.getColor()
                : Theme.sliderTickDisabledColor.getColor());
        g.drawLine(x, 2, x, tickBounds.height);
    }

    public void paintLabels(Graphics g) {
        // Labels are drawn inside paintTicks, so label painting is routed there.
        paintTicks(g);
    }

    /**
     * Overrides default BasicSliderUI behavior: clicks in the track do not scroll.
     */
    protected void scrollDueToClickInTrack(int dir) {
    }

    /**
     * Format must not be null, since contains is called on it; "%d" turns on integer-only ticks,
     * "%.2f" turns them off.
     */
    public void setFormat(String format) {
        this.format = format;

        // Integer value only format.

        if (format.contains("%d")) {
            showIntegerOnly = true;
        }
        else {
            showIntegerOnly = false;
        }
    }

    public void setTolerance(double tol) {
        tolerance = tol;
    }

    public double getTolerance() {
        return tolerance;
    }

    public void setPaintTrailer(boolean paint) {
        paintTrailer = paint;

        // Repaints at once so the trailer and LED stripe appear or vanish; needs an installed UI.
        slider.repaint();
    }

    public boolean isPaintTrailer() {
        return paintTrailer;
    }

    /**
     * return the default format for numbers, this is the default format string set by 'setFormat'.
     */
    public String getFormat() {
        return format;
    }
}
