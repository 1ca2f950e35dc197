package de.pellerio.mst.libs.framework.mstapp.ini;

import javax.swing.JCheckBox;

/**
 * Wie die Auswahl-Boxen (Web, Konsole, Platte) nach einer Auswahl freigeschaltet sind.
 */
enum ENABLESTATE {
	/**
	 * Jede Aktion bleibt waehlbar: die Konsole immer, Web und Platte so, wie ihre Voraussetzungen
	 * (Web Ini, lokales Verzeichnis) sie freigeschaltet haben.
	 */
	ALLE_WAEHLBAR;

	/**
	 * @param boxes in der Reihenfolge Web, Konsole, Platte.
	 */
	void setEnablement(final JCheckBox[] boxes) {
		boxes[1].setEnabled(true);
	}
}
