package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.CosyTransferHandler;
import com.cosylab.gui.components.util.PopupManageable;
import com.cosylab.gui.components.util.PopupManager;
import com.cosylab.util.DateSpan;
import com.cosylab.util.ListenerList;

import de.pellerio.acop.chart.Acop;
import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopCursorMarkerModeEnum;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.AppTransferHandler;
import de.pellerio.tine.apps.common.Channel;
import de.pellerio.tine.apps.common.util.DnDEvent;
import de.pellerio.tine.apps.common.util.DnDListener;
import de.pellerio.tine.apps.common.util.DnDReceiver;
import de.pellerio.tine.apps.common.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

/**
 * Base class for multi Acop components as AcopGraph or AcopHistoGraph for
 * example. Capable of displaying single/multi graphs or histographs. Supports
 * internally the PopupManager.
 * @see com.cosylab.gui.components.util.PopupManager
 */
public abstract class AbstractChartBean extends JPanel implements PopupManageable, DnDReceiver {

	/** The property name for the chart title. */
	private static final String TITLE = "title";
	
	/** The property name for the axis trace. */
	public static final String AXIS_TRACE_VISIBLE = "axisTraceVisible";

	/** The property name for the autoscale of the x axis. */
	public static final String X_AUTOSCALE = "xAutoScale";

	/** The property name for the autoscale of the y axis. */
	public static final String Y_AUTOSCALE = "yAutoScale";

	/** The property name for the logarithmic y scale. */
	public static final String Y_LOG_SCALE = "yLogScale";

	/** The property name for the max x scale value. */
	public static final String X_RANGE_MAX = "xRangeMax";

	/** The property name for the min x scale value. */
	public static final String X_RANGE_MIN = "xRangeMin";

	/** The property name for the max y scale value. */
	public static final String Y_RANGE_MAX = "yRangeMax";

	/** The property name for the min y scale value. */
	public static final String Y_RANGE_MIN = "yRangeMin";

	/**
	 * Redirects Acop events to chart mouse listeners.
	 */
	private class AcopEventRedirector extends AcopAdapter
	{
			/**
			 * The MouseEvent is built here and always reports a single BUTTON1 click at the Acop
			 * point. The ChartMouseEvent source is the Acop, as for move and zoom events.
			 */
			public void acopMouseClick(AcopEvent event)
			{
				Channel channel = getChannelFromAcop();
				MouseEvent mouseEvent =
						new MouseEvent(
								(Component)event.getSource(),
								MouseEvent.MOUSE_CLICKED,
								System.currentTimeMillis(),
								InputEvent.BUTTON1_MASK,
								(int)event.getMousePoint().getX(),
								(int)event.getMousePoint().getY(),
								1,
								false,
								MouseEvent.NOBUTTON);
				ChartMouseEvent chartMouseEvent =
						new ChartMouseEvent(
								getAcop(),
								mouseEvent,
								channel,
								Utilities.toUTC(event.getMousePositionX()),
								event.getHistoIndex());

				ChartMouseListener[] listeners = getChartMouseListeners();
				for(ChartMouseListener listener : listeners) {
					listener.chartMouseClicked(chartMouseEvent);
				}
			}

			public void acopMouseMove(AcopEvent event)
			{
				// When tooltips are off, the Acop tooltip is set to null so that no earlier text
				// stays on screen. The extracted text may itself be null.
				if (showTooltip) {
					getAcop().setToolTipText(extractTooltipText(event));
				} else {
					getAcop().setToolTipText(null);
				}

				Channel element = getChannelFromAcop();
				MouseEvent mouseEvent =
						new MouseEvent(
								(Component)event.getSource(),
								MouseEvent.MOUSE_MOVED,
								System.currentTimeMillis(),
								0,
								(int)event.getMousePoint().getX(),
								(int)event.getMousePoint().getY(),
								0,
								false,
								MouseEvent.NOBUTTON);
				ChartMouseEvent chartMouseEvent =
						new ChartMouseEvent(
								getAcop(),
								mouseEvent,
								element,
								Utilities.toUTC(event.getMousePositionX()),
								event.getHistoIndex());

				ChartMouseListener[] listeners = getChartMouseListeners();
				for(ChartMouseListener listener : listeners) {
					listener.chartMouseMoved(chartMouseEvent);
				}
			}

