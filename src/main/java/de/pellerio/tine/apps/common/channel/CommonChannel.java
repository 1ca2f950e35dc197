/*
 * Base for chart channels. It holds a channel's display settings (limits, default limits, units,
 * colour, lin/log style, scaling, visibility) and announces changes through the inherited
 * firePropertyChange, which goes silent once the channel is destroyed. Live data comes from one of
 * two sources: a Swing timer producing random values when the engine is simulated, or a transport
 * data source that has this channel registered as consumer. setLive(true) clears old data before
 * starting either source. Subclasses supply clearData and updateVisibleData, and the setters call
 * updateVisibleData after limits, style, scaling, auto-scale or visibility change.
 */
package de.pellerio.tine.apps.common.channel;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.AcopTransportDataSource;
import de.pellerio.acop.transport.adapters.AdapterFactoryService;
import de.pellerio.tine.apps.common.DefaultApplicationService;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

public abstract class CommonChannel extends DoubleConsumerAdapter implements
    Channel {
  private boolean autoScale = false;
  private boolean live = false;
  private boolean scaled = false;
  private boolean logCritical = false;
  private Color color = Color.BLACK;
  private LinLogStyle style = LinLogStyle.LIN;
  private String[] devicesArray;

  protected String description;

  /**
   * Accumulates every map passed to setCharacteristics and is handed to createDataSource when live
   * acquisition starts.
   */
  private Map<String, Object> characteristics = new HashMap<String, Object>();

  /**
   * NaN marks a limit as unset; setMax, setMin and setCharacteristics only fill defaults and
   * limits that are still NaN.
   */
  private double min = Double.NaN;
  private double max = Double.NaN;
  private double defaultMax = Double.NaN;
  private double defaultMin = Double.NaN;
  protected double originalDefaultMax = Double.NaN; // used to update axis'
  protected double originalDefaultMin = Double.NaN; // min/max on style/scaled changes

  private String units = "";
  /**
   * Starts as Normal and is owned by this channel; setStatus keeps that ownership rule.
   */
  private ChannelStatus status = new ChannelStatus(ChannelStatus.Status.Normal, null, this);

  protected ConnectionParameters connectionParameters;
  protected HistoryParameters historyParameters;

  protected DefaultApplicationService<?> engine;

  protected CommonChannel() {

  }

  /**
   * An empty device name becomes "#0", and a missing history device is written into the caller's
   * HistoryParameters object. Limits are set with notify false, so the abstract updateVisibleData
   * is not run from the constructor. Example: with max 100, setMax stores 100 and, because
   * defaultMax is NaN, sets defaultMax and originalDefaultMax to 100, which makes the following
   * setDefaultMax(100) a no-op.
   */
  protected CommonChannel(final DefaultApplicationService<?> engine,
      final ConnectionParameters cp, final HistoryParameters hp,
      final String units, final double max, final double min,
      final String description) {
    this.engine = engine;
    if (cp.getDeviceName() == null || cp.getDeviceName().length() == 0) {
      this.connectionParameters = cp.deriveWithDeviceName("#0");
    } else {
      this.connectionParameters = cp;
    }
    if (hp.getHistoryDevice() == null) {
      hp.setHistoryDevice("#0");
    }
    this.historyParameters = hp;
    setMax(max, false);
    setDefaultMax(max);
    setMin(min, false);
    setDefaultMin(min);
    setUnits(units);
    setDescription(description);

  }

  public String getDescription() {
    return description;
  }

  public double getDefaultMax() {
    return defaultMax;
  }

  /**
   * The == check never matches NaN, so setting NaN over NaN still fires an event. The original
   * value is captured only while it is still NaN, which means the first real default becomes the
   * base for later log rescaling.
   */
  protected void setDefaultMax(final double defaultMax) {
    if (this.defaultMax == defaultMax) {
      return;
    }
    if (Double.isNaN(this.originalDefaultMax)) {
      this.originalDefaultMax = defaultMax;
    }
    final double oldValue = this.defaultMax;
    this.defaultMax = defaultMax;
    firePropertyChange("defaultMax", oldValue, this.defaultMax);
  }

  public double getDefaultMin() {
    return defaultMin;
  }
  
  public double getOriginalDefaultMax() {
    return originalDefaultMax;
  }
  
  public double getOriginalDefaultMin() {
    return originalDefaultMin;
  }

  protected void setDefaultMin(final double defaultMin) {
    if (this.defaultMin == defaultMin) {
      return;
    }
    if (Double.isNaN(this.originalDefaultMin)) {
      this.originalDefaultMin = defaultMin;
    }
    final double oldValue = this.defaultMin;
    this.defaultMin = defaultMin;
    firePropertyChange("defaultMin", oldValue, this.defaultMin);
  }
  

  protected boolean destroyed = false;

  /**
   * Signals channel that it is no longer needed. Channel should free all
   * origin-related resources and not react on any inputs (return empty data).
   */
  @Override
  public void destroy() {
    // setLive(false) runs before destroyed is set, so stopping acquisition and its "live" event
    // still reach listeners; the Destroyed status set afterwards is not broadcast, because
    // firePropertyChange returns once destroyed is true.
    setLive(false);
    destroyed = true;
    setStatus(new ChannelStatus(ChannelStatus.Status.Destroyed, null, this));
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  @Override
  protected void firePropertyChange(final String toc, final Object oldValue,
      final Object newValue) {
    // A destroyed channel no longer notifies listeners.
    if (destroyed) {
      return;
    }

    // Fire external property-change listeners
    super.firePropertyChange(toc, oldValue, newValue);
  }

  public boolean isLogCritical() {
    return logCritical;
  }

  protected void setLogCritical(boolean logCritical) {
    if (this.logCritical == logCritical) {
      return;
    }
    // A scaled channel is forced to critical, a LOG-style one to non-critical; LOG wins when both
    // apply. The coerced value is compared again before anything changes.
    if (scaled) {
      logCritical = true;
    }
    if (getStyle() == LinLogStyle.LOG) {
      logCritical = false;
    }
    // Example: with style LOG and logCritical already false, a request for true is coerced to
    // false and returns here without firing.
    if (this.logCritical == logCritical) {
      return;
    }
    this.logCritical = logCritical;
    // Passing !logCritical as the old value is valid because the earlier check guarantees the
    // value really flipped.
    firePropertyChange("logCritical", !logCritical, logCritical);
  }

  public boolean isScaledData() {
    return scaled;
  }

  public String getFullName() {
    return historyParameters.getHistoryContext() + "/"
        + historyParameters.getHistoryServer() + "/"
        + historyParameters.getHistoryDevice() + "/"
        + historyParameters.getHistoryProperty();
  }

  public ChannelStatus getStatus() {
    return status;
  }

  /**
   * There is no equality check, so every call replaces the status and fires. A status owned by
   * another object is copied with the same state and message but owned by this channel.
   */
  public void setStatus(ChannelStatus status) {
    final ChannelStatus oldValue = this.status;
    this.status = status;
    // Ensure valid owner
    if (this.status.getOwner() != this) {
      this.status = new ChannelStatus(status.getStatus(), status.getMessage(),
          this);
    }
    firePropertyChange("status", oldValue, this.status);
  }

  public void setColor(final Color c) {
    // When the current colour is null, any new colour is accepted and fired.
    if (color != null && color.equals(c)) {
      return;
    }
    final Color oldValue = color;
    color = c;
    firePropertyChange("color", oldValue, color);
  }

  public Color getColor() {
    return color;
  }

  // ///////////////////////////
  // Controller
  // ///////////////////////////

  /**
   * Helper function - functionality common to all live-data channels. Mainly
   * used when channel is switched from history mode to online mode. Adapter is
   * created and/or re-activated during this call.
   */
  protected synchronized void startLive() {
    if (isDestroyed()) {
      return;
    }
    if (engine.isSimulated()) {
      // The timer is created once and reused after stopLive; a Swing Timer delivers its ticks on
      // the event dispatch thread.
      if (timer == null) {
        timer = new Timer(2000, new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Without devices, one value in [20, 30) is sent; with three devices, three values in
            // [20, 80) are sent, all stamped with the current time.
            double[] data = { Math.random() * 10.0 + 20 };
            if (devicesArray != null && devicesArray.length > 0) {
              data = new double[devicesArray.length];
              for (int i = 0; i < data.length; i++) {
                data[i] = Math.random() * 60.0 + 20;
              }
            }
            try {
              updateValue(System.currentTimeMillis(),
                  System.currentTimeMillis(), System.currentTimeMillis(), data);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        });
      }
      timer.start();
    } else {
      // A data source is created only if none exists. When the connection fails, the exception
      // goes to the engine and dataSource stays null, so the next startLive tries again.
      if (dataSource == null) {
        try {
          engine.log(">>>> Start Live data aquisition: "
                  + getConnectionParameters(), 2);
          dataSource = AdapterFactoryService 
              .getInstance().getAdapterFactory().createDataSource(
                  getConnectionParameters(), getCharacteristics());
          dataSource.addConsumer(this);
        } catch (ConnectionFailed e) {
          engine.reportException(e);
        } catch (PropertyVetoException e) {
          engine.reportException(e);
        }
      }
    }
  }

  /**
   * Helper function - stops live-data acquisition.
   */
  protected synchronized void stopLive() {
    // In simulated mode the timer is only stopped, not discarded, so startLive can restart it.
    if (engine.isSimulated()) {
      if (timer != null) {
        timer.stop();
      }
    } else {
      if (dataSource != null) {
        engine.log(">>>> Stop Live data aquisition: " + getConnectionParameters(), 2);
        // The consumer is removed before the source is released. dataSource is cleared even if the
        // release throws, so the next startLive builds a new source.
        dataSource.removeConsumer(this);
        try {
          AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(dataSource);
        } catch (RuntimeException e) {
          System.err.println("Remove of link '" + connectionParameters.getRemoteName() + "' from TLinkFactory failed.");
          e.printStackTrace(System.out);
        }
        dataSource = null;
      }
    }
  }

  public String[] getDevicesArray() {
    return devicesArray;
  }

  public void setDevicesArray(final String[] devices) {
    final String[] oldValue = devicesArray;
    devicesArray = devices;
    firePropertyChange("devicesArray", oldValue, devicesArray);
  }
  private Timer timer;
  protected AcopTransportDataSource dataSource;

  
  public void setLive(final boolean live) {
    // A destroyed channel can still be switched off, which destroy relies on, but it can never be
    // switched on again.
    if ((isDestroyed() && live) || this.live == live) {
      return;
    }

    this.live = live;
    if (live) {
      // Old data is cleared before acquisition starts, so the first new value does not mix with
      // stale points.
      clearData();
      startLive();
    } else {
      stopLive();
    }
    firePropertyChange("live", !live, live);
  }
  
  abstract protected void clearData();

  public boolean isLive() {
    return live;
  }

  public double getMax() {
    return max;
  }

  /**
   * A change fires "max" and fills defaultMax if it is still unset. Only the public setter passes
   * notify true, which redraws the data; the constructor, setCharacteristics and setAutoScale pass
   * false and control redrawing themselves.
   */
  protected void setMax(final double max, boolean notify) {
    if (this.max == max) {
      return;
    }

    final double oldValue = this.max;
    this.max = max;
    firePropertyChange("max", oldValue, max);
    if (Double.isNaN(defaultMax)) {
      setDefaultMax(max);
    }
    // Only true when called through the public setter.
    if (notify) {
      updateVisibleData(false);
    }
  }

  public void setMax(final double max) {
    setMax(max, true);
  }

  public double getMin() {
    return min;
  }

  @Override
  public String getName() {
    return getFullName();
  }

  protected void setMin(final double min, boolean notify) {
    if (this.min == min) {
      return;
    }

    final double oldValue = this.min;
    this.min = min;
    firePropertyChange("min", oldValue, min);
    if (Double.isNaN(defaultMin)) {
      setDefaultMin(min);
    }
    // Only true when called through the public setter.
    if (notify) {
      updateVisibleData(false);
    }
  }

  public void setMin(final double min) {
    setMin(min, true);
  }

  public String getYUnits() {
    return units;
  }

  public void setUnits(final String units) {
    // With null current units, any value is accepted and fired.
    if (this.units != null && this.units.equals(units)) {
      return;
    }

    final String oldValue = this.units;
    this.units = units;
    firePropertyChange("units", oldValue, this.units);
  }

  protected void setDescription(final String description) {
    if (this.description != null && this.description.equals(description)) {
      return;
    }

    final String oldValue = this.description;
    this.description = description;
    firePropertyChange("description", oldValue, this.description);
  }

  /**
   * Only the default limits are recomputed; max and min themselves keep their values.
   */
  public void setScaledData(final boolean scaled) {
    if (isDestroyed() || this.scaled == scaled) {
      return;
    }
    this.scaled = scaled;
    updateDefaultMinMax();
    updateVisibleData(false);
    firePropertyChange("scaled", !scaled, scaled);
  }

  public void setStyle(final LinLogStyle style) {
    if (isDestroyed() || this.style == style) {
      return;
    }
    final LinLogStyle oldValue = this.style;
    this.style = style;
    updateDefaultMinMax();
    updateVisibleData(false);
    firePropertyChange("style", oldValue, this.style);
  }

  protected void updateDefaultMinMax() {
    // Scaled data is always treated as LIN, so turning scaling on restores the original defaults.
    // Example: unscaled LOG with originals 1000 and 1 gives defaults 3 and 0, REAL_LOG unscaled
    // keeps 1000 and 1, and any other style leaves the defaults unchanged. A non-positive original
    // turns into -Infinity or NaN under log10.
    LinLogStyle style = (scaled) ? LinLogStyle.LIN : this.style;

    if (style == LinLogStyle.LIN
        || (style == LinLogStyle.REAL_LOG && !isScaledData())) {
      setDefaultMax(originalDefaultMax);
      setDefaultMin(originalDefaultMin);
    } else if (style == LinLogStyle.LOG
        || (getStyle() == LinLogStyle.REAL_LOG && isScaledData())) {
      setDefaultMax(Math.log10(originalDefaultMax));
      setDefaultMin(Math.log10(originalDefaultMin));
    }
  }

  public LinLogStyle getStyle() {
    return style;
  }

  public void setAutoScale(final boolean autoScale) {
    if (isDestroyed() || this.autoScale == autoScale) {
      return;
    }
    this.autoScale = autoScale;
    firePropertyChange("autoScale", !autoScale, autoScale);
    // Turning auto-scale off resets max and min to the defaults without redrawing each of them,
    // and then redraws once.
    if (autoScale == false) {
      setMax(getDefaultMax(), false);
      setMin(getDefaultMin(), false);
      updateVisibleData(false);
    }
  }

  public boolean isAutoScale() {
    return autoScale;
  }
  

  /**
   * The "maximum" and "minimum" entries are cast to Float, and 100 and 0 are used when they are
   * absent. Only limits still NaN are filled, so limits given to the constructor win. Example:
   * with max NaN and maximum 50, setMax sets max and defaultMax to 50, so the defaultMax check
   * below is skipped. Units and description are taken only when they are still empty.
   */
  @Override
  public void setCharacteristics(final Map<String, Object> aCharacteristics) {
    if (isDestroyed()) {
      return;
    }
    Float max, min;
    characteristics.putAll(aCharacteristics);

    max = (Float) aCharacteristics.get("maximum");
    min = (Float) aCharacteristics.get("minimum");

    if (max == null)
      max = new Float(100.0f);
    if (min == null)
      min = new Float(0.0f);

    if (Double.isNaN(getMax())) {
      setMax(max.floatValue(), false);
    }
    if (Double.isNaN(getDefaultMax())) {
      setDefaultMax(max.floatValue());
    }

    if (Double.isNaN(getMin())) {
      setMin(min.floatValue(), false);
    }
    if (Double.isNaN(getDefaultMin())) {
      setDefaultMin(min.floatValue());
    }
    // TODO: move this stuff to upper channel level
    if (getYUnits() == null || "".equals(getYUnits())) {
      String units = (String) aCharacteristics.get("units");
      if (units != null)
        setUnits(units);
    }
    if (getDescription() == null || "".equals(getDescription())) {
      String desc = (String) aCharacteristics.get("description");
      if (desc != null)
        setDescription(desc);
    }
    updateVisibleData(false);
  }

  public Map<String, Object> getCharacteristics() {
    return characteristics;
  }

  protected abstract void updateVisibleData(boolean isTimeAxisChanged);

  public AcopDisplayMode getPreferredDisplayMode() {
    return AcopDisplayMode.PolyLineDots; // Default mode
  }

  /**
   * Always throws, so channels cannot be cloned even though Channel extends Cloneable.
   */
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  public ConnectionParameters getConnectionParameters() {
    return this.connectionParameters;
  }

  public HistoryParameters getHistoryParameters() {
    return this.historyParameters;
  }

  /**
   * Built from the same two parameter objects that equals compares, so equal channels hash alike.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime
        * result
        + ((this.connectionParameters == null) ? 0
            : this.connectionParameters.hashCode());
    result = prime
        * result
        + ((this.historyParameters == null) ? 0 : this.historyParameters
            .hashCode());
    return result;
  }

  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof Channel)) {
      return false;
    }
    // Requires the exact same runtime class, so subclasses with equal parameters are still
    // different channels.
    if (obj.getClass() != this.getClass()) {
      return false;
    }
    final Channel c = (Channel) obj;
    return c.getConnectionParameters().equals(this.connectionParameters)
        && c.getHistoryParameters().equals(this.historyParameters);
  }
  
  private boolean visible = true;

  public void setVisible(boolean visible) {
    if(this.visible == visible){
      return;
    }
    this.visible = visible;
    updateVisibleData(false);
    firePropertyChange("visible", !visible, visible);
  }
  public boolean isVisible() {
    return this.visible;
  }
  
  /**
   * Requires devicesArray to have been set; while it is null, reading its length throws
   * NullPointerException.
   */
  public int getDevicesSize(){
    return devicesArray.length;    
  }

  /**
   * Base channels report false; a subclass must override this to act as a bit channel.
   */
  public boolean isBitChannel() {
    return false;
  }

}
