/*
 * Shows an AlarmModel in a scrolling JTable. One shared renderer colours column 0 with the row's
 * channel colour and paints every other cell white. After each model change the table resets
 * column 0 through Utilities.setFixedSize with width 30.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This component shows alarms in JTable view.
 */

public class AlarmTable extends JPanel {

    private static final long serialVersionUID = 1L;

    private JTable table;
    private AlarmModel model;

    /**
     * Registered for Object, so it handles every column that does not declare a more specific
     * class.
     */
    private class Renderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object cell, boolean isSelected, boolean hasFocus, int row,
		int column) {
	    Component c = super.getTableCellRendererComponent(table, cell, isSelected, hasFocus, row, column);

	    if (column == 0) {
		// When getChannel returns null, column 0 keeps the background left by the default
		// renderer. Other columns are set to white explicitly, because the one renderer component
		// is reused for every cell.
		Channel ch = model.getChannel(row);

		if (ch != null) {
		    ((JLabel) c).setBackground(ch.getColor());
		}
	    } else {
		c.setBackground(Color.WHITE);
	    }

	    return c;
	}

    }

    /**
     * Constructs the table view for the given alarm model.
     * 
     * @param model
     *            alarm model
     */
    public AlarmTable(AlarmModel model) {
	// The model is stored before initialize, which passes it to the JTable, and the renderer reads
	// it on each paint.
	this.model = model;
	initialize();
    }

    private void initialize() {
	setLayout(new BorderLayout());
	table = new JTable(model) {

	    private static final long serialVersionUID = 1L;

	    @Override
	    public void tableChanged(TableModelEvent e) {
		// The superclass runs first so the columns are rebuilt before column 0 is sized again.
		super.tableChanged(e);
		Utilities.setFixedSize(getColumnModel(), 0, 30, false);
	    }
	};
	table.setDefaultRenderer(Object.class, new Renderer());
	add(new JScrollPane(table), BorderLayout.CENTER);
    }
}
