package de.pellerio.mst.libs.framework.mstapp.ini;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Liest einen Strom einmal ganz in den Speicher, damit er als Text geprueft und danach noch gelesen
 * werden kann.
 */
class TextInputStreamUtility {

	private final byte[] contents;

	TextInputStreamUtility(final InputStream is) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final byte[] chunk = new byte[8192];
		int n;
		while ((n = is.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		contents = buffer.toByteArray();
	}

	String getContentsAsString() {
		return new String(contents, StandardCharsets.UTF_8);
	}

	InputStream getContentsAsInputStream() {
		return new ByteArrayInputStream(contents);
	}
}
