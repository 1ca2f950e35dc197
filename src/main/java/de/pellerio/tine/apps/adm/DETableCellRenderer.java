/*
 * Draws ordinary table cells with text coloured by the entry's edit status: black for NORMAL, red
 * for CHANGED, blue for ADDED. Each view row is converted to a model row to read the entry from
 * the shared DETableModel, and the cell text is also put into a tooltip.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.apps.adm.DatabaseEntry.Status;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DETableCellRenderer extends DefaultTableCellRenderer.UIResource {
    private static final long serialVersionUID = 1L;

    private static final Color NORMAL = Color.BLACK;
    private static final Color CHANGED = Color.RED;
    private static final Color ADDED = Color.BLUE;

    private DETableModel model;

    public DETableCellRenderer(DETableModel model) {
        super();
        this.model = model;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // getText is read after the superclass has set the cell value, so the tooltip shows the
        // full text of a possibly truncated cell.
        if (c instanceof JComponent) {
            ((JComponent) c).setToolTipText(getText());
        }

        // The sorter may reorder rows, so the model row is needed to find the right entry.
        row = table.convertRowIndexToModel(row);
        Status status = model.getDatabaseEntry(row).getStatus();
        Color color;
        if (status == Status.NORMAL) {
            color = NORMAL;
        } else if (status == Status.CHANGED) {
            color = CHANGED;
        } else if (status == Status.ADDED) {
            color = ADDED;
        } else {
            // very improbable
            color = NORMAL;
        }
        // Applied after the superclass chose its colours, so it also overrides the selection
        // foreground.
        c.setForeground(color);
        return c;
    }

}
