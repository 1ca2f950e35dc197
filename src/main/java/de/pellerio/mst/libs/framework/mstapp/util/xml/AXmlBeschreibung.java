package de.pellerio.mst.libs.framework.mstapp.util.xml;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Basis fuer Objekte, die sich als XML beschreiben. Die Unterklassen liefern das Element, hier wird
 * daraus der Text.
 */
public abstract class AXmlBeschreibung implements IXmlBeschreibung {

	private static final String TAB = "\t";

	public AXmlBeschreibung() {
		super();
	}

	/**
	 * @return ein neues, leeres Dokument, oder null, wenn keins erzeugt werden kann.
	 */
	protected Document createDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			Logger.SWFW.warn("Kann kein XML Dokument erzeugen.", e);
			return null;
		}
	}

	/**
	 * Die Beschreibung als Text ohne XML-Kopf; jede Zeile ist um nTabs Tabulatoren eingerueckt.
	 */
	public String getXMLBeschreibung(final int nTabs) {
		final Element element = getBeschreibungAsElement(null);
		if (element == null) {
			return "";
		}
		final String text;
		try {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			final StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			text = writer.toString().trim();
		} catch (Exception e) {
			Logger.SWFW.warn("Kann die XML Beschreibung nicht erzeugen.", e);
			return "";
		}
		final StringBuilder indent = new StringBuilder();
		for (int i = 0; i < nTabs; i++) {
			indent.append(TAB);
		}
		final StringBuilder result = new StringBuilder(text.length() + 100);
		for (String line : text.split("\r?\n")) {
			result.append(indent).append(line).append('\n');
		}
		return result.toString();
	}

	/**
	 * Haengt element in ein neues Element mit dem Namen name.
	 * 
	 * @return das neue, umhuellende Element.
	 */
	protected Element wrapInNamedElementWrapIn(final Document document, final String name, final Element element) {
		final Element wrapper = document.createElement(name);
		if (element != null) {
			wrapper.appendChild(element);
		}
		return wrapper;
	}
}
