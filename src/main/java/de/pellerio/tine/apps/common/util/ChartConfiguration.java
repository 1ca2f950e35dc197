/*
 * Holds twelve chart display settings (six colours, five flags and a line display mode) in plain
 * fields, each with a getter and a setter and no checks, so any value, null included, is stored
 * and returned as given. Either constructor fills it, and each setter changes one field without
 * touching the others.
 */
package de.pellerio.tine.apps.common.util;

import de.pellerio.acop.chart.AcopDisplayMode;

import java.awt.Color;
import java.io.Serializable;

/**
 * The display settings of a chart (colours, grid, scaling, line style), as a chart gives them
 * with toConfig() and takes them with configure(). It is a bean, so the viewers' settings files
 * (XMLEncoder) keep it with the rest of their configuration.
 */
public class ChartConfiguration implements Serializable {

	/**
	 * Fixed so that serialized copies keep loading after compatible edits; changing it makes
	 * previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private Color backgroundColor;
	private Color cursorMarkerColor;
	private Color gridColor;
	private Color frameColor;
	private Color xTickLabelColor;
	private Color yTickLabelColor;
	private boolean extraDigits;
	private boolean text;
	private boolean chubbyLines;
	private boolean showGrid;
	private boolean bestScale;
	private AcopDisplayMode displayMode;

	/**
	 * Leaves the colours and mode null and every flag false. XMLDecoder rebuilds the object
	 * through this constructor and then replays the setters, and XMLEncoder writes only properties
	 * that differ from such a default instance.
	 */
	public ChartConfiguration() {
	}

	/**
	 * Arguments follow field order: six colours, then five flags, then the mode. Adjacent booleans
	 * can be swapped without a compile error, so call sites must keep this order.
	 */
	public ChartConfiguration(Color backgroundColor, Color cursorMarkerColor, Color gridColor, Color frameColor,
			Color xTickLabelColor, Color yTickLabelColor, boolean extraDigits, boolean text, boolean chubbyLines,
			boolean showGrid, boolean bestScale, AcopDisplayMode displayMode) {
		this.backgroundColor = backgroundColor;
		this.cursorMarkerColor = cursorMarkerColor;
		this.gridColor = gridColor;
		this.frameColor = frameColor;
		this.xTickLabelColor = xTickLabelColor;
		this.yTickLabelColor = yTickLabelColor;
		this.extraDigits = extraDigits;
		this.text = text;
		this.chubbyLines = chubbyLines;
		this.showGrid = showGrid;
		this.bestScale = bestScale;
		this.displayMode = displayMode;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Color getCursorMarkerColor() {
		return cursorMarkerColor;
	}

	public void setCursorMarkerColor(Color cursorMarkerColor) {
		this.cursorMarkerColor = cursorMarkerColor;
	}

	public Color getGridColor() {
		return gridColor;
	}

	public void setGridColor(Color gridColor) {
		this.gridColor = gridColor;
	}

	public Color getFrameColor() {
		return frameColor;
	}

	public void setFrameColor(Color frameColor) {
		this.frameColor = frameColor;
	}

	/**
	 * The two capitals after get keep the bean property name as XTickLabelColor, not
	 * xTickLabelColor, so introspection and saved XML use that spelling; renaming the getter or
	 * setter changes the saved property name.
	 */
	public Color getXTickLabelColor() {
		return xTickLabelColor;
	}

	public void setXTickLabelColor(Color xTickLabelColor) {
		this.xTickLabelColor = xTickLabelColor;
	}

	public Color getYTickLabelColor() {
		return yTickLabelColor;
	}

	public void setYTickLabelColor(Color yTickLabelColor) {
		this.yTickLabelColor = yTickLabelColor;
	}

	public boolean isExtraDigits() {
		return extraDigits;
	}

	public void setExtraDigits(boolean extraDigits) {
		this.extraDigits = extraDigits;
	}

	/**
	 * @return whether the chart prints the values as text
	 */
	public boolean isText() {
		return text;
	}

	public void setText(boolean text) {
		this.text = text;
	}

	public boolean isChubbyLines() {
		return chubbyLines;
	}

	public void setChubbyLines(boolean chubbyLines) {
		this.chubbyLines = chubbyLines;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public boolean isBestScale() {
		return bestScale;
	}

	public void setBestScale(boolean bestScale) {
		this.bestScale = bestScale;
	}

	/**
	 * @return the line display mode, null for the chart's default
	 */
	public AcopDisplayMode getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(AcopDisplayMode displayMode) {
		this.displayMode = displayMode;
	}
}
