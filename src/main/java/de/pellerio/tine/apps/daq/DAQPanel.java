/*
 * Builds a Swing panel for browsing acquired channel data, centred on a lazily created DAQService
 * that holds the channels, the selection and the selected date span. Channel add and remove events
 * from the service send each channel to the traces table and then to a chart: slow channels go to
 * the slow trend chart, all others to the event chart and the trend chart. The control tabs and
 * the chart check boxes push user choices back into the service or straight into the charts.
 * Service property changes update the trend chart's date span and the selection views. A busy
 * panel shares the grid cell with the main view and is shown while the service's state machine is
 * not NORMAL. Every part is built on first call of its getter, so many getters build other parts
 * and the order of those first calls matters.
 */
package de.pellerio.tine.apps.daq;

import com.cosylab.gui.laf.CosyLookAndFeel;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.StateMachineEvent;
import de.pellerio.tine.apps.common.StateMachineListener;
import de.pellerio.tine.apps.common.beans.CorrelationChart;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.util.DnDEvent;
import de.pellerio.tine.apps.common.util.DnDListener;
import de.pellerio.tine.apps.daq.ui.BusyPanel;
import de.pellerio.tine.apps.daq.ui.ChartScalePanel;
import de.pellerio.tine.apps.daq.ui.DAQChart;
import de.pellerio.tine.apps.daq.ui.DAQTimeSelector;
import de.pellerio.tine.apps.daq.ui.DAQTrendChart;
import de.pellerio.tine.apps.daq.ui.Selector;
import de.pellerio.tine.apps.daq.ui.SliderPanel;
import de.pellerio.tine.apps.daq.ui.SlowChannelChartOptions;
import de.pellerio.tine.apps.daq.ui.SlowChannelInfoPanel;
import de.pellerio.tine.apps.daq.ui.TracesTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** This a gui for the data acquisition presented in terms
 * of events. Accelerator triggers a time stamp and here
 * the user can select all channels he/she wants to record.
 */
