package de.pellerio.mst.libs.framework.mstapp.mode;

import java.util.Arrays;

/**
 * Eine Liste von Serveranwahlen.
 */
public final class ServerAnwahlListe {

	//---- ServerAnwahlListen Fabrik --------------------------------------------------------------------------------------------------
	/**
	 * der Default und gleichzeitig der Simulationsserver.
	 */
	public static final ServerAnwahlListe DS = new ServerAnwahlListe("DS", true, true);

	/**
	 * Nur der Simulationsserver ist zugelassen.
	 */
	public static final ServerAnwahlListe _S = new ServerAnwahlListe("_S", false, true);

	/**
	 * z.B. nur der Simulationsserver ist nicht zugelassen.
	 */
	public static final ServerAnwahlListe D_ = new ServerAnwahlListe("D_", true, false);

	/**
	 * die leere Liste.
	 */
	public static final ServerAnwahlListe EMPTY_LISTE = new ServerAnwahlListe("EMPTY_LISTE", false, false);
	
	
	/**
	 * Die Liste aller ServerAnwahlListen.
	 */
	public static final ServerAnwahlListe[] VALUES = {
		ServerAnwahlListe.DS, 
		ServerAnwahlListe._S, 
		ServerAnwahlListe.D_, 
		ServerAnwahlListe.EMPTY_LISTE
	};

	//------------------------------------------------------------------------ Statische Methoden
	/**
	 * Ueberprueft ob ein Anwahlarray gefuellt ist.
	 * 
	 * @param anwahlArray
	 *            Eine Listendarstellung von ServerAnwahls.
	 * @return Ein ServerArray ist gefuellt wenn mindestens ein Eintrag true ist.
	 */
	public static boolean isGefuellterAnwahlArray(boolean[] anwahlArray) {
		if (anwahlArray == null) {
			return false;
		}
		for (int i = 0; i < anwahlArray.length; i++) {
			if (anwahlArray[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Erzeugt eine ServerAnwahlListe, die nur die Einträge enthält, die in beiden Listen stehen.
	 * 
	 * @param list1
	 *            Die erste Liste fuer die UND-Verknuepfung.
	 * @param list2
	 *            Die zweite Liste fuer die UND-Verknuepfung.
	 * @return Eine Liste mit allen UND-Verknupften Listenelementen der beiden Listen.
	 */
	public static ServerAnwahlListe and(ServerAnwahlListe list1, ServerAnwahlListe list2) {

		boolean[] a1 = list1.getAnwahlArray();
		boolean[] a2 = list2.getAnwahlArray();
		boolean[] a12 = new boolean[a1.length];
		for (int i = 0; i < a1.length; i++) {
			a12[i] = a1[i] && a2[i];
		}
		return serverAnwahlFromBooleanArray(a12);
	}

	/**
	 * Erzeuge eine neue ServerAnwahlListe, die alle nicht in dieser Liste enthaltenen Items beinhaltet.
	 * 
	 * @param list
	 *            Die Liste deren Items invertiert werden soll.
	 * @return Die Komplementäre Liste.
	 */
	public static ServerAnwahlListe not(ServerAnwahlListe list) {
		boolean[] a1 = list.getAnwahlArray();
		boolean[] a2 = new boolean[a1.length];
		for (int i = 0; i < a1.length; i++) {
			a2[i] = !a1[i];
		}
		return serverAnwahlFromBooleanArray(a2);
	}

	
	//------------------------------------------------------------------------ Implementation Area
	/**
	 * Der Name der Liste
	 */
	public final String name;

	/**
	 * Der Anwahlarray.
	 */
	private boolean[] anwahlArray;

	/**
	 * Generiere eine ServerAnwahlListe aus Boolean Angaben. Wo diese an gibt, sind entsprechende Modes
	 * in der Liste enthalten.
	 * 
	 * @param name
	 *            Der Name dieser Liste. Kleiner Hinweis auf die enthaltenen Modes, aber kein Garant!
	 * @param default_
	 *            Ist der Defaultserver enthalten?
	 * @param simulationsServer
	 *            Ist der Simulationsserver enthalten?
	 */
	private ServerAnwahlListe(String name, boolean default_, boolean simulationsServer) {
		this.name = name;
		boolean[] anwahlArray = new boolean[ServerAnwahl.VALUES.length];
		anwahlArray[ServerAnwahl.DEFAULT.index] = default_;
		anwahlArray[ServerAnwahl.SIMULATIONSSERVER.index] = simulationsServer;
		this.anwahlArray = anwahlArray;
	}
	
	/**
	 * Holt einen Eintrag der Liste mit dem Index.
	 * 
	 * @param index
	 *            Der Index auf dessen Wert man gehen möchte.
	 * @return Der Wert dieses Indexes der AnwahlArray, false bei ungueltigem Index.
	 */
	public boolean isInList(int index) {
		if (index >= 0  && index < anwahlArray.length) {
			return anwahlArray[index];
		}
		return false;
	}

	/**
	 * Ueberprueft ob die uebergebene ServerAnwahl in der Liste enthalten ist.
	 * @param serverAnwahl
	 * @return true, wenn die ServerAnwahl in der Liste enthalten ist.
	 */
	public boolean isInList(ServerAnwahl serverAnwahl) {
		if (serverAnwahl != null) {
			return isInList(serverAnwahl.index);
		}
		return false;
	}
	
	/**
	 * @return Der AnwahlArray von dem Objekt.
	 */
	public boolean[] getAnwahlArray() {
		// Deep Clone.
		boolean[] cloneAnwahlArray = new boolean[anwahlArray.length];
		System.arraycopy(anwahlArray, 0, cloneAnwahlArray, 0, anwahlArray.length);
		return cloneAnwahlArray;
	}
	
	
	/**
	 * Holt den ersten anwählbaren Mode aus der Liste, das ist der mit dem kleinsten Index.
	 * 
	 * @return Der Erste anwählbare Mode fuer diese Liste. Falls die Liste keinen enthaelt wird
	 *         <code>null</code> zurueckgegeben.
	 */
	public ServerAnwahl getDefaultServerAnwahl() {
		for (int i = 0; i < anwahlArray.length; i++) {
			if (anwahlArray[i]) {
				return ServerAnwahl.valueOf(i);
			}
		}
		return null;
	}

	
	/**
	 * @return Die ServerAnwahlListe als String.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * ueberprueft ob der uebergebene ModeArray nicht vollstaendig false ist.
	 * @param anwahlArray
	 * @return true, wenn der ModeArray nicht nur false enthaelt
	 */
	public static boolean isGefuellterModeArray(boolean[] anwahlArray) {
		if (anwahlArray == null) {
			return false;
		}
		for (int i = 0; i < anwahlArray.length; i++) {
			if (anwahlArray[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * sucht die ServerAnwahlListe aus VALUES, die dem boolean-Array entspricht.
	 * @param a12
	 * @return eine ServerAnwahlListe
	 * @throws IllegalArgumentException wenn keine Liste passt.
	 */
	private static ServerAnwahlListe serverAnwahlFromBooleanArray(boolean[] a12) {
		for (int i = 0; i < VALUES.length; i++) {
			if (Arrays.equals(VALUES[i].getAnwahlArray(), a12)) {
				return VALUES[i];
			}
		}

		throw new IllegalArgumentException("Bad AnwahlArray");
	}


}
