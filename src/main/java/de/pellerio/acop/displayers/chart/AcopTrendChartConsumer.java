package de.pellerio.acop.displayers.chart;

import com.cosylab.gui.displayers.DataConsumer;

import de.pellerio.acop.displayers.tools.AcopGraphParameters;

import java.awt.Color;

/**
 * A trace of an {@link de.pellerio.acop.displayers.AcopTrendChart}: the consumer of one data
 * source, drawn in its colour.
 */
public interface AcopTrendChartConsumer extends DataConsumer {

    /**
     * @return the parameters the trace was made from
     */
    AcopGraphParameters getDisplayerParameters();

    /**
     * @return the colour of the trace
     */
    Color getColor();
}
