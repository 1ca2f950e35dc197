/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.laf.TableIdentifierColumnRenderer), written from the callers of this tree.
 */
package com.cosylab.gui.laf;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Renders the cells of a table's identifier column (the row names) like header cells: header
 * colours and font, the identifier column border; a selected row's cell is a little darker.
 */
public class TableIdentifierColumnRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final TableIdentifierColumnHeaderBorder border = new TableIdentifierColumnHeaderBorder();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		JTableHeader header = table == null ? null : table.getTableHeader();
		if (header != null) {
			Color bg = header.getBackground();
			setBackground(isSelected && bg != null ? bg.darker() : bg);
			setForeground(header.getForeground());
			setFont(header.getFont());
		}
		setBorder(border);
		return this;
	}
}
