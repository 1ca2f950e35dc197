/*
 * Opens a non-modal window that shows a CorrelationTable beside a CorrelationChart in a split
 * pane, with a Close button below. The table's corrXChannel and corrYChannel property changes are
 * wired to the chart's setXChannel and setYChannel, so the radio buttons picked in the table
 * decide which channels the chart correlates. Callers add or remove channels through the dialog,
 * which forwards them to the table.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.beans.CorrelationChart;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

@AutoScalable
public class CorrelationDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	
	private CorrelationChart correlationChart;
	private CorrelationTable correlationTable;
	private JButton closeButton;
	private JPanel contentPanel;
	
	public CorrelationDialog() {
		super();
		setSize(900, 600);
		setModal(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// getContentPanel builds the table through getTable, and getTable builds the chart first,
		// so the chart exists before the table's listeners are bound to it.
		setContentPane(getContentPanel());
		setTitle("Correlation Of Selected Channels");
		setIconImage(Utilities.getImage("multichannelanalyzer.png"));
	}
	
	private JPanel getContentPanel() {
		if(contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());
			final JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, getTable(), getChart());
			// When the window is resized, a quarter of the extra width goes to the table and the
			// rest to the chart.
			pane.setResizeWeight(0.25);
			// setDividerLocation(double) works from the pane's current size, which is still zero
			// while the constructor runs. Deferring the call until after layout places the divider
			// at 30% of the real width.
			SwingUtilities.invokeLater(()-> pane.setDividerLocation(0.3));
			contentPanel.add(pane, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));
			closeButton = new JButton("Close");
			// This disposes the window the same way as closing it from the frame, because the
			// default close operation is DISPOSE_ON_CLOSE.
			closeButton.addActionListener((ae)-> dispose());
			contentPanel.add(closeButton, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, 0, 0, 5, 5, 5));
		}
		return contentPanel;
	}
	
	private CorrelationChart getChart() {
		if(correlationChart == null) {
			correlationChart = new CorrelationChart();
			correlationChart.getAcop().setFrameLeftOffset(35);
		}
		return correlationChart;
	}
	
	private CorrelationTable getTable() {
		if(correlationTable == null) {
			correlationTable = new CorrelationTable();
			// Each listener is registered for one named property, so changes to the X selection
			// reach only setXChannel and changes to the Y selection reach only setYChannel.
			correlationTable.addPropertyChangeListener("corrYChannel", PropertyChangeListenerAdapter.p(getChart()::setYChannel));
		    correlationTable.addPropertyChangeListener("corrXChannel", PropertyChangeListenerAdapter.p(getChart()::setXChannel));
		}
		return correlationTable;
	}
	
	public void addChannel(MCAChannel ...channel) {
		getTable().addChannel(channel);
	}
	
	public void removeChannel(MCAChannel ...channel) {
		getTable().removeChannel(channel);
	}
}