public class DAQPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private DAQChart daqChart;
	private DAQTrendChart trendChart;
	/**
	 * Holds only the trend channels of slow channels; non-slow channels are shown in daqChart and
	 * trendChart instead.
	 */
	private TrendChart<DAQTrendChannel> slowChannelChart;
	private CorrelationChart correlationChart;
	private SliderPanel timestampSlider;
	private DAQTimeSelector timespanSelector;
	private TracesTable tracesTable;
	private BusyPanel busyPanel;
	private JSplitPane mainSplitPane;
	private JSplitPane bottomPane;
	private JPanel controlPanel;
	private ChartScalePanel chartScalePanel;
	private JPanel chartSelectorPanel;
	private SlowChannelChartOptions slowChartOptions;
	private SlowChannelInfoPanel slowChannelInfoPanel;
	private JCheckBox trendChartBox;
	private JCheckBox eventChartBox;
	private JCheckBox correlationChartBox;
	private Selector selectorPanel;
	/**
	 * Built by getService(); several listeners read this field directly, so they rely on
	 * getService() having run before they fire.
	 */
	private DAQService service;
	/**
	 * Fixed at construction: when false, the busy panel is never built, added or toggled.
	 */
	private final boolean showBusyLabel;

	public DAQPanel() {
		this(true);
	}
	
	/**
	 * createGUI() already creates the service through the getters it calls, so the state machine
	 * listener below attaches to that same service instance.
	 */
	public DAQPanel(boolean showBusyLabel) {
		this.showBusyLabel = showBusyLabel;
		createGUI();
		
		getService().getStateMachine().addStateMachineListener(new StateMachineListener() {
			public void stateChanged(StateMachineEvent e) {
				if(DAQPanel.this.showBusyLabel) {
					// Any state other than NORMAL shows the busy overlay; returning to NORMAL
					// hides it again.
					getBusyPanel().setVisible(e.getState().getMachineState() != State.ApplicationState.NORMAL);
				}
			}
		});
	}

	private void createGUI() {
		// The busy panel and the main pane share grid cell (0,0). The busy panel is added first,
		// so it has the lower component index and Swing paints it over the main pane.
		setLayout(new GridBagLayout());
		if(showBusyLabel ) {
			add(getBusyPanel(),new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0 , GridBagConstraints.CENTER , 
					GridBagConstraints.BOTH , 
					new Insets(0, 0, 0, 0), 0, 0));
		}
		add(getMainPane(),new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0 , GridBagConstraints.CENTER , 
				GridBagConstraints.BOTH , 
				new Insets(0, 0, 0, 0), 0, 0));
		if(showBusyLabel) {
			// Starts hidden so the charts are usable until the state machine reports a non-normal
			// state.
			getBusyPanel().setVisible(false);
		}
	}
	
	private JSplitPane getMainPane() {
		if(mainSplitPane == null) {
			// Charts go on top and the traces table and controls below. Charts made invisible
			// later take no space in the GridBagLayout, so the remaining charts in the row widen
			// to fill it.
			mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			JPanel top = new JPanel(new GridBagLayout());
			// A zero minimum size lets the divider collapse the chart area completely.
			top.setMinimumSize(new Dimension(0, 0));
			top.add(getDAQChart(),new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0 , GridBagConstraints.CENTER , 
					GridBagConstraints.BOTH , 
					new Insets(1, 1, 1, 1), 0, 0));
			top.add(getSlowTrendChart(),new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0 , GridBagConstraints.CENTER , 
					GridBagConstraints.BOTH , 
					new Insets(1, 1, 1, 1), 0, 0));
			top.add(getTrendChart(),new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0 , GridBagConstraints.CENTER , 
					GridBagConstraints.BOTH , 
					new Insets(1, 1, 1, 1), 0, 0));
			top.add(getCorrelationChart(),new GridBagConstraints(3, 1, 1, 1, 1.0, 1.0 , GridBagConstraints.CENTER , 
					GridBagConstraints.BOTH , 
					new Insets(1, 1, 1, 1), 0, 0));

			mainSplitPane.setTopComponent(top);
			mainSplitPane.setBottomComponent(getBottomPane());
			// Gives the top side 70% of any extra space when the pane is resized.
			mainSplitPane.setResizeWeight(0.7);
			mainSplitPane.setOneTouchExpandable(true);

			// Proportional divider locations are computed from the pane's current size, so they
			// are set only after this event, once the frame has been laid out.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					mainSplitPane.setDividerLocation(0.6);
					getBottomPane().setDividerLocation(0.5);
				}
			});
		}
		return mainSplitPane;
	}

	private JSplitPane getBottomPane() {
		if(bottomPane == null) {
			bottomPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			bottomPane.setLeftComponent(getTracesTable());
			bottomPane.setRightComponent(getControlPanel());
			bottomPane.setOneTouchExpandable(true);
			bottomPane.setResizeWeight(0.5);
		}
		return bottomPane;
	}

	private JPanel getControlPanel() {
		if(controlPanel == null) {
			controlPanel = new JPanel(new BorderLayout());
			controlPanel.setMinimumSize(new Dimension(0, 0));
			// Tab order is Timespan (0), Timestamp (1), Charts & Trace (2), Selector (3); the
			// index passed to setSelectedIndex below refers to this order.
			JTabbedPane pane = new JTabbedPane();
			// getTimespanSelector() is called first here and creates the service if it is not
			// there yet, so the check box listeners built later in getChartSelectorPanel() can
			// read the service field.
			JPanel timespanPanel  = new JPanel(new GridBagLayout());
			timespanPanel.add(getTimespanSelector(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
					GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
			pane.add("Timespan", timespanPanel);
			JPanel timePanel  = new JPanel(new GridBagLayout());
			timePanel.add(getTimestampSlider(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
					GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
			pane.add("Timestamp", timePanel);
			JPanel charts = new JPanel(new GridBagLayout());
			charts.add(getChartSelectorPanel(), new GridBagConstraints(0, 0, 1, 1, 0, 0, 
					GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 0), 0, 0));
			charts.add(getChartScalePanel(), new GridBagConstraints(1, 0, 1, 1, 0, 0, 
					GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 0), 0, 0));
			charts.add(getSlowChartOptionsPanel(), new GridBagConstraints(2, 0, 1, 1, 0, 0, 
					GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 2), 0, 0));
			// empty filler that takes up the remaining width
			charts.add(new JComponent(){
						private static final long serialVersionUID = 1L;
			},
				new GridBagConstraints(3, 0, 1, 1, 1.0, 0, 
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
			// The slow channel info panel sits in row 1 and spans the three option columns. Its
			// weighty of 1.0 takes the vertical slack of the tab.
			charts.add(getSlowChannelInfoPanel(), new GridBagConstraints(0, 1, 3, 1, 0, 1.0, 
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 2), 0, 0));
			pane.add("Charts & Trace", charts);
			JPanel selector  = new JPanel(new GridBagLayout());
			selector.add(getSelectorPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
			pane.add("Selector", selector);
			controlPanel.add(pane,BorderLayout.CENTER);
			
			// Opens on the Timestamp tab.
			pane.setSelectedIndex(1);
			// The boxes were switched on while being built. Turning them off here fires their
			// listeners, which hide the trend and correlation charts and turn off correlation mode
			// in the traces table.
			trendChartBox.setSelected(false);
			correlationChartBox.setSelected(false);
			// Hidden directly because the event chart box listener showed it while no channels
			// existed.
			slowChannelChart.setVisible(false);
		}
		return controlPanel;
	}

	private JPanel getChartSelectorPanel() {
		if(chartSelectorPanel == null) {
			chartSelectorPanel = new JPanel(new GridBagLayout());
			chartSelectorPanel.setBorder(BorderFactory.createTitledBorder("Charts"));
			// Each box is selected right after its listener is attached. On a fresh JCheckBox this
			// fires a SELECTED event, so every chart starts visible and getControlPanel() then
			// narrows that set.
			trendChartBox = new JCheckBox("Trend Chart");
			trendChartBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					getTrendChart().setVisible(e.getStateChange() == ItemEvent.SELECTED);
				}
			});
			trendChartBox.setSelected(true);
			correlationChartBox = new JCheckBox("Correlation Chart");
			correlationChartBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					boolean selected = e.getStateChange() == ItemEvent.SELECTED;
					getCorrelationChart().setVisible(selected);
					getTracesTable().setCorrelation(selected);
				}
			});
			correlationChartBox.setSelected(true);
			eventChartBox = new JCheckBox("Event Chart");
			eventChartBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					boolean selected = e.getStateChange() == ItemEvent.SELECTED;
					if(selected) {
						// With no channels at all, the empty event chart stays visible so it can
						// still accept dropped channels. Otherwise each chart shows only if it
						// holds channels, for example 2 slow and 0 event channels gives only the
						// slow chart.
						if(service.getChannels().length == 0) {
							getDAQChart().setVisible(true);
							getSlowTrendChart().setVisible(false);
						} else {
							getSlowTrendChart().setVisible(getSlowTrendChart().getChannels().length > 0);
							getDAQChart().setVisible(getDAQChart().getChannels().length > 0);
						}
					} else {
						getSlowTrendChart().setVisible(false);
						getDAQChart().setVisible(false);
					}
				}
			});
			eventChartBox.setSelected(true);
			chartSelectorPanel.add(eventChartBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
			chartSelectorPanel.add(trendChartBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
			chartSelectorPanel.add(correlationChartBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, 
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
		}
		return chartSelectorPanel;
	}
	
	private SlowChannelChartOptions getSlowChartOptionsPanel() {
		if(slowChartOptions == null) {
			slowChartOptions = new SlowChannelChartOptions();
			slowChartOptions.addPropertyChangeListener("selectedOption", 
					new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Applies the chosen option to every current slow channel. Channels added
					// later get the option in channelsAdded.
					SlowChannelChartOptions.SlowChartOption option = slowChartOptions.getSelectedOption();
					for(DAQChannel c: service.getSlowChannels()) {
						c.getTrendChannel().setSlowChartOption(option);
					}
				}
			});
		}
		return slowChartOptions;
	}
	
	private SlowChannelInfoPanel getSlowChannelInfoPanel() {
		if(slowChannelInfoPanel == null) {
			slowChannelInfoPanel = new SlowChannelInfoPanel();
		}
		return slowChannelInfoPanel;
	}

	private ChartScalePanel getChartScalePanel() {
		if(chartScalePanel == null) {
			chartScalePanel = new ChartScalePanel();
			chartScalePanel.setBorder(BorderFactory.createTitledBorder("Charts Scale"));
			chartScalePanel.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propertyName = evt.getPropertyName();
					// Handles three kinds of property change: a scale type change goes through
					// applyScaleType, a lin/log change switches axis styles, and a min or max
					// change sets y ranges directly.
					if("scaleType".equals(propertyName)) {
						applyScaleType(chartScalePanel.getScaleType());
					} else if ("linLogStyle".equals(propertyName)) {
						LinLogStyle style = chartScalePanel.getLinLogStyle();
						// A null style is ignored and leaves the axis styles as they are.
						if(style == null) {
							return;
						}
						boolean lin = style == LinLogStyle.LIN;
						// The trend chart has a time axis, so it gets the Time variants. The other
						// three charts get LinLin or LinLog.
						AcopGraphStyleEnum acopStyle = lin?AcopGraphStyleEnum.TimeLin:AcopGraphStyleEnum.TimeLog;
						getTrendChart().setAxisStyle(acopStyle);
						
						acopStyle = lin?AcopGraphStyleEnum.LinLin:AcopGraphStyleEnum.LinLog;
						getDAQChart().setAxisStyle(acopStyle);
						getSlowTrendChart().setAxisStyle(acopStyle);
						getCorrelationChart().setAxisStyle(acopStyle);
					} else if("min".equals(propertyName) || "max".equals(propertyName) ) {
						// Both bounds are read again whichever one changed, so the charts always
						// receive the panel's current pair. The correlation chart gets ranges only
						// through the Custom scale type in applyScaleType.
						double min = chartScalePanel.getMin();
						double max = chartScalePanel.getMax();
						getTrendChart().setYRange(min,max);
						getSlowTrendChart().setYRange(min,max);
						getDAQChart().setYRange(min,max);
					}
				}
			});
			chartScalePanel.setMinMaxEnabled(true);
			chartScalePanel.setScaleType(ChartScalePanel.ScaleType.Auto);
		}
		return chartScalePanel;
	}
	
	private void applyScaleType(ChartScalePanel.ScaleType type) {
		// Zoom is reset on all three charts if any of them is zoomed, so no chart keeps a zoomed
		// range while the new scaling applies.
		boolean zoom = getDAQChart().isZoomed() || getTrendChart().isZoomed() || getSlowTrendChart().isZoomed(); 
		if(zoom) {
			getTrendChart().resetZoom();
			getDAQChart().resetZoom();
			getSlowTrendChart().resetZoom();
		}
		getTrendChart().setYAutoScale(type == ChartScalePanel.ScaleType.Auto);
		getDAQChart().setYAutoScale(type == ChartScalePanel.ScaleType.Auto);
		getSlowTrendChart().setYAutoScale(type == ChartScalePanel.ScaleType.Auto);
		getCorrelationChart().setYAutoScale(type == ChartScalePanel.ScaleType.Auto);
		// The correlation chart plots a channel on each axis, so both of its axes follow the scale
		// type.
		getCorrelationChart().setXAutoScale(type == ChartScalePanel.ScaleType.Auto);
		// Default only turns autoscaling off and sets no range. Custom also copies the panel
		// bounds, for example min 0 and max 10 gives a 0 to 10 y range on three charts and on both
		// correlation axes.
		if(type != ChartScalePanel.ScaleType.Default) {
			if(type == ChartScalePanel.ScaleType.Custom) {
				double min = chartScalePanel.getMin();
				double max = chartScalePanel.getMax();
				getTrendChart().setYRange(min, max);
				getSlowTrendChart().setYRange(min, max);
				getDAQChart().setYRange(min, max);
				getCorrelationChart().setXRange(min, max);
				getCorrelationChart().setYRange(min, max);
			}
		}
		if(zoom) {
			// Resetting the zoom also reset the trend chart's time axis, so the service's selected
			// date span is applied to it again.
			getTrendChart().setDateSpan(getService().getSelectedDateSpan());
		}
	}
	

	private Selector getSelectorPanel() {
		if(selectorPanel == null) {
			selectorPanel = new Selector(getService());
		}
		return selectorPanel;
	}

	
	private BusyPanel getBusyPanel() {
		if (busyPanel == null) {
			busyPanel = new BusyPanel(getService());
			
		}
		return busyPanel;
	}
	
	DAQService getService() {
		if(service == null) {
			// The service receives this panel and is created only once; every later call returns
			// the same instance.
			service = new DAQService(this);
			service.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propertyName = evt.getPropertyName();
					// A selection change is spread to the table, the timestamp slider and the slow
					// channel info panel by selectChannels().
					if("selectedChannels".equals(propertyName)) {
						selectChannels();
					} else if ("selectedDateSpan".equals(propertyName)) {
						getTrendChart().setDateSpan(service.getSelectedDateSpan());
					}
				}
			});
			service.addChannelListener(new ChannelListener<DAQChannel>() {
				@Override
				public void channelsAdded(ChannelEvent<DAQChannel> e) {
					DAQChannel[] channels = e.getChannels();
					// Reads the field directly, which relies on getControlPanel() having built the
					// options panel before any channel arrives.
					SlowChannelChartOptions.SlowChartOption option = slowChartOptions.getSelectedOption();
					for(DAQChannel c : channels) {
						getTracesTable().addChannel(c);
						if(c.isSlowChannel()) {
							getSlowTrendChart().addChannel(c.getTrendChannel());
							c.getTrendChannel().setSlowChartOption(option);
						}
						else {
							getDAQChart().addChannel(c);
							getTrendChart().addChannel(c.getTrendChannel());
						}
					}	
					// Visibility follows channel counts only while the event chart box is on; with
					// the box off both charts stay hidden.
					if(eventChartBox.isSelected()) {
						getSlowTrendChart().setVisible(getSlowTrendChart().getChannels().length > 0);
						getDAQChart().setVisible(getDAQChart().getChannels().length > 0);
					}
					selectChannels();
				}
				
				@Override
				public void channelsRemoved(ChannelEvent<DAQChannel> e) {
					DAQChannel[] channels = e.getChannels();
					// Each removed channel is taken out of every chart whatever its kind.
					// getTrendChannelIfExists() is used here, so no trend channel is requested
					// just to remove it.
					for(DAQChannel c : channels) {
						getTracesTable().removeChannel(c);
						getDAQChart().removeChannel(c);
						getTrendChart().removeChannel(c.getTrendChannelIfExists());
						getSlowTrendChart().removeChannel(c.getTrendChannelIfExists());
					}	
					if(eventChartBox.isSelected()) {
						getSlowTrendChart().setVisible(getSlowTrendChart().getChannels().length > 0);
						// Once the service has no channels left, the event chart reappears as the
						// empty drop target, as in the event chart box listener.
						getDAQChart().setVisible(getDAQChart().getChannels().length > 0 || service.getChannels().length == 0);
					}
					selectChannels();
				}
			});
		}
		return service;
	}
	
	private void selectChannels() {
		// The table gets the whole selection; the slider and the info panel each get only their
		// kind of channel.
		DAQChannel[] ch = service.getSelectedChannels();
		getTracesTable().setSelectedChannel(ch);
		
		ch = service.getSelectedNonSlowChannels();
		// With no non-slow channel selected, the slider falls back to all non-slow channels. For
		// example, if only slow channel S is selected, the slider gets every event channel and the
		// info panel shows S.
		if(ch.length == 0) {
			ch = service.getNonSlowChannels();
		}
		getTimestampSlider().setChannel(ch);
		
		ch = service.getSelectedSlowChannels();
		if(ch.length == 0) {
			getSlowChannelInfoPanel().setDAQChannel(null);;
		} else {
			// Only the first selected slow channel is shown; any further selected slow channels
			// are ignored by the info panel.
			getSlowChannelInfoPanel().setDAQChannel(ch[0]);
		}
	}

	private TracesTable getTracesTable() {
		if(tracesTable == null) {
			tracesTable = new TracesTable();
			tracesTable.addPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String property = evt.getPropertyName();
					if("selectedChannel".equals(property)) {
						DAQChannel[] channels = tracesTable.getSelectedChannel();
						// The table's selection is passed to the service. The panel's own views
						// are updated from the service's selectedChannels property change, not
						// from here.
						getService().setSelectedChannels(channels);
					}
					else if("corrXChannel".equals(property)) {
						// Passes the table's correlation axis channel to the chart, or null to
						// clear that axis.
						if(tracesTable.getCorrXChannel() != null) {
							getCorrelationChart().setXChannel(tracesTable.getCorrXChannel());
						} else {
							getCorrelationChart().setXChannel(null);
						}
					}
					else if("corrYChannel".equals(property)) {
						if(tracesTable.getCorrYChannel() != null) {
							getCorrelationChart().setYChannel(tracesTable.getCorrYChannel());
						} else {
							getCorrelationChart().setYChannel(null);
						}
					}
				}
			});
			tracesTable.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// "remove" drops the table's selected channels; "remove all" drops every
					// channel the service holds. Either way, the charts follow through
					// channelsRemoved.
					if("remove".equals(e.getActionCommand())) {
						getService().removeChannels(tracesTable.getSelectedChannel());
					} else if("remove all".equals(e.getActionCommand())) {
						getService().removeChannels(getService().getChannels());
					} 
				}
			});
			tracesTable.addDnDListener(new DnDListener() {
				@Override
				public void drop(DnDEvent event) {
					getService().addChannels(event.getReceivedData());
				}
			});
			tracesTable.setMinimumSize(new Dimension(0, 0));
			// Starts in correlation mode to match the correlation box, which is selected while it
			// is built. getControlPanel() then turns both off together.
			tracesTable.setCorrelation(true);
		}
		return tracesTable;
	}
	
	private SliderPanel getTimestampSlider() {
		if (timestampSlider == null) {
			timestampSlider = new SliderPanel();
			// Starts disabled; the slider gets its channels through selectChannels().
			timestampSlider.setEnabled(false);
			timestampSlider.setBorder(BorderFactory.createTitledBorder("Timestamp Selector"));
		}
		return timestampSlider;
	}


	private DAQTimeSelector getTimespanSelector() {
		if (timespanSelector == null) {
			// Shares the panel's service, so the timespan picked in this tab becomes the service's
			// selected date span.
			timespanSelector = new DAQTimeSelector(
					getService());
		}
		return timespanSelector;
	}
	

	private DAQChart getDAQChart() {
		if(daqChart == null) {
			daqChart = new DAQChart();
			daqChart.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String property = evt.getPropertyName();
					// Copies the chart's own y range changes into the scale panel fields, passing
					// false as the second argument.
					if ("yRangeMax".equals(property)) {
						getChartScalePanel().setMax(
								daqChart.getYRangeMax(), false);
					} else if ("yRangeMin".equals(property)) {
						getChartScalePanel().setMin(
								daqChart.getYRangeMin(), false);
					}
				}
			});
			// Dropped data goes to the service, and the new channels come back to the charts
			// through channelsAdded.
			daqChart.addDnDListener(new DnDListener() {
				@Override
				public void drop(DnDEvent event) {
					getService().addChannels(event.getReceivedData());
				}
			});
		}
		return daqChart;
	}
	
	private TrendChart<DAQTrendChannel> getSlowTrendChart() {
		if (slowChannelChart == null) {
			slowChannelChart = new TrendChart<>();
			slowChannelChart.setTitle("Slow Channels");
			// Scales both axes itself by default; applyScaleType and the scale panel may override
			// the y axis later.
			slowChannelChart.setYAutoScale(true);
			slowChannelChart.setXAutoScale(true);
			slowChannelChart.setScaleDialogEnabled(true);
			slowChannelChart.setAxisTraceVisible(true);
			// Updates the scale panel's min and max fields in the same way as the event chart.
			slowChannelChart.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					String property = evt.getPropertyName();
					if ("yRangeMax".equals(property)) {
						getChartScalePanel().setMax(
								slowChannelChart.getYRangeMax(), false);
					} else if ("yRangeMin".equals(property)) {
						getChartScalePanel().setMin(
								slowChannelChart.getYRangeMin(), false);
					}
				}
			});
			slowChannelChart.addDnDListener(new DnDListener() {
				@Override
				public void drop(DnDEvent event) {
					getService().addChannels(event.getReceivedData());
				}
			});
		}
		return slowChannelChart;
	}
	
	private DAQTrendChart getTrendChart() {
		if (trendChart == null) {
			trendChart = new DAQTrendChart();
		}
		return trendChart;
	}
	
	private CorrelationChart getCorrelationChart() {
		if(correlationChart == null) {
			// The instance initializer runs after the CorrelationChart constructor, so the
			// underlying chart exists when its display mode and draw width are set.
			correlationChart = new CorrelationChart() {
				private static final long serialVersionUID = 1L;
				{
					// The display mode is passed as the enum constant's ordinal.
					getAcop().setDisplayMode(AcopDisplayMode.Rectangle.ordinal());
					getAcop().setDrawWidth(2);
				}
			};
			correlationChart.setShowGrid(true);
			correlationChart.setAxisTraceVisible(true);
		}
		return correlationChart;
	}

	
	/**
	 * Replaces all channels. Removing first fires channelsRemoved, which clears the charts before
	 * the new names are added.
	 */
	public void setChannels(String ... channels) {
		getService().removeChannels(getService().getChannels());
		getService().addChannels(channels,true,null);
	}
	
	public void addChannels(String ... channels) {
		getService().addChannels(channels,true,null);
	}
	
	/**
	 * Goes through the service so every view that follows its selectedDateSpan property, including
	 * the trend chart, picks up the span.
	 */
	public void setDateSpan(DateSpan span) {
		getService().setSelectedDateSpan(span);
	}
	
	/**
	 * Only the timespan selector and the selector panel are switched; the charts, table and other
	 * controls keep their state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		getTimespanSelector().setEnabled(enabled);
		getSelectorPanel().setEnabled(enabled);
	}
	
	/**
	 * Standalone demo that builds the panel on the event dispatch thread.
	 */
	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// The look and feel is installed before the panel is built, so its components
					// pick it up.
					UIManager.setLookAndFeel(new CosyLookAndFeel());
					JFrame frame = new JFrame();
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					DAQPanel panel = new DAQPanel();
					frame.setContentPane(panel);
					frame.setSize(900,600);
					frame.setVisible(true);
					// The two instants are 10,000 ms apart, giving a 10 second span. It is
					// selected before the channels are added.
					DateSpan span = new DateSpan(new Date(1388801120000l), new Date(1388801130000l));
					panel.getService().setSelectedDateSpan(span);
					panel.setChannels("POWERMETER/GUN.PREF","POWERMETER/GUN.PFOR");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		
	}

	
}
