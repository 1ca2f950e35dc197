/*
 * Draws availability channels as Gantt-style bars on a trend chart, either one row per channel or
 * all on a single row, a choice fixed at construction. Adding or removing a channel recomputes the
 * fixed Y range from the visible channels' offsets. Each channel's listener moves the shared Gantt
 * bar base to that channel's row just before its data is drawn.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.acop.chart.AcopCursorMarkerModeEnum;
import de.pellerio.acop.chart.AcopZoomingStyleEnum;
import de.pellerio.tine.apps.common.beans.ScatterChart;
import de.pellerio.tine.apps.common.beans.TrendChart;

public class GanttChart extends TrendChart<CombinedGanttChannel>
{

  private static final long serialVersionUID = 1L;
  private final boolean singleLine;

  protected class GanttChannelListener extends ScatterChart<CombinedGanttChannel>.ChannelListener
  {
    public GanttChannelListener(CombinedGanttChannel channel)
    {
      super(channel);
    }

    @Override
    public boolean drawData()
    {
      // Hidden channels are skipped but still report success, so drawing goes on for the other
      // channels.
      if (!channel.isVisible())
      {
        return true;
      }
      // The bar base is a chart-wide setting, so it has to be set again for each channel before
      // drawing; in single-line mode every channel sits on row 0.
      getAcop().setGanttBitDisplayBase(singleLine ? 0 : channel.getOffset());
      return super.drawData();
    }

  };

  public GanttChart(boolean singleLine)
  {
    this.singleLine = singleLine;
    setYAutoScale(false);
    setYBestScale(false);
    setShowVerticalLabels(false);
    setDefaultLineMode(true, false);
    setAutomaticColorChoosing(false);
    setAxisTraceVisible(true);
    setXAutoScale(false);
    getAcop().setYTicks(0);
    // A bar fills its whole row when there is only one line; with several rows, 0.8 leaves a gap
    // between neighbouring bars.
    getAcop().setGanttBitDisplayHeight(singleLine ? 1.0 : 0.8);
    getAcop().setYLabelDisplayOffset(50);
    getAcop().setCursorMarkerWidth(2);
    getAcop().setCursorMarkerMode(AcopCursorMarkerModeEnum.Vertical.ordinal());
    getAcop().setZooming(AcopZoomingStyleEnum.BufferedZoomHorizontal.ordinal());
  }

  @Override
  protected GanttChannelListener newChannelListener(final CombinedGanttChannel channel)
  {
    return new GanttChannelListener(channel);
  }

  @Override
  public void addChannel(CombinedGanttChannel channel)
  {
    super.addChannel(channel);
    adjustYAxis();
  }

  @Override
  public void removeChannel(CombinedGanttChannel channel)
  {
    super.removeChannel(channel);
    adjustYAxis();
  }

  @Override
  public void removeAllChannels()
  {
    getAcop().clearText();
    CombinedGanttChannel[] channels = getChannels();
    for (CombinedGanttChannel c : channels)
    {
      // Calls the superclass directly, so the Y axis is not recomputed after each removal.
      super.removeChannel(c);
    }
    getAcop().clearText();
  }

  public void addChannels(AvailabilityChannel[] channels)
  {
    for (AvailabilityChannel c : channels)
    {
      // Virtual channels, and channels that are not Gantt channels, are skipped.
      if (!c.isVirtual() && (c instanceof CombinedGanttChannel))
      {
        addChannel((CombinedGanttChannel) c);
      }
    }
    getAcop().clearText();
    redrawAllPlots();
  }

  @Override
  public CombinedGanttChannel[] getChannels()
  {
    return (CombinedGanttChannel[]) channels.toArray(new CombinedGanttChannel[channels.size()]);
  }

  protected void adjustYAxis()
  {
    if (singleLine)
    {
      setYRange(0.1, 1.0);
    }
    else
    {
      AvailabilityChannel[] channels = getChannels();
      // Example: visible offsets 2 and 5 give the range 2 to 6, one row above the top offset. With
      // no visible channel, min stays at Integer.MAX_VALUE and max stays at 0, so min is pulled
      // down to 0 and the range becomes 0 to 1.
      int min = Integer.MAX_VALUE;
      int max = 0;
      for (int i = 0; i < channels.length; i++)
      {
        if (channels[i].isVisible())
        {
          min = Math.min(channels[i].getOffset(), min);
          max = Math.max(channels[i].getOffset(), max);
        }
      }
      if (min > max)
      {
        min = max;
      }
      setYRange(min, max + 1);
    }
  }

  public void autoScaleOnce()
  {
    super.autoScaleXOnce();
  }
}
