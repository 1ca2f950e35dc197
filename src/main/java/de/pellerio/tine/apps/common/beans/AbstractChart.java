/*
 * A Swing panel that wraps one Acop chart component and gives it bean properties, zoom tracking
 * and listener dispatch. getAcop creates the Acop lazily, styles it and attaches two listeners.
 * AcopChangeListener turns Acop range and caption changes into this panel's property events.
 * AcopEventRedirector turns Acop mouse, move and zoom events into ChartMouseEvents for the
 * registered ChartMouseListeners, and it keeps the cursor position, the zoom flag, the zoomed x
 * bounds and the count of zoom steps. Subclasses supply the drawing (redraw), the auto-scale
 * permission (canAutoScale), the channel under the mouse and extra popup actions.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.CosyTransferHandler;
import com.cosylab.gui.components.util.PopupManageable;
import com.cosylab.gui.components.util.PopupManager;
import com.cosylab.util.DateSpan;
import com.cosylab.util.ListenerList;
import com.cosylab.util.PrintfFormat;

import de.pellerio.acop.chart.Acop;
import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopCursorMarkerModeEnum;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopFFTEnum;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.chart.AcopListener;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.util.AppTransferHandler;
import de.pellerio.tine.apps.common.util.ChartConfiguration;
import de.pellerio.tine.apps.common.util.DnDEvent;
import de.pellerio.tine.apps.common.util.DnDListener;
import de.pellerio.tine.apps.common.util.DnDReceiver;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

public abstract class AbstractChart extends JPanel implements PopupManageable, DnDReceiver {

	private static final long serialVersionUID = 1L;

	private static final String TITLE = "title";
	public static final String AXIS_TRACE_VISIBLE = "axisTraceVisible";
	public static final String X_AUTOSCALE = "xAutoScale";
	public static final String Y_AUTOSCALE = "yAutoScale";
	public static final String Y_LOG_SCALE = "yLogScale";
        
        /**
         * Property names fired when a range bound changes, whether a setter, auto-scaling or the
         * Acop itself changed it.
         */
        public static final String X_RANGE_MAX="xRangeMax";
        public static final String X_RANGE_MIN="xRangeMin";        
        public static final String Y_RANGE_MAX="yRangeMax";
        public static final String Y_RANGE_MIN="yRangeMin";           
        
	/**
	 * Plain form for values from 0.01 to 1000; format picks between this and the exponent form.
	 */
	protected static final DecimalFormat numberFormat = new DecimalFormat("##0.##");
	protected static final PrintfFormat exponentFormat = new PrintfFormat("%3.2E2");
	private Acop acop;
	
	private ArrayList<ChartMouseListener> chartMouseListeners;
	private ListenerList dndListeners = new ListenerList(DnDListener.class);
	private PopupManager popupManager;
	
	protected boolean axisTraceVisible;
	protected boolean xAutoScale;
	protected boolean yAutoScale;
        protected boolean isZoomed;
	protected boolean bestScale = false;
	protected boolean showGrid = false;
	protected boolean showTooltip = true;
	protected boolean showVerticalLabels = true;
	protected AcopGraphStyleEnum axisStyle;
	protected String xLabel;
	protected String yLabel;
	private ChartVisualizationDialog dialog;
	protected boolean debug = false;
	protected boolean extraDigits = false;
	private AcopFFTEnum fftType = AcopFFTEnum.NoFFT;
	/**
	 * Turns Acop's mouse events into chart mouse events; subclasses may take it off and put it back
	 * to order it among their own Acop listeners.
	 */
	protected final AcopListener eventRedirector = new AcopEventRedirector();
	/**
	 * Where the mouse last moved over the chart: the pixel column and the data values; -1 and NaN
	 * before the first move.
	 */
	private int cursorPosition = -1;
	/**
	 * The x windows of the zoom steps taken, the last one shown.
	 */
	private final ArrayList<double[]> zoomSteps = new ArrayList<double[]>();
	private double cursorXValue = -1;
	private double cursorYValue = Double.NaN;

	/**
	 * Forwards only the caption and the four range bounds of the Acop as this chart's TITLE and
	 * range properties, passing old and new values on unchanged; any other Acop property is
	 * dropped.
	 */
	private class AcopChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String property = evt.getPropertyName();
			
			if (property.equals("caption")) {
				AbstractChart.this.firePropertyChange(TITLE, evt.getOldValue(), evt.getNewValue());
			} else if (property.equals("yMin")) {
				AbstractChart.this.firePropertyChange(Y_RANGE_MIN, evt.getOldValue(), evt.getNewValue());
			} else if (property.equals("yMax")) {
				AbstractChart.this.firePropertyChange(Y_RANGE_MAX, evt.getOldValue(), evt.getNewValue());
			} else if(property.equals("xMin")) {
                            AbstractChart.this.firePropertyChange(X_RANGE_MIN, evt.getOldValue(), evt.getNewValue());
                        } else if (property.equals("xMax")) {
                            AbstractChart.this.firePropertyChange(X_RANGE_MAX, evt.getOldValue(), evt.getNewValue());
                        }                            
		}
	}

	
	/**
	 * Each handler builds a ChartMouseEvent from the Acop event and a Swing MouseEvent, then hands
	 * it to every listener in a copy of the list. The channel comes from getChannelFromAcop, which
	 * is null unless a subclass overrides it.
	 */
	private class AcopEventRedirector extends AcopAdapter {
		@Override
		public void acopMouseClick(AcopEvent click) {
			Channel channel = getChannelFromAcop();
			// The Swing click (with its button) where there is one, as for a double click.
			MouseEvent trigger = java.awt.EventQueue.getCurrentEvent() instanceof MouseEvent ? (MouseEvent) java.awt.EventQueue.getCurrentEvent()
					: new MouseEvent((Component)click.getSource(),MouseEvent.MOUSE_CLICKED,System.currentTimeMillis(),MouseEvent.BUTTON1_MASK,(int)click.getMousePoint().getX(),(int)click.getMousePoint().getY(),1,false,0);
			// A single click is reported as chartMouseClicked with the Acop's x position and
			// histogram index.
			ChartMouseEvent cme = new ChartMouseEvent(getAcop(), trigger, channel, click.getMousePositionX(), click.getHistoIndex());
			for (ChartMouseListener listener : getChartMouseListeners()) {
				listener.chartMouseClicked(cme);
			}
		}

		/** The second click of a double click, with the Swing event (click count 2) as its trigger. */
		@Override
		public void acopMouseDoubleClick(AcopEvent click) {
			// Without a Swing MouseEvent in progress the double click is dropped, since no trigger
			// is made up for it here.
			if (java.awt.EventQueue.getCurrentEvent() instanceof MouseEvent) {
				ChartMouseEvent cme = new ChartMouseEvent(getAcop(), (MouseEvent) java.awt.EventQueue.getCurrentEvent(), getChannelFromAcop(), click.getMousePositionX(), click.getHistoIndex());
				for (ChartMouseListener listener : getChartMouseListeners()) {
					listener.chartMouseClicked(cme);
				}
			}
		}

		/** A mouse button pressed on the chart, with the Swing event (its button) as the trigger. */
		@Override
		public void acopMousePressed(AcopEvent press) {
			// As with the double click, a press is only forwarded while a Swing MouseEvent is
			// being dispatched.
			if (java.awt.EventQueue.getCurrentEvent() instanceof MouseEvent) {
				ChartMouseEvent cme = new ChartMouseEvent(getAcop(), (MouseEvent) java.awt.EventQueue.getCurrentEvent(), getChannelFromAcop(), press.getMousePositionX(), press.getHistoIndex());
				for (ChartMouseListener listener : getChartMouseListeners()) {
					listener.chartMousePressed(cme);
				}
			}
		}
		
		@Override
		public void acopMouseMove(AcopEvent move) {
			// The cursor is stored before listeners run, so a listener that calls
			// getCursorPosition or getCursorXValue sees this move.
			cursorPosition = (int) move.getMousePoint().getX();
			cursorXValue = move.getMousePositionX();
			cursorYValue = move.getMousePositionY();
			// A null tooltip clears any text left from an earlier move when tooltips are off.
			if(showTooltip) {
				getAcop().setToolTipText(extractTooltipText(move));
			} else {
				getAcop().setToolTipText(null);
			}
			Channel channel = getChannelFromAcop();
			// A synthetic MOUSE_MOVED at the Acop point, with no modifiers and a click count of 0,
			// stands in as the trigger.
			MouseEvent trigger = new MouseEvent((Component)move.getSource(),MouseEvent.MOUSE_MOVED,System.currentTimeMillis(),0,(int)move.getMousePoint().getX(),(int)move.getMousePoint().getY(),0,false,0);
			ChartMouseEvent cme = new ChartMouseEvent(getAcop(), trigger, channel, move.getMousePositionX(), move.getHistoIndex());
			for (ChartMouseListener listener : getChartMouseListeners()) {
				listener.chartMouseMoved(cme);
			}
		}
		
		@Override
		public void acopMouseZoom(AcopEvent zoom) {
			Channel channel = getChannelFromAcop();
			// The release trigger carries no position; listeners get the position from the
			// ChartMouseEvent values.
			MouseEvent trigger = new MouseEvent((Component)zoom.getSource(),MouseEvent.MOUSE_RELEASED,System.currentTimeMillis(),0,0,0,0,false,0);
			// The zoomed x bounds are passed through Utilities.toUTC and wrapped as Dates, so the
			// span treats x values as times.
			DateSpan span = new DateSpan(new Date(Utilities.toUTC(zoom.getZoomXMin())),new Date(Utilities.toUTC(zoom.getZoomXMax())));
                        // The zoomed bounds and flag are stored before dispatch, so listeners that
                        // read getZoomedMax, getZoomedMin or isZoomed see the new zoom.
                        zoomedMax = zoom.getZoomXMax();
                        setZoomedMin(zoom.getZoomXMin());
			setZoomed(getAcop().isZoomed());
			// The zoom steps are counted: a zoom back to the window of the step before is a step
			// out, any other zoom a step in. The event carries the step reached.
			double[] window = { zoom.getZoomXMin(), zoom.getZoomXMax() };
			// Example: zooming to {0,100} gives 1 step and then {20,50} gives 2. A zoom back to
			// {0,100} matches the entry before last, so the last entry is removed and 1 step is
			// left. Once the Acop reports not zoomed, the list is emptied and 0 is sent. Windows
			// are compared with Arrays.equals, so only an exact match of both doubles counts as a
			// step out.
			int steps = zoomSteps.size();
			if (!isZoomed) {
				zoomSteps.clear();
			} else if (steps >= 2 && java.util.Arrays.equals(zoomSteps.get(steps - 2), window)) {
				zoomSteps.remove(steps - 1);
			} else {
				zoomSteps.add(window);
			}
			// The y bounds are the Acop's present range and the two NaN fill value slots that a
			// zoom event does not have.
			ChartMouseEvent cme = new ChartMouseEvent(getAcop(), trigger, channel, zoom.getMousePositionX(), zoom.getMousePositionY(),
					zoom.getHistoIndex(), span, getYRangeMax(), getYRangeMin(), Double.NaN, Double.NaN, zoom.getZoomXMin(),
					zoom.getZoomXMax(), zoomSteps.size());
			// Listeners get a copied array, so one may add or remove listeners while the zoom is
			// dispatched.
			ChartMouseListener[] listeners = getChartMouseListeners();
			for (ChartMouseListener listener : listeners) {
				listener.chartZoomed(cme);
			}
		}
	}
	
	public AbstractChart() {
		// setTitle runs getAcop, which creates and styles the Acop, before the listener list
		// exists.
		setTitle("");
		chartMouseListeners = new ArrayList<ChartMouseListener>();
		setLayout(new GridBagLayout());
		// The Acop fills the whole panel and grows with it in both directions.
		add(getAcop(), new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		new AppTransferHandler(this);
	}

	/**
	 * Converts double to formated string. If number is in exponential range (smaller then 10^-2 or greater then 10^3) formats number with exponent.
	 * @param number
	 * @return formated number
	 */
	protected String format(double number) {
		// The exponent form is used for every value below 0.01, which includes zero and all
		// negatives, and for values above 1000. For example, 0.005, -5 and 1500 take the exponent
		// form, while 0.01, 12.5 and 1000 take the plain form ("12.5", "1000").
		return ((number < 0.01) || (number > 1000)) ? exponentFormat.sprintf(number) : numberFormat.format(number);
	}
		
	@Override
	public void setTransferHandler(TransferHandler newHandler) {
		super.setTransferHandler(newHandler);
		// The handler is registered for the Acop too, because the Acop covers the panel and drops
		// land on it.
		CosyTransferHandler.registerTransferHandler(this, newHandler,new JComponent[]{getAcop()});
	}
	
	/**
	 * Creates channel object from data currently
	 * displayed by ACOP. Returns null by default.
	 * Subclasses may implement specific behavior.
	 * @return ACOP channel
	 */
	protected Channel getChannelFromAcop() {
		return null;
	}
		
	/**
	 * Default tooltip "(x, y)" with both mouse values passed through format.
	 */
	protected String extractTooltipText(AcopEvent evt) {
		return "(" + format(evt.getMousePositionX()) + ", " + format(evt.getMousePositionY()) + ")";
	}
	
	protected abstract boolean canAutoScale();

	/**
	 * Draws all graphs of the chart again, after a setting that changes how they look.
	 */
	protected abstract void redraw();
	
	/**
	 * Does nothing while zoomed or when the subclass refuses auto-scaling. The four flags choose
	 * which bounds (x max, x min, y max, y min) the Acop may rescale. The ranges are read before
	 * and after the call so that only bounds that really moved are fired as property changes.
	 */
	protected void autoScale(boolean xmx, boolean xm, boolean ymx, boolean ym) {
		if(!isZoomed && canAutoScale()){ 
                    double dCurrMin = getXRangeMin();
                    double dCurMax = getXRangeMax();
                    double dCurVMin = getYRangeMin();
                    double dCurVMax = getYRangeMax();
                    if (debug) {
                            System.out.println(">>> ChartDebug >>> Autoscale: xmx="+xmx+",xmn="+xm+",ymx="+ymx+",ymn="+ym);
                    }
                    getAcop().autoScale(xmx, xm, ymx, ym);
                    if(dCurrMin != getXRangeMin()){firePropertyChange(X_RANGE_MIN, dCurrMin, getXRangeMin());}
                    if(dCurMax != getXRangeMax()){firePropertyChange(X_RANGE_MAX, dCurMax, getXRangeMax());}
                    if(dCurVMin != getYRangeMin()){firePropertyChange(Y_RANGE_MIN, dCurVMin, getYRangeMin());}
                    if(dCurVMax != getYRangeMax()){firePropertyChange(Y_RANGE_MAX,dCurVMax, getYRangeMax());}
                }
	}

	public void addChartMouseListener(ChartMouseListener listener) {
		// Adding, removing and copying the list all lock the same list, so a dispatch never
		// iterates over it while it changes.
		synchronized(chartMouseListeners) {
			chartMouseListeners.add(listener);
		}
	}
	
	public void autoScaleOnce() {
		autoScale(true, true, true, true);
	}

	public void autoScaleXOnce() {
		autoScale(true, true, false, false);
	}

	public void autoScaleYOnce() {
		autoScale(false, false, true, true);
	}

	public String getTitle() {
		return getAcop().getCaption();
	}
	
	public double getYRangeMax() {
		return getAcop().getYMax();
	}
	
	public double getYRangeMin() {
		return getAcop().getYMin();
	}

	public boolean isAxisTraceVisible() {
		return axisTraceVisible;
	}

	public boolean isXAutoScale() {
		return xAutoScale;
	}
	
	public boolean isYAutoScale() {
		return yAutoScale;
	}

	public void removeChartMouseListener(ChartMouseListener listener) {
		synchronized(chartMouseListeners) {
			chartMouseListeners.remove(listener);
		}
	}
	
        /**
         * The flag is cleared first, and SetZoom is given the chart's present x and y ranges with
         * all four flags set. The zoomed x bounds go back to 0 and the zoom step count starts
         * again from none.
         */
        public void resetZoom() {
                if (debug) {
                        System.out.println(">>> ChartDebug >>> SetZoom: all values; xmax="+getXRangeMax()+",xmin="+getXRangeMin()+",ymax="+getYRangeMax()+",ymin="+getYRangeMin());
                } 
                isZoomed=false;
                getAcop().SetZoom(true, true, true, true, getXRangeMax(), getXRangeMin(), getYRangeMax(), getYRangeMin());
                zoomedMax = 0;
                setZoomedMin(0);
                zoomSteps.clear();
        }
         
	public void setAxisTraceVisible(boolean visible) {
		// Returns early on no change, so no event fires; the same holds for the other boolean
		// setters below.
		if(visible == axisTraceVisible) {
			return;
		}
		
		axisTraceVisible = visible;
		if (debug) {
			System.out.println(">>> ChartDebug >>> setCursorMarkerMode: "+(visible ? "CrossHair" : "NoMarker"));
		}
		if(visible) {
			// The crosshair is drawn two pixels wide, and the marker mode is passed to the Acop as
			// the enum's ordinal.
			getAcop().setCursorMarkerWidth(2);
			getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.CrossHair.ordinal());
		} else {
			getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.NoMarker.ordinal());
		}
		// The old value is the negation of the new one, which holds because equal values returned
		// early.
		firePropertyChange(AXIS_TRACE_VISIBLE, !axisTraceVisible, axisTraceVisible);
	}

	public void setTitle(String title) {
		// Both values are read back from the Acop, so the event carries the caption the Acop
		// actually holds.
		String oldTitle = getTitle();
		if (debug) {
			System.out.println(">>> ChartDebug >>> setCaption: "+title);
		}
		getAcop().setCaption(title);
		firePropertyChange(TITLE, oldTitle, getTitle());
	}

	public void setXAutoScale(boolean auto) {
            if(auto == xAutoScale) {
                    return;
            }
            xAutoScale = auto;
            // Switching on auto-scales every axis that is now in auto mode. For example, with y
            // auto off, turning x on calls autoScale(true, true, false, false). Switching off
            // leaves the current range as it is.
            if (auto) {
                autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
            }
            firePropertyChange(X_AUTOSCALE, !xAutoScale, xAutoScale);                            
	}
	
        public void setYAutoScale(boolean auto) {
            if(auto == yAutoScale) {
                    return;
            }
            yAutoScale = auto;
            // Same as setXAutoScale: turning y on also rescales x if x is in auto mode.
            if (auto) {
                autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
            }
            firePropertyChange(Y_AUTOSCALE, !yAutoScale, yAutoScale);                            
	}

	public void setAxisStyle(AcopGraphStyleEnum scale) {
		if(axisStyle == scale) {
			return;
		}
		AcopGraphStyleEnum oldValue = axisStyle;
		this.axisStyle = scale;
		if (debug) {
			System.out.println(">>> ChartDebug >>> setGraphStyle: "+this.axisStyle);
		}
		// The style reaches the Acop as its ordinal, so the enum order carries the graph style
		// code.
		getAcop().setGraphStyle(axisStyle.ordinal());
		firePropertyChange("axisStyle", oldValue, this.axisStyle);
	}
	
	public AcopGraphStyleEnum getAxisStyle() {
		return axisStyle;
	}
	
	/**
	 * Max is written again after min, so max is the last value written. While zoomed all three
	 * calls return at once and the range stays.
	 */
	public void setYRange(double min, double max) {
                setYRangeMax(max);
                setYRangeMin(min);  
                setYRangeMax(max);
	}
	
	public void setYRangeMax(double max) {           
            // Range setters are ignored while zoomed, so the zoomed view is not overwritten; the
            // event then carries the value read back from the Acop.
            if (isZoomed) return;
            double oldValue = getYRangeMax();
            if (debug) {
                    System.out.println(">>> ChartDebug >>> setYMax: "+max);
            }
            getAcop().setYMax(max);
            firePropertyChange(Y_RANGE_MAX, oldValue, getYRangeMax());
            
	}
	
	public void setYRangeMin(double min) {
            if (isZoomed) return;
            double oldValue = getYRangeMin();
            if (debug) {
                    System.out.println(">>> ChartDebug >>> setYMin: "+min);
            }
            getAcop().setYMin(min);
            firePropertyChange(Y_RANGE_MIN, oldValue, getYRangeMin());
	}
	
	/**
	 * Creates the Acop on first call, which happens from the constructor through setTitle, and
	 * returns the same instance afterwards.
	 */
	public Acop getAcop() {
		if(acop == null) {
			acop = new de.pellerio.tine.apps.archview.AppsAcop(){
				private static final long serialVersionUID = 1L;

				@Override
				public PopupManager getPopupManager() {
					// The popup menu is built once per Acop: "Chart Preferences..." first, then
					// whatever the subclass adds in fillPopupManager.
					if (popupManager == null) {
						popupManager = new PopupManager(this,true);
						popupManager.addAction(new AbstractAction("Chart Preferences...") {
							private static final long serialVersionUID = 1L;
							@Override
							public void actionPerformed(ActionEvent e) {
								// The dialog is created on first use and brought to the front each
								// time the action runs.
								getVisualizationDialog().setVisible(true);
								getVisualizationDialog().toFront();
							};
						});
						fillPopupManager(popupManager);
					}
					return popupManager;
				}
			};
			// The Acop starts with the field values for best scale and grid, so later setters that
			// compare against these fields stay in step with it.
			acop.setXBestScale(bestScale);
			acop.setYBestScale(bestScale);
			acop.setXGrid(showGrid);
			acop.setYGrid(showGrid);
			// Both listeners are attached once, here, and they are the only path by which Acop
			// changes and mouse events reach this chart's listeners.
			acop.addPropertyChangeListener(new AcopChangeListener());
			acop.addAcopListener(eventRedirector);
			acop.setFrameBottomOffset(5);
			acop.setFrameLeftOffset(23);
			acop.setBackground(new Color(255,255,192));
			acop.setGridColor(Color.gray.brighter());
			acop.setFrameForeColor(Color.black);
			acop.setYTickLabelColor(Color.black);
			acop.setXTickLabelColor(Color.black);
			acop.setCursorMarkerColor(Color.red);
		}
		return acop;
	}

	/**
	 * Created lazily with this chart, then reused; the scale-dialog property below reads and
	 * writes it.
	 */
	public ChartVisualizationDialog getVisualizationDialog() {
		if(dialog == null) {
			dialog = new ChartVisualizationDialog(this);
		}
		return dialog;
	}
	
	@Override
	public PopupManager getPopupManager() {
		// Delegates to the Acop's popup manager, so the panel and the Acop offer the same menu.
		if (popupManager == null) {
			popupManager = getAcop().getPopupManager();
		}
		return popupManager;
	}
	
	/**
	 * Returns a copy taken under the list's lock; the null branch gives an empty array.
	 */
	private ChartMouseListener[] getChartMouseListeners() {
		synchronized(chartMouseListeners) {
			if(chartMouseListeners == null) {
				return new ChartMouseListener[0];
			} else {
				return chartMouseListeners.toArray(new ChartMouseListener[chartMouseListeners.size()]);
			}
		}
	}

	public double getXRangeMax() {
		return getAcop().getXMax();
	}	

	public void setXRangeMax(double max) {
           if (isZoomed) return;
           double oldValue = getXRangeMax();
            
            if (debug) {
                    System.out.println(">>> ChartDebug >>> setXMax: "+max);
            }
            getAcop().setXMax(max);
            firePropertyChange(X_RANGE_MAX, oldValue, getXRangeMax());
 	}	
        
	public double getXRangeMin() {
		return getAcop().getXMin();
	}
        
	public void setXRangeMin(double min) {
            if (isZoomed) return;
           double oldValue = getXRangeMin();
            if (debug) {
                    System.out.println(">>> ChartDebug >>> setXMin: "+min);
            }
            getAcop().setXMin(min);
            firePropertyChange(X_RANGE_MIN, oldValue, getXRangeMin());
	}
	
	/**
	 * Max is set before and after min, as in setYRange. Each call does nothing while zoomed.
	 */
	public void setXRange(double min, double max) {
		setXRangeMax(max);
		setXRangeMin(min);
		setXRangeMax(max);
	}

	public void setBestScale(boolean bestScale) {
		if(this.bestScale == bestScale) {
			return;
		}
		this.bestScale = bestScale;
		if (debug) {
			System.out.println(">>> ChartDebug >>> setBestScale (both axes): "+this.bestScale);
		}
		getAcop().setXBestScale(bestScale);
		getAcop().setYBestScale(bestScale);
		firePropertyChange("bestScale", !bestScale, bestScale);
	}	
	
	public boolean isBestScale() {
		return bestScale;
	}
	
	public void setShowGrid(boolean show) {
		if(showGrid == show) {
			return;
		}
		showGrid = show;
		if (debug) {
			System.out.println(">>> ChartDebug >>> setGrid (both axes): "+showGrid);
		}
		getAcop().setXGrid(showGrid);
		getAcop().setYGrid(showGrid);
		firePropertyChange("showGrid", !showGrid, showGrid);
	}
	
	public boolean isShowGrid() {
		return showGrid;
	}
	
	
	public boolean isShowTooltip() {
		return showTooltip;
	}
	
	public void setShowTooltip(boolean showTooltip) {
		if(this.showTooltip == showTooltip) {
			return;
		}
		this.showTooltip = showTooltip;
		firePropertyChange("showTooltip", !showTooltip, showTooltip);
	}

	public boolean isShowVerticalLabels() {
		return showVerticalLabels;
	}
	
	public void setShowVerticalLabels(boolean showVerticalLabels) {
		if(this.showVerticalLabels == showVerticalLabels) {
			return;
		}
		this.showVerticalLabels = showVerticalLabels;
		if (debug) {
			System.out.println(">>> ChartDebug >>> setYTickText: "+showVerticalLabels);
		}
		getAcop().setYTickText(showVerticalLabels);
		firePropertyChange("showVerticalLabels", !showVerticalLabels, showVerticalLabels);
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public boolean isDebug() {
		return debug;
	}

	@Override
	public void importParameters(AcopGraphParameters parameters) {
		// Dropped graph parameters are not applied here; they are only passed on to the DnD
		// listeners.
		fireDnDEvent(new DnDEvent(this,parameters));
	}

	@Override
	public void addDnDListener(DnDListener l) {
		synchronized (dndListeners) {
			dndListeners.add(l);
		}
	}

	@Override
	public void removeDnDListener(DnDListener l) {
		synchronized (dndListeners) {
			dndListeners.remove(l);
		}
	}
	
	protected void fireDnDEvent(DnDEvent e) {
		// Listeners are copied under the lock and called outside it, so a drop handler can add or
		// remove DnD listeners without blocking.
		DnDListener[] l = null;
		synchronized (dndListeners) {
			l = (DnDListener[])dndListeners.toArray();
		}
		for (DnDListener dndListener : l) {
			dndListener.drop(e);
		}
	}

	public boolean isZoomed() {
		return isZoomed;
	}

	/**
	 * @return the pixel column of the cursor, -1 before the mouse moved over the chart
	 */
	public int getCursorPosition() {
		return cursorPosition;
	}

	/**
	 * @return the x value at the cursor, -1 before the mouse moved over the chart
	 */
	public double getCursorXValue() {
		return cursorXValue;
	}

	/**
	 * @return the y value at the cursor, NaN before the mouse moved over the chart
	 */
	public double getCursorYValue() {
		return cursorYValue;
	}

	/**
	 * Kept in step with Acop's zoom; subclasses redraw when the zoom ends.
	 */
	protected void setZoomed(boolean zoomed) {
		// Each zoom event sets this from the Acop, and resetZoom clears the field directly.
		isZoomed = zoomed;
	}

	/**
	 * Adds the chart's own actions to the popup menu, after "Chart Preferences...". The base chart
	 * has no more.
	 */
	protected void fillPopupManager(PopupManager manager) {
	}

	/**
	 * Whether values are shown with more digits (tooltips, value tables).
	 */
	public boolean isExtraDigits() {
		return extraDigits;
	}

	public void setExtraDigits(boolean extraDigits) {
		if (this.extraDigits == extraDigits) {
			return;
		}
		this.extraDigits = extraDigits;
		firePropertyChange("extraDigits", !extraDigits, extraDigits);
	}

	/**
	 * The spectrum the chart shows instead of the samples; NoFFT shows the samples.
	 */
	public AcopFFTEnum getFFTType() {
		return fftType;
	}

	public void setFFTType(AcopFFTEnum type) {
		if (fftType == type) {
			return;
		}
		AcopFFTEnum oldValue = fftType;
		fftType = type;
		// Subclasses redraw before the event fires, so listeners see the new spectrum already
		// drawn.
		redraw();
		firePropertyChange("fftType", oldValue, fftType);
	}

	/**
	 * Applies the colours, grid, scaling and digits of the configuration to this chart.
	 */
	public void configure(ChartConfiguration config) {
		// A null colour leaves the Acop's current colour. Digits, grid and best scale are always
		// applied, but their setters only fire events when the value changes.
		if (config.getBackgroundColor() != null) {
			getAcop().setBackground(config.getBackgroundColor());
		}
		if (config.getCursorMarkerColor() != null) {
			getAcop().setCursorMarkerColor(config.getCursorMarkerColor());
		}
		if (config.getGridColor() != null) {
			getAcop().setGridColor(config.getGridColor());
		}
		if (config.getFrameColor() != null) {
			getAcop().setFrameForeColor(config.getFrameColor());
		}
		if (config.getXTickLabelColor() != null) {
			getAcop().setXTickLabelColor(config.getXTickLabelColor());
		}
		if (config.getYTickLabelColor() != null) {
			getAcop().setYTickLabelColor(config.getYTickLabelColor());
		}
		setExtraDigits(config.isExtraDigits());
		setShowGrid(config.isShowGrid());
		setBestScale(config.isBestScale());
	}

	/**
	 * @return the colours, grid, scaling and digits of this chart; subclasses add text, line
	 *         width and display mode
	 */
	public ChartConfiguration toConfig() {
		Acop a = getAcop();
		// The two false values and the null fill the text, line width and display mode slots that
		// subclasses set.
		return new ChartConfiguration(a.getBackground(), a.getCursorMarkerColor(), a.getGridColor(), a.getFrameForeColor(),
				a.getXTickLabelColor(), a.getYTickLabelColor(), isExtraDigits(), false, false, isShowGrid(), isBestScale(), null);
	}

	public void setXAxisLabel(String xAxisLabel) {
		// When the current label is null the new label is always applied, even if it is null as
		// well.
		if((xLabel != null) && (xLabel.equals(xAxisLabel))) {
			return;
		}
		String oldValue = xLabel;
		xLabel = xAxisLabel;
		getAcop().setXAxisLabel(xLabel);
		firePropertyChange("xAxisLabel", oldValue, xLabel);
	}

	public String getXAxisLabel() {
		return xLabel;
	}
	
	public void setYAxisLabel(String yAxisLabel) {
		if((yLabel != null) && (yLabel.equals(yAxisLabel))) {
			return;
		}
		String oldValue = yLabel;
		yLabel = yAxisLabel;
		getAcop().setYAxisLabel(yLabel);
		firePropertyChange("yAxisLabel", oldValue, yLabel);
	}
	
	public String getYAxisLabel() {
		return yLabel;
	}
	
	public AcopGraphStyleEnum[] getSupportedAxisStyles() {
		return AcopGraphStyleEnum.values();
	}
	
	public void setScaleDialogEnabled(boolean enabled) {
		// Reading the flag creates the dialog if it does not exist yet.
		if(getVisualizationDialog().isScaleEnabled() == enabled) {
			return;
		}
		getVisualizationDialog().setScaleEnabled(enabled);
		firePropertyChange("scaleDialogEnabled", !enabled, enabled);
	}
	
	public boolean isScaleDialogEnabled() {
		return getVisualizationDialog().isScaleEnabled();
	}

        /**
         * Set from each zoom event's x bounds and reset to 0 by resetZoom; the minimum goes
         * through setZoomedMin so subclasses can follow it.
         */
        private double zoomedMax;
        private double zoomedMin;
        public double getZoomedMax() {
                return zoomedMax;
        }

        public double getZoomedMin() {
                return zoomedMin;
        }        

        /**
         * The y ranges the chart shows now (the zoomed ones while zoomed), primary and secondary axis.
         */
        public double getZoomedMinY() {
                // The same values as getYRangeMin and getYRangeMax, read straight from the Acop.
                return getAcop().getYMin();
        }

        public double getZoomedMaxY() {
                return getAcop().getYMax();
        }

        /**
         * Secondary y axis bounds as the Acop holds them now.
         */
        public double getZoomedSecondaryYMin() {
                return getAcop().getSecondaryYMin();
        }

        public double getZoomedSecondaryYMax() {
                return getAcop().getSecondaryYMax();
        }

        /**
         * Subclasses that show time follow the start of the zoomed view here; 0 means not zoomed.
         */
        protected void setZoomedMin(double min) {
                zoomedMin = min;
        }
}
