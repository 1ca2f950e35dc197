/*
 * Plots a set of scatter channels on an Acop chart, one plot per channel, and adds vertical
 * general and reference markers and any number of horizontal markers. Each added channel gets a
 * ChannelListener registered on it. Its property events are moved onto the Swing thread and drawn
 * through drawData, which keeps the Acop screen handles of the channel's plot and of its two
 * tolerance bands. Every handle in use is recorded in the shared handles list. When a channel draw
 * returns a negative handle or one already recorded, all plots are wiped with removeAllPlots, and
 * redrawAllPlots then draws every channel again followed by the markers. Setters that change how
 * lines look, such as width, display mode, persistence or tolerance, follow the same order: wipe
 * all plots, then redraw them.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.ColorManager;
import com.cosylab.gui.components.util.PopupManager;

import de.pellerio.acop.chart.Acop;
import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopCursorMarkerModeEnum;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopFFTEnum;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.chart.AcopListener;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.function.SimpleAction;
import de.pellerio.tine.apps.common.util.ChartConfiguration;
import de.pellerio.tine.apps.common.util.DnDReceiver;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * ScatterChart is base class for charts with scatter plot property. It
 * contains all the information and methods to set up a scatter chart in a way
 * that is useful for the user. It sets the fundamental functionality that a
 * chart expects to have. One plot represents only one channel.
 * 
 * 
 */
@SuppressWarnings("unused")
public class ScatterChart<T extends ScatterChannel> extends AbstractChart implements DnDReceiver {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds a horizontal marker's y value together with the Acop handles of its line and its text
	 * label, where -1 means not drawn. removeAllPlots resets both handles but keeps the pair, so
	 * the marker is drawn again on the next redraw.
	 */
	private static class HorizontalMarkerPair {
		double value;
		int lineHandle = -1;
		int textHandle = -1;

		public HorizontalMarkerPair(double value, int lineHandle, int textHandle) {
			this.value = value;
			this.lineHandle = lineHandle;
			this.textHandle = textHandle;
		}
	}

	/**
	 * 
	 * ChannelListener is a class that listens for changes in channels. For each
	 * channel that is added to the graph, this listener reacts on the changes
	 * to the channels by redrawing, removing and adds. Only one listener per
	 * channel is allowed.
	 * 
	 * 
	 */
	protected class ChannelListener implements PropertyChangeListener {

		/**
		 * Only events whose source is this exact instance are processed; events from any other
		 * source are ignored.
		 */
		protected T channel;

		/**
		 * Acop screen handles of the main plot and of the upper and lower tolerance bands; -1
		 * means that screen is not drawn.
		 */
		protected int handle = -1;
		protected int upperToleranceHandle = -1;
		protected int lowerToleranceHandle = -1;

		/**
		 * Point count of the last draw. It is -1 before the first draw and after resetHandle, and
		 * drawData compares it with the new length to decide whether the plot must be drawn
		 * afresh.
		 */
		protected int dataLength = -1;
		/**
		 * Set by destroy when the channel is removed, so events already queued for the Swing
		 * thread are dropped instead of drawing a removed channel.
		 */
		protected boolean destroyed = false;

		public ChannelListener(T channel) {
			this.channel = channel;
		}

		void destroy() {
			destroyed = true;
		}

		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			// Events can arrive on any thread, so the work is deferred to the Swing thread, where
			// all drawing happens.
			Utilities.executeOnSwingThread(() -> processPropertyChangeEvent(evt));
		}

		protected void processPropertyChangeEvent(PropertyChangeEvent evt) {
			if (destroyed)
				return;
			ScatterChannel channel = (ScatterChannel) evt.getSource();
			if (channel != this.channel)
				return;
			String property = evt.getPropertyName();
			// For data, colour or tolerance changes an incremental draw is tried first; a false
			// result from drawData escalates to redrawing every channel.
			if ("visibleData".equals(property) || "color".equals(property) || "showTolerance".equals(property)) {

				if (!drawData())
					redrawAllPlots();
				// With exactly one channel and redrawIfOne set, the channel is drawn a second
				// time.
				if (channels.size() == 1 && redrawIfOne)
					drawData();

			} else if ("status".equals(property)) {

				// Only a transition out of Pending or Loading into Normal or OK draws, because
				// drawData skips channels that are still pending or loading. Example: Loading to
				// OK draws, OK to OK does nothing.
				ChannelStatus.Status oldV = ((ChannelStatus) evt.getOldValue()).getStatus();
				ChannelStatus.Status newV = ((ChannelStatus) evt.getNewValue()).getStatus();

				if ((oldV == ChannelStatus.Status.Pending || oldV == ChannelStatus.Status.Loading)
						&& (newV == ChannelStatus.Status.Normal || newV == ChannelStatus.Status.OK) && !drawData())
					redrawAllPlots();

			} else if ("visible".equals(property)) {
				// Hiding deletes this channel's screens; if the channel reports unplottable
				// values, all remaining channels are redrawn.
				if (channel.isVisible())
					drawData();
				else {
					removePlot();
					if (channel.hasUnplottableValues()) {
						redrawAllPlots();
					}
				}

			}
		}

		/**
		 * Hook for subclasses to supply other data. Row 0 holds x values and row 1 holds y values,
		 * matching the draw(y, x) calls in drawData.
		 */
		protected double[][] getVisibleData() {
			return channel.getVisibleData();
		}

		/**
		 * When zoomed, trims the data to the points inside the zoom x range plus one neighbour on
		 * each side, so the segments leading out of the window are still drawn. Example: x
		 * {0,1,2,3,4,5} with zoom 2.5 to 3.5 gives s=2 and e=4, so x {2,3,4} is kept. The scans
		 * expect x in ascending order.
		 */
		protected double[][] fixAcopProblemsWithData(double[][] visibleData) {
			if (isZoomed) {

				int s = 0;
				int e = 0;

				double min = getZoomedMin();
				for (int i = 0; i < visibleData[0].length; i++) {
					if (visibleData[0][i] >= min) {
						s = i - 1;
						break;
					}
				}

				// The first point already lies inside the range when i is 0, which makes s -1; it
				// is clamped to the array start.
				if (s < 0)
					s = 0;

				double max = getZoomedMax();
				for (int i = visibleData[0].length - 1; i > -1; i--) {
					if (visibleData[0][i] <= max) {
						e = i + 1;
						break;
					}
				}

				// When the last in-range point is the final element, e would be one past the end;
				// it is clamped to the last index.
				if (e > visibleData[0].length - 1)
					e = visibleData[0].length - 1;

				// A copy is made only when trimming removed points; otherwise the same array is
				// returned.
				if (e - s + 1 != visibleData[0].length) {
					double[][] nn = new double[2][e - s + 1];
					System.arraycopy(visibleData[0], s, nn[0], 0, nn[0].length);
					System.arraycopy(visibleData[1], s, nn[1], 0, nn[0].length);
					visibleData = nn;
				}

				return visibleData;
			}
			return visibleData;
		}

