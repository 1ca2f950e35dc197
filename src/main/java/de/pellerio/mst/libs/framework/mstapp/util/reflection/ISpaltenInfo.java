package de.pellerio.mst.libs.framework.mstapp.util.reflection;

import java.util.List;

/**
 * Dient, um aus einer Liste von Elementen Spalten herauszuziehen.
 * Die konkrete Art, wie das geschieht, legt das 
 * implementierende Objekt dieses Interfaces fest.
 *
 * @param <E>  Entries-Type
 */
public interface ISpaltenInfo<E> {

	/**
	 * Der String-Iterator liefert alle Spaltennamen. Die Reihenfolge
	 * dieser Spaltennamen muss zur Reihenfolge in einer Darstellung passen.<br>
	 * Die Liste muss UNVERAENDERLICH sein.
	 * 
	 * @return die Spaltennamen
	 */
	List<String> getSpaltenNamen();
	
	
	/**
	 * Holt die komplette Spalte als Liste. 
	 * Diese Liste kann live sein, d.h. durch eine Anpassung im externen Objekt
	 * kann sich die Liste ändern. Aber der Aufrufer
	 * muss damit rechnen, dass diese Änderung nie bei ihm ankommt (deshalb muss der
	 * Aufrage bei Bedarf neu gemacht werden, aber nicht permanent an diesem Objekt speichern).
	 * 
	 * Die zurueckgegebene Liste muss zur Anzahl der 
	 * Eintraege im <code>entryIterator<code> passen!
	 * 
	 * @param metaId  Meta-Description der Spalte,
	 *                  unter der ueber mehrere Spalten-Inhalte und -Funktionen zugegriffen werden kann.
	 *                  Beispiel: Mag die Associationclass sich aus Image (Komponente 0), LineScan (Komponente 1)
	 *                  und einem Annotation-String (Komponente 2) zusammensetzen, so sind die 
	 *                  Verwendungsmoeglichkeiten folgende:
	 *                  
	 *                  - Bild-only-Darstellung: Inhalt, Renderer und Controller sind bekannt -> 
	 *                  									Bilddarstellung ohne unnoetige Umbauarbeiten
	 *                  - Bild- und Annotation-Darstellung: Inhalt ist eine Multi-Spalte mit
	 *                                                               Komponenten 0 und 2 -> keine Notwendigkeit fuer
	 *                                                               Komponente 1, aber Bild- und Text-Renderer litte
	 *                                                               exakt den gewuenschten Bedarf ab.
	 *                  - Linescan ist exclusiv darzustellen (ggf. mit eigenem Text-Renderer fuer die Annotation), dann
	 *                    reicht eine Komponente 1 im Inhalt; Information ueber Vorliegen des Inhalts i.A. nicht
	 *                    noetig, deshalb ist Alle-Komponenten-Darstellung nicht von Noeten
	 *                  - Jegliche andere Darstellung mag der Wunsch des Entwicklers sein.
	 *                  
	 * @param spaltenName - String
	 * @param entryIterator - fuer die Spaltenzeilen zu Durchlaufen
	 * 
	 *@return List<Object> never null
	 */
	List<Object> getSpalte(String metaId, String spaltenName, Iterable<E> entryIterator);
        

    /**
     * Hilfsfunktion: Oftmals wird das Objekt nur der Form halber implementiert,
     * d.h. es arbeitet letztlich triviale Codes ab. Durch einen Methodenaufruf 
     * können solche Objekte ausgefiltert werden. 
     * 
     * @return true, wenn das Objekt trivial ist
     */
    boolean isTrivial();
    
}
