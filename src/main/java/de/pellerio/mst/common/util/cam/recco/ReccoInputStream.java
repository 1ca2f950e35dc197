package de.pellerio.mst.common.util.cam.recco;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file of a Recco store.
 */
public class ReccoInputStream extends InputStream {

	private final InputStream in;

	/**
	 * @throws IOException (FileNotFoundException) if the file does not exist in the store.
	 */
	public ReccoInputStream(Recco recco, String fileName) throws IOException {
		in = new FileInputStream(recco.getFile(fileName));
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
