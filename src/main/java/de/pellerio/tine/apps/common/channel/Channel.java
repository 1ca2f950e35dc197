package de.pellerio.tine.apps.common.channel;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.Color;
import java.beans.PropertyChangeListener;

/**
 * Clone is declared, but CommonChannel always throws CloneNotSupportedException from it.
 */
public interface Channel extends Cloneable{

  
  // Basic channel info
  public String getDescription();
  public ConnectionParameters getConnectionParameters();
  public HistoryParameters getHistoryParameters();
  
  public String[] getDevicesArray();
  public void setDevicesArray(String[] names);  
  
  public double getMax();//TODO: do we REALLY need both default and other max&min?
  public void setMax(double max);
  public double getMin();
  public void setMin(double min);
  public String getYUnits();
  public void setUnits(String units);
  
  public void setAutoScale(boolean autoscale);
  public boolean isAutoScale();
  
  public void setScaledData(boolean scaled);
  public boolean isScaledData();
  
  public void setStyle(LinLogStyle style);
  public LinLogStyle getStyle();
  public boolean isLogCritical();
  
  public void setColor(Color color);
  public Color getColor();
  
  /**
   * In CommonChannel the defaults follow the current lin/log style, while the original defaults
   * keep the first non-NaN-replaced linear values they were set from.
   */
  public double getDefaultMax();
  public double getDefaultMin();
  public double getOriginalDefaultMax();
  public double getOriginalDefaultMin();
  
  // JavaBeans-compatible PropertyChangeListener management
  // setXXX() -> firePropertyChange("XXX", oldValue, newValue)
  public void addPropertyChangeListener(String topk,
      final PropertyChangeListener listener);
  public void removePropertyChangeListener(final String topk,
      final PropertyChangeListener listener);
  public void addPropertyChangeListener(final PropertyChangeListener listener);
  public void removePropertyChangeListener(final PropertyChangeListener listener);
  
  /**
   * Overridden as public so callers can invoke it through the interface.
   */
  public Object clone() throws CloneNotSupportedException;
  
  /**
   * In CommonChannel a destroyed channel can still be switched off but never back to live, and it
   * stops firing property changes.
   */
  public void destroy(); // Signals channel that it is no longer needed.
                            // Channel should free all origin-related resources
                            // and not react on any inputs (return empty data).
  public boolean isDestroyed();
  
  
  public String getFullName();
  
  
  /**
   * CommonChannel rewraps a status whose owner is another object so that the owner is always this
   * channel.
   */
  public void setStatus(final ChannelStatus status);
  public ChannelStatus getStatus();

  
  // Live data control   
  public void setLive(boolean live);
  public boolean isLive();

  AcopDisplayMode getPreferredDisplayMode();
  public boolean isVisible();

  /**
   * In CommonChannel this reads the devices array directly, so the array must be set before
   * calling.
   */
  public int getDevicesSize();

  public boolean isBitChannel();

  void setVisible(boolean b);
}
