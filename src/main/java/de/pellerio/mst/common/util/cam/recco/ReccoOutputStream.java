package de.pellerio.mst.common.util.cam.recco;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file of a Recco store; the store's folder is created when missing. The constructor
 * throws nothing: when the file cannot be opened, the first write or close reports it.
 */
public class ReccoOutputStream extends OutputStream {

	private final OutputStream out;
	private final IOException openFailure;

	public ReccoOutputStream(Recco recco, String fileName) {
		File file = recco.getFile(fileName);
		OutputStream o = null;
		IOException failure = null;
		try {
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			o = new FileOutputStream(file);
		} catch (IOException e) {
			failure = e;
		}
		out = o;
		openFailure = failure;
	}

	private OutputStream out() throws IOException {
		if (out == null) {
			throw openFailure;
		}
		return out;
	}

	@Override
	public void write(int b) throws IOException {
		out().write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out().write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out().flush();
	}

	@Override
	public void close() throws IOException {
		out().close();
	}
}
