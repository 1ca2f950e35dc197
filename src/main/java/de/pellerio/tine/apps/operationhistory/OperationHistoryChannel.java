/*
 * Builds a polled TINE trend channel, together with its history source, from one Configuration
 * entry. The channel is named after the configuration's name, not its description.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.channel.CommonAnnotatedChannel;
import de.pellerio.tine.apps.common.channel.CommonTrendChannel;

public class OperationHistoryChannel extends CommonAnnotatedChannel
{
  private String name;

  public OperationHistoryChannel(DefaultApplicationService<? extends CommonTrendChannel> engine, Configuration configuration, String units, double max, double min)
  {
    // The live and history parameters share context, device and property; only the server differs,
    // with the history one taken from getHistoryServer.
    super((DefaultApplicationService) engine,
        new ConnectionParameters("TINE", configuration.getContext(), configuration.getServer(), configuration.getDevice(), configuration.getProperty(), AccessMode.POLL, 10 * 1000),
        new HistoryParameters(configuration.getContext(), configuration.getHistoryServer(), configuration.getDevice(), configuration.getProperty(), 0), units, max, min, configuration.getDescription(), 0, 0);
    name = configuration.getName();
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public AcopDisplayMode getPreferredDisplayMode()
  {
    // Names are compared ignoring case; null means no preferred display mode.
    if ("availability".equalsIgnoreCase(name) || "AlarmsISREADY".equalsIgnoreCase(name))
    {
      return AcopDisplayMode.BarLine;
    }
    else
    {
      return null;
    }
  }

  /**
   * The engine's cache for this channel is cleared before the annotation is removed; the engine
   * must be an OperationHistoryEngine, or the cast throws.
   */
  @Override
  public void removeAnnotation(double annotationTimestamp, AnnotationCallback callback)
  {
    ((OperationHistoryEngine) engine).clearCacheForChannel(this);
    super.removeAnnotation(annotationTimestamp, callback);
  }
}
