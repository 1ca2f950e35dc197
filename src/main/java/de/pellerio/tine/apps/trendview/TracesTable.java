/*
 * Shows a Swing panel with a read-only, two-column table of trend chart traces: a narrow colour
 * swatch and the trace name. The table model and the renderer both read the same consumers list at
 * paint time, so rows always mirror that list in order. setTraces replaces the list and notifies
 * the table. getSelectedParameters maps the selected rows back to each trace's displayer
 * parameters.
 */
package de.pellerio.tine.apps.trendview;

import com.cosylab.gui.displayers.DataConsumer;

import de.pellerio.acop.displayers.chart.AcopTrendChartConsumer;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class TracesTable extends JPanel {

	/* Serial ID */
	private static final long serialVersionUID = 1L;	
	
	private JTable table;
	private TracesTableModel model;
	private TraceCellRenderer renderer;
	/**
	 * Backing store for the rows: row index n is consumers.get(n), and only setTraces changes it.
	 */
	private ArrayList<AcopTrendChartConsumer> consumers = new ArrayList<AcopTrendChartConsumer>();

	private class TracesTableModel extends AbstractTableModel {

		/* Serial ID */
		private static final long serialVersionUID = 1L;		

		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {
			return consumers.size();
		}

		/**
		 * The range check returns null for a row index past the end of the list instead of
		 * throwing.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {		
			if (rowIndex >= consumers.size())
				return null;
			if (columnIndex == 0)
				return consumers.get(rowIndex).getColor();
			else if (columnIndex == 1 && consumers.get(rowIndex).getDisplayerParameters() !=null)
				return consumers.get(rowIndex).getDisplayerParameters().getName();
			return null;
		}

		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 0)
				return Color.class;
			else
				return String.class;
		}

		/**
		 * Column 0 has no header text, leaving the narrow swatch column unlabeled.
		 */
		public String getColumnName(int column) {			
			if (column == 1)
				return "Name";	//$NON-NLS-1$
			else
				return null;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

	}

	private class TraceCellRenderer  extends  DefaultTableCellRenderer.UIResource {

		/* Serial ID */
		private static final long serialVersionUID = 1L;
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// One renderer instance draws every cell of both columns, so each branch sets its own
			// background. Column 0 clears text and tooltip so only the trace colour shows. Column
			// 1 resets the background to white for unselected rows after a swatch has been drawn.
			if (column == 0){
				JLabel label = (JLabel)c;
				label.setToolTipText(null);
				label.setText("");	//$NON-NLS-1$
				c.setBackground(consumers.get(row).getColor());
			}
			else if (column == 1){
				if (consumers.get(row).getDisplayerParameters() !=null)
					((JComponent)c).setToolTipText(consumers.get(row).getDisplayerParameters().getName());
				if (!isSelected)
					c.setBackground(Color.white);
			}
			return c;
		}
	}

	public TracesTable() {
		super();
		setLayout(new GridBagLayout());		
		add(new JScrollPane(getTable()), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Builds the table once, on first call. One renderer is registered for both column classes,
	 * Color and String, so it receives every cell. The swatch column is capped at 21 pixels, and
	 * the name column gets at least 200.
	 */
	private JTable getTable() {
		if (table == null){
			table = new JTable(getModel());
			table.setDefaultRenderer(Color.class, getRenderer());
			table.setDefaultRenderer(String.class, getRenderer());
			table.getColumnModel().getColumn(0).setMaxWidth(21);
			table.getColumnModel().getColumn(1).setMinWidth(200);
			table.setRowSelectionAllowed(true);
			table.setColumnSelectionAllowed(false);
		}
		return table;
	}

	private TracesTableModel getModel(){
		if (model == null)
			model = new TracesTableModel();
		return model;		
	}

	private TraceCellRenderer getRenderer(){
		if (renderer == null)
			renderer = new TraceCellRenderer();
		return renderer;
	}	
	

	/**
	 * Any element that is not an AcopTrendChartConsumer makes the cast throw a ClassCastException.
	 * fireTableDataChanged makes the JTable query the model again for the new row count.
	 */
	public void setTraces(DataConsumer[] consumers){
		this.consumers.clear();
		for (DataConsumer consumer : consumers)
			this.consumers.add((AcopTrendChartConsumer)consumer);
		getModel().fireTableDataChanged();
		repaint();			
	}
		
	/**
	 * Selected view row indexes are used directly as list indexes, which works because no sorter
	 * is installed, so view order equals model order. An empty selection gives an empty array. An
	 * entry is null when that consumer has no displayer parameters.
	 */
	public AcopGraphParameters[] getSelectedParameters(){
		int[] rowIndexes = getTable().getSelectedRows();
		AcopGraphParameters[] param = new AcopGraphParameters[rowIndexes.length];
		for (int i =0; i< rowIndexes.length;i++)
			 param[i] = consumers.get(rowIndexes[i]).getDisplayerParameters();
		return param;
	}
}
