package de.pellerio.tine.hostchecker.renderers;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the rows of the cshosts table by the ping result in the last column: green for
 * "Responding", red for "NOT RESPONDING".
 */
public class IPTableRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private static final Color RESPONDING = new Color(200, 240, 200);
	private static final Color NOT_RESPONDING = new Color(250, 200, 200);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected) {
			Object r = table.getValueAt(row, table.getColumnCount() - 1);
			c.setBackground("Responding".equals(r) ? RESPONDING : "NOT RESPONDING".equals(r) ? NOT_RESPONDING : table.getBackground());
		}
		return c;
	}
}
