package de.pellerio.tine.apps.operationhistory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class visualises the data stored on the operation info instance via a pie chart panel
 * and a time info panel.
 */
public class ProfileDisplayerEngine implements PropertyChangeListener {
	/** Main chart view */
	private final PieChartPanel pieChartPanel;
	/** Chart view for summary of pie chart times */
	private final TimeInfoPanel timeInfoPanel;
	/** The currently selected instance for visualisation tasks */
	private OperationInfo selectedOperationInfo;
	/** Storing reference of the operation history engine */
	private final OperationHistoryEngine engine;

  	/**
	 * Create this engine
	 * 
	 * @param pieChartPanel
	 *            Chart view for pie chart
	 * @param timeInfoPanel
	 *            Chart view for time summary panel
	 * @param engine
	 *            The engine
	 */
	public ProfileDisplayerEngine(PieChartPanel pieChartPanel, TimeInfoPanel timeInfoPanel, OperationHistoryEngine engine) {
		this.pieChartPanel = pieChartPanel;
		this.timeInfoPanel = timeInfoPanel;
		this.engine = engine;
		engine.addPropertyChangeListener("applyCorrections",
				e -> displayOperationInfoData());
	}
    
    /**
     * @return Instance data which is currently visualised via the charts
     */
	public OperationInfo getSelectedOperationInfo() {
		return selectedOperationInfo;
	}

	/**
	 * Sets the given data visible. It is shown in the pie chart and the time info panel
	 * and observed for changes.
	 * 
	 * @param selectedOperationInfo
	 *            The data to visualise, may also be null
	 */
	public void setSelectedOperationInfo(OperationInfo selectedOperationInfo) {
		if (this.selectedOperationInfo == selectedOperationInfo) {
			return;
		}

		// The listener moves to the new selection, so only the displayed info triggers updates.
		if (this.selectedOperationInfo != null) {
			this.selectedOperationInfo.removePropertyChangeListener(this);
		}
		this.selectedOperationInfo = selectedOperationInfo;
		if (this.selectedOperationInfo != null) {
			this.selectedOperationInfo.addPropertyChangeListener(this);
		}
		displayOperationInfoData();
	}

	/**
     * Display the given operation info data in pie chart plot and other views.
     */
    private void displayOperationInfoData() {
    	// A null selection clears the title, chart, panel data and sum.
    	if (selectedOperationInfo == null) {
    		pieChartPanel.setChartTitle("");
    		pieChartPanel.setChartData(null);
    		timeInfoPanel.setData(null);
    		timeInfoPanel.setSumOfSlices(0.0);
    		return;
    	}

    	pieChartPanel.setChartTitle(selectedOperationInfo.getName());
    	Map<OperationProfile, Number> chartData = new LinkedHashMap<>();
    	Map<String, Number> panelData = new LinkedHashMap<>();
    	// corrections is indexed in parallel with the profiles and must have at least size()
    	// entries when applied.
    	int[] corrections = selectedOperationInfo.getCorrections();
    	boolean applyCorrections = engine.isApplyCorrections();

    	for (int i = 0; i < selectedOperationInfo.size(); i++) {
    		OperationProfile op = selectedOperationInfo.getProfile(i);
    		long value = selectedOperationInfo.getData(i);
    		if (applyCorrections) {
    			value += corrections[i];
    		}

    		// Put beam statistics information into the separate panel (use profile name directly)
    		// instead of pie chart slice
    		if (op.isBeamStatisticsType()) {
    			panelData.put(op.getName(), value);
    			continue;
    		}

    		// Zero values of optional slices do not go into the chart plot
    		if (value != 0 || !op.isOptionalChartSliceType()) {
    			chartData.put(op, value);
    		}
	   }
		
    	double seconds = 0.0;
		// With no chart slices the chart is cleared, the panel data is shown and the sum shown
		// on the time panel is reset to zero.
		if (chartData.size() == 0) {
	   		pieChartPanel.setChartData(null);
	   		timeInfoPanel.setData(panelData);
	   		timeInfoPanel.setSumOfSlices(0.0);
	    	return;
	   	}

		Iterator<OperationProfile> iter = chartData.keySet().iterator();
		while (iter.hasNext()) {
	   		double value = chartData.get(iter.next()).doubleValue();
	   		// Negative values are left out of the sum: 3600, -60 and 1800 give 5400.
	   		if (value <= 0) {
	   			continue;
	   		}
	   		seconds += value;
	   	}
 
		pieChartPanel.setChartData(chartData);
		timeInfoPanel.setData(panelData);
		timeInfoPanel.setSumOfSlices(seconds);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String pName = evt.getPropertyName();
		if ("data".equals(pName)) {
			displayOperationInfoData();
		} else if ("currentProfile".equals(pName)) {
			pieChartPanel.setLiveValue((OperationProfile) evt.getNewValue());
		} else if ("correction".equals(pName) && engine.isApplyCorrections()) {
			displayOperationInfoData();
		}
	}
}
