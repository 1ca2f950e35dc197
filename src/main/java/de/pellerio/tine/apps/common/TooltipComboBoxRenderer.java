package de.pellerio.tine.apps.common;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Combo box renderer that shows the item text as the tooltip of each entry of the popup list.
 */
public class TooltipComboBoxRenderer extends BasicComboBoxRenderer.UIResource {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        String text = getText();
        setToolTipText(text == null || text.trim().isEmpty() ? null : text);
        return c;
    }
}
