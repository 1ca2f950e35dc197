/*
 * Shows an OperationHistoryEngine's statistics in a modal dialog, with a pie chart and a
 * statistics panel side by side in a resizable horizontal split. Both panels are built from the
 * same engine.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

@AutoScalable
public class PresentationWindow extends JDialog
{
	private static final long serialVersionUID = -4455727828040489396L;
	
	private PieChartPanel pieChart;
	private StatisticsPanel statisticsPanel;
	private JSplitPane splitPane;
	private OperationHistoryEngine engine;
	
	public PresentationWindow(OperationHistoryEngine engine)
	{
		// The engine's application owns the dialog and is where the dialog is centred.
		super(engine.getApplication());
		setTitle("Statistics Presentation");
		setIconImage(Utilities.getImage("operationhistoryviewer.png"));
		this.engine = engine;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(1400, 900);
		setModal(true);
		setLocationRelativeTo(engine.getApplication());

		// Runs after the engine field is set, because getContentPanel hands it to both panels.
		setContentPane(getContentPanel());
	}
	
	public PieChartPanel getPieChart()
	{
		return pieChart;
	}

	private JPanel getContentPanel()
	{
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		pieChart = new PieChartPanel(engine);
		statisticsPanel = new StatisticsPanel(engine);
		
		// Zero minimum sizes let the divider move to either edge.
		pieChart.setMinimumSize(new Dimension(0, 0));
		statisticsPanel.setMinimumSize(new Dimension(0, 0));
		
		splitPane.setLeftComponent(pieChart);
		splitPane.setRightComponent(statisticsPanel);
		// On resize the pie chart takes 40% of any width change.
		splitPane.setResizeWeight(0.4);
		splitPane.setDividerLocation(600);
		
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(splitPane, BorderLayout.CENTER);
		
		return contentPanel;
	}
}
