/*
 * Sets each list entry's tooltip to the text the entry shows, and clears the tooltip when that
 * text is null or empty.
 */
package de.pellerio.tine.apps.common;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

public class TooltipListCellRenderer extends DefaultListCellRenderer.UIResource {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (c instanceof JComponent) {
            // The super call has just put the value's text on this renderer, so getText reads the
            // freshly rendered entry.
            String text = getText();
            ((JComponent) c).setToolTipText(text == null || text.isEmpty() ? null : text);
        }
        return c;
    }
}
