package de.pellerio.tine.apps.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * The mark of a selected radio button, set on a menu to show that it holds the selected item.
 */
public class RadioButtonIcon implements Icon {

    private static final int SIZE = 10;

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color fg = c != null ? c.getForeground() : Color.BLACK;
        g2.setColor(fg);
        g2.drawOval(x, y, SIZE - 1, SIZE - 1);
        g2.fillOval(x + 3, y + 3, SIZE - 6, SIZE - 6);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