			public void acopMouseZoom(AcopEvent event)
			{
			 Channel channel = getChannelFromAcop();
			 MouseEvent mouseEvent=
			   new MouseEvent(
			    (Component)event.getSource(),
			    MouseEvent.MOUSE_RELEASED,
			    System.currentTimeMillis(),
			    0,
			    0,
			    0,
			    0,
			    false,
			    MouseEvent.NOBUTTON);
				// The zoom span comes from the zoom x bounds, not from the mouse position.
				DateSpan dateSpan=new DateSpan(
				  new Date(Utilities.toUTC(event.getZoomXMin())),
				  new Date(Utilities.toUTC(event.getZoomXMax())));

				ChartMouseEvent chartMouseEvent=
				  new ChartMouseEvent(
				    getAcop(),
				    mouseEvent,
				    channel,
				    Utilities.toUTC(event.getMousePositionX()),
				    event.getHistoIndex(),
				    dateSpan);

				ChartMouseListener[] listeners= getChartMouseListeners();
				for(ChartMouseListener listener : listeners) {
					listener.chartZoomed( chartMouseEvent);
				}
				// The flag is updated only after the listeners have run, so a listener calling a
				// range setter still sees the earlier zoom state.
				if(getAcop().isZoomed()) {
					isZoomed= true;
				}
				else {
					isZoomed= false;
				}
			}
	}