		/**
		 * 
		 * @return true if did not have to redraw all graphs
		 */
		public boolean drawData() {
			// Skipped cases return true, meaning nothing to escalate, so callers do not trigger a
			// full redraw for destroyed, invisible, pending, loading or destroyed channels.
			if (destroyed)
				return true;
			if (!channel.isVisible())
				return true;
			if (channel.getStatus().getStatus() == ChannelStatus.Status.Pending
					|| channel.getStatus().getStatus() == ChannelStatus.Status.Loading
					|| channel.getStatus().getStatus() == ChannelStatus.Status.Destroyed)
				return true;

			double[][] visibleData = getVisibleData();
			// Missing data returns false, which makes callers such as redrawAllPlots and
			// processPropertyChangeEvent retry through a full redraw.
			if (visibleData == null)
				return false;

			visibleData = fixAcopProblemsWithData(visibleData);
			// The first draw only records the length. Later, a length change while not zoomed, or
			// a shrink while zoomed, clears all three screens so they are drawn afresh below.
			// Example: unzoomed, 100 to 120 points clears; zoomed, 100 to 120 keeps the screens
			// and is handled by the refresh branch.
			if (dataLength < 0) {
				dataLength = visibleData[0].length;
			} else if (visibleData[0].length != dataLength && !ScatterChart.this.isZoomed
					|| ScatterChart.this.isZoomed && visibleData[0].length < dataLength) {

				if (handle >= 0) {
					getAcop().clearScreen(handle);
					handles.remove(Integer.valueOf(handle));
					handle = -1;
				}
				if (upperToleranceHandle >= 0) {
					getAcop().clearScreen(upperToleranceHandle);
					handles.remove(Integer.valueOf(upperToleranceHandle));
					upperToleranceHandle = -1;
				}
				if (lowerToleranceHandle >= 0) {
					getAcop().clearScreen(lowerToleranceHandle);
					handles.remove(Integer.valueOf(lowerToleranceHandle));
					lowerToleranceHandle = -1;
				}

				dataLength = visibleData[0].length;
			}

			// A single point or none is not drawn but still counts as success.
			if (visibleData[0].length <= 1) { // not a scatter chart bean problem to deal with
				return true;
			}

			// Width depends on selection and chubby mode: 1 for normal, 3 for selected, and in
			// chubby mode 3 for normal and 5 for selected.
			int width = NORMAL_WIDTH;
			if (ScatterChart.this.isSelected(channel)) {
				if (ScatterChart.this.isChubbyLines())
					width = CHUBBY_SELECTED_WIDTH;
				else
					width = SELECTED_WIDTH;
			} else {
				if (ScatterChart.this.isChubbyLines())
					width = CHUBBY_NORMAL_WIDTH;
				else
					width = NORMAL_WIDTH;
			}

			// In default line mode the channel's preferred display mode wins; otherwise the
			// chart-wide mode is used. Both are passed to Acop as enum ordinals.
			if (ScatterChart.this.isDefaultLineMode() && channel.getPreferredDisplayMode() != null)
				getAcop().setDisplayMode(channel.getPreferredDisplayMode().ordinal());
			else
				getAcop().setDisplayMode(getLineDisplayMode().ordinal());

			// While tolerance bands are shown, the main plot is drawn as 1-pixel dots. The bands
			// need all five conditions: showTolerance, both tolerance arrays present, no FFT, no
			// persistence, and the channel selected. The same test guards the band drawing further
			// down.
			if (ScatterChart.this.showTolerance
					&& channel.getUpperTolerance() != null && channel.getLowerTolerance() != null
					&& ScatterChart.this.getFFTType() == AcopFFTEnum.NoFFT
					&& ScatterChart.this.persistenceDepth < 1 && ScatterChart.this.isSelected(channel)) {
				getAcop().setDisplayMode(Acop.displayModes.dots); 
				width = 1;
			}

			getAcop().setDrawWidth(width);
			// With no handle a new screen is drawn. In FFT mode only y values are passed.
			// forceAutoScale makes the next autoScale run even under infinite persistence. A
			// rejected handle wipes everything and returns false, so the caller redraws all.
			if (handle < 0) {
				getAcop().setForeground(channel.getColor());
				if (getFFTType() == AcopFFTEnum.NoFFT)
					handle = getAcop().draw(visibleData[1], visibleData[0], bindToSecondaryYAxis());
				else
					handle = getAcop().draw(visibleData[1], null, bindToSecondaryYAxis());
				forceAutoScale = true;
				if (takeCareOfHandle(handle)) {
					return false;
				}
				// Persistence is set up only on a newly created screen, using a brighter version
				// of the channel colour.
				if (persistenceDepth > 0) {
					getAcop().persistScreen(handle, persistenceDepth, true, infinitePersistence,
							Utilities.getBrighterColor(channel.getColor()));
				}
			} else {
				// An existing screen in persistence mode is refreshed with y values only.
				if (persistenceDepth > 0) {
					if (getFFTType() == AcopFFTEnum.NoFFT)
						getAcop().refreshScreen(visibleData[1], handle);
					else
						getAcop().refreshScreen(visibleData[1], handle);
				} else {
					// The x range is saved before refreshing so that it can be restored afterwards
					// for a non-live channel when the chart is not zoomed.
					double max = getXRangeMax();
					double min = getXRangeMin();
					// Zoomed and the length has grown since the last draw: all but the last point
					// are drawn as a new screen, then the last point is appended. Example:
					// dataLength 50 and 51 new points draws 50 and appends the 51st, and
					// dataLength becomes 51.
					if (isZoomed && dataLength != visibleData[1].length) {
						double[][] data = new double[2][visibleData[1].length - 1];
						System.arraycopy(visibleData[1], 0, data[1], 0, data[1].length);
						System.arraycopy(visibleData[0], 0, data[0], 0, data[0].length);

						getAcop().clearScreen(handle);
						handles.remove(Integer.valueOf(handle));
						handle = -1;
						getAcop().setForeground(channel.getColor());
						if (getFFTType() == AcopFFTEnum.NoFFT)
							handle = getAcop().draw(data[1], data[0], bindToSecondaryYAxis());
						else
							handle = getAcop().draw(data[1], null, bindToSecondaryYAxis());

						if (takeCareOfHandle(handle)) {
							return false;
						}

						forceAutoScale = true;

						dataLength = visibleData[1].length;
						if (getFFTType() == AcopFFTEnum.NoFFT)
							getAcop().appendScreen(visibleData[1][dataLength - 1], visibleData[0][dataLength - 1], handle);
						else
							getAcop().appendScreen(Double.valueOf(visibleData[1][dataLength - 1]), handle, null);
					} else {
						// Same length: the existing screen is refreshed in place with the new
						// values.
						if (getFFTType() == AcopFFTEnum.NoFFT)
							getAcop().refreshScreen(visibleData[1], handle, visibleData[0]);
						else
							getAcop().refreshScreen(visibleData[1], handle, null);
					}

					if (!channel.isLive() && !isZoomed()) {
						setXRangeMin(min);
						setXRangeMax(max);
					}
				}
			}

			// Min, max, mean and standard deviation of the drawn y data are read back from Acop
			// and stored on the channel.
			if (handle >= 0) {
				double yMin = getAcop().getYDataMin(handle);
				double yMax = getAcop().getYDataMax(handle);
				double std = getAcop().getYDataStdDiv(handle);
				double mean = getAcop().getYDataMean(handle);

				channel.setStatisticalParameters(yMin, yMax, mean, std);
			}

			// Bands are drawn as barlines at normal width against the plot's x values. New bands
			// get new screens and existing ones are refreshed. Afterwards the display mode is left
			// at polyline.
			if (ScatterChart.this.showTolerance
					&& channel.getUpperTolerance() != null && channel.getLowerTolerance() != null
					&& ScatterChart.this.getFFTType() == AcopFFTEnum.NoFFT
					&& ScatterChart.this.persistenceDepth < 1
					&& ScatterChart.this.isSelected(channel)) {
				getAcop().setDisplayMode(Acop.displayModes.barline);
				getAcop().setDrawWidth(NORMAL_WIDTH);
				if (upperToleranceHandle == -1) {
					getAcop().setForeground(channel.getColor());
					upperToleranceHandle = getAcop().draw(channel.getUpperTolerance(), visibleData[0],
							bindToSecondaryYAxis());
					if (takeCareOfHandle(upperToleranceHandle)) {
						return false;
					}
				} else {
					getAcop().refreshScreen(channel.getUpperTolerance(), upperToleranceHandle, visibleData[0]);
				}
				if (lowerToleranceHandle == -1) {
					getAcop().setForeground(channel.getColor());
					lowerToleranceHandle = getAcop().draw(channel.getLowerTolerance(), visibleData[0],
							bindToSecondaryYAxis());
					if (takeCareOfHandle(lowerToleranceHandle)) {
						return false;
					}
				} else {
					getAcop().refreshScreen(channel.getLowerTolerance(), lowerToleranceHandle, visibleData[0]);
				}

				getAcop().setDisplayMode(Acop.displayModes.polyline);

			}
			// Each axis flag is used for both its maximum and its minimum.
			if (isXAutoScale() || isYAutoScale()) {
				autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
			}

			// Acop's cursor x value for this screen becomes the channel's touched value and the
			// chart's cursor position.
			if (handle >= 0) {
				double value = getAcop().getCursorXValue(handle);
				channel.updateTouchedValue(value);
				setCursorXValue(value);
			}

			return true;
		}

