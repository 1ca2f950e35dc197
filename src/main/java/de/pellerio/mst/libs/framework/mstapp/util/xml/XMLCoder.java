package de.pellerio.mst.libs.framework.mstapp.util.xml;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Wandelt Java Beans in XML Text (java.beans.XMLEncoder) und zurueck.
 */
public final class XMLCoder {

	private XMLCoder() {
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
