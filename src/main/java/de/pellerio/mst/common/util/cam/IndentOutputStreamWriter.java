/*
 * Adds indentation lazily, per character. Every write path funnels into write(int), which emits
 * two spaces per level before the first character of a line that is not CR or LF. So indentInc and
 * indentDec take effect on the next line that starts, and empty lines get no trailing spaces.
 */
package de.pellerio.mst.common.util.cam;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * An OutputStreamWriter (UTF-8) that indents every line by the current indentation level, two
 * spaces per level.
 */
public class IndentOutputStreamWriter extends OutputStreamWriter {

	private static final String INDENT = "  ";

	private int level = 0;
	/**
	 * Starts true so the very first line is indented, and becomes true again after each '\n'.
	 */
	private boolean atLineStart = true;

	public IndentOutputStreamWriter(OutputStream out) {
		super(out, StandardCharsets.UTF_8);
	}

	public void indentInc() {
		level++;
	}

	/**
	 * The level never drops below 0.
	 */
	public void indentDec() {
		if (level > 0) {
			level--;
		}
	}

	@Override
	public void write(int c) throws IOException {
		indentIfNeeded((char) c);
		super.write(c);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Routing each character through write(int) makes array and String writes indent as well.
		for (int i = off; i < off + len; i++) {
			write(cbuf[i]);
		}
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			write(str.charAt(i));
		}
	}

	private void indentIfNeeded(char c) throws IOException {
		if (atLineStart && c != '\r' && c != '\n') {
			for (int i = 0; i < level; i++) {
				// Written through super, so the spaces skip this class's per-character override.
				super.write(INDENT, 0, INDENT.length());
			}
			atLineStart = false;
		}
		// With level 2, writing "a\n\nb" gives "    a\n\n    b": the middle line stays empty
		// because '\n' never triggers indentation, and "\r\n" behaves the same way.
		if (c == '\n') {
			atLineStart = true;
		}
	}
}
