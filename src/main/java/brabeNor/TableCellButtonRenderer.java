package brabeNor;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows the button a table cell holds (the counterpart of TableCellButtonEditor). Cells holding
 * anything else are drawn by the renderer the column had before, or by the table's default one.
 */
public class TableCellButtonRenderer implements TableCellRenderer {
  private TableCellRenderer defaultRenderer;

  public TableCellButtonRenderer(TableCellRenderer renderer) {
    defaultRenderer = renderer;
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if (value instanceof Component)
      return (Component) value;
    TableCellRenderer r = (defaultRenderer != null) ? defaultRenderer : table.getDefaultRenderer(Object.class);
    return r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
  }
}
