package de.pellerio.mst.libs.framework.mstapp.util.xml;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Wandelt Java Beans in XML Text (java.beans.XMLEncoder) und zurueck.
 */
public final class XMLCoder {

	/** Die Elemente, die XMLEncoder schreibt. */
	private static final List<String> ELEMENTS = Arrays.asList("java", "object", "void", "array", "null", "string",
			"char", "class", "boolean", "byte", "short", "int", "long", "float", "double");

	/** Die Methoden, die XMLEncoder fuer Collections, Felder, Fonts und Enums schreibt. */
	private static final List<String> METHODS = Arrays.asList("add", "put", "set", "get", "getField", "getFont",
			"valueOf");

	/** Die Werte- und Collection-Typen des JDK, die XMLEncoder fuer die Eigenschaften von Beans schreibt. */
	private static final List<String> VALUE_TYPES = Arrays.asList("boolean", "byte", "char", "short", "int", "long",
			"float", "double", "java.lang.Boolean", "java.lang.Byte", "java.lang.Character", "java.lang.Short",
			"java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double", "java.lang.String",
			"java.lang.Enum", "java.util.ArrayList", "java.util.LinkedList", "java.util.Vector", "java.util.HashMap",
			"java.util.LinkedHashMap", "java.util.TreeMap", "java.util.Hashtable", "java.util.HashSet",
			"java.util.LinkedHashSet", "java.util.TreeSet", "java.util.Date", "java.awt.Color", "java.awt.Font",
			"java.awt.font.TextAttribute", "java.awt.Point", "java.awt.Dimension", "java.awt.Rectangle");

	private XMLCoder() {
	}

	/**
	 * Liest den Strom ganz, schliesst ihn und prueft das XML, bevor ein XMLDecoder es bekommt: es darf nur die
	 * Werte-Typen und die erlaubten Klassen nennen (ein Element class ohne Kind-Elemente) und nur die Methoden
	 * aufrufen, die XMLEncoder selbst schreibt.
	 * 
	 * @param allowed Klassennamen; ein Name, der mit '.' endet, erlaubt das ganze Paket.
	 * @return der gepruefte Inhalt des Stroms.
	 * @throws IOException wenn das XML nicht lesbar ist oder anderes nennt.
	 */
	public static InputStream checked(final InputStream in, final String... allowed) throws IOException {
		final byte[] bytes;
		try (InputStream stream = in) {
			bytes = stream.readAllBytes();
		}
		final List<String> classes = new ArrayList<>(VALUE_TYPES);
		classes.addAll(Arrays.asList(allowed));
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new ByteArrayInputStream(bytes), new DefaultHandler() {
				private StringBuilder className;

				@Override
				public void startElement(final String uri, final String localName, final String qName,
						final Attributes attributes) throws SAXException {
					final String type = attributes.getValue("class");
					final String method = attributes.getValue("method");
					if (className != null || !ELEMENTS.contains(qName)
							|| type != null && !("java".equals(qName) ? "java.beans.XMLDecoder".equals(type)
									: isAllowed(classes, type))
							|| method != null && !METHODS.contains(method)
							|| "class".equals(attributes.getValue("property"))) {
						throw new SAXException("Not allowed in this file: <" + qName + "> class=" + type + " method="
								+ method);
					}
					className = "class".equals(qName) ? new StringBuilder() : null;
				}

				@Override
				public void characters(final char[] ch, final int start, final int length) {
					if (className != null) {
						className.append(ch, start, length);
					}
				}

				@Override
				public void endElement(final String uri, final String localName, final String qName)
						throws SAXException {
					if (className != null && !isAllowed(classes, className.toString().trim())) {
						throw new SAXException("Class not allowed in this file: " + className);
					}
					className = null;
				}
			});
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e.toString(), e);
		}
		return new ByteArrayInputStream(bytes);
	}

	private static boolean isAllowed(final List<String> classes, final String name) {
		for (final String allowed : classes) {
			if (allowed.endsWith(".") ? name.startsWith(allowed) : name.equals(allowed)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return das Objekt, das der Text beschreibt.
	 */
	public static Object stringToBean(final String string) {
		final String xml = string.trim().startsWith("<?xml") ? string.trim()
				: "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + string;
		try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
			return decoder.readObject();
		}
	}

	/**
	 * @return das Objekt als XML Text ohne den XML-Kopf.
	 */
	public static String beanToStringStripped(final Object bean) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try (XMLEncoder encoder = new XMLEncoder(stream, "UTF-8", true, 0)) {
			encoder.writeObject(bean);
		}
		final String text = new String(stream.toByteArray(), StandardCharsets.UTF_8);
		final int start = text.indexOf("?>");
		return (start < 0 ? text : text.substring(start + 2)).trim();
	}
}
