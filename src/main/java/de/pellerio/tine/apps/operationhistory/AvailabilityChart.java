/*
 * Draws availability channels as stacked step traces, each lifted by its offset, plus one
 * translucent highlight channel marking a range set through updateCorrection. Channels come in
 * through addChannels, which drops virtual ones and appends the highlight last; getChannels hides
 * the highlight again, and adding or removing a single channel resets the y range from the visible
 * offsets. A per-channel listener pads or trims each trace so its steps reach the edges of the
 * shown time range and prints the device name beside it. In expert mode a popup action opens a
 * corrections dialog, and closing it after changes can reload the state data in the background.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.gui.components.util.PopupManager;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleAction;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class AvailabilityChart extends TrendChart<AvailabilityChannel> {

	private static final long serialVersionUID = 1L;

	/**
	 * Created on first use by getCorrectionDialog.
	 */
	private AvailabilityCorrectionsDialog correctionDialog;

	private final OperationHistoryEngine engine;

	private final StateCorrectionsGanttChannel correctionHighlightChannel;

	private PopupManager manager;

	protected class AvailabilityChannelListener extends ChannelListener {

		/**
		 * Handle of the printed name label, -1 when none is shown.
		 */
		private int textHandle = -1;

		public AvailabilityChannelListener(AvailabilityChannel channel) {
			super(channel);
		}

		@Override
		public boolean drawData() {
			// Hidden channels report success without drawing anything.
			if (!channel.isVisible()) {
				return true;
			}
			if (channel instanceof CombinedGanttChannel) {
				// Gantt channels get a fixed bit display base and height before the inherited
				// drawing, and no name label.
				getAcop().setGanttBitDisplayBase(-1);
				getAcop().setGanttBitDisplayHeight(100);
				return super.drawData();
			}
			if (super.drawData()) {
				double[][] data = channel.getVisibleData();
				if (data[0].length > 0) {
					getAcop().setForeground(channel.getColor());
					// The label sits 10 x units right of the visible left edge (zoom minimum, or
					// the date span start converted from milliseconds) and one unit above the
					// channel's offset.
					textHandle = getAcop().printText(channel.getConnectionParameters().getDeviceName(),
							(isZoomed() ? getZoomedMin() : getDateSpan().getStartingDate().getTime() / 1000.) + 10,
							channel.getOffset() + 1);
				}
				return true;
			}
			return false;
		}

		@Override
		protected double[][] fixAcopProblemsWithData(double[][] visibleData) {
			if (channel instanceof CombinedGanttChannel) {
				return super.fixAcopProblemsWithData(visibleData);
			}
			if(visibleData[0].length == 0) {
				return visibleData;
			}
			int length;
			boolean addMinPoint = false;
			boolean addMaxPoint = false;
			double min;
			double max;
			// When zoomed, the data is cut to the points inside the zoom range plus one neighbour
			// on each side, keeping the steps that enter and leave the view; e.g. x 10,20,30,40,50
			// with range 25..35 gives s 1 and e 3, keeping 20,30,40.
			if (isZoomed) {
				int s = 0;
				int e = 0;
				min = getZoomedMin();
				for (int i = 0; i < visibleData[0].length; i++) {
					if (visibleData[0][i] >= min) {
						s = i - 1;
						break;
					}
				}
				if (s < 0) {
					s = 0;
				}
				max = getZoomedMax();
				for (int i = visibleData[0].length - 1; i > -1; i--) {
					if (visibleData[0][i] <= max) {
						e = i + 1;
						break;
					}
				}
				if (e > visibleData[0].length - 1) {
					e = visibleData[0].length - 1;
				}

				if (e - s + 1 != visibleData[0].length) {
					double[][] nn = new double[2][e - s + 1];
					System.arraycopy(visibleData[0], s, nn[0], 0, nn[0].length);
					System.arraycopy(visibleData[1], s, nn[1], 0, nn[0].length);
					visibleData = nn;
				}
			} else {
				min = getXRangeMin();
				// Unzoomed, the right edge is capped at the current time in seconds, so the last
				// value is not drawn into the future.
				max = Math.min(getXRangeMax(), System.currentTimeMillis() / 1000.);
			}

			// Missing edges are filled by repeating the nearest value: x 100,200 with y 1,0 in a
			// range 50..300 becomes x 50,100,200,300 with y 1,1,0,0.
			addMinPoint = visibleData[0][0] > min;
			addMaxPoint = visibleData[0][visibleData[0].length - 1] < max;
			length = visibleData[0].length;

			if (addMinPoint && addMaxPoint) {
				double[][] nn = new double[2][length + 2];
				System.arraycopy(visibleData[0], 0, nn[0], 1, length);
				System.arraycopy(visibleData[1], 0, nn[1], 1, length);
				nn[0][0] = min;
				nn[1][0] = nn[1][1];
				nn[0][length + 1] = max;
				nn[1][length + 1] = nn[1][length];
				visibleData = nn;
			} else if (addMaxPoint) {
				double[][] nn = new double[2][length + 1];
				System.arraycopy(visibleData[0], 0, nn[0], 0, length);
				System.arraycopy(visibleData[1], 0, nn[1], 0, length);
				nn[0][length] = max;
				nn[1][length] = nn[1][length - 1];
				visibleData = nn;
			} else if (addMinPoint) {
				double[][] nn = new double[2][length + 1];
				System.arraycopy(visibleData[0], 0, nn[0], 1, length);
				System.arraycopy(visibleData[1], 0, nn[1], 1, length);

				nn[0][0] = min;
				nn[1][0] = nn[1][1];
				visibleData = nn;
			}
			return visibleData;
		}

		@Override
		public void resetHandle() {
			super.resetHandle();
			if (textHandle != -1) {
				getAcop().clearText(textHandle);
				textHandle = -1;
			}
		}

		@Override
		public void removePlot() {
			super.removePlot();
			if (textHandle != -1) {
				getAcop().clearText(textHandle);
				textHandle = -1;
			}
		}

	}

	public AvailabilityChart(OperationHistoryEngine engine) {
		this.engine = engine;
		// The y scale stays fixed without ticks or y grid, because channels are placed by their
		// offsets and adjustYAxis sets the range; zooming clears the printed labels.
		setShowGrid(true);
		setAxisTraceVisible(true);
		getAcop().setYGrid(false);
		setHideHorizontalAxisTrace(true);
		setRightTimeLabel(false);
		setLineDisplayMode(AcopDisplayMode.BarLine);
		setYAutoScale(false);
		setYBestScale(false);
		setXAutoScale(false);
		setShowVerticalLabels(false);
		setDefaultLineMode(true, false);
		getAcop().setYTicks(0);
		getAcop().setZooming(5);
		addChartMouseListener(ChartMouseAdapter.zoomed(e -> getAcop().clearText()));
		getAcop().setSnapZoomToNearestHour(false);
		
		setAutomaticColorChoosing(false);
		getAcop().setGanttBitDisplayBase(0);

		Action correctAction = new SimpleAction("Correct Availability",
				e -> getCorrectionDialog().openDialog());
		
		// The correction action is offered only while the engine is in expert mode, following
		// later changes of the expert property.
		engine.addPropertyChangeListener("expert", PropertyChangeListenerAdapter.b(expert -> {
			if(expert) {
				getPopupManager().addAction(correctAction);	
			}else {
				getPopupManager().removeAction(correctAction);
			}
			
		}));
		
		if(engine.isExpert()) {
			getPopupManager().addAction(correctAction);	
		}
		
		correctionHighlightChannel = new StateCorrectionsGanttChannel(engine, "DEFAULT",
				"Correction", new Color(0,0,255,80), 0, false, null);
		
		// Starts with two zero points until updateCorrection replaces them.
		correctionHighlightChannel.setTineData(new double[2][2]);
		correctionHighlightChannel.setVisible(true);

	}

	public void updateCorrection(double min, double max) {
		double[][] value = new double[2][2];
		value[1][0] = 1;
		value[1][1] = 1;
		// Bounds are ordered so the highlight runs from the smaller to the larger value, e.g. 50
		// and 20 give 20..50, both points at y 1.
		if(max > min) {
			value[0][0] = min;
			value[0][1] = max;
		}else {
			value[0][0] = max;
			value[0][1] = min;
		}
		
		correctionHighlightChannel.setTineData(value);
	}
	
	protected boolean isHookTransferHandler() {
		return false;
	}

	
	@Override
	public PopupManager getPopupManager() {
		// The manager is taken from the superclass once and reused, so actions are added to and
		// removed from the same instance.
		if(manager == null) {
			manager = super.getPopupManager();
		}
		return manager;
	}
	
	private AvailabilityCorrectionsDialog getCorrectionDialog() {
		if (correctionDialog == null) {
			correctionDialog = new AvailabilityCorrectionsDialog(engine.getApplication(), engine);
			correctionDialog.addWindowListener(WindowCloseAdapter.closed(e -> {
				// Only a close after corrections were made offers the reload.
				if (correctionDialog.isCorrectionsMade()) {
					int ans = JOptionPane.showConfirmDialog(AvailabilityChart.this,
							"If corrections have been made, the data needs to be\nreloaded. Would you like to do that now?",
							"Corrections", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (ans == JOptionPane.YES_OPTION) {
						// The selection is read as the dialog closes, before the task runs, so the
						// reload uses what was selected when the user confirmed; the corrections
						// handler's cache is cleared before loading.
						DateSpan span = engine.getSelectedDateSpan();
						OperationInfo info = engine.getSelectedInfo();
						boolean applyCorrections = engine.isApplyCorrections();
						String[] alarmSystems = engine.getSelectedAlarmSubsystems();
						
						engine.getExecutorService().execute(() -> {
							engine.getCorrectionsHandler().clearCache(true);
							engine.loadStateData(info, span, applyCorrections, alarmSystems);
						});
						
					}
				}

			}));

		}
		return correctionDialog;
	}

	@Override
	public void setDateSpan(DateSpan span) {
		super.setDateSpan(span);
		// The dialog follows span changes only while it exists and is shown.
		if (correctionDialog != null && correctionDialog.isVisible()) {
			getCorrectionDialog().updateVisuals(span);
		}
	}

	@Override
	protected void setZoomed(boolean zoomed) {
		// Labels are cleared before the zoom changes, as their positions depend on the visible
		// left edge.
		getAcop().clearText();
		super.setZoomed(zoomed);
	}

	@Override
	protected AvailabilityChannelListener newChannelListener(AvailabilityChannel channel) {
		return new AvailabilityChannelListener(channel);
	}

	@Override
	public void addChannel(AvailabilityChannel channel) {
		super.addChannel(channel);
		adjustYAxis();
	}

	@Override
	public void removeChannel(AvailabilityChannel channel) {
		super.removeChannel(channel);
		adjustYAxis();
	}

	@Override
	public void removeAllChannels() {
		getAcop().clearText();
		// The highlight goes through this class's removeChannel; the others use the inherited one,
		// so the y range is not recomputed for each.
		removeChannel(correctionHighlightChannel);
		AvailabilityChannel[] channels = getChannels();
		for (AvailabilityChannel c : channels) {
			super.removeChannel(c);
		}
		getAcop().clearText();
	}

	public void addChannels(AvailabilityChannel[] channels) {
		for (AvailabilityChannel c : channels) {
			if (!c.isVirtual()) {
				addChannel(c);
			}
		}
		// The highlight is added after the real channels.
		addChannel(correctionHighlightChannel);
		getAcop().clearText();
		redrawAllPlots();
	}

	@Override
	protected void redrawAllPlots() {
		getAcop().clearText();
		super.redrawAllPlots();
	}

	@Override
	public AvailabilityChannel[] getChannels() {
		return channels.stream().filter(c -> c != correctionHighlightChannel).toArray(AvailabilityChannel[]::new);
	}

	protected void adjustYAxis() {
		AvailabilityChannel[] channels = getChannels();
		// The range runs from the lowest visible offset to the highest plus 2, leaving room above
		// the top trace, which reaches offset+1; e.g. offsets 0, 2 and 4 give 0..6, and with none
		// visible 0..2.
		int min = Integer.MAX_VALUE;
		int max = 0;
		for (int i = 0; i < channels.length; i++) {
			if (channels[i].isVisible()) {
				min = Math.min(channels[i].getOffset(), min);
				max = Math.max(channels[i].getOffset(), max);
			}
		}
		if (min == Integer.MAX_VALUE) {
			min = 0;
		}
		max = max + 2;
		setYRange(min, max);
	}

	public void autoScaleOnce() {
		super.autoScaleXOnce();
	}

}
