package de.pellerio.mst.libs.framework.mstapp.mode;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Eine enum ServerAnwahl, die die die Serverauswahl darstellt. Eine Servarauswahl hat einen Namen.
 * Eigentlich sollen die Konstanten wie static finals der Klasse auch wirklich so benutzt werden.
 */
public class ServerAnwahl {

	/**
	 * Der Default ServerMode.
	 */
	public static final ServerAnwahl DEFAULT = new ServerAnwahl("Default", Color.BLACK, new JLabel()
			.getBackground(), 0);

	/**
	 * Ein vordefinierter Server für den Simulationsbetrieb
	 */
	public static final ServerAnwahl SIMULATIONSSERVER = new ServerAnwahl(
		"Simulations Server",
		Color.WHITE,
		Color.RED,
		1);

	
	/**
	 * Die Liste aller ServerAnwahlen.
	 */
	public static final ServerAnwahl[] VALUES = {
		ServerAnwahl.DEFAULT, 
		ServerAnwahl.SIMULATIONSSERVER
	};

	/**
	 * Der Name des Modes
	 */
	public final String name;

	/**
	 * Farbe des Mode fuer die Anzeige im GUI.
	 */
	public final Color foreColor;
	
	/**
	 * Hintergrundfarbe fuer diesen Mode fuer die Anzeige.
	 */
	public final Color backColor;

	/**
	 * Dient dazu die Liste der verfuegbaren Modes auf die internen Anzeigen abzubilden.
	 */
	public final int index;
	
	
	/**
	 * Haupt-Ctor.
	 * 
	 * @param name
	 *            Der Name dieses Servers.
	 * @param foreColor
	 *            Vordergrundfarbe fuer die Anzeige im GUI.
	 * @param backColor
	 *            Hintergrundfarbe fuer diesen Mode fuer die Anzeige.
	 * @param index
	 *            Die Position in VALUES.
	 */
	private ServerAnwahl(String name, Color foreColor, Color backColor, int index) {
		this.name = name;
		this.foreColor = foreColor;
		this.backColor = backColor;
		this.index = index;
	}



	/**
	 * Static Ctor, der eine ServerAnwahl anhand des Namens liefert.
	 * 
	 * @param name
	 *            Der Name der ServerAnwahl.
	 * @return Die ServerAnwahl oder <code>null</code>.
	 */
	public final static ServerAnwahl valueOf(String name) {
		for (int index = 0; index < VALUES.length; index++) {
			if (VALUES[index].name.equals(name)) {
				return VALUES[index];
			}
		}
		return null;
	}

	
	/**
	 * Static Ctor, der eine ServerAnwahl anhand der Index Nummer liefert.
	 * @param index
	 * @return Die ServerAnwahl oder <code>null</code>.
	 */
	public static ServerAnwahl valueOf(int index) {
		int posInList = 0;
		while (posInList < VALUES.length) {
			if (index == VALUES[posInList].index) {
				return VALUES[posInList];
			}
			posInList++;
		}
		return null;
	}

	
	/**
	 * HashCode aus String::HashCode von toString().
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * @return Den Namen
	 */
	@Override
	public String toString() {
		return "Serveranwahl [" + name + "]";
	}


}
