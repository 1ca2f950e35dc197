/*
 * Deprecated subtype of ChartConfiguration that adds no state of its own. Its constructors only
 * pass settings to the superclass, either given directly or copied one by one from an existing
 * configuration.
 */
package de.pellerio.tine.apps.archview;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.tine.apps.common.util.ChartConfiguration;

import java.awt.Color;

/**
 * @deprecated Use {@link ChartConfiguration} instead.
 *
 */
@Deprecated
public class ArchiveChartConfiguration extends ChartConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves every setting as the superclass's no-argument constructor sets it.
     */
    public ArchiveChartConfiguration() {
        // no-op
    }

    public ArchiveChartConfiguration(Color backgroundColor, Color cursorMarkerColor, Color gridColor, Color frameColor,
            Color xTickLabelColor, Color yTickLabelColor, boolean extraDigits, boolean text, boolean chubbyLines, boolean showGrid,
            boolean bestScale, AcopDisplayMode displayMode) {

        super(backgroundColor, cursorMarkerColor, gridColor, frameColor, xTickLabelColor, yTickLabelColor, extraDigits, text,
                chubbyLines, showGrid, bestScale, displayMode);
    }

    /**
     * Copies all twelve settings through the given configuration's getters; a null argument throws
     * NullPointerException.
     */
    public ArchiveChartConfiguration(ChartConfiguration config) {
        this(config.getBackgroundColor(), config.getCursorMarkerColor(), config.getGridColor(), config.getFrameColor(),
                config.getXTickLabelColor(), config.getYTickLabelColor(), config.isExtraDigits(), config.isText(),
                config.isChubbyLines(), config.isShowGrid(), config.isBestScale(), config.getDisplayMode());
    }

}
