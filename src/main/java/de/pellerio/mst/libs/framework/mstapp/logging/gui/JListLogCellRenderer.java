package de.pellerio.mst.libs.framework.mstapp.logging.gui;

import de.pellerio.mst.libs.framework.mstapp.logging.ILogFormatter;
import de.pellerio.mst.libs.framework.mstapp.logging.LogLvl;
import de.pellerio.mst.libs.framework.mstapp.logging.LogMsg;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.logging.ServerFormatter;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** Stellt LogMsg-Einträge einer JList formatiert und bei Bedarf farblich hervorgehoben dar. */
public class JListLogCellRenderer extends DefaultListCellRenderer {

	//
	// Konstanten
	//

	private static final long serialVersionUID = 1L;

	//
	// Attribute
	//

	/** Der LogFormatter der verwendet wird um im JList die Einträge der Anzeige zu erzeugen. */
	private ILogFormatter logFormatter = new ServerFormatter();

	/**
	 * Jeder Eintrag der wenigstens diesen LogLvl hat wird mit der Farbe {@link #emphasizeColor} berücksichtigt (Schrift
	 * wird gefärbt).
	 */
	private LogLvl emphasizeLevel = LogLvl.warn;

	/** Die Farbe die beim {@link #emphasizeLevel} verwendet wird. */
	private Color emphasizeColor = Color.RED;

	//
	// Öffentliche Methoden
	//

	/**
	 * Der LogFormatter der verwendet wird um im JList die Einträge der Anzeige zu erzeugen.
	 * 
	 * @see #setEmphasizeColor(Color)
	 * @see #setEmphasizeLevel(LogLvl)
	 */
	public ILogFormatter getLogFormatter() {
		return logFormatter;
	}

	/**
	 * Der LogFormatter der verwendet wird um im JList die Einträge der Anzeige zu erzeugen.<br/>
	 * Bei null wird der Wert ignoriert und der bisherige LogFormatter beibehalten.
	 * 
	 * @see #setEmphasizeLevel(LogLvl)
	 */
	public void setLogFormatter(ILogFormatter logFormatter) {
		// Null is ignored and the previous formatter stays. The warning carries a new
		// NullPointerException so the caller's stack shows up in the log.
		if (logFormatter == null) {
			Logger.SWFW.warn("Seltsamer gebrauch von setLogFormatter (LogFormatter null) ignore.", new NullPointerException());
			return;
		}
		this.logFormatter = logFormatter;
	}

	//
	// implementierte Methoden der Klasse ListCellRenderer
	//

	/**
	 * Wird benutzt um die Elemente der ListZelle zu rendern.<br/>
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Sollte der Eintrag ein LogMsg sein, wird er Formatierte dargestellt
		if (value instanceof LogMsg) {
			LogMsg logMsg = (LogMsg) value;
			value = getLogFormatter().format(logMsg);
			// The superclass applies the list's normal or selection colours on every call. The
			// foreground is changed only afterwards, so the emphasis colour wins even for a
			// selected row. A reused component does not keep the colour from an earlier row.
			Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Only entries whose level passes istErnsterAls against the emphasis level are
			// coloured. All others keep the superclass foreground.
			if (logMsg.level.istErnsterAls(getEmphasizeLevel())) {
				component.setForeground(getEmphasizeColor());
			}
			return component;
		}

		// ansonsten die normale Standard Behandlung
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}

	//
	// getter und Setter für die Attribute
	//

	/**
	 * Jeder Eintrag der wenigstens diesen LogLvl hat wird mit der Farbe {@link #emphasizeColor} berücksichtigt (Schrift
	 * wird gefärbt).
	 */
	public LogLvl getEmphasizeLevel() {
		return emphasizeLevel;
	}

	/**
	 * Jeder Eintrag der wenigstens diesen LogLvl hat wird mit der Farbe {@link #emphasizeColor} berücksichtigt (Schrift
	 * wird gefärbt).
	 */
	public void setEmphasizeLevel(LogLvl emphasizeLevel) {
		if (emphasizeLevel == null) {
			Logger.SWFW.warn("Seltsamer Gebrauch von emphasizeLevel (ist null) ignore.", new NullPointerException());
			return;
		}
		this.emphasizeLevel = emphasizeLevel;
	}

	/** Die Farbe die beim {@link #emphasizeLevel} verwendet wird. */
	public Color getEmphasizeColor() {
		return emphasizeColor;
	}

	/** Die Farbe die beim {@link #emphasizeLevel} verwendet wird. */
	public void setEmphasizeColor(Color emphasizeColor) {
		// Same rule: null leaves the current colour unchanged.
		if (emphasizeColor == null) {
			Logger.SWFW.warn("Seltsamer Gebrauch von emphasizeColor (ist null) ignore.", new NullPointerException());
			return;
		}
		this.emphasizeColor = emphasizeColor;
	}

}
