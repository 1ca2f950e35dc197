/*
 * Keeps the settings of one chart graph as named parameters beside the inherited displayer ones.
 * Typed getters read them back, with a default when a value is absent or not of the expected type.
 * Constructors either start from bare connection parameters or copy an existing parameter set.
 * They then add the graph settings through addGraph.
 */
package de.pellerio.acop.displayers.tools;

import com.cosylab.gui.adapters.Converter;

import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.Color;

/**
 * The parameters of one graph of a chart: the displayer parameters plus the colour, the FFT mode,
 * the draw style, the display mode, the line width and the trend settings. Style and mode are the
 * ordinals of the chart's enums.
 */
public class AcopGraphParameters extends AcopDisplayerParameters {

    private static final long serialVersionUID = 1L;

    public static final String COLOR = "color";
    public static final String FFT = "fft";
    public static final String DRAW_STYLE = "drawStyle";
    public static final String MODE = "mode";
    public static final String WIDTH = "width";
    public static final String TREND = "trend";
    public static final String TREND_LENGTH = "trendLength";

    public AcopGraphParameters() {
    }

    /**
     * Only the connection is set, so the other getters return their defaults: 0 for the integers,
     * 1 for width, false for trend, null for colour.
     */
    public AcopGraphParameters(ConnectionParameters connectionParameters) {
        addParameter(CONNECTION_PARAMETERS, connectionParameters);
    }

    public AcopGraphParameters(ConnectionParameters connectionParameters, Color color, int fft, int drawStyle, int mode, int width, boolean trend, int trendLength) {
        this(connectionParameters, color, fft, drawStyle, mode, width, trend, trendLength, null);
    }

    /**
     * The displayer settings stay unset here: array index reads 0, minimum and maximum NaN, units
     * and format null.
     */
    public AcopGraphParameters(ConnectionParameters connectionParameters, Color color, int fft, int drawStyle, int mode, int width, boolean trend, int trendLength, Converter converter) {
        addParameter(CONNECTION_PARAMETERS, connectionParameters);
        addGraph(color, fft, drawStyle, mode, width, trend, trendLength, converter);
    }

    public AcopGraphParameters(AcopDisplayerParameters parameters, Color color, int fft, int drawStyle, int mode, int width, boolean trend, int trendLength) {
        this(parameters, color, fft, drawStyle, mode, width, trend, trendLength, null);
    }

    /**
     * Every named parameter of the given set is copied first, and the graph settings are added on
     * top of the copy.
     */
    public AcopGraphParameters(AcopDisplayerParameters parameters, Color color, int fft, int drawStyle, int mode, int width, boolean trend, int trendLength, Converter converter) {
        super(parameters);
        addGraph(color, fft, drawStyle, mode, width, trend, trendLength, converter);
    }

    /**
     * Copies all named parameters of another graph.
     */
    protected AcopGraphParameters(AcopGraphParameters parameters) {
        super(parameters);
    }

    /**
     * The converter is added only when non-null, so a null never replaces a converter copied from
     * another set.
     */
    private void addGraph(Color color, int fft, int drawStyle, int mode, int width, boolean trend, int trendLength, Converter converter) {
        addParameter(COLOR, color);
        addParameter(FFT, fft);
        addParameter(DRAW_STYLE, drawStyle);
        addParameter(MODE, mode);
        addParameter(WIDTH, width);
        addParameter(TREND, trend);
        addParameter(TREND_LENGTH, trendLength);
        if (converter != null) {
            addParameter(CONVERTER, converter);
        }
    }

    public Color getColor() {
        return (Color) getParameter(COLOR);
    }

    public void setColor(Color color) {
        addParameter(COLOR, color);
    }

    public int getFFT() {
        return intValue(FFT);
    }

    public void setFFT(int fft) {
        addParameter(FFT, fft);
    }

    public int getDrawStyle() {
        return intValue(DRAW_STYLE);
    }

    public void setDrawStyle(int drawStyle) {
        addParameter(DRAW_STYLE, drawStyle);
    }

    public int getMode() {
        return intValue(MODE);
    }

    public void setMode(int mode) {
        addParameter(MODE, mode);
    }

    /**
     * Unlike the other integer settings, width falls back to 1 when absent or not a number.
     */
    public int getWidth() {
        Object o = getParameter(WIDTH);
        return o instanceof Number ? ((Number) o).intValue() : 1;
    }

    public void setWidth(int width) {
        addParameter(WIDTH, width);
    }

    public boolean isTrend() {
        // Gives false when the parameter is absent or not a Boolean.
        return Boolean.TRUE.equals(getParameter(TREND));
    }

    public void setTrend(boolean trend) {
        addParameter(TREND, trend);
    }

    public int getTrendLength() {
        return intValue(TREND_LENGTH);
    }

    public void setTrendLength(int trendLength) {
        addParameter(TREND_LENGTH, trendLength);
    }

    /**
     * Gives 0 when absent or not a Number; other Number types are truncated, so a stored 2.7 reads
     * as 2.
     */
    private int intValue(String name) {
        Object o = getParameter(name);
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }
}
