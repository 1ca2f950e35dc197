package de.pellerio.tine.apps.common;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a {@link Color} cell as a swatch of that colour, framed in the table's selection colour
 * when the row is selected.
 */
public class ColorTableCellRenderer extends JLabel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    public ColorTableCellRenderer() {
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Color color = value instanceof Color ? (Color) value : table.getBackground();
        setBackground(color);
        Border border = BorderFactory.createMatteBorder(2, 5, 2, 5, isSelected ? table.getSelectionBackground() : table.getBackground());
        setBorder(border);
        setToolTipText(value instanceof Color ? "RGB " + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() : null);
        return this;
    }
}
