/*
 * Draws a horizontal row of rounded boxes, one per AlarmRegion, each filled by the region's
 * severity and labelled with its name and, unless suppressed, its alarm text. setAlarmRegions
 * subscribes the panel to every region's property changes and sizes it to one slot per region, and
 * propertyChange then repaints just the slot of the region that changed. Two mouse listeners map a
 * click's x position to a slot: one toggles that region's selected flag, the other opens a popup
 * whose check item switches its suppressed flag. scale recomputes the slot size and reapplies the
 * current regions so the panel is resized.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.PaintHelper;

import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

@AutoScalable(scaleMethodName = "scale")
public class AlarmRegionsDisplayer extends JPanel implements PropertyChangeListener {
    private static final long serialVersionUID = 1L;
    private JPopupMenu popup;
    private AlarmRegion[] regions;
    private AlarmRegion selectedRegion;
    private JCheckBoxMenuItem suppressMI;
    private static final int MAX_WIDTH = 130;
    private static final int MAX_HEIGHT = 45;
    /**
     * Top offset of every box; paintComponent takes 4 pixels off the panel height, which leaves a
     * 2 pixel margin above and below.
     */
    private static final int Y = 2;
    /**
     * Slot width and height after scaling; width caps the slot width used for drawing and
     * hit-testing even when the panel is wider.
     */
    private int width = MAX_WIDTH;
    private int height = MAX_HEIGHT;

    public AlarmRegionsDisplayer() {
        setFont(getFont().deriveFont(Font.BOLD));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Builds the popup now so that suppressMI exists before the popup handler below reads it.
        getPopup();

        addMouseListener(MouseClickAdapter.click((e) -> {
            if (regions == null || regions.length == 0) {
                return;
            }

            // The slot width is the panel width split evenly and capped at width; for example, a
            // 500 px panel with 3 regions gives min(166, 130) = 130, so x = 300 lands in slot 2.
            int s = Math.min(getWidth() / regions.length, width);
            int i = e.getX() / s;

            // a click in the gap between two regions hits no region
            if (e.getX() > (s * i) + (0.9 * s)) {
                // Forces the bounds check below to fail so that nothing is toggled.
                i = Integer.MAX_VALUE;
            }

            // Also rejects clicks to the right of the last slot, where i reaches regions.length or
            // more.
            if (regions.length > i) {
                regions[i].setSelected(!regions[i].isSelected());
            }
        }));

        addMouseListener(MouseClickAdapter.popup((e) -> {
            if (regions == null || regions.length == 0) {
                return;
            }

            int s = Math.min(getWidth() / regions.length, width);
            int i = e.getX() / s;

            if (e.getX() > (s * i) + (0.9 * s)) {
                i = Integer.MAX_VALUE;
            }

            if (regions.length > i) {
                // The region is remembered so the menu item's action knows which region to change,
                // and the item's check state is synced to that region before showing.
                selectedRegion = regions[i];
                suppressMI.setSelected(selectedRegion.isSuppressed());
                getPopup().show(this, e.getX(), e.getY());
            }
        }));
    }

    private JPopupMenu getPopup() {
        if (popup == null) {
            popup = new JPopupMenu();
            suppressMI = new JCheckBoxMenuItem("Disable Region");
            suppressMI.addActionListener((e) -> {
                // Guards the action when no region has been picked through the popup yet.
                if (selectedRegion == null)
                    return;
                selectedRegion.setSuppressed(suppressMI.isSelected());
            });
            popup.add(suppressMI);
        }
        return popup;
    }

    /**
     * 
     * @param regions the regions to set, can be <code>null</code>
     */
    public void setAlarmRegions(AlarmRegion[] regions) {
        // Detaches from the previous regions so their later changes no longer repaint this panel.
        if (this.regions != null) {
            for (AlarmRegion r : this.regions) {
                r.removePropertyChangeListener(this);
            }
        }
        this.regions = regions;
        if (this.regions != null) {
            for (AlarmRegion r : regions) {
                r.addPropertyChangeListener(this);
                // Every newly set region starts out selected.
                r.setSelected(true);
            }
        }
        if (this.regions == null || this.regions.length == 0) {
            setMinimumSize(new Dimension(0, 0));
        } else {
            // Sizes the panel to one full slot per region, width * n by height; the minimum keeps
            // the height but lets the width shrink, and paintComponent then narrows the slots.
            Utilities.setFixedSize(this, new Dimension(width * regions.length, height));
            setMinimumSize(new Dimension(0, height));
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (regions == null || regions.length == 0)
            return;

        int n = regions.length;
        // Uses the same slot rule as the hit test, so drawn boxes and clickable areas line up.
        int step = getWidth() / n;
        if (step > width) {
            step = width;
        }
        // Boxes take 90% of a slot, leaving the gap that the mouse handlers ignore; the corner arc
        // is 20% of the larger side.
        int w = (int) (0.9 * step);
        int h = (getHeight() - 4);
        int arc = (int) (Math.max(w, h) * 0.2);

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHints(PaintHelper.getAntialiasingHints());
        FontMetrics fm = g2.getFontMetrics();
        // A 3 px stroke for the selection border drawn below.
        g2.setStroke(new BasicStroke(3.0f));
        for (int i = 0; i < n; i++) {
            Severity severity = regions[i].getSeverity();

            g2.setColor(getBackgroundColor(severity, regions[i]));
            g2.fillRoundRect(i * step, Y, w, h, arc, arc);

            // Suppressed and unselected regions both get the disabled overlay; only selected,
            // unsuppressed regions get the black border, inset by 1 pixel.
            if (regions[i].isSuppressed()) {
                PaintHelper.setEnhanced(false);
                Graphics gc = g2.create();
                PaintHelper.paintDisabled(gc, i * step, Y, w, h);
                gc.dispose();
            } else if (regions[i].isSelected()) {
                g2.setColor(Color.BLACK);
                g2.drawRoundRect(i * step + 1, Y + 1, w - 2, h - 2, arc, arc);
            } else {
                PaintHelper.setEnhanced(false);
                Graphics gc = g2.create();
                PaintHelper.paintDisabled(gc, i * step, Y, w, h);
                gc.dispose();
            }

            g2.setColor(getForegroundColor(severity, regions[i]));

            String name = regions[i].getName();
            int sw = fm.stringWidth(name);
            int idx = name.length();
            // Shortens the label until it fits in 92% of the box. The first pass appends "..." to
            // the full text, each later pass drops one more trailing character, and the shortest
            // form is one character plus "...". sw keeps the final width for centring.
            while (sw >= 0.92 * w && idx > 0) {
                name = name.substring(0, idx--) + "...";
                sw = fm.stringWidth(name);
            }

            // The name's baseline sits half a line above the vertical centre of the box, and the
            // alarm text below sits half a line beneath it.
            g2.drawString(name, i * step + w / 2 - sw / 2,
                          Y + h / 2 + fm.getAscent() / 2 - fm.getDescent() / 2 - fm.getHeight() / 2);

            // Suppressed regions show only their name.
            if (!regions[i].isSuppressed()) {
                name = regions[i].getAlarmText();
                sw = fm.stringWidth(name);
                idx = name.length();
                while (sw >= 0.92 * w && idx > 0) {
                    name = name.substring(0, idx--) + "...";
                    sw = fm.stringWidth(name);
                }

                g2.drawString(name, i * step + w / 2 - sw / 2,
                              Y + h / 2 + fm.getAscent() / 2 - fm.getDescent() / 2 + fm.getHeight() / 2);
            }
        }
    }

    private static Color getBackgroundColor(Severity severity, AlarmRegion r) {
        // Suppression overrides severity with gray; any severity other than Warning, Error or
        // Fatal gets the normal colour.
        if (r.isSuppressed())
            return Color.GRAY;

        if (severity == Severity.Warning) {
            return OfficialColorRecomendations.WARNING_BACKGROUND_COLOR;
        } else if (severity == Severity.Error) {
            return OfficialColorRecomendations.ERROR_BACKGROUND_COLOR;
        } else if (severity == Severity.Fatal) {
            return OfficialColorRecomendations.FATAL_ERROR_BACKGROUND_COLOR;
        } else {
            return OfficialColorRecomendations.NORMAL_BACKGROUND_COLOR;
        }
    }

    private static Color getForegroundColor(Severity severity, AlarmRegion r) {
        // Suppressed regions get black text on the gray fill.
        if (r.isSuppressed())
            return Color.BLACK;
        
        if (severity == Severity.Warning) {
            return OfficialColorRecomendations.WARNING_FONT_COLOR;
        } else if (severity == Severity.Error) {
            return OfficialColorRecomendations.ERROR_FONT_COLOR;
        } else if (severity == Severity.Fatal) {
            return OfficialColorRecomendations.FATAL_ERROR_FONT_COLOR;
        } else {
            return OfficialColorRecomendations.NORMAL_FONT_COLOR;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only AlarmRegion instances are subscribed in setAlarmRegions, so the cast holds for
        // events from them.
        AlarmRegion region = (AlarmRegion) evt.getSource();

        int step = getWidth() / regions.length;
        if (step > width) {
            step = width;
        }
        // Repaints only the changed region's slot, using getContinuousId() as its slot index, so
        // the area is right only when that id equals the region's position in the array; the extra
        // pixel on each side covers the border stroke.
        repaint(region.getContinuousId() * step - 1, 0, (int) (0.9 * step) + 2, getHeight());
    }
    
    public void scale(float scaleFactor) {
        // Scales from the unscaled constants, so repeated calls do not compound; for example,
        // factor 1.5 gives 195 by 67 pixels.
        width = (int) (MAX_WIDTH * scaleFactor);
        height = (int) (MAX_HEIGHT * scaleFactor);
        // Reapplying the same array resizes the panel, but it also marks every region selected
        // again.
        setAlarmRegions(regions);
    }
}
