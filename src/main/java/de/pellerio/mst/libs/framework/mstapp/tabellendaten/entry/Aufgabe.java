/*
 * Task types indexed by position: a task number is the constant's ordinal, from 0 to 16.
 */
package de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry;

public enum Aufgabe {
	Allgemeine, Korrekturspulen, Hauptmagnete, OFFEN_3, OFFEN_4, HF, Monitore, OFFEN_7, OFFEN_8, Klima, PersonenInterlock, Scraper, ChopperStatus, Synchrotronmagnete, Schrittmotorsteuerung, Targetsteuerung, D2_Energien,
	;

	private static final String STATUS_ABFRAGE_PREFIX = "StatusXML2+";

	/**
	 * A number outside 0..16 throws ArrayIndexOutOfBoundsException.
	 */
	public static final Aufgabe getByAufgNr(int aufgNr) {
		return Aufgabe.values()[aufgNr];
	}

	/**
	 * For example, 5 gives "StatusXML2+5".
	 */
	public static String createStatusAbfrage(int aufgNr) {
		return STATUS_ABFRAGE_PREFIX + aufgNr;
	}
}
