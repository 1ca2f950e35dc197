/*
 * Draws operation history trend channels on a chart that keeps one extra translucent Gantt
 * channel, the correction highlight, above the others. Channels whose device property is the
 * alarms ready or beam requested flag are drawn by the listener itself as curves scaled from the
 * current upper y bound, so a change of that bound redraws every plot; other channels use the
 * inherited drawing. The highlight is removed and re-added when the y range or auto scaling
 * changes, and a suppress flag stops these re-adds from triggering themselves.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.tine.apps.common.beans.AnnotatedTrendChart;
import de.pellerio.tine.apps.common.beans.ScatterChart;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;

import java.awt.Color;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

public class OperationHistoryChart extends AnnotatedTrendChart<AnnotatedChannel> {

   private static final long serialVersionUID = 1L;

   protected class OHChannelListener extends AnnotatedChannelListener {

      public OHChannelListener(AnnotatedChannel channel) {
         super(channel);
      }

      /**
       * Answers false only for the correction highlight channel.
       */
      protected boolean shouldRemoveAnnotationDialog() {
         return channel != correctionHighlightChannel;
      }

      @Override
      public boolean drawData() {
         String property = ((AnnotatedChannel) channel).getConnectionParameters().getDeviceProperty();
         if (property.equalsIgnoreCase(OperationHistoryConfigurationLoader.ALARMS_ISREADY)
               || property.equalsIgnoreCase(OperationHistoryConfigurationLoader.BEAM_REQUESTED)) {
            // An invisible flag channel counts as drawn, while one still pending, loading or
            // destroyed returns false and waits for a later round.
            if (!((AnnotatedChannel) channel).isVisible()) {
               return true;
            }
            if (((AnnotatedChannel) channel).getStatus().getStatus() == ChannelStatus.Status.Pending
                  || ((AnnotatedChannel) channel).getStatus().getStatus() == ChannelStatus.Status.Loading
                  || ((AnnotatedChannel) channel).getStatus().getStatus() == ChannelStatus.Status.Destroyed) {
               return false;
            }
            double[][] visibleData = ((AnnotatedChannel) channel).getVisibleData();

            // check first there has been a change of the buffer length (happens due to
            // autoscaling)
            if (dataLength < 0) {
               dataLength = visibleData[0].length;
            } else if (visibleData[0].length != dataLength) {
               getAcop().clearScreen(handle);
               handles.remove(Integer.valueOf(handle));
               handle = -1;
               // here a data length is given again
               dataLength = visibleData[0].length;
               // we need to wait for next round to update graph.
               return false;
            }
            if (isDefaultLineMode()) {
               getAcop().setDisplayMode(((AnnotatedChannel) channel).getPreferredDisplayMode().ordinal());
            } else {
               getAcop().setDisplayMode(getLineDisplayMode().ordinal());
            }
            getAcop().setForeground(((AnnotatedChannel) channel).getColor());
            double[] y = new double[visibleData[0].length];
            // Alarms ready becomes a step of height half the upper y bound, at least 1: with a
            // bound of 10 each nonzero sample is drawn at 5 and each zero at 0; with a bound of
            // 1.5 the height is clamped to 1.
            if (property.equalsIgnoreCase(OperationHistoryConfigurationLoader.ALARMS_ISREADY)) {
               double max = getYRangeMax() / 2;
               max = max <= 1 ? 1 : max;
               for (int i = 0; i < y.length; i++) {
                  if (visibleData[1][i] != 0) {
                     y[i] = max;
                  } else {
                     y[i] = 0;
                  }
               }
            } else {

               // scale relative to the channel's default max
               double max = getYRangeMax() / 5;
               // Beam requested is scaled so the channel's default max reaches a fifth of the
               // upper y bound: with bound 100 and default max 2 the scale is 10, so a sample of 2
               // is drawn at 20.
               double chMax = ((AnnotatedChannel) channel).getDefaultMax();

               double scale = max / chMax;
               for (int i = 0; i < y.length; i++) {
                  y[i] = visibleData[1][i] * scale;
               }
            }
            if (handle < 0) {
               handle = getAcop().draw(y, visibleData[0]);
               // in case it wants to get the same handle this plot instrument is already
               // drawing on we
               // have to clean up and retry.
               if (handles.contains(handle)) {
                  getAcop().clearScreen(handle);
                  handle = -1;
                  removeAllPlots();
                  return false;
               }
               if (handle >= 0) {
                  handles.add(handle);
               }
            } else {
               // With persistence each update clears down to persistenceDepth and draws to a new
               // handle; without it the existing curve is refreshed in place.
               if (persistenceDepth > 0) {
                  getAcop().clearScreen(-1, persistenceDepth);
                  handles.remove(Integer.valueOf(handle));
                  // drawn to a new handle
                  handle = -1;
                  handle = getAcop().draw(y, visibleData[0]);
                  takeCareOfHandle(handle);
               } else {
                  // Refresh the drawing
                  getAcop().refreshScreen(y, handle, visibleData[0]);
               }
            }
            // maybe we have to scroll
            if (isXAutoScale() || isYAutoScale()) {
               autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
            }
            return true;
         } else {
            // Combined Gantt channels get default line mode and a bit band spanning the whole y
            // range for the inherited drawing, and the mode is switched off again right after it.
            if (channel instanceof CombinedGanttChannel) {
               setDefaultLineMode(true, false);
               getAcop().setGanttBitDisplayBase(getYRangeMin());
               getAcop().setGanttBitDisplayHeight(getYRangeMax() - getYRangeMin());
            }
         }
         boolean b = super.drawData();
         setDefaultLineMode(false, false);
         return b;
      }
   }

   /**
    * Covers the x span given to updateCorrection; it is re-added after range changes so it stays
    * on top, and getChannels leaves it out.
    */
   private final StateCorrectionsGanttChannel correctionHighlightChannel;

   /**
    * True while this class itself removes and re-adds channels, so the range listener ignores the
    * changes those calls cause.
    */
   private boolean suppress = false;

   public OperationHistoryChart(OperationHistoryEngine engine) {
      super(false);

      // my own color set
      colorManager.loadColors(new Color[] { new Color(0, 162, 232), new Color(140, 140, 140),
            new Color(0, 255, 120), new Color(160, 160, 255) });
      initialize();

      correctionHighlightChannel = new StateCorrectionsGanttChannel(engine, "DEFAULT", "Correction",
            new Color(0, 0, 255, 80), 0, false, null);
      correctionHighlightChannel.setTineData(new double[2][2]);
      correctionHighlightChannel.setVisible(true);
      // The condition is checked when the event fires; the re-add runs later on the Swing event
      // thread with suppress set, so the range changes it causes are ignored.
      final PropertyChangeListener listener = PropertyChangeAdapter.condition(e -> !suppress,
            e -> SwingUtilities.invokeLater(() -> {
         suppress = true;
         // make sure stays on top
         removeChannel(correctionHighlightChannel);
         addChannel(correctionHighlightChannel);
         suppress = false;
      }));
      setYBestScale(true);
      addPropertyChangeListener("yRangeMax", listener);
      addPropertyChangeListener("yRangeMin", listener);
   }

   private void initialize() {
      setAutomaticColorChoosing(true);
      setShowGrid(true);
      setAxisTraceVisible(true);
      setYAutoScale(false);
      setBestScale(false);
      setYBestScale(true);
      setScaleDialogEnabled(true);
      getAcop().setDisplayMode(AcopDisplayMode.PolyLineDots.ordinal());
   }

   /**
    * Builds a two-point band at height 1 from the smaller to the larger bound:
    * updateCorrection(20, 10) gives x values 10 and 20; equal bounds give a zero-width span.
    */
   public void updateCorrection(double min, double max) {
      double[][] value = new double[2][2];
      value[1][0] = 1;
      value[1][1] = 1;
      if (max > min) {
         value[0][0] = min;
         value[0][1] = max;
      } else {
         value[0][0] = max;
         value[0][1] = min;
      }
      correctionHighlightChannel.setTineData(value);
   }

   @Override
   public void removeAllChannels() {
      // Suppressed so removing the channels does not schedule the highlight to be re-added.
      suppress = true;
      removeChannel(correctionHighlightChannel);
      super.removeAllChannels();
      suppress = false;
   }

   @Override
   public AnnotatedChannel[] getChannels() {
      return channels.stream().filter(c -> c != correctionHighlightChannel).toArray(AnnotatedChannel[]::new);
   }

   @Override
   public void setChannels(AnnotatedChannel[] channels) {
      suppress = true;
      super.setChannels(channels);
      suppress = false;
      // Added after the others, outside suppression, so it lies on top.
      addChannel(correctionHighlightChannel);
      if (channels != null && channels.length > 0) {
         setTitle(channels[0].getName() + " [" + channels[0].getYUnits() + "] - " + channels[0].getDescription());
         // The y range becomes the union of the channels' default ranges: defaults 0..5 and -2..3
         // give -2..5. If the result is inverted, as with one channel defaulting to 5..2, the
         // range stays as it was.
         double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
         for (final TrendChannel tc : channels) {
            min = Math.min(tc.getDefaultMin(), min);
            max = Math.max(tc.getDefaultMax(), max);
         }
         if (min > max) {
            return;
         }
         // Best scaling is off only while the range is set, then restored.
         final boolean yBestScale = getAcop().isYBestScale();
         setYBestScale(false);
         setYRange(min, max);
         setYBestScale(yBestScale);
      }
   }

   protected boolean isHookTransferHandler() {
      return false;
   }

   @Override
   protected ScatterChart.ChannelListener newChannelListener(AnnotatedChannel channel) {
      return new OHChannelListener(channel);
   }

   @Override
   public void setYAutoScale(boolean auto) {
      // An unchanged value returns early, so the highlight is not removed and re-added for
      // nothing.
      if (auto == isYAutoScale()) {
         return;
      }
      // re-add the correction highlight after the scale change
      removeChannel(correctionHighlightChannel);
      super.setYAutoScale(auto);
      addChannel(correctionHighlightChannel);
   }

   @Override
   public void setYRangeMax(double max) {
      double oldMax = getYRangeMax();
      super.setYRangeMax(max);
      // The flag curves scale from the upper bound, so any change redraws every plot.
      if (oldMax != max) {
         redrawAllPlots();
      }
   }
}
