package de.pellerio.tine.apps.common;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows the cell text as the tooltip, so values too long for the column
 * can still be read in full.
 */
public class TooltipTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        String text = l.getText();
        l.setToolTipText(text == null || text.isEmpty() ? null : text);
        return l;
    }
}
