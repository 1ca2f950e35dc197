package de.pellerio.mst.libs.framework.mstapp.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Ein Objekt, das sich selbst als XML beschreibt.
 */
public interface IXmlBeschreibung {

	/**
	 * @param document das Dokument, in dem das Element erzeugt wird; bei null ein neues.
	 */
	public Element getBeschreibungAsElement(Document document);

	/**
	 * @return die Beschreibung als Text, um nTabs Tabulatoren eingerueckt.
	 */
	public String getXMLBeschreibung(int nTabs);

}