		/**
		 * Records a new handle and returns false. A negative handle, or one already in handles,
		 * wipes every plot and returns true. Example: a returned handle of 3 while 3 is already
		 * recorded triggers the wipe.
		 */
		protected boolean takeCareOfHandle(int handle) {
			if (!handles.contains(handle) && handle >= 0)
				handles.add(handle);
			else {
				removeAllPlots();
				return true;
			}
			return false;
		}

		/**
		 * Hook passed to every draw call of this listener; the default binds to the primary y
		 * axis.
		 */
		protected boolean bindToSecondaryYAxis() {
			return false;
		}

		public int getHandle() {
			return handle;
		}

		/**
		 * Deletes all three screens, drops their handles and resets dataLength, so the next
		 * drawData behaves like a first draw.
		 */
		public void resetHandle() {
			if (handle != -1) {
				getAcop().deleteScreen(handle);
				handles.remove(Integer.valueOf(handle));
				handle = -1;
			}
			if (upperToleranceHandle != -1) {
				getAcop().deleteScreen(upperToleranceHandle);
				handles.remove(Integer.valueOf(upperToleranceHandle));
				upperToleranceHandle = -1;
			}
			if (lowerToleranceHandle != -1) {
				getAcop().deleteScreen(lowerToleranceHandle);
				handles.remove(Integer.valueOf(lowerToleranceHandle));
				lowerToleranceHandle = -1;
			}
			dataLength = -1;
		}

		public Channel getChannel() {
			return channel;
		}

