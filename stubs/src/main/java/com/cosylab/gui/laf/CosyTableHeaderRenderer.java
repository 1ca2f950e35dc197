/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.laf.CosyTableHeaderRenderer), written from the callers of this tree.
 */
package com.cosylab.gui.laf;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Renders table header cells as labels with the header's colours, font and cell border, centred.
 */
public class CosyTableHeaderRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	public CosyTableHeaderRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		JTableHeader header = table == null ? null : table.getTableHeader();
		if (header != null) {
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			setFont(header.getFont());
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