	/**
	 * Forwards caption and axis range changes of the Acop component as
	 * property changes of this chart.
	 */
	private class AcopChangeListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			String property = evt.getPropertyName();
			// Only caption and the four axis bounds are forwarded, under this bean's property
			// names. Every other Acop property is ignored.
			if (property.equals("caption")) {
				firePropertyChange(TITLE, evt.getOldValue(), evt.getNewValue());
			} else if (property.equals("yMin")) {
				firePropertyChange(Y_RANGE_MIN, evt.getOldValue(), evt.getNewValue());
			} else if (property.equals("yMax")) {
				firePropertyChange(Y_RANGE_MAX, evt.getOldValue(), evt.getNewValue());
			} else if (property.equals("xMin")) {
				firePropertyChange(X_RANGE_MIN, evt.getOldValue(), evt.getNewValue());
			} else if (property.equals("xMax")) {
				firePropertyChange(X_RANGE_MAX, evt.getOldValue(), evt.getNewValue());
			}
		}
	}

	/**
	 * Created lazily by getAcop(), so it exists before the constructor body runs any further than
	 * setTitle("").
	 */
	private Acop acop;
	private ArrayList<ChartMouseListener> chartMouseListeners;

	/** The listeners to the drag and drop events on this panel. */
	private ListenerList dndListeners= new ListenerList(DnDListener.class);
	private PopupManager popupManager;
	private boolean axisTraceVisible, xAutoScale, yAutoScale, yLogScale, isZoomed;
	private boolean bestScale= false, showGrid= false, showTooltip= true, showVerticalLabels= true;
	protected boolean debug= false;

	/**
	 * Default constructor.
	 */
	public AbstractChartBean()
	{
		// This is the first call to getAcop(), so the Acop is created and its listeners are
		// attached here, before chartMouseListeners is assigned.
		setTitle("");
		chartMouseListeners = new ArrayList<ChartMouseListener>();
		setLayout(new GridBagLayout());
		add(
				getAcop(),
				new GridBagConstraints(
						0,
						0,
						1,
						1,
						1,
						1,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0),
						0,
						0));
		
		// The instance is not kept in a field here.
		new AppTransferHandler(this);
	}
	
	@Override
	public void setTransferHandler(TransferHandler newHandler) {
		super.setTransferHandler(newHandler);
		
		// Also registers the handler on the Acop child, which fills this whole panel.
		CosyTransferHandler.registerTransferHandler(this,newHandler,new JComponent[]{getAcop()});
	}

	/**
	 * Returns that the axes can be auto scaled or not.
	 * 
	 * @return <code>true</code> if the axes of the graph component can be auto
	 * scaled
	 */
	protected abstract boolean canAutoScale();

	/**
	 * Generates and returns the Data Tooltip from given event if applicable.
	 * 
	 * @param event the mouse over event on he graph panel
	 * @return the data tooltip, or <code>null</code> if nothing can be shown
	 */
	protected abstract String extractTooltipText(AcopEvent event);

	/**
	 * Returns channel for the current point of this chart if applicable.
	 * 
	 * @return the optional element for the current point of this chart, else
	 * <code>null</code>
	 */
	protected Channel getChannelFromAcop()
	{
		// By default there is no channel, so listeners receive null unless a subclass overrides
		// this.
		return null;
	}

	/**
	 * Convenience method to set or reset auto scaling of elements.
	 * 
	 * @param xmx maximum value on x-axis should be stretched
	 * @param xmn minimum value on x-axis should be stretched
	 * @param ymx maximum value on y-axis should be stretched
	 * @param ymn minimum value on y-axis should be stretched
	 */
	protected void autoScale(boolean xmx, boolean xmn, boolean ymx, boolean ymn)
	{
		// Does nothing while the user zoom is active, or if the subclass reports that it cannot
		// auto scale.
		if (isZoomed || !canAutoScale()) {
			return;
		}
		// Takes a snapshot of all four bounds first, so that only bounds the Acop actually moved
		// fire a change. For example, if xMin goes from 0 to -5 and the rest stay put, only
		// X_RANGE_MIN fires, with 0 and -5.
		double xMin = getXRangeMin();
		double xMax = getXRangeMax();
		double yMin = getYRangeMin();
		double yMax = getYRangeMax();
		if (debug) {
			System.out.println(">>> ChartDebug >>> Autoscale: xmx=" + xmx + ",xmn=" + xmn + ",ymx=" + ymx + ",ymn=" + ymn);
		}
		getAcop().autoScale( xmx, xmn, ymx, ymn);
		if (xMin != getXRangeMin()) {
			firePropertyChange(X_RANGE_MIN, xMin, getXRangeMin());
		}
		if (xMax != getXRangeMax()) {
			firePropertyChange(X_RANGE_MAX, xMax, getXRangeMax());
		}
		if (yMin != getYRangeMin()) {
			firePropertyChange(Y_RANGE_MIN, yMin, getYRangeMin());
		}
		if (yMax != getYRangeMax()) {
			firePropertyChange(Y_RANGE_MAX, yMax, getYRangeMax());
		}
	}

	/**
	 * Adds the chart mouse listener.
	 * 
	 * @param listener the listener on the chart
	 */
	public void addChartMouseListener(ChartMouseListener listener)
	{
		synchronized (chartMouseListeners) {
			chartMouseListeners.add(listener);
		}
	}

	/**
	 * Convenience method to trigger auto scaling once for both axes.
	 */
	public void autoScaleOnce()
	{
		autoScale(true, true, true, true);
	}

	/**
	 * Convenience method to trigger auto scaling once for x-axis.
	 */
	public void autoScaleXOnce()
	{
		autoScale(true, true, false, false);
	}

	/**
	 * Convenience method to trigger auto scaling once for y-axis.
	 */
	public void autoScaleYOnce()
	{
		autoScale(false, false, true, true);
	}

	/**
	 * Returns the title of the chart.
	 * 
	 * @return the title of the chart
	 */
	public String getTitle()
	{
		return getAcop().getCaption();
	}

	/**
	 * Returns the maximum value of the y axis.
	 * 
	 * @return the maximum value of the y axis
	 */
	public double getYRangeMax()
	{
		return getAcop().getYMax();
	}

	/**
	 * Returns the minimum value of the y axis.
	 * 
	 * @return the minimum value of the y axis
	 */
	public double getYRangeMin()
	{
		return getAcop().getYMin();
	}

	/**
	 * Returns that an axis trace is visible on graph or not.
	 * 
	 * @return <code>true</code> if an axis trace is visible on graph, else
	 * <code>false</code>
	 */
	public boolean isAxisTraceVisible()
	{
		return axisTraceVisible;
	}

	/**
	 * Returns that the X axes can be auto scaled or not.
	 * 
	 * @return <code>true</code> if the axes of the graph component can be auto
	 * scaled
	 */
	public boolean isXAutoScale()
	{
		return xAutoScale;
	}

	/**
	 * Returns that the Y axes can be auto scaled or not.
	 * 
	 * @return <code>true</code> if the axes of the graph component can be auto
	 * scaled
	 */
	public boolean isYAutoScale()
	{
		return yAutoScale;
	}

	/**
	 * Returns that a logarithmic axis is visible on graph or not.
	 * 
	 * @return <code>true</code> if a logarithmic axis is visible on graph, else
	 * <code>false</code>
	 */
	public boolean isYLogScale()
	{
		return yLogScale;
	}

	/**
	 * Remove the chart mouse listener.
	 * 
	 * @param listener the listener on the chart
	 */
	public void removeChartMouseListener(ChartMouseListener listener)
	{
		synchronized (chartMouseListeners) {
			chartMouseListeners.remove(listener);
		}
	}

	/**
	 * Convenience method to reset zoom of both axes.
	 */
	public void resetZoom()
    {
        if (debug) {
            System.out.println(">>> ChartDebug >>> SetZoom: all values;"
                            + " xmax=" + getXRangeMax()
                            + ",xmin=" + getXRangeMin()
                            + ",ymax=" + getYRangeMax()
                            + ",ymin=" + getYRangeMin());
        }
        // Re-applies the current bounds to all four zoom limits. isZoomed is not cleared here; it
        // is updated only by zoom events.
        getAcop().SetZoom(true, true, true, true,
                        getXRangeMax(), getXRangeMin(),
                        getYRangeMax(), getYRangeMin());
    }

	/**
	 * Set the visibility of an axis trace on graph.
	 * 
	 * @param visible set an axis trace visible on graph or not
	 */
	public void setAxisTraceVisible(boolean visible)
	{
		if (visible == axisTraceVisible) {
			return;
		}
		axisTraceVisible = visible;
		if (debug) {
			System.out.println(">>> ChartDebug >>> setCursorMarkerMode: " + (visible ? "CrossHair" : "NoMarker"));
		}
		if(visible ) {
			getAcop().setCursorMarkerMode( AcopCursorMarkerModeEnum.CrossHair.ordinal());
		}
		else {
			getAcop().setCursorMarkerMode( AcopCursorMarkerModeEnum.NoMarker.ordinal());
		}
		// The guard above ensures the value changed, so the old value is always the negation of
		// the new one.
		firePropertyChange(AXIS_TRACE_VISIBLE, !axisTraceVisible, axisTraceVisible);
	}

	/**
	 * Set the title of the chart.
	 * 
	 * @param title the title of the chart
	 */
	public void setTitle(String title)
	{
		String oldTitle = getTitle();
		if (debug) {
			System.out.println(">>> ChartDebug >>> setCaption: "+title );
		}
		getAcop().setCaption( title);
		// Reads the title back from the Acop, so the event carries whatever caption the Acop
		// actually holds.
		firePropertyChange(TITLE, oldTitle, getTitle());
	}

	/**
	 * Switch on/off autoscaling of x axis.
	 * 
	 * @param auto <code>true</code> if x axis should be auto scaled automatically
	 */
	public void setXAutoScale(boolean auto)
	{
		if (auto == xAutoScale) {
			return;
		}
		// The field is set before calling autoScale, so this axis is included. The other axis is
		// scaled only if its own auto scale is already on.
		xAutoScale = auto;
		if (auto) {
			// Initial autoscaled axes, respect ongoing autoscaling of
			// other axes
			autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
		}
		firePropertyChange(X_AUTOSCALE, !xAutoScale, xAutoScale);
	}

	/**
	 * Switch on/off autoscaling of y axis.
	 * 
	 * @param auto <code>true</code> if y axis should be auto scaled automatically
	 */
	public void setYAutoScale(boolean auto)
	{
		if (auto == yAutoScale) {
			return;
		}
		// As in setXAutoScale, the field must be set before autoScale so that the y axis takes
		// part.
		yAutoScale = auto;
		if (auto) {
			// Initial autoscaled axes, respect ongoing autoscaling of
			// other axes
			autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
		}
		firePropertyChange(Y_AUTOSCALE, !yAutoScale, yAutoScale);
	}

	/**
	 * Set the y axis to logarithmic or linear.
	 * 
	 * @param log <code>true</code> set the y axis to logarithmic scale
	 */
	public void setYLogScale(boolean log)
	{
		if (log == yLogScale) {
			return;
		}
		yLogScale = log;
		// Keeps the current x-axis kind and swaps only the y part. For example, TimeLin with
		// log=true becomes TimeLog. Any style that is not Lin* or Time* is treated as a log x
		// axis.
		int style= getAcop().getGraphStyle();
		AcopGraphStyleEnum mode;
		if(style == AcopGraphStyleEnum.LinLin.ordinal() || style == AcopGraphStyleEnum.LinLog.ordinal()) {
			if(log) {
				mode= AcopGraphStyleEnum.LinLog;
			} else {
				mode= AcopGraphStyleEnum.LinLin;
			}
		} else if(style == AcopGraphStyleEnum.TimeLin.ordinal() || style == AcopGraphStyleEnum.TimeLog.ordinal()) {
			if(log) {
				mode= AcopGraphStyleEnum.TimeLog;
			} else {
				mode= AcopGraphStyleEnum.TimeLin;
			}
		} else {
			if(log) {
				mode= AcopGraphStyleEnum.LogLog;
			} else {
				mode= AcopGraphStyleEnum.LogLin;
			}
		}

		if (debug) {
			System.out.println(">>> ChartDebug >>> setGraphStyle: " + mode);
		}
		getAcop().setGraphStyle( mode.ordinal());
		firePropertyChange(Y_LOG_SCALE, !yLogScale, yLogScale);
	}

	/**
	 * Set range of the y axis.
	 * 
	 * @param min the minimum of the y axis
	 * @param max the maximum of the y axis
	 */
	public void setYRange(double min, double max)
	{
		// Max is set before min. Each call fires its own Y_RANGE event, and both are ignored while
		// zoomed.
		setYRangeMax(max);
		setYRangeMin(min);
	}

	/**
	 * Set maximum value of the y axis.
	 * 
	 * @param max the maximum of the y axis
	 */
	public void setYRangeMax(double max)
	{
		// Explicit range changes are dropped while zoomed, so they do not override the user's
		// zoom.
		if (isZoomed) {
			return;
		}
		double oldValue = getYRangeMax();
		if (debug) {
			System.out.println(">>> ChartDebug >>> setYMax: "+max );
		}
		getAcop().setYMax(max);
		// The new value is read back from the Acop, so the event reports the value the Acop
		// accepted.
		firePropertyChange(Y_RANGE_MAX, oldValue, getYRangeMax());
	}

	/**
	 * Set minimum value of y axis.
	 * 
	 * @param min the minimum of the y axis
	 */
	public void setYRangeMin(final double min)
	{
			if (isZoomed) {
				return;
			}
			double oldValue= getYRangeMin();
			if (debug) {
				System.out.println(">>> ChartDebug >>> setYMin: "+min );
			}
			getAcop().setYMin(min);
			firePropertyChange(Y_RANGE_MIN, oldValue, getYRangeMin());
	}

	/**
	 * Create and set up the visual acop component.
	 * 
	 * @return the visual acop component
	 */
	protected Acop getAcop() {
			if (acop == null) {
				acop = new Acop()
				{
						private static final long serialVersionUID = 1L;

						@Override
						public PopupManager getPopupManager()
						{
							// The bean and this Acop share one popupManager field, so both
							// getPopupManager() methods return the same instance, owned by the
							// Acop.
							if (AbstractChartBean.this.popupManager == null) {
								AbstractChartBean.this.popupManager = new PopupManager(this, true);
							}
							return AbstractChartBean.this.popupManager;
						}
				};
				// The Acop starts with the bean's current bestScale and showGrid values, so the
				// getters match it from the start.
				acop.setXBestScale( bestScale);
				acop.setYBestScale( bestScale);
				acop.setXGrid( showGrid);
				acop.setYGrid( showGrid);
				acop.addPropertyChangeListener(new AcopChangeListener());
				acop.addAcopListener(new AcopEventRedirector());
				acop.setCursorMarkerColor(Color.white);
				acop.setFrameBottomOffset(5);
				acop.setFrameLeftOffset(21);
			}
			return acop;
		}
	

	/**
	 * Retrieve the popup manager for this composite chart graph.
	 * 
	 * @return the popup manager for this composite chart graph
	 */
	public PopupManager getPopupManager()
	{
		if (popupManager == null) {
			// Delegates to the Acop override, which creates the manager with the Acop as its
			// component and stores it in this same field.
			popupManager= getAcop().getPopupManager();
		}
		return popupManager;
	}


	/**
	 * Retrieve the list of which currently are registered chart mouse listener.
	 * 
	 * @return the intelligent list of {@link ChartMouseListener} instances
	 */
	private ChartMouseListener[] getChartMouseListeners()
	{
			// Copies the list under the lock, so listeners can add or remove listeners during
			// dispatch without changing the array being iterated.
			synchronized (chartMouseListeners) {
				if(chartMouseListeners == null) {
					return new ChartMouseListener[0];
				}
				else {
					return chartMouseListeners.toArray(new ChartMouseListener[chartMouseListeners.size()]);
				}
			}
	}

	/**
	 * Returns the maximum value of the x axis.
	 * 
	 * @return the maximum value of the x axis
	 */
	public double getXRangeMax()
	{
		return getAcop().getXMax();
	}

	/**
	 * Set maximum value of the x axis.
	 * 
	 * @param max the maximum of the x axis
	 */
	public void setXRangeMax(double max)
	{
		if (isZoomed) {
			return;
		}
		double oldValue= getXRangeMax();
		if (debug) {
			System.out.println(">>> ChartDebug >>> setXMax: "+max );
		}
		getAcop().setXMax(max);
		firePropertyChange(X_RANGE_MAX, oldValue, getXRangeMax());
	}

	/**
	 * Returns the minimum value of the x axis.
	 * 
	 * @return the minimum value of the x axis
	 */
	public double getXRangeMin()
	{
		return getAcop().getXMin();
	}

	/**
	 * Set minimum value of the x axis.
	 * 
	 * @param min the minimum of the x axis
	 */
	public void setXRangeMin(double min)
	{
		if (isZoomed) {
			return;
		}
		double oldValue= getXRangeMin();
		if (debug) {
			System.out.println(">>> ChartDebug >>> setXMin: "+min );
		}
		getAcop().setXMin(min);
		firePropertyChange(X_RANGE_MIN, oldValue, getXRangeMin());
	}

	/**
	 * Set bestscale on this component, which can set positions of major and
	 * minor tickmarks automatically.
	 * 
	 * @param bestScale if <code>true</code> then a automatically tickmark
	 * positioning will be used
	 */
	public void setBestScale(boolean bestScale)
	{
		if (this.bestScale == bestScale) {
			return;
		}
		this.bestScale = bestScale;
		if (debug) {
			System.out.println(">>> ChartDebug >>> setBestScale (both axes): "+bestScale );
		}
		getAcop().setXBestScale(bestScale);
		getAcop().setYBestScale(bestScale);
		// The guard ensures a real change, so the old value is the negation of the new one. Both
		// axes always share this one flag.
		firePropertyChange("bestScale", !bestScale, bestScale);
	}

	/**
	 * Returns that this component can use a automatically tickmark positioning.
	 * 
	 * @return <code>true</code> if this component will use a automatically
	 * tickmark positioning
	 */
	public boolean isBestScale()
	{
		return bestScale;
	}

	/**
	 * Set mode on this graph, which can display grid lines on x and y axes.
	 * 
	 * @param show if <code>true</code> then grid lines on x and y axes will be
	 * shown
	 */
	public void setShowGrid(boolean show)
	{
		if (showGrid == show) {
			return;
		}
		showGrid = show;
		if (debug) {
			System.out.println(">>> ChartDebug >>> setGrid (both axes): "+show );
		}
		getAcop().setXGrid(show);
		getAcop().setYGrid(show);
		// Both axes always share this one grid flag.
		firePropertyChange("showGrid", !showGrid, showGrid);
	}
	/**
	 * Returns that this component can use grid lines on x and y axes.
	 * 
	 * @return <code>true</code> if this component will use grid lines on x and y
	 * axes
	 */
	public boolean isShowGrid()
	{
		return showGrid;
	}

	/**
	 * Returns if this chart displays a data tooltip in case of a mouse-over.
	 * 
	 * @return <code>true</code> if this chart will display a tooltip of data point
	 * at the mouse position
	 */
	public boolean isShowTooltip()
	{
		return showTooltip;
	}

	/**
	 * Set enable of data tooltip of this component depending on the mouse position
	 * above data points.
	 * 
	 * @param showTooltip <code>true</code> enables the display of data tooltip
	 */
	public void setShowTooltip(boolean showTooltip)
	{
		if (this.showTooltip == showTooltip) {
			return;
		}
		this.showTooltip = showTooltip;
		// Takes effect on the next mouse move, when the tooltip is set or cleared.
		firePropertyChange("showTooltip", !showTooltip, showTooltip);
	}

	/**
	 * Returns if this chart displays the labels of y-axis vertically or not.
	 * 
	 * @return <code>true</code> if this chart will display the labels of y-axis
	 * vertically
	 */
	public boolean isShowVerticalLabels()
	{
		return showVerticalLabels;
	}

	/**
	 * Set y axis labels of this component to vertical view.
	 * 
	 * @param showVerticalLabels <code>true</code> enables the display of y axis
	 * labels vertically
	 */
	public void setShowVerticalLabels(boolean showVerticalLabels)
	{
		if (this.showVerticalLabels == showVerticalLabels) {
			return;
		}
		this.showVerticalLabels = showVerticalLabels;
		if (debug) {
			System.out.println(">>> ChartDebug >>> setYTickText: " + showVerticalLabels );
		}
		// Stored locally, but not applied to a newly created Acop in getAcop().
		getAcop().setYTickText(showVerticalLabels);
		firePropertyChange("showVerticalLabels", !showVerticalLabels, showVerticalLabels);
	}
	
	public void setDebug(boolean debug)
	{
		this.debug= debug;
	}

	public boolean isDebug()
	{
		return debug;
	}
	
	public void importParameters(AcopGraphParameters parameters) {
		// Parameters are not applied here; they are only passed on to the DnD listeners as a drop
		// event.
		fireDnDEvent(new DnDEvent(this,parameters));
	}
	
	@Override
	public void addDnDListener(DnDListener listener) {
		synchronized(dndListeners) {
			dndListeners.add(listener);
		}
	}
	
	@Override
	public void removeDnDListener(DnDListener listener) {
		synchronized(dndListeners) {
			dndListeners.remove(listener);
		}
	}
	
	protected void fireDnDEvent(DnDEvent event) {
		DnDListener[] listeners= null;
		synchronized(dndListeners) {
			// Takes the snapshot under the lock and calls drop() outside it, so a listener may add
			// or remove DnD listeners from inside drop().
			listeners= (DnDListener[]) dndListeners.toArray();
		}
		for(DnDListener l : listeners) {
			l.drop(event);
		}
	}
	
}