		/**
		 * Deletes the screens, then resetHandle clears the stored handles and dataLength.
		 */
		public void removePlot() {
			if (this.handle != -1)
				getAcop().deleteScreen(handle);
			if (this.upperToleranceHandle != -1)
				getAcop().deleteScreen(upperToleranceHandle);
			if (this.lowerToleranceHandle != -1)
				getAcop().deleteScreen(lowerToleranceHandle);
			resetHandle();
		}

	}

	/**
	 * 
	 * ScatterChartListener manages all the mouse functions such as movement
	 * within the graph, the mouse click function for printing the text and
	 * mouse enter that also unlocks the cursor.
	 * 
	 * 
	 */
	protected class ScatterChartListener extends AcopAdapter {
		@Override
		public void acopMouseClick(AcopEvent click) {
			// Prints the values of the shown channels in black at the click position.
			if (isPrintText()) {
				String text = extractValuesFromChannelsAtX(click);
				getAcop().setForeground(Color.BLACK);
				getAcop().printText(text, click.getMousePositionX(), click.getMousePositionY());
			}
		}

		@Override
		public void acopMouseEnter(AcopEvent enter) {
			if (isUnlockCursorOnEnter()) {
				unLockCursor();
			}
			// chartHasFocus follows the mouse entering and leaving the plot area, and each change
			// fires a property event.
			setChartHasFocus(true);
		}

		@Override
		public void acopMouseMove(AcopEvent move) {
			// The x position is kept so that channels added later start with the same touched
			// value.
			lastTouchedValue = move.getMousePositionX();
			Arrays.stream(getChannels()).forEach(c -> c.updateTouchedValue(lastTouchedValue));
		}

		@Override
		public void acopMouseExit(AcopEvent exit) {
			setChartHasFocus(false);
		}

	}

	/**
	 * Every Acop screen handle this chart currently owns: channel plots, tolerance bands and all
	 * marker lines. It is checked for duplicates on each draw and emptied by removeAllPlots.
	 */
	protected List<Integer> handles = new ArrayList<>();

	/**
	 * Draw widths passed to Acop; see drawData for which one applies.
	 */
	protected static final int NORMAL_WIDTH = 1;
	protected static final int SELECTED_WIDTH = 3;
	protected static final int CHUBBY_NORMAL_WIDTH = 3;
	protected static final int CHUBBY_SELECTED_WIDTH = 5;
	/**
	 * An identity map, so a listener is found by channel instance rather than by equals.
	 */
	protected final Map<T, ChannelListener> channelListeners;
	protected final List<T> channels;
	/**
	 * Currently selected channels; null means none. The main plot width and the tolerance bands
	 * depend on it.
	 */
	protected T[] selectedChannel;
	protected ColorManager colorManager = new ColorManager();
	private boolean chubbyLines;
	/**
	 * Handles of the vertical marker lines, -1 when not drawn; the marker x values below are NaN
	 * when unset.
	 */
	private int generalMarkHandle = -1;
	private int referenceMarkHandle = -1;
	private double generalMarker = Double.NaN;
	private double referenceMarker = Double.NaN;
	private boolean printText = false;
	private boolean automaticColorChoosing = true;
	private int referenceWidth = 2;
	private boolean hideHorizontalAxisTrace;
	private boolean cursorLocked = false;
	private boolean chartHasFocus = false;
	protected boolean redrawIfOne = false;
	private boolean defaultLineMode = false;
	private boolean useCursorLock = false;
	private AcopDisplayMode displayMode = AcopDisplayMode.PolyLine;
	/**
	 * A value above zero turns on Acop persistence for newly drawn plots and suppresses tolerance
	 * bands.
	 */
	protected int persistenceDepth = 0;

	protected double lastTouchedValue = Double.NaN;

	private boolean showTolerance = false;

	protected boolean infinitePersistence = false;

	/**
	 * One-shot flag set after a fresh draw so that one autoScale runs despite infinite
	 * persistence; autoScale clears it.
	 */
	protected boolean forceAutoScale = false;

	protected Color generalMarkerColor = Color.GREEN;

	protected Color referenceMarkerColor = Color.BLUE;

	protected Color horizontalMarkerColor = Color.BLACK;

	private boolean horizontalMarkerVisible = true;

	private List<HorizontalMarkerPair> horizontalMarkerPairs = new ArrayList<>();

	/**
	 * The channel list and map are created before the listener is registered, because listener
	 * callbacks read them.
	 */
	public ScatterChart() {
		super();
		channels = new ArrayList<>(10);
		channelListeners = new IdentityHashMap<>(10);

		getAcop().addAcopListener(getChartListener());
		getAcop().setPrintTextLine(true);
	}

	protected AcopListener getChartListener() {
		return new ScatterChartListener();
	}

	@Override
	protected void fillPopupManager(PopupManager popupManager) {

		popupManager.addAction(null);
		// Both actions act on the current cursor y value; removal picks the nearest existing
		// marker.
		popupManager
				.addAction(new SimpleAction("Add horizontal marker", e -> addHorizontalMarker(getCursorYValue())));
		popupManager
				.addAction(new SimpleAction("Remove horizontal marker", e -> removeHorizontalMarker(getCursorYValue())));
	}

	/**
	 * Starts with the event's text, then adds one line per visible channel with its history
	 * property and last touched value. Only selected channels are listed when any are selected,
	 * otherwise all.
	 */
	protected String extractValuesFromChannelsAtX(AcopEvent x) {
		StringBuilder text = new StringBuilder(0);

		T[] channel = getSelectedChannel();
		text.append(x);
		text.append("\n");
		if (channel == null || channel.length == 0)
			for (T ch : channels) {
				if (!ch.isVisible())
					continue;
				text.append(ch.getHistoryParameters().getHistoryProperty());
				text.append(": ");
				text.append(AcopUtilities.formatValue(ch.getLastTouchedValue(), isExtraDigits()));
				text.append("\n");
			}
		else
			for (T ch : channel) {
				if (!ch.isVisible())
					continue;
				text.append(ch.getHistoryParameters().getHistoryProperty());
				text.append(": ");
				text.append(AcopUtilities.formatValue(ch.getLastTouchedValue(), isExtraDigits()));
				text.append("\n");
			}

		return text.toString();
	}

	/**
	 * A change fires an event and then wipes and redraws, so existing screens pick up the new
	 * persistence setting.
	 */
	public void setInfinitePersistence(boolean infinitePersistence) {
		if (this.infinitePersistence == infinitePersistence)
			return;
		this.infinitePersistence = infinitePersistence;
		firePropertyChange("infinitePersistence", !infinitePersistence, infinitePersistence);
		redraw();
	}

	public boolean isInfinitePersistence() {
		return infinitePersistence;
	}

	@Override
	protected void autoScale(boolean xmx, boolean xmn, boolean ymx, boolean ymn) {
		// Under infinite persistence, autoscaling is skipped except for the one run requested by
		// forceAutoScale.
		if (persistenceDepth > 0 && infinitePersistence && !forceAutoScale)
			return;

		forceAutoScale = false;
		super.autoScale(xmx, xmn, ymx, ymn);
	}

	@Override
	protected void redraw() {
		// Full redraw: every screen is deleted first, so each channel and marker gets a new
		// handle.
		removeAllPlots();
		redrawAllPlots();
	}

	/**
	 * Each listener's drawData runs once inside the filter, and any that returned false is drawn
	 * once more. The markers are drawn last so they sit on the current ranges.
	 */
	protected void redrawAllPlots() {

		if (channels.size() == 0)
			return;

		// redraw all. This method redraws all the graphs. The method is costly
		// and should only be used
		// if necessary
		channelListeners.values().stream().filter(c -> !c.drawData()).forEach((c) -> {
			c.drawData();
		});

		redrawAddOns();
	}

	protected void removeAllPlots() {
		getAcop().draw(new double[2]);
		getAcop().deleteScreen(-1);
		// Marker values and horizontal marker values are kept; only their handles are reset, so
		// redrawAddOns can draw them again.
		channelListeners.values().forEach(c -> {
			c.resetHandle();
		});

		generalMarkHandle = -1;
		referenceMarkHandle = -1;
		horizontalMarkerPairs.forEach(el -> {
			el.lineHandle = -1;
			el.textHandle = -1;
		});
		handles.clear();
	}

	/**
	 * Selection is tested with equals, unlike the identity-keyed listener map.
	 */
	protected boolean isSelected(T channel) {
		if ((selectedChannel == null) || (channel == null))
			return false;

		return Arrays.stream(selectedChannel).anyMatch(channel::equals);
	}

	public void addChannel(T channel) {
		addChannel(channel, false);
	}

	/**
	 * Null and already-present channels are ignored; presence is tested with equals. The colour is
	 * set before the listener is attached, so that colour change does not trigger a draw.
	 */
	protected void addChannel(T channel, boolean redrawAll) {
		if (channel == null)
			return;

		ScatterChannel[] oldValue = getChannels();
		if (channels.contains(channel))
			return;  //No duplication

		ChannelListener listener = newChannelListener(channel);
		channel.setColor(pickColor(channel));
		channel.addPropertyChangeListener(listener);

		channels.add(channel);
		channelListeners.put(channel, listener);

		if (isChubbyLines())
			getAcop().setDrawWidth(CHUBBY_NORMAL_WIDTH);
		else
			getAcop().setDrawWidth(NORMAL_WIDTH);

		// A new channel takes over the current mouse x so its touched value matches the others.
		if (!Double.isNaN(lastTouchedValue))
			channel.updateTouchedValue(lastTouchedValue);

		// Unless a full redraw is requested, only the new channel is drawn, queued on the Swing
		// thread, with a full redraw as fallback.
		if (redrawAll)
			redrawAllPlots();
		else
			Utilities.executeOnSwingThread(() -> {
				if (!listener.drawData())
					redrawAllPlots();
			});

		firePropertyChange("channels", oldValue, getChannels());

		getVisualizationDialog().setDefaultRange(calculateDefaultRange());
	}

	/**
	 * With automatic colours the colour manager hands out the next colour; otherwise the channel
	 * keeps its own.
	 */
	protected Color pickColor(T channel) {
		if (isAutomaticColorChoosing())
			return colorManager.pickColor();
		else
			return channel.getColor();
	}

	protected void dropColor(T channel) {
		if (channel.getColor() != null)
			colorManager.dropColor(channel.getColor());
	}

	/**
	 * Calculates the default range based only on the visible channels. To
	 * include e.g. invisible channels, use <code>getChannels</code> method and
	 * make your own calculations.
	 * 
	 * @return returns default minimum and maximum as double[2]
	 */
	public double[] calculateDefaultRange() {
		// Combines the default limits of visible channels only. Example: defaults [0,10] and
		// [-5,3] give [-5,10]. With no visible channel the sentinels remain and the result is
		// [0,0].
		ScatterChannel[] channels = getChannels();

		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;

		for (ScatterChannel s : channels) {
			if (s.isVisible()) {
				max = Math.max(max, s.getDefaultMax());
				min = Math.min(min, s.getDefaultMin());
			}
		}

		if (max == -Double.MAX_VALUE)
			max = 0;
		if (min == Double.MAX_VALUE)
			min = 0;

		return new double[] { min, max };
	}

	protected ChannelListener newChannelListener(T channel) {
		return new ChannelListener(channel);
	}

	public ScatterChannel[] getChannels() {
		return channels.toArray(new ScatterChannel[channels.size()]);
	}

	/**
	 * Unknown channels are ignored. The listener is removed from the map, its screens deleted, its
	 * colour returned to the manager, and it is detached and destroyed so queued events are
	 * ignored.
	 */
	public void removeChannel(T channel) {

		ScatterChannel[] oldValue = getChannels();

		if (!channels.contains(channel))
			return;

		ChannelListener l = channelListeners.remove(channel);
		if (l != null) {
			l.removePlot();
			if (isAutomaticColorChoosing())
				dropColor(channel);
			channel.removePropertyChangeListener(l);
			l.destroy();
		}
		channels.remove(channel);
		// Removing the last channel also resets colour allocation and wipes the screen, including
		// markers.
		if (channels.size() == 0) {
			resetColorManager();
			removeAllPlots();
		}
		redrawAllPlots();
		firePropertyChange("channels", oldValue, getChannels());
		getVisualizationDialog().setDefaultRange(calculateDefaultRange());

	}

	/**
	 * All current channels are removed before the new ones are added one by one, each drawn on the
	 * Swing thread.
	 */
	public void setChannels(T[] channels) {
		removeAllChannels();
		Utilities.stream(channels).forEach(this::addChannel);
	}

	@SuppressWarnings("unchecked")
	public void setSelectedChannel(T... selectedChannel) {
		// An unchanged selection is ignored. A single null vararg, as in setSelectedChannel((T)
		// null), means no selection.
		if (Arrays.equals(selectedChannel, this.selectedChannel)) {
			return;
		}
		if (selectedChannel != null) {
			if (selectedChannel.length == 1 && selectedChannel[0] == null) {
				selectedChannel = null;
			}
		}
		T[] oldValue = this.selectedChannel;
		// The old selection is erased, the field is switched, and the old channels are redrawn as
		// unselected. The new selection is then erased and redrawn. The field must change before
		// drawing because drawData reads isSelected for width and tolerance.
		Utilities.stream(oldValue).map(channelListeners::get).filter(c -> c != null)
		.forEach((ch) -> ch.removePlot());

		this.selectedChannel = selectedChannel;
		Utilities.stream(oldValue).map(channelListeners::get).filter(c -> c != null)
		.forEach((ch) -> ch.drawData());
		Utilities.stream(this.selectedChannel).map(channelListeners::get).filter(c -> c != null)
		.forEach((ch) -> {
			ch.removePlot();
			ch.drawData();
		});

		firePropertyChange("selectedChannel", oldValue, this.selectedChannel);
	}

	public T[] getSelectedChannel() {
		return selectedChannel;
	}

	@Override
	protected String extractTooltipText(AcopEvent evt) {
		// For scaled channels the mouse y is read as a percentage of the channel's min to max
		// range. Example: min 10, max 30, y 50 gives 50*20/100+10 = 20. The % suffix appears only
		// when several channels are selected.
		if (selectedChannel != null) {
			double mouseY = evt.getMousePositionY();
			StringBuilder sb = new StringBuilder("<html>");
			for (T channel : selectedChannel) {
				double v = mouseY;
				if (channel.isScaledData()) {
					v = v * (channel.getMax() - channel.getMin()) / 100 + channel.getMin();
				}

				sb.append('(');
				sb.append(format(evt.getMousePositionX()));
				sb.append(", ");
				sb.append(format(v));
				if (channel.isScaledData() && selectedChannel.length != 1) {
					sb.append("% ");
				} else {
					sb.append(' ');
				}
				sb.append(channel.getYUnits());
				sb.append(")</br>");
			}
			sb.append("</html>");
			return sb.toString();
		}
		if (channels.size() > 0)
			return super.extractTooltipText(evt);
		return null;
	}

	@Override
	protected boolean canAutoScale() {
		// Autoscaling is possible only once at least one channel plot has a screen.
		return channelListeners.values().stream().anyMatch(l -> l.getHandle() >= 0);
	}

	@Override
	public AcopGraphParameters[] exportParameters() {
		return Utilities.convertToParameters(getChannels(), getLineDisplayMode());
	}

	/**
	 * Clears the value to NaN as well as the screen, so redrawAddOns will not draw it again.
	 */
	public void removeGeneralMarker() {
		generalMarker = Double.NaN;
		if (generalMarkHandle >= 0) {
			getAcop().clearScreen(generalMarkHandle);
			handles.remove(Integer.valueOf(generalMarkHandle));
			generalMarkHandle = -1;
		}
	}

	public void removeReferenceMarker() {
		referenceMarker = Double.NaN;
		if (referenceMarkHandle >= 0) {
			getAcop().clearScreen(referenceMarkHandle);
			handles.remove(Integer.valueOf(referenceMarkHandle));
			referenceMarkHandle = -1;
		}
	}

	/**
	 * @return the generalMarker
	 */
	public double getGeneralMarker() {
		return generalMarker;
	}

	/**
	 * @return the referenceMarker
	 */
	public double getReferenceMarker() {
		return referenceMarker;
	}

	/**
	 * @return the chubbyLines
	 */
	public boolean isChubbyLines() {
		return chubbyLines;
	}

	public boolean isTrigger(ChartMouseEvent e) {
		return e.getTrigger().getSource().equals(getAcop());
	}

	/**
	 * Wipe and redraw so every plot is drawn with the new width.
	 */
	public void setChubbyLines(boolean chubby) {
		if (chubby == this.chubbyLines) {
			return;
		}
		chubbyLines = chubby;
		removeAllPlots();
		redrawAllPlots();

		firePropertyChange("chubbyLines", !chubbyLines, chubbyLines);
	}

	/**
	 * @param mark
	 *            the generalMarker to set
	 */
	public void setGeneralMarker(double mark) {
		// NaN removes the marker, and an equal value is ignored so no event fires.
		if (Double.isNaN(mark)) {
			removeGeneralMarker();
			return;
		}

		if (this.generalMarker == mark) {
			return;
		}

		double oldTime = generalMarker;
		generalMarker = mark;
		firePropertyChange("generalMarker", oldTime, generalMarker);
		drawGeneralMarker();
	}

	@Deprecated
	public void setGeneralMark(double mark) {
		setGeneralMarker(mark);
	}

	/**
	 * Draws a vertical line at the marker x spanning the current y range, clearing the previous
	 * line first. With no channels nothing new is drawn. For log y styles the line runs from 0 up
	 * to the next power of ten. Example: max 350 gives log10 about 2.54, ceil 3, so 1000.
	 */
	protected void drawGeneralMarker() {
		if (Double.isNaN(generalMarker)) {
			return;
		}

		if (generalMarkHandle >= 0) {
			getAcop().clearScreen(generalMarkHandle);
			handles.remove(Integer.valueOf(generalMarkHandle));
		}

		if(getChannels().length==0){
			return;
		}
		double[] x = new double[] { generalMarker, generalMarker };
		double min = getYRangeMin();
		double max = getYRangeMax();
		AcopGraphStyleEnum style = getAxisStyle();
		if (max > 0
				&& (style == AcopGraphStyleEnum.LinLog || style == AcopGraphStyleEnum.LogLog || style == AcopGraphStyleEnum.TimeLog)) {
			min = 0;

			max = Math.ceil(Math.log10(max));

			max = Math.pow(10, max);
		}

		double[] y = new double[] { min, max };

		getAcop().setForeground(generalMarkerColor);
		getAcop().setDrawWidth(2);
		getAcop().setDisplayMode(AcopDisplayMode.PolyLine.ordinal());
		generalMarkHandle = getAcop().draw(y, x);
		// A handle already recorded forces a full wipe and redraw; a new non-negative handle is
		// recorded.
		if (handles.contains(generalMarkHandle)) {
			removeAllPlots();
			redrawAllPlots();
		} else if(generalMarkHandle>=0){
			handles.add(generalMarkHandle);
		}
	}

	public void setLineDisplayMode(AcopDisplayMode style) {
		setLineDisplayMode(style, true);
	}

	/**
	 * Switching the chart-wide mode also turns default line mode off without redrawing. That call
	 * re-enters here once, and stops because default line mode is then already off.
	 */
	private void setLineDisplayMode(AcopDisplayMode style, boolean redraw) {
		AcopDisplayMode oldStyle = getLineDisplayMode();
		if (redraw)
			removeAllPlots();
		displayMode = style;
		getAcop().setDisplayMode(displayMode.ordinal());
		setDefaultLineMode(false, false);
		if (redraw) {
			redrawAllPlots();
		}

		firePropertyChange("lineDisplayMode", oldStyle, displayMode);
	}

	/**
	 * @param markerValue
	 *            the referenceMarker to set
	 */
	public void setReferenceMarker(double markerValue) {
		if (Double.isNaN(markerValue)) {
			removeReferenceMarker();
			return;
		}

		double oldTime = referenceMarker;
		referenceMarker = markerValue;
		firePropertyChange("referenceMarker", oldTime, referenceMarker);
		drawReferenceMarker();
	}

	/**
	 * Same drawing as the general marker, but with referenceWidth and its own colour.
	 */
	protected void drawReferenceMarker() {
		if (Double.isNaN(referenceMarker)) {
			return;
		}

		if (referenceMarkHandle >= 0) {
			getAcop().clearScreen(referenceMarkHandle);
			handles.remove(Integer.valueOf(referenceMarkHandle));
		}

		if(getChannels().length==0){
			return;
		}
		
		double[] x = new double[] { referenceMarker, referenceMarker };
		double min = getYRangeMin();
		double max = getYRangeMax();
		AcopGraphStyleEnum style = getAxisStyle();
		if (max > 0
				&& (style == AcopGraphStyleEnum.LinLog || style == AcopGraphStyleEnum.LogLog || style == AcopGraphStyleEnum.TimeLog)) {
			min = 0;

			max = Math.ceil(Math.log10(max));

			max = Math.pow(10, max);
		}

		double[] y = new double[] { min, max };

		getAcop().setForeground(referenceMarkerColor);
		getAcop().setDrawWidth(referenceWidth);
		getAcop().setDisplayMode(AcopDisplayMode.PolyLine.ordinal());
		referenceMarkHandle = getAcop().draw(y, x);
		if (handles.contains(referenceMarkHandle)) {
			removeAllPlots();
			redrawAllPlots();
		} else if (referenceMarkHandle >= 0) {
			handles.add(referenceMarkHandle);
		}
	}

	/**
	 * @return the referenceWidth
	 */
	public int getReferenceWidth() {
		return referenceWidth;
	}

	/**
	 * @param referenceWidth
	 *            the referenceWidth to set
	 */
	public void setReferenceWidth(int referenceWidth) {
		if (this.referenceWidth == referenceWidth) {
			return;
		}
		int oldValue = this.referenceWidth;
		this.referenceWidth = referenceWidth;
		firePropertyChange("referenceWidth", oldValue, referenceWidth);
	}

	@Override
	public void setAxisStyle(AcopGraphStyleEnum scale) {
		super.setAxisStyle(scale);
		redrawAddOns();
	}

	/**
	 * Markers span the y range, so every change to it redraws them.
	 */
	@Override
	public void setYRangeMax(double max) {
		super.setYRangeMax(max);
		redrawAddOns();
	}

	@Override
	public void setYRangeMin(double min) {
		// On log axes a minimum of zero or below is replaced by the smallest positive y in any
		// channel's visible data. Example: values {-2, 0, 0.5, 3} give 0.5.
		if (min <= 0 && (getAxisStyle() == AcopGraphStyleEnum.LinLog || getAxisStyle() == AcopGraphStyleEnum.TimeLog
				|| getAxisStyle() == AcopGraphStyleEnum.LogLog)) {
			ScatterChannel[] channels = getChannels();
			double newMin = Double.MAX_VALUE;
			for (ScatterChannel c : channels) {
				double[][] data = c.getVisibleData();
				if (data == null)
					continue;
				for (double d : data[1]) {
					if (d > 0 && d < newMin)
						newMin = d;
				}
			}
			min=newMin;
		}
		super.setYRangeMin(min);
		redrawAddOns();
	}

	@Override
	public void setYAutoScale(boolean auto) {
		// All marker screens are cleared before switching autoscale and redrawn afterwards, so
		// they match the new y range.
		if (generalMarkHandle >= 0) {
			getAcop().clearScreen(generalMarkHandle);
			handles.remove(Integer.valueOf(generalMarkHandle));
			generalMarkHandle = -1;
		}
		if (referenceMarkHandle >= 0) {
			getAcop().clearScreen(referenceMarkHandle);
			handles.remove(Integer.valueOf(referenceMarkHandle));
			referenceMarkHandle = -1;
		}
		horizontalMarkerPairs.forEach(el -> {
			if (el.lineHandle > -1) {
				getAcop().clearScreen(el.lineHandle);
				handles.remove(Integer.valueOf(el.lineHandle));
				el.lineHandle = -1;
			}
			if (el.textHandle > -1) {
				getAcop().clearText(el.textHandle);
				el.textHandle = -1;
			}
		});

		super.setYAutoScale(auto);
		redrawAddOns();
	}

	public void triggerEvent(ChartMouseEvent e) {
		triggerEvent(e.getXValue());
	}

	public void triggerEvent(double xValue) {
		// Acts only while the axis trace is visible. It locks the cursor at the given x and pushes
		// that x to every channel as its touched value. With cursor lock enabled the marker is
		// switched to vertical first.
		if (isAxisTraceVisible()) {
			if(useCursorLock)
				getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
			getAcop().lockCursorMarker(true, true, xValue, false, 0);
			cursorLocked = true;
			Arrays.stream(getChannels()).forEach(c -> c.updateTouchedValue(xValue));
		}
	}

	/**
	 * Does nothing unless locked. It restores vertical or crosshair marker mode according to
	 * hideHorizontalAxisTrace, then releases the lock.
	 */
	private void unLockCursor() {
		if (!cursorLocked) {
			return;
		}
		if (isAxisTraceVisible()) {
			if (hideHorizontalAxisTrace)
				getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
			else
				getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.CrossHair.ordinal());
		}
		getAcop().lockCursorMarker(false);
		cursorLocked = false;
	}

	public boolean isPrintText() {
		return printText;
	}

	public void setPrintText(boolean print) {
		if (print == printText) {
			return;
		}
		printText = print;
		// Turning text printing off also clears all printed text.
		if (!printText) {
			getAcop().clearText();
		}
		firePropertyChange("printText", !printText, printText);
	}

	public AcopDisplayMode getLineDisplayMode() {
		return displayMode;
	}

	public boolean isAutomaticColorChoosing() {
		return automaticColorChoosing;
	}

	public void setAutomaticColorChoosing(boolean automaticColorChoosing) {
		this.automaticColorChoosing = automaticColorChoosing;
		// Turning automatic colours off resets the colour manager but keeps its current colour
		// index.
		if (!automaticColorChoosing) {
			int index = colorManager.getColorIndex();
			colorManager.reset();
			colorManager.setColorIndex(index);
		}
	}

	public void resetColorManager() {
		colorManager.reset();
	}

	/**
	 * The unlockCursorOnEnter property is backed by useCursorLock. This flag also makes
	 * triggerEvent and setCursorPosition switch to vertical marker mode.
	 */
	public void setUnlockCursorOnEnter(boolean unlock) {
		if (this.useCursorLock == unlock) {
			return;
		}
		this.useCursorLock = unlock;
		firePropertyChange("unlockCursorOnEnter", !unlock, unlock);
	}

	public boolean isUnlockCursorOnEnter() {
		return useCursorLock;
	}

	/**
	 * Wipe and redraw, because persistence is set up only when a screen is created.
	 */
	public void setPersistenceDepth(int depth) {
		if (persistenceDepth == depth)
			return;
		int oldValue = persistenceDepth;
		persistenceDepth = depth;
		firePropertyChange("persistenceDepth", oldValue, persistenceDepth);
		removeAllPlots();
		redrawAllPlots();
	}

	public int getPersistenceDepth() {
		return this.persistenceDepth;
	}

	public void setDefaultLineMode(boolean defaultMode, boolean redraw) {
		if (defaultLineMode == defaultMode) {
			return;
		}
		defaultLineMode = defaultMode;
		firePropertyChange("defaultLineMode", !defaultLineMode, defaultLineMode);
		// Turning default mode off reapplies the chart-wide display mode.
		if (!defaultMode)
			setLineDisplayMode(displayMode, redraw);
		if (redraw) {
			removeAllPlots();
			redrawAllPlots();
		}
	}

	public boolean isDefaultLineMode() {
		return defaultLineMode;
	}

	@Override
	protected void setZoomed(boolean zoomed) {
		boolean prev = this.isZoomed;
		super.setZoomed(zoomed);
		// Leaving zoom triggers a full redraw, so the untrimmed data replaces the trimmed screens.
		if (!zoomed && prev) {
			removeAllPlots();
			redrawAllPlots();
		}
	}

	private void setChartHasFocus(boolean hasFocus) {
		if (chartHasFocus == hasFocus) {
			return;
		}
		chartHasFocus = hasFocus;
		firePropertyChange("chartHasFocus", !hasFocus, hasFocus);
	}

	public boolean isChartHasFocus() {
		return chartHasFocus;
	}

	public void lockCursorToScreen(boolean lock) {
		getAcop().lockCursorToCurrentScreenPosition(lock);
	}

	/**
	 * Sets cursor marker position vertical to axis on provided position on a chart
	 * canvas.
	 * 
	 * @param xPosition
	 *            pixel position on chart's canvas
	 */
	public void setCursorPosition(int xPosition) {
		if (useCursorLock)
			getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
		getAcop().setCursorXPosition(xPosition);
		cursorLocked = true;
	}

	public void removeAllChannels() {
		removeAllPlots();
		new ArrayList<>(channels).forEach(this::removeChannel);
	}

	public void setShowTolerance(boolean show) {
		if (showTolerance == show) {
			return;
		}
		showTolerance = show;
		firePropertyChange("showTolerance", !show, show);
		removeAllPlots();
		redrawAllPlots();
	}

	public boolean isShowTolerance() {
		return showTolerance;
	}

	@Override
	public void configure(ChartConfiguration config) {
		if (config == null)
			return;
		super.configure(config);
		// The display mode is applied with a redraw, before the width and text settings.
		setLineDisplayMode(config.getDisplayMode(), true);
		setChubbyLines(config.isChubbyLines());
		setPrintText(config.isText());
	}

	@Override
	public ChartConfiguration toConfig() {
		ChartConfiguration config = super.toConfig();
		config.setText(isPrintText());
		config.setChubbyLines(isChubbyLines());
		return config;
	}

	/**
	 * Called after every range, axis style or autoscale change and after full redraws.
	 */
	protected void redrawAddOns() {
		drawGeneralMarker();
		drawReferenceMarker();
		drawHorizontalMarkers();
	}

	/**
	 * Allows/disallows yBestScale in yAutoScale mode
	 * 
	 * @param yBestScale
	 */
	public void setYBestScale(boolean yBestScale) {
		if (getAcop().isYBestScale() == yBestScale)
			return;
		getAcop().setYBestScale(yBestScale);
		firePropertyChange("yBestScale", !yBestScale, yBestScale);
	}

	public void setHideHorizontalAxisTrace(boolean hideHorizontalAxisTrace) {
		if (this.hideHorizontalAxisTrace == hideHorizontalAxisTrace)
			return;
		this.hideHorizontalAxisTrace = hideHorizontalAxisTrace;
		// While the axis trace is visible, hiding the horizontal trace switches the cursor to
		// vertical mode at once.
		if (this.hideHorizontalAxisTrace && isAxisTraceVisible())
			getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
		firePropertyChange("hideHorizontalAxisTrace", !hideHorizontalAxisTrace, hideHorizontalAxisTrace);
	}

	@Override
	public void setAxisTraceVisible(boolean visible) {
		super.setAxisTraceVisible(visible);
		if (this.hideHorizontalAxisTrace && visible)
			getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
	}

	public boolean isHideHorizontalAxisTrace() {
		return this.hideHorizontalAxisTrace;
	}

	/**
	 * Auto scales the Y axis to fit the visible data.
	 */
	public void autoScaleZoom() {
		// Fits y to every channel's visible data, padded 5% away from zero at positive ends and
		// toward zero at negative ends. Example: data from 2 to 10 gives 1.9 and 10.5; data from
		// -10 to -2 gives -10.5 and -1.9. With no data the current zoomed y limits are kept.
		if (!isZoomed())
			return;
		ScatterChannel[] channels = getChannels();

		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;

		for (ScatterChannel c : channels) {
			double[][] data = c.getVisibleData();
			for (double d : data[1]) {
				if (d > max)
					max = d;
				if (d < min)
					min = d;
			}
		}

		if (max == -Double.MAX_VALUE)
			max = getZoomedMaxY();
		else
			max = max > 0 ? max * 1.05 : max * 0.95;

		if (min == Double.MAX_VALUE)
			min = getZoomedMinY();
		else
			min = min > 0 ? min * 0.95 : min * 1.05;

		getAcop().adjustYZoom(true, false, min, max, 0, 0);
	}

	public void addHorizontalMarker(double mark) {
		// NaN is ignored and duplicate values are allowed. The event carries the full old and new
		// value arrays, then all horizontal markers are redrawn.
		if (Double.isNaN(mark)) {
			return;
		}
		double[] oldValues = getHorizontalMarkers();
		horizontalMarkerPairs.add(new HorizontalMarkerPair(mark, -1, -1));
		double[] newValues = getHorizontalMarkers();
		firePropertyChange("horizontalMark", oldValues, newValues);
		drawHorizontalMarkers();
	}

	public void removeAllHorizontalMarkers() {
		horizontalMarkerPairs.forEach(el -> {
			getAcop().clearScreen(el.lineHandle);
			handles.remove(Integer.valueOf(el.lineHandle));
			getAcop().clearText(el.textHandle);
		});
		horizontalMarkerPairs.clear();
	}

	public double[] getHorizontalMarkers() {
		// Values are returned in insertion order.
		return horizontalMarkerPairs.stream().map(x -> x.value).mapToDouble(Double::doubleValue).toArray();
	}

	/**
	 * Each marker is redrawn as a line across the current x range at its value, with its formatted
	 * value printed at the left edge. Drawing stops once no channels are present.
	 */
	protected void drawHorizontalMarkers() {
		if (horizontalMarkerVisible) {
			for (HorizontalMarkerPair pair : horizontalMarkerPairs) {
				if (pair.lineHandle > -1) {
					getAcop().clearScreen(pair.lineHandle);
					handles.remove(Integer.valueOf(pair.lineHandle));
				}
				if (pair.textHandle > -1) {
					getAcop().clearText(pair.textHandle);
				}

				if (getChannels().length == 0) {
					return;
				}

				double[] y = new double[] { pair.value, pair.value };
				double[] x = new double[] { getXRangeMin(), getXRangeMax() };

				getAcop().setForeground(horizontalMarkerColor);
				getAcop().setDrawWidth(1);
				getAcop().setDisplayMode(AcopDisplayMode.PolyLine.ordinal());
				pair.lineHandle = getAcop().draw(y, x);
				pair.textHandle = getAcop().printText(AcopUtilities.formatValue(pair.value, false), getXRangeMin(),
						pair.value);

				// A handle already recorded forces a full wipe and redraw; a new non-negative
				// handle is recorded.
				if (handles.contains(pair.lineHandle)) {
					removeAllPlots();
					redrawAllPlots();
				} else if (pair.lineHandle > -1) {
					handles.add(pair.lineHandle);
				}
			}
		} else {
			// Hidden markers keep their values but lose their line and text screens.
			horizontalMarkerPairs.forEach(el -> {
				if (el.lineHandle > -1) {
					getAcop().clearScreen(el.lineHandle);
					handles.remove(Integer.valueOf(el.lineHandle));
					el.lineHandle = -1;
				}
				if (el.textHandle > -1) {
					getAcop().clearText(el.textHandle);
					el.textHandle = -1;
				}
			});
		}
	}

	/**
	 * Redraws or clears the horizontal markers at once, then fires the property event.
	 */
	public void setHorizontalMarkerVisibile(boolean visible) {
		if (visible == horizontalMarkerVisible) {
			return;
		}
		horizontalMarkerVisible = visible;
		drawHorizontalMarkers();
		firePropertyChange("horizontalMarkersVisible", !visible, visible);
	}

	public boolean isHorizontalMarkerVisibile() {
		return horizontalMarkerVisible;
	}

	/**
	 * Removes the marker nearest to the given value, clearing its screens. Example: markers
	 * {1,5,9} and value 6 removes 5. On a tie the earlier marker wins, because the comparison is
	 * strict.
	 */
	public void removeHorizontalMarker(double closestValue) {
		if (horizontalMarkerPairs.size() == 0 || Double.isNaN(closestValue)) {
			return;
		}

		double minValue = Double.MAX_VALUE;
		int closestIndex = 0;
		double tempMinValue;
		for (int i = 0; i < horizontalMarkerPairs.size(); i++) {
			tempMinValue = Math.abs(closestValue - horizontalMarkerPairs.get(i).value);
			if (tempMinValue < minValue) {
				closestIndex = i;
				minValue = tempMinValue;
			}
		}
		if (horizontalMarkerPairs.get(closestIndex).lineHandle > -1) {
			getAcop().clearScreen(horizontalMarkerPairs.get(closestIndex).lineHandle);
			handles.remove(Integer.valueOf(horizontalMarkerPairs.get(closestIndex).lineHandle));
		}
		if (horizontalMarkerPairs.get(closestIndex).textHandle > -1) {
			getAcop().clearText(horizontalMarkerPairs.get(closestIndex).textHandle);
		}
		horizontalMarkerPairs.remove(closestIndex);
	}
}
