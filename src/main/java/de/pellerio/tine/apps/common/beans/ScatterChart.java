/*
 * Plots any number of scatter channels on one shared Acop drawing surface, one graph per channel.
 * Each added channel gets a ChannelListener that reacts to the channel's property changes on the
 * Swing event thread: it fetches the channel's x/y data, trims it to the zoom window and either
 * creates or refreshes an Acop graph handle. While tolerance display is on and the channel is
 * selected, the listener also draws upper and lower tolerance traces. Every registered Acop
 * handle, including the vertical general and reference marker lines, is kept in the shared handles
 * list. Many appearance setters call removeAllPlots and then redrawAllPlots, and the markers are
 * redrawn after axis-range or axis-style changes.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.ColorManager;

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
import de.pellerio.tine.apps.common.channel.ChannelStatus.Status;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.util.ChartConfiguration;
import de.pellerio.tine.apps.common.util.DnDReceiver;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * 
 * 
 * <code>ScatterChart</code> provides a standard ScatterChart based on Acop
 * libaray. You have to add channels using the method addChannel to make chart
 * display live data.
 * 
 */
public class ScatterChart<T extends ScatterChannel> extends AbstractChart
		implements DnDReceiver {

	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * <code>ChannelListener</code> handles all events for the particular
	 * channel object and comminicates with the properly managed Acop graph
	 * object
	 * 
	 */
	protected class ChannelListener implements PropertyChangeListener {
		/**
		 * Observed channel
		 */
		protected T channel;
		/**
		 * Graph handle
		 */
		protected int handle = -1;

		/**
		 * Acop handle of the upper tolerance trace, or -1 while none is drawn; it is only drawn
		 * while the channel is selected and tolerance display is on.
		 */
		protected int upperToleranceHandle = -1;

		/**
		 * Acop handle of the lower tolerance trace, or -1 while none is drawn; it is cleared and
		 * reset together with the main handle.
		 */
		protected int lowerToleranceHandle = -1;

		/**
		 * Currently displayed data length
		 */
		protected int dataLength = -1;

		/**
		 * Class constructor
		 * 
		 * @param channel
		 *            channel to observe
		 */
		public ChannelListener(T channel) {
			this.channel = channel;
		}

		/**
		 * Method handles the channel's change of state.
		 */
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			// Acop drawing happens on the Swing event thread: the event is processed at once when
			// already there, otherwise it is posted to run later.
			Runnable r = new Runnable() {

				@Override
				public void run() {
					processPropertyChangeEvent(evt);
				}
			};

			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeLater(r);
			}
		}

		protected void processPropertyChangeEvent(PropertyChangeEvent evt) {
			// Only events whose source is the very channel object this listener was created for
			// are handled; any other source is ignored.
			ScatterChannel channel = (ScatterChannel) evt.getSource();

			if (channel != this.channel) {
				return;
			}

			String property = evt.getPropertyName();
			// Data, colour and tolerance changes redraw this channel; if drawData reports failure
			// (no data, or a rejected handle that cleared the chart), every channel is redrawn
			// instead.
			if ("visibleData".equals(property) // data redraw
					|| "color".equals(property) // color redraw
					|| "showTolerance".equals(property)) {
				if (!drawData()) {
					redrawAllPlots();
				}
				// With exactly one channel and redrawIfOne set, the channel is drawn a second time
				// after the first attempt.
				if (channels.size() == 1 && redrawIfOne) {
					drawData();
				}
			} else if ("status".equals(property)) {
				// if channel status changed we need to redraw
				Status oldV = ((ChannelStatus) evt.getOldValue()).getStatus();
				Status newV = ((ChannelStatus) evt.getNewValue()).getStatus();
				// Only a change from Pending or Loading to Normal or OK triggers a draw; all other
				// status transitions are ignored here.
				if ((oldV == Status.Pending || oldV == Status.Loading)
						&& (newV == Status.Normal || newV == Status.OK)) {
					// we could not redraw because there were no data obtained
					// on channel add operation but now it is.
					if (!drawData()) {
						redrawAllPlots();
					}
				}
			} else if ("visible".equals(property)) {
				// Hiding deletes the graphs and resets the handles and data length, so showing the
				// channel again creates new graphs instead of refreshing old ones.
				if (channel.isVisible()) {
					drawData();
				} else {
					removePlot();
				}
			}

		}

		/**
		 * Method provides corresponding data for the plot.
		 * 
		 * @return Plottes data
		 */
		protected double[][] getVisibleData() {
			return this.channel.getVisibleData();
		}

		/**
		 * While zoomed, keeps only the points inside the zoom window plus one neighbour on each
		 * side, reading row 0 as x values in ascending order. Example: x = {0,1,2,3,4,5}, zoom 1.5
		 * to 3.5: the first x >= 1.5 is at index 2, so s = 1; the last x <= 3.5 is at index 3, so
		 * e = 4; four points, x = 1 to 4, are copied. Empty data gives s = 0 and e = -1, so
		 * nothing is copied.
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
				// The neighbour before the first point in range does not exist when that point is
				// at index 0.
				if (s < 0)
					s = 0;
				double max = getZoomedMax();
				for (int i = visibleData[0].length - 1; i > -1; i--) {
					if (visibleData[0][i] <= max) {
						e = i + 1;
						break;
					}
				}
				// The neighbour after the last point in range is clamped to the final index.
				if (e > visibleData[0].length - 1)
					e = visibleData[0].length - 1;
				// A copy is made only when the range is shorter than the data.
				if (e - s + 1 != visibleData[0].length) {
					double[][] nn = new double[2][e - s + 1];
					System.arraycopy(visibleData[0], s, nn[0], 0, nn[0].length);
					System.arraycopy(visibleData[1], s, nn[1], 0, nn[0].length);
					visibleData = nn;
				}
			}
			return visibleData;
		}

		/**
		 * Method is responsible for obtaining the data from the channel and
		 * redraw it on screen.
		 * 
		 * @return true if successful
		 */
		public boolean drawData() {
			// A hidden channel counts as success, so callers do not fall back to a full redraw for
			// it.
			if (!channel.isVisible()) {
				return true;
			}

			// The Acop object is the lock shared with removePlot, removeAllPlots and the marker
			// drawing, so handle changes do not interleave.
			synchronized (getAcop()) {
				// No usable data is expected in these states; returning true avoids the fallback
				// redraw, and the status listener draws once the status becomes Normal or OK.
				if (channel.getStatus().getStatus() == Status.Pending
						|| channel.getStatus().getStatus() == Status.Loading
						|| channel.getStatus().getStatus() == Status.Destroyed) {
					return true;
				}

				double[][] visibleData = getVisibleData();
				// A null result is the only data failure reported to callers, which then redraw
				// all plots.
				if (visibleData == null) {
					return false;
				}
				visibleData = fixAcopProblemsWithData(visibleData);

				// The first draw records the length. After that, a length change while unzoomed,
				// or a shrink while zoomed, drops all three graphs so that new ones are drawn
				// below. Example: 100 points and then 120 points unzoomed clears the handles and
				// sets dataLength to 120.
				if (dataLength < 0) {
					dataLength = visibleData[0].length;
				} else if ((visibleData[0].length != dataLength && !isZoomed)
						|| (isZoomed && visibleData[0].length < dataLength)) {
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

				// Empty data draws nothing, although graphs may already have been dropped by the
				// length check above.
				if (visibleData[0].length == 0) {
					return true;
				}

				// Line width is 1 for normal channels and 3 for selected ones; with chubby lines
				// these become 3 and 5.
				int width = NORMAL_WIDTH;
				if (isSelected(channel)) {
					if (isChubbyLines()) {
						width = CHUBBY_SELECTED_WIDTH;
					} else {
						width = SELECTED_WIDTH;
					}
				} else {
					if (isChubbyLines()) {
						width = CHUBBY_NORMAL_WIDTH;
					} else {
						width = NORMAL_WIDTH;
					}
				}
				// set displayModes
				if (isDefaultLineMode()) {
					getAcop().setDisplayMode(
							channel.getPreferredDisplayMode().ordinal());
				} else {
					getAcop().setDisplayMode(getLineDisplayMode().ordinal());
				}

				// When the tolerance traces will be drawn (same condition as further down), the
				// channel itself is plotted as 1-pixel dots so the traces stay readable.
				if (showTolerance && channel.getUpperTolerance() != null
						&& channel.getLowerTolerance() != null
						&& getFFTType() == AcopFFTEnum.NoFFT
						&& persistenceDepth < 1 && isSelected(channel)) {
					getAcop().setDisplayMode(Acop.displayModes.dots);
					width = 1;
				}
				getAcop().setDrawWidth(width);

				// No graph yet, so one is created; without FFT the channel's x values are passed,
				// with FFT the x array is left out.
				if (handle < 0) {
					getAcop().setForeground(channel.getColor());
					if (getFFTType() == AcopFFTEnum.NoFFT) {
						handle = getAcop().draw(visibleData[1], visibleData[0],
								bindToSecondaryYAxis());
					} else {
						// note that we do not override xDataSet
						handle = getAcop().draw(visibleData[1], null,
								bindToSecondaryYAxis());
					}
					// A newly created graph lets the next autoScale run even under infinite
					// persistence.
					forceAutoScale = true;
					// A true result means Acop returned a negative or already registered handle
					// and every plot was removed; false tells the caller to redraw everything.
					if (takeCareOfHandle(handle)) {
						return false;
					}// handling bad things
					// Persistence is attached only when the graph is created, with a brighter
					// variant of the channel colour, so depth changes require rebuilding the
					// plots.
					if (persistenceDepth > 0) {
						getAcop().persistScreen(
								handle,
								persistenceDepth,
								true,
								infinitePersistence,
								Utilities.getBrighterColor(channel.getColor()));
					}

				} else {
					// With persistence, only the y values are refreshed; both branches make the
					// same call.
					if (persistenceDepth > 0) {
						if (getFFTType() == AcopFFTEnum.NoFFT) {
							getAcop().refreshScreen(visibleData[1], handle);
						} else {
							getAcop().refreshScreen(visibleData[1], handle);
						}
					} else {
						// The x range read before refreshing is written back further down for a
						// channel that is not live while unzoomed, so such a refresh leaves the x
						// range as it was.
						double max = getXRangeMax();
						double min = getXRangeMin();

						// Reached while zoomed when the trimmed data grew, because a shrink
						// already dropped the handle above. All points except the last are drawn
						// as a new graph and the last point is then appended. Example: dataLength
						// 50 and 51 new points gives 50 drawn, dataLength 51, and point 50
						// appended.
						if (isZoomed && dataLength != visibleData[1].length) {
							// special case here when zoomed and the visible
							// data length has changed
							double[][] data = new double[2][visibleData[1].length - 1];
							System.arraycopy(visibleData[1], 0, data[1], 0,
									data[1].length);
							System.arraycopy(visibleData[0], 0, data[0], 0,
									data[0].length);
							getAcop().clearScreen(handle);
							handles.remove(Integer.valueOf(handle));
							handle = -1;
							getAcop().setForeground(channel.getColor());
							if (getFFTType() == AcopFFTEnum.NoFFT) {
								handle = getAcop().draw(data[1],
										data[0], bindToSecondaryYAxis());
							} else {
								// note that we do not override xDataSet
								handle = getAcop().draw(data[1], null,
										bindToSecondaryYAxis());
							}
							if (takeCareOfHandle(handle)) {
								return false;
							}// handling bad things
							// The rebuilt graph lets the following autoScale run under infinite
							// persistence.
							forceAutoScale = true;
							dataLength = visibleData[1].length;
							if (getFFTType() == AcopFFTEnum.NoFFT) {
								getAcop()
										.appendScreen(
												visibleData[1][dataLength - 1],
												visibleData[0][dataLength - 1],
												handle);
							} else {
								getAcop().appendScreen(
										Double.valueOf(visibleData[1][dataLength - 1]),
										handle, null);
							}
						} else {
							if (getFFTType() == AcopFFTEnum.NoFFT) {
								getAcop().refreshScreen(visibleData[1],
										handle, visibleData[0]);
							} else {
								getAcop().refreshScreen(visibleData[1],
										handle, null);
							}
						}
						if (!channel.isLive() && !isZoomed()) {
							setXRangeMin(min);
							setXRangeMax(max);
						}
					}
				}

				// Min, max, mean and standard deviation are read back from Acop for this graph and
				// stored on the channel.
				if (handle >= 0) {
					// gather statistical stuff
					double yMin = getAcop().getYDataMin(handle);
					double yMax = getAcop().getYDataMax(handle);
					double std = getAcop().getYDataStdDiv(handle);
					double mean = getAcop().getYDataMean(handle);
					channel.setStatisticalParameters(yMin, yMax, mean, std);
				}

				// Same condition as the dot-mode switch above. Both tolerance arrays are drawn
				// against the channel's x values as 1-pixel bar lines in the channel colour,
				// created on first use and refreshed afterwards.
				if (showTolerance && channel.getUpperTolerance() != null
						&& channel.getLowerTolerance() != null
						&& getFFTType() == AcopFFTEnum.NoFFT
						&& persistenceDepth < 1 && isSelected(channel)) {
					getAcop().setDisplayMode(Acop.displayModes.barline);
					getAcop().setDrawWidth(1);
					if (upperToleranceHandle == -1) {
						getAcop().setForeground(channel.getColor());
						upperToleranceHandle = getAcop().draw(
								channel.getUpperTolerance(), visibleData[0],
								bindToSecondaryYAxis());
						if (takeCareOfHandle(upperToleranceHandle)) {
							return false;
						}// handling bad things
					} else {
						getAcop().refreshScreen(channel.getUpperTolerance(),
								upperToleranceHandle, visibleData[0]);
					}

					if (lowerToleranceHandle == -1) {
						getAcop().setForeground(channel.getColor());
						lowerToleranceHandle = getAcop().draw(
								channel.getLowerTolerance(), visibleData[0],
								bindToSecondaryYAxis());
						if (takeCareOfHandle(lowerToleranceHandle)) {
							return false;
						}// handling bad things
					} else {
						getAcop().refreshScreen(channel.getLowerTolerance(),
								lowerToleranceHandle, visibleData[0]);
					}
					// After the tolerance traces, the display mode is set back to polyline.
					getAcop().setDisplayMode(Acop.displayModes.polyline);
				}

				// The x auto-scale flag is passed for both x limits and the y flag for both y
				// limits.
				if (isXAutoScale() || isYAutoScale()) {
					autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(),
							isYAutoScale());
				}

				return true;
			}
		}

		/**
		 * Registers a new graph handle; if the handle is invalid or already
		 * in use, all plots are removed.
		 * 
		 * @param handle
		 *            graph handle returned by Acop
		 * @return true if the handle could not be registered
		 */
		protected boolean takeCareOfHandle(int handle) {
			// The int is boxed for the list lookup. A negative handle or one already registered
			// clears every plot and reports failure; otherwise the handle is registered.
			if (handles.contains(handle) || handle < 0) {
				removeAllPlots();
				return true;
			}
			handles.add(handle);
			return false;
		}

		/**
		 * Method is responsible for Y axes binding
		 */
		protected boolean bindToSecondaryYAxis() {
			// Returns false, so every graph drawn by this listener goes on the primary Y axis;
			// each draw call passes this value.
			return false;
		}

		/**
		 * Method returns graph handle.
		 */
		public int getHandle() {
			return handle;
		}

		/**
		 * Method resets graph handle.
		 */
		public void resetHandle() {
			// Each existing graph is deleted in Acop and unregistered from handles. dataLength
			// goes back to -1 so the next draw records a fresh length.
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

		/**
		 * Method returns bound channel.
		 */
		public Channel getChannel() {
			return channel;
		}

		/**
		 * Method removes the graph from display.
		 */
		public void removePlot() {
			// Under the Acop lock the graphs are deleted, and resetHandle then unregisters them
			// and sets all three handles back to -1.
			synchronized (getAcop()) {
				if (handle != -1) {
					getAcop().deleteScreen(handle);
				}
				if (upperToleranceHandle != -1) {
					getAcop().deleteScreen(upperToleranceHandle);
				}
				if (lowerToleranceHandle != -1) {
					getAcop().deleteScreen(lowerToleranceHandle);
				}

				resetHandle();
			}
		}
	}

	/**
	 * Forwards Acop mouse events to the chart. A click prints the touched values when printText is
	 * on; entering unlocks a locked cursor if configured and marks focus; moving pushes the x
	 * position to every channel; exiting clears focus.
	 */
	protected class ScatterChartListener extends AcopAdapter {
		/**
		 * Method handles mouse events.
		 * 
		 * @param click
		 *            mouse event
		 */
		@Override
		public void acopMouseClick(AcopEvent click) {
			if (isPrintText()) {
				// The values printed are each channel's last touched value, which mouse moves keep
				// updating.
				String text = extractValuesFromChannelsAtX(click);
				getAcop().setForeground(Color.BLACK);
				getAcop().printText(text, click.getMousePositionX(),
						click.getMousePositionY());
			}
		}

		@Override
		public void acopMouseEnter(AcopEvent enter) {
			if (isUnlockCursorOnEnter()) {
				unLockCursor();
			}

			setChartHasFocus(true);
		}

		/**
		 * Method updates the touched value of all channels.
		 * 
		 * @param move
		 *            mouse event
		 */
		@Override
		public void acopMouseMove(AcopEvent move) {
			// The x position is also kept on the chart so that channels added later start with it.
			lastTouchedValue = move.getMousePositionX();
			ScatterChannel chan[] = getChannels();
			for (ScatterChannel c : chan) {
				c.updateTouchedValue(lastTouchedValue);
			}
		}

		@Override
		public void acopMouseExit(AcopEvent exit) {
			setChartHasFocus(false);
		}

	}

	/**
	 * Every Acop handle currently registered for channel graphs, tolerance traces and markers; it
	 * is used to detect duplicate handles and is emptied by removeAllPlots.
	 */
	protected ArrayList<Integer> handles = new ArrayList<Integer>();

	/**
	 * Line widths chosen in drawData from the selection and the chubby-lines setting.
	 */
	protected static final int NORMAL_WIDTH = 1;

	protected static final int SELECTED_WIDTH = 3;

	protected static final int CHUBBY_NORMAL_WIDTH = 3;

	protected static final int CHUBBY_SELECTED_WIDTH = 5;

	/**
	 * Keyed by object identity, while the channels list checks membership with equals.
	 */
	protected final Map<T, ChannelListener> channelListeners;

	protected final ArrayList<T> channels;

	/**
	 * Currently selected channels; null means no selection.
	 */
	protected T[] selectedChannel;

	protected ColorManager colorManager = new ColorManager();

	private boolean chubbyLines;

	/**
	 * Marker handles are -1 while no marker line is drawn; the mark positions are NaN while unset.
	 */
	private int generalMarkHandle = -1;

	private int referenceMarkHandle = -1;

	private double generalMark = Double.NaN;

	private double referenceMark = Double.NaN;
	protected Color generalMarkColor = Color.GREEN, referenceMarkColor = Color.BLUE;

	private boolean printText = false;

	private boolean automaticColorChoosing = true;

	private int referenceWidth = 2;

	private boolean cursorLocked = false;

	private boolean chartHasFocus = false;

	/**
	 * When true, a data change on the only channel draws it twice.
	 */
	protected boolean redrawIfOne = false;

	private boolean defaultLineMode = false;

	private boolean useCursorLock = false;

	private AcopDisplayMode displayMode = AcopDisplayMode.PolyLine;

	/**
	 * A depth above 0 enables persistence trails and disables the tolerance traces.
	 */
	protected int persistenceDepth = 0;

	protected double lastTouchedValue = Double.NaN;

	private boolean showTolerance = false;

	private boolean hideHorizontalAxisTrace;

	protected boolean infinitePersistence = false;

	/**
	 * Set when a graph is created so that the next autoScale call is not skipped under infinite
	 * persistence.
	 */
	protected boolean forceAutoScale = false;

	/**
	 * Class constructor
	 */
	public ScatterChart() {
		super();

		// create listeners
		channels = new ArrayList<T>(10);
		channelListeners = new IdentityHashMap<T, ChannelListener>(10);
		// The listener is registered once here; subclasses can supply their own through
		// getChartListener.
		getAcop().addAcopListener(getChartListener());
		getAcop().setPrintTextLine(true);
	}

	protected AcopListener getChartListener() {
		return new ScatterChartListener();
	}

	/**
	 * The text starts with the event's string form, then has one line per visible channel with its
	 * history property and formatted last touched value. When a selection exists, only selected
	 * channels are listed.
	 */
	protected String extractValuesFromChannelsAtX(AcopEvent x) {
		synchronized (channels) {
			StringBuilder text = new StringBuilder(0);

			T channel[] = getSelectedChannel();
			text.append(x);
			text.append("\n");
			if (channel == null || channel.length == 0) {
				for (T ch : channels) {
					if (!ch.isVisible()) {
						continue;
					}
					text.append(ch.getHistoryParameters().getHistoryProperty());
					text.append(": ");
					text.append(AcopUtilities.formatValue(
							ch.getLastTouchedValue(), isExtraDigits()));
					text.append("\n");
				}
			} else {
				for (T ch : channel) {
					if (!ch.isVisible()) {
						continue;
					}
					text.append(ch.getHistoryParameters().getHistoryProperty());
					text.append(": ");
					text.append(AcopUtilities.formatValue(
							ch.getLastTouchedValue(), isExtraDigits()));
					text.append("\n");
				}
			}
			return text.toString();
		}
	}

	/**
	 * An unchanged value does nothing; a change fires the event and rebuilds every plot.
	 */
	public void setInfinitePersistence(boolean infinitePersistence) {
		if (this.infinitePersistence == infinitePersistence) {
			return;
		}
		this.infinitePersistence = infinitePersistence;
		firePropertyChange("infinitePersistence", !infinitePersistence,
				infinitePersistence);
		redraw();
	}

	public boolean isInfinitePersistence() {
		return infinitePersistence;
	}

	@Override
	protected void autoScale(boolean xmx, boolean xmn, boolean ymx, boolean ymn) {
		// Skipped while persistence is infinite, unless a graph was just created; every call that
		// gets through clears the flag.
		if (persistenceDepth > 0 && infinitePersistence && !forceAutoScale) {
			return; // don't fix scale if infinite persistence
		}
		forceAutoScale = false;
		super.autoScale(xmx, xmn, ymx, ymn);
	}

	@Override
	protected void redraw() {
		// Removal and redraw either run directly or are both posted, in that order, so the clear
		// always runs first.
		removeAllPlots();
		redrawAllPlots();
	}

	protected void redrawAllPlots() {
		// With no channels nothing is drawn, and the markers are not redrawn either.
		if (channels.size() == 0) {
			return;
		}
		Runnable r = new Runnable() {

			@Override
			public void run() {

				synchronized (channels) {
					for (T channel : channels) {
						// A failed draw is retried once, since a rejected handle has already
						// cleared all plots.
						if (!channelListeners.get(channel).drawData()) {
							channelListeners.get(channel).drawData();
						}
					}

					// draw markers
					redrawAddOns();
				}

			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Method clears the chart and resets all graph handles.
	 */
	protected void removeAllPlots() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				synchronized (getAcop()) {
					getAcop().draw(new double[2]);
					getAcop().deleteScreen(-1);
					// Each listener forgets its handles and data length. The marker handles are
					// set to -1 and the list is emptied, so later draws register a fresh set.
					synchronized (channels) {
						for (T channel : channels) {
							channelListeners.get(channel).resetHandle();
						}
					}

					generalMarkHandle = -1;
					referenceMarkHandle = -1;

					handles.clear();
				}
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Matches by equals against the current selection; with no selection the answer is false.
	 */
	protected boolean isSelected(T channel) {
		if (selectedChannel != null) {
			for (T c : selectedChannel) {
				if (channel.equals(c)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Method adds the channel to the list of channels that are displayed.
	 * 
	 * @param channel
	 *            channel to add
	 */
	public void addChannel(T channel) {
		addChannel(channel, false);
	}

	/**
	 * Null and already contained (by equals) channels are ignored. The colour comes from the
	 * colour manager when automatic choosing is on, otherwise the channel keeps its own.
	 */
	protected void addChannel(T channel, boolean redrawAll) {
		if (channel == null) {
			return;
		}
		// The snapshot for the property change event is taken before the channel is added.
		ScatterChannel oldValue[] = getChannels();
		synchronized (channels) {
			if (channels.contains(channel)) {
				return;
			}

			final ChannelListener listener = newChannelListener(channel);
			channel.setColor(pickColor(channel));
			channel.addPropertyChangeListener(listener);
			channels.add(channel);
			channelListeners.put(channel, listener);
			if (isChubbyLines()) {
				getAcop().setDrawWidth(CHUBBY_NORMAL_WIDTH);
			} else {
				getAcop().setDrawWidth(NORMAL_WIDTH);
			}

			// A channel added after a mouse move starts with the current touched x value.
			if (!Double.isNaN(lastTouchedValue)) {
				channel.updateTouchedValue(lastTouchedValue);
			}

			if (redrawAll) {
				redrawAllPlots();
			} else {
				// Posted so the first draw runs after this method returns. If it fails, everything
				// is redrawn. A channel removed meanwhile is not drawn: nothing would remove its plot.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// Draws only if this listener is still the one registered for the channel;
						// a failed draw redraws every channel.
						if (channelListeners.get(channel) == listener && !listener.drawData()) {
							redrawAllPlots();
						}
					}
				});
			}
		}

		// fire property change
		firePropertyChange("channels", oldValue, getChannels());
		// The visualization dialog's default range is updated from the visible channels.
		getVisualizationDialog().setDefaultRange(calculateDefaultRange());
	}

	protected Color pickColor(T channel) {
		if (isAutomaticColorChoosing()) {
			return colorManager.pickColor();
		} else {
			return channel.getColor();
		}
	}

	/**
	 * Returns the channel's colour to the manager so it can be picked again; a null colour is
	 * skipped.
	 */
	protected void dropColor(T channel) {
		if (channel.getColor() != null) {
			colorManager.dropColor(channel.getColor());
		}
	}

	/**
	 * Method calculates default values for Y axes limits from the visible
	 * channels.
	 * 
	 */
	public double[] calculateDefaultRange() {
		// Takes the widest default range over the visible channels. Example: defaults (0,10) and
		// (-5,3) give {-5, 10}; with no visible channel both limits become 0.
		ScatterChannel channels[] = getChannels();
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;

		for (ScatterChannel s : channels) {
			if (s.isVisible()) {
				max = Math.max(max, s.getDefaultMax());
				min = Math.min(min, s.getDefaultMin());
			}
		}

		if (max == -Double.MAX_VALUE) {
			max = 0;
		}

		if (min == Double.MAX_VALUE) {
			min = 0;
		}

		return new double[] { min, max };

	}

	/**
	 * Method returns ChannelListener implementation
	 * 
	 */
	protected ChannelListener newChannelListener(T channel) {
		// Subclasses can override this to supply their own listener type.
		return new ChannelListener(channel);
	}

	/**
	 * Method returns the list of channels that are currently displayed.
	 * 
	 * @return list of channels
	 */
	public ScatterChannel[] getChannels() {
		synchronized (channels) {
			// Returns a copy, so callers can iterate while channels are added or removed.
			return channels.toArray(new ScatterChannel[channels.size()]);
		}

	}

	/**
	 * Implements remove channel functionality.
	 * 
	 */
	public void removeChannel(T channel) {
		// Unknown channels are ignored. The plot is removed, the colour is returned when automatic
		// choosing is on and the listener is detached. Removing the last channel resets the
		// colours and clears the chart.
		ScatterChannel oldValue[] = getChannels();
		synchronized (channels) {
			if (!channels.contains(channel)) {
				return;
			}

			ChannelListener l = channelListeners.remove(channel);
			if (l != null) {
				l.removePlot();
				if (isAutomaticColorChoosing()) {
					dropColor(channel);
				}
				channel.removePropertyChangeListener(l);
			}
			channels.remove(channel);

			if (channels.size() == 0) {
				resetColorManager();
				removeAllPlots();
			}
		}

		// The remaining channels are redrawn; with none left this returns at once.
		redrawAllPlots();
		// fire property change
		firePropertyChange("channels", oldValue, getChannels());
		getVisualizationDialog().setDefaultRange(calculateDefaultRange());
	}

	/**
	 * Reset plotted channel to the given array.
	 * 
	 * @param channels
	 */
	public void setChannels(T[] channels) {
		// A copy of the list is iterated because removeChannel modifies it. Null entries in the
		// new array are then skipped by addChannel.
		for (T channel : new ArrayList<T>(this.channels)) {
			removeChannel(channel);
		}

		for (T channel : channels) {
			addChannel(channel);
		}
	}

	/**
	 * Method allows to set currently selected channel
	 * 
	 * @param selectedChannel
	 *            channels to select
	 */
	public void setSelectedChannel(T... selectedChannel) {
		// A selection equal to the current one element by element does nothing. A single null
		// element is then treated as clearing the selection.
		synchronized (channels) {
			if (Arrays.equals(selectedChannel, this.selectedChannel)) {
				return;
			}
		}

		if (selectedChannel != null && selectedChannel.length == 1
				&& selectedChannel[0] == null) {
			selectedChannel = null;
		}

		T oldValue[] = this.selectedChannel;

		// Plots are removed first, so drawData creates new graphs with the new width and tolerance
		// state instead of refreshing the old ones.
		if (this.selectedChannel != null) {
			for (T c : this.selectedChannel) {
				// deselect, so unbold font
				ChannelListener cl = channelListeners.get(c);
				if (cl != null) {
					cl.removePlot();
				}
			}
		}

		this.selectedChannel = selectedChannel;
		if (oldValue != null) {
			for (T c : oldValue) {
				// repaint previously selected
				ChannelListener cl = channelListeners.get(c);
				if (cl != null) {
					cl.drawData();
				}
			}
		}

		if (this.selectedChannel != null) {
			for (T c : this.selectedChannel) {
				// repaint newly selected
				ChannelListener cl = channelListeners.get(c);
				if (cl != null) {
					cl.removePlot();
					cl.drawData();
				}
			}
		}

		firePropertyChange("selectedChannel", oldValue, this.selectedChannel);
	}

	/**
	 * @return the selectedChannel
	 */
	public T[] getSelectedChannel() {
		return selectedChannel;
	}

	/**
	 * Overwritten method to provide proper scatter chart tooltip text.
	 */
	@Override
	protected String extractTooltipText(AcopEvent evt) {

		// With a selection, one line per selected channel shows the mouse x and y, with y mapped
		// through the channel's range when it is scaled. Example: min 10, max 30 and mouse y 50
		// give 50 * 20 / 100 + 10 = 20. A percent sign precedes the units only for a scaled
		// channel when more than one channel is selected.
		if (selectedChannel != null) {
			double mouseY = evt.getMousePositionY();

			StringBuilder sb = new StringBuilder("<html>");

			for (T channel : selectedChannel) {
				double v = mouseY;
				if (channel.isScaledData()) {
					v = v * (channel.getMax() - channel.getMin()) / 100.0
							+ channel.getMin();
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

		} else if (channels.size() > 0) {
			return super.extractTooltipText(evt);
		}

		return null;

	}

	@Override
	protected boolean canAutoScale() {
		// Auto-scaling is possible once any channel has a drawn graph.
		synchronized (channels) {
			for (ChannelListener l : channelListeners.values()) {
				if (l.getHandle() >= 0) {
					return true;
				}
			}

			return false;
		}
	}

	@Override
	public AcopGraphParameters[] exportParameters() {
		return Utilities.convertToParameters(getChannels(),
				getLineDisplayMode());
	}

	/**
	 * Clears the mark position and, if a line is drawn, removes it from the screen and from
	 * handles.
	 */
	public void removeGeneralMark() {
		synchronized (getAcop()) {
			generalMark = Double.NaN;

			if (generalMarkHandle >= 0) {
				getAcop().clearScreen(generalMarkHandle);
				handles.remove(Integer.valueOf(generalMarkHandle));
				generalMarkHandle = -1;
			}
		}
	}

	public void removeReferenceMark() {
		synchronized (getAcop()) {
			referenceMark = Double.NaN;

			if (referenceMarkHandle >= 0) {
				getAcop().clearScreen(referenceMarkHandle);
				handles.remove(Integer.valueOf(referenceMarkHandle));
				referenceMarkHandle = -1;
			}
		}
	}

	public double getGeneralMark() {
		return generalMark;
	}

	public double getReferenceMark() {
		return referenceMark;
	}

	/**
	 * @return the chubbyLines
	 */
	public boolean isChubbyLines() {
		return chubbyLines;
	}

	/**
	 * True when the event was triggered by this chart's own Acop.
	 */
	public boolean isTrigger(ChartMouseEvent e) {
		return e.getTrigger().getSource().equals(getAcop());
	}

	/**
	 * @param chubby
	 *            the chubbyLines to set
	 */
	public void setChubbyLines(boolean chubby) {
		// Widths are only applied when graphs are drawn, so a change rebuilds every plot.
		if (chubby == chubbyLines) {
			return;
		}

		chubbyLines = chubby;
		removeAllPlots();
		redrawAllPlots();
		firePropertyChange("chubbyLines", !chubbyLines, chubbyLines);
	}

	/**
	 * NaN removes the mark and an equal value does nothing; otherwise the event is fired and the
	 * line redrawn.
	 */
	public void setGeneralMark(double generalMark) {
		if (Double.isNaN(generalMark)) {
			removeGeneralMark();
			return;
		}
		if (this.generalMark == generalMark) {
			return;
		}

		double oldTime = this.generalMark;
		this.generalMark = generalMark;
		firePropertyChange("generalMark", oldTime, this.generalMark);

		// paint general mark
		drawGeneralMarker();
	}

	/**
	 * Draws a vertical line at the mark from the y range minimum to maximum, width 2, restoring
	 * the previous draw width. On log axes the line runs from 0 to the next power of ten: max 350
	 * gives log10 of about 2.54, ceil 3, so 1000. A duplicate handle from Acop rebuilds
	 * everything, and a negative one is not registered.
	 */
	protected void drawGeneralMarker() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				synchronized (getAcop()) {
					if (Double.isNaN(generalMark)) {
						return;
					}
					if (generalMarkHandle >= 0) {
						getAcop().clearScreen(generalMarkHandle);
						handles.remove(Integer.valueOf(generalMarkHandle));
					}

					// With no channels the old line is cleared and no new one is drawn.
					if (getChannels().length == 0) {
						return;
					}

					double[] x = new double[] { generalMark, generalMark };
					double min = getYRangeMin();
					double max = getYRangeMax();

					AcopGraphStyleEnum style = getAxisStyle();
					if (max > 0
							&& (style == AcopGraphStyleEnum.LinLog
									|| style == AcopGraphStyleEnum.LogLog || style == AcopGraphStyleEnum.TimeLog)) {
						min = 0;
						max = Math.ceil(Math.log10(max));
						max = Math.pow(10, max);

					}

					double[] y = new double[] { min, max };

					getAcop().setForeground(generalMarkColor);
					int w = getAcop().getDrawWidth();
					getAcop().setDrawWidth(2);
					getAcop().setDisplayMode(AcopDisplayMode.PolyLine.ordinal());
					generalMarkHandle = getAcop().draw(y, x);

					getAcop().setDrawWidth(w);

					// clause which does not allow to draw on screen in
					// case of its oversizing the storage.
					if (handles.contains(generalMarkHandle)) {
						removeAllPlots();
						redrawAllPlots();
					} else if (generalMarkHandle >= 0) {
						handles.add(generalMarkHandle);
					}
				}
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}

	}

	/**
	 * All plots are cleared, the mode is applied and default line mode is switched off without its
	 * own redraw, then everything is drawn again.
	 */
	public void setLineDisplayMode(AcopDisplayMode style) {
		AcopDisplayMode oldStyle = getLineDisplayMode();

		removeAllPlots();

		displayMode = style;

		getAcop().setDisplayMode(displayMode.ordinal());

		setDefaultLineMode(false, false);
		redrawAllPlots();

		firePropertyChange("lineDisplayMode", oldStyle, displayMode);

	}

	/**
	 * NaN removes the mark; unlike the general mark, an equal value still fires and redraws.
	 */
	public void setReferenceMark(double referenceMark) {
		if (Double.isNaN(referenceMark)) {
			removeReferenceMark();
			return;
		}

		double oldTime = this.referenceMark;
		this.referenceMark = referenceMark;
		firePropertyChange("referenceMark", oldTime, this.referenceMark);

		// paint reference mark
		drawReferenceMarker();
	}

	/**
	 * Same procedure as the general marker, but it uses referenceWidth and leaves that width set
	 * on Acop afterwards.
	 */
	protected void drawReferenceMarker() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				synchronized (getAcop()) {
					if (Double.isNaN(referenceMark)) {
						return;
					}
					if (referenceMarkHandle >= 0) {
						getAcop().clearScreen(referenceMarkHandle);
						handles.remove(Integer.valueOf(referenceMarkHandle));
					}

					if (getChannels().length == 0) {
						return;
					}

					double[] x = new double[] { referenceMark, referenceMark };
					double min = getYRangeMin();
					double max = getYRangeMax();

					AcopGraphStyleEnum style = getAxisStyle();
					if (max > 0
							&& (style == AcopGraphStyleEnum.LinLog
									|| style == AcopGraphStyleEnum.LogLog || style == AcopGraphStyleEnum.TimeLog)) {
						min = 0;
						max = Math.ceil(Math.log10(max));
						max = Math.pow(10, max);

					}

					double[] y = new double[] { min, max };
					getAcop().setForeground(referenceMarkColor);
					getAcop().setDrawWidth(referenceWidth);
					getAcop().setDisplayMode(AcopDisplayMode.PolyLine.ordinal());
					referenceMarkHandle = getAcop().draw(y, x);

					// clause which does not allow to draw on screen in
					// case of its oversizing the storage.
					if (handles.contains(referenceMarkHandle)) {
						removeAllPlots();
						redrawAllPlots();
					} else if (referenceMarkHandle >= 0) {
						handles.add(referenceMarkHandle);
					}
				}
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}

	}

	public int getReferenceWidth() {
		return referenceWidth;
	}

	/**
	 * Only stores and fires; the new width takes effect the next time the reference marker is
	 * drawn.
	 */
	public void setReferenceWidth(int referenceWidth) {
		if (this.referenceWidth == referenceWidth) {
			return;
		}

		int oldValue = this.referenceWidth;
		this.referenceWidth = referenceWidth;
		firePropertyChange("referenceWidth", oldValue, referenceWidth);
	}

	/**
	 * @see de.pellerio.tine.apps.common.beans.AbstractChart#setAxisStyle(de.pellerio.acop.chart.AcopGraphStyleEnum)
	 */
	@Override
	public void setAxisStyle(AcopGraphStyleEnum scale) {
		// The marker lines depend on the axis style through the log adjustment, so they are
		// redrawn.
		super.setAxisStyle(scale);
		redrawAddOns();

	}

	/**
	 * @see de.pellerio.tine.apps.common.beans.AbstractChart#setYRangeMax(double)
	 */
	@Override
	public void setYRangeMax(double max) {
		super.setYRangeMax(max);
		redrawAddOns();
	}

	/**
	 * @see de.pellerio.tine.apps.common.beans.AbstractChart#setYRangeMin(double)
	 */
	@Override
	public void setYRangeMin(double min) {

		// find out minimal value
		if (min <= 0
				&& (getAxisStyle() == AcopGraphStyleEnum.LinLog
						|| getAxisStyle() == AcopGraphStyleEnum.TimeLog || getAxisStyle() == AcopGraphStyleEnum.LogLog)) {
			// On log axes a minimum of 0 or less is replaced by the smallest positive y over all
			// channels' data. Example: {-1, 0, 0.2, 5} gives 0.2. Without any positive value,
			// Double.MAX_VALUE is passed on.
			ScatterChannel[] channels = getChannels();
			double newMin = Double.MAX_VALUE;
			for (ScatterChannel c : channels) {
				double[][] data = c.getVisibleData();
				if (data == null) {
					continue;
				}
				for (double d : data[1]) {
					if (d > 0 && d < newMin) {
						newMin = d;
					}
				}
			}
			min = newMin;
		}

		super.setYRangeMin(min);
		redrawAddOns();
	}

	/**
	 * @see de.pellerio.tine.apps.common.beans.AbstractChart#setYAutoScale(boolean)
	 */
	@Override
	public void setYAutoScale(boolean auto) {
		// Marker lines are cleared before the auto-scale change and redrawn afterwards with the
		// new y range.
		synchronized (getAcop()) {
			if (generalMarkHandle >= 0) {
				getAcop().clearScreen(generalMarkHandle);
			}

			if (referenceMarkHandle >= 0) {
				getAcop().clearScreen(referenceMarkHandle);
			}

			super.setYAutoScale(auto);
			redrawAddOns();
		}

	}

	/**
	 * Charts of states over time (Gantt charts) show only the vertical line of the cursor.
	 */
	public void setHideHorizontalAxisTrace(boolean hideHorizontalAxisTrace) {
		// Switching the trace off does not restore the crosshair here; unLockCursor chooses the
		// mode from this flag.
		if (this.hideHorizontalAxisTrace == hideHorizontalAxisTrace) {
			return;
		}
		this.hideHorizontalAxisTrace = hideHorizontalAxisTrace;
		if (this.hideHorizontalAxisTrace && isAxisTraceVisible()) {
			getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
		}
		firePropertyChange("hideHorizontalAxisTrace", !hideHorizontalAxisTrace, hideHorizontalAxisTrace);
	}

	@Override
	public void setAxisTraceVisible(boolean visible) {
		super.setAxisTraceVisible(visible);
		if (this.hideHorizontalAxisTrace && visible) {
			getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
		}
	}

	/**
	 * While zoomed, fits the y range of the zoom to the visible data of all channels, with a 5%
	 * margin away from the axis (max 200 becomes 210, max -10 becomes -9.5; min 50 becomes 47.5,
	 * min -20 becomes -21). Without visible data the zoom is kept.
	 */
	public void autoScaleZoom() {
		if (!isZoomed()) {
			return;
		}
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		for (ScatterChannel c : getChannels()) {
			double[][] data = c.getVisibleData();
			if (data == null) {
				continue;
			}
			// Every channel's data is used here, including hidden channels.
			for (double d : data[1]) {
				if (d > max) {
					max = d;
				}
				if (d < min) {
					min = d;
				}
			}
		}
		if (max == -Double.MAX_VALUE) {
			return;
		}
		max = max > 0 ? max * 1.05 : max * 0.95;
		min = min > 0 ? min * 0.95 : min * 1.05;
		getAcop().adjustYZoom(true, false, min, max, 0, 0);
	}

	public void triggerEvent(ChartMouseEvent e) {
		triggerEvent(e.getXValue());
	}

	/**
	 * Only acts while the axis trace is visible. The cursor is locked at the x value and marked as
	 * locked, so the next mouse enter can unlock it, and every channel gets the same touched
	 * value.
	 */
	public void triggerEvent(double xValue) {
		if (isAxisTraceVisible()) {
			if (useCursorLock) {
				getAcop().setCursorMarkerMode(
						AcopCursorMarkerModeEnum.Vertical.ordinal());
			}
			// lock cursor on mouse event time point
			getAcop().lockCursorMarker(true, true, xValue, false, 0);
			cursorLocked = true;

			ScatterChannel chan[] = getChannels();
			for (ScatterChannel c : chan) {
				c.updateTouchedValue(xValue);
			}
		}
	}

	/**
	 * Does nothing unless locked; the cursor mode goes back to vertical or crosshair depending on
	 * the hide setting.
	 */
	private void unLockCursor() {
		if (!cursorLocked) {
			return;
		}
		if (isAxisTraceVisible()) {
			getAcop().setCursorMarkerMode(hideHorizontalAxisTrace ? AcopCursorMarkerModeEnum.Vertical.ordinal()
					: AcopCursorMarkerModeEnum.CrossHair.ordinal());
		}

		getAcop().lockCursorMarker(false);
		cursorLocked = false;
	}

	/**
	 * @return the printText
	 */
	public boolean isPrintText() {
		return printText;
	}

	/**
	 * @param print
	 *            the printText to set
	 */
	public void setPrintText(boolean print) {
		// Turning text off clears any text already printed on the chart.
		if (print == printText) {
			return;
		}

		printText = print;
		if (!printText) {
			getAcop().clearText();
		}

		firePropertyChange("printText", !printText, printText);
	}

	/**
	 * @return the lineDisplayMode
	 */
	public AcopDisplayMode getLineDisplayMode() {
		return displayMode;
	}

	/**
	 * @return the automaticColorChoosing
	 */
	public boolean isAutomaticColorChoosing() {
		return automaticColorChoosing;
	}

	/**
	 * @param automaticColorChoosing
	 *            the automaticColorChoosing to set
	 */
	public void setAutomaticColorChoosing(boolean automaticColorChoosing) {
		// Disabling resets the colour manager but keeps its current index, so later picks continue
		// from the same position. No property change is fired.
		this.automaticColorChoosing = automaticColorChoosing;
		if (!automaticColorChoosing) {
			int index = colorManager.getColorIndex();
			colorManager.reset();
			colorManager.setColorIndex(index);
		}
	}

	/**
	 * Method forces support object to reset it's settings and put it into the
	 * initial state
	 * 
	 */
	public void resetColorManager() {
		colorManager.reset();
	}

	/**
	 * @param unlock
	 *            whether the cursor is unlocked when the mouse enters the
	 *            chart
	 */
	public void setUnlockCursorOnEnter(boolean unlock) {
		// The same flag also switches the cursor to vertical-only in triggerEvent and
		// setCursorPosition.
		if (useCursorLock == unlock) {
			return;
		}

		useCursorLock = unlock;

		firePropertyChange("unlockCursorOnEnter", !unlock, unlock);
	}

	/**
	 * @return the useCursorLock
	 */
	public boolean isUnlockCursorOnEnter() {
		return useCursorLock;
	}

	/**
	 * @param depth
	 *            the persistenceDepth to set
	 */
	public void setPersistenceDepth(int depth) {
		// Persistence is attached only when a graph is created, so a change rebuilds every plot.
		if (persistenceDepth == depth) {
			return;
		}

		int oldValue = persistenceDepth;

		persistenceDepth = depth;
		firePropertyChange("persistenceDepth", oldValue, persistenceDepth);
		removeAllPlots();
		redrawAllPlots();
	}

	/**
	 * @return the persistenceDepth
	 */
	public int getPersistenceDepth() {
		return persistenceDepth;
	}

	/**
	 * @param defaultMode
	 *            the defaultLineMode to set
	 * @param redraw
	 *            whether all plots are redrawn
	 */
	public void setDefaultLineMode(boolean defaultMode, boolean redraw) {
		// Switching it off applies the chart-wide mode to Acop; plots are only rebuilt when redraw
		// is true.
		if (defaultLineMode == defaultMode) {
			return;
		}

		defaultLineMode = defaultMode;

		firePropertyChange("defaultLineMode", !defaultLineMode,
				defaultLineMode);

		if (!defaultMode) {
			getAcop().setDisplayMode(displayMode.ordinal());
		}

		if (redraw) {
			removeAllPlots();
			redrawAllPlots();
		}
	}

	/**
	 * @return the defaultLineMode
	 */
	public boolean isDefaultLineMode() {
		return defaultLineMode;
	}

	@Override
	protected void setZoomed(boolean zoomed) {
		// Leaving zoom rebuilds all plots, because zoomed drawing left trimmed graphs.
		boolean prev = isZoomed;
		super.setZoomed(zoomed);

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
	 * The cursor counts as locked afterwards, so entering the chart can unlock it.
	 */
	public void setCursorPosition(int xPosition) {
		if (useCursorLock) {
			getAcop().setCursorMarkerMode(
					AcopCursorMarkerModeEnum.Vertical.ordinal());
		}
		getAcop().setCursorXPosition(xPosition);
		cursorLocked = true;
	}

	@SuppressWarnings("unchecked")
	public void removeAllChannels() {
		// The erasure of T is ScatterChannel, so the cast of the snapshot array succeeds at
		// runtime.
		T[] channels = (T[]) getChannels();
		for (T c : channels) {
			removeChannel(c);
		}
	}

	/**
	 * Tolerance traces are created in drawData, so a change rebuilds every plot.
	 */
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
		// A null configuration is ignored. Superclass settings are applied first, then display
		// mode, chubby lines and text.
		if (config == null) {
			return;
		}
		super.configure(config);
		setLineDisplayMode(config.getDisplayMode());
		setChubbyLines(config.isChubbyLines());
		setPrintText(config.isText());

	}

	@Override
	public ChartConfiguration toConfig() {
		// Text and chubby-line settings are added here on top of the superclass configuration.
		ChartConfiguration config = super.toConfig();
		config.setText(isPrintText());
		config.setChubbyLines(isChubbyLines());
		return config;
	}

	/**
	 * Redraws both marker lines; each does nothing when its mark is NaN.
	 */
	protected void redrawAddOns() {
		// draw markers
		drawGeneralMarker();
		drawReferenceMarker();
	}

	/**
	 * Fires only when Acop's current setting differs from the requested one.
	 */
	public void setYBestScale(boolean yBestScale) {
		if (getAcop().isYBestScale() == yBestScale) {
			return;
		}

		getAcop().setYBestScale(yBestScale);

		firePropertyChange("yBestScale", !yBestScale, yBestScale);

	}

}
