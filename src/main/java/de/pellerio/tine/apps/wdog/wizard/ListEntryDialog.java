/*
 * Shows a modal dialog for editing a list of strings, one per row of a headerless single-column
 * table, and returns the edited list or an empty Optional. Because the dialog is modal, setVisible
 * blocks until ok or cancel disposes it. The result is then read from the items field. A map
 * variant turns entries into "key=value" rows and parses them back.
 */
package de.pellerio.tine.apps.wdog.wizard;

import com.cosylab.application.AutoScalable;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

@AutoScalable
public class ListEntryDialog extends JDialog {

    private static final long serialVersionUID = -7364340208411261792L;

	/**
	 * One JTextField is reused for every cell. It loads the cell value, showing null as empty
	 * text, and its text goes back to the table, which passes it to Model.setValueAt.
	 */
	private static class TableEditor extends AbstractCellEditor implements  TableCellEditor {
                    
		private static final long serialVersionUID = 1L;
		private JTextField field;

        TableEditor() {
            super();
            field = new JTextField();
        }

        @Override
        public Object getCellEditorValue() {
            return field.getText();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            field.setText(value == null ? "" : value.toString());
            return field;
        }
        
    };
    
    // The last row is always an empty one for appending a new entry.
    private static class Model extends AbstractTableModel {
       
		private static final long serialVersionUID = 2377572899297130275L;
		
		private List<String> items = new ArrayList<>();

        public int getRowCount() {
            // One more than the item count, so three items give four rows, the last being the
            // blank append row.
            return items.size() + 1;
        }

        public int getColumnCount() {
            return 1;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            return rowIndex < items.size() ? items.get(rowIndex) : ""; 
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {            
            // The cast holds because TableEditor always returns a String. After trimming, an empty
            // value deletes an existing row and does nothing on the blank last row. A non-empty
            // value replaces an existing row, or appends when it is on the last row. With [a, b],
            // clearing row 0 gives [b], and typing c in row 2 gives [a, b, c] plus a new blank
            // row.
            String val = ((String)aValue).trim();
            if(val.isEmpty()) {
                if(rowIndex < items.size()) {
                    items.remove(rowIndex);
                }
            }
            else  {
                if(rowIndex < items.size()) {
                    items.set(rowIndex, val);
                }
                else {
                    items.add(val);
                }
            }
            // Rows can shift or grow, so the whole table is refreshed.
            fireTableDataChanged();
        }

        /**
         * Copies the elements into the model's own list, so the caller's list is never edited.
         */
        void setItems(List<String> items) {
            this.items.clear();
            this.items.addAll(items);
            fireTableDataChanged();
        }
    }    
    
    private JTable table;
    private TableEditor editor;
    private Model model;
    private List<String> items;
	
    private ListEntryDialog(Window parent, String title, List<String> items) {
        super(parent);
        setModal(true);
        setContentPane(getContentPanel());
        setSize(400, 400);
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle(title);
        // getContentPanel creates the model, so this call can only come after setContentPane.
        model.setItems(items);
    }
    
    
    
    private JPanel getContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());       
        model = new Model();
        table = new JTable(model);
        editor = new TableEditor();
        table.setDefaultEditor(String.class, editor);
        table.setTableHeader(null);
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancel());
        okButton.addActionListener(e -> ok());
        panel.add(new JScrollPane(table), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 5, 0, 5));
        panel.add(okButton, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, 0, 5));
        panel.add(cancelButton, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, 0, 5,0,5,5));
        return panel;
    }
    
    private void ok() {
        // Commits an edit still open in the text field through the table's editingStopped
        // handling, so text typed without pressing Enter is kept. The result is the model's own
        // list.
        editor.stopCellEditing();
        items = model.items;
        dispose();
    }
    
    private void cancel() {
        // Closing the window also leaves items null, since only ok sets it; showDialog turns null
        // into an empty Optional.
        items = null;
        dispose();
    }
    
    public static Optional<List<String>> showDialog(Window parent, List<String> items, String title) {
        ListEntryDialog dialog = new ListEntryDialog(parent, title, items);
        dialog.setVisible(true);
        return Optional.ofNullable(dialog.items);
    }

    public static Optional<Map<String, String>> showDialog(Window parent, Map<String, String> items, String title) {
        List<String> list = new ArrayList<>(items.size());
        // Each entry becomes a "key=value" row in the map's iteration order.
        items.forEach((k,v) -> list.add(k + "=" + v));
        ListEntryDialog dialog = new ListEntryDialog(parent, title, list);
        dialog.setVisible(true);
        List<String> values = dialog.items;
        if(values == null) {
            return Optional.empty();
        }
        Map<String, String> map = new LinkedHashMap<>(values.size());
        values.forEach(v -> {
            // Rows are split at the first '=' with limit 2 so a trailing empty value survives. "A="
            // gives A → "" and "A" gives A → "". "A=b=c" gives A → "b=c". A repeated key keeps the
            // later value, and map order follows the rows.
            String[] vv = v.split("\\=", 2);
            if(vv.length == 2) {
                map.put(vv[0], vv[1]);
            }
            else {
                map.put(v, "");
            }
        });
        return Optional.of(map);
    }

}
