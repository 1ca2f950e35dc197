package brabeNor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class TableCellButtonEditor extends DefaultCellEditor {
  ActionListener al;
  JTable table;
  JButton butt;
  TableModel tableModel;

  public TableCellButtonEditor(JTable table, JCheckBox checkBox) {
    // The checkbox only satisfies the superclass constructor. The editor component shown is the
    // row's button.
    super(checkBox);
    this.table=table;
    tableModel = table.getModel();
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    if (butt!=null && al!=null) butt.removeActionListener(al);
    butt=(JButton)(table.getValueAt(row, column));
    // Clicking the button ends editing at once. The listener is removed in getCellEditorValue or at
    // the start of the next edit, so repeated edits don't stack listeners.
    butt.addActionListener(al=new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireEditingStopped();
      }
    });
    return(butt);
  }

  public Object getCellEditorValue() {
    butt.removeActionListener(al);
    return null;
  }

  /**
   * Editing starts on a single click, so one click fires the button.
   */
  public int getClickCountToStart() {
    return(1);
  }

}
