/*
 * Lays out three stacked charts driven by a FecstatsEngine and keeps them in step with the
 * engine's selections. The top chart shows the main array channel, and a click on one of its bins
 * selects that server. The middle trend chart and the bottom histogram show the same history
 * channel. Each of these two gets a ChartListener that mirrors zoom, cursor and click marks onto
 * the other, and reloads history for the zoomed span on the engine's executor. Engine property
 * events rebuild channels and titles, and the selected property decides whether the middle or the
 * bottom chart is visible.
 */
package de.pellerio.tine.apps.fecstats;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.beans.ChartMouseEvent;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ChartsPanel extends JPanel
{
  private static final long serialVersionUID = 1L;
  private FecstatsEngine engine;
  private FecstatsArrayChart topChart;
  private TrendChart<FecstatsHistoryChannel> midChart;
  private FecstatsHistogramChart botChart;

  public ChartsPanel(FecstatsEngine engine) {
    this.engine = engine;
    initialize();
  }

  private void initialize() 
  {
    setLayout(new GridBagLayout());
    // Three grid rows with equal weights give each chart a third of the height. getMidChart runs
    // before getBotChart is used here, which is when the mid/bottom pair is wired together.
    add(getTopChart(), Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
    add(getMidChart(), Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));
    add(getBotChart(), Utilities.gbc(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));

    // Listeners are attached before the starting parameters are applied, so later engine changes
    // are also followed.
    initializePropertyChangeListener();
    initializeStartingParameters();
  }

  private void initializePropertyChangeListener() 
  {
    engine.addPropertyChangeListener("arrayChannel", 
                                     evt -> changedArrayChannel());
    engine.addPropertyChangeListener("historyChannel", 
                                     evt -> changedHistoryChannel());    
    engine.addPropertyChangeListener("selectedDateSpan", 
                                     evt -> changedSelectedDateSpan());
    engine.addPropertyChangeListener("binSize", 
                                     evt -> changedBinSize());
    
    engine.addPropertyChangeListener("selectedContext", 
                                     evt -> changedSelectedContext());    
    engine.addPropertyChangeListener("selectedProperty", 
                                     evt -> changedSelectedProperty());    
    engine.addPropertyChangeListener("selectedFECName", 
                                     evt -> changedSelectedFEC());    
  }

  private void initializeStartingParameters() 
  {
    // The starting state is applied in a fixed order: FEC tags first, then the array channel, then
    // the history channel when one exists.
    if (engine.hasInitialParameters())
    {
      if (engine.getSelectedFECName() != null)
        changedSelectedFEC();
      changedArrayChannel();
      if (engine.getHistoryChannel() != null)
        changedHistoryChannel();
    }    
  }

  private FecstatsArrayChart getTopChart()
  {
    if (topChart == null)
    {
      topChart = new FecstatsArrayChart();
      topChart.setYAutoScale(true);
      topChart.addChartMouseListener(new ChartMouseAdapter() {
        
        @Override
        public void chartMouseClicked(ChartMouseEvent e) 
        {
          FecstatsArrayChannel channel = engine.getMainFecstatChannel();
          // A negative bin index (no bin hit) selects server 0. The selection runs on the engine's
          // executor, not on the Swing thread.
          int index = e.getHistogramBinIndex() < 0 ? 0 : e.getHistogramBinIndex();
          if (channel != null)
            engine.getExecutorService().execute(() -> engine.setSelectedServerIndex(index));
        }
      });
    }
    return topChart;
  }

  /**
   * Best-scale settings saved when a zoom begins and restored when it ends. trapBestScale true
   * means the next zoom must capture them first, so a chain of zooms keeps the pre-zoom values.
   */
  private boolean oldBestScaleMid = true;
  private boolean oldBestScaleBot = true;
  private boolean trapBestScale = true;
  
  /**
   * Links a primary chart to its partner. The listener is attached to the primary for mouse events
   * and for the primary's "zoomed" property.
   */
  private class ChartListener extends ChartMouseAdapter implements PropertyChangeListener
  {
    private final TrendChart<?> primaryChart;
    private final TrendChart<?> secondaryChart;

    ChartListener (TrendChart<?> primaryChart, TrendChart<?> secondaryChart) 
    {
      this.primaryChart = primaryChart;
      this.secondaryChart = secondaryChart;
      this.primaryChart.setYAutoScale(true);
      this.primaryChart.setUnlockCursorOnEnter(true);
      this.primaryChart.setAxisTraceVisible(true);
      this.primaryChart.addPropertyChangeListener("zoomed", this);
    }

    @Override
    public void chartZoomed(ChartMouseEvent e) 
    {
      // When neither chart is zoomed, both return to the engine's selected span, history is
      // reloaded, the partner's saved best-scale is restored, and the next zoom is allowed to save
      // again.
      if(!primaryChart.isZoomed() && !secondaryChart.isZoomed())
      {
        primaryChart.setDateSpan(engine.getSelectedDateSpan());
        secondaryChart.setDateSpan(engine.getSelectedDateSpan());
        spanChanged(primaryChart, engine.getSelectedDateSpan(), true, false);
        spanChanged(secondaryChart, engine.getSelectedDateSpan(), true, false);
        boolean bestScale = secondaryChart == getBotChart() ? oldBestScaleBot : oldBestScaleMid;
        secondaryChart.setBestScale(bestScale);
        trapBestScale = true;
      }
      else
      {
        // Saves both charts' best-scale flags only on the first zoom since the last reset.
        if (trapBestScale)
        {
          oldBestScaleMid = getMidChart().isBestScale();
          oldBestScaleBot = getBotChart().isBestScale();
          trapBestScale = false;
        }
        // Best-scale is turned off on the partner so it follows the zoomed span instead of
        // rescaling. After the reload, only the partner is respanned, because only its call passes
        // both respanChart and zoom as true.
        secondaryChart.setBestScale(false);
        secondaryChart.setDateSpan(e.getDateSpan(),true);
        spanChanged(primaryChart, e.getDateSpan(), false, true);
        spanChanged(secondaryChart, e.getDateSpan(), true, true);
      }
    }

    @Override
    public void chartMouseMoved(ChartMouseEvent e) 
    {
      // The primary's cursor position is copied to the partner only while the partner is on
      // screen, e.g. not when hidden by the BUSYTIME switch.
      if (secondaryChart.isShowing())
        secondaryChart.setCursorPosition(primaryChart.getCursorPosition());
    }

    @Override
    public void chartMouseClicked(ChartMouseEvent e) 
    {
      primaryChart.setGeneralMark(e.getXValue());
      secondaryChart.setGeneralMark(e.getXValue());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) 
    {
      // When the primary becomes unzoomed, the partner's zoom is reset and both saved best-scale
      // flags are restored.
      if (!primaryChart.isZoomed())
      {
        secondaryChart.resetZoom();
        getMidChart().setBestScale(oldBestScaleMid);
        getBotChart().setBestScale(oldBestScaleBot);
        trapBestScale = true;
      }
    }

    /**
     * Reloads all engine history channels for the span on the engine's executor. When both flags
     * are set, it then applies the span back to the chart on the Swing thread, so the chart is
     * respanned only after the data reload has finished.
     */
    private void spanChanged(TrendChart<?> chart, DateSpan span, boolean respanChart, boolean zoom) 
    {
      long start = span.getStartingDate().getTime();
      long stop = span.getFinishingDate().getTime();
      engine.getExecutorService().execute(() -> 
      {
        engine.reloadChannels(engine.getHistoryChannels(), start, stop); 
        if (respanChart && zoom)
          SwingUtilities.invokeLater(() -> chart.setDateSpan(span, zoom));
      });
    }
  }
  
  /**
   * Lazily built. midChart is assigned before getBotChart() is evaluated, so getBotChart's own
   * call back to getMidChart returns this instance instead of recursing.
   */
  private TrendChart<FecstatsHistoryChannel> getMidChart()
  {
    if(midChart == null)
    {
      midChart = new TrendChart<>();
      midChart.setBestScale(true);
      midChart.addChartMouseListener(new ChartListener(midChart, getBotChart()));
    }
    return midChart;
  }

  private FecstatsHistogramChart getBotChart()
  {
    if (botChart == null)
    {
      botChart = new FecstatsHistogramChart();
      botChart.setBestScale(false);
      botChart.addChartMouseListener(new ChartListener(botChart, getMidChart()));
    }
    return botChart;
  }

  private void changedSelectedDateSpan() 
  {
    getMidChart().setDateSpan(engine.getSelectedDateSpan());
    getBotChart().setDateSpan(engine.getSelectedDateSpan());
  }

  private void changedArrayChannel() 
  {
    getTopChart().setChannel(engine.getMainFecstatChannel());
  }

  private void changedHistoryChannel() 
  {
    getMidChart().removeAllChannels();
    getBotChart().removeAllChannels();
    getMidChart().addChannel(engine.getHistoryChannel());
    getBotChart().addChannel(engine.getHistoryChannel());
    // The server list is shown in Arrays.toString form, e.g. "[a, b]", and is appended to both
    // titles.
    String servers = Arrays.toString(engine.getServersForFEC(engine.getSelectedFECName()));
    getMidChart().setTitle( engine.getSelectedProperty().getPropertyName() 
                            + " statistics for " + engine.getSelectedFECName() + " "+servers);
    getBotChart().setTitle( engine.getSelectedProperty().getPropertyName() 
                            + " binned statistics for " + engine.getSelectedFECName()+ " "+servers);
    getMidChart().setDateSpan(engine.getSelectedDateSpan(), false);
    getBotChart().setDateSpan(engine.getSelectedDateSpan(), false);
  }

  private void changedBinSize() 
  {
    getBotChart().setBinSize(engine.getBinSize());
  }

  private void changedSelectedContext() 
  {
    getTopChart().removeAllChannels();
    getMidChart().removeAllChannels();
    getMidChart().setTitle("");
    getBotChart().removeAllChannels();
    getBotChart().setTitle("");
  }

  private void changedSelectedProperty() 
  {
    getTopChart().setTaggedDevices(new String[0]);
    getMidChart().removeAllChannels();
    getMidChart().setTitle("Trend");
    getBotChart().removeAllChannels();
    getBotChart().setTitle("Binned Statistics");
    Property p = engine.getSelectedProperty();
    // BUSYTIME shows only the trend chart. Every other property shows only the binned histogram.
    boolean isAverageBusy = p.getPropertyName().equals("BUSYTIME");
    getMidChart().setVisible(isAverageBusy);
    getBotChart().setVisible(!isAverageBusy);
  }

  private void changedSelectedFEC() 
  {
    // Without a main array channel, there are no devices to tag.
    if(engine.getMainFecstatChannel() == null)
      return;
    String[] tagServers = engine.getServersForFEC(engine.getSelectedFECName());
    getTopChart().setTaggedDevices(tagServers);
  }
}
